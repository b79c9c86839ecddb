/*
 * Onboarding page where the user names the current home, either with the default name or through a
 * text dialog opened from the plus icon. It shares an activity-scoped view model with the other
 * pages, whose next and back flags it watches only while "assign_home" is the current page. Saving
 * renames the current home in a main-scope coroutine and then asks the parent holder for the room
 * screen without waiting for the save to finish.
 */
package me.jalnerel.jalnerel.fragments.onboarding

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.dialogfragments.TextInputDialog
import me.jalnerel.jalnerel.fragments.ServiceBoundFragment
import me.jalnerel.jalnerel.models.dao.HomeDAO
import me.jalnerel.jalnerel.viewmodels.onboarding.OnboardingViewModel

class OnboardingHomeFragment : ServiceBoundFragment(), CoroutineScope by MainScope() {

    private lateinit var vm: OnboardingViewModel
    private lateinit var rootView: ViewGroup
    private var addIcon: ImageView? = null
    private var namingErrorTextView: TextView? = null

    companion object {
        private const val TAG = "HomeFragment"
    }

    override fun onAttach(context: Context) {
        // Scoped to the activity, so the holder and other pages see the same flags and current
        // page.
        vm = ViewModelProvider(activity!!).get(OnboardingViewModel::class.java)
        // Clears both flags so a true left over from an earlier page is not delivered to these new
        // observers.
        vm.nextButtonPress.value = false
        vm.backButtonPress.value = false
        vm.nextButtonPress.observe(this, Observer {
            // Other pages share this flag, so the page check keeps one press from being handled
            // here as well.
            if (it == true && vm.currentPage.value == "assign_home") {
                saveHome(context.getString(R.string.home))
            }
        })
        vm.backButtonPress.observe(this, Observer {
            if (it == true && vm.currentPage.value == "assign_home") {
                (parentFragment as? AssignAccessoryHolderFragment)?.currentPage = "assign_accessory"
            }
        })
        super.onAttach(context)
    }

    override fun onResume() {
        // Skips the page update if the view model was never obtained.
        if (::vm.isInitialized) {
            vm.currentPage.value = "assign_home"
            (parentFragment as? AssignAccessoryHolderFragment)?.currentPage = "assign_home"
        }

        super.onResume()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = inflater.inflate(R.layout.fragment_onboarding_home, container, false).apply {
        this@OnboardingHomeFragment.rootView = this as ViewGroup
        namingErrorTextView = rootView.findViewById<View>(R.id.onboarding_home_assign_naming_errorTextView) as TextView
        addIcon = rootView.findViewById<View>(R.id.plusIcon) as ImageView
        addIcon?.setOnClickListener {
            val currentName = getString(R.string.addHome)
            val placeholder = getString(R.string.home)
            val listener = object: TextInputDialog.OnCompletionListener {
                override fun onComplete(text: String): Boolean {
                    // Strips leading and trailing characters up to and including the space, so "
                    // Home\n" becomes "Home".
                    val processedText = text.trim { it <= ' ' }
                    // The default home name passes even when it is not unique; any other name must
                    // be unique.
                    return if (HomeDAO.isHomeNameUnique(processedText) || processedText == getString(R.string.home)) {
                        saveHome(processedText)
                        true
                    } else {
                        // On a rejected name, the error text is shown and false goes back to the
                        // dialog.
                        namingErrorTextView?.visibility = View.VISIBLE
                        false
                    }
                }
                override fun onCancel() {}
            }
            TextInputDialog(currentName, placeholder, listener)
                .show(activity!!.supportFragmentManager, TAG)
        }
    }

    private fun saveHome(homeName: String) {
        launch {
            HomeDAO.changeNameAndSave(HomeDAO.currentHomeID(), homeName)
        }

        (parentFragment as? AssignAccessoryHolderFragment)?.showAssignRoomScreen()
    }

    override fun onDestroyView() {
        // Cancels the main scope's coroutines, so any save still pending when the view goes away is dropped.
        coroutineContext.cancelChildren()
        super.onDestroyView()
    }

    override fun onStop() {
        super.onStop()
        // Hides any keyboard left open by the naming dialog when the page stops.
        hideKeyboard()
    }

    private fun hideKeyboard() {
        val imm = (activity?.getSystemService(Context.INPUT_METHOD_SERVICE)) as InputMethodManager?
        imm?.apply {
            // Only hides the keyboard if an editor is currently taking input.
            if (isAcceptingText) {
                this.hideSoftInputFromWindow(rootView.windowToken, 0)
            }
        }
    }
}
