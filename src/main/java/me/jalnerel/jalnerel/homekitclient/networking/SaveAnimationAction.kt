package me.jalnerel.jalnerel.homekitclient.networking

import io.realm.Realm
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Animation
import me.jalnerel.jalnerel.models.dao.AnimationDAO

internal class SaveAnimationAction(private val accessory: Accessory,
                                  private val animation: Animation,
                                  private val callback: () -> Unit): () -> Unit {
    override fun invoke() {
        // Falls back to 100 when the characteristic or its value is absent.
        val brightness = (accessory.getCharacteristic("43", "8")?.value as Long?)?.toInt() ?: 100
        val uuid = accessory.uuid!!
        // A managed Realm object is copied into a detached one, and that Realm instance is closed
        // afterwards.
        val m = if(animation.isManaged)
            Realm.getDefaultInstance().use {
                it.copyFromRealm(animation)
            } else animation
        AnimationDAO.saveAnimation( brightness, m, uuid, callback)
    }
}
