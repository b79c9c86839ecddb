/*
 * Runs a paged editor for one action set. Page 1 picks accessories, page 2 edits the set's details
 * and page 3 picks an animation. The view model is the shared state. Its currentPage decides which
 * menu buttons show, and its pageAction tells this activity which fragment to open. setUpVM has to
 * run before the view model is used. Save and back-out work run as coroutines on the main scope,
 * which onDestroy cancels.
 */
package me.jalnerel.jalnerel.groupsceneeditor.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.activities.ServiceBoundActivity
import me.jalnerel.jalnerel.fragments.dashboard.AnimationSelectorFragment
import me.jalnerel.jalnerel.fragments.dashboard.DashboardFragment
import me.jalnerel.jalnerel.groupsceneeditor.R
import me.jalnerel.jalnerel.groupsceneeditor.fragments.ActionManageAccessoriesFragment
import me.jalnerel.jalnerel.groupsceneeditor.fragments.ActionSetDetailFragment
import me.jalnerel.jalnerel.groupsceneeditor.util.ActionSetDAO
import me.jalnerel.jalnerel.groupsceneeditor.viewmodels.ActionSetEditViewModel
import me.jalnerel.jalnerel.models.ActionSet
import me.jalnerel.jalnerel.models.Animation
import me.jalnerel.jalnerel.nanoleafclient.HomeSyncV2

/**
 * Delegating CoroutineScope to MainScope makes every launch here run on the main thread, tied to
 * this activity until onDestroy.
 */
class GroupSceneEditorActivity : ServiceBoundActivity(), CoroutineScope by MainScope() {

    private lateinit var actionManageAccessoriesFragment: ActionManageAccessoriesFragment
    private lateinit var actionSetDetailFragment: ActionSetDetailFragment

    /**
     * These stay null until onCreateOptionsMenu runs, so the observers' safe calls skip visibility
     * changes that arrive before the menu exists.
     */
    private var saveButton: MenuItem? = null
    private var nextButton: MenuItem? = null

