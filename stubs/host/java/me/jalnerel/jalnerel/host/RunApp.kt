// Host part (test class path, not a test): starts the app under Robolectric as a phone would — the manifest's
// application class, then its launcher activity — and drives it by steps. See README ("Start").
package me.jalnerel.jalnerel.host

import android.app.Activity
import android.app.Dialog
import android.app.IntentService
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.bluetooth.BluetoothAdapter
import android.content.pm.PackageManager
import android.net.Uri
import android.net.wifi.ScanResult
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.net.wifi.WifiManager
import android.widget.AbsListView
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import androidx.viewpager2.widget.ViewPager2
import org.robolectric.android.controller.ActivityController
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.common.GoogleApiAvailabilityLight
import com.google.zxing.BarcodeFormat
import com.google.zxing.DecodeHintType
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.qrcode.QRCodeWriter
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import me.jalnerel.jalnerel.host.cloud.CloudServer
import me.jalnerel.jalnerel.host.device.BleLight
import me.jalnerel.jalnerel.host.device.BleRemote
import me.jalnerel.jalnerel.host.device.BorderRouter
import me.jalnerel.jalnerel.host.device.StandInAccessPoint
import me.jalnerel.jalnerel.host.device.StandInDevice
import me.jalnerel.jalnerel.host.device.ThreadLight
import org.robolectric.shadows.ShadowWifiInfo
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.junit.runners.model.FrameworkMethod
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox
import java.lang.reflect.Method
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import kotlin.system.exitProcess

