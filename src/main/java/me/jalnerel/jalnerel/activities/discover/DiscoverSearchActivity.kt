/*
 * Search screen for discover scenes and playlists. Product and type toggle groups, a debounced
 * text field and a tags screen write filters into DiscoverSearchViewModel. Its observers call
 * getEffects with true once the matching changed flag is set. Results in itemList fill a recycler
 * view whose view type is the current search type, and scrolling to the end asks for more with
 * false. Tapping a cell previews it through DiscoverPreviewController, which may call back to show
 * a device selector while the activity is resumed. Detail buttons save the item in the MainScope
 * before opening its detail screen.
 */
package me.jalnerel.jalnerel.activities.discover

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.activities.ServiceBoundActivity
import me.jalnerel.jalnerel.customui.CustomToggleButton
import me.jalnerel.jalnerel.customui.discover.DiscoverPlaylistCell
import me.jalnerel.jalnerel.customui.discover.DiscoverPlaylistCellCallback
import me.jalnerel.jalnerel.customui.discover.DiscoverSceneCell
import me.jalnerel.jalnerel.customui.discover.DiscoverSceneCellCallback
import me.jalnerel.jalnerel.customui.text.DebounceTextWatcher
import me.jalnerel.jalnerel.dialogfragments.DeviceSelectDialogFragment
import me.jalnerel.jalnerel.models.Effect
import me.jalnerel.jalnerel.models.Playlist
import me.jalnerel.jalnerel.models.dao.PlaylistDAO
import me.jalnerel.jalnerel.utilities.DiscoverPreviewController
import me.jalnerel.jalnerel.viewmodels.discover.DiscoverSearchViewModel

