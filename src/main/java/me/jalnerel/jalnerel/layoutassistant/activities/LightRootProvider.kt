/*
 * Each invocation yields a new, empty Sceneform Node with no children.
 */
package me.jalnerel.jalnerel.layoutassistant.activities

import com.google.ar.sceneform.Node

private object LightRootProvider : () -> Node {
    override fun invoke() = Node()
}
