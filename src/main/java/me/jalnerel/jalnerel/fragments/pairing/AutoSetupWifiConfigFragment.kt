/*
 * Inflates fragment_auto_setup_nfc, the same layout AutoSetupNFCFragment uses, and does nothing
 * more. No view model is read and no text or image is changed, so the layout's defaults show.
 */
package me.jalnerel.jalnerel.fragments.pairing

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import me.jalnerel.jalnerel.R

class AutoSetupWifiConfigFragment : Fragment() {
    companion object {
        const val TAG = "AutoSetupNFCFragment"

        /**
         * Takes no product argument, unlike the NFC fragment's factory, so there is no
         * product-specific illustration.
         */
        fun newInstance (): AutoSetupWifiConfigFragment {
            return AutoSetupWifiConfigFragment()
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_auto_setup_nfc, container, false)
    }
}
