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
 * Sign-in with WeChat, Facebook and Google from the app's sign-in screen (the app's own Application, as StartTest):
 * their SDKs are not run; each service's answer is handed to the app where the SDK would hand it on.
 */
@RunWith(RobolectricTestRunner::class)
class SignInJobsTest {
    companion object {
        @BeforeClass @JvmStatic fun cloud() { CloudServer.start() }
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
        // WeChat: its SDK hands the auth code to WXEntryActivity, which passes it on to the sign-in screen
        triage()
        Robolectric.buildActivity(WXEntryActivity::class.java).get().onResp(SendAuth.Resp().apply { errCode = 0; code = "wx-code-1" })
        assertEquals("wx-code-1", signedIn("wechat")["provider_id"].asString)

        // Facebook: its login leaves a token, then the app asks the service's Graph for the profile, which the sign-in
        // service would answer (not here); the cloud sign-in gets what the Graph answer would hand on
        SharedPreferenceHelpers.removeCurrentUserId(app)
        AccessToken.setCurrentAccessToken(AccessToken("fb-token", FacebookSdk.getApplicationId(), "fb-7", null, null, null, null, null, null, null))
        triage().requireView().findViewById<View>(R.id.facebookSignInButton).performClick()
        val facebook = GlobalContext.get().get<JalnerelNetworking>()
        var user: User? = null
        facebook.facebookLogin("fb-7", "fb-token", null, "ada@fb.example", object : retrofit.Callback<User> {
            override fun success(t: User?, response: retrofit.client.Response?) { user = t }
            override fun failure(error: retrofit.RetrofitError?) { throw AssertionError(error) }
        })
        await("the facebook account") { user }
        assertEquals("fb-7", cloud().getAsJsonObject("accounts").entrySet().single { it.value.asJsonObject["provider"].asString == "facebook" }.value.asJsonObject["provider_id"].asString)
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
