/*
 * Shows the effects of one device in a list (basic animations, animations, playlists and
 * favorites) and turns taps on list cells into playing, selecting, editing, sharing or deleting
 * effects. The list is drawn by DashboardAnimationAdapter, which calls back into this fragment
 * through the EffectCellDelegate methods. List contents and most state live in an
 * AnimationSelectorViewModel shared with the host activity. onViewCreated reads the arguments
 * bundle, then builds the RecyclerView and adapter, and only after that wires the view-model
 * observers, because those observers write to the adapter. A list position stored by one callback
 * (scenePosition) is read later by the context menu and the seizure-warning dialog.
 */
package me.jalnerel.jalnerel.fragments.dashboard

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.Serializable
import kotlinx.coroutines.Job
import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.activities.ServiceBoundActivity
import me.jalnerel.jalnerel.activities.dashboard.DashboardLPControlViewActivity
import me.jalnerel.jalnerel.activities.dashboard.MainActivity
import me.jalnerel.jalnerel.adapters.dashboard.DashboardAnimationAdapter
import me.jalnerel.jalnerel.customui.DashboardShareDialog
import me.jalnerel.jalnerel.customui.EffectCell
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Animation
import me.jalnerel.jalnerel.models.BasicAnimation
import me.jalnerel.jalnerel.models.Effect
import me.jalnerel.jalnerel.models.Palette
import me.jalnerel.jalnerel.models.Playlist
import me.jalnerel.jalnerel.models.dao.AnimationDAO
import me.jalnerel.jalnerel.models.dao.BasicAnimationDAO
import me.jalnerel.jalnerel.models.dao.HomeDAO
import me.jalnerel.jalnerel.models.dao.PaletteDAO
import me.jalnerel.jalnerel.utilities.intentTo
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers
import me.jalnerel.jalnerel.utilities.dashboard.BasicSceneCreator
import me.jalnerel.jalnerel.utilities.dashboard.PlaylistCreateActivity
import me.jalnerel.jalnerel.utilities.dashboard.SceneCreator
import me.jalnerel.jalnerel.viewmodels.dashboard.AnimationSelectorViewModel

class AnimationSelectorFragment : Fragment(), EffectCell.EffectCellDelegate {

    /**
     * Names given through selectedNames before the view exists are kept here, and setupVM copies
     * them into the view model when it is not empty. LinkedHashSet keeps the order in which names
     * were added.
     */
    private var selectedAnimations: Set<String> = LinkedHashSet()

    internal lateinit var animationAdapter: DashboardAnimationAdapter
    /**
     * Stays empty when no device UUID was given, and setupVM then skips setupWithUUID.
     */
    private var currentDeviceUUID = ""
    /**
     * Position of the last pressed or "more" cell. The context menu handlers and the seizure
     * dialog's continue button act on this stored value, not on a position passed to them.
     */
    private var scenePosition = 0
    /**
     * Pending coroutine from checkCctPaletteAndShowWarning. It is cancelled before a new one
     * starts, so only the latest selection's callback can run.
     */
    private var cctConversionJob: Job? = null

    /**
     * These defaults are overwritten from the arguments bundle in onViewCreated.
     */
    private var selectOne = true
    private var enableEdit = true
    private var enableBasic = true
    private var multiSelect = false
    private var showPlaylist = false
    private var showFromPlaylist = false

    /**
     * Every call on this listener is null-safe, so the fragment works when no listener was set.
     */
    private var listener: DashboardFragment.DashboardFragmentListener? = null

    /**
     * Scoped to the activity, so filter flags such as favToggled and playlistToggled outlive this
     * fragment's view and are shared with other fragments of the same activity.
     */
    internal val viewModel : AnimationSelectorViewModel by activityViewModels()

