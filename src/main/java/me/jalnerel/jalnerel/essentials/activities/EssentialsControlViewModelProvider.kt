/*
 * Resolves an EssentialsControlViewModel on demand by passing the stored qualifier, state
 * supplier, owner supplier and parameters to getViewModel, with the class given explicitly.
 */
package me.jalnerel.jalnerel.essentials.activities

import android.os.Bundle
import androidx.activity.ComponentActivity
import me.jalnerel.jalnerel.essentials.viewmodels.EssentialsControlViewModel
import org.koin.androidx.viewmodel.ViewModelOwner
import me.jalnerel.jalnerel.getViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

internal class EssentialsControlViewModelProvider(
    private val activity: ComponentActivity,
    private val qualifier: Qualifier?,
    private val state: Function0<Bundle>?,
    private val owner: Function0<ViewModelOwner>,
    private val parameters: Function0<ParametersHolder>?
) : Function0<EssentialsControlViewModel> {
    /**
     * The nullable qualifier, state and parameters pass through unchanged, and no result is kept,
     * so each call resolves again.
     */
    override fun invoke(): EssentialsControlViewModel {
        return activity.getViewModel(qualifier, state, owner, EssentialsControlViewModel::class, parameters)
    }
}