    private lateinit var vm: ActionSetEditViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_groupscene_edit)

        // Both fragments are rebuilt on every onCreate, but the first page is added only on a
        // fresh start, because the fragment manager restores its own fragments after recreation.
        actionManageAccessoriesFragment = ActionManageAccessoriesFragment()
        actionSetDetailFragment = ActionSetDetailFragment()

        val transaction = supportFragmentManager.beginTransaction()
        if (savedInstanceState == null) transaction.add(R.id.fragmentView, actionManageAccessoriesFragment).commit()

        setUpVM()

        //retrieve the scene name from intent
        vm.actionSetName = intent.extras?.getString("ACTIONSET_NAME") ?: ""
        vm.comingFromCreate = intent.extras?.getBoolean("COMING_FROM_CREATE", false) ?: false

        // The UUID extra may be missing, in which case null is passed on.
        vm.initActionSet(intent.extras?.getString("ACTIONSET_UUID_TAG"))

        // A newly created set gets a fresh ActionSet built from the name extra, and a blank name
        // ends the screen. An existing set must have been loaded by initActionSet, or the screen
        // ends.
        if (vm.comingFromCreate) {
            //if the actionset is for sure non-existent

            if (vm.actionSetName.isBlank()) {
                finish()
                return
            }

            vm.actionSet = ActionSet(vm.actionSetName)
        } else {
            if (vm.actionSet == null) {
                finish()
                return
            }

            // The title comes from the stored set, with a blank title if it has no name.
            vm.actionSetName = vm.actionSet!!.name ?: ""
        }

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = vm.actionSetName
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A missing COLOR extra gives a fill of 0.
        if (requestCode == RESULT_VALUE && resultCode == Activity.RESULT_OK) { //comes back from the color picker
            data?.let {
                val color = it.getIntExtra("COLOR", 0)
                vm.setFillForScene(color)
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun setUpVM() {
        vm = ViewModelProvider(this).get(ActionSetEditViewModel::class.java)

        //track what page we are on to help decide what buttons we should show
        vm.currentPage.observe(this, object : Observer<Int> {
            override fun onChanged(integer: Int?) {
                // Page 1 shows only Next, page 2 shows only Save, and page 3 hides both so that
                // choosing an animation leaves the picker. Any other value, such as null or 0,
                // leaves the buttons as they are.
                when (integer) {
                    1 -> { //the user is on the accessory manage page
                        nextButton?.isVisible = true
                        saveButton?.isVisible = false

                    }
                    2 -> { //on the action detail page
                        nextButton?.isVisible = false
                        saveButton?.isVisible = true
                    }
                    3 -> {
                        nextButton?.isVisible = false
                        saveButton?.isVisible = false
                    }
                }
            }
        })

        //if the user presses the button, we determine what page to enter by this variable
        vm.pageAction.observe(this, object : Observer<Int> {
            override fun onChanged(integer: Int?) {
                // A request for page 1 opens nothing here; that page is reached by popping the
                // back stack.
                when (integer) {
                    1 -> {
                    }
                    2 -> {
                        enterActionSetDetailFragment()
                    }
                    3 -> {
                        enterAnimationPickerFragment()
                    }
                }
            }
        })
    }

    //if the next button on the first page got pressed
    private fun nextButtonPressed() {
        //check if any of the devices have been selected for this action
        if (vm.checkedAccessories.values.none { it }) { //none of the devices are checked
            // none() is also true for an empty map, so the toast shows when no accessory has an
            // entry at all.
            Helpers.sendCustomToast(me.jalnerel.jalnerel.R.string.noDeviceSelected)
            return
        }

        // From page 1 this sets pageAction to 2, and the pageAction observer then opens the detail
        // fragment. It expects currentPage to already hold a value.
        vm.pageAction.value = vm.currentPage.value!! + 1
    }

    //when the acitivty changes to the detail fragment this method is called
    private fun enterActionSetDetailFragment() {
        val transaction = supportFragmentManager.beginTransaction()

        transaction.replace(R.id.fragmentView, actionSetDetailFragment)
        // The back stack entry lets onBackPressed return to the accessory page, and that method
        // decides its action from the back stack count.
        transaction.addToBackStack(null)

        transaction.commit()

        vm.currentPage.value = 2
    }

    private fun enterAnimationPickerFragment() {
        // The picker runs for the view model's accessory as single-select, with basic effects on
        // and playlists off.
        val fragment = AnimationSelectorFragment.newInstance(vm.accessoryUuid, false, enableBasic = true, multiSelect = false, showPlaylist = false, showFromPlaylist = false)
        fragment.setListener(object : DashboardFragment.DashboardFragmentListener {
            override fun onEffectPressed(animation: Animation?) {

                //apply the selected animation to the scene
                animation?.let { vm.setAnimationForScene(writeController, animation) }

                // Popping returns from the picker to the detail fragment, and currentPage is set
                // back to 2 to match.
                fragment.activity?.let {
                    it.supportFragmentManager.popBackStack()
                }

                vm.currentPage.value = 2
            }

        })

        val transaction = supportFragmentManager.beginTransaction()

        transaction.replace(R.id.fragmentView, fragment)

        transaction.addToBackStack(null)

        transaction.commit()

        vm.currentPage.value = 3
    }

    private fun saveButtonPressed() {
        // With no items the set is not saved. A set made in this session is deleted instead, and
        // the screen closes.
        if (vm.getItemCount() == 0) { //no items have been added to the actionset

            launch {
                //delete the actionset from db and return to menu
                if (vm.comingFromCreate) {
                    vm.actionSet?.let { ActionSetDAO.deleteIfValid(it) }
                }

                finish()
            }

            return
        }

        launch {
            // Inside the one coroutine these run in order: save, then an auto-sync, then finish.
            // So the sync only starts after saveScene returns.
            vm.saveScene()

            //trigger an automatic sync
            val autoSyncHelper = HomeSyncV2.getInstance(this@GroupSceneEditorActivity)
            autoSyncHelper.tryToAutoSync(true)

            finish()
        }

    }

    override fun onDestroy() {
        // Cancelling the scope also stops any save or delete coroutine that is still pending.
        cancel()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_manage_accessories, menu)
        saveButton = menu.findItem(R.id.action_save)
        nextButton = menu.findItem(R.id.action_next)

        // Save starts hidden and is shown only once the page observer sees page 2.
        saveButton?.isVisible = false
        return true
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_save -> {
                saveButtonPressed()
                true
            }
            R.id.action_next -> {
                nextButtonPressed()
                true
            }
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        if (supportFragmentManager.backStackEntryCount != 0) {
            // Going back from the picker moves the page from 3 to 2, and from the detail fragment
            // from 2 to 1. A null page counts as 1 and becomes 0, which matches no branch of the
            // observer.
            vm.currentPage.value = (vm.currentPage.value ?: 1) - 1
            supportFragmentManager.popBackStack()
        } else {
            // Leaving from the first page throws away a set created in this session, the same way
            // saving an empty set does.
            launch {
                //delete the actionset from db and return to menu
                if (vm.comingFromCreate) {
                    vm.actionSet?.let { ActionSetDAO.deleteIfValid(it) }
                }

                finish()
            }
        }
    }

    companion object {
        /**
         * onActivityResult compares the returned request code against this value.
         */
        const val RESULT_VALUE = 9000
        const val CHECKED_ACCESSORIES = "CHECKED_ACCESSORIES"

        private const val TAG = "SceneMngAccActivity"
    }
}
