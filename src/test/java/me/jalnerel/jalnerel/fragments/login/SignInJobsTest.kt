package me.jalnerel.jalnerel.fragments.login

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import com.facebook.AccessToken
import com.facebook.FacebookSdk
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Status
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.tencent.mm.opensdk.modelmsg.SendAuth
import java.util.Base64
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.activities.onboarding.LoginActivity
import me.jalnerel.jalnerel.host.FeatureSplits
import me.jalnerel.jalnerel.host.HostServices
import me.jalnerel.jalnerel.host.PhoneHttp
import me.jalnerel.jalnerel.host.cloud.CloudServer
import me.jalnerel.jalnerel.models.User
import me.jalnerel.jalnerel.nanoleafclient.JalnerelNetworking
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers
import me.jalnerel.jalnerel.wxapi.WXEntryActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Sign-in with Facebook and Google from the app's sign-in screen (the app's own Application, as StartTest; WeChat's:
 * AccountScreensJobsTest.weChatSignIn): the other apps' sign-ins are not run; each one's answer is handed to the app where
 * the SDK would hand it on.
 */
@RunWith(RobolectricTestRunner::class)
class SignInJobsTest {
    companion object {
        /** Facebook's Graph is the stand-in's, asked as the phone asks it (the start command's); the name resolves (the JVM keeps a failed look-up 10 s) */
        @BeforeClass @JvmStatic fun cloud() { CloudServer.start(graph = true); PhoneHttp.install()
            repeat(30) { if (runCatching { java.net.InetAddress.getByName(CloudServer.FACEBOOK_GRAPH) }.isFailure) Thread.sleep(500) } }
    }

    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        CloudServer.reset()
        FeatureSplits.install(app)
        HostServices.install(app)
    }

    @After fun tearDown() = stopKoin()

    private fun cloud(): JsonObject = JsonParser.parseString(CloudServer.state()).asJsonObject

    private fun <T : Any> await(what: String, get: () -> T?): T {
        val end = System.currentTimeMillis() + 20000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("timed out waiting for $what")
    }

    @Test
    fun socialSignIn() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        fun triage() = await("the sign-in choices") {
            login.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.filterIsInstance<OnboardingAccountTriageFragment>().firstOrNull()
        }
        fun signedIn(provider: String): JsonObject {
            await("the $provider account") { User.currentUser }
            assertEquals(app.getString(R.string.loggedIn), ShadowToast.getTextOfLatestToast())
            return cloud().getAsJsonObject("accounts").entrySet().single { it.value.asJsonObject["provider"].asString == provider }.value.asJsonObject
        }
        // Facebook: its login left a token (the Facebook app signed the user in, as `signin:` does), so the button asks the
        // service's Graph for the profile and signs in to the cloud with it
        CloudServer.feed("facebook", """{"access_token":"fb-token","id":"fb-7","email":"ada@fb.example","name":"ada"}""")
        AccessToken.setCurrentAccessToken(AccessToken("fb-token", FacebookSdk.getApplicationId(), "fb-7", null, null, null, null, null, null, null))
        triage().requireView().findViewById<View>(R.id.facebookSignInButton).performClick()
        assertEquals("fb-7", signedIn("facebook")["provider_id"].asString)
        assertEquals("ada@fb.example", User.currentUser!!.email)

        // Google: its sign-in activity's result carries the account with its ID token (claims as the service signs them)
        SharedPreferenceHelpers.removeCurrentUserId(app)
        val claims = Base64.getUrlEncoder().withoutPadding().encodeToString("""{"sub":"g-42","email":"ada@gmail.example","name":"Ada L"}""".toByteArray())
        val account = GoogleSignInAccount.zaa("g-42", "h.$claims.s", "ada@gmail.example", "Ada L", "Ada", "L", null, Long.MAX_VALUE / 2000, "g-42", HashSet())
        triage().onActivityResult(6969, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS))
        assertEquals("ada@gmail.example", signedIn("google")["email"].asString)
        assertEquals("ada@gmail.example", User.currentUser!!.email)
    }
}
