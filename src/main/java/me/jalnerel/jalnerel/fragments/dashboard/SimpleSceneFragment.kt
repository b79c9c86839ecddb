package me.jalnerel.jalnerel.fragments.dashboard

import android.content.DialogInterface
import android.os.Bundle
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.activities.ServiceBoundActivity
import me.jalnerel.jalnerel.adapters.dashboard.DashboardSimpleSceneAdapter
import me.jalnerel.jalnerel.customui.DashboardShareDialog
import me.jalnerel.jalnerel.customui.EffectCell
import me.jalnerel.jalnerel.fragments.ServiceBoundFragment
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.BasicAnimation
import me.jalnerel.jalnerel.models.SimpleScene
import me.jalnerel.jalnerel.models.dao.AccessoryRealmFinder
import me.jalnerel.jalnerel.models.dao.HomeDAO
import me.jalnerel.jalnerel.models.dao.SimpleSceneDAO
import me.jalnerel.jalnerel.utilities.intentTo
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers
import me.jalnerel.jalnerel.utilities.dashboard.SimpleSceneCreator
import me.jalnerel.jalnerel.viewmodels.dashboard.SimpleSceneSelectorViewModel
import me.jalnerel.jalnerel.viewmodels.dashboard.SmarterPartnerSimpleSceneSelectorViewModel

