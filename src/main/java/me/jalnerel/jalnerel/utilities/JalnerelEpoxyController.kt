/*
 * Builds Epoxy controllers from lambdas tied to a fragment: each rebuild calls the lambda only
 * while the fragment's view exists, so a rebuild without a view yields no models; the second
 * variant also passes the view model's current state.
 */
package me.jalnerel.jalnerel.utilities

import androidx.fragment.app.Fragment
import com.airbnb.epoxy.EpoxyController
import com.airbnb.mvrx.MavericksState
import com.airbnb.mvrx.MavericksViewModel
import com.airbnb.mvrx.withState

fun Fragment.simpleController(buildModels: EpoxyController.() -> Unit) = JalnerelEpoxyController({ controller ->
    if (view != null) {
        controller.buildModels()
    }
})

fun <S : MavericksState, A : MavericksViewModel<S>> Fragment.simpleController(
    viewModel: A,
    buildModels: EpoxyController.(state: S) -> Unit
): JalnerelEpoxyController {
    return JalnerelEpoxyController { controller ->
        if (view != null) {
            // withState hands over the state synchronously at build time.
            withState(viewModel) { state ->
                controller.buildModels(state)
            }
        }
    }
}

/**
 * An EpoxyController whose models come from [buildModelsCallback].
 */
class JalnerelEpoxyController(private val buildModelsCallback: (EpoxyController) -> Unit) : EpoxyController() {
    override fun buildModels() {
        buildModelsCallback(this)
    }
}
