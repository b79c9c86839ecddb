package me.jalnerel.jalnerel.activities.pairing

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.os.Looper
import android.widget.TextView
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.activities.AuroraSetupActivity
import me.jalnerel.jalnerel.homekitclient.crypto.HomekitUtils
import me.jalnerel.jalnerel.homekitclient.networking.HubConnectionService
import me.jalnerel.jalnerel.host.device.StandInDevice
import me.jalnerel.jalnerel.host.showQrCode
import me.jalnerel.jalnerel.TestLight
import me.jalnerel.jalnerel.models.Accessory
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Automatic setup (AccessoryAutoSetupActivity, as PreSetupFragment starts it): the light's setup code by QR or NFC tag. */
@RunWith(RobolectricTestRunner::class)
class AccessoryAutoSetupJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var service: HubConnectionService

    @Before
    fun setUp() {
        // a setup id of its own: other builds' lights on this machine's mDNS don't match the code
        StandInDevice.start(name = "Shapes Q9C3", pairingId = "4A:2B:3C:4D:5E:17", setupId = "Q9C3")
        StandInDevice.removePairings()
        service = TestLight.addDevicePhone()
    }

    @After
    fun tearDown() = TestLight.tearDown(service)

    private fun await(what: String, done: () -> Boolean) = TestLight.await(what, done = done)

    private fun qrSetup(code: String): AccessoryAutoSetupActivity {
        // the camera allowed: the scanner opens it (there is none here)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val intent = Intent(app, AccessoryAutoSetupActivity::class.java)
            .putExtra(AccessoryAutoSetupActivity.ACCESSORY_TYPE, Accessory.TYPE.ULP).putExtra(AccessoryAutoSetupActivity.PAIRING_TYPE, "qr")
        val activity = Robolectric.buildActivity(AccessoryAutoSetupActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        scan(activity, code)
        return activity
    }

    /** the camera shows the scanner page the QR code of TEXT */
    private fun scan(activity: AccessoryAutoSetupActivity, text: String) =
        assertTrue(showQrCode(activity.findViewById<DecoratedBarcodeView>(R.id.barcodeScannerView).barcodeView, text))

    private fun assertPairedOnToSetup(activity: AccessoryAutoSetupActivity) {
        await("paired, on to the light's setup") { shadowOf(activity).peekNextStartedActivity() != null }
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(AuroraSetupActivity::class.java.name, next.component!!.className)
        assertEquals(StandInDevice.pairingId + "-1", next.getStringExtra("ACCESSORY_UUID_TAG"))
        assertEquals(setOf(HomekitUtils.getDeviceId(app)), StandInDevice.controllers)
    }

    @Test
    fun theScannedQrCodeFindsTheLightByItsSetupHashAndPairsIt() {
        // a QR code that is no setup code is passed over: the scanner stays, and reads the light's next
        val activity = qrSetup("Hello")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(null, shadowOf(activity).peekNextStartedActivity())
        scan(activity, "https://jalnerel.me/app/setup/42?si=Q9C3&mc=42Q9C3&pc=11122333")
        assertPairedOnToSetup(activity)
    }

    @Test
    fun aQrCodeWithoutItsPairingCodeFallsBackToManualPairing() {
        val activity = qrSetup("https://jalnerel.me/app/setup/42?si=Q9C3&mc=42Q9C3")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(AddAccessoryActivity::class.java.name, next.component!!.className)
        assertEquals(Accessory.TYPE.ULP, next.getSerializableExtra(AccessoryAutoSetupActivity.ACCESSORY_TYPE))
        assertTrue(StandInDevice.controllers.isEmpty())
    }

    /** the phone held to a tag whose second record is TEXT, as the phone's system hands it on: its URI record as the data, the records as the extra */
    private fun nfcSetup(text: String): AccessoryAutoSetupActivity {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
        val tag = NdefMessage(NdefRecord.createUri(StandInDevice.setupPayload), NdefRecord.createMime("text/plain", text.toByteArray()))
        val intent = Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse(StandInDevice.setupPayload), app, AccessoryAutoSetupActivity::class.java)
            .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, arrayOf(tag))
        return Robolectric.buildActivity(AccessoryAutoSetupActivity::class.java, intent).setup().get()
    }

    @Test
    fun theLightsNfcTagPairsIt() {
        assertPairedOnToSetup(nfcSetup("sn=S19124H0001&id=Q9C3"))
    }

    /** NFC setup of a light strip chosen, then the screen turned: the tap instructions come back, with the strip's description */
    @Test
    fun theNfcInstructionsComeBackWhenTheScreenTurns() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
        val intent = Intent(app, AccessoryAutoSetupActivity::class.java)
            .putExtra(AccessoryAutoSetupActivity.ACCESSORY_TYPE, Accessory.TYPE.LIGHT_STRIPS).putExtra(AccessoryAutoSetupActivity.PAIRING_TYPE, "nfc")
        val controller = Robolectric.buildActivity(AccessoryAutoSetupActivity::class.java, intent).setup()
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(app.getString(R.string.lightstrip_nfcDescription), controller.get().findViewById<TextView>(R.id.descriptionText).text.toString())
    }

    @Test
    fun aTagWithAnEmptySetupRecordShowsItsMissingPayloadMessage() {
        val activity = nfcSetup("")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(app.getString(R.string.nfcMissingPayloadError), activity.findViewById<TextView>(R.id.descriptionText).text.toString())
    }
}
