/*
 * Wraps a deferred lookup of the ColorPickerViewModel as a zero-argument function, so it can be
 * passed wherever a () -> ViewModel factory is expected. Each call forwards the stored qualifier,
 * state, owner and parameter providers to getViewModel.
 */
package me.jalnerel.jalnerel.essentials.activities

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModel
import me.jalnerel.jalnerel.colorpicker.viewmodels.ColorPickerViewModel
import org.koin.androidx.viewmodel.ViewModelOwner
import me.jalnerel.jalnerel.getViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

private class EssentialsControlActivityColorPickerViewModel(
    private val activity: ComponentActivity,
    private val qualifier: Qualifier?,
    private val state: (() -> Bundle)?,
    private val owner: () -> ViewModelOwner,
    private val parameters: (() -> ParametersHolder)?
): () -> ViewModel {
    /**
     * The provider lambdas are handed on without being invoked here.
     */
    override fun invoke() = activity.getViewModel(
        qualifier,
        state,
        owner,
        ColorPickerViewModel::class,
        parameters
    )
}
