package me.jalnerel.jalnerel.layoutassistant.activities

import androidx.activity.ComponentActivity
import androidx.viewbinding.ViewBinding
import by.kirich1409.viewbindingdelegate.internal.findRootView
import me.jalnerel.jalnerel.layoutassistant.databinding.ActivitySceneformArcoreBinding

/**
 * Looks up the activity's root view and binds it as ActivitySceneformArcoreBinding, returned as
 * plain ViewBinding.
 */
class SceneformArCoreBinder : (ComponentActivity) -> ViewBinding {

    override fun invoke(activity: ComponentActivity): ViewBinding {
        val rootView = activity.findRootView()
        return ActivitySceneformArcoreBinding.bind(rootView)
    }
}
