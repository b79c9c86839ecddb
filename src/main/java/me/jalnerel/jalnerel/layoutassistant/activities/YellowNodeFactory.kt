/*
 * Supplies a fresh, empty Sceneform node on every call, with no setup.
 */
package me.jalnerel.jalnerel.layoutassistant.activities

import com.google.ar.sceneform.Node

private object YellowNodeFactory : Function0<Node> {
    override fun invoke() = Node()
}