    companion object {
        private const val TAG = "AnimSelectFragment"
        // Request code for the playlist editor. onActivityResult matches on it.
        private const val EDIT_PLAYLIST = 1

        private const val ENABLE_EDIT = "EnableEdit"
        private const val ENABLE_BASIC = "EnableBasic"
        private const val MULTI_SELECT = "MultiSelect"
        private const val SHOW_PLAYLIST = "ShowPlaylist"
        private const val SHOW_FROM_PLAYLIST = "SHOW_FROM_PLAYLIST"
        private const val SELECT_ONE = "SELECT_ONE"

        // Packs the options into the arguments bundle. The accessory key is a string literal that
        // onViewCreated and editBasicAnimation reuse, so the spellings must stay the same.
        // selectOne defaults to false here, but onViewCreated falls back to true only when the
        // fragment has no arguments at all.
        fun newInstance(
            accessoryUuid: String? = "",
            enableEdit: Boolean,
            enableBasic: Boolean,
            multiSelect: Boolean,
            showPlaylist: Boolean,
            showFromPlaylist : Boolean,
            selectOne: Boolean = false
        ) = AnimationSelectorFragment().apply {
            arguments = bundleOf(
                "ACCESSORY_UUID_TAG" to accessoryUuid,
                ENABLE_EDIT to enableEdit,
                ENABLE_BASIC to enableBasic,
                MULTI_SELECT to multiSelect,
                SHOW_PLAYLIST to showPlaylist,
                SHOW_FROM_PLAYLIST to showFromPlaylist,
                SELECT_ONE to selectOne
            )
        }
    }

    /**
     * The listener is only told which Animation was pressed. The fragment keeps no other link to
     * its parent.
     */
    fun setListener(listener: DashboardFragment.DashboardFragmentListener) {
        this.listener = listener
    }

