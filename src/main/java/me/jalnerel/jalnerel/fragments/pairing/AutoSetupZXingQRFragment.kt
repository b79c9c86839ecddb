package me.jalnerel.jalnerel.fragments.pairing

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.journeyapps.barcodescanner.DefaultDecoderFactory
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.activities.pairing.AccessoryAutoSetupActivity
import me.jalnerel.jalnerel.viewmodels.pairing.AutoSetupViewModel

/**
 * QR step of the automatic setup: the camera scans the device's setup code (QR codes only), and each code read is
 * handed to the activity once through the shared barcodeResult. The camera is asked for once the activity has its
 * location permission, so the two prompts don't meet.
 */
class AutoSetupZXingQRFragment : Fragment() {
    companion object {
        const val TAG = "AutoSetupZXingQRFragment"

        fun newInstance(): AutoSetupZXingQRFragment {
            return AutoSetupZXingQRFragment()
        }
    }

    private lateinit var barcodeScannerView: DecoratedBarcodeView
    private var lastScan: String? = null

    private val requestCameraPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (isGranted) {
                barcodeScannerView.resume()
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
        barcodeScannerView = view.findViewById(R.id.barcodeScannerView)
        barcodeScannerView.decoderFactory = DefaultDecoderFactory(listOf(BarcodeFormat.QR_CODE))
        // the camera reads the code frame after frame: each code goes on once
        barcodeScannerView.decodeContinuous { result ->
            if (result.text != lastScan) {
                lastScan = result.text
                vm.barcodeResult.value = result.text
            }
        }
        vm.locationPermission.observe(viewLifecycleOwner) {
            if (it == AccessoryAutoSetupActivity.WIFI_PERMISSION_GRANTED && !hasCameraPermission()) {
                requestCameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (hasCameraPermission()) {
            barcodeScannerView.resume()
        }
    }

    override fun onPause() {
        super.onPause()
        barcodeScannerView.pause()
    }

    private fun hasCameraPermission() =
        ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
}
