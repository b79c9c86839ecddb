/*
 * Shows a dialog listing light panel accessories, with a checkmark on those the given remote is
 * paired with and dimmed rows for panels outside the current home. onCreate loads the remote by
 * the uuid in the arguments and builds two lists: all non-deleted panels, and the subset in the
 * current home. The adapter and cells read these fragment fields at bind and click time. Tapping a
 * paired panel of the current home asks for confirmation, then passes it to the host's listener
 * and closes the dialog. reloadData rebuilds everything and needs onCreateView to have set
 * recyclerView first.
 */
package me.jalnerel.jalnerel.nanoleafremote.fragments

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.lang.ref.WeakReference
import me.jalnerel.jalnerel.R as AppR
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Remote
import me.jalnerel.jalnerel.models.dao.AccessoryRealmFinder
import me.jalnerel.jalnerel.models.dao.HomeDAO
import me.jalnerel.jalnerel.nanoleafremote.R

class RemoteSettingsFragment : AppCompatDialogFragment() {
    private lateinit var recyclerView: RecyclerView
    private var remote: Remote? = null
    private var remoteUuid: String? = null
    /**
     * Set in onAttach and held weakly, so get() may return null, and the unpair request is then
     * silently skipped.
     */
    private lateinit var listener: WeakReference<RemoteSettingsFragmentListener>

    /**
     * Subset of lightPanelList; membership is tested with contains, so it depends on Accessory's
     * equals.
     */
    private var homeLightPanelList: MutableList<Accessory> = mutableListOf()
    /**
     * Row positions index into this list, so panels of every home get a row.
     */
    private var lightPanelList: MutableList<Accessory> = mutableListOf()

    companion object {
        @JvmStatic
        fun newInstance(remoteUuid: String): RemoteSettingsFragment {
            val fragment = RemoteSettingsFragment()
            val args = Bundle()
            args.putString(REMOTE_UUID, remoteUuid)
            fragment.arguments = args
            return fragment
        }
        private const val TAG = "RemoteSettingsFragment"
        private const val REMOTE_UUID = "REMOTE_UUID"
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            remoteUuid = it.getString(REMOTE_UUID)
            // Stays null when no remote matches the uuid; the list then has no rows, since
            // binding and clicks dereference it with !!.
            remote = Remote.getCopyFromUUID(remoteUuid ?: "")
        }

        // Example: panels A in home H, B in home K, and C deleted, with current home H, give
        // lightPanelList [A, B] and homeLightPanelList [A]. B is then dimmed, and tapping it only
        // logs.
        val homeID = HomeDAO.currentHomeID()
        AccessoryRealmFinder.findAllCopy().forEach {
            if (it.isLightPanel && !it.isDeleted()) lightPanelList.add(it)
            if (it.isLightPanel && !it.isDeleted() && it.home?.uuid == homeID) homeLightPanelList.add(it)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_remote_settings, container, false)

        recyclerView = root.findViewById(R.id.recyclerView)
        // The adapter keeps no data of its own, so refreshing after the fragment's lists change
        // only needs notifyDataSetChanged.
        recyclerView.adapter = RemoteSettingsRecyclerViewAdapter()
        recyclerView.layoutManager = LinearLayoutManager(context)

        root.findViewById<TextView>(R.id.closeTextView)?.setOnClickListener {
            dismiss()
        }

        return root
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The dialog from super has no content yet; requestFeature has to be called before content
        // is added.
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onResume() {
        super.onResume()

        // Sizes the dialog window to wrap its content each time the fragment resumes.
        val params = dialog?.window?.attributes
        params?.width = WindowManager.LayoutParams.WRAP_CONTENT
        params?.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialog?.window?.attributes = params
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Only the context is checked, so a host activity that lacks the listener makes attaching
        // fail with ClassCastException.
        if (context is RemoteSettingsFragmentListener) {
            listener = WeakReference(context)
        } else {
            throw ClassCastException("$context must implement RemoteSettingsFragmentListener")
        }
    }

