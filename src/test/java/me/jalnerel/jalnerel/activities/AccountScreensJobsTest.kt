package me.jalnerel.jalnerel.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.tencent.mm.opensdk.modelmsg.SendAuth
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.activities.onboarding.LoginActivity
import me.jalnerel.jalnerel.host.FeatureSplits
import me.jalnerel.jalnerel.host.HostServices
import me.jalnerel.jalnerel.host.cloud.CloudServer
import me.jalnerel.jalnerel.models.User
import me.jalnerel.jalnerel.nanoleafclient.HomeSyncV2
import me.jalnerel.jalnerel.wxapi.WXEntryActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The account screens (LoginActivity and its fragments) against the stand-in cloud, with the app's own Application. */
@RunWith(RobolectricTestRunner::class)
class AccountScreensJobsTest {
    companion object {
        /**
         * Started once for the class; setUp resets its state before each test.
         */
        @BeforeClass @JvmStatic fun cloud() { CloudServer.start() }

        /**
         * The whole cloud state is parsed as one JSON object; the tests read its accounts map.
         */
        fun cloudState(): JsonObject = JsonParser.parseString(CloudServer.state()).asJsonObject

        /** lets the app's time and work pass (its delayed posts too) until get() answers */
        fun <T : Any> await(what: String, get: () -> T?): T {
            // A 20 s wall-clock limit. Each round advances the main looper's clock by 100 ms so
            // delayed posts run, asks get(), then sleeps 10 ms so work on other threads can
            // proceed.
            val end = System.currentTimeMillis() + 20000
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                get()?.let { return it }
                Thread.sleep(10)
            }
            // Reached only when get() never gave a non-null value within the limit.
            throw AssertionError("timed out waiting for $what")
        }
    }

    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        CloudServer.reset()
        FeatureSplits.install(app)
        HostServices.install(app)
        // Clears the static home sync instance by reflection, so no test inherits one left by an
        // earlier test.
        HomeSyncV2::class.java.getDeclaredField("homeSyncV2Instance").apply { isAccessible = true }.set(null, null)
    }

    @After fun tearDown() = stopKoin()

    /**
     * Idling after performClick lets the click's posted work run before the next step.
     */
    private fun Activity.click(id: Int) { findViewById<View>(id).performClick(); shadowOf(Looper.getMainLooper()).idle() }
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * single() fails the test unless the cloud holds exactly one account; after the reset, that is
     * the one the test created.
     */
    private fun account() = cloudState().getAsJsonObject("accounts").entrySet().single().value.asJsonObject

    @Test
    fun signUpShowEditAndLogOut() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.click(R.id.createAccountButton)
        login.type(R.id.firstNameText, "Ada"); login.type(R.id.lastNameText, "Lovelace")
        login.click(R.id.nextButton)
        login.type(R.id.usernameText, "ada"); login.type(R.id.emailText, "ada@example.com"); login.type(R.id.passwordText, "Secret123!")
        login.click(R.id.submitButton)
        // Submitting with the policy box unticked must show the errorAgreePolicy text.
        assertEquals(R.string.errorAgreePolicy.let(login::getString), login.text(R.id.errorText))
        login.findViewById<CheckBox>(R.id.privacyPolicyCheckBox).isChecked = true
        login.click(R.id.submitButton)
        // A successful sign-up starts CloudSyncOverlayActivity; await polls the next started
        // activity until one appears.
        await("the overlay after sign-up") { shadowOf(login).nextStartedActivity }
            .also { assertEquals(CloudSyncOverlayActivity::class.java.name, it.component!!.className) }
        assertEquals("ada@example.com", account()["email"].asString)

        // the account screen: no eero on the cloud, so it offers to connect one
        val shown = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // A new LoginActivity with a signed-in user shows the account. The email may be filled
        // after setup, so the test waits for non-empty text.
        await("the account") { shown.findViewById<TextView>(R.id.userEmail)?.text?.takeIf { it.isNotEmpty() } }
        assertEquals("ada", shown.text(R.id.userName))
        // The eero button reads connect once the check has found none on the cloud.
        await("the eero check") { shown.text(R.id.eeroConnectButton).takeIf { it == shown.getString(R.string.connect) } }

        // edit: the name fields take no emoji
        shown.click(R.id.editAccountButton)
        // The escape is a surrogate pair forming one emoji; the field drops it and leaves only the
        // letters.
        shown.type(R.id.firstNameText, "Ada\uD83D\uDE00")
        assertEquals("Ada", shown.text(R.id.firstNameText))
        shown.type(R.id.lastNameText, "King"); shown.type(R.id.emailText, "ada.king@example.com")
        shown.click(R.id.updateButton)
        // Waits until both the new email and the new last name have reached the cloud account.
        await("the edit on the cloud") { account().takeIf { it["email"].asString == "ada.king@example.com" &&
            it.getAsJsonObject("user_profile")["last_name"].asString == "King" } }
        // The first name on the cloud stays plain, so the emoji was never sent.
        assertEquals("Ada", account().getAsJsonObject("user_profile")["first_name"].asString)
        // takeIf turns false into null, so await keeps polling until the screen finishes.
        await("the screen closing") { shown.isFinishing.takeIf { it } }
        assertEquals("King", User.currentUser!!.userProfile!!.getLastName())

        val again = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Logging out must clear the current user, set RESULT_OK and show the create-account
        // button again.
        again.click(R.id.logoutButton)
        assertNull(User.currentUser)
        assertEquals(Activity.RESULT_OK, shadowOf(again).resultCode)
        again.findViewById<View>(R.id.createAccountButton)!!.let { assertEquals(View.VISIBLE, it.visibility) }
    }

    /** Recreated (a rotation), the sign-in screen is still left with back. */
    @Test
    fun backLeavesTheSignInScreenAfterARotation() {
        // recreate() destroys and rebuilds the activity as a configuration change does; idling
        // lets the rebuilt screen settle before back is pressed.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().recreate().get()
        shadowOf(Looper.getMainLooper()).idle()
        login.onBackPressed()
        assertEquals(true, login.isFinishing)
    }

    /** WeChat hands its answer to WXEntryActivity, which broadcasts the code; the sign-in screen logs in with it. */
    @Test
    fun weChatSignIn() {
        // The sign-in screen is set up first, so it exists when the code is broadcast.
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        val content = "content"
        // The SDK's checksum method, reached by reflection, gets the same content, sdkVersion
        // number and package that the intent carries below.
        val checksum = Class.forName("com.tencent.mm.opensdk.channel.a.a")
            .getMethod("a", String::class.java, Int::class.javaPrimitiveType, String::class.java).invoke(null, content, 0x27000D00, "com.tencent.mm")
        // SendAuth.Resp writes its code and an errCode of 0 into the extras.
        val extras = Bundle().also { SendAuth.Resp().apply { code = "wx-code-7"; errCode = 0 }.toBundle(it) }
        val fromWeChat = Intent(app, WXEntryActivity::class.java).putExtras(extras)
            .putExtra("wx_token_key", "com.tencent.mm.openapi.token").putExtra("_mmessage_content", content)
            .putExtra("_mmessage_sdkVersion", 0x27000D00).putExtra("_mmessage_appPackage", "com.tencent.mm")
            .putExtra("_mmessage_checksum", checksum as ByteArray).putExtra("_wxapi_command_type", 1)
        // Setup hands WXEntryActivity the intent; it must finish itself at once.
        val entry = Robolectric.buildActivity(WXEntryActivity::class.java, fromWeChat).setup().get()
        assertEquals(true, entry.isFinishing)
        // The sign-in completes asynchronously, so the test waits for a current user.
        val user = await("the WeChat sign-in") { User.currentUser }
        val account = account()
        // The cloud records a wechat account keyed by the code, and the app's user is that
        // account.
        assertEquals("wechat", account["provider"].asString)
        assertEquals("wx-code-7", account["provider_id"].asString)
        assertEquals(account["id"].asString, user.id)
    }

    /** the WeChat code that WXEntryActivity broadcasts goes to this app alone */
    @Test
    fun weChatCodeIsBroadcastToThisAppOnly() {
        val content = "content"
        val checksum = Class.forName("com.tencent.mm.opensdk.channel.a.a")
            .getMethod("a", String::class.java, Int::class.javaPrimitiveType, String::class.java).invoke(null, content, 0x27000D00, "com.tencent.mm")
        val extras = Bundle().also { SendAuth.Resp().apply { code = "wx-code-8"; errCode = 0 }.toBundle(it) }
        val fromWeChat = Intent(app, WXEntryActivity::class.java).putExtras(extras)
            .putExtra("wx_token_key", "com.tencent.mm.openapi.token").putExtra("_mmessage_content", content)
            .putExtra("_mmessage_sdkVersion", 0x27000D00).putExtra("_mmessage_appPackage", "com.tencent.mm")
            .putExtra("_mmessage_checksum", checksum as ByteArray).putExtra("_wxapi_command_type", 1)
        Robolectric.buildActivity(WXEntryActivity::class.java, fromWeChat).setup()
        // single() fails if there is no WECHAT_AUTH broadcast or more than one.
        val sent = shadowOf(app).broadcastIntents.single { it.action == "WECHAT_AUTH" }
        assertEquals("wx-code-8", sent.getStringExtra("WECHAT_AUTH"))
        // An explicit package limits delivery to this app.
        assertEquals(app.packageName, sent.`package`)
    }
}
