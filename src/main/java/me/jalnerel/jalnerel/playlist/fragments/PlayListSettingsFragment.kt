/*
 * Shows the playlist settings screen: a list of the selected scenes that can be reordered, loop
 * and shuffle switches, a scene duration label, and info dialogs. State is kept in a
 * PlaylistCreateViewModel scoped to the host activity, so TimePickerFragment reads and writes the
 * same instance. onViewCreated gets the view model first, then wires the drag helper, the adapter
 * and the listeners. After that, observers update the duration label and rebuild the list on
 * REFRESH actions. onResume reloads scenes and puts the switches back to the view model's values.
 */
package me.jalnerel.jalnerel.playlist.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.fragments.ServiceBoundFragment
import me.jalnerel.jalnerel.playlist.R
import me.jalnerel.jalnerel.R as AppR
import me.jalnerel.jalnerel.playlist.adapters.PlaylistAnimationAdapter
import me.jalnerel.jalnerel.playlist.viewmodels.PlaylistCreateViewModel

import mobi.upod.timedurationpicker.TimeDurationUtil

class PlayListSettingsFragment : ServiceBoundFragment() {
    companion object {
        const val TAG = "PlayListSettingsFragment"
    }

    /**
     * Assigned in setupVM; every other method reads it, so setupVM must run before any of them.
     */
    private lateinit var vm: PlaylistCreateViewModel
    /**
     * Built in onViewCreated after the ItemTouchHelper exists, because the helper is passed into
     * it.
     */
    private lateinit var sceneAnimationAdapter:PlaylistAnimationAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_playlist_settings, container, false)
    }

    /**
     * setupVM runs before anything else because the listeners, the adapter and refreshList below
     * all read vm.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setupVM()
        super.onViewCreated(view, savedInstanceState)
        // Without a host activity no listeners or adapter are set up, and the screen stays inert.
        if (activity == null) return
        requireView().findViewById<ImageView>(R.id.sceneDurationChevron).setColorFilter(
            ContextCompat.getColor(
                activity!!, AppR.color.iconColor
            )
        )
        // The chevron and the time text both open the same duration picker under the tag
        // "timePicker". The chosen value comes back through the shared view model, not through a
        // callback here.
        requireView().findViewById<ImageView>(R.id.sceneDurationChevron).setOnClickListener {
            if (activity != null) {
                val newFragment = TimePickerFragment()
                newFragment.show(activity!!.supportFragmentManager, "timePicker")
            }
        }
        requireView().findViewById<TextView>(R.id.sceneDurationTime).setOnClickListener{
            if (activity != null) {
                val newFragment = TimePickerFragment()
                newFragment.show(activity!!.supportFragmentManager, "timePicker")
            }
        }

        // Only vertical drags are allowed; the swipe flags are 0, so onSwiped is never triggered.
        var callback: ItemTouchHelper.Callback = object : ItemTouchHelper.Callback() {
            override fun getMovementFlags(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder
            ): Int {
                return makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0)
            }

            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                // The adapter moves the scene from the dragged row's position to the target row's
                // position. For example, dragging row 2 onto row 0 calls onViewMoved(2, 0).
                sceneAnimationAdapter.onViewMoved(
                    viewHolder.layoutPosition,
                    target.layoutPosition
                )
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            }
        }
        // The same helper is attached to the RecyclerView and handed to the adapter, so the
        // adapter can work with this drag handling.
        val itemTouchHelper = ItemTouchHelper(callback)
        itemTouchHelper.attachToRecyclerView(requireView().findViewById(R.id.playlistScenesRecyclerView))

        sceneAnimationAdapter = PlaylistAnimationAdapter(vm,itemTouchHelper)
        requireView().findViewById<RecyclerView>(R.id.playlistScenesRecyclerView).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.playlistScenesRecyclerView).adapter = sceneAnimationAdapter

        // Sets whether the scene list or the empty state is visible on first display.
        refreshList()

        // Each change is logged as an analytics event and stored in vm. Setting isChecked in
        // onResume fires this listener only when the value differs from the switch's current
        // state.
        requireView().findViewById<Switch>(R.id.loopSwitch).setOnCheckedChangeListener{button, isChecked->
            if(isChecked){
                JalnerelApplication.mLoggingInstance.sendFirebaseEvent("Playlist", "loop_on")
            }else{
                JalnerelApplication.mLoggingInstance.sendFirebaseEvent("Playlist", "loop_off")
            }
            vm.playlistLoop = isChecked
        }
        requireView().findViewById<Switch>(R.id.shuffleSwitch).setOnCheckedChangeListener{button, isChecked->
            if(isChecked){
                JalnerelApplication.mLoggingInstance.sendFirebaseEvent("Playlist", "shuffle_on")
            }else{
                JalnerelApplication.mLoggingInstance.sendFirebaseEvent("Playlist", "shuffle_off")
            }
            vm.playlistShuffle = isChecked
        }

        initInfoIcons()

        requireView().findViewById<ImageView>(R.id.dragButton).setOnClickListener {
            toggleDrag()
        }
    }

    /**
     * Flips drag mode. Going from false to true logs an event, calls vm.updatePlaylistOrder and
     * shows the checkmark icon. Going from true to false shows the reorder icon again. The adapter
     * is then rebound in full so every row reflects dragEnabled.
     */
    private fun toggleDrag() {
        vm.dragToggled = vm.dragToggled.not()
        val drawable =
            if (vm.dragToggled) {
                JalnerelApplication.mLoggingInstance.sendFirebaseEvent("PLaylist","reorder_scenes")
                vm.updatePlaylistOrder()
                AppR.drawable.ic_checkmark
            } else {
                AppR.drawable.ic_reorder
            }
        requireView().findViewById<ImageView>(R.id.dragButton).setImageResource(drawable)
        sceneAnimationAdapter.dragEnabled = vm.dragToggled
        sceneAnimationAdapter.notifyDataSetChanged()
    }

    /**
     * Each of the three info icons opens a dialog with a title and a description; OK only
     * dismisses it. Nothing opens if the fragment has no context.
     */
    private fun initInfoIcons() {
        requireView().findViewById<ImageView>(R.id.loopInfoIcon).setOnClickListener {
            if (context != null) {
                AlertDialog.Builder(context!!)
                    .setTitle(AppR.string.loop)
                    .setMessage(AppR.string.playlistLoopDescription)
                    .setPositiveButton(AppR.string.ok, null)
                    .create().show()
            }
        }
        requireView().findViewById<ImageView>(R.id.shuffleInfoIcon).setOnClickListener {
            if (context != null) {
                AlertDialog.Builder(context!!)
                    .setTitle(AppR.string.shuffle)
                    .setMessage(AppR.string.playlistShuffleDescription)
                    .setPositiveButton(AppR.string.ok, null)
                    .create().show()
            }
        }
        requireView().findViewById<ImageView>(R.id.sceneDurationInfoIcon).setOnClickListener {
            if (context != null) {
                AlertDialog.Builder(context!!)
                    .setTitle(AppR.string.sceneDuration)
                    .setMessage(AppR.string.sceneDurationDescription)
                    .setPositiveButton(AppR.string.ok, null)
                    .create().show()
            }
        }
    }

    /**
     * Scenes are reloaded from the view model before refreshList, so visibility and rows match
     * current data. The switches are then set from the stored flags.
     */
    override fun onResume() {
        super.onResume()
        vm.updatePlaylistScenes()
        refreshList()
        requireView().findViewById<Switch>(R.id.loopSwitch).isChecked = vm.playlistLoop
        requireView().findViewById<Switch>(R.id.shuffleSwitch).isChecked = vm.playlistShuffle
    }

    /**
     * Scoping to the activity lets this fragment and TimePickerFragment share one view model. The
     * observers use viewLifecycleOwner, which exists only once the view is created, so this runs
     * from onViewCreated and the observers end with the view.
     */
    private fun setupVM() {
        vm = ViewModelProvider(activity!!)[PlaylistCreateViewModel::class.java]
        vm.playlistDuration.observe(viewLifecycleOwner, Observer {
            if (it != null) {
                // The duration is split into parts for the format string. For example, 1 h 2 min 3
                // s gives hours 1, minutes 2 and seconds 3.
                val hours = TimeDurationUtil.hoursOf(it)
                val minutes = TimeDurationUtil.minutesInHourOf(it)
                val seconds = TimeDurationUtil.secondsInMinuteOf(it)
                requireView().findViewById<TextView>(R.id.sceneDurationTime).text =
                    String.format(getString(AppR.string.playlistDuration), hours, minutes, seconds)
            }
        })
        vm.pageAction.observe(viewLifecycleOwner, Observer {
            if (it != null) {
                // Only REFRESH is handled; any other action value is ignored.
                when (it) {
                    PlaylistCreateViewModel.REFRESH -> {
                        refreshList()
                    }
                }
            }
        })
    }

    /**
     * With no selected names, the scene list is hidden and the empty-state layout shows unless
     * vm.isDefault is true. With names present, the list shows, the empty state hides, and the
     * adapter rebinds all rows.
     */
    private fun refreshList() {
        if (vm.selectedNames.isEmpty()) {
            requireView().findViewById<LinearLayout>(R.id.playbackEffectsLayout).visibility = View.GONE
            if (vm.isDefault) {
                requireView().findViewById<ConstraintLayout>(R.id.emptyEffectsLayout).visibility = View.GONE
            } else {
                requireView().findViewById<ConstraintLayout>(R.id.emptyEffectsLayout).visibility = View.VISIBLE
            }
        } else {
            requireView().findViewById<LinearLayout>(R.id.playbackEffectsLayout).visibility = View.VISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.emptyEffectsLayout).visibility = View.GONE
            sceneAnimationAdapter.notifyDataSetChanged()
        }
    }

}
