/*
 * Shows a bottom sheet listing rooms from DeviceSelectViewModel, one DeviceSelectRoomCell per
 * room, and reports the selected device UUIDs to a listener. newInstance packs the selected UUIDs,
 * the supported UUIDs and an include-essentials flag into the arguments. onViewCreated loads them
 * into the view model and watches rooms and selection to redraw the list. Cancel and dismiss both
 * pass the view model's current selection to the listener, so vm must be initialized before either
 * runs.
 */
package me.jalnerel.jalnerel.dialogfragments

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlinx.android.synthetic.main.fragment_device_select_dialog.view.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.customui.DeviceSelectRoomCell
import me.jalnerel.jalnerel.viewmodels.DeviceSelectViewModel
import kotlin.coroutines.CoroutineContext

/**
 * The listener is held by the constructor; it is not written to the arguments Bundle. A copy the
 * framework re-creates has none and closes in onCreate.
 */
class DeviceSelectDialogFragment(private val listener: DeviceSelectDialogFragmentListener? = null): BottomSheetDialogFragment(),
    CoroutineScope {

    companion object {
        private const val TAG = "DeviceSelectDialogFragment"

        const val INCLUDE_ESSENTIALS = "INCLUDE_ESSENTIALS"
        const val SELECTED_DEVICE_UUIDS = "SELECTED_DEVICE_UUIDS"
        const val SUPPORTED_DEVICE_UUIDS = "SUPPORTED_DEVICE_UUIDS"

        /**
         * Both lists are copied into ArrayLists because Bundle.putStringArrayList takes an
         * ArrayList. The supported list defaults to empty, and the flag defaults to false.
         */
        fun newInstance(deviceUuids: List<String>, listener: DeviceSelectDialogFragmentListener, includeEssentials: Boolean = false, supportedUUIDs: List<String> = listOf()): DeviceSelectDialogFragment {
            val fragment = DeviceSelectDialogFragment(listener)
            val args = Bundle()
            val deviceUUIDs = arrayListOf<String>()
            deviceUUIDs.addAll(deviceUuids)
            val supportedDeviceUUIDs = arrayListOf<String>()
            supportedDeviceUUIDs.addAll(supportedUUIDs)
            args.putStringArrayList(SUPPORTED_DEVICE_UUIDS, supportedDeviceUUIDs)
            args.putStringArrayList(SELECTED_DEVICE_UUIDS, deviceUUIDs)
            args.putBoolean(INCLUDE_ESSENTIALS, includeEssentials)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * MainScope runs launched blocks on the main dispatcher. coroutineContext hands that scope on,
     * so the bare launch calls in the observers run on the UI thread.
     */
    private val scope: CoroutineScope = MainScope()

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    private lateinit var vm: DeviceSelectViewModel

    interface DeviceSelectDialogFragmentListener {
        fun devicesSelected(deviceUuids: List<String>)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Re-created by the framework (a rotation, a restored process), the dialog has lost its
        // listener, so the selection has nowhere to go: it closes at once.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_device_select_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setupVM()

        requireView().recyclerView.layoutManager = LinearLayoutManager(context)
        requireView().recyclerView.adapter = RoomAdapter()


        // The sheet container is made as tall as the whole display. For example, a display 2400 px
        // tall gives a 2400 px container.
        val displayMetrics = DisplayMetrics()
        val windowManager = (context as Activity?)!!.windowManager
        windowManager.defaultDisplay.getMetrics(displayMetrics)

        requireView().containerLayout.layoutParams.height = displayMetrics.heightPixels
    }

    private fun setupVM() {
        vm = ViewModelProvider(this).get(DeviceSelectViewModel::class.java)
        // The supported list is only read when a selected list exists. Without one, both keep the
        // view model's own values.
        if (arguments?.getStringArrayList(SELECTED_DEVICE_UUIDS) != null) {
            vm.supportedAccessory = arguments?.getStringArrayList(SUPPORTED_DEVICE_UUIDS)!!
            vm.setSelectedDeviceUuids(arguments?.getStringArrayList(SELECTED_DEVICE_UUIDS)!!)
        }
        if (arguments != null) {
            // getBoolean returns false when the key is absent.
            vm.includeEssentials = arguments!!.getBoolean(INCLUDE_ESSENTIALS)
        }

        // The observers are bound to the view's lifecycle and end when the view is destroyed. Any
        // change to rooms or to the selection redraws the whole list.
        vm.rooms.observe(viewLifecycleOwner, {
            launch {
                requireView().recyclerView.adapter?.notifyDataSetChanged()
            }
        })
        vm.selectedDeviceUuids.observe(viewLifecycleOwner, {
            launch {
                requireView().recyclerView.adapter?.notifyDataSetChanged()
            }
        })
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // Cancelling by back press or an outside tap also reports the selection, not only an
        // explicit dismiss.
        listener?.devicesSelected(vm.getSelectedDeviceUuids())
    }

    override fun dismiss() {
        super.dismiss()
        // The listener is called after the dialog is closed, with the selection as it stands at
        // that moment.
        listener?.devicesSelected(vm.getSelectedDeviceUuids())
    }



    /**
     * The adapter reads vm.rooms directly and keeps no copy. Its count and binding need
     * rooms.value to be non-null, or the !! throws.
     */
    private inner class RoomAdapter: RecyclerView.Adapter<DeviceSelectRoomCell>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceSelectRoomCell {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_device_select_room, parent, false)
            // Every cell gets the same view model the fragment uses, so all rows share one
            // selection state.
            return DeviceSelectRoomCell(view, vm)
        }

        override fun onBindViewHolder(holder: DeviceSelectRoomCell, position: Int) {
            holder.bind(vm.rooms.value!![position])
        }

        override fun getItemCount(): Int {
            return vm.rooms.value!!.size
        }
    }
}
