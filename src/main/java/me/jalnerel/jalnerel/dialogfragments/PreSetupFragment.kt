/*
 * Shows a dialog card that takes one accessory type from a setup information page to a choice of
 * pairing methods, then starts the matching pairing or assembly activity. newInstance stores the
 * product type, the window width and height, and a setup-guide flag in the arguments. onCreateView
 * reads the type, wires every click target and tailors the info page, and onResume sizes the
 * window. proceedToPairingFlow replaces the info groups with the pairing options, either when
 * setupGuide is tapped or at once in onViewCreated when the flag is false. A broadcast receiver
 * keeps the NFC option in step with the adapter, and an OK result for request code 52 is handed to
 * the host activity, which is then finished.
 */
package me.jalnerel.jalnerel.dialogfragments

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.nfc.NfcAdapter
import android.nfc.NfcManager
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.activities.A19AssemblyActivity
import me.jalnerel.jalnerel.activities.CanvasAssemblyActivity
import me.jalnerel.jalnerel.activities.ElementsAssemblyActivity
import me.jalnerel.jalnerel.activities.HexagonAssemblyActivity
import me.jalnerel.jalnerel.activities.LightStripAssemblyActivity
import me.jalnerel.jalnerel.activities.pairing.AccessoryAutoSetupActivity
import me.jalnerel.jalnerel.activities.pairing.AddAccessoryActivity
import me.jalnerel.jalnerel.models.Accessory

/**
 * The only state the fragment holds is product plus its arguments bundle. The handlers that need
 * the setup-guide flag or the dimensions read them from arguments each time they run, and every
 * view is found by id in the one inflated layout.
 */
class PreSetupFragment : DialogFragment() {

    /**
     * Assigned in onCreateView before any listener can fire. The option clicks, the ClickableSpan,
     * setupGuide, proceedToPairingFlow and both launchers branch on it, and because it is
     * lateinit, reading it earlier would throw.
     */
    private lateinit var product: Accessory.TYPE

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // With the two-argument inflate, a non-null container is attached to and returned. When
        // container is null, the inflated layout root itself is returned and cast to ViewGroup.
        val ret = inflater.inflate(R.layout.fragment_pre_setup_card, container) as ViewGroup

        // With no arguments the type falls back to INCOMPATIBLE_DEVICE, which matches no branch
        // below. The info page then stays as inflated, and options one and two log an empty
        // parameter map. If arguments exist but lack PRODUCT_BUNDLE_TAG, the cast of null to this
        // non-null type throws.
        product = if (arguments != null) arguments?.getSerializable(PRODUCT_BUNDLE_TAG) as Accessory.TYPE else Accessory.TYPE.INCOMPATIBLE_DEVICE

        ret.findViewById<ImageView>(R.id.preSetupCross)?.setOnClickListener { dismiss() }

        // Option one is the QR auto-pairing path. It logs start_pairing_device with a
        // product-dependent pairing_type, then opens AccessoryAutoSetupActivity with "qr".
        ret.findViewById<ViewGroup>(R.id.canvas_pairing_option_one_group)?.setOnClickListener {

            val eventParams = HashMap<String, Any>()

            // Only CANVAS, ULP and ELEMENTS add a pairing_type. Any other product that shows this
            // option, such as LINES or A19, sends the event with no parameters.
            when (product) {
                Accessory.TYPE.CANVAS -> {
                    eventParams["pairing_type"] = 21
                }
                Accessory.TYPE.ULP, Accessory.TYPE.ELEMENTS -> {
                    eventParams["pairing_type"] = 25
                }
                else -> {
                }
            }

            // The event is sent before the launch, so every tap is counted however the pairing
            // screen later ends.
            JalnerelApplication.mLoggingInstance.sendFirebaseEvent(
                eventParams,
                "DEVICES",
                "start_pairing_device"
            )

            startAutoPairing("qr")
        }