    /**
     * The getter reads the selection from the view model, or an empty set if it has no value yet.
     * The setter always stores the value locally, but only pushes it to the view model and redraws
     * once the fragment is added. Before that, setupVM applies the stored set.
     */
    var selectedNames: Set<String>
        get() = viewModel.selectedAnimations.value ?: HashSet()
        set(value) {
            selectedAnimations = value
            if (!isAdded) {
                return
            }
            viewModel.setSelectedAnimations(value.toMutableSet())
            animationAdapter.notifyDataSetChanged()
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_animation_selector, container, false)
    }
    /**
     * Bundle.getBoolean returns false for a missing key, so the ?: fallbacks only take effect when
     * arguments is null. For example, a bundle without SELECT_ONE gives selectOne = false, not
     * true.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A blank or missing UUID leaves currentDeviceUUID as it is, which may be a value set
        // earlier through setupWithDevice.
        if (!arguments?.getString("ACCESSORY_UUID_TAG").isNullOrBlank()) {
            currentDeviceUUID = arguments?.getString("ACCESSORY_UUID_TAG") ?: ""
        }
        selectOne = arguments?.getBoolean(SELECT_ONE) ?: true
        enableEdit = arguments?.getBoolean(ENABLE_EDIT) ?: true
        enableBasic = arguments?.getBoolean(ENABLE_BASIC) ?: true
        multiSelect = arguments?.getBoolean(MULTI_SELECT) ?: false
        showPlaylist = arguments?.getBoolean(SHOW_PLAYLIST) ?: false
        showFromPlaylist = arguments?.getBoolean(SHOW_FROM_PLAYLIST) ?: false
        // animationAdapter is lateinit. initRecyclerView must run before setupVM, whose first
        // observers and selection updates call the adapter.
        initRecyclerView()
        setupVM()

        // showAll is cleared after setupVM has run, and only when the fragment was not opened from
        // a playlist.
        if(showFromPlaylist == false){
            viewModel.showAll = false
        }


    }

    /**
     * Attaches a drag-to-reorder helper, creates the adapter, and installs a scroll listener that
     * saves the scroll offset and shows or hides the activity's top button.
     */
    private fun initRecyclerView() {

        val animationItemTouchHelperCallback = object : ItemTouchHelper.Callback(){
            override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
                // Up and down drags are allowed only while the view model enables dragging. Swipe
                // flags are always 0, so ItemTouchHelper never swipes cells away and onSwiped is
                // empty.
                return makeMovementFlags(if (viewModel.isDragEnabled == true) {
                    ItemTouchHelper.UP or ItemTouchHelper.DOWN
                } else {
                    0
                }, 0)
            }

            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                if (viewModel.isDragEnabled == true) {
                    JalnerelLog.d(TAG, "view moved ${viewHolder.layoutPosition}, ${target.layoutPosition}")
                    // The move is applied by the adapter itself. Returning false tells
                    // ItemTouchHelper the move was not handled, so its own onMoved is not called.
                    animationAdapter.onViewMoved(viewHolder.layoutPosition, target.layoutPosition)
                }
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}
        }

        val itemTouchHelper = ItemTouchHelper(animationItemTouchHelperCallback)
        itemTouchHelper.attachToRecyclerView(requireView().findViewById<RecyclerView>(R.id.animationsRecyclerView))

        // The adapter gets the touch helper so cells can start drags, and draws selection state
        // whenever either multi-select or select-one mode is on.
        animationAdapter = DashboardAnimationAdapter(requireContext(), viewModel, enableEdit,
                multiSelect || selectOne, this, itemTouchHelper)

        val linearLayoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.animationsRecyclerView)?.layoutManager = linearLayoutManager

        requireView().findViewById<RecyclerView>(R.id.animationsRecyclerView)?.isNestedScrollingEnabled = false
        requireView().findViewById<RecyclerView>(R.id.animationsRecyclerView)?.adapter = animationAdapter

        requireView().findViewById<RecyclerView>(R.id.animationsRecyclerView)?.addOnScrollListener(object : RecyclerView.OnScrollListener() {

            // Despite its name, this holds the previous dy, not an offset.
            var previousOffset = 0
            var direction = true

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                direction = dy > 0
                // The offset is saved only when this dy and the previous dy have the same sign
                // (both down, or both not down). For example, dy 5 then dy 7 saves, and dy 5 then
                // dy -3 does not.
                if (direction == previousOffset > 0) {
                    viewModel.setScroll(recyclerView.computeVerticalScrollOffset())
                }
                // The top button appears on a downward step of more than 10 px. It is hidden only
                // once the list is within 20 px of the top. A small step such as dy 4 at offset
                // 100 leaves it unchanged.
                if (dy > 10) {
                    activity?.findViewById<ImageView>(R.id.topButton)?.visibility = View.VISIBLE
                } else {
                    if (recyclerView.computeVerticalScrollOffset() < 20)
                        activity?.findViewById<ImageView>(R.id.topButton)?.visibility = View.GONE
                }
                previousOffset = dy
                super.onScrolled(recyclerView, dx, dy)
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                JalnerelLog.d(TAG, "Scroll Change state $newState")
            }

        })
    }

    /**
     * Links the view model to the device, applies any pending selection, and connects each
     * LiveData to the adapter. The observers are tied to viewLifecycleOwner, so they stop with the
     * view.
     */
    private fun setupVM() {
        viewModel.enableBasic = enableBasic
        if(!currentDeviceUUID.isNullOrBlank()) {
            viewModel.setupWithUUID(currentDeviceUUID)
            // The puzzle button is shown only for accessories that report isCanvas or isULP. It is
            // not touched when no device UUID is set.
            when (viewModel.currentAurora?.isCanvas == true || viewModel.currentAurora?.isULP == true) {
                true -> {
                    requireView().findViewById<ImageView>(R.id.puzzleButton)?.visibility = View.VISIBLE
                }
                false -> requireView().findViewById<ImageView>(R.id.puzzleButton)?.visibility = View.GONE
            }
        }

        // Applies names set through selectedNames before the view existed.
        if(selectedAnimations.isNotEmpty()){
            viewModel.setSelectedAnimations(selectedAnimations.toMutableSet())
        }

        viewModel.selectedAnimations.observe(viewLifecycleOwner){
            animationAdapter.notifyDataSetChanged()
        }

        // The stored preference is copied into the view model. The seizureWarning LiveData then
        // decides when the dialog appears.
        val showSeizureWarning = with(SharedPreferenceHelpers) {
            getShowSeizureWarning(requireContext())
        }
        viewModel.showSeizureWarning = showSeizureWarning
        viewModel.seizureWarning.observe(viewLifecycleOwner) { shouldShow ->
            if (shouldShow == true) {
                showSeizureWarning()
            }
        }

        viewModel.animationList.observe(viewLifecycleOwner) { animationList ->
            if (::animationAdapter.isInitialized) {
                animationAdapter.setAnimationList(animationList)
            }
            // Adapter positions put the basic animations first, so the index found in
            // animationList is shifted by their count. For example, with 3 basic animations and a
            // match at index 2, the list scrolls to 5. A missing name gives index -1, which
            // becomes count - 1. A null list falls back to -count, which becomes 0. The name is
            // then cleared so the scroll happens once.
            if(viewModel.scrollToAnimationName.isNotEmpty()) {
                val position = viewModel.animationList.value?.indexOfFirst { it.name == viewModel.scrollToAnimationName } ?: viewModel.getBasicAnimations().size * -1
                val finalPosition = position + viewModel.getBasicAnimations().size
                JalnerelLog.d("Scroll", "Scroll to $finalPosition")
                requireView().findViewById<RecyclerView>(R.id.animationsRecyclerView)?.layoutManager?.scrollToPosition(finalPosition)
                viewModel.scrollToAnimationName = ""
            }
        }

        viewModel.redrawFav.observe(viewLifecycleOwner) {shouldRedraw ->
            if (::animationAdapter.isInitialized) {
                if(shouldRedraw == true) {
                    // Setting the adapter again makes the RecyclerView discard and rebind every
                    // visible cell, not only refresh the data.
                    requireView().findViewById<RecyclerView>(R.id.animationsRecyclerView)?.adapter = animationAdapter
                    animationAdapter.notifyDataSetChanged()
                }
            }
        }

        viewModel.favListLiveData.observe(viewLifecycleOwner) { animationFav ->
            if (::animationAdapter.isInitialized) {
                animationAdapter.setFavList(animationFav)
            }
        }

        viewModel.basicAnimationList.observe(viewLifecycleOwner) {basicAnimations ->
            if(::animationAdapter.isInitialized) {
                animationAdapter.setBasicAnimationList(basicAnimations)
            }
        }

        viewModel.playlistList.observe(viewLifecycleOwner){ playlists ->
            if(::animationAdapter.isInitialized) {
                animationAdapter.setPlaylists(playlists)
            }
        }

        // Copies the device's current animation into the adapter's LiveData, whose observer below
        // redraws the list to show it.
        viewModel.currentAnimation.observe(viewLifecycleOwner) { currentAnimation ->
            viewModel.currentAdapterAnimation.value = currentAnimation
        }

        viewModel.currentAdapterAnimation.observe(viewLifecycleOwner){ currentAnimation ->
            if(::animationAdapter.isInitialized) {
                animationAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * When the playlist editor returns OK, the press is replayed at the position it passed back (0
     * if the extra is missing). This restarts the edited playlist through effectPressed.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == EDIT_PLAYLIST && resultCode == Activity.RESULT_OK) {
            JalnerelLog.d(TAG,"Editing Playlist Finished")
            effectPressed(data!!.getIntExtra("PLAYLIST_POSITION",0))
        }
    }

    /**
     * Flips the favorites filter and turns off dragging. With refresh, turning favorites on first
     * turns off the playlist filter through togglePlaylist(false), which only flips that flag and
     * its tint, so the list is refreshed once. The star icon is tinted from the final flag value.
     */
    fun toggleFav(refresh : Boolean = true) {
        viewModel.favToggled = !viewModel.favToggled
        viewModel.isDragEnabled = false
        if (refresh) {
            if(viewModel.favToggled){
                JalnerelApplication.mLoggingInstance.sendFirebaseEvent("DASHBOARD", "favorite_filter_selected")
                if(viewModel.playlistToggled){
                    togglePlaylist(false)
                }
            }
            viewModel.refreshAnimationList()
        }
        // The drawable is wrapped before tinting so DrawableCompat can apply the tint on all API
        // levels.
        requireView().findViewById<ImageView>(R.id.starButton)?.apply {
            drawable?.let { drawable ->
                val wrappedDrawable = DrawableCompat.wrap(drawable)
                this@AnimationSelectorFragment.context?.let {
                    DrawableCompat.setTint(wrappedDrawable, ContextCompat.getColor(it,
                            when (viewModel.favToggled) {
                                true -> R.color.iconColorOnFill
                                false -> R.color.motionIconTint
                            }
                    ))
                }
            }
        }
    }

    /**
     * Works like toggleFav for the playlist filter, but leaves isDragEnabled unchanged. Passing
     * false from toggleFav prevents the two methods from calling each other without end.
     */
    fun togglePlaylist(refresh : Boolean = true) {
        viewModel.playlistToggled = !viewModel.playlistToggled
        if (refresh) {
            if(viewModel.playlistToggled){
                JalnerelApplication.mLoggingInstance.sendFirebaseEvent("DASHBOARD", "playlist_filter_selected")
                if(viewModel.favToggled){
                    toggleFav(false)
                }
            }
            viewModel.refreshAnimationList()
        }
        requireView().findViewById<ImageView>(R.id.playlistButton)?.apply {
            drawable?.let { drawable ->
                val wrappedDrawable = DrawableCompat.wrap(drawable)
                this@AnimationSelectorFragment.context?.let {
                    DrawableCompat.setTint(wrappedDrawable, ContextCompat.getColor(it,
                            when (viewModel.playlistToggled) {
                                true -> R.color.iconColorOnFill
                                false -> R.color.motionIconTint
                            }
                    ))
                }
            }
        }
    }

    /**
     * Null and unchanged UUIDs are ignored. Before the fragment is added, only the UUID is stored,
     * and setupVM applies it later.
     */
    fun setupWithDevice(deviceUUID: String?) {

        if (currentDeviceUUID != deviceUUID) {
            if (deviceUUID != null) {
                currentDeviceUUID = deviceUUID
                if (!isAdded) {
                    return
                }
                viewModel.setupWithUUID(currentDeviceUUID)
            }
        }
    }
    /**
     * Seizure warning
     */
    private fun showSeizureWarning() {
        val view: View = layoutInflater.inflate(R.layout.dialog_warning_with_do_not_show, null)
        val checkBox = view.findViewById<CheckBox>(R.id.checkBoxDoNotShow)

        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setView(view)
            .setPositiveButton(R.string.continueButton) { _, _ ->
                JalnerelApplication.mLoggingInstance.sendFirebaseEvent("dashboard", "seizure warning agree")
                viewModel.seizureWarningDismissed = true
                viewModel.seizureWarning.setValue(false)
                if (viewModel.isEdit) {
                    effectEditButtonPressed(scenePosition)
                } else {
                    effectPressed(scenePosition)
                }
            }
            .setNegativeButton(R.string.cancel) { _, _ ->
                JalnerelApplication.mLoggingInstance.sendFirebaseEvent("dashboard", "seizure warning cancel")
                viewModel.seizureWarning.setValue(false)
            }.setOnCancelListener {
                JalnerelApplication.mLoggingInstance.sendFirebaseEvent("dashboard", "seizure warning dismiss")
                viewModel.seizureWarning.setValue(false)
            }.create()

        // Each click stores the opposite of the box: ticking "do not show" saves false for showing
        // the warning.
        checkBox.run {
            setOnClickListener {
                SharedPreferenceHelpers.putShowSeizureWarning(requireContext(), !isChecked)
            }
        }
        dialog.show()
    }

    /**
     * These items act on scenePosition, which effectMoreButtonPressed set before it opened the
     * menu.
     */
    override fun onContextItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_rename -> {
                effectRenameButtonPressed(scenePosition)
                return true
            }
            R.id.action_share_to_device -> {
                effectShareToDevicePressed(scenePosition)
                return true
            }
            R.id.action_share_to_jalnerel -> {
                effectUploadToCloudPressed(scenePosition)
                return true
            }
            else -> return super.onContextItemSelected(item)
        }
    }

    /**
     * Closes the swiped-open state of every other cell, so only the one at position stays open.
     */
    override fun effectBeganSwipe(position: Int) {
        (requireView().findViewById<RecyclerView>(R.id.animationsRecyclerView)).let {
            animationAdapter.closeAllViewsExcept(it, position)
        }
    }
    override fun effectFinishSwipe(position: Int) {
        (viewModel.isDragEnabled)
    }

    override fun effectFinishedClose(position: Int) {}

    /**
     * Ignored while drag mode is on. In the favorites view the position indexes favList directly.
     * Otherwise, positions below the basic animation count index the basic list, and later ones
     * index animationList after subtracting that count. For example, with 4 basic animations,
     * position 6 is animationList[2].
     */
    override fun effectPressed(position: Int) {
        if (!viewModel.isDragEnabled) {
            scenePosition = position
            if(multiSelect){
                when(viewModel.favToggled) {
                    true -> when(viewModel.favList[position]){
                        is Animation -> viewModel.toggleMultiSelect((viewModel.favList[position] as Animation).name)
                        is BasicAnimation -> viewModel.toggleMultiSelect((viewModel.favList[position] as BasicAnimation).name)
                    }
                    false -> {
                        val selectedScene = if (position < viewModel.getBasicAnimations().size) {
                            viewModel.getBasicAnimations()[position].name
                        } else {
                            viewModel.animationList.value?.get(position - viewModel.getBasicAnimations().size)?.name
                        }
                        viewModel.toggleMultiSelect(selectedScene)
                    }
                }
                animationAdapter.notifyDataSetChanged()
                // The listener gets an Animation, or null for a basic animation, a non-Animation
                // favorite, or a negative index, because getOrNull returns null there.
                listener?.onEffectPressed(if (viewModel.favToggled) viewModel.favList[position] as? Animation
                        else viewModel.animationList.value?.getOrNull(position - viewModel.getBasicAnimations().size))
            } else if(selectOne){
                // Select-one mode sends Animations through the palette check before toggling,
                // while basic animations toggle at once. The listener is notified only for an
                // Animation outside the favorites view.
                when(viewModel.favToggled){
                    true -> when(viewModel.favList[position]){
                        is Animation -> (viewModel.favList[position] as Animation).let { animation ->
                            checkCctPaletteAndShowWarning(viewModel.currentAurora, animation.palette) {
                                viewModel.toggleSelectOne(animation.name)
                            }
                        }
                        is BasicAnimation -> viewModel.toggleSelectOne((viewModel.favList[position] as BasicAnimation).name)
                    }
                    false ->
                        if(position < viewModel.getBasicAnimations().size) {
                            viewModel.toggleSelectOne(viewModel.getBasicAnimations()[position].name)
                        } else {
                            val animation = viewModel.animationList.value?.get(position - viewModel.getBasicAnimations().size)
                            checkCctPaletteAndShowWarning(
                                viewModel.currentAurora,
                                animation?.palette
                            ) {
                                viewModel.toggleSelectOne(animation?.name)
                                listener?.onEffectPressed(animation)
                            }
                        }
                }
                animationAdapter.notifyDataSetChanged()
            } else {
                (activity as? ServiceBoundActivity)?.service?.let { service ->
                    viewModel.isEdit = false
                    viewModel.effectPressed(service, position) {
                        if(!viewModel.favToggled) {
                            if((position < viewModel.getBasicAnimations().size) && ((viewModel.getBasicAnimations()[position] as Any?) is BasicAnimation)) {
                                try {
                                    listener?.onEffectPressed(((viewModel.getBasicAnimations()[position] as Any?) as BasicAnimation).animation)
                                } catch(error: IllegalStateException) {
                                    JalnerelLog.e(TAG, error.message)
                                }
                            } else {
                                listener?.onEffectPressed(viewModel.animationList.value?.get(position - viewModel.getBasicAnimations().size))
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * For an Elements accessory with a palette and a write controller, onComplete runs in a
     * lifecycleScope coroutine, started once the lifecycle is at least CREATED, and any earlier
     * pending one is cancelled. In every other case it runs at once on the caller's thread.
     */
    private fun checkCctPaletteAndShowWarning(accessory: Accessory?, palette: Palette?, onComplete: () -> Unit) {
        (activity as? ServiceBoundActivity)?.service?.writeController.let { controller ->
            if (accessory?.isElements == true && palette != null && controller != null) {
                cctConversionJob?.cancel()
                cctConversionJob = lifecycleScope.launchWhenCreated {
                    onComplete()
                }
            } else {
                onComplete()
            }
        }
    }

    /**
     * Requires the host context to be a DashboardLPControlViewActivity, because the cast throws
     * otherwise.
     */
    override fun effectDeleteButtonPressed(position: Int) {
        if (!enableEdit)
            return
        viewModel.effectDeleteButtonPressed(context as DashboardLPControlViewActivity, position)

    }

    override fun effectToggleFav(position: Int) {
        if (!enableEdit)
            return
        JalnerelLog.d(TAG,"Fav Toggled at $position")
        viewModel.effectFavToggled(position)
    }

    /**
     * Stores the position for the menu handlers, then registers the fragment's root view and opens
     * a context menu on it, which leads to onCreateContextMenu.
     */
    override fun effectMoreButtonPressed(position: Int) {
        if (!enableEdit)
            return
        scenePosition = position
        JalnerelApplication.mLoggingInstance.sendFirebaseEvent("DashBoard", "More Options Pressed")

        this@AnimationSelectorFragment.view?.let {
            this@AnimationSelectorFragment.registerForContextMenu(it)
            this@AnimationSelectorFragment.activity?.openContextMenu(it)
        }
    }

    /**
     * For an interactive Animation, the last item of menu_effect_more is hidden, which the log
     * names as the upload option. Moving that item would change what gets hidden.
     */
    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        super.onCreateContextMenu(menu, v, menuInfo)

        menu.setHeaderTitle(R.string.moreSceneOptions)
        this@AnimationSelectorFragment.activity?.menuInflater?.inflate(R.menu.menu_effect_more, menu)
        if (((viewModel.getAnimation(scenePosition,viewModel.currentTab == AnimationSelectorViewModel.CurrentTab.FAVORITES)) as? Animation)?.getIsInteractive() == true) {
            JalnerelLog.d(TAG,"Upload to Jalnerel Discover option removed")
            menu.getItem(menu.size() - 1).isVisible = false
        }
    }

    /**
     * With the playlist filter on, or for a Playlist in favorites, this opens the playlist editor
     * for a result. Its position extra comes back through onActivityResult. Otherwise the effect
     * is first pressed with isEdit set, and then the quick editor opens for the same position's
     * UUID.
     */
    override fun effectEditButtonPressed(position: Int) {
        if (!enableEdit)
            return
        if (viewModel.playlistToggled){
            viewModel.currentAurora?.uuid?.let { uuid ->
                (viewModel.getPlaylists()[position] as Playlist).uuid?.let { playlistUUID ->
                    JalnerelApplication.mLoggingInstance.sendFirebaseEvent("DASHBOARD", "edit_playlist")
                    val myIntent = intentTo(PlaylistCreateActivity)
                    myIntent.putExtra("DEVICE_UUID", uuid)
                    myIntent.putExtra("PLAYLIST_CREATE", false)
                    myIntent.putExtra("PLAYLIST_UUID", playlistUUID)
                    myIntent.putExtra("PLAYLIST_POSITION",position)
                    startActivityForResult(myIntent, EDIT_PLAYLIST)
                }
            }
        } else if (viewModel.favToggled && viewModel.favList[position] is Playlist) {
            viewModel.currentAurora?.uuid?.let { uuid ->
                (viewModel.favList[position] as Playlist).uuid?.let { playlistUUID ->
                    JalnerelApplication.mLoggingInstance.sendFirebaseEvent("DASHBOARD", "edit_playlist")
                    val myIntent = intentTo(PlaylistCreateActivity)
                    myIntent.putExtra("DEVICE_UUID", uuid)
                    myIntent.putExtra("PLAYLIST_CREATE", false)
                    myIntent.putExtra("PLAYLIST_UUID", playlistUUID)
                    myIntent.putExtra("PLAYLIST_POSITION",position)
                    startActivityForResult(myIntent, EDIT_PLAYLIST)
                }
            }
        } else {
            (activity as? ServiceBoundActivity)?.service?.let { service ->
                scenePosition = position
                viewModel.isEdit = true
                viewModel.effectPressed(service, position) {
                    quickEditButtonPressed(
                            viewModel.currentAurora,
                            viewModel.getAnimationUUID(position, viewModel.currentTab)
                    )
                }
            }
        }
    }

    /**
     * Passes the current tab so the view model resolves the position in the right list. The
     * context must be a DashboardLPControlViewActivity.
     */
    override fun effectRenameButtonPressed(position: Int) {
        if (!enableEdit)
            return
        viewModel.getAnimationDetails(context as DashboardLPControlViewActivity,position, viewModel.currentTab)
    }

    /**
     * Only Animations can be uploaded. Anything else returns silently. The dialog is created with
     * mode 1 and goes straight to its upload action without being shown, while device sharing uses
     * mode 0 and shows it.
     */
    private fun effectUploadToCloudPressed(position: Int) {
        if (!enableEdit)
            return
        JalnerelApplication.mLoggingInstance.sendFirebaseEvent("DashBoard", "share_on_discover")

        viewModel.currentAurora?.let { accessory ->
            val animation = viewModel.getAnimation(position, viewModel.currentTab == AnimationSelectorViewModel.CurrentTab.FAVORITES) as? Animation
                    ?: return
            DashboardShareDialog.newInstance(
                    context as ServiceBoundActivity,
                    animation,
                    accessory,
                    1,
                    Helpers.dpToPx(350),
                    Helpers.dpToPx(300)
            ).uploadToJalnerelButtonPressed()
        }
    }

    /**
     * The checks stop at the first failure, in this order: only one light panel device in the
     * home, a basic animation, a game or interactive effect with only one canvas, a static
     * animation type, then an overlay. Each failure shows a toast and shares nothing.
     */
    private fun effectShareToDevicePressed(position: Int) {
        if (!enableEdit)
            return

        JalnerelApplication.mLoggingInstance.sendFirebaseEvent("DashBoard", "share_to_devices")

        if (HomeDAO.lightPanelsForCurrentHome().size == 1) {
            Toast.makeText(context, R.string.noOtherCompatibleDevices, Toast.LENGTH_SHORT).show()
            return
        }

        viewModel.currentAurora?.let { accessory ->
            var animation = viewModel.getAnimation(position, viewModel.currentTab == AnimationSelectorViewModel.CurrentTab.FAVORITES) as? Animation
            if ((animation == null) && (viewModel.getAnimation(position, viewModel.currentTab == AnimationSelectorViewModel.CurrentTab.FAVORITES) is BasicAnimation)) {
                Toast.makeText(context, R.string.cannotShareStaticScene, Toast.LENGTH_SHORT).show()
                return
            }
            if ((animation?.hasFeature(Effect.EffectFeature.GAME) == true) || (animation?.hasFeature(Effect.EffectFeature.INTERACTIVE) == true)) {
                if (HomeDAO.canvasForCurrentHome().size == 1) {
                    Toast.makeText(context, R.string.noOtherCompatibleDevices, Toast.LENGTH_SHORT).show()
                    return
                }
            }
            if (animation?.getAnimationType() == Constants.ANIMATION_TYPE.STATIC) {
                Toast.makeText(context, R.string.cannotShareStaticScene, Toast.LENGTH_SHORT).show()
                return
            }
            if (animation?.hasOverlay == true) {
                Toast.makeText(context, R.string.cannotShareLayerScene, Toast.LENGTH_SHORT).show()
                return
            }
            animation?.let {
                DashboardShareDialog.newInstance(
                context as ServiceBoundActivity,
                it,
                accessory,
                0,
                Helpers.dpToPx(350),
                Helpers.dpToPx(300)
                ).show(requireActivity().supportFragmentManager, "DashboardFragment")
            }
        }
    }

    /**
     * Opens the basic scene editor only when the current accessory exists and can be connected.
     * Otherwise it shows the Wi-Fi toast.
     */
    private fun editBasicAnimation(basicAnimation: BasicAnimation) {
        if (!enableEdit)
            return
        val accessory = viewModel.currentAurora
        if (accessory == null || !accessory.canBeConnected()) {
            Helpers.sendWifiUnavailableToast()
        } else {
            intentTo(BasicSceneCreator).let { intent ->
                intent.putExtra("IS_CREATING_BASIC_SCENE", true)
                intent.putExtra("BASICS_UUID_TAG", basicAnimation.uuid)
                intent.putExtra("ACCESSORY_UUID_TAG", accessory.uuid)
                requireActivity().startActivity(intent)
            }
        }
    }

    /**
     * A UUID that matches a basic animation opens the basic editor. Any other UUID opens
     * SceneCreator. If the view model has a current animation but no copy exists for the UUID, the
     * inner return leaves the method and nothing launches. If it has no current animation, the
     * editor is launched without the animation extras. The result goes to the activity, not to
     * this fragment.
     */
    private fun quickEditButtonPressed(currentAurora: Accessory?, animationUUID: String?) {
        if (!enableEdit)
            return
        viewModel.isEdit = false
        BasicAnimationDAO.getBasicAnimationCopyFromUUID(animationUUID ?: "")?.let { animation ->
            editBasicAnimation(animation)
        } ?: run {
            if ((currentAurora != null) && currentAurora.canBeConnected()) {
                val intent = intentTo(SceneCreator)
                viewModel.currentAnimation.value?.let {
                    (AnimationDAO.getAnimationCopyFromUUID(animationUUID) ?: return)?.let {
                        viewModel.updateAnimationCharacteristic()
                        it.palette?.let { palette -> PaletteDAO.setLastUsedPalette(requireContext(), palette) }
                        intent.putExtra("ANIMATION_UUID_EXTRA", it.uuid)
                        intent.putExtra("ANIMATION_TYPE_EXTRA", it.getAnimationType() as Serializable)
                        intent.putExtra("ANIMATION_PLUGIN_TYPE_EXTRA", it.pluginType)
                        intent.putExtra("ANIMATION_NAME_EXTRA", it.name)
                    }
                }
                intent.putExtra("AURORA_UUID_EXTRA", currentAurora.uuid)
                intent.putExtra("IS_EDITING_EFFECT", true)

                this@AnimationSelectorFragment.activity?.startActivityForResult(intent, MainActivity.SCENE_EDIT_CREATE_RESULT)
            } else {
                Helpers.sendWifiUnavailableToast()
            }
        }
    }

    /**
     * Re-queries the view model with the current filters. The observers then push the new list
     * into the adapter.
     */
    fun refreshList() {
        viewModel.refreshAnimationList()
    }

}
