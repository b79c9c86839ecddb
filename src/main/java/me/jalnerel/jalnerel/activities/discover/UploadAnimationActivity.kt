/*
 * Lets a logged-in user publish a locally stored animation with a name, description and tags.
 * onCreate loads the Animation, or the SimpleScene, from the default Realm by a UUID extra, and
 * initialize binds the views and shows the edit layout. The post menu item runs postEffect, which
 * trims and checks the input, switches to the saving layout and sends an EffectUploadRequest.
 * Success records the UUID on the user profile and shows the finish layout, while failure returns
 * to editing and reports the error. The three layouts act as the screen's states and, with
 * hasPosted, decide how the menu and back button behave.
 */
package me.jalnerel.jalnerel.activities.discover

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import io.realm.Realm

import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.activities.ServiceBoundActivity
import me.jalnerel.jalnerel.customui.TagCell
import me.jalnerel.jalnerel.models.Animation
import me.jalnerel.jalnerel.models.SimpleScene
import me.jalnerel.jalnerel.models.User
import me.jalnerel.jalnerel.nanoleafclient.EffectRequest
import me.jalnerel.jalnerel.nanoleafclient.requestmodels.EffectUploadRequest

import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response
import retrofit.mime.TypedByteArray

class UploadAnimationActivity : ServiceBoundActivity(), TagCell.TagCellDelegate, View.OnClickListener {

    private var animation: Animation? = null
    private var simpleScene: SimpleScene? = null
    /**
     * Tags sent with the upload; it is passed to AddTagsActivity and replaced by what comes back
     * in onActivityResult.
     */
    private val tagsArray: ArrayList<String> = ArrayList<String>()

    private lateinit var errorTextView: TextView

    private lateinit var effectNameTextView: TextView
    private lateinit var effectDescriptionTextView: EditText
    private lateinit var effectImageView: ImageView
    private lateinit var descCharCountTextView: TextView

    private lateinit var editEffectLayout: RelativeLayout
    private lateinit var savingEffectLayout: RelativeLayout
    private lateinit var finishEffectLayout: RelativeLayout

    /**
     * Set once an upload succeeds, so onCreateOptionsMenu hides the post item from then on.
     */
    private var hasPosted = false

