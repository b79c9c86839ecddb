/*
 * Shows one discover playlist with its effects, and lets the user preview an effect, open its
 * detail screen, pick devices for the preview, report the playlist or download it. The
 * PLAYLIST_UUID intent extra is passed to the view model, whose playlist and effects LiveData
 * drive setupPlaylist and the adapter. The adapter keeps no list of its own and reads vm.effects
 * on every call. A download goes through downloadPlaylist, which checks the name with PlaylistDAO
 * and then saves directly or first asks the user through a dialog. Coroutines run on MainScope and
 * are cancelled in onDestroy.
 */
package me.jalnerel.jalnerel.activities.discover

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import android.view.WindowManager
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.appbar.CollapsingToolbarLayout
import java.text.SimpleDateFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.activities.ReportSceneActivity
import me.jalnerel.jalnerel.activities.ServiceBoundActivity
import me.jalnerel.jalnerel.customui.discover.DiscoverSceneCell
import me.jalnerel.jalnerel.customui.discover.DiscoverSceneCellCallback
import me.jalnerel.jalnerel.dialogfragments.DeviceSelectDialogFragment
import me.jalnerel.jalnerel.dialogfragments.TextInputDialog
import me.jalnerel.jalnerel.models.Effect
import me.jalnerel.jalnerel.models.Playlist
import me.jalnerel.jalnerel.models.dao.PlaylistDAO
import me.jalnerel.jalnerel.utilities.DiscoverPreviewController
import me.jalnerel.jalnerel.viewmodels.discover.DiscoverPlaylistDetailViewModel

/**
 * Delegating CoroutineScope to MainScope makes launch run on the main thread, so its blocks can
 * touch views and start activities.
 */
class DiscoverPlaylistDetailActivity : ServiceBoundActivity(), DiscoverSceneCellCallback, CoroutineScope by MainScope(), DiscoverPreviewController.DiscoverPreviewControllerListener {

    /**
     * Assigned in setupVM. The adapter is attached before that, but it reads vm only when the
     * RecyclerView asks it for counts or bindings.
     */
    private lateinit var vm: DiscoverPlaylistDetailViewModel

    companion object {
        private const val TAG = "DiscoverPlaylistD"
        /**
         * Tags the report request started from reportTextView; onActivityResult only forwards to
         * super.
         */
        private const val REPORT_REQUEST_CODE = 69
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_discover_playlist_detail)

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.adapter = EffectRecyclerViewAdapter()

        setupVM()

        // read the playlist uuid from the intent
        if (intent != null) {
            if (intent.extras != null) {
                val playlistUUID = intent.extras?.getString("PLAYLIST_UUID")
                // finish() does not return from onCreate, so the click listeners below are still
                // attached before the activity closes.
                if (playlistUUID == null) {
                    finish()
                }
                if (playlistUUID != null) {
                    vm.setPlaylistUUID(this, playlistUUID)
                }
            }
        }

        findViewById<ImageView>(R.id.playlistDownloadImageView).setOnClickListener {
            JalnerelLog.d(TAG, "download button pressed")
            // Passing true means a duplicate name leads to the overwrite prompt, not to the rename
            // dialog.
            downloadPlaylist(true)
        }

        findViewById<AppCompatTextView>(R.id.reportTextView).setOnClickListener {
            val intent = Intent(this, ReportSceneActivity::class.java)
            // The uuid is null if the playlist has not been delivered by the view model yet.
            intent.putExtra("DISCOVER_ACTION_PLAYLIST_INTENT_EXTRA", vm.playlist.value?.uuid)
            startActivityForResult(intent, REPORT_REQUEST_CODE)
        }

