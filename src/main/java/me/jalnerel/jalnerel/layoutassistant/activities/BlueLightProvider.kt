/*
 * Supplies a new Sceneform point light, colored blue at intensity 5000, each time this private
 * object is invoked.
 */
package me.jalnerel.jalnerel.layoutassistant.activities

import com.google.ar.sceneform.rendering.Color
import com.google.ar.sceneform.rendering.Light

private object BlueLightProvider : () -> Light {
    override fun invoke() = Light
        .builder(Light.Type.POINT)
        .setColor(Color(android.graphics.Color.BLUE))
        .setIntensity(5_000F)
        .build()
}
