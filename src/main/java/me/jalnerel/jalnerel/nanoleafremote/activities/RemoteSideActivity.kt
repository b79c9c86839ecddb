/*
 * Shows one side of a remote together with the light panels paired to that remote, so the user can
 * rename the side and pick an animation per panel. onCreate loads the remote and side by the UUIDs
 * in the intent extras, keeps the current home's light panels that the remote is paired with, and
 * hands them to a RecyclerView whose first two rows are headers. Tapping a device row starts
 * RemoteAnimationsActivity for a result; on RESULT_OK, onActivityResult reloads the remote and
 * side and redraws the list. The header row renames the side through a TextInputDialog and saves
 * the new nickname by UUID.
 */
package me.jalnerel.jalnerel.nanoleafremote.activities

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import me.jalnerel.jalnerel.activities.ServiceBoundActivity
import me.jalnerel.jalnerel.customui.EmptyViewHolder
import me.jalnerel.jalnerel.dialogfragments.TextInputDialog
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Remote
import me.jalnerel.jalnerel.models.RemoteSide
import me.jalnerel.jalnerel.models.RemoteSideAction
import me.jalnerel.jalnerel.models.dao.HomeDAO
import me.jalnerel.jalnerel.nanoleafremote.R
import me.jalnerel.jalnerel.nanoleafremote.utils.RemoteSideHelper
import me.jalnerel.jalnerel.R as AppR

class RemoteSideActivity : ServiceBoundActivity(){
    private lateinit var recyclerView: RecyclerView
    /**
     * Null until onCreate loads it from the intent extras; the cells read it when they bind or are
     * clicked.
     */
    var remote : Remote? = null
    var remoteSide : RemoteSide? = null
    /**
     * Order here is the order of the device rows: row n+2 shows element n.
     */
    var lightPanels : MutableList<Accessory> = mutableListOf<Accessory>()

    companion object {
        const val TAG = "RemoteSideActivity"
        const val REMOTE_UUID_EXTRA = "REMOTE_UUID_EXTRA"
        const val REMOTE_SIDE_UUID_EXTRA = "REMOTE_SIDE_UUID_EXTRA"
        const val REMOTE_ACCESSORY_UUID_EXTRA = "REMOTE_ACCESSORY_UUID_EXTRA"

        // View types returned by getItemViewType and switched on in onCreateViewHolder.
        private const val REMOTE_SIDE_HEADER_CELL = 0
        private const val DEVICES_HEADER_CELL = 1
        private const val DEVICE_CELL = 2

        // Matched in onActivityResult to tell a return from RemoteAnimationsActivity.
        const val REMOTE_ANIMATION_REQUEST = 69
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_remote_side)
        recyclerView = findViewById(R.id.recyclerView)

        val accessories = HomeDAO.lightPanelsForCurrentHome()

