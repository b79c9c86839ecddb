/*
 * Runs the group scene list screen, whose layout holds a GroupSceneViewFragment, a toolbar with an
 * up arrow, and an add button. The add button opens a text input dialog. A name that ActionSetDAO
 * reports as unique starts GroupSceneEditorActivity in create mode with that name and logs an
 * analytics event. The up arrow acts as back.
 */
package me.jalnerel.jalnerel.groupsceneeditor.activities

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.ImageView
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.R as AppR
import me.jalnerel.jalnerel.activities.ServiceBoundActivity
import me.jalnerel.jalnerel.customui.dashboard.NonEatingToolBar
import me.jalnerel.jalnerel.dialogfragments.TextInputDialog
import me.jalnerel.jalnerel.groupsceneeditor.R
import me.jalnerel.jalnerel.groupsceneeditor.fragments.GroupSceneViewFragment
import me.jalnerel.jalnerel.models.dao.ActionSetDAO

class GroupSceneViewActivity : ServiceBoundActivity() {

    companion object {
        internal val TAG = "GroupSceneViewActivity"
    }

    private var groupSceneFragment: GroupSceneViewFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.setContentView(R.layout.activity_group_scenes)

        // The cast is to a nullable type, so the field becomes null when no fragment is found
        // under that id, instead of the cast throwing.
        this.groupSceneFragment = this.supportFragmentManager.findFragmentById(R.id.fragmentView) as GroupSceneViewFragment?

        // Set up toolbar
        val toolbar = this.findViewById<NonEatingToolBar>(R.id.toolbar)
        this.setSupportActionBar(toolbar)
        this.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Clears the default title and icon that the action bar would otherwise take from the
        // activity.
        this.supportActionBar?.title = ""
        this.supportActionBar?.setIcon(null)

        val addActionSet = this.findViewById<ImageView>(R.id.addGroupSceneButton)
        addActionSet.setOnClickListener {
            val onCompletionListener = object : TextInputDialog.OnCompletionListener {
                // Returns true only when the name passed the uniqueness check and the editor was
                // started, and false for a duplicate name, so the dialog can tell whether the
                // entry was accepted.
                override fun onComplete(text: String): Boolean {
                    var valid = false

                    if (ActionSetDAO.nameIsUnique(text)) {
                        val createActionSetIntent = Intent(this@GroupSceneViewActivity, GroupSceneEditorActivity::class.java)

                        // These extras tell the editor to create a new action set and what to call
                        // it, so the keys must match what the editor reads.
                        createActionSetIntent.putExtra("COMING_FROM_CREATE", true)
                        createActionSetIntent.putExtra("ACTIONSET_NAME", text)

                        startActivity(createActionSetIntent)

                        JalnerelApplication.mLoggingInstance.sendFirebaseEvent("DashBoard", "new group scene")

                        valid = true
                    }

                    return valid
                }

                override fun onCancel() {
                }
            }
            TextInputDialog(this.getString(AppR.string.addScene), "", onCompletionListener).show(supportFragmentManager, GroupSceneViewActivity.TAG)
        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The home id is the up arrow enabled on the action bar in onCreate; it is handled as
            // a back press and reported as consumed.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }


}