class SimpleSceneFragment :
    ServiceBoundFragment(),
    EffectCell.EffectCellDelegate,
    CoroutineScope {

    companion object Instance {
        private const val TAG = "SimpleSceneSelectFragment"

        /**
         * The accessory's uuid, kept in the arguments bundle so that a fragment the system
         * recreates finds its own accessory again in onCreateView.
         */
        private const val ARG_ACCESSORY_UUID = "ACCESSORY_UUID"

        private const val ARG_ENABLE_EDIT = "ENABLE_EDIT"

        private const val ARG_SELECT_ONE = "SELECT_ONE"

        fun newInstance(
            accessory: Accessory,
            enableEdit: Boolean,
            selectOne: Boolean = false
        ) = SimpleSceneFragment()
            .apply {
                this.accessory = accessory
                arguments = bundleOf(
                    ARG_ACCESSORY_UUID to accessory.uuid,
                    ARG_ENABLE_EDIT to enableEdit,
                    ARG_SELECT_ONE to selectOne
                )
            }
    }

    var accessory: Accessory? = null
    var enableEdit = false
    var selectOne = false

    private var listener: DashboardFragment.DashboardFragmentListener? = null

    fun setListener(listener: DashboardFragment.DashboardFragmentListener) {
        this.listener = listener
    }

//region Properties

    /**
     * A reference to the [DashboardSimpleSceneAdapter] used by this [Fragment].
     * The adapter populates this [Fragment]'s view with V3 simple scenes.
     */
    private lateinit var simpleSceneAdapter: DashboardSimpleSceneAdapter

    /**
     * region ViewModel Properties
     */
    /**
     * Reference to this [Fragment]'s [SimpleSceneSelectorViewModel]
     */
    private lateinit var vm: SimpleSceneSelectorViewModel
    /**endregion*/

    private val scope = MainScope()

    private var currentDeviceUUID = ""
//endregion

//region Fragment Lifecycle
    /**
     * Creates the [View] presented by this [Fragment]
     * Sets this [Fragment]'s [vm] reference
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        if (accessory == null) accessory = AccessoryRealmFinder.findAccessoryCopyFromUUID(arguments?.getString(ARG_ACCESSORY_UUID) ?: "")

        // newInstance set the accessory, or a recreated fragment found it by its uuid above. If
        // that accessory is gone from the store, it is null and this !! throws.
        vm = if (accessory!!.isSmarterPartnerProduct)
            // The ViewModel is scoped to the activity, so it outlives this fragment's view and is
            // shared with any other fragment in the same activity that asks for the same class.
            ViewModelProvider(requireActivity())[SmarterPartnerSimpleSceneSelectorViewModel::class.java]
        else
            ViewModelProvider(requireActivity())[SimpleSceneSelectorViewModel::class.java]

        // inflate the View
        return inflater.inflate(R.layout.fragment_scene_selector, container, false) as ViewGroup
    }

    /**
     * After creating the View for this [Fragment] update the [Fragment]'s logic data:
     *    (1) Set the accessory
     *    (2) Retrieve the configuration arguments
     *    (3) Create a [LinearLayoutManager] and attach it to [DashboardFragment.scenesRecyclerView]
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // ensure our accessory was set
        if (accessory == null) {
            return
        }

        // read the fragment configuration state
        selectOne = arguments?.getBoolean(ARG_SELECT_ONE) ?: false
        enableEdit = arguments?.getBoolean(ARG_ENABLE_EDIT) ?: false

        // The observers registered here can fire before simpleSceneAdapter is assigned below,
        // which is why every observer checks isInitialized first.
        setupVM()

        val callback = object : ItemTouchHelper.Callback() {
            override fun getMovementFlags(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
            ): Int {
                // Only vertical dragging is offered, and only while drag mode is on. The swipe
                // flags are 0, so onSwiped is never triggered.
                val dragFlags = if (vm.isDragEnabled) ItemTouchHelper.UP or ItemTouchHelper.DOWN else 0
                return makeMovementFlags(dragFlags, 0)
            }

            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                if (vm.isDragEnabled) {
                        JalnerelLog.d(TAG, "view moved ${viewHolder.layoutPosition}, ${target.layoutPosition}")
                        simpleSceneAdapter.onViewMoved(viewHolder.layoutPosition, target.layoutPosition)
                }
                // The adapter reorders its own data in onViewMoved. Returning false keeps
                // ItemTouchHelper from calling onMoved as well.
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {

            }

        }

        val touchHelper = ItemTouchHelper(callback)
        touchHelper.attachToRecyclerView(requireView().findViewById(R.id.scenesRecyclerView))


        // create an adapter for the RecyclerView
        // set the adapter to the content RecyclerView
        // set its own layout manager
        // save the adapter to the corresponding field
        val supportDims = Helpers.versionGreaterThanOrEqualTo(accessory!!.getFirmwareVersion(),
            "1.4.13")
        simpleSceneAdapter = DashboardSimpleSceneAdapter(requireContext(),
            vm,
            enableEdit,
            selectOne,
            this,
            supportDims,
            touchHelper)

        requireView().findViewById<RecyclerView>(R.id.scenesRecyclerView)
            ?.apply {
                layoutManager = LinearLayoutManager(this@SimpleSceneFragment.context)
                isNestedScrollingEnabled = true
                adapter = simpleSceneAdapter
            }

        requireView().findViewById<Button>(R.id.sceneButton)
            .setOnClickListener {
                createSimpleScene()
            }

        if (accessory!!.isSecretLabsLightStrip) {
            // getFont returns null when the font cannot be loaded, so this !! throws in that case.
            val font = ResourcesCompat.getFont(requireContext(), R.font.secretlabs)!!
            requireView().findViewById<Button>(R.id.sceneButton)
                .typeface = font
        }
    }

    override fun onDestroyView() {
        // Cancels every coroutine started through this fragment's CoroutineScope, which is the
        // same MainScope returned by coroutineContext below.
        scope.cancel()

        super.onDestroyView()
    }
//endregion

//region ViewModel Setup
    fun setupWithDevice(deviceUUID: String?) {
        // A null UUID or the UUID already in use is ignored. If the fragment is not added yet,
        // only the field is updated, and setupVM later overwrites it with the accessory's UUID.
        if (currentDeviceUUID != deviceUUID && deviceUUID != null) {
            currentDeviceUUID = deviceUUID

            if (isAdded) {
                vm.setupWithUUID(currentDeviceUUID)
            }
        }
    }

    private fun setupVM() {
        // read the device UUID from the accessory
        currentDeviceUUID = accessory?.uuid.toString()
        // call setup on the viewmodel to initialize its state
        if (currentDeviceUUID.isNotBlank()) {
            vm.setupWithUUID(currentDeviceUUID)
        }

        // Selections handed to selectedNames before the fragment was added are only stored
        // locally. They are pushed into the ViewModel here.
        if (selectedAnimations.isNotEmpty()) {
            vm.selectedScenes = selectedAnimations.toMutableSet()
        }

        // load the setting to check whether or not the seizure warning popup should be displayed
        vm.showSeizureWarning = SharedPreferenceHelpers.getShowSeizureWarning(requireActivity())
        // register the seizure warning popup to appear
        vm.seizureWarning.observe(viewLifecycleOwner) { shouldShow ->
            if (shouldShow == true) {
                showSeizureWarning()
            }
        }
        /// register an observer with our ViewModel ensuring the simpleSceneAdapter is not null or uninitialized
        vm.sceneList.observe(viewLifecycleOwner) {
            if (::simpleSceneAdapter.isInitialized) {
                simpleSceneAdapter.setSceneList(it)
            }
        }
        /// register an observer with our ViewModel ensuring the simpleSceneAdapter is not null or uninitialized
        vm.basicAnimationList.observe(viewLifecycleOwner) {
            if (::simpleSceneAdapter.isInitialized) {
                simpleSceneAdapter.setBasicList(it)
            }
        }

        vm.redrawFav.observe(viewLifecycleOwner) {
            if (::simpleSceneAdapter.isInitialized && it == true) {
                // Setting the same adapter again makes RecyclerView drop its current item views
                // and bind every row afresh, a stronger refresh than notifyDataSetChanged alone.
                requireView()
                    .findViewById<RecyclerView>(R.id.scenesRecyclerView)
                    ?.adapter = simpleSceneAdapter
                simpleSceneAdapter.notifyDataSetChanged()
            }
        }

        vm.favListLiveData.observe(viewLifecycleOwner) {
            if (::simpleSceneAdapter.isInitialized) {
                simpleSceneAdapter.notifyDataSetChanged()
            }
        }

    }
//endregion

//region Automatic Data Binding Functions
    fun toggleFav(refresh: Boolean = true) {
        // Any change of filter switches drag mode off, so reordering never runs on the filtered
        // list.
        vm.favToggled = vm.favToggled.not()
        vm.isDragEnabled = false

        if (refresh) {
            if (vm.favToggled) {
                JalnerelApplication.mLoggingInstance.sendFirebaseEvent("DASHBOARD", "favorite_filter_selected")
            }
            vm.refreshSimpleSceneList()
        }

        // The star is tinted with the fill colour while the favourites filter is on, and with the
        // regular icon tint otherwise.
        requireView().findViewById<ImageView>(R.id.starButton)?.apply {
            this.drawable?.let { starDrawable ->
                val unwrapped = DrawableCompat.wrap(starDrawable)
                this@SimpleSceneFragment.context?.let { fragmentContext ->
                    DrawableCompat.setTint(
                        unwrapped,
                        ContextCompat.getColor(
                            fragmentContext,
                            if (vm.favToggled) {
                                R.color.iconColorOnFill
                            } else {
                                R.color.motionIconTint
                            }
                        )
                    )
                }
            }
        }
    }

    fun showScenes(refresh: Boolean = true) {
        vm.favToggled = false
        vm.isDragEnabled = false

        if (refresh) {
            vm.refreshSimpleSceneList()
        }
    }

    fun showFav(refresh: Boolean = true) {
        vm.favToggled = true
        vm.isDragEnabled = false

        if (refresh) {
            vm.refreshSimpleSceneList()
        }
    }

    private fun showSeizureWarning() {
        // show a message informing the user of potential seizures associated with dynamic effects
        // inflate the layout for this alert dialog
        val content = layoutInflater.inflate(R.layout.dialog_warning_with_do_not_show, null)
        // retrieve the "do not show" checkbox
        val checkBox = content.findViewById<CheckBox>(R.id.checkBoxDoNotShow)
        // create the alertdialog
        val alert = AlertDialog.Builder(requireContext())
            .setView(content)
            .setPositiveButton(R.string.continueButton) { _, _ ->
                JalnerelApplication.mLoggingInstance.sendFirebaseEvent("dashboard", "seizure warning agree")
                // Marked dismissed before replaying the press, then the replay follows vm.isEdit.
                // That flag is true only when the edit button started the press.
                vm.seizureWarningDismissed = true
                vm.seizureWarning.value = false
                if (vm.isEdit) {
                    effectEditButtonPressed(scenePosition)
                } else {
                    effectPressed(scenePosition)
                }
            }
            .setNegativeButton(R.string.cancel) { _, _ ->
                JalnerelApplication.mLoggingInstance.sendFirebaseEvent("dashboard", "seizure warning cancel")
                vm.seizureWarning.value = false
            }
            .setOnCancelListener {
                JalnerelApplication.mLoggingInstance.sendFirebaseEvent("dashboard", "seizure warning dismiss")
                vm.seizureWarning.value = false
            }
            .create()
        // register the checkbox listener
        checkBox.run {
            setOnClickListener {
                // A checked box means "do not show again", so the stored preference is the inverse
                // of isChecked.
                vm.showSeizureWarning = (it as CheckBox).isChecked.not()
                SharedPreferenceHelpers.putShowSeizureWarning(context, vm.showSeizureWarning)
                // While "do not show" is checked, Cancel is disabled and only Continue can close
                // the dialog through a button.
                alert.getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled = vm.showSeizureWarning
            }
        }
        // show the dialog
        alert.show()
    }
//endregion

//region Effect Cell Delegate
    override fun effectBeganSwipe(position: Int) {
        simpleSceneAdapter.closeAllViewsExcept(requireView().findViewById(R.id.scenesRecyclerView), position)
    }

    override fun effectFinishSwipe(position: Int) {
        if (vm.isDragEnabled)
            return
    }

    override fun effectFinishedClose(position: Int) {
        return
    }

    /**
     * Shared by effectPressed, effectEditButtonPressed and effectMoreButtonPressed. The seizure
     * dialog and the context menu read it later, so it always refers to the last cell pressed.
     */
    private var scenePosition = 0

    /**
     * A [SimpleScene] or [BasicAnimation] was pressed, check for a [service] and delegate to the [vm]
     */
    override fun effectPressed(position: Int) {
        if (vm.isDragEnabled)
            return
        // The position is remembered so the seizure warning dialog can replay this press once the
        // user agrees.
        scenePosition = position
        if (selectOne) {
            if (vm.favToggled) {
                // With the favourites filter on, position indexes favListLiveData; otherwise it
                // indexes allScenes. The listener is only told about presses made in the allScenes
                // list.
                val scene = vm.favListLiveData.value?.get(position)
                if (scene is BasicAnimation) {
                    vm.toggleSelectOne((vm.favListLiveData.value?.get(position) as BasicAnimation).name)
                } else if (scene is SimpleScene) {
                    vm.toggleSelectOne((vm.favListLiveData.value?.get(position) as SimpleScene).name)
                }
            } else {
                val scene = vm.getAllScenes()[position]
                if (scene is BasicAnimation) {
                    vm.toggleSelectOne((vm.getAllScenes()[position] as BasicAnimation).name)
                    listener?.onEffectPressed(vm.getAllScenes()[position] as BasicAnimation)
                } else if (scene is SimpleScene) {
                    vm.toggleSelectOne((vm.getAllScenes()[position] as SimpleScene).name)
                    listener?.onEffectPressed(vm.getAllScenes()[position] as SimpleScene)
                }
            }
            simpleSceneAdapter.notifyDataSetChanged()
        } else {
            (activity as ServiceBoundActivity?)?.service?.let { service ->
                vm.isEdit = false
                // This branch needs the activity to be a ServiceBoundActivity with a non-null
                // service. Otherwise the enclosing let is skipped and the press is ignored.
                vm.effectPressed(service, position) {
                    if (!vm.favToggled) {
                        val scene = vm.getAllScenes()[position]
                        if (scene is SimpleScene) {
                            listener?.onEffectPressed(vm.getAllScenes()[position] as SimpleScene)
                        } else if (scene is BasicAnimation) {
                            listener?.onEffectPressed(vm.getAllScenes()[position] as BasicAnimation)
                        }
                    }
                    simpleSceneAdapter.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * A [SimpleScene] or [BasicAnimation] delete button was pressed
     * Delegate to the [vm] to attempt to delete the scene
     */
    override fun effectDeleteButtonPressed(position: Int) {
        // Every edit-related action below does nothing unless the fragment was created with
        // enableEdit.
        if (!enableEdit) return
        vm.effectDeleteButtonPressed(context as ServiceBoundActivity, position)
    }

    override fun effectToggleFav(position: Int) {
        if (!enableEdit) return
        JalnerelLog.d(TAG, "Fav Toggled at $position")
        vm.effectFavToggled(position)
    }

    /**
     * Register and open the context menu with more scene options
     */
    override fun effectMoreButtonPressed(position: Int) {
        if (!enableEdit) return
        scenePosition = position
        JalnerelApplication.mLoggingInstance.sendFirebaseEvent("DashBoard", "More Options Pressed")
        view?.apply {
            // The context menu is attached to the fragment's root view. onContextItemSelected then
            // acts on the scenePosition saved just above.
            registerForContextMenu(this)
            activity?.openContextMenu(this)
        }
    }

    override fun onCreateContextMenu(menu: ContextMenu, v: View, menuInfo: ContextMenu.ContextMenuInfo?) {
        super.onCreateContextMenu(menu, v, menuInfo)
        menu.setHeaderTitle(R.string.moreSceneOptions)

        activity?.menuInflater?.inflate(R.menu.menu_effect_more, menu)
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_rename -> {
                effectRenameButtonPressed(scenePosition)
                return true
            }
            R.id.action_share_to_jalnerel -> {
                effectUploadToCloudPressed(scenePosition)
                return true
            }
            R.id.action_share_to_device -> {
                effectShareToDevicePressed(scenePosition)
                return true
            }
        }
        return super.onContextItemSelected(item)
    }

    /**
     * A [SimpleScene] or [BasicAnimation] edit button was pressed
     * Applies the effect, then opens the scene for editing
     */
    override fun effectEditButtonPressed(position: Int) {
        if (!enableEdit) return
        scenePosition = position
        // The flag routes a replay from the seizure dialog back to the edit path.
        // quickEditButtonPressed clears it once the editor is reached.
        vm.isEdit = true
        activity!!.let {
            (it as ServiceBoundActivity).service
        }.let { service ->
            vm.effectPressed(service, position) {
                quickEditButtonPressed(
                    vm.currentAurora!!,
                    vm.getSceneID(position, vm.currentTab)
                )
            }
        }
    }

    /**
     * A scene rename was requested
     * Delegate to the [vm] to load the scene details for the current tab
     */
    override fun effectRenameButtonPressed(position: Int) {
        if (!enableEdit) return
        vm.getSceneDetails(context as ServiceBoundActivity, position, vm.currentTab)

    }

    /**
     * Upload the scene to Jalnerel cloud
     */
    private fun effectUploadToCloudPressed(position: Int) {
        if (!enableEdit) return
        JalnerelApplication.mLoggingInstance.sendFirebaseEvent("DashBoard", "share_on_discover")
        if (vm.currentAurora != null) {

            // Only simple scenes can be uploaded. A basic animation at this position makes the
            // safe cast yield null and nothing happens.
            val sceneCopy = (vm.getScene(position, vm.currentTab == SimpleSceneSelectorViewModel.CurrentTab.FAVORITES) as? SimpleScene)
            if (sceneCopy != null) {
                DashboardShareDialog.newInstance(context as ServiceBoundActivity, sceneCopy, vm.currentAurora!!, 1, Helpers.dpToPx(350), Helpers.dpToPx(300))
                    .uploadToJalnerelButtonPressed()
            }
        }
    }

    /**
     * Share the scene to other local devices
     */
    private fun effectShareToDevicePressed(position: Int) {
        if (!enableEdit) return
        JalnerelApplication.mLoggingInstance.sendFirebaseEvent("DashBoard", "share_to_devices")
        // check that there is at least one other device to copy this scene
        if (HomeDAO.lightPanelsForCurrentHome().size == 1) {
            Toast.makeText(context, R.string.noOtherCompatibleDevices, Toast.LENGTH_SHORT).show()
            return
        }
        if (vm.currentAurora != null) {

            val sceneCopy = (vm.getScene(position, vm.currentTab == SimpleSceneSelectorViewModel.CurrentTab.FAVORITES) as? SimpleScene)
            if (sceneCopy != null) {
                DashboardShareDialog.newInstance(context as ServiceBoundActivity, sceneCopy, vm.currentAurora!!, 0, Helpers.dpToPx(350), Helpers.dpToPx(300))
                    .show(requireActivity().supportFragmentManager, "DashboardFragment")
            }
        }
    }

    private fun editSimpleScene(scene: SimpleScene) {
        if (!enableEdit) return
        // Edit the simple scene that was pressed
        scene.let { scene ->
            // check for a non-null accessory
            if (vm.currentAurora != null) {
                val currentAurora = vm.currentAurora!!
                // The editor opens only for a connectable device. A null currentAurora or an
                // unconnectable one falls through to the Wi-Fi toast below.
                if (currentAurora.canBeConnected()) {
                    currentAurora.let { currentAurora ->
                        intentTo(SimpleSceneCreator).apply {
                            putExtra("IS_EDITING_SCENE", true)
                            putExtra("SCENE_UUID_EXTRA", scene.uuid)
                            putExtra("SCENE_NAME_EXTRA", scene.name)
                            putExtra("ACCESSORY_UUID_EXTRA", vm.currentAurora!!.uuid)
                        }.let {
                            this.requireActivity().startActivity(it)
                        }
                    }
                    return
                }
            }
            Helpers.sendWifiUnavailableToast()
        }
    }

    private fun quickEditButtonPressed(currentAurora: Accessory, sceneId: String) {
        if (!enableEdit) return
        vm.isEdit = false
        SimpleSceneDAO.getSimpleSceneCopyFromID(
            sceneId, currentAurora.uuid.toString()
        )?.let { scene ->
            editSimpleScene(scene)
        }
    }
//endregion

//region Simple Scene Creator

    /**
     * Opens the [SimpleSceneCreator] if the created simple scene limit is not reached
     */
    private fun createSimpleScene() {
        // check the accessory is not null
        if (accessory != null && accessory!!.isReachable) {
            accessory?.let { accessory ->
                // check that we have not reached the limit of simple scenes that can be created
                if (SimpleSceneDAO.getAllSimpleScenesCopy(accessory.uuid!!).count() < 12) {
                    // Create a new scene
                    intentTo(SimpleSceneCreator)
                        .apply {
                            putExtra("ACCESSORY_UUID_EXTRA", accessory.uuid)
                            JalnerelApplication.mLoggingInstance.sendFirebaseEvent("DASHBOARD", "new_simple_scene")
                        }
                        .let {
                            startActivity(it)
                        }
                } else {
                    // display an alert indicating that too many simple scenes have been created
                    AlertDialog.Builder(
                        requireContext(),
                        R.style.AlertDialogTheme
                    ).setTitle(R.string.warning)
                        .setMessage(R.string.max_simple_simple_scene_warning)
                        .setPositiveButton(
                            R.string.ok,
                            null
                        )
                        .show()
                }
            }
        } else {
            Helpers.sendWifiUnavailableToast()
        }
    }
//endregion

    private var selectedAnimations: Set<String> = mutableSetOf()
    /**
     * The getter reads from the ViewModel, so it throws if used before onCreateView has set vm.
     */
    var selectedNames: Set<String>
        get() = vm.selectedScenes
        set(value) {
            selectedAnimations = value
            // Before the fragment is added, the value is only kept locally, and setupVM applies it
            // later.
            if (!isAdded) return
            vm.selectedScenes = selectedAnimations.toMutableSet()
            simpleSceneAdapter.notifyDataSetChanged()
        }

    fun refreshList() {
        vm.refreshSimpleSceneList()
    }

    /**
     * The coroutine context is that of MainScope, so coroutines launched here run on the main
     * thread by default.
     */
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext
}
