/*
 * Builds the checklist of accessories a scene can act on and keeps its state in the
 * activity-scoped ActionSetEditViewModel, so other fragments can read it. onCreateView finds the
 * scene's current accessories with findAccessoriesInScene. It then walks the home's rooms to fill
 * vm.rooms, the parallel accessoryList and vm.checkedAccessories, and hands all three to the
 * adapter. vm.actionSet must be set before the view is created.
 */
package me.jalnerel.jalnerel.groupsceneeditor.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

import me.jalnerel.jalnerel.fragments.ServiceBoundFragment
import me.jalnerel.jalnerel.groupsceneeditor.R
import me.jalnerel.jalnerel.groupsceneeditor.adapters.AccessoriesCheckListAdapter
import me.jalnerel.jalnerel.groupsceneeditor.viewmodels.ActionSetEditViewModel
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.ActionSet
import me.jalnerel.jalnerel.models.dao.AccessoryRealmFinder
import me.jalnerel.jalnerel.models.dao.RoomsDAO
import me.jalnerel.jalnerel.models.helpers.CharacteristicHelper

@ExperimentalUnsignedTypes
class ActionManageAccessoriesFragment: ServiceBoundFragment(),
									   CoroutineScope {
	companion object {
		private const val TAG: String = "SceneMngAccActivity"
	}

	/**
	 * This main-thread scope backs the fragment's CoroutineScope and is cancelled in
	 * onDestroyView.
	 */
	private val coroutineScope: CoroutineScope = MainScope()

	override val coroutineContext: CoroutineContext
		get() = coroutineScope.coroutineContext

	private var rootView: ViewGroup? = null
	private var recyclerView: RecyclerView? = null

	private var accessoriesInScene: MutableList<String>? = null
	/**
	 * Holds one list per room, in the same order as vm.rooms, so index i holds the accessories of
	 * vm.rooms[i].
	 */
	private val accessoryList = mutableListOf<List<Accessory>>()


	private lateinit var vm: ActionSetEditViewModel
	private fun setUpVM() {
		vm = ViewModelProvider(activity!!).get(ActionSetEditViewModel::class.java)
	}

	override fun onCreateView(inflater: LayoutInflater,
							  container: ViewGroup?,
							  savedInstanceState: Bundle?): View? {
		rootView = inflater.inflate(R.layout.activity_manage_accessories_list,
			container,
			false) as ViewGroup

		recyclerView = rootView?.findViewById(R.id.accessoriesRecyclerView)

		setUpVM()

		val copiesRooms = RoomsDAO.roomCopiesForCurrentHome()
		// Replacing the map means the checks are rebuilt from the scene each time the view is
		// created.
		vm.checkedAccessories = HashMap(copiesRooms.size)
		accessoriesInScene = findAccessoriesInScene(vm.actionSet!!)
		accessoryList.clear()
		vm.rooms.clear()
		copiesRooms.forEach {
			var hasAccessories = false
			var accList: MutableList<Accessory>? = null
			// Room UUIDs share the map with accessory UUIDs and always start unchecked.
			vm.checkedAccessories[it.uuid!!] = false
			it.accessoryCopies.forEach { acc ->
				if (!acc.isHub) {
					// A room's list is created on its first non-hub accessory. Rooms that hold
					// only hubs get no entry here or in vm.rooms, which keeps both lists aligned.
					if (!hasAccessories) {
						accList = mutableListOf()
						accessoryList.add(accList!!)
						hasAccessories = true
					}
					accList!!.add(acc)

					// For example, a room with a hub and lights A and B, where only A is in the
					// scene, gives A=true and B=false, no hub key, and one list [A, B].
					val isChecked = accessoriesInScene!!.indexOfFirst { accUUID -> accUUID == acc.uuid } != -1
					vm.checkedAccessories[acc.uuid ?: ""] = isChecked
				}
			}

			if (hasAccessories) {
				vm.rooms.add(it)
			}
		}

		context?.let {
			recyclerView?.layoutManager = LinearLayoutManager(it)
			recyclerView?.adapter = AccessoriesCheckListAdapter(it, vm.rooms, vm, accessoryList, vm.checkedAccessories)
		}

		return rootView
	}

	override fun onResume() {
		super.onResume()
		recyclerView?.adapter?.notifyDataSetChanged()
	}

	//Finds a list of accessories in a scene
	private fun findAccessoriesInScene(scene: ActionSet): MutableList<String> {
		val accessoriesList = mutableListOf<String>()
		val actions = scene.actions ?: mutableListOf()
		actions.forEach {
			// Paired actions reach their accessory through their characteristic, and unpaired ones
			// through the cloud device ID.
			val acc = when (it.isPaired) {
				true -> CharacteristicHelper.getAccessoryCopyForCharacteristic(it.characteristic)
				else -> AccessoryRealmFinder.findUnpairedCopyFromCloudID(it.unpairedDeviceID)
			}
			if (acc?.uuid != null) {
				// An accessory targeted by several actions has its UUID added only once.
				if (!accessoriesList.contains(acc.uuid!!)) {
					accessoriesList.add(acc.uuid!!)
				}
			}
		}
		Log.d(TAG, "There are accessories in scene: ${accessoriesList.size}")
		return accessoriesList
	}

	override fun onDestroyView() {
		coroutineScope.cancel()
		super.onDestroyView()
	}
}
