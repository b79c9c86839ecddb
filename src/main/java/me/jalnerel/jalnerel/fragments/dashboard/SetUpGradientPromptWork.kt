/*
 * Picks the one message the dashboard's bottom gradient prompt shows, in priority order: Thread
 * explore cards, then an eero network join offer, then an Essentials firmware update notice;
 * otherwise the prompt is hidden. Each choice combines stored preference flags with home,
 * accessory and Thread network data. The action and close handlers update a flag and then call the
 * fragment's setUpGradientPrompt again.
 */
package me.jalnerel.jalnerel.fragments.dashboard

import android.view.View

import androidx.core.content.ContextCompat

import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.customui.GradientPrompt
import me.jalnerel.jalnerel.models.User
import me.jalnerel.jalnerel.models.dao.AccessoryRealmFinder
import me.jalnerel.jalnerel.models.dao.HomeDAO
import me.jalnerel.jalnerel.models.dao.ThreadNetworkDAO
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers
import me.jalnerel.jalnerel.utilities.dashboard.FirmwareUpdatesActivity
import me.jalnerel.jalnerel.utilities.intentTo

class SetUpGradientPromptWork(private val fragment: NewDashboardFragment) {

    /**
     * userIsSignedIn is captured when the prompt is built, so the action handler does not see a
     * sign-in made later until the prompt is rebuilt.
     */
    suspend operator fun invoke() {
        val hasAtleastOneLPAccessory = HomeDAO.essentialsForCurrentHomeRealmResult().isNotEmpty()
        val hasAtleastOneEeroNetwork = ThreadNetworkDAO.getThreadNetworks().firstOrNull { it.isEeroNetwork } != null
        val userIsSignedIn = User.isUserLoggedIn

        // The Thread case wins when its prompt flag is set and at least
        // MINIMUM_NUM_OF_ACCESSORIES_ON_THREAD_NETWORK accessories sit on Thread networks. The
        // hide flag is stored before the prompt is rebuilt.
        if (SharedPreferenceHelpers.getShouldShowThreadPrompt(fragment.requireContext()) &&
            AccessoryRealmFinder.numberOfAccessoriesOnThreadNetworks() >= NewDashboardFragment.MINIMUM_NUM_OF_ACCESSORIES_ON_THREAD_NETWORK
        ) {
            SharedPreferenceHelpers.putHideThreadPrompt(fragment.requireContext())
            fragment.setUpGradientPrompt()
            fragment.showThreadExploreCards()
        } else if (SharedPreferenceHelpers.getHasEeroNetwork(fragment.requireContext()) && SharedPreferenceHelpers.getShouldShowEeroNetworkPrompt(fragment.requireContext())) {
            val eeroURL = fragment.eeroNetworkManager.checkEeroOnCloud()

            // Offer joining the eero network only when none is known yet on the cloud or locally
            if (eeroURL.isNullOrEmpty() && hasAtleastOneLPAccessory && !hasAtleastOneEeroNetwork) {
                // Example: the cloud returns no eero URL, the home has one Essentials accessory,
                // and no stored Thread network is an eero network, so the join offer is shown.
                val bottomPrompt = fragment.requireView().findViewById<GradientPrompt>(R.id.gradientPrompt)
                bottomPrompt.buildGradientPromptAttributes(
                    fragment.getString(R.string.eero_network_detected_title),
                    fragment.getString(R.string.eero_network_detected_description_text),
                    fragment.getString(R.string.join_network_button),
                    false,
                    ContextCompat.getColor(fragment.requireContext(), R.color.white),
                    ContextCompat.getColor(fragment.requireContext(), R.color.black)
                )
                fragment.requireView().findViewById<GradientPrompt>(R.id.gradientPrompt).setActionOnClickListener {
                    // Signed-in users get the eero dialog; others are asked to sign in to the
                    // cloud.
                    if (userIsSignedIn) fragment.promptEeroNetworkAlertDialog()
                    else Helpers.showCloudSignInDialog(fragment.requireContext())
                }
                fragment.requireView().findViewById<GradientPrompt>(R.id.gradientPrompt).setCloseOnClickListener {
                    SharedPreferenceHelpers.putShowEeroNetworkPrompt(fragment.requireContext(), false)
                    fragment.setUpGradientPrompt()
                }
            } else triggerOtherGradientPrompts()
        } else triggerOtherGradientPrompts()
    }

    private fun triggerOtherGradientPrompts() {
        // Shown only when its preference flag is set and an Essentials accessory has a firmware
        // update.
        if (SharedPreferenceHelpers.getShouldShowEssentialsUpdatePrompt(fragment.requireContext()) && AccessoryRealmFinder.hasFirmwareUpdatesForEssentials()) {
            val bottomPrompt = fragment.requireView().findViewById<GradientPrompt>(R.id.gradientPrompt)
            bottomPrompt.buildGradientPromptAttributes(
                fragment.getString(R.string.upgradeEssentials),
                fragment.getString(R.string.essentials_update_prompt_description),
                fragment.getString(R.string.learnMore),
                true,
                ContextCompat.getColor(fragment.requireContext(), R.color.transparent),
                ContextCompat.getColor(fragment.requireContext(), R.color.text_color_button_white_border_transparent)
            )
            fragment.requireView().findViewById<GradientPrompt>(R.id.gradientPrompt).setActionOnClickListener {
                // The update prompt is hidden before opening the firmware updates screen.
                SharedPreferenceHelpers.putHideEssentialsUpdatePrompt(fragment.requireContext())
                fragment.setUpGradientPrompt()
                fragment.startActivity(intentTo(FirmwareUpdatesActivity))
            }
            fragment.requireView().findViewById<GradientPrompt>(R.id.gradientPrompt).setCloseOnClickListener {
                SharedPreferenceHelpers.putHideEssentialsUpdatePrompt(fragment.requireContext())
                fragment.setUpGradientPrompt()
            }
        } else {
            // With nothing to show, the prompt takes up no layout space.
            val gradientPrompt = fragment.requireView().findViewById<GradientPrompt>(R.id.gradientPrompt)
            gradientPrompt.visibility = View.GONE
        }
    }

}
