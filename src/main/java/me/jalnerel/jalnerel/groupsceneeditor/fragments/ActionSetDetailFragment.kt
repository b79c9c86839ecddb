/*
 * Shows the per-room actions for the accessories checked in ActionSetEditViewModel, sharing that
 * activity-scoped model with the checklist fragment. onCreateView turns every key marked true in
 * vm.checkedAccessories into a vm.addAccessory call. It then has the model build tempActionSets
 * and loads them into the adapter.
 */
package me.jalnerel.jalnerel.groupsceneeditor.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import me.jalnerel.jalnerel.fragments.ServiceBoundFragment
import me.jalnerel.jalnerel.groupsceneeditor.R
import me.jalnerel.jalnerel.groupsceneeditor.adapters.ActionSetDetailAdapter
import me.jalnerel.jalnerel.groupsceneeditor.viewmodels.ActionSetEditViewModel

@ExperimentalUnsignedTypes
class ActionSetDetailFragment: ServiceBoundFragment() {
	companion object {
		const val CHECKED_ACCESSORIES: String = "CHECKED_ACCESSORIES"
		const val RESULT_VALUE: Int = 9000
		private const val TAG: String = "ActionSetDetailActivity"
	}

	private lateinit var recyclerViewAdapter: ActionSetDetailAdapter

	private lateinit var vm: ActionSetEditViewModel
	private fun setUpVM() {
		vm = ViewModelProvider(activity!!).get(ActionSetEditViewModel::class.java)
	}

	override fun onCreateView(inflater: LayoutInflater,
							  container: ViewGroup?,
							  savedInstanceState: Bundle?): View? {
		val rootView = inflater.inflate(R.layout.activity_scene_detail,
										container,
										false) as ViewGroup

		val recyclerView: RecyclerView = rootView.findViewById(R.id.sceneDetailRecyclerView)

		// This must run before the adapter is built, because the adapter reads vm.rooms and
		// vm.tempActionSets.
		setUpVM()
		context?.let {
			recyclerViewAdapter = ActionSetDetailAdapter(it, vm.rooms, vm.tempActionSets)
			recyclerView.layoutManager = LinearLayoutManager(it)
			recyclerView.adapter = recyclerViewAdapter
		}

		// Only keys mapped to true are kept, so false entries such as unchecked rooms are skipped.
		val keysUUID = vm.checkedAccessories.keys
		val selectedAccessories = mutableListOf<String>()
		for (uuid in keysUUID) {
			if (vm.checkedAccessories[uuid] == true) {
				selectedAccessories.add(uuid)
			}
		}

		// Accessories are added before createTempActionSets so that the temporary sets reflect
		// this selection.
		for (uuid in selectedAccessories) {
			vm.addAccessory(uuid)
		}

		createTempActionSets()

		return rootView
	}

	override fun onResume() {
		super.onResume()
		// Refreshes the list from the view model's current data each time the fragment resumes.
		recyclerViewAdapter.notifyDataSetChanged()
	}

	private fun createTempActionSets() {
		vm.createTempActionSets()

		//Updating the adapter so that tempActionSets can be displayed.
		recyclerViewAdapter.setData(vm.rooms, vm.tempActionSets)
		recyclerViewAdapter.notifyDataSetChanged()
	}
}
