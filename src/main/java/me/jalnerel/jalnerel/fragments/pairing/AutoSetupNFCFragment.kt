/*
 * Runs the NFC tap step of automatic setup. It inflates a layout, then on view creation observes
 * nfcStatus on the activity-scoped AutoSetupViewModel; on the missing-payload code it swaps the
 * title and description for error text and hides the tap illustration. The product type given at
 * construction picks a day or night illustration for two product groups, and for light strips it
 * also replaces the description. Other fragments of the same activity get the same view model
 * instance, so they share this status.
 */
package me.jalnerel.jalnerel.fragments.pairing

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.viewmodels.pairing.AutoSetupViewModel

/**
 * A null product, or any type outside the two groups checked in onViewCreated, leaves the layout's
 * default image and description in place.
 */
class AutoSetupNFCFragment (val product: Accessory.TYPE? = null) : Fragment() {
    companion object {
        const val TAG = "AutoSetupNFCFragment"
        fun newInstance (product: Accessory.TYPE?): AutoSetupNFCFragment {
            return AutoSetupNFCFragment(product)
        }

        /**
         * This is the only nfcStatus value the observer acts on; null or any other code leaves the
         * view unchanged.
         */
        const val NFC_PAYLOAD_MISSING = -1
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_auto_setup_nfc, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The provider is scoped to the activity, so this returns the instance the rest of the
        // setup flow posts to, not a fragment-private one.
        val vm = ViewModelProvider(requireActivity()).get(AutoSetupViewModel::class.java)
        // Bound to viewLifecycleOwner, so updates arrive only while this view is started and the
        // observer is dropped when the view is destroyed.
        vm.nfcStatus.observe(viewLifecycleOwner, object: Observer<Int> {
            override fun onChanged(integer: Int?) {
                if (integer != null && integer == NFC_PAYLOAD_MISSING) {
                    val titleText: TextView = requireView().findViewById(R.id.titleText)

                    titleText.text = getString(R.string.calibrationError)

                    val descriptionText: TextView = requireView().findViewById(R.id.descriptionText)
                    descriptionText.text = getString(R.string.nfcMissingPayloadError)

                    // GONE rather than INVISIBLE, so the error text takes up the space the
                    // illustration used.
                    requireView().findViewById<ImageView>(R.id.nfc_tap_instruction_image).visibility = View.GONE
                }
            }
        })

        // The two type checks below are separate ifs over disjoint sets of types, so at most one
        // of them runs.
        if (product == Accessory.TYPE.ULP || product == Accessory.TYPE.ELEMENTS) {
            // The activity is needed only to ask Helpers.isNightMode which drawable variant to
            // load.
            activity?.let {
                requireView().findViewById<ImageView>(R.id.nfc_tap_instruction_image).setImageDrawable(
                        resources.getDrawable(
                                if (Helpers.isNightMode(it)) {
                                    R.drawable.ic_shapes_nfc_pairing_night
                                } else {
                                    R.drawable.ic_shapes_nfc_pairing
                                }
                        )
                )
            }
        }

        if (product == Accessory.TYPE.LIGHT_STRIPS || product == Accessory.TYPE.SECRETLABS_LIGHT_STRIPS) {
            activity?.let {
                requireView().findViewById<ImageView>(R.id.nfc_tap_instruction_image).setImageDrawable(
                        resources.getDrawable(
                                if (Helpers.isNightMode(it)) {
                                    R.drawable.ic_lightstrip_nfc_pairing_night
                                } else {
                                    R.drawable.ic_lightstrip_nfc_pairing
                                }
                        )
                )
                // LiveData delivers values only once the view lifecycle is started, which comes
                // after this method. So if a missing-payload status is already set, the observer's
                // error description replaces this one, not the other way round.
                requireView().findViewById<TextView>(R.id.descriptionText).text = getString(R.string.lightstrip_nfcDescription)
            }

        }
    }

}
