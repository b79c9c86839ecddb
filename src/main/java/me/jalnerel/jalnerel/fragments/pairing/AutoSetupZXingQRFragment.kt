package me.jalnerel.jalnerel.fragments.pairing

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.viewmodels.pairing.AutoSetupViewModel

/**
 * QR step of the automatic setup. The text read from the device's setup code goes into
 * setupCodeInput; confirming hands it to the activity through the shared barcodeResult.
 */
class AutoSetupZXingQRFragment : Fragment() {
    companion object {
        const val TAG = "AutoSetupZXingQRFragment"

        fun newInstance(): AutoSetupZXingQRFragment {
            return AutoSetupZXingQRFragment()
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_auto_setup_qr, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val vm = ViewModelProvider(requireActivity()).get(AutoSetupViewModel::class.java)
        view.findViewById<View>(R.id.setupCodeButton).setOnClickListener {
            val code = view.findViewById<EditText>(R.id.setupCodeInput).text.toString().trim()
            if (code.isNotEmpty()) {
                vm.barcodeResult.value = code
            }
        }
    }
}
