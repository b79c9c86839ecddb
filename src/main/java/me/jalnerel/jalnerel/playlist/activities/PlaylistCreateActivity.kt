/*
 * Creates or edits one playlist for one device. Launch extras (name, create flag, device id, list
 * position and an optional playlist id) are copied into an activity-scoped view model. The
 * activity then shows a settings fragment, and swaps in a scene selector whenever the view model's
 * pageAction becomes 1. The view model's currentPage decides which toolbar button is visible and
 * what back does: from the scene page, back returns to settings, and from settings, back closes
 * the activity. Closing saves the playlist first, then returns the position as the result.
 */
package me.jalnerel.jalnerel.playlist.activities

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.activities.ServiceBoundActivity
import me.jalnerel.jalnerel.customui.dashboard.NonEatingToolBar
import me.jalnerel.jalnerel.fragments.dashboard.AnimationSelectorFragment
import me.jalnerel.jalnerel.fragments.dashboard.DashboardFragment
import me.jalnerel.jalnerel.models.Animation
import me.jalnerel.jalnerel.models.dao.AccessoryRealmFinder
import me.jalnerel.jalnerel.playlist.R
import me.jalnerel.jalnerel.playlist.fragments.PlayListSettingsFragment
import me.jalnerel.jalnerel.playlist.viewmodels.PlaylistCreateViewModel

/**
 * Coroutines launched here run on the main thread through MainScope and are cancelled in
 * onDestroy.
 */
class PlaylistCreateActivity : ServiceBoundActivity(), CoroutineScope by MainScope() {
    private var doneButton: MenuItem? = null
    private var penButton: MenuItem? = null

    lateinit var vm: PlaylistCreateViewModel


    /**
     * Each time an effect is pressed in the selector, this stores a new mutable copy of the
     * selector's current names in the view model, so the view model always holds the latest
     * choice.
     */
    private val animationCallbackListener = object : DashboardFragment.DashboardFragmentListener {
        override fun onEffectPressed(animation: Animation?) {
            vm.selectedNames = playlistScenesFragment.selectedNames.toMutableSet()
        }
    }

    private val playlistSettingsFragment: PlayListSettingsFragment by lazy {PlayListSettingsFragment()}

    /**
     * Built once with the activity, so every visit to the scene page reuses this same selector
     * instance.
     */
    private val playlistScenesFragment: AnimationSelectorFragment = AnimationSelectorFragment.newInstance(
            "",
            false,
            false,
            true,
            false,
            false
    )

    override fun onDestroy() {
        cancel()
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_playlist_create)
        // The view model must exist before the extras below are written into it.
        setUpVM()
        JalnerelLog.d(
                "DashboardFragment",
                "Current Aurora uuid: " + intent.extras
        )

        val extras = intent.extras
        if (extras != null) {
            vm.playlistName = extras.getString("PLAYLIST_NAME") ?: ""
            vm.isCreate = extras.getBoolean("PLAYLIST_CREATE")
            vm.deviceUUID = extras.getString("DEVICE_UUID") ?: ""
            vm.playlistPosition = extras.getInt("PLAYLIST_POSITION")
            // Only an existing playlist is loaded by id; a missing PLAYLIST_UUID leaves the view
            // model's playlist as it is.
            if (!vm.isCreate) {
                val uuid: String? = extras.getString("PLAYLIST_UUID")
                uuid?.let {
                    vm.initializedPlaylist(it)
                }
            }

        }
        // The activity is finished if the device id is blank or no stored accessory matches it.
        if (vm.deviceUUID.isBlank()) {
            finish()
        } else {
            val accessoryCopy = AccessoryRealmFinder.findAccessoryCopyFromUUID(vm.deviceUUID)
            if (accessoryCopy == null) {
                finish()
            } else {
                vm.accessoryCopy = accessoryCopy
            }
        }

        findViewById<TextView>(R.id.toolbar_header).text = vm.playlistName
        findViewById<TextView>(R.id.playlistToolbarText).text = vm.accessoryCopy.name
        findViewById<ImageView>(R.id.playlistToolbarIcon).setImageResource(vm.accessoryCopy.getImageRes(2))
        setSupportActionBar(findViewById<NonEatingToolBar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Settings is added without a back stack entry, so it is the base page that popBackStack
        // returns to.
        supportFragmentManager.beginTransaction()
                .add(
                        R.id.fragmentView,
                        playlistSettingsFragment
                ).commit()
        if(vm.isCreate){
            // New playlists go straight to the scene selection page after a short delay
            launch {
                delay(450)
                // pageAction is set first so its observer swaps in the selector; setting
                // currentPage then switches the toolbar buttons.
                vm.pageAction.value = 1
                vm.currentPage.value = PlaylistCreateViewModel.PAGE_SCENE
            }
        }
    }

