/*
 * Supplies a ColorPickerViewModel on demand through Koin. Calling the object resolves the view
 * model for the stored activity, qualifier, saved state, owner and parameters.
 */
package me.jalnerel.jalnerel.colorpicker.activities

import android.os.Bundle
import androidx.activity.ComponentActivity
import me.jalnerel.jalnerel.colorpicker.viewmodels.ColorPickerViewModel
import org.koin.androidx.viewmodel.ViewModelOwner
import me.jalnerel.jalnerel.getViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * As a function type it can be passed wherever a () -> ColorPickerViewModel factory is expected,
 * such as inside a lazy initialiser.
 */
class BasicSceneCreatorActivityColorPickerViewModelProvider(
    private val activity: ComponentActivity,
    private val qualifier: Qualifier?,
    private val state: (() -> Bundle)?,
    private val owner: () -> ViewModelOwner,
    private val parameters: (() -> ParametersHolder)?
) : () -> ColorPickerViewModel {

    override fun invoke(): ColorPickerViewModel {
        return activity.getViewModel(qualifier, state, owner, ColorPickerViewModel::class, parameters)
    }
}
