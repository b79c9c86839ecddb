/*
 * Shows a RecyclerView whose rows the user can reorder by dragging them up or down, backed by
 * RearrangeDevicesViewModel and SectionedRoomListAdapter. onCreateView gets the fragment-scoped
 * view model and observes it: any refresh signal triggers a device reload, and any device data
 * change redraws the list. onViewCreated then builds an ItemTouchHelper that allows vertical drags
 * only and passes each move's source and target positions to the adapter. The adapter is given
 * both the helper and the view model. Coroutines started here run on the main thread and stop when
 * the view is destroyed.
 */
package me.jalnerel.jalnerel.homes.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.fragments.ServiceBoundFragment
import me.jalnerel.jalnerel.homes.R
import me.jalnerel.jalnerel.homes.adapters.SectionedRoomListAdapter
import me.jalnerel.jalnerel.homes.viewmodels.RearrangeDevicesViewModel

class RearrangeDeviceFragment : ServiceBoundFragment(), CoroutineScope {
    companion object {
        private const val TAG = "RoomsFragment"

        fun newInstance(): RearrangeDeviceFragment {
            return RearrangeDeviceFragment()
        }
    }

    /**
     * MainScope runs on the main dispatcher with a SupervisorJob; coroutineContext delegates to it
     * so coroutines launched in this fragment end when onDestroyView cancels it.
     */
    private var scope = MainScope()
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    private lateinit var roomsListAdapter: SectionedRoomListAdapter
    private lateinit var vm: RearrangeDevicesViewModel

    override fun onDestroyView() {
        scope.cancel()
        super.onDestroyView()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // The view model must exist before onViewCreated builds the adapter, which takes vm as an
        // argument.
        setupVM()
        return inflater.inflate(
            R.layout.fragment_rearrange_devices,
            container, false
        )
    }

    private fun setupVM() {
        // Scoped to this fragment, so the instance is not shared with other fragments of the
        // activity and lives until this fragment is destroyed.
        vm = ViewModelProvider(this).get(RearrangeDevicesViewModel::class.java)

        // The emitted value is ignored; each emission only asks the view model to reload device
        // data.
        vm.refreshData.observe(this.viewLifecycleOwner, Observer {
            vm.refreshDeviceData()
        })

        // Observers tied to viewLifecycleOwner get values only once the view is started, which is
        // after onViewCreated has assigned roomsListAdapter, so this lateinit access comes after
        // initialization.
        vm.deviceLiveData.observe(this.viewLifecycleOwner, Observer {
            roomsListAdapter.notifyDataSetChanged()
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val itemTouchHelperCallback: ItemTouchHelper.Callback =
            object : ItemTouchHelper.Callback() {
                override fun getMovementFlags(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder
                ): Int { // Allow dragging up and down only; no swiping.
                    val dragFlags =
                        ItemTouchHelper.UP or ItemTouchHelper.DOWN
                    return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, 0)
                }

                override fun onMove(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    target: RecyclerView.ViewHolder
                ): Boolean {
                    // Positions are where the two holders currently appear on screen; the adapter
                    // decides how that pair changes its data. Returning true tells ItemTouchHelper
                    // the move was accepted.
                    roomsListAdapter.onViewMoved(
                        viewHolder.layoutPosition,
                        target.layoutPosition
                    )
                    return true
                }

                // Left empty because the swipe flags above are zero, so ItemTouchHelper never
                // reports a swipe.
                override fun onSwiped(
                    viewHolder: RecyclerView.ViewHolder,
                    direction: Int
                ) {
                }

            }
        val itemTouchHelper = ItemTouchHelper(itemTouchHelperCallback)
        roomsListAdapter =
            SectionedRoomListAdapter(
                vm = vm,
                touchHelper = itemTouchHelper
            )
        requireView().findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = roomsListAdapter
        }
        // Attaching installs the helper's touch handling on the same RecyclerView that holds the
        // adapter; without it none of the callbacks above are called.
        itemTouchHelper.attachToRecyclerView(requireView().findViewById(R.id.recyclerView))

        JalnerelLog.d("SectionedRoomListAdapter", "data set Changed!")
        // Forces a full bind as soon as the adapter is set, whether or not deviceLiveData has
        // emitted yet.
        roomsListAdapter.notifyDataSetChanged()
    }
}
