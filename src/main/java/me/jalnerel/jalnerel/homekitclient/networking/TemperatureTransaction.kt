package me.jalnerel.jalnerel.homekitclient.networking

import io.realm.Realm

internal class TemperatureTransaction(private val listener: TemperatureWriteListener): Realm.Transaction {
    override fun execute(realm: Realm) {
        // Both characteristic updates run inside one Realm transaction, so they commit together.
        listener.temperatureCharacteristic?.value = listener.temp.element.toLong()
        // set the string value to "*Temperature*"
        listener.accessory.getCharacteristic("A18E6901-CFA1-4D37-A10F-0071CEEEEEBD",
                "A18E6902-CFA1-4D37-A10F-0071CEEEEEBD")?.stringValue = "*Temperature*"
    }
}