    private fun setUpVM() {
        // Scoped to this activity, so the same instance outlives configuration changes and keeps
        // the page state.
        vm = ViewModelProvider(this).get(PlaylistCreateViewModel::class.java)

        vm.pageAction.observe(this, object : Observer<Int> {
            override fun onChanged(action: Int?) {
                if (action != null) {
                    // Only action 1 opens the scene page; other values are ignored. The listener,
                    // device and previous selection are given to the selector before the
                    // transaction, so it opens with the saved choices. The back stack entry lets
                    // onBackPressed pop back to settings.
                    if (action == 1) {
                        JalnerelApplication.mLoggingInstance.sendFirebaseEvent("PLaylist","select_scenes")
                        playlistScenesFragment.setListener(animationCallbackListener)
                        playlistScenesFragment.setupWithDevice(vm.deviceUUID)
                        playlistScenesFragment.selectedNames = vm.selectedNames
                        supportFragmentManager.beginTransaction()
                                .replace(
                                        R.id.fragmentView,
                                        playlistScenesFragment
                                ).addToBackStack("")
                                .commit()
                    }
                }
            }
        })

        vm.showConflictedName.observe(this, object : Observer<String>{
            override fun onChanged(t: String?) {
                // A null value shows nothing; otherwise an alert names the scene that was passed
                // in.
                if (t != null){
                    AlertDialog.Builder(this@PlaylistCreateActivity)
                            .setTitle(me.jalnerel.jalnerel.R.string.playlistSceneNotFound)
                            .setMessage(getString(me.jalnerel.jalnerel.R.string.playlistSceneNotFoundDetail, t))
                            .setPositiveButton(me.jalnerel.jalnerel.R.string.ok, null)
                            .show()
                }

            }
        })

        vm.currentPage.observe(this, object : Observer<Int>{
            override fun onChanged(t: Int?) {
                // Other page values leave the buttons unchanged. Before the menu is created the
                // buttons are null, so these calls do nothing.
                when {
                    t == PlaylistCreateViewModel.PAGE_SCENE -> {
                        doneButton?.isVisible = true
                        penButton?.isVisible = false
                    }
                    t == PlaylistCreateViewModel.PAGE_SETTING -> {
                        penButton?.isVisible = true
                        doneButton?.isVisible = false
                    }
                }
            }

        })



    }

    /**
     * Both buttons start visible, and done is hidden when editing an existing playlist. For
     * example, with isCreate false only the pen shows until the page observer changes it.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_playlist, menu)
        penButton = menu.findItem(R.id.action_pen)
        penButton?.isVisible = true
        doneButton = menu.findItem(R.id.action_done)
        doneButton?.isVisible = true
        if (!vm.isCreate){
            doneButton?.isVisible = false
        }
        return true
    }



    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
            R.id.action_pen -> penButtonPressed()
            // Done acts like back, so on the scene page it returns to settings.
            R.id.action_done -> onBackPressed()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    // Saves the playlist and returns its position before actually finishing
    override fun finish() {
        // super.finish runs only after savePlaylist returns, so the PLAYLIST_POSITION result is
        // set before the activity closes.
        launch {
            vm.savePlaylist()
            val intent = Intent()
            intent.putExtra("PLAYLIST_POSITION",vm.playlistPosition)
            setResult(Activity.RESULT_OK, intent)
            super.finish()
        }
    }

    private fun penButtonPressed() {
        // Type 5 playlists and default playlists only show a toast. Any other playlist opens the
        // scene page with the same two-step update used in onCreate.
        if (vm.playlistType == 5){
            Helpers.sendCustomToast(me.jalnerel.jalnerel.R.string.cannotEditOnlinPlaylist)
        }else{
            if (!vm.isDefault) {
                vm.pageAction.value = 1
                vm.currentPage.value = PlaylistCreateViewModel.PAGE_SCENE
            } else {
                Helpers.sendCustomToast(me.jalnerel.jalnerel.R.string.cannotEditDefaultPlaylist)
            }
        }

    }



    override fun onBackPressed() {
        // Example: on the scene page, the first back sets the page to settings and pops the
        // selector, and a second back reaches super.onBackPressed, which closes the activity. A
        // page that was never set is handled like the scene page: it becomes settings, and the pop
        // finds nothing to undo.
        val page = vm.currentPage.value
        if (page == PlaylistCreateViewModel.PAGE_SETTING) {
            super.onBackPressed()
        } else {
            vm.currentPage.value = PlaylistCreateViewModel.PAGE_SETTING
            supportFragmentManager.popBackStack()
        }
    }
}
