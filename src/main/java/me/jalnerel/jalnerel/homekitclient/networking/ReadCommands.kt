/*
 * Declares the read side of a client for accessories: each operation fetches a value or group of
 * values from an Accessory and reports it asynchronously. Most reads come as a pair. A
 * two-argument default method forwards to a three-argument abstract method with a null failure
 * handler, so implementers write only the three-argument form. Results arrive as a Characteristic,
 * a decoded value, or a bare completion signal, and errors arrive as a FAILURE_REASON passed to
 * the optional failure callback. A few reads are suspend functions that return their value
 * directly.
 */
package me.jalnerel.jalnerel.homekitclient.networking

import java.io.IOException

import me.jalnerel.jalnerel.Constants.FAILURE_REASON
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Characteristic
import me.jalnerel.jalnerel.models.SimpleScene
import me.jalnerel.jalnerel.models.ThreadNetwork

/**
 * Implementations must supply every abstract member. The default methods need no override, since
 * they only forward with a null failure handler.
 */
interface ReadCommands {
    /**
     * A call with just an accessory and a callback resolves here rather than to the
     * three-parameter overload, because Kotlin prefers the candidate that fills no parameter from
     * a default; both paths end in the same abstract method.
     */
    fun readTemp(accessory: Accessory?, callback: ((temp: Long) -> Unit)? = null) {
        readTemp(accessory, callback, null)
    }
    /**
     * The accessory is nullable here, so an implementation has to cope with a null target; the
     * result reaches the callback as a Long.
     */
    fun readTemp(accessory: Accessory?, callback: ((temp: Long) -> Unit)?, failure: ((FAILURE_REASON) -> Unit)? = null)
    fun readHSVT(accessory: Accessory?, callback: ((hsvt: FloatArray) -> Unit)? = null) {
        readHSVT(accessory, callback, null)
    }
    /**
     * The result is a FloatArray whose length and layout this declaration does not fix, so callers
     * should not assume a size from the signature alone.
     */
    fun readHSVT(accessory: Accessory?, callback: ((hsvt: FloatArray) -> Unit)?, failure: ((FAILURE_REASON) -> Unit)? = null)
    /**
     * Unlike the temperature and HSVT reads, this one takes a non-null Accessory, so null checks
     * fall to the caller.
     */
    fun readOnOff(accessory: Accessory, callback: ((Characteristic) -> Unit)? = null) {
        readOnOff(accessory, callback, null)
    }
    fun readOnOff(accessory: Accessory, callback: ((Characteristic) -> Unit)?, failure: ((FAILURE_REASON) -> Unit)? = null)
    fun readPlaylistPlaying(accessory: Accessory, callback: ((Characteristic) -> Unit)? = null) {
        readPlaylistPlaying(accessory, callback, null)
    }
    fun readPlaylistPlaying(accessory: Accessory, callback: ((Characteristic) -> Unit)?, failure: ((FAILURE_REASON) -> Unit)? = null)
    fun readBrightness(accessory: Accessory, callback: ((Characteristic) -> Unit)? = null) {
        readBrightness(accessory, callback, null)
    }
    fun readBrightness(accessory: Accessory, callback: ((Characteristic) -> Unit)?, failure: ((FAILURE_REASON) -> Unit)? = null)
    fun readFirmwareVersion(accessory: Accessory, callback: ((Characteristic) -> Unit)? = null) {
        readFirmwareVersion(accessory, callback, null)
    }
    fun readFirmwareVersion(accessory: Accessory, callback: ((Characteristic) -> Unit)?, failure: ((FAILURE_REASON) -> Unit)? = null)
    fun readNextFirmwareVersion(accessory: Accessory, callback: ((Characteristic) -> Unit)? = null) {
        readNextFirmwareVersion(accessory, callback, null)
    }
    fun readNextFirmwareVersion(accessory: Accessory, callback: ((Characteristic) -> Unit)?, failure: ((FAILURE_REASON) -> Unit)? = null)
    fun readUpdateAvailable(accessory: Accessory, callback: ((Characteristic) -> Unit)? = null) {
        readUpdateAvailable(accessory, callback, null)
    }
    fun readUpdateAvailable(accessory: Accessory, callback: ((Characteristic) -> Unit)?, failure: ((FAILURE_REASON) -> Unit)? = null)
    /**
     * Both Thread reads take a required callback whose ThreadNetwork parameter is nullable, so a
     * successful call can still hand over no value and callers must null-check it.
     */
    fun readThreadNetworkCredentials(accessory: Accessory, callback: (ThreadNetwork?) -> Unit, failure: ((FAILURE_REASON) -> Unit)? = null)
    fun readThreadNetwork(accessory: Accessory, callback: (ThreadNetwork?) -> Unit, failure: ((FAILURE_REASON) -> Unit)? = null)
    /**
     * The suspending form returns a Boolean directly; what true and false mean is left to the
     * implementation.
     */
    suspend fun readThreadRole(accessory: Accessory): Boolean
    /**
     * The callback form passes no value, so it only signals completion; callers that want a value
     * in hand use the suspending overload above.
     */
    fun readThreadRole(accessory: Accessory, callback: () -> Unit, failure: ((FAILURE_REASON) -> Unit)? = null)
    fun readLongLat(accessory: Accessory?, callback: ((Characteristic) -> Unit)? = null) {
        readLongLat(accessory, callback, null)
    }
    fun readLongLat(accessory: Accessory?, callback: ((Characteristic) -> Unit)?, failure: ((FAILURE_REASON) -> Unit)? = null)
    fun readLayoutData(accessory: Accessory, callback: ((Characteristic) -> Unit)? = null) {
        readLayoutData(accessory, callback, null)
    }
    fun readLayoutData(accessory: Accessory, callback: ((Characteristic) -> Unit)?, failure: ((FAILURE_REASON) -> Unit)? = null)
    fun readOrientation(accessory: Accessory, callback: ((Characteristic) -> Unit)? = null) {
        readOrientation(accessory, callback, null)
    }
    fun readOrientation(accessory: Accessory, callback: ((Characteristic) -> Unit)?, failure: ((FAILURE_REASON) -> Unit)? = null)
    fun readCommandInterface(accessory: Accessory, callback: ((Characteristic) -> Unit)? = null) {
        readCommandInterface(accessory, callback, null)
    }
    fun readCommandInterface(accessory: Accessory, callback: ((Characteristic) -> Unit)?, failure: ((FAILURE_REASON) -> Unit)? = null)
    fun readHardwareVersion(accessory: Accessory, callback: ((Characteristic) -> Unit)? = null) {
        readHardwareVersion(accessory, callback, null)
    }
    fun readHardwareVersion(accessory: Accessory, callback: ((Characteristic) -> Unit)?, failure: ((FAILURE_REASON) -> Unit)? = null)
    fun readTimezone(accessory: Accessory?, callback: ((Characteristic) -> Unit)? = null) {
        readTimezone(accessory, callback, null)
    }
    fun readTimezone(accessory: Accessory?, callback: ((Characteristic) -> Unit)?, failure: ((FAILURE_REASON) -> Unit)? = null)
    fun readAutoCCTConfig(accessory: Accessory?, callback: ((Characteristic) -> Unit)? = null) {
        readAutoCCTConfig(accessory, callback, null)
    }
    fun readAutoCCTConfig(accessory: Accessory?, callback: ((Characteristic) -> Unit)?, failure: ((FAILURE_REASON) -> Unit)? = null)
    /**
     * AutoCCT status, like the three display reads below, is reduced to a Boolean before the
     * callback instead of being handed over as a raw Characteristic.
     */
    fun readAutoCCTStatus(accessory: Accessory?, callback: ((Boolean) -> Unit)? = null) {
        readAutoCCTStatus(accessory, callback, null)
    }
    fun readAutoCCTStatus(accessory: Accessory?, callback: ((Boolean) -> Unit)?, failure: ((FAILURE_REASON) -> Unit)? = null)
    /**
     * These three reads have no two-argument default method, but a two-argument call still
     * compiles because failure defaults to null here.
     */
    fun readAutoCCTDisplayed(accessory: Accessory, callback: ((Boolean) -> Unit)?, failure: ((FAILURE_REASON) -> Unit)? = null)
    fun readAutoCCTDayDisplayed(accessory: Accessory, callback: ((Boolean) -> Unit)?, failure: ((FAILURE_REASON) -> Unit)? = null)
    fun readAutoCCTGraphDisplayed(accessory: Accessory, callback: ((Boolean) -> Unit)?, failure: ((FAILURE_REASON) -> Unit)? = null)
    fun readCloudSync(accessory: Accessory, callback: ((Characteristic) -> Unit)? = null) {
        readCloudSync(accessory, callback, null)
    }
    fun readCloudSync(accessory: Accessory, callback: ((Characteristic) -> Unit)?, failure: ((FAILURE_REASON) -> Unit)? = null)
    fun readAnimationSelect(accessory: Accessory, callback: ((Characteristic) -> Unit)? = null) {
        readAnimationSelect(accessory, callback, null)
    }
    fun readAnimationSelect(accessory: Accessory, callback: ((Characteristic) -> Unit)?, failure: ((FAILURE_REASON) -> Unit)? = null)
    /**
     * Delivers the current scene as a String, while readSceneById below yields a full SimpleScene
     * for a given identifier.
     */
    fun readCurrentSimpleScene(accessory: Accessory, callback: ((String) -> Unit)? = null) {
        readCurrentSimpleScene(accessory, callback, null)
    }
    fun readCurrentSimpleScene(accessory: Accessory, callback: ((String) -> Unit)?, failure: ((FAILURE_REASON) -> Unit)? = null)
    fun readWarnings(accessory: Accessory, callback: ((Characteristic) -> Unit)? = null) {
        readWarnings(accessory, callback, null)
    }
    fun readWarnings(accessory: Accessory, callback: ((Characteristic) -> Unit)?, failure: ((FAILURE_REASON) -> Unit)? = null)
    @Throws(IOException::class)
    fun readRetainOffState(accessory: Accessory, callback: (ByteArray) -> Unit, failure: ((FAILURE_REASON) -> Unit)? = null)
    /**
     * Identifiers arrive as a List<String>, and that type allows an empty list, so callbacks
     * should handle a read that yields no identifiers.
     */
    fun readAllSimpleSceneId(accessory: Accessory, callback: ((List<String>) -> Unit)? = null) {
        readAllSimpleSceneId(accessory, callback, null)
    }
    fun readAllSimpleSceneId(accessory: Accessory, callback: ((List<String>) -> Unit)?, failure: ((FAILURE_REASON) -> Unit)? = null)
    /**
     * Suspending read whose result is a nullable Characteristic, so the caller must handle null
     * where other reads would use a failure callback.
     */
    suspend fun readNpK(accessory: Accessory): Characteristic?
    fun readSceneById(accessory: Accessory, sceneId: String, callback: ((SimpleScene) -> Unit)? = null) {
        readSceneById(accessory, sceneId, callback, null)
    }
    fun readSceneById(accessory: Accessory, sceneId: String, callback: ((SimpleScene) -> Unit)?, failure: ((FAILURE_REASON) -> Unit)? = null)
    /**
     * The no-argument callback only signals that the read finished, like the firmware-update and
     * on-connection reads below; any value obtained is not passed to it.
     */
    fun readSerialNumber(accessory: Accessory, callback: (() -> Unit)? = null) {
        readSerialNumber(accessory, callback, null)
    }
    fun readSerialNumber(accessory: Accessory, callback: (() -> Unit)?, failure: ((FAILURE_REASON) -> Unit)? = null)
    fun readFirmwareUpdateCharacteristics(accessory: Accessory, callback: (() -> Unit)? = null) {
        readFirmwareUpdateCharacteristics(accessory, callback, null)
    }
    fun readFirmwareUpdateCharacteristics(accessory: Accessory, callback: (() -> Unit)?, failure: ((FAILURE_REASON) -> Unit)? = null)
    /**
     * Even the forwarding default is a suspend function, so both overloads can be called only from
     * a coroutine or another suspend function.
     */
    suspend fun readBasicAnimation(accessory: Accessory, callback: ((Characteristic) -> Unit)? = null) {
        readBasicAnimation(accessory, callback, null)
    }
    suspend fun readBasicAnimation(accessory: Accessory, callback: ((Characteristic) -> Unit)?, failure: ((FAILURE_REASON) -> Unit)? = null)
    fun readCharacteristicsOnConnection(accessory: Accessory, callback: (() -> Unit)? = null) {
        readCharacteristicsOnConnection(accessory, callback, null)
    }
    fun readCharacteristicsOnConnection(accessory: Accessory, callback: (() -> Unit)?, failure: ((FAILURE_REASON) -> Unit)? = null)
    /**
     * Takes no accessory and no callback, so whatever it clears is state held by the
     * implementation itself rather than anything passed in.
     */
    fun clearQueuedReads()
}
