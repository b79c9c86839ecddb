/*
 * Shows the group scenes held by a GroupSceneListViewModel in a RecyclerView and handles the
 * swipe-cell callbacks of each row. A tap writes the scene through the bound service's write
 * controller. Edit opens GroupSceneEditorActivity with the scene's uuid, rename asks for a new
 * name in a TextInputDialog, and delete goes through the view model. setupVM must run in
 * onCreateView before the lazy adapter is first touched, because the adapter is built with vm.
 * List changes are followed by notifyDataSetChanged.
 */
package me.jalnerel.jalnerel.groupsceneeditor.fragments

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.activities.CloudSyncActivity
import me.jalnerel.jalnerel.adapters.dashboard.GroupSceneAdapter
import me.jalnerel.jalnerel.dialogfragments.TextInputDialog
import me.jalnerel.jalnerel.fragments.ServiceBoundFragment
import me.jalnerel.jalnerel.groupsceneeditor.R
import me.jalnerel.jalnerel.groupsceneeditor.activities.GroupSceneEditorActivity
import me.jalnerel.jalnerel.groupsceneeditor.customui.ActionCell
import me.jalnerel.jalnerel.groupsceneeditor.viewmodels.GroupSceneListViewModel
import me.jalnerel.jalnerel.models.ActionSet
import me.jalnerel.jalnerel.models.dao.ActionSetDAO

/**
 * Coroutine work launched here runs on the main thread's MainScope, which is cancelled in
 * onDestroyView.
 */
class GroupSceneViewFragment: ServiceBoundFragment(), ActionCell.ActionCellDelegate, CoroutineScope by MainScope() {
    
    private lateinit var vm: GroupSceneListViewModel
    
    /**
     * Built on first access in onViewCreated, after onCreateView has set vm; touching it before
     * setupVM would throw on the uninitialised lateinit.
     */
    private val adapter by lazy {
        GroupSceneAdapter(activity!!, vm, this)
    }

    override fun onDestroyView() {
        // Cancels the scope's coroutines before the view is torn down, so launched work does not
        // outlive the view.
        cancel()
        super.onDestroyView()
    }
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        setupVM()
        val view = inflater.inflate(R.layout.fragment_groupscenes, container, false) as ViewGroup

        return view
    }

    private fun setupVM() {
        // Scoped to the activity, so other fragments of the same activity get this same view model
        // instance.
        this.vm = ViewModelProvider(activity!!).get(GroupSceneListViewModel::class.java)
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.toolbar_header).text = getString(me.jalnerel.jalnerel.R.string.groupScenes)

        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        adapter.notifyDataSetChanged()
    }

    override fun actionBeganSwipe(position: Int) {
        val rv = requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // Keeps at most one row swiped open by closing every other row as soon as one starts to
        // swipe.
        adapter.closeAllViewsExcept(rv, position)
    }
    override fun actionFinishSwipe(position: Int) {}
    override fun actionFinishClose(position: Int) {}

    override fun actionCloudButtonPressed(position: Int) {
        val intent = Intent(activity, CloudSyncActivity::class.java)
        context?.startActivity(intent)
    }
    
    override fun actionPressed(position: Int) {
        JalnerelLog.d(TAG, "actionPressed")
        // The position indexes vm.groupScenes, the list the adapter shows. If context, service or
        // writeController is null, the safe-call chain skips the write.
        context?.service?.writeController?.writeActionSet(vm.groupScenes[position])
    }

    override fun actionDeleteButtonPressed(position: Int) {
        // The callback refreshes the rows once the view model has removed the scene.
        vm.deleteGroupScene(position) {
            adapter.notifyDataSetChanged()
        }
    }
    
    override fun actionEditButtonPressed(position: Int) {
        actionSetOpened(vm.groupScenes[position])
    }
    
    private fun actionSetOpened(actionSet: ActionSet?) {
        val intent = Intent(activity, GroupSceneEditorActivity::class.java)
        // The editor is told which scene to open by its uuid under this key; the extra is null
        // when actionSet is null.
        intent.putExtra("ACTIONSET_UUID_TAG", actionSet?.uuid)
        context?.startActivity(intent)
    }

    override fun actionRenameButtonPressed(position: Int) {
        actionRename(position)
    }

    private fun actionRename(position: Int) {
        // Reloads before indexing, so the item read at position comes from current data. A scene
        // with a null name returns before any dialog is shown.
        vm.reloadGroupScenes()
        val actionSet = vm.groupScenes[position]
        val name = actionSet.name
        TextInputDialog(
            getString(me.jalnerel.jalnerel.R.string.renameScene),
            name ?: return,
            object : TextInputDialog.OnCompletionListener {
                override fun onComplete(text: String): Boolean {
                    Log.d(TAG, "newname: ${text.trim()}, ${actionSet.name}")
                    // Compares trimmed text with the old name, so "Evening " for a scene named
                    // "Evening" counts as unchanged and returns true with no save.
                    return if(text.trim() == name) {
                        true
                    } else {
                        // A new name is saved only if no other action set uses it; otherwise a
                        // toast is shown and false is returned.
                        if (ActionSetDAO.nameIsUnique(text.trim())) {
                            vm.saveActionSetName(actionSet, text.trim()) {
                                adapter.notifyDataSetChanged()
                            }
                            true
                        } else {
                            Helpers.sendCustomToast(me.jalnerel.jalnerel.R.string.anotherObjectByThatNameExists)
                            false
                        }
                    }
                }

                override fun onCancel() { }
            }).show(
            activity!!.supportFragmentManager, "DashboardFragment")
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume so changes made while the fragment was in the background, such
        // as in the editor started above, appear in the list.
        vm.reloadGroupScenes()
        adapter.notifyDataSetChanged()
    }
    
    companion object {
        private const val TAG = "GroupSceneViewFragment"
        
        fun newInstance() = GroupSceneViewFragment()
    }
}
