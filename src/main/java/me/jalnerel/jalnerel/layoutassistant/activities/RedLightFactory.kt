/*
 * Builds a new red point light at intensity 5000 on each invocation, usable as a no-argument
 * factory function.
 */
package me.jalnerel.jalnerel.layoutassistant.activities

import com.google.ar.sceneform.rendering.Color
import com.google.ar.sceneform.rendering.Light

private object RedLightFactory : Function0<Light> {
    override fun invoke() = Light.builder(Light.Type.POINT)
            .setColor(Color(android.graphics.Color.RED))
            .setIntensity(5000f)
            .build()
}
