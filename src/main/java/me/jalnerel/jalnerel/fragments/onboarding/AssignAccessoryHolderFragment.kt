/*
 * Hosts the accessory-assignment onboarding flow in a single child container, starting with
 * AssignAccessoryFragment and swapping in the home or room screen when asked. The child fragment
 * calls showAssignHomeScreen or showAssignRoomScreen. Each swap replaces the container's content
 * and is pushed onto the child back stack, so back navigation returns to the earlier screen.
 * currentPage is a plain string that both this class and its child overwrite to record which step
 * is showing.
 */
package me.jalnerel.jalnerel.fragments.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import kotlin.jvm.JvmStatic
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.customui.MainViewTabPager
import me.jalnerel.jalnerel.fragments.ServiceBoundFragment

class AssignAccessoryHolderFragment : ServiceBoundFragment() {

    private lateinit var rootView: ViewGroup
    private lateinit var frameLayout: FrameLayout
    private lateinit var viewPager: MainViewTabPager
    /**
     * Holds assign_accessory, assign_home, assign_room or choose_login_option, as set here and by
     * AssignAccessoryFragment.
     */
    var currentPage = "assign_accessory"

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_onboarding_assign_holder, container, false) as ViewGroup
        frameLayout = rootView.findViewById<View>(R.id.assignAccessoryContainer) as FrameLayout
        // The cast is to a non-null type, so this throws if there is no activity or its layout
        // lacks this view pager.
        viewPager = activity?.findViewById<View>(R.id.activity_onboarding_viewpager) as MainViewTabPager
        JalnerelLog.d("OnboardingActivity", " Holder starts")
        // The child manager restores its fragments after recreation, so adding only when the
        // container is empty keeps a single initial fragment.
        if (childFragmentManager.findFragmentById(R.id.assignAccessoryContainer) == null) {
            val fTrans = childFragmentManager.beginTransaction()
            fTrans.add(R.id.assignAccessoryContainer, AssignAccessoryFragment.newInstance(), ASSIGN_ACCESSORY_TAG)
            fTrans.commit()
        }
        return rootView
    }

    fun showAssignHomeScreen() {
        currentPage = "assign_home"
        val fTrans = childFragmentManager.beginTransaction()
        fTrans.replace(R.id.assignAccessoryContainer, OnboardingHomeFragment(), HOME_FRAGMENT_TAG)
        // The back-stack entry lets back pop the home screen and bring back the container's
        // previous fragment.
        fTrans.addToBackStack(HOME_FRAGMENT_TAG)
        fTrans.commit()
    }

    fun showAssignRoomScreen() {
        currentPage = "assign_room"
        val fTrans = childFragmentManager.beginTransaction()
        fTrans.replace(R.id.assignAccessoryContainer, OnboardingRoomsFragment(), ROOM_FRAGMENT_TAG)
        fTrans.addToBackStack(ROOM_FRAGMENT_TAG)
        fTrans.commit()
    }

    companion object {
        const val ASSIGN_ACCESSORY_TAG = "assignAccessoryTag"

        private const val TAG = "AccessoryHolderFrag"
        private const val ACCESSORY_UUID = "ACCESSORY_UUID"
        private const val HOME_FRAGMENT_TAG = "homeFragmentTag"
        private const val ROOM_FRAGMENT_TAG = "roomFragmentTag"

        @JvmStatic
        fun newInstance(isOnboarding: Boolean?, accessory: String?): AssignAccessoryHolderFragment {
            val fragment = AssignAccessoryHolderFragment()
            val args = Bundle()
            // Only the accessory string is stored in the arguments, under the ACCESSORY_UUID key.
            args.putString(ACCESSORY_UUID, accessory)
            fragment.arguments = args
            return fragment
        }
    }

}
