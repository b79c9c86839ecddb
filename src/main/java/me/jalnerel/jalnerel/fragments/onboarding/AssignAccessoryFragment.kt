/*
 * Shows the assign-accessory onboarding step inside AssignAccessoryHolderFragment and reports
 * which page is current to both the activity-scoped OnboardingViewModel and the holder. onAttach
 * gets the view model, onResume corrects the reported page from the stored onboarding progress,
 * and onCreateView wires the continue button to the holder's navigation. When onboarding is
 * already marked finished, the button is clicked in code, so the holder moves to the room screen
 * without the user pressing it.
 */
package me.jalnerel.jalnerel.fragments.onboarding

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers
import me.jalnerel.jalnerel.viewmodels.onboarding.OnboardingViewModel

class AssignAccessoryFragment : Fragment() {

    private lateinit var rootView: ViewGroup
    private lateinit var continueButton: Button
    private lateinit var vm: OnboardingViewModel

    override fun onAttach(context: Context) {
        // Activity scope makes this the same view model instance that other fragments in the
        // onboarding activity get.
        vm = ViewModelProvider(this.activity!!).get(OnboardingViewModel::class.java)
        vm.currentPage.value = "assign_accessory"
        (parentFragment as AssignAccessoryHolderFragment?)?.currentPage = "assign_accessory"
        super.onAttach(context)
    }

    override fun onResume() {
        // A null context gives -1, which takes the status != 0 branch, so only a stored progress
        // of exactly 0 reports choose_login_option.
        val status = context?.let { SharedPreferenceHelpers.getOnboradingProgress(it) } ?: -1
        if (::vm.isInitialized) {
            if (status != 0) {
                vm.currentPage.value = "assign_accessory"
                (parentFragment as AssignAccessoryHolderFragment?)?.currentPage = "assign_accessory"
            } else {
                vm.currentPage.value = "choose_login_option"
                (parentFragment as AssignAccessoryHolderFragment?)?.currentPage = "choose_login_option"
            }
        }
        super.onResume()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_onboarding_assign_accessory, container, false) as ViewGroup
        continueButton = rootView.findViewById<View>(R.id.continueButton) as Button
        // Get started button listener
        continueButton.setOnClickListener {
            try{
                val onboarding = parentFragment as AssignAccessoryHolderFragment
                // Negating a xor with true gives back the finished flag unchanged: finished true
                // leads to the room screen, and false leads to the home screen.
                val isEveryManOnboarding = !SharedPreferenceHelpers.getFinishedOnboarding(activity!!.applicationContext).xor(true)

                if (isEveryManOnboarding) {
                    onboarding.showAssignRoomScreen()
                } else {
                    onboarding.showAssignHomeScreen()
                }

            } catch(e: ClassCastException) {
                JalnerelLog.e(TAG, "Parent was not right class: ${e.message}")
            }
        }
        // This runs while the view is being created, so a finished onboarding skips straight to
        // the room screen through the click handler above.
        if(SharedPreferenceHelpers.getFinishedOnboarding(activity!!.applicationContext)){
            continueButton.performClick()
        }
        return rootView
    }

    companion object {
        private val TAG = "OnboardingWelcomeFrag"

        /**
         * The arguments bundle is left empty; nothing in this class reads from it.
         */
        fun newInstance(): AssignAccessoryFragment {
            val fragment = AssignAccessoryFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

}