        // Option two is the NFC auto-pairing path. While the adapter is off, showNFCDisabled makes
        // this group unclickable, so taps never reach this listener.
        ret.findViewById<ViewGroup>(R.id.canvas_pairing_option_two_group)?.setOnClickListener {

            val eventParams = HashMap<String, Any>()

            // Same split as option one, with different pairing_type values; products outside these
            // branches log an empty map.
            when (product) {
                Accessory.TYPE.CANVAS -> {
                    eventParams["pairing_type"] = 31
                }
                Accessory.TYPE.ULP, Accessory.TYPE.ELEMENTS -> {
                    eventParams["pairing_type"] = 35
                }
                else -> {
                }
            }

            JalnerelApplication.mLoggingInstance.sendFirebaseEvent(
                    eventParams,
                    "DEVICES",
                    "start_pairing_device"
            )
            startAutoPairing("nfc")
        }

        // Option three is manual pairing. Unlike the two auto-pairing options, it logs the same
        // pairing_type whatever the product is.
        ret.findViewById<ViewGroup>(R.id.canvas_pairing_option_three_group)?.setOnClickListener {

            val eventParams = HashMap<String, Any>()
            eventParams["pairing_type"] = 11

            JalnerelApplication.mLoggingInstance.sendFirebaseEvent(
                eventParams,
                "DEVICES",
                "start_pairing_device"
            )
            startManualPairing()
        }

        // Tailors the info page before it is shown. LINES swaps the first and third info groups
        // for its own group. ULP and ELEMENTS share one control-unit image, while CANVAS and
        // AURORA each get their own. The light strip, A19 and last strip types hide all three
        // generic groups and show the two essentials groups with their own picture.
        when (product) {
            Accessory.TYPE.LINES -> {
                ret.findViewById<LinearLayout>(R.id.pre_setup_info_one_group)?.visibility = View.GONE
                ret.findViewById<LinearLayout>(R.id.pre_setup_info_three_group)?.visibility = View.GONE
                ret.findViewById<LinearLayout>(R.id.lines_pre_setup_info_one_group)?.visibility = View.VISIBLE
            }
            Accessory.TYPE.ULP, Accessory.TYPE.ELEMENTS -> {
                ret.findViewById<ImageView>(R.id.controlUnit)?.setImageResource(R.drawable.hexagon_pre_setup)
            }
            Accessory.TYPE.CANVAS -> {
                ret.findViewById<ImageView>(R.id.controlUnit)?.setImageResource(R.drawable.controller_ready)
            }
            Accessory.TYPE.AURORA -> {
                ret.findViewById<ImageView>(R.id.controlUnit)?.setImageResource(R.drawable.lp_ready)
                // A colour with zero alpha, applied with the default SRC_ATOP mode, leaves the
                // drawable's own colours showing unchanged.
                ret.findViewById<ImageView>(R.id.controlUnit)?.setColorFilter(Color.argb(0,255,255,255))
            }
            // proceedToPairingFlow hides the two essentials groups shown here again when this
            // product moves on to the pairing options.
            Accessory.TYPE.LIGHT_STRIPS->{
                ret.findViewById<LinearLayout>(R.id.pre_setup_info_one_group)?.visibility = View.GONE
                ret.findViewById<LinearLayout>(R.id.pre_setup_info_three_group)?.visibility = View.GONE
                ret.findViewById<LinearLayout>(R.id.pre_setup_info_two_group)?.visibility = View.GONE
                ret.findViewById<LinearLayout>(R.id.essentials_pre_setup_info_one_group)?.visibility = View.VISIBLE
                ret.findViewById<LinearLayout>(R.id.essentials_pre_setup_info_two_group)?.visibility = View.VISIBLE
                ret.findViewById<ImageView>(R.id.essentials_pre_setup_image)?.setImageResource(R.drawable.light_strips)
            }
            Accessory.TYPE.A19->{
                ret.findViewById<LinearLayout>(R.id.pre_setup_info_one_group)?.visibility = View.GONE
                ret.findViewById<LinearLayout>(R.id.pre_setup_info_three_group)?.visibility = View.GONE
                ret.findViewById<LinearLayout>(R.id.pre_setup_info_two_group)?.visibility = View.GONE
                ret.findViewById<LinearLayout>(R.id.essentials_pre_setup_info_one_group)?.visibility = View.VISIBLE
                ret.findViewById<LinearLayout>(R.id.essentials_pre_setup_info_two_group)?.visibility = View.VISIBLE
                ret.findViewById<ImageView>(R.id.essentials_pre_setup_image)?.setImageResource(R.drawable.a19_bulb)
            }
            Accessory.TYPE.SECRETLABS_LIGHT_STRIPS->{
                ret.findViewById<LinearLayout>(R.id.pre_setup_info_one_group)?.visibility = View.GONE
                ret.findViewById<LinearLayout>(R.id.pre_setup_info_three_group)?.visibility = View.GONE
                ret.findViewById<LinearLayout>(R.id.pre_setup_info_two_group)?.visibility = View.GONE
                ret.findViewById<LinearLayout>(R.id.essentials_pre_setup_info_one_group)?.visibility = View.VISIBLE
                ret.findViewById<LinearLayout>(R.id.essentials_pre_setup_info_two_group)?.visibility = View.VISIBLE
                ret.findViewById<ImageView>(R.id.essentials_pre_setup_image)?.setImageResource(R.drawable.ic_secretlab_magrgb)
            }
            else -> {
            }
        }

