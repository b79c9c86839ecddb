/*
 * Handles a click on any button of the eero network dialog, since `which` is not checked. It first
 * turns the eero prompt preference off and rebuilds the bottom prompt. Then, on the IO dispatcher,
 * it fetches an OAuth URL and starts the eero login screen for a result under the fragment's eero
 * login request code.
 */
package me.jalnerel.jalnerel.fragments.dashboard

import android.content.DialogInterface
import android.content.Intent

import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import me.jalnerel.jalnerel.activities.EeroLoginActivity
import me.jalnerel.jalnerel.models.User
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers

class EeroPromptClickListener(val fragment: NewDashboardFragment) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        SharedPreferenceHelpers.putShowEeroNetworkPrompt(fragment.requireContext(), false)
        fragment.setUpGradientPrompt()

        fragment.lifecycleScope.launch(Dispatchers.IO) {
            // Without a current user, no URL is fetched and no login screen is started.
            User.currentUser ?: return@launch
            val eeroOauthUrl = fragment.eeroNetworkManager.getEeroUrl()

            val intent = Intent(
                fragment.requireContext(),
                EeroLoginActivity::class.java
            )
            intent.putExtra("EERO_LOGIN_URL", eeroOauthUrl)
            fragment.startActivityForResult(intent, NewDashboardFragment.EERO_LOGIN_REQUEST_CODE)
        }
    }
}
