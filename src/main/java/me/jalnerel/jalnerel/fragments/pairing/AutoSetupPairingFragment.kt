/*
 * Shows a four-step progress trail for automatic pairing and advances it as the activity-scoped
 * AutoSetupViewModel posts pairingStatus codes. onViewCreated first resets the trail so only step
 * 1's text shows. onActivityCreated then fetches the view model and registers an observer that
 * sends each known code to a helper. The helpers mark step icons with green checkmarks or red
 * crosses, reveal the next step's text and rewrite the status line under the progress bar.
 * Timeout, long-running and disconnect codes are handled inline. The disconnect error text is
 * written at most once per instance, and codes that match no branch are ignored.
 */
package me.jalnerel.jalnerel.fragments.pairing

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.homekitclient.networking.HubConnectionService
import me.jalnerel.jalnerel.viewmodels.pairing.AutoSetupViewModel

class AutoSetupPairingFragment : Fragment() {
    companion object {
        const val TAG = "AutoSetupNFCFragment"

        fun newInstance (): AutoSetupPairingFragment {
            return AutoSetupPairingFragment()
        }
    }

    /**
     * Assigned in initViewModel before the observer is registered; it is read only inside that
     * observer, on the disconnect path.
     */
    private lateinit var vm: AutoSetupViewModel

    /**
     * Becomes true on the first DISCONNECTED code so that later disconnect codes do not overwrite
     * the first error text. Nothing in this class sets it back to false.
     */
    private var hasSetErrorMessage = false

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        JalnerelLog.d(TAG, "Updating View")
        return inflater.inflate(R.layout.fragment_auto_setup_pairing, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Called before super on every new view, so a recreated view starts from step 1 whatever
        // state the previous view reached.
        resetBreadcrumbTrail()
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // Runs after the view exists, which the observer registration needs because it binds to
        // viewLifecycleOwner.
        initViewModel()
        super.onActivityCreated(savedInstanceState)
    }