        findViewById<ImageView>(R.id.backButton).setOnClickListener { finish() }
    }



    override fun onResume() {
        super.onResume()
        // The preview controller reports to this activity only while it is in the foreground;
        // onPause clears the listener again.
        DiscoverPreviewController.setDiscoverPreviewControllerListener(this)
    }

    override fun onPause() {
        super.onPause()
        DiscoverPreviewController.setDiscoverPreviewControllerListener(null)
    }

    override fun onDestroy() {
        // Cancels pending launch blocks, such as an effect save that is waiting to open the detail
        // screen, before the activity is torn down.
        cancel()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    // setup VM
    private fun setupVM() {
        // ViewModelProvider(this) keeps the same view model across configuration changes, and both
        // observers stop with this activity's lifecycle.
        vm = ViewModelProvider(this).get(DiscoverPlaylistDetailViewModel::class.java)

        // get the playlist change
        vm.playlist.observe(this, Observer { playlist ->
            setupPlaylist(playlist)
        })

        // get the effects change
        vm.effects.observe(this, Observer<List<Effect>> {
            val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
            // The whole list is redrawn on each change because the adapter reads the new list
            // straight from vm.effects.
            recyclerView.adapter?.notifyDataSetChanged()
        })
    }

    // setup playlist
    private fun setupPlaylist(playlist: Playlist) {
        // image
        if (playlist.imageUrl != null) {
            Glide.with(this)
                    .load(playlist.imageUrl)
                    .into(findViewById(R.id.playlistImageView))
        } else {
            // make the header appbar 56dp
            val context: Context = baseContext
            // With no image the header shrinks to 56dp: at density 2.0 this gives 56 * 2 = 112 px,
            // at 3.0 it gives 168 px.
            val factorForDps = 56

            val scale = context.getResources().getDisplayMetrics().density
            val dpsAsPixels = (factorForDps * scale).toInt()

            val headerAppBarLayout = findViewById<ConstraintLayout>(R.id.playlistHeaderAppBar)
            (headerAppBarLayout.layoutParams as CollapsingToolbarLayout.LayoutParams).apply {
                height = dpsAsPixels
                // A multiplier of 1.0 makes the shrunken header scroll in step with the collapsing
                // toolbar.
                parallaxMultiplier = 1.0f
            }

            val playlistBodyParams = findViewById<ConstraintLayout>(R.id.playlistBodyAppBar).layoutParams as MarginLayoutParams
            // The body gets a top margin equal to the header height, so it starts just below the
            // 56dp header.
            playlistBodyParams.setMargins(0, dpsAsPixels, 0, 0)
            // Setting the params again makes the view lay itself out with the new margin.
            findViewById<ConstraintLayout>(R.id.playlistBodyAppBar).layoutParams = playlistBodyParams
        }

        // name
        findViewById<AppCompatTextView>(R.id.playlistNameTextView).text = playlist.name

        // username
        if (playlist.creator?.getDisplayName() != null) {
            findViewById<AppCompatTextView>(R.id.playlistAuthorTextView).text = getString(R.string.byUser, playlist.creator?.getDisplayName())
        } else if (playlist.creator?.getUsername() != null) {
            findViewById<AppCompatTextView>(R.id.playlistAuthorTextView).text = getString(R.string.byUser, playlist.creator?.getUsername())
        }

        // featured icon
        if (!playlist.isFeatured) {
            // Featured playlists keep the icon's visibility from the layout.
            findViewById<ImageView>(R.id.featuredIconImageView).visibility = View.GONE
        }

        // description
        findViewById<AppCompatTextView>(R.id.playlistDescriptionTextView).text = playlist.description

        // downloads
        findViewById<AppCompatTextView>(R.id.playlistDownloadTextView).text = playlist.downloads.toString()

        // created at
        val createdAt = playlist.createdAt
        if (createdAt != null) {
            // Uses the default locale's date style, so the shown format depends on device
            // settings.
            val dateFormatter = SimpleDateFormat.getDateInstance()
            findViewById<AppCompatTextView>(R.id.updatedDateTextView).text = getString(R.string.uploadDate, dateFormatter.format(createdAt))
        }
    }

    ///////////////////////////
    // DiscoverSceneCellCallback
    ///////////////////////////

    // if user pressed an Effect
    override fun effectPressed(effect: Effect?) {
        // Passing this lets the controller call back through DiscoverPreviewControllerListener.
        DiscoverPreviewController.setEffect(effect, this)
    }

    // if user pressed the detail button
    override fun effectDetailPressed(effect: Effect?) {
        val intent = Intent(this, DiscoverSceneDetailActivity::class.java)
        intent.putExtra("EFFECT_UUID", effect?.uuid)
        JalnerelApplication.mLoggingInstance.sendFirebaseEvent("DISCOVER", "scene_detail")
        // The detail screen opens only after Effect.saveEffect has run. A null effect opens
        // nothing, but the analytics event has already been sent.
        launch {
            effect ?: return@launch
            Effect.saveEffect(effect)
            startActivity(intent)
        }
    }

    override fun showDeviceSelectorPage(autoSelect: Boolean) {
        // get the necessary fetched items for state
        val selectedDeviceUUIDs = DiscoverPreviewController.getAccessoryUUIDS()
        val allAccessoryUUIDs = DiscoverPreviewController.getAllAccessoryUUIDS()
        // show dialog
        DeviceSelectDialogFragment.newInstance(selectedDeviceUUIDs, object : DeviceSelectDialogFragment.DeviceSelectDialogFragmentListener {
            override fun devicesSelected(deviceUuids: List<String>) {
                DiscoverPreviewController.setAccessoryUUIDS(deviceUuids, this@DiscoverPlaylistDetailActivity)
            }
        }, supportedUUIDs = allAccessoryUUIDs).show(supportFragmentManager, TAG)
    }

    override fun showSeizureWarningDiscover(): Boolean {
        // This screen always answers false.
        return false
    }

    ////////////////////
    // Helper Methods
    ////////////////////

    private fun showAlternateNameDialog(name: String?) {
        val dialogText = getString(R.string.saveAnimation)

        val dialog = TextInputDialog(dialogText, name)
        dialog.setListener(object : TextInputDialog.OnCompletionListener {
            override fun onComplete(text: String) : Boolean {
                // Blank input shows a toast. Both branches return true.
                return if (text.isBlank()) {
                    Helpers.sendCustomToast(R.string.nameCannotBeEmpty)
                    true
                } else {
                    vm.alternateName.value = text.trim()
                    // The trimmed name is stored first, because downloadPlaylist and savePlaylist
                    // read vm.alternateName.
                    downloadPlaylist(true)
                    true
                }
            }

            override fun onCancel() {}
        })
        // Showing a dialog on a destroyed fragment manager throws, so the dialog is skipped once
        // the activity is gone.
        if (!this.supportFragmentManager.isDestroyed) {
            dialog.show(this.supportFragmentManager, TAG)
        }
    }

    private fun displayOverwritePrompt(playlist: Playlist) {
        val builder = AlertDialog.Builder(this, R.style.DialogTheme)
        val message = String.format(getString(R.string.playlistOverwriteMessage))
        val dialog = builder.setMessage(message)
                .setPositiveButton(getString(R.string.ok)) { _, _ ->
                    savePlaylist(playlist)
                }
                .setNegativeButton(getString(R.string.cancel), null)
                .create()
        // Clearing FLAG_DIM_BEHIND keeps the playlist screen undimmed behind the prompt.
        dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        // Only OK saves, and it overwrites by calling savePlaylist. Cancel closes the prompt
        // without saving.
        dialog.show()
    }

    private fun savePlaylist(detail: Playlist) {
        JalnerelApplication.mLoggingInstance.sendFirebaseEvent("Discover", "download_playlist")
        // A name chosen in the rename dialog replaces the downloaded name; the playlist is saved
        // with no accessory set.
        vm.alternateName.value?.let { detail.name = it }
        detail.accessory = null
        PlaylistDAO.savePlaylistAsync(detail)
        // The toast appears as soon as the async save is started, not when it completes.
        Helpers.sendCustomToast(R.string.playlistDownloadFinished)
    }

    /**
     * The name checked is vm.alternateName, else playlist.name, else "". Example: a local playlist
     * named "Chill" already exists. With isSafe false this shows a toast and the rename dialog;
     * with isSafe true it shows the overwrite prompt; a unique name is saved at once. Nothing
     * happens before the playlist is loaded.
     */
    private fun downloadPlaylist(isSafe: Boolean) {
        vm.playlist.value?.let { playlist ->
            var alertType = false

            if (!isSafe && !PlaylistDAO.isNameUnique(vm.alternateName.value ?: playlist.name ?: "")) {
                Helpers.sendCustomToast(R.string.anotherObjectByThatNameExists)
                showAlternateNameDialog(playlist.name ?: "")
                // alertType marks that a dialog now decides whether anything is saved.
                alertType = true
            } else if (!PlaylistDAO.isNameUnique(vm.alternateName.value ?: playlist.name ?: "")) {
                displayOverwritePrompt(playlist)
                alertType = true
            }

            if (!alertType) {
                savePlaylist(playlist)
            }
        }
    }

    ////////////////////
    // Inner Adapters
    ////////////////////

    private inner class EffectRecyclerViewAdapter : RecyclerView.Adapter<DiscoverSceneCell>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DiscoverSceneCell {
            return DiscoverSceneCell(
                    LayoutInflater.from(parent.context).inflate(R.layout.cell_discover_scene, parent, false),
                    this@DiscoverPlaylistDetailActivity
            )
        }

        override fun getItemCount(): Int {
            // Reports zero items until the view model has delivered effects.
            return vm.effects.value?.size ?: 0
        }

        override fun onBindViewHolder(holder: DiscoverSceneCell, position: Int) {
            // Indexes the current vm.effects list, which the observer above keeps in step with
            // notifyDataSetChanged.
            holder.bind(vm.effects.value?.get(position))
        }
    }
}
