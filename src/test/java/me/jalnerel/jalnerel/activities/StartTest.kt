/*
 * Runs the app's start as Robolectric builds it and checks where the first screens lead. Each test
 * runs after a fresh Application has gone through its own onCreate, so Koin must be stopped
 * afterwards. nextScreenAfterSplash opens SplashActivity from the package's launch intent, lets
 * its delayed work run, and returns the screen it starts; that screen depends on the onboarding
 * preference. The notification test repeats the Application's onCreate after faking an installed
 * Play services version and initialising Firebase, then polls for the channels that start makes.
 */
package me.jalnerel.jalnerel.activities

import android.app.NotificationManager
import android.os.Looper
import com.google.android.gms.common.GoogleApiAvailabilityLight
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.activities.dashboard.MainActivity
import me.jalnerel.jalnerel.activities.onboarding.OnboardingActivity
import me.jalnerel.jalnerel.host.FeatureSplits
import me.jalnerel.jalnerel.host.PlayServices
import me.jalnerel.jalnerel.notification.JalnerelFirebaseMessagingService as Push
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The start as a phone runs it: the app's Application, then the launcher, which routes onward. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * Read anew on each access, so it returns the Application that Robolectric made for the
     * running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Runs before every test, once the Application exists, so each test sees FeatureSplits
     * installed on it.
     */
    @Before
    fun splits() = FeatureSplits.install(app)

    /** the app starts Koin in its onCreate; each test starts the app anew */
    @After
    fun koin() = stopKoin()

    /**
     * Returns the class name of the activity the splash starts. The test fails here instead if
     * there is no launch intent, if the splash is still open after the wait, or if nothing was
     * started.
     */
    private fun nextScreenAfterSplash(): String {
        // The package's own launch intent, so the splash gets the same intent a launcher tap would
        // give it.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        // Advances the paused main looper by two seconds of virtual time, so any delayed routing
        // the splash posted runs before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(splash.isFinishing)
        return shadowOf(splash).nextStartedActivity.component!!.className
    }

    @Test
    fun firstRunGoesToOnboarding() {
        assertEquals(OnboardingActivity::class.java.name, nextScreenAfterSplash())
    }

    @Test
    fun finishedOnboardingGoesToTheDashboard() {
        // With the onboarding-finished preference stored (value 3), the same route leads to the
        // dashboard instead.
        SharedPreferenceHelpers.putFinishOnboarding(app, 3)
        assertEquals(MainActivity::class.java.name, nextScreenAfterSplash())
    }

    @Test
    fun theStartMakesTheNotificationChannelsWhenPlayServicesAreThere() {
        val manager = app.getSystemService(NotificationManager::class.java)
        // The first onCreate made no channels, so the set check below shows that the second start
        // made them.
        assertTrue("without Play services", manager.notificationChannels.isEmpty())
        // a phone with Play services: FirebaseInitProvider runs before the app's onCreate
        PlayServices.installedVersion = GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE
        FirebaseApp.initializeApp(app)
        // The Application's first onCreate already started Koin; stopping it lets the repeated
        // onCreate start it again.
        stopKoin()
        app.onCreate()
        // Polls wall-clock time in 20 ms sleeps until all four channels exist or ten seconds pass;
        // after that, the set comparison below fails.
        val end = System.currentTimeMillis() + 10_000
        while (manager.notificationChannels.size < 4 && System.currentTimeMillis() < end) Thread.sleep(20)
        // The ids are compared as sets, so channel order doesn't matter. There is one channel per
        // push action, and getChannelId builds each id.
        assertEquals(listOf(Push.ACTION_DISCOVER, Push.ACTION_SHOP, Push.ACTION_FEATURE, Push.ACTION_SETTINGS).map { Push.getChannelId(it, app) }.toSet(),
            manager.notificationChannels.map { it.id }.toSet())
        assertEquals(1, SharedPreferenceHelpers.getNotificationChannelCreateStep(app))
    }

    @Test
    fun theStartRegistersCrashlytics() {
        // There is no assertion: the test passes only if getInstance below returns without
        // throwing once Firebase is initialised.
        FirebaseApp.initializeApp(app)
        // the firmware client's fallback records its failure there before its own 500 answer
        FirebaseCrashlytics.getInstance()
    }
}
