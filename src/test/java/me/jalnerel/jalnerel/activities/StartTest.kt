package me.jalnerel.jalnerel.activities

import android.os.Looper
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.activities.dashboard.MainActivity
import me.jalnerel.jalnerel.activities.onboarding.OnboardingActivity
import me.jalnerel.jalnerel.host.FeatureSplits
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
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun splits() = FeatureSplits.install(app)

    /** the app starts Koin in its onCreate; each test starts the app anew */
    @After
    fun koin() = stopKoin()

    private fun nextScreenAfterSplash(): String {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(splash.isFinishing)
        return shadowOf(splash).nextStartedActivity.component!!.className
    }

    @Test
    fun firstRunGoesToOnboarding() {
        assertTrue(app is JalnerelApplication)
        assertEquals(OnboardingActivity::class.java.name, nextScreenAfterSplash())
    }

    @Test
    fun finishedOnboardingGoesToTheDashboard() {
        SharedPreferenceHelpers.putFinishOnboarding(app, 3)
        assertEquals(MainActivity::class.java.name, nextScreenAfterSplash())
    }
}