        // With no extras nothing is loaded, lightPanels stays empty, and the list shows only the
        // two header rows.
        intent?.let{
            if (it.extras != null){
                val remoteUUID = it.getStringExtra(REMOTE_UUID_EXTRA)
                val remoteSideUUID = it.getStringExtra(REMOTE_SIDE_UUID_EXTRA)
                remote = Remote.getCopyFromUUID(remoteUUID)
                remoteSide = RemoteSideHelper.getCopyFromUUID(remoteSideUUID)
                // Finishes and returns before the adapter is set, so no cell ever binds against a
                // missing side.
                if (remote == null || remoteSide == null){
                    Log.e(TAG, "Could not find remote! Make sure $REMOTE_UUID_EXTRA is set")
                    setResult(RESULT_CANCELED)
                    finish()
                    return
                }

                // Keeps the order of the home's panel list and drops panels not paired with this
                // remote.
                for (acc in accessories){
                    if (remote?.isRemotePairedWithAccessory(acc) == true){
                        lightPanels.add(acc)
                    }
                }
            }
        }

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = RemoteSideRercyclerViewAdapter()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK && requestCode == REMOTE_ANIMATION_REQUEST){
            //refresh remote and remote side
            if (remote != null) {
                // Reloaded by UUID so the rows show what RemoteAnimationsActivity saved, not the
                // state held since onCreate.
                remote = Remote.getCopyFromUUID(remote!!.uuid!!)
            }
            if (remoteSide != null) {
                remoteSide = RemoteSideHelper.getCopyFromUUID(remoteSide!!.uuid!!)
            }
            //redraw
            recyclerView.adapter?.notifyDataSetChanged()
        }
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }


    private inner class RemoteSideRercyclerViewAdapter() : RecyclerView.Adapter<RecyclerView.ViewHolder>(){

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

            when (viewType) {
                REMOTE_SIDE_HEADER_CELL -> {
                    return RemoteSideHeaderCell(
                        LayoutInflater.from(parent.context).inflate(
                            R.layout.cell_remote_side_header, parent, false
                        )
                    )
                }
                DEVICES_HEADER_CELL -> {
                    return EmptyViewHolder(
                        LayoutInflater.from(parent.context).inflate(
                            R.layout.cell_remote_side_devices_header, parent, false
                        )
                    )
                }
                else -> {
                    return DeviceCell(
                        LayoutInflater.from(parent.context).inflate(
                            R.layout.cell_remote_side_device, parent, false
                        )
                    )
                }
            }
        }

        /**
         * Only device rows are bound here; the header row sets its text once, in its constructor.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // the two header rows come before the device rows
            when(holder) {
                is DeviceCell-> holder.bindSelf(position-2)
            }
        }

        override fun getItemCount(): Int {
            // For example, 3 paired panels give 5 rows: two headers plus three devices.
            return 2 + lightPanels.size
        }

        override fun getItemViewType(position: Int): Int {
            // Position 4 maps to DEVICE_CELL and is bound to lightPanels[2].
            return when(position){
                0-> REMOTE_SIDE_HEADER_CELL
                1-> DEVICES_HEADER_CELL
                else-> DEVICE_CELL
            }
        }

    }

    inner class DeviceCell(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val lightPanelNameText: TextView = itemView.findViewById<TextView>(R.id.lightPanelName)
        private val lightPanelAnimationText: TextView = itemView.findViewById<TextView>(R.id.lightPanelAnimationName)
        /**
         * Index into lightPanels, set on every bind, so a recycled holder's click opens the panel
         * it currently shows.
         */
        var mPosition: Int = 0

        init {
            itemView.setOnClickListener {
                val intent = Intent(this@RemoteSideActivity, RemoteAnimationsActivity::class.java)
                val accessoryPairingID = lightPanels[mPosition].accessoryPairingId
                // Carries the pairing ID and both UUIDs so the next activity can find the same
                // remote, side and panel.
                intent.putExtra("ACCESSORY_PAIRING_ID_EXTRA", accessoryPairingID)
                intent.putExtra(REMOTE_UUID_EXTRA, remote?.uuid)
                intent.putExtra(REMOTE_SIDE_UUID_EXTRA, remoteSide!!.uuid)
                startActivityForResult(intent, REMOTE_ANIMATION_REQUEST)
            }

        }

        fun bindSelf(position: Int){
            mPosition = position
            val accessory: Accessory = lightPanels[position]
            lightPanelNameText.text = accessory.name
            val action: RemoteSideAction? = remoteSide!!.remoteSideActionForAccessory(accessory)
            // A panel counts as unassigned when it has no action, when the action's animation name
            // is empty, or when the side itself is flagged unassigned.
            if (action != null){
                if (action.animationName!!.isNotEmpty() && !remoteSide!!.isUnassigned){
                    lightPanelAnimationText.text = action.animationName
                }else{
                    lightPanelAnimationText.setText(AppR.string.unassigned)
                }
            }else{
                lightPanelAnimationText.setText(AppR.string.unassigned)
            }
        }
    }

    inner class RemoteSideHeaderCell(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val remoteSideNameTextView: TextView = itemView.findViewById<TextView>(R.id.remoteSideNameTextView)

        init {
            // The nickname takes precedence, then the side's default name, and the generic name
            // string only when remoteSide is null.
            remoteSideNameTextView.text = when{
                remoteSide?.nickname != null -> remoteSide!!.nickname
                else -> remoteSide?.getDefaultName(this@RemoteSideActivity) ?: getString(AppR.string.name)
            }

            remoteSideNameTextView.setOnClickListener{
                val title = getString(AppR.string.rename)
                // The dialog starts with the current nickname, or blank when none is set.
                val placeholder = remoteSide?.nickname?: ""
                val callbacks = object: TextInputDialog.OnCompletionListener{
                    override fun onCancel() {}

                    override fun onComplete(text: String): Boolean {

                        // The label changes even when the side has no UUID, in which case nothing
                        // is saved.
                        remoteSideNameTextView.text = text
                        remoteSide?.let { rs ->
                            rs.uuid?.let {
                                RemoteSideHelper.changeNicknameAndSave(it , text)
                            }
                        }
                        return true
                    }
                }
                TextInputDialog(title, placeholder, callbacks).show(supportFragmentManager, TAG)
            }
        }
    }
}