        // The third detail line gets a tappable span over the R.string.resetting text, which opens
        // a support article chosen by product.
        val spannableString = SpannableString(
            getString(
                R.string.preSetupDetailThree

            )
        )
        // If the resetting text is absent, indexOf returns -1 and setSpan throws
        // IndexOutOfBoundsException for the negative start. That exception is caught below, so the
        // line is still shown, only without a link.
        try {
            val clickableSpan = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    // Only AURORA, CANVAS, ULP and ELEMENTS open a page, and the last three share
                    // one article. For any other product the span is still drawn as a link, but
                    // tapping it does nothing.
                    when (product) {
                        Accessory.TYPE.AURORA -> {
                            startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://support.example/articles/1001")
                                )
                            )
                        }
                        Accessory.TYPE.CANVAS -> {
                            startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://support.example/articles/1002")
                                )
                            )
                        }
                        Accessory.TYPE.ULP, Accessory.TYPE.ELEMENTS -> {
                            startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://support.example/articles/1002")
                                )
                            )
                        }
                        else -> {
                        }
                    }
                }
            }
            // The span covers the first occurrence only. For example, a resetting string 9
            // characters long found at index 30 gives start 30 and end 39, covering characters 30
            // through 38.
            spannableString.setSpan(
                    clickableSpan,
                    spannableString.indexOf(getString(R.string.resetting)),
                    spannableString.indexOf(getString(R.string.resetting)) + getString(R.string.resetting).length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

        } catch (e: IndexOutOfBoundsException) {
            // The link text is missing from the translated string; show it without a link
        }

        // LinkMovementMethod is what routes taps to the span's onClick; without it the link would
        // render but never fire. There is no safe call here, so the layout must contain
        // preSetupDetailThree.
        ret.findViewById<TextView>(R.id.preSetupDetailThree).also {
            it.text = spannableString
            it.movementMethod = LinkMovementMethod.getInstance()
        }

        // setupGuide, which greenButton also triggers, works in two stages. While the description
        // group is visible, a tap moves to the pairing options and hides the link. Once the
        // description group is gone, a tap opens the product's assembly guide, but only if
        // SHOW_SETUP_GUIDE is true. requireView works here because the listener only runs after
        // onCreateView has returned.
        ret.findViewById<TextView>(R.id.setupGuide)?.setOnClickListener {
            val pairingOptionGroup = requireView().findViewById<LinearLayout>(R.id.pre_setup_description_group)

            if (pairingOptionGroup.visibility == View.VISIBLE) {
                proceedToPairingFlow()
                // INVISIBLE, unlike GONE, keeps the link's space in the layout, so the surrounding
                // views do not shift.
                it.visibility = View.INVISIBLE
            } else if (arguments?.getBoolean(SHOW_SETUP_GUIDE) == true) {
                // Each guide is started from the host activity with request code 52, the same code
                // the pairing launches use. The last strip type only logs an event and opens no
                // guide.
                when (product) {
                    Accessory.TYPE.CANVAS -> {
                        JalnerelApplication.mLoggingInstance.sendFirebaseEvent("DEVICES", "DEVICES_canvas_setup_guide")
                        val intent = Intent(activity, CanvasAssemblyActivity::class.java)
                        activity?.startActivityForResult(intent, 52)
                    }
                    Accessory.TYPE.ULP -> {
                        JalnerelApplication.mLoggingInstance.sendFirebaseEvent("DEVICES", "DEVICES_ulp_setup_guide")
                        val intent = Intent(activity, HexagonAssemblyActivity::class.java)
                        activity?.startActivityForResult(intent, 52)
                    }
                    Accessory.TYPE.ELEMENTS -> {
                        JalnerelApplication.mLoggingInstance.sendFirebaseEvent("DEVICES", "DEVICES_elements_setup_guide")
                        val intent = Intent(activity, ElementsAssemblyActivity::class.java)
                        activity?.startActivityForResult(intent, 52)
                    }
                    Accessory.TYPE.LIGHT_STRIPS -> {
                        JalnerelApplication.mLoggingInstance.sendFirebaseEvent("DEVICES", "DEVICES_light_strip_setup_guide")
                        val intent = Intent(activity, LightStripAssemblyActivity::class.java)
                        activity?.startActivityForResult(intent, 52)
                    }
                    Accessory.TYPE.A19 -> {
                        JalnerelApplication.mLoggingInstance.sendFirebaseEvent("DEVICES", "DEVICES_a19_setup_guide")
                        val intent = Intent(activity, A19AssemblyActivity::class.java)
                        activity?.startActivityForResult(intent, 52)
                    }
                    Accessory.TYPE.SECRETLABS_LIGHT_STRIPS -> {
                        JalnerelApplication.mLoggingInstance.sendFirebaseEvent("DEVICES", "DEVICES_secretlabs_light_strip_setup_guide")
                    }
                    else -> {
                    }
                }
            }
        }

        // The green button (Continue on the info page, Setup guide on the pairing options) does as the link does.
        ret.findViewById<Button>(R.id.greenButton)?.setOnClickListener { ret.findViewById<TextView>(R.id.setupGuide)?.callOnClick() }

        // Returns the root from the inflate call above, with all listeners attached and the
        // product-specific layout applied.
        return ret
    }

    /**
     * Runs after onCreateView, so requireView succeeds here, and both steps below need the views
     * and product already set.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Only a bundle whose flag reads false skips the info page, and a bundle without the key
        // also reads false. With no arguments, null == false is false, so the info page stays. For
        // AURORA, proceedToPairingFlow starts manual pairing at once instead of switching the
        // layout.
        if (arguments?.getBoolean(SHOW_SETUP_GUIDE) == false) {
            proceedToPairingFlow()
            // Hides greenButton and its divider line, because with the flag false the setup-guide
            // action has no guide to open.
            requireView().findViewById<Button>(R.id.greenButton).visibility = View.GONE
            requireView().findViewById<View>(R.id.bottomLine).visibility = View.GONE
        }

        // Checks the adapter once at creation, and later changes arrive through mReceiver.
        // defaultAdapter is null on devices without NFC, and that case is shown the same as NFC
        // being off.
        val manager = context?.getSystemService(AppCompatActivity.NFC_SERVICE) as NfcManager
        val adapter = manager.defaultAdapter
        if (adapter != null && adapter.isEnabled) {
            showNFCEnabled()
        } else {
            showNFCDisabled()
        }
    }


    /**
     * Listens only for adapter state broadcasts, which mReceiver turns into showNFCEnabled or
     * showNFCDisabled. The registration is removed in onDestroyView.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        context.registerReceiver(mReceiver, IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED))
    }


    /**
     * Unregisters the receiver added in onAttach, so its handlers stop reaching for views of the
     * destroyed layout.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        context?.unregisterReceiver(mReceiver)
    }


    /**
     * Makes the dialog background transparent and sizes the window
     * to the dimensions passed in the arguments.
     */
    override fun onResume() {
        // Runs on every resume, so the size is applied again each time the dialog returns to the
        // foreground. The !! requires DIMENSIONS_BUNDLE_TAG, which newInstance always sets. Index
        // 0 is the width and index 1 the height, so newInstance(type, 900, 1200) leads to
        // setLayout(900, 1200).
        super.onResume()
        dialog?.apply {
            if (window != null) {
                window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                window?.setLayout(arguments?.getIntArray(DIMENSIONS_BUNDLE_TAG)!![0], arguments?.getIntArray(DIMENSIONS_BUNDLE_TAG)!![1])
            }
        }
    }

    /**
     * Shows the not-found label, hides the NFC icon and makes option two unclickable. Setting
     * isClickable after setOnClickListener is what stops taps from starting NFC pairing.
     */
    private fun showNFCDisabled() {
        requireView().findViewById<TextView>(R.id.canvas_pairing_option_two_not_found)?.visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.canvas_pairing_option_nfc_icon)?.visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.canvas_pairing_option_two_group)?.isClickable = false
    }

    /**
     * The exact inverse of showNFCDisabled. Setting isClickable back to true restores the taps
     * that the disabled state blocked.
     */
    private fun showNFCEnabled() {
        requireView().findViewById<TextView>(R.id.canvas_pairing_option_two_not_found)?.visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.canvas_pairing_option_nfc_icon)?.visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.canvas_pairing_option_two_group)?.isClickable = true
    }

    /**
     * Only the fully off and fully on states change the UI, and transitional states leave it as it
     * is. A missing state extra defaults to STATE_OFF, so it shows as disabled.
     */
    private val mReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == NfcAdapter.ACTION_ADAPTER_STATE_CHANGED) {
                when (intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF)) {
                    NfcAdapter.STATE_OFF -> {
                        showNFCDisabled()
                    }
                    NfcAdapter.STATE_ON -> {
                        showNFCEnabled()
                    }
                }
            }
        }
    }


    /**
     * Passes the product and the method string ("qr" or "nfc") to AccessoryAutoSetupActivity. The
     * activity is started from the host with request code 52, so the context must be an
     * AppCompatActivity or the cast throws.
     */
    private fun startAutoPairing(pairingType: String) {
        val intent = Intent(context, AccessoryAutoSetupActivity::class.java)
        intent.putExtra("ACCESSORY_TYPE", product)
        intent.putExtra("PAIRING_TYPE", pairingType)
        (context as AppCompatActivity).startActivityForResult(intent, 52)
    }

    /**
     * Manual pairing carries only the product and uses the same request code 52 and the same
     * host-activity cast as startAutoPairing.
     */
    private fun startManualPairing() {
        val intent = Intent(context, AddAccessoryActivity::class.java)
        intent.putExtra("ACCESSORY_TYPE", product)
        (context as AppCompatActivity).startActivityForResult(intent, 52)
    }

    /**
     * For most products, switches the card to the pairing-options page. It sets the product title,
     * shows the pairing header, hides the description and info groups, shows the option groups,
     * and turns greenButton into an untinted setup-guide button. Hiding
     * pre_setup_description_group is what makes the next setupGuide tap open the assembly guide
     * instead of calling this method again.
     */
    private fun proceedToPairingFlow() {
        when (product) {
            Accessory.TYPE.CANVAS -> {

                requireView().findViewById<TextView>(R.id.productName)?.text = getString(R.string.canvasName)
                requireView().findViewById<TextView>(R.id.pairing)?.visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.pre_setup_description_group)?.visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.pre_setup_info_one_group)?.visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.pre_setup_info_two_group)?.visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.pre_setup_info_three_group)?.visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.canvas_pairing_option_one_group)?.visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.canvas_pairing_option_two_group)?.visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.canvas_pairing_option_three_group)?.visibility = View.VISIBLE
                requireView().findViewById<Button>(R.id.greenButton)?.text = getString(R.string.setupGuide)
                // A null tint list removes the button tint, so the background drawable shows in
                // its own colours.
                requireView().findViewById<Button>(R.id.greenButton)?.backgroundTintList = null

                val intent = Intent(context, AddAccessoryActivity::class.java)
                intent.putExtra("ACCESSORY_TYPE", product)
            }
            Accessory.TYPE.ULP -> {

                requireView().findViewById<TextView>(R.id.productName)?.text = getString(R.string.shapes)
                requireView().findViewById<TextView>(R.id.pairing)?.visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.pre_setup_description_group)?.visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.pre_setup_info_one_group)?.visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.pre_setup_info_two_group)?.visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.pre_setup_info_three_group)?.visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.canvas_pairing_option_one_group)?.visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.canvas_pairing_option_two_group)?.visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.canvas_pairing_option_three_group)?.visibility = View.VISIBLE
                requireView().findViewById<Button>(R.id.greenButton)?.text = getString(R.string.setupGuide)
                requireView().findViewById<Button>(R.id.greenButton)?.backgroundTintList = null
                val intent = Intent(context, AddAccessoryActivity::class.java)
                intent.putExtra("ACCESSORY_TYPE", product)

            }
            Accessory.TYPE.ELEMENTS -> {

                requireView().findViewById<TextView>(R.id.productName)?.text = getString(R.string.elements)
                requireView().findViewById<TextView>(R.id.pairing)?.visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.pre_setup_description_group)?.visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.pre_setup_info_one_group)?.visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.pre_setup_info_two_group)?.visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.pre_setup_info_three_group)?.visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.canvas_pairing_option_one_group)?.visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.canvas_pairing_option_two_group)?.visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.canvas_pairing_option_three_group)?.visibility = View.VISIBLE
                requireView().findViewById<Button>(R.id.greenButton)?.text = getString(R.string.setupGuide)
                requireView().findViewById<Button>(R.id.greenButton)?.backgroundTintList = null
                val intent = Intent(context, AddAccessoryActivity::class.java)
                intent.putExtra("ACCESSORY_TYPE", product)
            }
            // AURORA skips the options page. It logs its own pairing_type and starts manual
            // pairing straight away, leaving the layout and the description group as they were.
            Accessory.TYPE.AURORA -> {
                val intent = Intent(context, AddAccessoryActivity::class.java)

                val eventParams = HashMap<String, Any>()
                eventParams["pairing_type"] = 12

                JalnerelApplication.mLoggingInstance.sendFirebaseEvent(
                    eventParams,
                    "DEVICES",
                    "start_pairing_device"
                )
                intent.putExtra("ACCESSORY_TYPE", product)
                (context as AppCompatActivity).startActivityForResult(intent, 52)
            }
            // LINES also hides its own info group, which onCreateView made visible in place of the
            // generic ones.
            Accessory.TYPE.LINES -> {

                requireView().findViewById<TextView>(R.id.productName)?.text = getString(R.string.lines)
                requireView().findViewById<TextView>(R.id.pairing)?.visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.pre_setup_description_group)?.visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.pre_setup_info_one_group)?.visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.pre_setup_info_two_group)?.visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.pre_setup_info_three_group)?.visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.lines_pre_setup_info_one_group)?.visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.canvas_pairing_option_one_group)?.visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.canvas_pairing_option_two_group)?.visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.canvas_pairing_option_three_group)?.visibility = View.VISIBLE
                requireView().findViewById<Button>(R.id.greenButton)?.text = getString(R.string.setupGuide)
                requireView().findViewById<Button>(R.id.greenButton)?.backgroundTintList = null
                val intent = Intent(context, AddAccessoryActivity::class.java)
                intent.putExtra("ACCESSORY_TYPE", product)
            }
            // Hides the two essentials groups that onCreateView showed for this product, then
            // offers all three pairing options.
            Accessory.TYPE.LIGHT_STRIPS->{

                requireView().findViewById<TextView>(R.id.productName)?.text = getString(R.string.light_strip)
                requireView().findViewById<TextView>(R.id.pairing)?.visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.pre_setup_description_group)?.visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.pre_setup_info_one_group)?.visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.pre_setup_info_two_group)?.visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.pre_setup_info_three_group)?.visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.essentials_pre_setup_info_one_group)?.visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.essentials_pre_setup_info_two_group)?.visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.canvas_pairing_option_one_group)?.visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.canvas_pairing_option_two_group)?.visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.canvas_pairing_option_three_group)?.visibility = View.VISIBLE
                requireView().findViewById<Button>(R.id.greenButton)?.text = getString(R.string.setupGuide)
                requireView().findViewById<Button>(R.id.greenButton)?.backgroundTintList = null
                val intent = Intent(context, AddAccessoryActivity::class.java)
                intent.putExtra("ACCESSORY_TYPE", product)


            }
            // Same as the light strip layout, except that option two stays GONE, so A19 offers
            // only QR and manual pairing whatever the NFC state.
            Accessory.TYPE.A19->{

                requireView().findViewById<TextView>(R.id.productName)?.text = getString(R.string.A19)
                requireView().findViewById<TextView>(R.id.pairing)?.visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.pre_setup_description_group)?.visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.pre_setup_info_one_group)?.visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.pre_setup_info_two_group)?.visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.pre_setup_info_three_group)?.visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.essentials_pre_setup_info_one_group)?.visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.essentials_pre_setup_info_two_group)?.visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.canvas_pairing_option_one_group)?.visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.canvas_pairing_option_two_group)?.visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.canvas_pairing_option_three_group)?.visibility = View.VISIBLE
                requireView().findViewById<Button>(R.id.greenButton)?.text = getString(R.string.setupGuide)
                requireView().findViewById<Button>(R.id.greenButton)?.backgroundTintList = null
                val intent = Intent(context, AddAccessoryActivity::class.java)
                intent.putExtra("ACCESSORY_TYPE", product)
            }
            // Same as the light strip layout, with all three pairing options shown and this
            // product's own title.
            Accessory.TYPE.SECRETLABS_LIGHT_STRIPS->{

                requireView().findViewById<TextView>(R.id.productName)?.text = getString(R.string.magrgb)
                requireView().findViewById<TextView>(R.id.pairing)?.visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.pre_setup_description_group)?.visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.pre_setup_info_one_group)?.visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.pre_setup_info_two_group)?.visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.pre_setup_info_three_group)?.visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.essentials_pre_setup_info_one_group)?.visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.essentials_pre_setup_info_two_group)?.visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.canvas_pairing_option_one_group)?.visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.canvas_pairing_option_two_group)?.visibility = View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.canvas_pairing_option_three_group)?.visibility = View.VISIBLE
                requireView().findViewById<Button>(R.id.greenButton)?.text = getString(R.string.setupGuide)
                requireView().findViewById<Button>(R.id.greenButton)?.backgroundTintList = null
                val intent = Intent(context, AddAccessoryActivity::class.java)
                intent.putExtra("ACCESSORY_TYPE", product)
            }
            else -> {
            }
        }
    }

    /**
     * Acts only on request code 52 with RESULT_OK; any other code or result goes no further than
     * the super call.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 52 && resultCode == Activity.RESULT_OK) {
            // Pairing finished: pass the accessory UUID back and close the host activity as well
            val returnIntent = Intent().apply {
                if (data != null) {
                    // If data carries no extras, getString yields null, and the returned intent
                    // still holds the key with a null value.
                    putExtra("ACCESSORY_UUID_TAG", data.extras?.getString("ACCESSORY_UUID_TAG"))
                }
            }
            activity?.setResult(Activity.RESULT_OK, returnIntent)
            activity?.finish()
        }
    }

    /**
     * Argument keys shared by newInstance, onCreateView, onViewCreated, onResume and the
     * setupGuide handler.
     */
    companion object {

        private const val PRODUCT_BUNDLE_TAG = "PRODUCT_BUNDLE_TAG"
        private const val DIMENSIONS_BUNDLE_TAG = "DIMENSIONS_BUNDLE_TAG"
        private const val SHOW_SETUP_GUIDE = "SHOW_SETUP_GUIDE"

        @JvmStatic
        fun newInstance(product: Accessory.TYPE, width: Int, height: Int, setup: Boolean = true) =
            PreSetupFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(PRODUCT_BUNDLE_TAG, product)
                    putIntArray(DIMENSIONS_BUNDLE_TAG, intArrayOf(width, height))
                    putBoolean(SHOW_SETUP_GUIDE, setup)
                }
            }
    }

}