    fun reloadData() {
        // Re-reads the remote so that pairing changes appear; if the remote is gone, the dialog
        // closes instead of refreshing.
        remote = Remote.getCopyFromUUID(remoteUuid ?: "")

        if (remote == null) {
            dismiss()
            return
        }

        // New lists replace the old ones, filled the same way as in onCreate.
        lightPanelList = mutableListOf()
        homeLightPanelList = mutableListOf()
        val homeID = HomeDAO.currentHomeID()
        AccessoryRealmFinder.findAllCopy().forEach {
            if (it.isLightPanel && !it.isDeleted()) lightPanelList.add(it)
            if (it.isLightPanel && !it.isDeleted() && it.home?.uuid == homeID) homeLightPanelList.add(it)
        }

        recyclerView.adapter?.notifyDataSetChanged()
    }

    private inner class RemoteSettingsRecyclerViewAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.fragment_remote_settings_cell, parent, false)
            return RemoteSettingsCell(itemView)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The cast holds because onCreateViewHolder creates only RemoteSettingsCell.
            val remoteSettingsCell = holder as RemoteSettingsFragment.RemoteSettingsCell
            remoteSettingsCell.bindSelf(position)
        }

        override fun getItemCount(): Int {
            return if (remote == null) 0 else lightPanelList.size
        }

    }

    inner class RemoteSettingsCell(itemView: View): RecyclerView.ViewHolder(itemView){
        private val accessoryNameTextView: TextView = itemView.findViewById(R.id.accessoryNameTextView)
        private val checkmarkImageView: ImageView = itemView.findViewById(R.id.checkmarkImageView)
        /**
         * Updated on every bind, so the listener set once in init acts on the row the cell
         * currently shows.
         */
        var currentPosition: Int = 0
        init {
            itemView.setOnClickListener {
                val accessory = lightPanelList[currentPosition]
                // Only panels of the current home can be unpaired from here
                if(homeLightPanelList.contains(accessory) ) {
                    // Used in the dialog title when the remote has no name.
                    val remoteName = remote!!.name ?: "Jalnerel Remote"
                    // Taps on panels that aren't paired do nothing; pairing isn't offered here.
                    if (remote!!.isRemotePairedWithAccessory(accessory)) {
                        activity?.let {
                            AlertDialog.Builder(it)
                                .setTitle(String.format(getString(AppR.string.confirmRemoteUnpairingTitle), accessory.name, remoteName))
                                .setMessage(getString(AppR.string.confirmRemoteUnpairingDescription))
                                .setPositiveButton(getString(AppR.string.unpair)) { _, _ ->
                                    listener.get()?.requestRemoteUnpairFromAccessory(accessory)
                                    // Closes right after handing off the request, without waiting
                                    // for the host to finish unpairing.
                                    dismiss()
                                }
                                .setNegativeButton(getString(AppR.string.cancel)) { _, _ ->
                                }
                                .show()
                        }
                    }
                }else{
                    Log.d(TAG, "Accessory is not in home!")

                }


            }
        }

        fun bindSelf(position: Int){
            currentPosition = position
            val accessory = lightPanelList[position]
            // Panels outside the current home are shown dimmed
            if (!homeLightPanelList.contains(accessory)){
                accessoryNameTextView.alpha = 0.3f
                checkmarkImageView.alpha = 0.3f
            }else{
                accessoryNameTextView.alpha = 1f
                checkmarkImageView.alpha = 1f
            }
            accessoryNameTextView.text = accessory.name

            // Same pairing test as the click handler, so only checked rows respond to taps.
            if (remote!!.isRemotePairedWithAccessory(accessory)) {
                checkmarkImageView.visibility = View.VISIBLE
            } else {
                checkmarkImageView.visibility = View.GONE
            }
        }
    }

    /**
     * Implemented by the host activity; called only after the user confirms unpairing a panel of
     * the current home.
     */
    interface RemoteSettingsFragmentListener {
        fun requestRemoteUnpairFromAccessory (accessory: Accessory)
    }

}
