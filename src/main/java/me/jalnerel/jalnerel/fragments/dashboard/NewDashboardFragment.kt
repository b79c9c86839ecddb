/*
 * Shows the home dashboard with two tabs: a rooms list and a group-scenes area holding an
 * all-scenes strip and a favourites strip. One edit button serves both tabs, and
 * isShowingGroupScenes decides what it does. onCreateView fetches the view models first, and
 * onViewCreated then builds the adapters from them. onResume registers two broadcast receivers and
 * reloads rooms, and onPause unregisters the same two. Connection callbacks, Bluetooth state
 * broadcasts and the view model's connectionReady all redraw the rooms list or the Bluetooth
 * warning, and the scene editor and eero login report back through onActivityResult, told apart by
 * request code.
 */
package me.jalnerel.jalnerel.fragments.dashboard

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

import org.koin.android.ext.android.inject

import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.activities.ServiceBoundActivity
import me.jalnerel.jalnerel.adapters.dashboard.DashboardGroupSceneAdapter
import me.jalnerel.jalnerel.adapters.dashboard.DashboardRoomsAdapter
import me.jalnerel.jalnerel.copy
import me.jalnerel.jalnerel.customui.ExploreCardView
import me.jalnerel.jalnerel.customui.GradientPrompt
import me.jalnerel.jalnerel.fragments.ServiceBoundFragment
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnection
import me.jalnerel.jalnerel.homekitclient.networking.HubConnectionService
import me.jalnerel.jalnerel.homekitclient.networking.thread_border_router.NetworkManager
import me.jalnerel.jalnerel.listeners.MainActivityDelegate
import me.jalnerel.jalnerel.models.ActionSet
import me.jalnerel.jalnerel.models.ExploreItem
import me.jalnerel.jalnerel.models.Remote
import me.jalnerel.jalnerel.models.dao.HomeDAO
import me.jalnerel.jalnerel.repository.EeroNetworkRepository
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers
import me.jalnerel.jalnerel.utilities.dashboard.GroupSceneViewActivity
import me.jalnerel.jalnerel.utilities.dashboard.NewGroupSceneEditorActivity
import me.jalnerel.jalnerel.utilities.intentTo
import me.jalnerel.jalnerel.viewmodels.dashboard.DashboardViewModel
import me.jalnerel.jalnerel.viewmodels.dashboard.GroupSceneListViewModel

/**
 * Acts as the group-scene adapters' listener and as a hub connection listener, so scene taps and
 * accessory connection changes both land here.
 */
class NewDashboardFragment : ServiceBoundFragment(), MainActivityDelegate, DashboardGroupSceneAdapter.GroupSceneListener, HubConnectionService.ConnectionsListener, CoroutineScope by MainScope() {

    /**
     * True while the group-scenes tab is visible. It makes the edit button open the scene editor
     * instead of toggling room edit mode.
     */
    private var isShowingGroupScenes = false
    /**
     * The adapters and view models are lateinit because they are set only in onCreateView and
     * onViewCreated, so nothing may touch them before the view exists.
     */
    private lateinit var allGroupScenesAdapter: DashboardGroupSceneAdapter
    private lateinit var favGroupScenesAdapter: DashboardGroupSceneAdapter
    private lateinit var groupSceneVM: GroupSceneListViewModel
    lateinit var roomsAdapter: DashboardRoomsAdapter
    /**
     * Room edit mode. It is forced off whenever the group-scenes tab is opened, so returning to
     * rooms starts out of edit mode.
     */
    var editEnabled = false
    /**
     * Emptied on every onResume, so each resume starts a new session for this set of accessory
     * ids.
     */
    val lpAccessoriesWithDataRefreshedThisSession = HashSet<String?>()
    val eeroNetworkManager: EeroNetworkRepository by inject()
    private lateinit var dashboardVM: DashboardViewModel

    //thread network manager
    private var threadNetworkManager = NetworkManager()

    /**
     * The drag flags allow dragging in all four directions, and swipe flags of 0 disable swiping.
     * Rows can be reordered but not swiped away.
     */
    private val callback: RoomsItemTouchCallback =
        RoomsItemTouchCallback(
            this,
            ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.START or ItemTouchHelper.END,
            0
        )

