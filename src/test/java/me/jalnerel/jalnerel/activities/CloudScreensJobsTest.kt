package me.jalnerel.jalnerel.activities

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.activities.AccountScreensJobsTest.Companion.await
import me.jalnerel.jalnerel.activities.AccountScreensJobsTest.Companion.cloudState
import me.jalnerel.jalnerel.host.FeatureSplits
import me.jalnerel.jalnerel.host.HostServices
import me.jalnerel.jalnerel.host.cloud.CloudServer
import me.jalnerel.jalnerel.intentservices.HomeSyncV2Service
import me.jalnerel.jalnerel.models.User
import me.jalnerel.jalnerel.nanoleafclient.HomeSyncV2
import me.jalnerel.jalnerel.nanoleafclient.JalnerelNetworking
import me.jalnerel.jalnerel.repository.EeroNetworkRepository
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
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
import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

/** Cloud sync and the eero sign-in screens against the stand-in cloud, with the app's own Application. */
@RunWith(RobolectricTestRunner::class)
class CloudScreensJobsTest {
    companion object {
        @BeforeClass @JvmStatic fun cloud() { CloudServer.start() }
    }

    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        CloudServer.reset()
        FeatureSplits.install(app)
        HostServices.install(app)
        HomeSyncV2::class.java.getDeclaredField("homeSyncV2Instance").apply { isAccessible = true }.set(null, null)
        var done = false
        GlobalContext.get().get<JalnerelNetworking>().signUp("ada@example.com", "Secret123!", "Ada", "Lovelace", "ada", object : Callback<User> {
            override fun success(t: User?, response: Response?) { done = true }
            override fun failure(error: RetrofitError?) { throw error!! }
        })
        await("the sign-up") { done.takeIf { it } }
    }

    @After fun tearDown() = stopKoin()

    /** The overlay starts a home sync, follows its four steps and closes with the sync's result code. */
    @Test
    fun overlayFollowsAHomeSyncToItsEnd() {
        val overlay = Robolectric.buildActivity(CloudSyncOverlayActivity::class.java).setup().get()
        val started = await("the sync service") { shadowOf(app).nextStartedService?.takeIf { it.component?.className == HomeSyncV2Service::class.java.name } }
        Robolectric.buildIntentService(HomeSyncV2Service::class.java, started).create().handleIntent()
        await("the overlay closing") { overlay.isFinishing.takeIf { it } }
        assertEquals(77, shadowOf(overlay).resultCode)
        assertTrue(cloudState().getAsJsonObject("homesync").size() == 1)
        assertTrue(HomeSyncV2.getInstance(app).lastSyncHomes > 0)
    }

    /** The eero sign-in page loads in the web view; when the partner's callback page has loaded, the result goes back. */
    @Test
    fun eeroLoginHandsTheResultBack() {
        val url = runBlocking { GlobalContext.get().get<EeroNetworkRepository>().getEeroUrl() }!!
        val eero = Robolectric.buildActivity(EeroLoginActivity::class.java,
            Intent(app, EeroLoginActivity::class.java).putExtra(EeroLoginActivity.EERO_LOGIN_URL, url)).setup().get()
        val web = eero.findViewById<WebView>(R.id.webView)
        assertEquals(url, shadowOf(web).lastLoadedUrl)
        val client = shadowOf(web).webViewClient
        client.onPageFinished(web, url)
        assertFalse(eero.isFinishing)
        // the page's sign-in redirects to the partner callback, as the web view follows it
        val page = (URL(url).openConnection() as HttpURLConnection).apply { instanceFollowRedirects = false }
        val callback = page.getHeaderField("Location")
        assertTrue(client.shouldOverrideUrlLoading(web, callback))
        client.onPageFinished(web, callback)
        assertTrue(eero.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(eero).resultCode)
        assertEquals(1, cloudState().getAsJsonObject("eero_networks").size())
    }
}
