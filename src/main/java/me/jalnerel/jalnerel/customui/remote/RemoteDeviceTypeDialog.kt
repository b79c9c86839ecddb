/*
 * Shows a full-screen dialog that lists the current home's accessories of five panel types and
 * opens the AddRemote screen for the one the user taps. The accessory list is read once when the
 * instance is built, and the init block filters it into accessoryPanels before show() can be
 * called. show() checks that filtered list and shows a toast instead of the dialog when it is
 * empty. The adapter reads accessoryPanels directly for its count and rows. Each row's click
 * passes a numeric device type to the next screen and then closes the dialog.
 */
package me.jalnerel.jalnerel.customui.remote

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.dao.AccessoryRealmFinder
import me.jalnerel.jalnerel.utilities.dashboard.AddRemote
import me.jalnerel.jalnerel.utilities.intentTo

/**
 * activityContext is kept only for the toast in show(), which runs before the fragment is attached
 * and so has no context of its own to use.
 */
class RemoteDeviceTypeDialog(private val activityContext: Context) : DialogFragment() {

    // The framework re-creates the dialog (a rotation, a restored process) through this; only
    // show() uses activityContext, the rest takes the fragment's own context.
    constructor() : this(JalnerelApplication.getContext().get()!!)

    private lateinit var adapter: DeviceTypeAdapter

    /**
     * Read when the instance is constructed, so accessories added afterwards do not appear until a
     * new dialog is created.
     */
    private var accessories: List<Accessory> = AccessoryRealmFinder.findAllCopyInCurrentHome()
    /**
     * Holds only the CANVAS, AURORA, ULP, ELEMENTS and RHYTHM accessories, in the order they
     * appear in accessories; adapter positions map one to one onto its indices.
     */
    private var accessoryPanels: ArrayList<Accessory> = ArrayList()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return Dialog(requireContext(), R.style.DialogTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_device_type, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        adapter = DeviceTypeAdapter()
        requireView().findViewById<RecyclerView>(R.id.deviceTypeList).layoutManager = LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.deviceTypeList).adapter = adapter

        requireView().findViewById<Button>(R.id.closeButton).setOnClickListener {
            dismiss()
        }

        super.onViewCreated(view, savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        // Sizing happens in onResume because the dialog's window exists by then; setting its
        // layout to the full display width and height, for example 1080 by 2340 pixels, makes the
        // dialog cover the whole screen.
        val displaymetrics = DisplayMetrics()
        activity?.windowManager?.defaultDisplay?.getMetrics(displaymetrics)

        val width = displaymetrics.widthPixels
        val height = displaymetrics.heightPixels

        dialog?.window!!.setLayout(width, height)
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // Checked before super.show so that no fragment transaction is committed when there is
        // nothing to pick; a home with only other accessory types gets the toast instead.
        if (accessoryPanels.isEmpty()) {
            Toast.makeText(activityContext, R.string.remoteNoDevicePaired, Toast.LENGTH_SHORT).show()
            return
        }
        super.show(manager, tag)
    }

    /**
     * Reads the accessory list (DB) and stores in Arrays
     */
    private fun initDeviceArray() {
        // Clearing first keeps a repeated call from adding the same accessories twice.
        accessoryPanels.clear()

        for (accessory in accessories) {
            when (accessory.accessoryType) {
                // Any other type, including a null accessoryType, falls to the else branch and is
                // skipped.
                Accessory.TYPE.CANVAS, Accessory.TYPE.AURORA, Accessory.TYPE.ULP, Accessory.TYPE.ELEMENTS, Accessory.TYPE.RHYTHM -> accessoryPanels.add(accessory)
                else -> continue
            }
        }
    }
    
    inner class DeviceTypeAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        inner class BorderedViewHolder(viewItem: View) : RecyclerView.ViewHolder(viewItem) {
            internal var accessoryName: TextView
            internal var content: TextView
            internal var image: ImageView

            init {
                accessoryName = viewItem.findViewById(R.id.accessoryName)
                content = viewItem.findViewById(R.id.itemName)
                image = viewItem.findViewById(R.id.accessoryImage)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, position: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.cell_bordered_simple_text_cell, parent, false)
            return BorderedViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val viewHolder = holder as BorderedViewHolder
            viewHolder.accessoryName.text = accessoryPanels[position].name
            // The enum name is a fallback subtitle; the when below replaces it with a localized
            // label for each of the five listed types.
            viewHolder.content.text = accessoryPanels[position].accessoryType?.name
            viewHolder.image.setImageResource(accessoryPanels[position].getImageRes())
            when(accessoryPanels[position].accessoryType) {
                Accessory.TYPE.CANVAS -> viewHolder.content.text = getString(R.string.canvas)
                Accessory.TYPE.AURORA, Accessory.TYPE.RHYTHM -> viewHolder.content.text = getString(R.string.lightPanels)
                Accessory.TYPE.ULP, Accessory.TYPE.ELEMENTS -> viewHolder.content.text = getString(R.string.shapesHexagons)
                else -> {}
            }

            // Read once per bind so the click listener uses the type of the row as it was bound.
            val accType = accessoryPanels[position].accessoryType
            holder.itemView.setOnClickListener {
                val intent = intentTo(AddRemote)
                // Maps the tapped type to the DeviceType extra: CANVAS gives 1, ULP or ELEMENTS
                // gives 2, and AURORA or RHYTHM falls to 0.
                val type:Int = when(accType) {
                    Accessory.TYPE.CANVAS -> 1
                    Accessory.TYPE.ULP, Accessory.TYPE.ELEMENTS -> 2
                    else -> 0
                }
                intent.putExtra("DeviceType", type)
                context?.startActivity(intent)
                dismiss()
            }
        }

        override fun getItemCount(): Int { return accessoryPanels.size }
    }

    /**
     * Placed after the property declarations because Kotlin runs initializers and init blocks in
     * source order, so accessories and accessoryPanels are already set when initDeviceArray fills
     * the list that show() checks.
     */
    init {
        initDeviceArray()
    }
}