class DiscoverSearchActivity :
    ServiceBoundActivity(),
    DiscoverSceneCellCallback,
    DiscoverPlaylistCellCallback,
    CoroutineScope by MainScope(),
    DiscoverPreviewController.DiscoverPreviewControllerListener
{
    // region Variables
    private lateinit var productCustomToggleButtons: List<CustomToggleButton>
    private lateinit var typeCustomToggleButtons: List<CustomToggleButton>

    // Kept so showDeviceSelectorPage can skip opening a second dialog while this one is still
    // visible.
    private var deviceSelectDialogFragment: DeviceSelectDialogFragment? = null

    // These flags stay false until the user first touches a filter. LiveData delivers the current
    // value to each new observer, so the observers in setupVM would otherwise fire an extra reload
    // on top of the initial getEffects call.
    var productChanged = false
    var typeChanged = false
    var searchStringChanged = false

    private lateinit var vm: DiscoverSearchViewModel
    // endregion

    // region Listeners
    // Product values: lines = 4, shapes = 0, canvas = 2, light panels = 3
    private val productButtonsInterface = object : CustomToggleButton.CustomToggleButtonInterface {
        // Buttons are told apart by comparing views. Any view that is not lines, shapes or canvas
        // falls into the else branch, so the light panel button maps to 3.
        override fun buttonSelected(view: View) {
            productChanged = true
            // The flag is set before the value so the searchProduct observer sees it and reloads.
            vm.searchProduct.value = if (view == findViewById<CustomToggleButton>(R.id.productLinesToggleButton)) {
                4
            } else if (view == findViewById<CustomToggleButton>(R.id.productShapesToggleButton)) {
                0
            } else if (view == findViewById<CustomToggleButton>(R.id.productCanvasToggleButton)) {
                2
            } else {
                3
            }
        }

        override fun getButtonGroup(): List<CustomToggleButton> {
            return productCustomToggleButtons
        }
    }

    // Type values: color = 0, rhythm = 1, interactive = 2, playlist = 3
    private val typeButtonsInterface = object : CustomToggleButton.CustomToggleButtonInterface {
        // Same scheme as products. The playlist button is the else branch and maps to 3, which
        // also makes the adapter switch to playlist cells.
        override fun buttonSelected(view: View) {
            typeChanged = true
            vm.searchType.value = if (view == findViewById<CustomToggleButton>(R.id.typeColorToggleButton)) {
                0
            } else if (view == findViewById<CustomToggleButton>(R.id.typeRhythmToggleButton)) {
                1
            } else if (view == findViewById<CustomToggleButton>(R.id.typeInteractiveToggleButton)) {
                2
            } else {
                3
            }
        }

        override fun getButtonGroup(): List<CustomToggleButton> {
            return typeCustomToggleButtons
        }
    }

    private val recyclerViewOnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // Requires a LinearLayoutManager; the cast throws if the list has no layout manager or
            // a different one.
            val layoutManager = recyclerView.layoutManager as LinearLayoutManager

            val childCount = layoutManager.childCount
            val totalItemCount = layoutManager.itemCount
            val firstVisibleItem = layoutManager.findFirstVisibleItemPosition()

            // Loads the next page when the last row is on screen. For example, 8 children, first
            // visible 32 and 40 items gives 40 >= 40. firstVisibleItem is -1 when nothing is laid
            // out, and that case is skipped. While loading, itemCount includes 10 placeholder
            // rows, so the trigger point moves 10 rows further down.
            if (childCount + firstVisibleItem >= totalItemCount && firstVisibleItem >= 0) {
                vm.getEffects(this@DiscoverSearchActivity, false)
            }
        }
    }
    // endregion

    // region Lifecycle Callbacks
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_discover_search)

        // The adapter reads vm only when it is asked for items, not when it is set here.
        findViewById<RecyclerView>(R.id.recyclerView).apply {
            adapter = SearchRecyclerViewAdapter()
        }

        // Each list's order only has to match its group; the codes come from the button identity
        // in the listeners.
        productCustomToggleButtons = listOf(findViewById(R.id.productLinesToggleButton), findViewById(R.id.productShapesToggleButton),
            findViewById(R.id.productCanvasToggleButton), findViewById(R.id.productLightPanelToggleButton))
        typeCustomToggleButtons = listOf(findViewById(R.id.typeColorToggleButton), findViewById(R.id.typeRhythmToggleButton),
            findViewById(R.id.typeInteractiveToggleButton), findViewById(R.id.typePlaylistToggleButton))

        // Every button in a group shares one interface, which returns the whole group, so
        // selecting one can untoggle the others.
        for (button in productCustomToggleButtons) {
            button.setCustomToggleButtonInterface(productButtonsInterface)
        }

        for (button in typeCustomToggleButtons) {
            button.setCustomToggleButtonInterface(typeButtonsInterface)
        }

        // Must run after the button lists are built, because it toggles buttons. It must also run
        // before updateNoResultsTextView, which reads vm.
        setupVM()

        findViewById<ImageView>(R.id.backButton).setOnClickListener {
            finish()
        }

        findViewById<ImageView>(R.id.topButton).setOnClickListener {
            onTopPressed()
        }

        // AddTagsActivity without IS_SEARCHING_EXTRA picks the tags to search by
        findViewById<View>(R.id.tagsButton).setOnClickListener {
            // The current tags are passed in so the tags screen opens with them. The request code
            // 6969 is matched in onActivityResult.
            startActivityForResult(Intent(this, AddTagsActivity::class.java).putStringArrayListExtra(AddTagsActivity.TAGS_ARRAY_LIST_EXTRA, vm.searchTags), 6969)
        }

        findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(recyclerViewOnScrollListener)

        // Fires only after typing pauses. Setting the flag first lets the searchString observer
        // reload with reset true.
        findViewById<EditText>(R.id.searchEditText).addTextChangedListener(DebounceTextWatcher(this) {
            searchStringChanged = true
            vm.searchString.value = it?.toString()
        })

        // Sets the no-results label for the state right after setupVM.
        updateNoResultsTextView()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled result keeps the old tags. An OK result without the extra clears them to an
        // empty list. Tags are set by plain assignment rather than through an observer, so the
        // reload is called here directly.
        if (requestCode == 6969 && resultCode == RESULT_OK) {
            vm.searchTags = data?.getStringArrayListExtra(AddTagsActivity.TAGS_ARRAY_LIST_EXTRA) ?: arrayListOf()
            vm.getEffects(this, true)
        }
    }

    override fun onResume() {
        super.onResume()
        // The listener is set only while resumed, so preview callbacks such as
        // showDeviceSelectorPage reach this activity only when it is in the foreground.
        DiscoverPreviewController.setDiscoverPreviewControllerListener(this)
    }

    override fun onPause() {
        super.onPause()
        DiscoverPreviewController.setDiscoverPreviewControllerListener(null)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the MainScope. This stops pending save-and-open coroutines and LoadingObserver
        // refreshes that have not yet run.
        cancel()
    }
    // endregion

    // region Private Methods
    private fun setupVM() {
        vm = ViewModelProvider(this)[DiscoverSearchViewModel::class.java]

        // The first load always starts fresh with reset true, whatever the changed flags say.
        vm.getEffects(this, true)

        vm.searchString.observe(this) {
            if (searchStringChanged) {
                vm.getEffects(this, true)
            }
        }

        vm.searchProduct.observe(this) {
            if (productChanged) {
                vm.getEffects(this, true)
            }

            // Light panels and lines have no interactive scenes
            if (it == 3 || it == 4) {
                if (vm.searchType.value == 2) {
                    vm.searchType.value = 0
                    findViewById<CustomToggleButton>(R.id.typeColorToggleButton).setIsToggled(true, true)
                }
                findViewById<CustomToggleButton>(R.id.typeInteractiveToggleButton).visibility = View.GONE
            } else {
                findViewById<CustomToggleButton>(R.id.typeInteractiveToggleButton).visibility = View.VISIBLE
            }
        }

        vm.searchType.observe(this) {
            if (typeChanged) {
                vm.getEffects(this, true)
            }
        }

        // The whole list is redrawn because a reload can replace or append rows.
        vm.itemList.observe(this) {
            findViewById<RecyclerView>(R.id.recyclerView).adapter?.notifyDataSetChanged()

            updateNoResultsTextView()
        }

        // Loading changes add or remove the 10 placeholder rows counted in getItemCount.
        vm.isLoadingSearch.observe(this, LoadingObserver(this))

        // The toggles are restored from the view model values, which survive a configuration
        // change. A null or unlisted value leaves the group untoggled.
        when (vm.searchProduct.value) {
            0 -> findViewById<CustomToggleButton>(R.id.productShapesToggleButton).setIsToggled(true)
            2 -> findViewById<CustomToggleButton>(R.id.productCanvasToggleButton).setIsToggled(true)
            3 -> findViewById<CustomToggleButton>(R.id.productLightPanelToggleButton).setIsToggled(true)
            4 -> findViewById<CustomToggleButton>(R.id.productLinesToggleButton).setIsToggled(true)
        }

        when (vm.searchType.value) {
            0 -> findViewById<CustomToggleButton>(R.id.typeColorToggleButton).setIsToggled(true)
            1 -> findViewById<CustomToggleButton>(R.id.typeRhythmToggleButton).setIsToggled(true)
            2 -> findViewById<CustomToggleButton>(R.id.typeInteractiveToggleButton).setIsToggled(true)
            3 -> findViewById<CustomToggleButton>(R.id.typePlaylistToggleButton).setIsToggled(true)
        }
    }

    // region DiscoverSceneCellCallback
    override fun effectPressed(effect: Effect?) {
        // The preview controller gets this activity so it can call back, for example to ask for
        // devices.
        DiscoverPreviewController.setEffect(effect, this)
    }

    override fun effectDetailPressed(effect: Effect?) {
        val intent = Intent(this, DiscoverSceneDetailActivity::class.java)
        // The detail screen receives only the uuid, so the effect is saved below before the screen
        // starts.
        intent.putExtra("EFFECT_UUID", effect?.uuid)

        JalnerelApplication.mLoggingInstance.sendFirebaseEvent("DISCOVER", "scene_detail")

        // Runs in the MainScope so the suspending save finishes before startActivity. The
        // analytics event above is sent even when effect is null, in which case nothing opens.
        launch {
            effect?.let {
                Effect.saveEffect(it)
                startActivity(intent)
            }
        }
    }
    // endregion

    // region DiscoverPlaylistCellCallback
    override fun playlistPressed(playlist: Playlist?) {
        DiscoverPreviewController.setPlaylist(playlist, this)
    }

    override fun playlistDetailPressed(playlist: Playlist?) {
        val intent = Intent(this, DiscoverPlaylistDetailActivity::class.java)
        intent.putExtra("PLAYLIST_UUID", playlist?.uuid)

        JalnerelApplication.mLoggingInstance.sendFirebaseEvent("DISCOVER", "playlist_detail")

        // Same order as effects: the playlist is stored through PlaylistDAO first, and only then
        // is its detail screen opened by uuid.
        launch {
            playlist?.let {
                PlaylistDAO.savePlaylist(it)
                startActivity(intent)
            }
        }
    }
    // endregion

    // region DiscoverPreviewController.DiscoverPreviewControllerListener
    override fun showDeviceSelectorPage(autoSelect: Boolean) {
        // The condition reduces to "no dialog yet, or the last one is not visible". A fresh dialog
        // is built each time, with the current accessory UUIDs preselected from all of them.
        if (deviceSelectDialogFragment == null || (deviceSelectDialogFragment != null && !deviceSelectDialogFragment!!.isVisible())) {
            deviceSelectDialogFragment = DeviceSelectDialogFragment.newInstance(DiscoverPreviewController.getAccessoryUUIDS(), object :  DeviceSelectDialogFragment.DeviceSelectDialogFragmentListener {
                override fun devicesSelected(deviceUuids: List<String>) {
                    // Chosen devices go back to the preview controller, which gets this activity
                    // again for further callbacks.
                    DiscoverPreviewController.setAccessoryUUIDS(deviceUuids, this@DiscoverSearchActivity)
                }
            }, true, DiscoverPreviewController.getAllAccessoryUUIDS())

            deviceSelectDialogFragment!!.show(supportFragmentManager, "DiscoverSearchActivity")
        }
    }
    // endregion

    private fun onTopPressed() {
        // Jumps straight to the first row without animating.
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager?.scrollToPosition(0)
    }

    private fun updateNoResultsTextView() {
        // The label shows only when there are no items and loading is exactly false. While
        // loading, or before any loading state exists (null), it stays hidden.
        if (vm.itemList.value?.isNotEmpty() == true) {
            findViewById<TextView>(R.id.noSearchResultsTextView).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.noSearchResultsTextView).visibility = if (vm.isLoadingSearch.value == false) View.VISIBLE else View.GONE
        }
    }

    // region SeizureWarning
    override fun showSeizureWarningDiscover(): Boolean {
        return false
    }
    // endregion
    // endregion

    // region SearchRecyclerViewAdapter
    private inner class SearchRecyclerViewAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // View type is the search type; 3 is playlists
            if (viewType != 3) {
                return DiscoverSceneCell(
                    LayoutInflater.from(parent.context).inflate(R.layout.cell_discover_scene, parent, false),
                    this@DiscoverSearchActivity)
            }
            return DiscoverPlaylistCell(
                LayoutInflater.from(parent.context).inflate(R.layout.cell_discover_playlist, parent, false),
                this@DiscoverSearchActivity)
        }

        override fun getItemCount(): Int {
            val currentItemList = vm.itemList.value
            val size = currentItemList?.size ?: 0
            // For example, 20 items while loading gives 30 rows. Rows 20 to 29 are bound with null
            // as placeholders.
            return if (vm.isLoadingSearch.value == true) size + 10 else size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // A holder whose cell kind does not match the current search type is left unbound.
            if (holder is DiscoverPlaylistCell && vm.searchType.value == 3) {
                val currentItemList = vm.itemList.value!!

                // Positions past the real items are the loading placeholders.
                if (position < currentItemList.size) {
                    val jsonItem = currentItemList[position]
                    // A new Playlist is built from the raw item on every bind.
                    holder.bind(Playlist(jsonItem))
                } else {
                    holder.bind(null)
                }
            } else if (holder is DiscoverSceneCell && vm.searchType.value != 3) {
                val currentItemList = vm.itemList.value!!

                if (position < currentItemList.size) {
                    val jsonItem = currentItemList[position]
                    holder.bind(Effect(jsonItem))
                } else {
                    holder.bind(null)
                }
            }
        }

        override fun getItemViewType(position: Int): Int {
            // All rows report the same type. When the search type changes, notifyDataSetChanged
            // makes the list create holders of the other cell kind.
            return vm.searchType.value!!
        }
    }
    // endregion

    companion object {
        private val TAG: String = DiscoverSearchActivity::class.java.simpleName
    }
}
