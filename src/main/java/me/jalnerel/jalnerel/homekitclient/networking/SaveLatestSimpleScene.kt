/*
 * A stateless function object that saves every received SimpleScene as a new scene through
 * SimpleSceneDAO.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import me.jalnerel.jalnerel.models.SimpleScene
import me.jalnerel.jalnerel.models.dao.SimpleSceneDAO

internal object SaveLatestSimpleScene : (SimpleScene) -> Unit {
    override fun invoke(it: SimpleScene) {
        SimpleSceneDAO.saveNewScene(it)
    }
}
