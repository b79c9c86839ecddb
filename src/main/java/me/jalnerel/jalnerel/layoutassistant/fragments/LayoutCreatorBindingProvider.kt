/*
 * Binds FragmentLayoutCreatorBinding to a fragment's existing view; requireView throws if the
 * fragment has no view yet.
 */
package me.jalnerel.jalnerel.layoutassistant.fragments

import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding

import me.jalnerel.jalnerel.layoutassistant.databinding.FragmentLayoutCreatorBinding

class LayoutCreatorBindingProvider: (Fragment) -> ViewBinding {
    override fun invoke(fragment: Fragment): ViewBinding {
        return FragmentLayoutCreatorBinding.bind(fragment.requireView())
    }
}