    private val bluetoothReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                // Only the settled ON and OFF states re-check the warning. TURNING_ON, TURNING_OFF
                // and a missing extra, which falls back to ERROR, are ignored.
                if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_ON)
                    checkBluetoothConnectionWarning()
            }
        }
    }

    /**
     * Linear search for the first scene whose name matches exactly. For names [A, B, C] and "C"
     * the index is 2. A name that is not found leaves -1 and no scroll happens.
     */
    private fun scrollToGroupScene(newSceneName: String) {
        val groupScenes = groupSceneVM.groupScenes
        var newSceneIndex = -1
        for (i in 0 until groupScenes.size) {
            if (groupScenes[i].name == newSceneName) {
                newSceneIndex = i
                break
            }
        }
        if (newSceneIndex >= 0) {
            requireView().findViewById<RecyclerView>(R.id.allGroupScenesRecyclerView)
                .layoutManager?.scrollToPosition(newSceneIndex)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are ignored for both request codes.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == EDIT_GROUP_SCENE_REQUEST_CODE) {
                // The list is reloaded before the scroll, so the index search sees the newly saved
                // scene.
                refreshGroupScenes()
                data?.let {
                    it.getStringExtra("newGroupSceneName")?.let { newSceneName ->
                        scrollToGroupScene(newSceneName)
                    }
                }
            } else if (requestCode == EERO_LOGIN_REQUEST_CODE) {
                // The work waits until the fragment's lifecycle is at least CREATED, then checks
                // the eero cloud, provisions accessories and shows the joining dialog, in that
                // order.
                lifecycleScope.launchWhenCreated {
                    eeroNetworkManager.checkEeroOnCloud()
                    // The cast requires the hosting context to be a ServiceBoundActivity, or this
                    // throws.
                    val parent = requireContext() as ServiceBoundActivity
                    val service = parent.service

                    // Provision every accessory of the current home to the eero network
                    HomeDAO.essentialsForCurrentHomeRealmResult().forEach { accessory ->
                        threadNetworkManager.provisionToEeroNetwork(
                            accessory.copy(),
                            service.writeController,
                            ProvisionCallbackLogger()
                        )
                    }
                    // The dialog's callback later opens the Thread explore cards through
                    // showThreadExploreCards.
                    joiningEeroNetworkDialog()
                }
            }
        }
    }

    /**
     * Each connection state change redraws every room row, so reachability shown per room stays
     * current.
     */
    override fun gotConnection(connection: AccessoryConnection) {
        roomsAdapter.notifyDataSetChanged()
    }

    override fun startConnecting(connection: AccessoryConnection) {
        roomsAdapter.notifyDataSetChanged()
    }

    override fun unreachableConnection(connection: AccessoryConnection) {
        JalnerelLog.d(TAG, "Unreachable connection: ${connection.accessoryPairingId()}")
        roomsAdapter.notifyDataSetChanged()
    }

    /**
     * The order matters. The view model reloads, the all-scenes adapter takes the fresh list, and
     * only then are favourites filtered from that same reloaded list.
     */
    private fun refreshGroupScenes() {
        JalnerelLog.d(TAG, "reloading group scenes")
        groupSceneVM.reloadGroupScenes()
        allGroupScenesAdapter.groupSceneList = groupSceneVM.groupScenes
        allGroupScenesAdapter.notifyDataSetChanged()
        groupSceneVM.filterFavGroupScenes()
        favGroupScenesAdapter.groupSceneList = groupSceneVM.favGroupScenes
        favGroupScenesAdapter.notifyDataSetChanged()
    }

    /**
     * Registered for the accessory reachability broadcast in onResume and unregistered in onPause.
     */
    private val deviceUpdateReceiver = DeviceUpdateReceiver(this)

    //Show a warning when paired with Bluetooth accessories while Bluetooth is off
    private fun checkBluetoothConnectionWarning() {
        // Without a context the condition is false, so the code falls through to hiding the
        // warning.
        if (context?.service?.isPairedWithBluetoothAccessories() == true &&
            !Helpers.bluetoothEnabled()
        ) {
            requireView().findViewById<ConstraintLayout>(R.id.warningLayout).visibility =
                VISIBLE
            requireView().findViewById<TextView>(R.id.warningTextView).text =
                getString(R.string.bluetooth_disconnected)

            // Tapping the warning shows the no-Bluetooth message.
            requireView().findViewById<ConstraintLayout>(R.id.warningLayout).setOnClickListener {
                Helpers.showNoBluetoothMessage(requireContext())
            }
        } else
            requireView().findViewById<ConstraintLayout>(R.id.warningLayout).visibility = GONE
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Both view models are scoped to the activity, so they are shared with anything else in
        // that activity using the same classes.
        groupSceneVM = ViewModelProvider(requireActivity()).get(GroupSceneListViewModel::class.java)
        dashboardVM = ViewModelProvider(requireActivity()).get(DashboardViewModel::class.java)
        return inflater.inflate(R.layout.fragment_dashboard_new, container, false) as ViewGroup
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter receives its own mutable copy of the sorted rooms. onResume swaps in a fresh
        // copy each time.
        roomsAdapter = DashboardRoomsAdapter(HomeDAO.sortedRoomsCopy().toMutableList(), context as Context)
        allGroupScenesAdapter =
            DashboardGroupSceneAdapter(groupSceneVM.groupScenes, this@NewDashboardFragment)
        favGroupScenesAdapter =
            DashboardGroupSceneAdapter(groupSceneVM.favGroupScenes, this@NewDashboardFragment)

        // Initialize recyclerViews
        requireView().findViewById<RecyclerView>(R.id.roomsRecyclerView)
            .apply { layoutManager = LinearLayoutManager(activity) }
            .run { adapter = roomsAdapter }
        val emptyTextView = view.findViewById<TextView>(R.id.touchCaptureView)
        // The adapter is handed this TextView to use as its touch capture view.
        roomsAdapter.touchCaptureView = emptyTextView

        //Show the rooms recycler view
        requireView().findViewById<LinearLayout>(R.id.roomsButtonLayout).setOnClickListener {
            // Switching to rooms only toggles visibility and resets the button icon. Edit mode
            // keeps whatever value it had.
            roomsAdapter.notifyDataSetChanged()
            requireView().findViewById<TextView>(R.id.roomsButtonTextView).visibility = VISIBLE
            requireView().findViewById<TextView>(R.id.groupScenesButtonTextView).visibility = GONE
            requireView().findViewById<RecyclerView>(R.id.roomsRecyclerView).visibility = VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.groupScenesRecyclerViewLayout).visibility =
                GONE

            requireView().findViewById<ImageView>(R.id.editButton)
                .setImageResource(R.drawable.ic_edit)
            isShowingGroupScenes = false
        }

        //Show the group Scene recycler view
        requireView().findViewById<LinearLayout>(R.id.groupScenesButtonLayout)
            .setOnClickListener {
                requireView().findViewById<TextView>(R.id.groupScenesButtonTextView).visibility =
                    VISIBLE
                requireView().findViewById<TextView>(R.id.roomsButtonTextView).visibility = GONE
                requireView().findViewById<RecyclerView>(R.id.roomsRecyclerView).visibility = GONE
                requireView().findViewById<RelativeLayout>(R.id.groupScenesRecyclerViewLayout).visibility =
                    VISIBLE

                requireView().findViewById<ImageView>(R.id.editButton)
                    .setImageResource(R.drawable.ic_plus)
                // Room edit mode is switched off both in the field and in the adapter, so rows are
                // not left in edit state while hidden.
                editEnabled = false
                roomsAdapter.setEditEnabled(false)
                isShowingGroupScenes = true
                // Scenes are reloaded each time this tab is opened.
                refreshGroupScenes()
            }
        // A long press on the group scenes tab opens the list of group scenes (GroupSceneViewActivity).
        requireView().findViewById<LinearLayout>(R.id.groupScenesButtonLayout)
            .setOnLongClickListener { startActivity(intentTo(GroupSceneViewActivity)); true }

        //Show edit view
        requireView().findViewById<ImageView>(R.id.editButton).setOnClickListener { v ->
            val editButton = v as ImageView
            if (isShowingGroupScenes) {
                // With no extras the editor opens for a new scene. editGroupScene uses the same
                // request code but passes a scene UUID.
                startActivityForResult(
                    intentTo(NewGroupSceneEditorActivity),
                    EDIT_GROUP_SCENE_REQUEST_CODE
                )
            } else {
                // Toggles room edit mode, with a checkmark icon while editing and the edit icon
                // otherwise.
                editEnabled = !editEnabled
                roomsAdapter.setEditEnabled(editEnabled)
                if (editEnabled)
                    editButton.setImageResource(R.drawable.ic_checkmark)
                else
                    editButton.setImageResource(R.drawable.ic_edit)
            }
        }

        //Determine whether there are enough looks to fit 2 rows
        if (groupSceneVM.groupScenes.size >= 20) {
            requireView().findViewById<RecyclerView>(R.id.allGroupScenesRecyclerView)
                .apply {
                    layoutManager =
                        GridLayoutManager(
                            activity,
                            2,
                            RecyclerView.HORIZONTAL,
                            false
                        )
                }
                .run { adapter = allGroupScenesAdapter }
        } else {
            requireView().findViewById<RecyclerView>(R.id.allGroupScenesRecyclerView)
                .apply { layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false) }
                .run { adapter = allGroupScenesAdapter }
        }

        requireView().findViewById<RecyclerView>(R.id.favoriteGroupScenesRecyclerView)
            .apply {
                layoutManager =
                    LinearLayoutManager(
                        activity,
                        RecyclerView.HORIZONTAL,
                        false
                    )
            }
            .run { adapter = favGroupScenesAdapter }

        // At creation the favourites header and strip are only shown here, when favourites exist.
        // favoritePressed handles both showing and hiding later.
        if (favGroupScenesAdapter.groupSceneList.isNotEmpty()) {
            requireView().findViewById<TextView>(R.id.favoriteTextView).visibility = VISIBLE
            requireView().findViewById<RecyclerView>(R.id.favoriteGroupScenesRecyclerView).visibility = VISIBLE
        }

        // Tied to the view's lifecycle, so updates stop when the view is destroyed.
        dashboardVM.connectionReady.observe(viewLifecycleOwner, {
            roomsAdapter.notifyDataSetChanged()
            checkBluetoothConnectionWarning()
        })

        //Attach touch helper to recyclerView
        val dashboardItemTouchHelper = ItemTouchHelper(callback)
        // Dragging is enabled only on the rooms list, not on the scene strips.
        dashboardItemTouchHelper.attachToRecyclerView(requireView().findViewById<RecyclerView>(R.id.roomsRecyclerView))
    }

    override fun onResume() {
        super.onResume()
        lpAccessoriesWithDataRefreshedThisSession.clear()
        val intentFilter = IntentFilter()
        intentFilter.addAction("me.jalnerel.jalnerel.ACCESSORY_REACHABILITY_CHANGED")
        // Registration here is paired with unregistration in onPause, which keeps each receiver
        // registered once while resumed.
        activity?.registerReceiver(deviceUpdateReceiver, intentFilter)

        //Bluetooth check
        val bluetoothFilter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        activity?.registerReceiver(bluetoothReceiver, bluetoothFilter)

        requireView().findViewById<TextView>(R.id.homeTextView).text = HomeDAO.currentHomeName()
        // Rooms and the home name are re-read on every resume, so changes made elsewhere appear on
        // return.
        roomsAdapter.roomsList = HomeDAO.sortedRoomsCopy().toMutableList()
        roomsAdapter.notifyDataSetChanged()

        // A second redraw is posted 15 seconds (SCAN_TIMEOUT) later on the thread running
        // onResume, to refresh rows after connections have had time to settle.
        Handler().postDelayed({
            roomsAdapter.notifyDataSetChanged()
        }, SCAN_TIMEOUT)

        setUpGradientPrompt()

        showRhythmLegacyModeCard()
    }

    override fun onPause() {
        super.onPause()
        activity?.unregisterReceiver(deviceUpdateReceiver)
        activity?.unregisterReceiver(bluetoothReceiver)
    }

    /**
     * If the activity is gone or has no service, nothing is requested. Otherwise
     * FetchRemotesAction receives this fragment and the accessory UUID as the callback.
     */
    fun doRequestAllFetchRemoteFetchSchedulesForAccessory(accessoryUUID: String?) {
        JalnerelLog.d(TAG, "Reading animation, remote and schedules from dashboard")
        (activity as ServiceBoundActivity?)?.service?.loadLatestAnimationsForAurora(
            accessoryUUID,
            calback = FetchRemotesAction(this, accessoryUUID)
        )
    }

    override fun groupSceneSelected(actionSet: ActionSet) {
        // The scene is written only when a service and write controller are available. The rooms
        // list is redrawn either way.
        context?.service?.writeController?.writeActionSet(actionSet)
        roomsAdapter.notifyDataSetChanged()
    }

    /**
     * The favourites list is re-filtered and both strips are redrawn, since the star state shows
     * in the all-scenes strip too. The section is then hidden when no favourites remain and shown
     * otherwise.
     */
    override fun favoritePressed(favorite: Boolean) {
        groupSceneVM.filterFavGroupScenes()
        favGroupScenesAdapter.groupSceneList = groupSceneVM.favGroupScenes
        favGroupScenesAdapter.notifyDataSetChanged()
        allGroupScenesAdapter.notifyDataSetChanged()
        if (favGroupScenesAdapter.groupSceneList.isEmpty()) {
            requireView().findViewById<TextView>(R.id.favoriteTextView).visibility = GONE
            requireView().findViewById<RecyclerView>(R.id.favoriteGroupScenesRecyclerView).visibility = GONE
        } else {
            requireView().findViewById<TextView>(R.id.favoriteTextView).visibility = VISIBLE
            requireView().findViewById<RecyclerView>(R.id.favoriteGroupScenesRecyclerView).visibility = VISIBLE
        }
    }

    override fun editGroupScene(actionSet: ActionSet) {
        val intent = intentTo(NewGroupSceneEditorActivity)
        // The editor opens for this scene, and its result returns through onActivityResult under
        // EDIT_GROUP_SCENE_REQUEST_CODE.
        intent.putExtra("ACTIONSET_UUID_TAG", actionSet.uuid)
        startActivityForResult(intent, EDIT_GROUP_SCENE_REQUEST_CODE)
    }

    /**
     * Does nothing when the hosting activity cannot show explore cards. An empty displayString is
     * passed through unchanged.
     */
    internal fun showThreadExploreCards(displayString: String = "") {
        if (activity is ExploreCardView.ExploreCardViewContainerListener) {
            (activity as ExploreCardView.ExploreCardViewContainerListener)
                .openExploreCardViewWithItems(
                    ExploreItem.loadThreadUpdatedCards(requireActivity()),
                    position, displayString
                )
        }
    }

    private fun showRhythmLegacyModeCard() {
        // The card needs both the preference flag and an activity able to show explore cards.
        if (SharedPreferenceHelpers.getShouldShowLegacyRhythmModePrompt(requireContext()) &&
            activity is ExploreCardView.ExploreCardViewContainerListener
        ) {
            // The prompt is recorded as shown before the cards open.
            SharedPreferenceHelpers.putHasShownLegacyRhythmModePrompt(requireContext())
            (activity as ExploreCardView.ExploreCardViewContainerListener)
                .openExploreCardViewWithItems(
                    ExploreItem.loadEnableThreadDisableRemoteCard(requireActivity()),
                    position, ""
                )
        }
    }

    /*
    Sets up the gradient prompt once its view is attached to the window
     */
    fun setUpGradientPrompt() {
        // Nothing runs unless the prompt view is attached to the window. When it is,
        // SetUpGradientPromptWork runs once the fragment reaches STARTED.
        val gradientPrompt = requireView().findViewById<GradientPrompt>(R.id.gradientPrompt)

        if (gradientPrompt.isAttachedToWindow) {
            lifecycleScope.launchWhenStarted(
                { SetUpGradientPromptWork(this@NewDashboardFragment)() }
            )
        }
    }

    private fun joiningEeroNetworkDialog() {
        Helpers.showJoiningEeroNetworkDialog(requireContext()) {
            showThreadExploreCards()
        }
    }

    /**
     * OK goes to EeroPromptClickListener. Cancel stores the eero prompt preference as false and
     * then rebuilds the gradient prompt so it reflects that choice.
     */
    fun promptEeroNetworkAlertDialog() {
        AlertDialog.Builder(requireContext(), R.style.AlertDialogTheme)
            .setTitle(getString(R.string.join_eero_alert_title))
            .setMessage(getString(R.string.join_eero_alert_description))
            .setPositiveButton(R.string.ok, EeroPromptClickListener(this@NewDashboardFragment))
            .setNegativeButton(
                R.string.cancel,
                DialogInterface.OnClickListener { dialogInterface, i ->
                    SharedPreferenceHelpers.putShowEeroNetworkPrompt(requireContext(), false)
                    setUpGradientPrompt()
                })
            .show()
    }

    /**
     * This fragment always reports position 0.
     */
    override fun getPosition(): Int = 0

    /**
     * The remote and scroll callbacks from the delegate interface are intentionally empty here.
     */
    override fun remoteAdded(remote: Remote) {
    }

    override fun remoteRemoved(remote: Remote) {
    }

    override fun remoteUpdated(remote: Remote) {
    }

    override fun setScroll(scrollValue: Int) {
    }

    companion object {
        const val TAG = "NewDashboardFragment"
        /**
         * This request code is shared by new-scene and edit-scene launches, and both lead to a
         * refresh on success.
         */
        const val EDIT_GROUP_SCENE_REQUEST_CODE = 222
        const val MINIMUM_NUM_OF_ACCESSORIES_ON_THREAD_NETWORK = 2
        /**
         * This request code sends a successful result into eero cloud check and accessory
         * provisioning.
         */
        const val EERO_LOGIN_REQUEST_CODE = 100
        /**
         * SCAN_TIMEOUT is in milliseconds and is used as the delay for the second rooms redraw in
         * onResume.
         */
        const val SCAN_TIMEOUT = 15000L
    }
}