/** `mvn -q test-compile exec:exec -Dapp.steps="tap:nextButton;type:nameInput=Ada;dump;shot:a.png"` (or steps=@file) */
object RunApp {
    @JvmStatic
    fun main(args: Array<String>) {
        val manifest = File("src/main/AndroidManifest.xml").readText()
        val pkg = Regex("package=\"([^\"]+)\"").find(manifest)!!.groupValues[1]
        val app = Regex("<application[^>]*android:name=\"([^\"]+)\"").find(manifest)!!.groupValues[1]
        val launcher = Regex("<activity[^>]*android:name=\"([^\"]+)\"[^>]*>\\s*<intent-filter>\\s*<action android:name=\"android.intent.action.MAIN\"")
            .find(manifest)!!.groupValues[1]
        val missing = listOf(app, launcher).map { if (it.startsWith(".")) pkg + it else it }
            .filter { runCatching { Class.forName(it, false, RunApp::class.java.classLoader) }.isFailure }
        if (missing.isNotEmpty()) {
            println("The app can't start yet: these classes of the start are still out of the build: ${missing.joinToString()}")
            exitProcess(2)
        }
        CloudServer.start(graph = true)
        // https URLs open a connection as the phone's does (the Facebook SDK's Graph GETs)
        PhoneHttp.install()
        // the cloud broker of BuildConfig.MQTT_BROKER_URL: this machine's mosquitto
        if (ProcessBuilder("pgrep", "-x", "mosquitto").start().waitFor() != 0) ProcessBuilder("mosquitto", "-d").inheritIO().start().waitFor()
        val result = JUnitCore.runClasses(AppDriver::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

/** Not a test of the suite (its name doesn't match surefire's patterns): hosts the app in Robolectric, on a phone with Play services. */
@RunWith(PhoneStart::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [BackKey::class])
@LazyApplication(LazyApplication.LazyLoad.ON)
class AppDriver {
    private lateinit var current: Activity
    private val stack = ArrayList<Activity>()
    private val controllers = HashMap<Activity, ActivityController<out Activity>>()
    private val intents = HashMap<Activity, Intent>()
    private var toast: android.widget.Toast? = null
    private var channels: List<String> = emptyList()

    @Test
    fun run() {
        // the phone has Play services (its stand-in answers installed, as a test sets it) before the app is made
        PlayServices.installedVersion = GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE
        val app = RuntimeEnvironment.getApplication()
        FeatureSplits.install(app)
        HostServices.install(app)
        start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        val spec = System.getProperty("app.steps", "dump")
        val text = if (spec.startsWith("@")) File(spec.substring(1)).readText() else spec
        val steps = text.lines().filter { !it.trim().startsWith("#") }.flatMap { it.split(';') }.map { it.trim() }.filter { it.isNotEmpty() }
        for (step in steps) {
            val verb = step.substringBefore(':')
            val arg = step.substringAfter(':', "")
            println("> $step")
            when (verb) {
                "tap" -> { tappable(arg) { it.isClickable }.let { if (it.isEnabled) tap(it, arg) else println("  [disabled: $arg]") }; settle() }
                "longtap" -> { tappable(arg) { it.isLongClickable }.let { if (it.isEnabled) it.performLongClick() else println("  [disabled: $arg]") }; settle() }
                "touch" -> { touch(tappable(arg) { it.isClickable }); settle() }
                "press" -> { press(arg); settle() }
                "seek" -> { seek(find(arg.substringBefore('=')), arg.substringAfter('=').toInt()); settle() }
                "page" -> { page(find(arg.substringBefore('=')), arg.substringAfter('=').toInt()); settle() }
                "drag" -> { drag(find(arg.substringBefore('=')) as RecyclerView, arg.substringAfter('=').substringBefore('>').toInt(), arg.substringAfter('>').toInt()) }
                "swipe" -> { swipe(find(arg.substringBefore('=')), arg.substringAfter('=') == "left"); settle() }
                "scroll" -> { scroll(find(arg.substringBefore('=')), arg.substringAfter('=').toInt()); settle() }
                "ime" -> { (find(arg) as TextView).onEditorAction(EditorInfo.IME_ACTION_DONE); settle() }
                "menu" -> { shadowOf(current).clickMenuItem(featureId(arg) ?: current.resources.getIdentifier(arg, "id", current.packageName)); settle() }
                "type" -> { textField(arg.substringBefore('=')).setText(arg.substringAfter('=')); settle() }
                "button" -> { dialogButton(arg); settle() }
                "back" -> { dialog()?.onBackPressed() ?: current.onBackPressed(); settle() }
                "wait" -> { pause(arg.toLongOrNull() ?: 1000); settle() }
                "feed" -> { CloudServer.feed(arg.substringBefore('='), arg.substringAfter('=').let { if (it.startsWith("@")) File(it.substring(1)).readText() else it }); settle() }
                "device" -> { startDevice(arg.substringAfter('=', "")); settle() }
                "thread" -> { startThreadLight(); settle() }
                "nfc" -> { nfc(arg); settle() }
                // `qr:TEXT`: the phone's camera shows the scanner showing the QR code TEXT
                "qr" -> { println("  [QR code ${if (showQrCode(roots().flatMap { views(it) }.filterIsInstance<BarcodeView>().first { it.isShown }, arg)) "read" else "not read"}]"); settle() }
                // `bluetooth:on`; `bluetooth:NAME@MODEL`: and a stand-in light of that model is in range over Bluetooth;
                // `bluetooth:remote=UID`: the remote UID (as `remote:UID` pairs it) is in range over Bluetooth
                "bluetooth" -> { @Suppress("DEPRECATION") BluetoothAdapter.getDefaultAdapter().enable()
                    if (arg.startsWith("remote=")) BleRemote.start(arg.substringAfter('=').toLong())
                    else if (arg != "on") BleLight.start(arg.substringBefore('@'), arg.substringAfter('@', "NL45")); settle() }
                "wifi" -> { wifiInRange(arg.split(',').map { it.trim() }.filter { it.isNotEmpty() }); settle() }
                "remote" -> { StandInDevice.pairRemote(arg.toLong()); settle() }
                // `memory:BYTES`: the stand-in light's memory holds BYTES of effects (an effect added past it: out of resources)
                "memory" -> StandInDevice.memory = arg.toInt()
                // `scenes:N`: the stand-in light holds N scenes more (e.g. up to the app's maximum)
                "scenes" -> { StandInDevice.holdScenes(arg.toInt()); settle() }
                // `warning:JSON`: the stand-in light reports this warning blob (its Product Warning, base64 JSON)
                "warning" -> { StandInDevice.set("A18E7905-CFA1-4D37-A10F-0071CEEEEEBD", java.util.Base64.getEncoder().encodeToString(arg.toByteArray())); settle() }
                // `light:ID=VALUE`: the stand-in light's characteristic ID changes on the light itself (its buttons, another phone), e.g. `light:25=false`
                "light" -> { StandInDevice.set(arg.substringBefore('='), arg.substringAfter('=').let { it.toBooleanStrictOrNull() ?: it.toIntOrNull() ?: it }); settle() }
                // `push:ACTION=TITLE`: a push message with a notification (click action ACTION) reaches the app's messaging service
                "push" -> { push(arg.substringBefore('='), arg.substringAfter('=')); settle() }
                // `notification:TITLE`: taps the app's notification of that title
                "notification" -> { shadowOf(current.getSystemService(NotificationManager::class.java)).allNotifications
                    .first { it.extras.getString(android.app.Notification.EXTRA_TITLE) == arg }.contentIntent.send(); settle() }
                // `app:PACKAGE`: that app is installed on the phone (e.g. WeChat, com.tencent.mm)
                "app" -> { install(arg); settle() }
                // `signin:USER`: USER (an e-mail) signs in on the other app the app asked to (Play services, Facebook, WeChat)
                "signin" -> { signIn(arg); settle() }
                "allow" -> { allow(); settle() }
                "web" -> { web(); settle() }
                "screen" -> RuntimeEnvironment.setQualifiers(arg)  // `screen:h900dp`: the activities started after get a taller screen
                // `relaunch`: the user closes the app (its activities finish) and opens it again from the launcher, in the same process
                "relaunch" -> { relaunch(); settle() }
                "dump" -> dump()
                "shot" -> println("  saved " + save(File(arg)).absolutePath)
                else -> error("unknown step $step")
            }
        }
    }

    /** the phone has that app; WeChat signed with the certificate its SDK checks (WXApiImplComm) before it talks to it */
    private fun install(pkg: String) {
        val info = android.content.pm.PackageInfo().apply { packageName = pkg; applicationInfo = android.content.pm.ApplicationInfo().apply { packageName = pkg } }
        if (pkg == "com.tencent.mm") info.signatures = arrayOf(android.content.pm.Signature(Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
            .getDeclaredField("WX_APP_SIGNATURE").apply { isAccessible = true }.get(null) as String))
        shadowOf(current.packageManager).installPackage(info)
    }

    /** the last intent the app handed to another app (the one `signin:` answers) */
    private var outside: Intent? = null

    /** USER signs in on the sign-in screen of the other app the app asked (its last intent to another app), which answers as it does */
    private fun signIn(user: String) {
        val asked = outside ?: error("no other app was asked to sign in")
        outside = null
        val id = "${user.hashCode() and Int.MAX_VALUE}"
        when (asked.component?.packageName ?: asked.`package`) {
            // Play services' Google sign-in (asked by the SDK's SignInHubActivity): the account chosen, with its ID token (claims as Google signs them)
            "com.google.android.gms" -> {
                val claims = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString("""{"sub":"$id","email":"$user","name":"${user.substringBefore('@')}"}""".toByteArray())
                val account = com.google.android.gms.auth.api.signin.GoogleSignInAccount.zaa(id, "h.$claims.s", user, user.substringBefore('@'), user.substringBefore('@'), null, null, Long.MAX_VALUE / 2000, id, HashSet())
                val signedIn = com.google.android.gms.auth.api.signin.SignInAccount::class.java.declaredConstructors.single { it.parameterCount == 3 }
                    .apply { isAccessible = true }.newInstance(user, account, id) as android.os.Parcelable
                shadowOf(current).receiveResult(asked, Activity.RESULT_OK, Intent().putExtra("signInAccount", signedIn))
            }
            // the Facebook app's login (asked by the SDK's FacebookActivity): its token for USER, whom Facebook's Graph then knows by it
            "com.facebook.katana" -> {
                CloudServer.feed("facebook", """{"access_token":"fb-token-$id","id":"$id","email":"$user","name":"${user.substringBefore('@')}"}""")
                val signed = "sig." + java.util.Base64.getEncoder().encodeToString("""{"algorithm":"HMAC-SHA256","user_id":"$id"}""".toByteArray())
                shadowOf(current).receiveResult(asked, Activity.RESULT_OK, Intent().putExtra("access_token", "fb-token-$id").putExtra("expires_in", "5183999")
                    .putExtra("signed_request", signed).putExtra("granted_scopes", "public_profile,email").putExtra("denied_scopes", "").putExtra("graph_domain", "facebook"))
            }
            // WeChat's auth request: WeChat opens the app's wxapi.WXEntryActivity with its answer (a code), through the SDK's channel as WeChat's own
            "com.tencent.mm" -> {
                val req = com.tencent.mm.opensdk.modelmsg.SendAuth.Req(asked.extras!!)
                val answer = android.os.Bundle().apply { putString("wx_token_key", "com.tencent.mm.openapi.token") }
                com.tencent.mm.opensdk.modelmsg.SendAuth.Resp().apply { errCode = 0; code = "wx-$id"; state = req.state; lang = "en"; country = "US" }.toBundle(answer)
                val wechat = object : android.content.ContextWrapper(current.applicationContext) { override fun getPackageName() = "com.tencent.mm" }
                com.tencent.mm.opensdk.channel.MMessageActV2.send(wechat, com.tencent.mm.opensdk.channel.MMessageActV2.Args().apply {
                    targetPkgName = current.packageName; content = asked.getStringExtra("_mmessage_content")?.replace("sendreq", "sendresp"); bundle = answer })
            }
            else -> error("no sign-in of ${asked.component?.packageName ?: asked.`package`}")
        }
    }

    private fun start(intent: Intent) {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<out Activity>
        if (stack.isNotEmpty() && !current.isFinishing) controllers[current]?.pause()?.stop()
        // one that finished as it started this one (e.g. onboarding's end) is destroyed, as on the phone: its receivers go
        else if (stack.isNotEmpty()) controllers[current]?.pause()?.stop()?.destroy()
        val controller = Robolectric.buildActivity(cls, intent)
        // started for a result (Robolectric lists plain starts there too, with no request code): it knows its caller
        // (getCallingActivity), as on the phone (Facebook's login screen needs it)
        val asked = if (stack.isEmpty()) null else shadowOf(current).peekNextStartedActivityForResult()?.takeIf { it.intent.filterEquals(intent) }
        if (asked != null) {
            shadowOf(current).nextStartedActivityForResult
            if (asked.requestCode >= 0) shadowOf(controller.get()).setCallingActivity(current.componentName)
        }
        controller.setup()
        current = controller.get()
        controllers[current] = controller
        intents[current] = intent
        stack += current
        println("[activity ${cls.simpleName}]")
    }

    private fun relaunch() {
        stack.forEach { it.finish() }
        controllers[current]?.pause()?.stop()
        // one that finished as it started the next was destroyed then
        stack.filter { !it.isDestroyed }.forEach { controllers[it]?.destroy() }
        stack.clear(); controllers.clear(); intents.clear()
        start(current.packageManager.getLaunchIntentForPackage(current.packageName)!!)
    }

    /** runs what is due on the main looper; follows started activities and finished ones */
    private fun settle() {
        repeat(20) {
            // a frame: the layout a change asked for is done
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            settlePagers()
            shadowOf(current.application).nextStartedService?.let { runService(it) }
            answerNetworkRequests()
            val next = shadowOf(current).nextStartedActivity
            if (next != null && next.component?.packageName == current.packageName) start(next)
            // kept for `signin:` (the other app's sign-in screen answers it)
            else if (next != null) { outside = next; println("  [intent ${next.action} ${next.data ?: next.type ?: ""} -> another app ${next.component?.packageName ?: next.`package`.orEmpty()}]") }
            else if (current.isFinishing && stack.size > 1) {
                val done = stack.removeAt(stack.size - 1)
                // as on the phone: the finished one pauses, the one below comes back, then the finished one stops and goes
                if (!done.isDestroyed) controllers[done]?.pause()
                current = stack.last()
                // the result of an activity started for one, then the one below comes back to the front
                runCatching { shadowOf(current).receiveResult(intents[done], shadowOf(done).resultCode, shadowOf(done).resultIntent) }
                if (!current.isFinishing) controllers[current]?.restart()?.start()?.resume()
                if (!done.isDestroyed) controllers[done]?.stop()?.destroy()
                println("[back to ${current.javaClass.simpleName}]")
            } else return
        }
    }

    /** a pager turned in code slides to its page as the screen redraws: let the slide end */
    private fun settlePagers() {
        val state = ViewPager::class.java.getDeclaredField("mScrollState").apply { isAccessible = true }
        for (p in roots().flatMap { views(it).toList() }.filterIsInstance<ViewPager>()) {
            if (state.getInt(p) != ViewPager.SCROLL_STATE_SETTLING) continue
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
            repeat(3) { p.computeScroll() }
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private val services = HashMap<Class<*>, org.robolectric.android.controller.ServiceController<out android.app.Service>>()

    /** a started IntentService does its work (as its worker thread would), then stops */
    private fun runService(intent: Intent) {
        val cls = intent.component?.let { Class.forName(it.className) }
        // a started service (not an intent service; the hub service runs already, HostServices): one running instance takes
        // each start, until it stops itself
        if (cls != null && !IntentService::class.java.isAssignableFrom(cls) && android.app.Service::class.java.isAssignableFrom(cls)
            && cls != me.jalnerel.jalnerel.homekitclient.networking.HubConnectionService::class.java) {
            @Suppress("UNCHECKED_CAST") val running = services[cls]?.takeIf { !shadowOf(it.get()).isStoppedBySelf }
                ?: Robolectric.buildService(cls as Class<out android.app.Service>, intent).create().also { services[cls] = it; println("[service ${cls.simpleName}]") }
            running.withIntent(intent).startCommand(0, 0)
            return
        }
        if (cls == null || !IntentService::class.java.isAssignableFrom(cls)) return
        println("[service ${cls.simpleName}]")
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildIntentService(cls as Class<out IntentService>, intent).create().handleIntent().destroy()
    }

    private fun pause(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); answerNetworkRequests(); Thread.sleep(50)
        }
    }

    /** `allow`: the user grants the permissions of the system's last permission prompt */
    private fun allow() {
        val request = shadowOf(current).lastRequestedPermission ?: error("no permission was asked")
        shadowOf(current.application).grantPermissions(*request.requestedPermissions)
        current.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
    }

    private val answered = HashSet<ConnectivityManager.NetworkCallback>()
    private var onWifi = false

    /** `device:start[=NAME[@MODEL]]`: the stand-in light is on, and the phone on its Wi-Fi (as in DeviceJobsTest); another
     *  NAME (and a pairing id of its own) keeps it apart from other builds' lights on this machine's mDNS */
    private fun startDevice(arg: String) {
        // NAME@MODEL: a light of another model (e.g. NL45, a bulb); NAME@MODEL@HW: of that hardware revision (a Thread border router's 1.2-0)
        val name = arg.substringBefore('@'); val model = arg.split('@').getOrElse(1) { "NL42" }
        if (name.isEmpty()) StandInDevice.start()
        // and a setup id of its own (the name's last 4 letters or digits): a setup code matches this light only
        else StandInDevice.start(name = name, model = model, pairingId = "4A:2B:3C:4D:%02X:%02X".format(name.hashCode() and 255, name.length),
            setupId = name.filter { it.isLetterOrDigit() }.takeLast(4).uppercase().padStart(4, '0'), hardware = arg.split('@').getOrElse(2) { "1.0.0" })
        // the cloud knows the light's pairing fragments from its making (a home-sync record of it carries them)
        CloudServer.feed("f1", """{"deviceID":"S21020A0001:1","f1":${StandInDevice.f1}}""")
        val wifi = current.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        wifi.setWifiEnabled(true)
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setNetworkId(1) })
        shadowOf(wifi).setScanResults(emptyList())  // a phone answers an empty list, not null
        onWifi = true
    }

    /** `thread:start`: the stand-in Thread light (an Essentials A19, new: over Bluetooth until it has a network) is on, its
     *  QR code printed, the phone's Bluetooth on, and the phone on the Wi-Fi its border router serves */
    private fun startThreadLight() {
        @Suppress("DEPRECATION") BluetoothAdapter.getDefaultAdapter().enable()
        println("  [thread light ${ThreadLight.start(current.application, new = true).name}] QR code: ${ThreadLight.setupPayload}")
        val wifi = current.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        wifi.setWifiEnabled(true)
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setNetworkId(1) })
    }

    /** `wifi:SSID,SSID`: the phone is on Wi-Fi and these 2.4 GHz networks are in range (a light not yet set up shows its
     *  own, open one, first), as a scan finds them */
    private fun wifiInRange(ssids: List<String>) {
        val wifi = current.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        wifi.setWifiEnabled(true)
        if (!onWifi) shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setNetworkId(1) })
        onWifi = true
        shadowOf(wifi).setScanResults(ssids.mapIndexed { i, ssid -> ScanResult().apply {
            SSID = ssid; BSSID = "02:00:00:00:00:%02x".format(i); capabilities = if (i == 0) "[ESS]" else "[WPA2-PSK-CCMP][ESS]"; frequency = 2412; level = -50 } })
        current.applicationContext.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
        // the first is an unconfigured light's own: its configuration service; given a network, it is the light there
        val ap = ssids.firstOrNull() ?: return; val pairingId = "4A:2B:3C:4D:%02X:%02X".format(ap.hashCode() and 255, ap.length)
        StandInAccessPoint.start(ap, pairingId) { StandInDevice.start(name = ap, pairingId = pairingId,
            setupId = ap.filter { it.isLetterOrDigit() }.takeLast(4).uppercase().padStart(4, '0')) }
    }

    /** `nfc:on`: the phone's NFC is on; `nfc:TEXT`: the phone is held to the stand-in light's tag (its setup payload, then
     *  TEXT), and the system hands the tag to the activity that takes it */
    private fun nfc(arg: String) {
        shadowOf(current.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(NfcAdapter.getDefaultAdapter(current)).setEnabled(true)
        if (arg == "on") return
        val tag = NdefMessage(NdefRecord.createUri(StandInDevice.setupPayload), NdefRecord.createMime("text/plain", arg.toByteArray()))
        val intent = Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse(StandInDevice.setupPayload)).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, arrayOf(tag))
        val target = current.packageManager.resolveActivity(intent, 0)?.activityInfo ?: return println("  [NFC tag: no activity takes it]")
        start(intent.setClassName(target.packageName, target.name))
    }

    /** a row of a ListView (not a view of its own in it) takes the tap through its list, as a finger on it does */
    private fun tap(v: View, key: String) {
        val row = runCatching { find(key) }.getOrNull()?.let { m -> generateSequence(m) { it.parent as? View }.firstOrNull { it.parent is AbsListView } }
        val list = row?.parent as? AbsListView
        if (list == null || generateSequence(v) { it.parent as? View }.any { it === row }) return v.performClick().let { }
        val position = list.getPositionForView(row)
        list.performItemClick(row, position, list.getItemIdAtPosition(position))
    }

    /** as the phone's system does once on Wi-Fi: a requested (or watched) network is available */
    private fun answerNetworkRequests() {
        if (!onWifi) return
        val cm = current.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        for (callback in shadowOf(cm).networkCallbacks.toList())
            if (answered.add(callback) && !HostWifi.join(current.applicationContext, callback)) callback.onAvailable(cm.activeNetwork!!)
        HostWifi.discover()
    }

    private fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    private fun roots(): List<View> = listOfNotNull(current.window.decorView, dialog()?.window?.decorView)

    private fun views(v: View): Sequence<View> = sequence {
        yield(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) yieldAll(views(v.getChildAt(i)))
    }

    // an id of the current activity's feature package (its own R, e.g. groupsceneeditor's menu items), if it has one
    private fun featureId(name: String) = current.javaClass.name.removePrefix("me.jalnerel.jalnerel.").substringBefore('.').let { f ->
        runCatching { Class.forName("me.jalnerel.jalnerel.$f.R\$id", true, current.javaClass.classLoader).getField(name).getInt(null) }.getOrNull() }
    private fun name(v: View) = if (v.id == View.NO_ID || v.id == 0) "" else runCatching { current.resources.getResourceEntryName(v.id) }.getOrDefault("")

    /** shown and on the screen (not on a pager's page aside) */
    private fun shown(v: View) = v.isShown && v.getGlobalVisibleRect(Rect())

    /** shows the text KEY (a stand-in light's name as this build's stand-in advertises it: with its address) */
    private fun says(v: View, key: String) = v is TextView && v.text.toString().let { it == key || it == "$key ${CloudServer.address().hostAddress}" }

    /** a view by its id name (KEY#N: the N-th), else by its text, else by its class name */
    private fun find(key: String): View {
        val all = roots().reversed().flatMap { views(it).toList() }.filter { shown(it) }
        // KEY#N: the N-th view of that id (a list's N-th row)
        key.substringAfterLast('#', "").toIntOrNull()?.let { n -> all.filter { name(it) == key.substringBeforeLast('#') }.getOrNull(n - 1)?.let { return it } }
        return all.firstOrNull { name(it) == key } ?: all.firstOrNull { says(it, key) }
            ?: all.lastOrNull { it.javaClass.simpleName == key } // a view without id, by its class (a dialog's text field)
            ?: rowBelow(key)
            ?: error("no view with id or text '$key' in ${current.javaClass.simpleName}")
    }

    /** a list's row with that text out of sight (many lights listed): the list scrolls to it */
    private fun rowBelow(key: String): View? {
        for (list in roots().flatMap { views(it).toList() }.filterIsInstance<RecyclerView>().filter { shown(it) })
            for (i in 0 until (list.adapter?.itemCount ?: 0)) {
                list.scrollToPosition(i)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                views(list).firstOrNull { says(it, key) && shown(it) }?.let { return it }
            }
        return null
    }

    /** the text field ID, or with no ID the first one showing (dialogs first) */
    private fun textField(id: String): EditText = if (id.isNotEmpty()) find(id) as EditText
        else roots().reversed().flatMap { views(it).toList() }.filterIsInstance<EditText>().first { shown(it) }

    /** of the views with that id or text, the first that takes the touch (a title of the same text doesn't), one that a
     *  finger reaches first (not one under another row's cell, like a closed swipe row's buttons) */
    private fun tappable(key: String, takes: (View) -> Boolean): View {
        val all = roots().reversed().flatMap { views(it).toList() }.filter { shown(it) }
        val matches = all.filter { name(it) == key } + all.filter { says(it, key) } +
            all.filter { it.contentDescription?.toString() == key }
        val taking = matches.map { clickable(it, takes) }.filter(takes)
        return taking.firstOrNull { !covered(it) } ?: taking.firstOrNull() ?: clickable(find(key), takes)
    }

    /** a view drawn over its middle (a later sibling of it or of a parent, with a background): a finger meets that one */
    private fun covered(v: View): Boolean {
        val middle = Rect().also { v.getGlobalVisibleRect(it) }
        var child = v
        while (true) {
            val parent = child.parent as? ViewGroup ?: return false
            val over = (parent.indexOfChild(child) + 1 until parent.childCount).map { parent.getChildAt(it) }
            if (over.any { it.background != null && shown(it) && Rect().also { r -> it.getGlobalVisibleRect(r) }.contains(middle.centerX(), middle.centerY()) }) return true
            child = parent
        }
    }

    /** the view itself, or the nearest parent that takes the touch (a list row, a tab) */
    private fun clickable(v: View, takes: (View) -> Boolean): View {
        var p: View? = v
        while (p != null && !takes(p)) p = p.parent as? View
        return p ?: views(v).firstOrNull(takes) ?: v
    }

    /** a finger down and up near the view's corner, off its inner views (for views that act on the touch, not on a click) */
    private fun touch(v: View) {
        val t = android.os.SystemClock.uptimeMillis()
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 1f, 1f, 0))
    }

    /** `press:KEY` (or `KEY#N`, KEY an id or a class name): a finger down and up in the middle of the view (a panel of a layout);
     *  `KEY@FX,FY`: at that share of its width and height (a point on a colour wheel) */
    private fun press(spec: String) {
        val key = spec.substringBefore('@'); val (fx, fy) = spec.substringAfter('@', "0.5,0.5").split(',').map { it.toFloat() }
        val base = key.substringBeforeLast('#'); val n = key.substringAfterLast('#', "").toIntOrNull() ?: 1
        val v = roots().reversed().flatMap { views(it).toList() }.filter { it.isShown && (name(it) == base || it.javaClass.simpleName == base) }.getOrNull(n - 1) ?: find(key)
        val t = android.os.SystemClock.uptimeMillis(); val x = v.width * fx; val y = v.height * fy
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0))
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0))
    }

    /** as a user drags the thumb: the listener hears fromUser = true */
    private fun seek(v: View, progress: Int) {
        val slider = views(v).filterIsInstance<com.google.android.material.slider.Slider>().firstOrNull()
        if (slider != null) {
            // a Material slider: dragged from its touch's start to its release at the value
            fun track(m: String) = slider.javaClass.superclass.getDeclaredMethod(m).apply { isAccessible = true }.invoke(slider)
            track("onStartTrackingTouch")
            // as the drag moves the thumb (BaseSlider.snapThumbToValue): setting `value` would tell the listeners fromUser = false
            slider.javaClass.superclass.getDeclaredMethod("snapThumbToValue", Int::class.java, Float::class.java)
                .apply { isAccessible = true }.invoke(slider, 0, progress.toFloat())
            track("onStopTrackingTouch")
            return
        }
        val bar = v as SeekBar
        val m = ProgressBar::class.java.getDeclaredMethod("setProgressInternal", Int::class.java, Boolean::class.java, Boolean::class.java)
        m.isAccessible = true
        val listener = SeekBar::class.java.getDeclaredField("mOnSeekBarChangeListener").apply { isAccessible = true }.get(bar) as? SeekBar.OnSeekBarChangeListener
        listener?.onStartTrackingTouch(bar)
        m.invoke(bar, progress, true, false)
        listener?.onStopTrackingTouch(bar)
    }

    private fun page(v: View, index: Int) = when (v) {
        is ViewPager -> v.currentItem = index
        is ViewPager2 -> v.currentItem = index
        else -> error("${name(v)} is no pager")
    }

    /** as a finger drags row FROM to row TO: the list's ItemTouchHelper callback hears each row passed, then the drop */
    private fun drag(list: RecyclerView, from: Int, to: Int) {
        val helper = (0 until list.itemDecorationCount).map { list.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().first()
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
        val step = if (to > from) 1 else -1
        var row = list.findViewHolderForAdapterPosition(from)!!
        for (at in generateSequence(from) { it + step }.takeWhile { it != to }) {
            val target = list.findViewHolderForAdapterPosition(at + step)!!
            if (callback.onMove(list, row, target)) callback.onMoved(list, row, at, target, at + step, 0, 0)
            settle()
            row = list.findViewHolderForAdapterPosition(at + step) ?: row
        }
        callback.clearView(list, row)
        settle()
    }

    /** the app's messaging service (the manifest's MESSAGING_EVENT service) gets a message with a notification of that title and click action */
    private fun push(action: String, title: String) {
        val name = current.packageManager.queryIntentServices(Intent("com.google.firebase.MESSAGING_EVENT").setPackage(current.packageName), 0).first().serviceInfo.name
        @Suppress("UNCHECKED_CAST")
        val service = Robolectric.buildService(Class.forName(name) as Class<com.google.firebase.messaging.FirebaseMessagingService>).create().get()
        service.onMessageReceived(com.google.firebase.messaging.RemoteMessage(android.os.Bundle().apply {
            putString("gcm.n.e", "1"); putString("gcm.n.title", title); putString("gcm.n.click_action", action) }))
        println("  [notification] $title")
    }

    /** `swipe:ID#N=left|right`: a finger across the view to that side (a row that slides aside), then frames till it rests */
    private fun swipe(v: View, left: Boolean) {
        val t = android.os.SystemClock.uptimeMillis()
        val y = v.height / 2f
        val (from, to) = if (left) v.width - 2f to 2f else 2f to v.width - 2f
        fun at(action: Int, x: Float, dt: Long) = v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + dt, action, x, y, 0))
        at(android.view.MotionEvent.ACTION_DOWN, from, 0)
        for (i in 1..10) at(android.view.MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, i * 30L)
        at(android.view.MotionEvent.ACTION_UP, to, 330)
        repeat(30) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)); views(v).forEach { it.computeScroll() } }
    }

    /** the web view showing, run as a web engine would (none here draws pages): its page is fetched; a page that sends the
     *  user on (a redirect) goes through the view's client, one that doesn't is finished */
    private fun web() {
        val web = roots().flatMap { views(it) }.filterIsInstance<android.webkit.WebView>().first()
        val client = shadowOf(web).webViewClient
        repeat(5) {
            val url = shadowOf(web).lastLoadedUrl
            val next = runCatching { (java.net.URL(url).openConnection() as java.net.HttpURLConnection)
                .apply { instanceFollowRedirects = false }.getHeaderField("Location") }.getOrNull()
            println("  [web] $url")
            if (next == null) return client.onPageFinished(web, url)
            if (!client.shouldOverrideUrlLoading(web, next)) web.loadUrl(next)
        }
    }

    private fun scroll(v: View, position: Int) = when (v) {
        is RecyclerView -> v.scrollToPosition(position)
        // a row's text: the list holding it
        is TextView -> (generateSequence(v.parent) { it.parent }.first { it is RecyclerView } as RecyclerView).scrollToPosition(position)
        else -> v.scrollTo(0, position)
    }

    private fun dialogButton(which: String) {
        val d = dialog() ?: error("no dialog is showing")
        val b = when (which) { "positive" -> -1; "negative" -> -2; "neutral" -> -3; else -> 0 }
        when {
            b != 0 && d is AlertDialog -> d.getButton(b).performClick()
            b != 0 && d is android.app.AlertDialog -> d.getButton(b).performClick()
            else -> find(which).performClick()
        }
    }

    private var seenRequest: String? = null
    private var seenRequests = 0

    private fun dump() {
        ShadowToast.getLatestToast()?.takeIf { it != toast }?.let { toast = it; println("  [toast] ${ShadowToast.getTextOfLatestToast()}") }
        dialog()?.let { println("  [dialog]") }
        // the app's notification channels, as the phone's settings list them (printed when they change)
        current.getSystemService(NotificationManager::class.java).notificationChannels.map { "${it.name}" }
            .takeIf { it != channels }?.let { channels = it; println("  [notification channels] ${it.joinToString()}") }
        for (root in roots()) views(root).filter { it is TextView && shown(it) && it.text.isNotEmpty() }
            .forEach { println("  ${name(it).ifEmpty { it.javaClass.simpleName }}: ${(it as TextView).text}") }
        // the stand-in light's own state, as one would see it on the panels
        if (onWifi) println("  [light ${StandInDevice.name}] on: ${StandInDevice.value("25")}, brightness: ${StandInDevice.value("8")}" +
            ", hue: ${StandInDevice.value("13")}, saturation: ${StandInDevice.value("2F")}" +
            // the scene it shows, its last command and its scenes (a scene previewed or downloaded reaches it)
            ", effect: ${StandInDevice.value("A18E6902-CFA1-4D37-A10F-0071CEEEEEBD")}, last command: ${StandInDevice.commands.lastOrNull()}, scenes: " +
            (StandInDevice.value("A18E6905-CFA1-4D37-A10F-0071CEEEEEBD") as? String)?.let { String(java.util.Base64.getDecoder().decode(it)) } +
            ", cloud sync: ${StandInDevice.value("A18EB902-CFA1-4D37-A10F-0071CEEEEEBD")}, restore asked: ${StandInDevice.value("A18EB903-CFA1-4D37-A10F-0071CEEEEEBD")}" +
            (StandInDevice.value("A18E690B-CFA1-4D37-A10F-0071CEEEEEBD") as? String)?.takeIf { it.isNotEmpty() }?.let { ", playing playlist $it" }.orEmpty() +
            (if ("getRhythmLegacyMode" in StandInDevice.commands) ", rhythm legacy mode: ${BorderRouter.legacyMode}" else ""))
        // the stand-in cloud's home-sync requests since the last dump (a cloud sync)
        com.google.gson.JsonParser.parseString(CloudServer.state()).asJsonObject.getAsJsonArray("requests")?.map { it.toString() }?.let { all ->
            (if (all.size > seenRequests) all.drop(seenRequests) else all.drop(all.lastIndexOf(seenRequest) + 1)).map { com.google.gson.JsonParser.parseString(it).asJsonObject }.filter { "/homesync/" in it.get("path").asString }
                .takeIf { it.isNotEmpty() }?.let { r -> println("  [cloud] home sync: ${r.joinToString { "${it.get("method").asString} ${it.get("path").asString.substringAfter("homesync/").substringBefore('/')}" }}") }
            seenRequest = all.lastOrNull(); seenRequests = all.size }
        if (BleLight.on) println("  [Bluetooth light ${BleLight.name}] paired: ${BleLight.isPaired}, on: ${BleLight.value("lb/0/oo")}, brightness: ${BleLight.value("lb/0/pb")}, firmware: ${BleLight.firmware}, network: ${BleLight.value("th/tc") != null}")
        if (BleRemote.on) println("  [Bluetooth remote ${BleRemote.name}] firmware: ${BleRemote.firmware}, packages received: ${BleRemote.packages.size}")
        if (ThreadLight.paired) println("  [thread light ${ThreadLight.name}] on: ${ThreadLight.values["lb/0/oo"]?.get(0)}, brightness: ${ThreadLight.values["lb/0/pb"]?.let { java.nio.ByteBuffer.wrap(it).short }}, network: ${ThreadLight.credentials != null}")
        // the group scenes home sync put on the stand-in cloud (any account's)
        com.google.gson.JsonParser.parseString(CloudServer.state()).asJsonObject.getAsJsonObject("homesync")?.entrySet().orEmpty()
            .flatMap { it.value.asJsonObject.getAsJsonObject("actionSet")?.entrySet().orEmpty() }.map { it.value.asJsonObject.getAsJsonObject("record").get("name") }
            .takeIf { it.isNotEmpty() }?.let { println("  [cloud] group scenes: $it") }
        if (ThreadLight.paired) ThreadLight.commandInterface.let { ci -> println("  [thread light ${ThreadLight.name}] scenes: ${ci.scenes.keys}, retain off: ${ci.retainOff}, ci requests: ${ci.requests.distinct()}, provisioned in the cloud: ${com.google.gson.JsonParser.parseString(CloudServer.state()).asJsonObject.getAsJsonObject("provisioned")?.has(ThreadLight.pairingId.lowercase()) == true}") }
    }

    private fun save(file: File): File {
        val v = dialog()?.window?.decorView ?: current.window.decorView
        val bmp = Bitmap.createBitmap(maxOf(v.width, 1), maxOf(v.height, 1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        v.draw(canvas)
        // a texture or surface view (the scanner's camera preview) is put on screen by the phone's display, not drawn here:
        // with no camera, its place shows black
        val below = android.graphics.Paint().apply { color = android.graphics.Color.BLACK; xfermode = android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.DST_OVER) }
        views(v).filter { (it is android.view.TextureView || it is android.view.SurfaceView) && it.isShown }.forEach { canvas.drawRect(Rect().also { r -> it.getGlobalVisibleRect(r) }, below) }
        file.absoluteFile.parentFile.mkdirs()
        FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}

/** the phone's camera (none here) showing the scanner the QR code TEXT: zxing encodes it, the scanner's own decoder reads the
 *  image, and its barcode view takes the result as from a camera frame (its decode-succeeded message); false if not read */
fun showQrCode(scanner: BarcodeView, text: String): Boolean {
    val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
    val image = ByteArray(code.width * code.height) { if (code.get(it % code.width, it / code.width)) 0 else -1 }
    val result = scanner.decoderFactory.createDecoder(HashMap<DecodeHintType, Any>())
        .decode(PlanarYUVLuminanceSource(image, code.width, code.height, 0, 0, code.width, code.height, false)) ?: return false
    val handler = BarcodeView::class.java.getDeclaredField("resultHandler").apply { isAccessible = true }.get(scanner) as android.os.Handler
    android.os.Message.obtain(handler, com.google.zxing.client.android.R.id.zxing_decode_succeeded, BarcodeResult(result, null)).sendToTarget()
    return true
}

/** Starts the app as a phone does: the manifest's content providers (FirebaseInitProvider) before the application's onCreate. */
class PhoneStart(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val environment = (sandbox as AndroidSandbox).testEnvironment
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType).invoke(environment, true)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}

/** the phone's back key: Activity.onBackPressed ends in the activity's own finish() (Robolectric's only marks it finished) */
@Implements(Activity::class)
class BackKey : ShadowActivity() {
    @Implementation
    override fun onBackPressed() = realActivity.finish()
}
