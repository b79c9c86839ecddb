/*
 * Builds the activity's view binding from the first child of its content frame, so it must run
 * after the layout is set as the content view.
 */
package me.jalnerel.jalnerel.layoutassistant.activities

import androidx.activity.ComponentActivity
import androidx.viewbinding.ViewBinding
import android.view.ViewGroup
import me.jalnerel.jalnerel.layoutassistant.databinding.ActivitySceneformArcoreBinding

class SceneformArCoreBinder : (ComponentActivity) -> ViewBinding {

    override fun invoke(activity: ComponentActivity): ViewBinding {
        // android.R.id.content is the frame holding the view set with setContentView, so child 0
        // is that layout's root.
        val rootView = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
        return ActivitySceneformArcoreBinding.bind(rootView)
    }
}