    private fun initViewModel() {
        vm = ViewModelProvider(requireActivity()).get(AutoSetupViewModel::class.java)

        // Pairing status codes: positive values are progress steps, negative values are failures
        vm.pairingStatus.observe(viewLifecycleOwner, object : androidx.lifecycle.Observer<Int> {
            override fun onChanged(integer: Int?) {
                // The parameter is nullable, and null matches no branch, so it is ignored like any
                // unknown code.
                when (integer) {
                   AutoSetupViewModel.DEVICE_NOT_CONFIGURED_FOUND -> {
                       showUnconfiguredDeviceFound()
                   }
                   AutoSetupViewModel.DEVICE_CONFIGURED -> {
                       showDeviceMatch()
                   }
                   // The same trail update as DEVICE_CONFIGURED, but passing true switches the
                   // status text and the title to the Wi-Fi-configured strings.
                   AutoSetupViewModel.DEVICE_CONFIGURED_CONTINUE -> {
                       showDeviceMatch(true)
                   }
                   AutoSetupViewModel.DEVICE_CONNECTED -> {
                       showConnectionEstablishedUI()
                   }
                   AutoSetupViewModel.DEVICE_NOT_CONFIGURED_NOT_FOUND -> {
                       showUnconfiguredDeviceNotFound()
                   }
                   // The trail icons are left as they are; INVISIBLE hides the progress bar but
                   // keeps its layout space, so the text does not shift.
                   AutoSetupViewModel.TIMEOUT -> {
                       requireView().findViewById<TextView>(R.id.deviceSearchText).setText(R.string.couldNotConnectTimeout)
                       val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar)
                       progressBar.visibility = View.INVISIBLE
                   }
                   // Only the text changes and the progress bar stays visible, so the screen still
                   // reads as an ongoing search.
                   AutoSetupViewModel.LONGTIME -> {
                       requireView().findViewById<TextView>(R.id.deviceSearchText).setText(R.string.couldNotConnectStillSearching)
                   }
                    AutoSetupViewModel.DISCONNECTED -> {
                        // A red cross goes on step 4 only if its icon is not already visible. This
                        // keeps a checkmark set by showConnectionEstablishedUI and skips the
                        // redraw on repeated disconnects.
                        if (requireView().findViewById<ImageView>(R.id.awacStep4Status).visibility != View.VISIBLE) {
                            requireView().findViewById<ImageView>(R.id.awacStep4Status).setImageResource(R.drawable.ic_close_black)
                            requireView().findViewById<ImageView>(R.id.awacStep4Status).setColorFilter(
                                    ContextCompat.getColor(requireActivity(), R.color.jalnerelBadgeRed),
                                    android.graphics.PorterDuff.Mode.SRC_IN
                            )
                            requireView().findViewById<ImageView>(R.id.awacStep4Status).visibility = View.VISIBLE
                        }
                        if (!hasSetErrorMessage) {
                            // Precondition: vm.message must be non-null whenever DISCONNECTED is
                            // posted, because the !! throws otherwise.
                            val errorMessage = HubConnectionService.getTlvErrorMessage(requireActivity(), vm.message!!)
                            requireView().findViewById<TextView>(R.id.deviceSearchText)?.let {
                                it.text = errorMessage
                            }
                            requireView().findViewById<ProgressBar>(R.id.progressBar)?.let {
                                it.visibility = View.INVISIBLE
                            }
                            hasSetErrorMessage = true
                        }
                    }
                }
            }
        })
    }

    /**
     * Marks step 1 done and reveals step 2's text. Step 2's icon is made INVISIBLE rather than
     * checked, so it holds its space while that step is still pending.
     */
    private fun showUnconfiguredDeviceFound() {
        requireView().findViewById<ImageView>(R.id.awacStep1Status)?.let {
            it.setImageResource(R.drawable.ic_checkmark)
        }
        requireView().findViewById<ImageView>(R.id.awacStep1Status)?.let {
            it.setColorFilter(
                    ContextCompat.getColor(requireActivity(), R.color.jalnerelGreen),
                    android.graphics.PorterDuff.Mode.SRC_IN
            )
        }
        requireView().findViewById<ImageView>(R.id.awacStep1Status)?.let {
            it.visibility = View.VISIBLE
        }
        requireView().findViewById<TextView>(R.id.awacStep2Text)?.let {
            it.visibility = View.VISIBLE
        }
        requireView().findViewById<ImageView>(R.id.awacStep2Status)?.let {
            it.visibility = View.INVISIBLE
        }
        requireView().findViewById<TextView>(R.id.deviceSearchText)?.let {
            it.setText(R.string.deviceFound)
        }
    }

    /**
     * Marks steps 1 to 3 done and reveals step 4's text without an icon. The step 4 icon is left
     * for showConnectionEstablishedUI or the DISCONNECTED branch to set.
     */
    private fun showDeviceMatch(fromWificonfig: Boolean = false) {
        requireView().findViewById<ImageView>(R.id.awacStep1Status)?.let {
            it.setImageResource(R.drawable.ic_checkmark)
        }
        requireView().findViewById<ImageView>(R.id.awacStep1Status)?.let {
            it.setColorFilter(
                    ContextCompat.getColor(requireActivity(), R.color.jalnerelGreen),
                    android.graphics.PorterDuff.Mode.SRC_IN
            )
        }
        requireView().findViewById<ImageView>(R.id.awacStep1Status)?.let {
            it.visibility = View.VISIBLE
        }
        requireView().findViewById<TextView>(R.id.awacStep2Text)?.let {
            it.visibility = View.VISIBLE
        }
        requireView().findViewById<ImageView>(R.id.awacStep2Status)?.let {
            it.setImageResource(R.drawable.ic_checkmark)
        }
        requireView().findViewById<ImageView>(R.id.awacStep2Status)?.let {
            it.setColorFilter(
                    ContextCompat.getColor(requireActivity(), R.color.jalnerelGreen),
                    android.graphics.PorterDuff.Mode.SRC_IN
            )
        }
        requireView().findViewById<ImageView>(R.id.awacStep2Status)?.let {
            it.visibility = View.VISIBLE
        }
        requireView().findViewById<TextView>(R.id.awacStep3Text)?.let {
            it.visibility = View.VISIBLE
        }
        requireView().findViewById<ImageView>(R.id.awacStep3Status)?.let {
            it.setImageResource(R.drawable.ic_checkmark)
        }
        requireView().findViewById<ImageView>(R.id.awacStep3Status)?.let {
            it.setColorFilter(
                    ContextCompat.getColor(requireActivity(), R.color.jalnerelGreen),
                    android.graphics.PorterDuff.Mode.SRC_IN
            )
        }
        requireView().findViewById<ImageView>(R.id.awacStep3Status)?.let {
            it.visibility = View.VISIBLE
        }
        requireView().findViewById<TextView>(R.id.awacStep4Text)?.let {
            it.visibility = View.VISIBLE
        }

        // Example: DEVICE_CONFIGURED arrives with false and shows deviceFound.
        // DEVICE_CONFIGURED_CONTINUE arrives with true and shows deviceWifiConfigured plus the
        // matching title.
        if (!fromWificonfig) {
            requireView().findViewById<TextView>(R.id.deviceSearchText)?.let {
                it.setText(R.string.deviceFound)
            }
        } else {
            requireView().findViewById<TextView>(R.id.deviceSearchText)?.let {
                it.setText(R.string.deviceWifiConfigured)
            }
            requireView().findViewById<TextView>(R.id.titleText).setText(R.string.deviceWifiConfiguredTitle)
        }
    }

    /**
     * Touches only step 4's icon and step 2's text, so it relies on an earlier showDeviceMatch for
     * steps 1 to 3. Trace for DEVICE_NOT_CONFIGURED_FOUND then DEVICE_CONNECTED: step 1 is
     * checked, step 2's text shows with its icon invisible, step 3 stays GONE, and step 4 gets a
     * checkmark while its text is still GONE.
     */
    private fun showConnectionEstablishedUI() {
        requireView().findViewById<ImageView>(R.id.awacStep4Status)?.let {
            it.setImageResource(R.drawable.ic_checkmark)
        }
        requireView().findViewById<ImageView>(R.id.awacStep4Status)?.let {
            it.setColorFilter(
                    ContextCompat.getColor(requireActivity(), R.color.jalnerelGreen),
                    android.graphics.PorterDuff.Mode.SRC_IN
            )
        }
        requireView().findViewById<ImageView>(R.id.awacStep4Status)?.let {
            it.visibility = View.VISIBLE
        }
        requireView().findViewById<TextView>(R.id.deviceSearchText)?.let {
            it.setText(R.string.autoSetupSuccess)
        }
        requireView().findViewById<TextView>(R.id.awacStep2Text)?.let {
            it.visibility = View.VISIBLE
        }
        requireView().findViewById<ProgressBar>(R.id.progressBar)?.let {
            it.visibility = View.INVISIBLE
        }
    }

    /**
     * Sets a red cross on step 1 and stops the progress bar; later steps keep the GONE state from
     * resetBreadcrumbTrail.
     */
    private fun showUnconfiguredDeviceNotFound() {
        requireView().findViewById<ImageView>(R.id.awacStep1Status)?.let {
            it.setImageResource(R.drawable.close_black_icon)
        }
        requireView().findViewById<ImageView>(R.id.awacStep1Status)?.let {
            it.setColorFilter(
                    ContextCompat.getColor(requireActivity(), R.color.jalnerelRed),
                    android.graphics.PorterDuff.Mode.SRC_IN
            )
        }
        requireView().findViewById<ImageView>(R.id.awacStep1Status)?.let {
            it.visibility = View.VISIBLE
        }
        requireView().findViewById<ProgressBar>(R.id.progressBar)?.let {
            it.visibility = View.INVISIBLE
        }
        requireView().findViewById<TextView>(R.id.deviceSearchText)?.let {
            it.setText(R.string.deviceNotFound)
        }
    }

    /**
     * Sets the starting state: the container is INVISIBLE, step 1's text is visible, and every
     * other step's text and icon is GONE. The helpers then reveal steps in order.
     */
    private fun resetBreadcrumbTrail() {
        requireView().findViewById<View>(R.id.breadcrumbContainer)?.let {
            it.visibility = View.INVISIBLE
        }
        requireView().findViewById<TextView>(R.id.awacStep1Text)?.let {
            it.visibility = View.VISIBLE
        }
        requireView().findViewById<ImageView>(R.id.awacStep1Status)?.let {
            it.visibility = View.GONE
        }
        requireView().findViewById<TextView>(R.id.awacStep2Text)?.let {
            it.visibility = View.GONE
        }
        requireView().findViewById<ImageView>(R.id.awacStep2Status)?.let {
            it.visibility = View.GONE
        }
        requireView().findViewById<TextView>(R.id.awacStep3Text)?.let {
            it.visibility = View.GONE
        }
        requireView().findViewById<ImageView>(R.id.awacStep3Status)?.let {
            it.visibility = View.GONE
        }
        requireView().findViewById<TextView>(R.id.awacStep4Text)?.let {
            it.visibility = View.GONE
        }
        requireView().findViewById<ImageView>(R.id.awacStep4Status)?.let {
            it.visibility = View.GONE
        }
    }
}
