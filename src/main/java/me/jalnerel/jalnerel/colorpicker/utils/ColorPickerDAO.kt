/*
 * Creates or updates a BasicAnimation found by name, setting either its temperature or its color.
 * The work runs inside a transaction started by executeTransactionCoroutine on the default Realm
 * instance, which use closes afterwards.
 */
package me.jalnerel.jalnerel.colorpicker.utils

import io.realm.Realm
import kotlin.io.use
import me.jalnerel.jalnerel.executeTransactionCoroutine
import me.jalnerel.jalnerel.models.BasicAnimation

object ColorPickerDAO {
    suspend fun saveBasicAnimationForTemperature(name: String, temp: Float) {
        Realm.getDefaultInstance().use {
            it.executeTransactionCoroutine { realm ->
                var basicAnimation = realm.where(BasicAnimation::class.java)
                        .equalTo("name", name)
                        .findFirst()
                // A missing name yields a new object built from the name and temperature, while an
                // existing one keeps its identity and only gets the new temperature.
                basicAnimation = if (basicAnimation == null)
                    BasicAnimation(name, temp)
                else {
                    basicAnimation.setTemperature(temp)
                    basicAnimation
                }
                realm.copyToRealmOrUpdate(basicAnimation)
            }
        }

    }

    suspend fun saveBasicAnimationForColor(name: String, color: Int): String? {
        // This is assigned inside the transaction lambda, so null is returned unless that lambda
        // reaches the assignment.
        var uuid: String? = null

        Realm.getDefaultInstance().use {
            it.executeTransactionCoroutine { realm ->
                var basicAnimation = realm.where(BasicAnimation::class.java)
                        .equalTo("name", name)
                        .findFirst()
                basicAnimation = if (basicAnimation == null)
                    BasicAnimation(name, color)
                else {
                    basicAnimation.setColor(color)
                    basicAnimation
                }
                // The uuid is read from the object that copyToRealmOrUpdate returns.
                uuid = realm.copyToRealmOrUpdate(basicAnimation).uuid
            }
        }
        return uuid
    }
}
