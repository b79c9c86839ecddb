/*
 * Lists items in a RecyclerView backed by a RoomViewModel shared with the host activity, and
 * redraws them while the fragment is visible. onCreateView gets the activity-scoped view model,
 * sets its currentRoomPage to 2, and builds the adapter from the fragment context and that view
 * model. Between onResume and onPause, a broadcast receiver listens for the reachability-changed
 * action and redraws the whole list each time that action arrives. onResume also redraws the list
 * once.
 */
package me.jalnerel.jalnerel.homes.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.fragments.ServiceBoundFragment
import me.jalnerel.jalnerel.homes.R
import me.jalnerel.jalnerel.homes.adapters.RoomsAccessoriesAdapter
import me.jalnerel.jalnerel.homes.viewmodels.RoomViewModel

class RoomEditFragment : ServiceBoundFragment(), CoroutineScope {
    private lateinit var recyclerViewAdapter: RoomsAccessoriesAdapter
    private lateinit var vm: RoomViewModel

    private var scope = MainScope()

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.fragment_room_edit, container, false) as ViewGroup
        val recyclerView = v.findViewById<RecyclerView>(R.id.accessoriesRecyclerView)
        // setUpVM must run first because the adapter constructor takes vm.
        setUpVM()
        getContext()?.let { serviceContext ->
            recyclerViewAdapter =
                RoomsAccessoriesAdapter(
                    parentContext = serviceContext,
                    vm = vm
                )

            recyclerView.layoutManager = LinearLayoutManager(serviceContext)
            recyclerView.adapter = recyclerViewAdapter
        }
        return v
    }

    private fun setUpVM() {
        activity?.let {
            // ViewModelProvider(activity) returns the one instance shared by fragments of this
            // activity, so the currentRoomPage write is visible to every other user of this view
            // model.
            vm = ViewModelProvider(it).get(RoomViewModel::class.java)
            vm.currentRoomPage.value = 2
        }
    }

    override fun onResume() {
        super.onResume()
        activity?.let {
            val filter = IntentFilter().apply {
                addAction("me.jalnerel.jalnerel.ACCESSORY_REACHABILITY_CHANGED")
            }
            // The receiver is registered on the activity, so onPause must unregister it from that
            // same activity.
            it.registerReceiver(
                updateReciever,
                filter
            )
        }
        // Redraws on return, since broadcasts sent while the fragment was paused were not
        // received.
        recyclerViewAdapter.notifyDataSetChanged()
    }

    override fun onPause() {
        // unregisterReceiver throws IllegalArgumentException if this receiver is not currently
        // registered with the activity.
        try {
            activity?.unregisterReceiver(updateReciever)
        } catch (e: IllegalArgumentException) {
            // The receiver is already unregistered, so ignore it
        }
        super.onPause()
    }

    /**
     * Held in one property so the same instance is passed to both registerReceiver and
     * unregisterReceiver.
     */
    private val updateReciever = object : BroadcastReceiver() {
        override fun onReceive(
            context: Context,
            intent: Intent
        ) {
            // Kotlin's String?.equals returns false for a null action, so an intent without an
            // action is ignored.
            if (intent.action.equals("me.jalnerel.jalnerel.ACCESSORY_REACHABILITY_CHANGED")) {
                JalnerelLog.d(
                    "MainActivity",
                    "Accessory was updated"
                )
                recyclerViewAdapter.notifyDataSetChanged()
            }
        }

    }
}