    /**
     * Opened in onCreate and closed in onDestroy; showFinishScreen checks isClosed before writing
     * to it.
     */
    private lateinit var realm: Realm
    private var user: User? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_upload_animation)

        realm = Realm.getDefaultInstance()
        user = User.currentUser
        // finish() only schedules the activity to close; onCreate keeps running through the
        // lookups and initialize.
        if (user == null || user!!.userProfile == null) {
            Toast.makeText(this, R.string.youMustBeLoggedIn, Toast.LENGTH_LONG).show()
            finish()
        }

        if (intent != null && intent.extras != null) {
            try {
                val uuid = intent.extras?.getString("ANIMATION_UUID_TAG")
                if (uuid != null) {
                    // The SimpleScene lookup in the catch block runs only if this query or the
                    // extras access throws; an animation that is simply missing leads to finish()
                    // instead.
                    animation = realm.where<Animation>(Animation::class.java).equalTo("uuid", uuid).findFirst()
                }

                if (animation == null) {
                    Log.e(TAG, "Error getting animation, animation did not exist. Exiting...")
                    finish()
                }
            } catch (e: Exception) {
                val uuid = intent.extras?.getString("SIMPLE_SCENE_UUID_TAG")
                if (uuid != null) {
                    simpleScene = realm.where<SimpleScene>(SimpleScene::class.java).equalTo("uuid", uuid).findFirst()
                }

                if (simpleScene == null) {
                    Log.e(TAG, "Error getting simple scene, simple scene did not exist. Exiting...")
                    finish()
                }
            }
        }
        // initialize needs animation or simpleScene already resolved, because it fills the name
        // and palette image from whichever is set.
        initialize()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            R.id.post -> {
                hideKeyboard()
                postEffect()
                return true
            }
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_upload_animation, menu)

        // invalidateOptionsMenu in showFinishScreen makes this run again, so the post item
        // disappears after a successful upload.
        if (hasPosted) {
            val postItem = menu.findItem(R.id.post)
            postItem.isVisible = false
        }

        return true
    }

    override fun onBackPressed() {
        // A discard confirmation is shown only while the edit layout is showing; on the saving or
        // finish layout, back leaves at once.
        if (editEffectLayout.visibility == View.VISIBLE) {
            AlertDialog.Builder(this)
                    .setTitle(R.string.discardDraft)
                    .setMessage(R.string.navigatingAwayWillDiscard)
                    .setPositiveButton(R.string.discard) { dialog, which -> super@UploadAnimationActivity.onBackPressed() }
                    .setNegativeButton(R.string.cancel) { dialog, which -> dialog.dismiss() }
                    .show()
        } else {
            super.onBackPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // the tags chosen in AddTagsActivity go with the upload
        if (requestCode == 6969 && resultCode == Activity.RESULT_OK) {
            tagsArray.clear()
            tagsArray.addAll(data?.getStringArrayListExtra(AddTagsActivity.TAGS_ARRAY_LIST_EXTRA) ?: arrayListOf())
        }
    }

    /*
    Tags
     */

    private fun tagInfoButtonPressed() {
        JalnerelLog.d(TAG, "tagInformationButtonPressed")
        AlertDialog.Builder(this)
                .setTitle(R.string.tags)
                .setMessage(R.string.tagsInfoMessage)
                .setPositiveButton(R.string.ok) { dialog, which -> dialog.dismiss() }
                .show()
    }

    /**
     * Tag removal does nothing here; tags change only through AddTagsActivity.
     */
    override fun tagCellRemovedTag(tagName: String) {

    }

    private fun addTagButtonPressed() {
        val intent = Intent(this, AddTagsActivity::class.java)
        intent.putStringArrayListExtra("TAGS_ARRAY_LIST_EXTRA", tagsArray)
        intent.putExtra("IS_SEARCHING_EXTRA", false)
        startActivityForResult(intent, 6969)
    }

    /**
     * Also called from the upload failure callback. Each call sets the edit layout visible again
     * and registers another text watcher and click listeners on the same views.
     */
    private fun initialize() {
        effectNameTextView = findViewById(R.id.effectNameTextView)
        effectDescriptionTextView = findViewById(R.id.descriptionTextView)
        descCharCountTextView = findViewById(R.id.charCountTextView)
        effectImageView = findViewById(R.id.paletteImageView)

        editEffectLayout = findViewById(R.id.editEffectLayout)
        savingEffectLayout = findViewById(R.id.savingEffectLayout)
        finishEffectLayout = findViewById(R.id.finishEffectLayout)

        errorTextView = findViewById(R.id.errorTextView)

        if (animation != null) {
            effectNameTextView.text = animation!!.name
            // The palette image comes from getDrawable(false) on the model; the flag's meaning is
            // defined in the model class.
            val colorPalette = animation!!.getDrawable(false)
            effectImageView.setImageDrawable(colorPalette)
        } else if (simpleScene != null) {
            effectNameTextView.text = simpleScene!!.name
            val colorPalette = simpleScene!!.getDrawable(false)
            effectImageView.setImageDrawable(colorPalette)
        }

        editEffectLayout.visibility = View.VISIBLE
        savingEffectLayout.visibility = View.GONE
        finishEffectLayout.visibility = View.GONE

        effectDescriptionTextView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // The counter only reports the length against MAX_CHAR_SIZE, e.g. 12 characters shows
            // "12 / 255". Longer text is still accepted while typing and is rejected only in
            // postEffect.
            override fun afterTextChanged(s: Editable?) {
                val splitDescription = s.toString()
                val charCounter = splitDescription.length.toString() + " / " + MAX_CHAR_SIZE
                descCharCountTextView.text = charCounter
            }
        })

        findViewById<View>(R.id.finishButton).setOnClickListener(this)
        findViewById<View>(R.id.addTagButton).setOnClickListener(this)
    }

    /**
     * Runs when the post menu item is tapped, after the keyboard is hidden.
     */
    private fun postEffect() {
        val stringInitializer = effectNameTextView.text

        var start = 0
        var end = stringInitializer.length - 1
        var foundStart = false

        // Trims by hand, treating any char <= ' ' as whitespace. For "  Glow \n", start moves from
        // 0 to 2 and end moves from 7 down to 5, giving subSequence(2, 6) = "Glow". An all-blank
        // or empty text ends with start = end + 1, which yields "".
        while (start <= end) {
            val firstEndChar = if (foundStart) stringInitializer[end] else stringInitializer[start]
            val isWhitespace = firstEndChar <= ' '
            if (!foundStart) {
                if (!isWhitespace) {
                    foundStart = true
                } else {
                    start++
                }
            } else {
                if (isWhitespace) {
                    end--
                } else {
                    break
                }
            }
        }

        val name = stringInitializer.subSequence(start, end + 1).toString()
        val stringInitializerDescription = effectDescriptionTextView.text
        start = 0
        end = stringInitializerDescription.length - 1
        foundStart = false

        // Same trim as for the name, applied to the description.
        while (start <= end) {
            val firstEndChar = if (foundStart) stringInitializerDescription[end] else stringInitializerDescription[start]
            val isWhitespace = firstEndChar <= ' '
            if (!foundStart) {
                if (!isWhitespace) {
                    foundStart = true
                } else {
                    start++
                }
            } else {
                if (isWhitespace) {
                    end--
                } else {
                    break
                }
            }
        }

        val emptyDescription = stringInitializerDescription.subSequence(start, end + 1).toString()

        // Accepted input: a trimmed name of 1 to 32 chars with no surrogate chars (so no
        // characters outside the Basic Multilingual Plane) that passes
        // Helpers.hasSpecialCharacters, a trimmed description of 1 to 255 chars, and at most 8
        // tags. Any failure shows a single combined requirements message and sends nothing.
        if (name.isEmpty() || name.length > 32 || Helpers.hasSpecialCharacters(name)
                || name.any { it.isSurrogate() }
                || emptyDescription.isEmpty() || emptyDescription.length > MAX_CHAR_SIZE
                || tagsArray.size > 8) {
            errorTextView.setText(R.string.uploadEffectRequirements)
            errorTextView.visibility = View.VISIBLE
            return
        }

        JalnerelLog.d(TAG, "postEffect")

        errorTextView.visibility = View.GONE

        // Switches to the saving layout before the request starts; one of the callbacks later
        // changes the layout again.
        showLoadingScreen()

        val animation = this.animation
        // copyFromRealm gives an unmanaged copy, so the request gets an object detached from the
        // Realm rather than the live managed record.
        val newAnim = Animation(realm.copyFromRealm<Animation>(animation!!))

        val uploadRequest = EffectUploadRequest(name, emptyDescription, tagsArray, newAnim)

        EffectRequest().uploadEffect(uploadRequest, object : Callback<Void> {
            override fun success(aVoid: Void?, response: Response) {
                showFinishScreen()
            }

            override fun failure(error: RetrofitError) {
                // Restores the edit layout and name, but the typed description and the tags stay
                // in their views and fields, so the user can correct them and post again.
                initialize()
                if (error.kind == RetrofitError.Kind.NETWORK) {
                    Helpers.showErrorToast(R.string.noInternetAvailable)
                } else if (error.kind == RetrofitError.Kind.HTTP) {
                    // The body is read as UTF-8 only when Retrofit kept it as a TypedByteArray;
                    // otherwise it is empty and only the status check below applies.
                    val typedByteArray = error.response.body as? TypedByteArray
                    val errorBody = if (typedByteArray != null) String(typedByteArray.bytes,  Charsets.UTF_8) else ""

                    if (errorBody.contains("Invalid words")) {
                        errorTextView.setText(R.string.inappropriateWords)
                        errorTextView.visibility = View.VISIBLE
                    } else if (errorBody.contains("INTERNAL ERROR")) {
                        Helpers.showErrorToast(R.string.uploadError)
                    } else {
                        // An HTTP error that has neither marker and a status other than 500 shows
                        // no message; only the edit layout comes back.
                        if (error.response.status == 500) {
                            Helpers.showErrorToast(R.string.serverNotResponding)
                        }
                    }
                } else {
                    Helpers.showErrorToast(R.string.uploadError)
                }
            }
        })
    }

    private fun showLoadingScreen() {
        editEffectLayout.visibility = View.GONE
        savingEffectLayout.visibility = View.VISIBLE
        finishEffectLayout.visibility = View.GONE
    }

    private fun showFinishScreen() {
        // Runs in the success callback, which can arrive after onDestroy has closed the Realm, so
        // the write is skipped in that case. A simple-scene upload has no animation and records
        // nothing.
        if (animation != null && user != null && user?.userProfile != null && !realm.isClosed) {
            realm.executeTransaction(object : Realm.Transaction {
                override fun execute(realm: Realm) {
                    val userProfile = user!!.userProfile!!
                    // The stored list is copied into a new ArrayList, the UUID is appended, and
                    // the list is set back, so the profile gets a fresh list inside the
                    // transaction; a null uuid is stored as "".
                    val uploadedAnimations = ArrayList(userProfile.getUploadedAnimations())
                    uploadedAnimations.add(animation!!.uuid ?: "")
                    userProfile.setUploadedAnimations(uploadedAnimations)
                    realm.copyToRealmOrUpdate(userProfile)
                }
            })
        }
        hasPosted = true
        invalidateOptionsMenu() // to hide the post button if we navigate backwards
        editEffectLayout.visibility = View.GONE
        savingEffectLayout.visibility = View.GONE
        finishEffectLayout.visibility = View.VISIBLE
    }

    override fun onDestroy() {
        super.onDestroy()
        realm.close()
    }

    private fun hideTagsRecyclerViewIfEmpty() {

    }

    private fun hideKeyboard() {
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // currentFocus can be null when nothing has focus, so a new unattached View supplies the
        // token instead.
        inputMethodManager.hideSoftInputFromWindow((currentFocus ?: View(this)).windowToken, 0)
    }

    override fun onClick(view: View) {
        if (view.id == R.id.finishButton) {
            // RESULT_OK tells the caller the upload finished; the finish button exists only on the
            // finish layout.
            setResult(Activity.RESULT_OK)
            finish()
        } else if (view.id == R.id.addTagButton) {
            addTagButtonPressed()
        }
    }

    companion object {
        private const val TAG = "UploadAnimationActivity"
        /**
         * The limit both for the description counter and for the length check in postEffect.
         */
        private const val MAX_CHAR_SIZE = 255
    }
}
