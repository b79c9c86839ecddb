/*
 * Runs the app's first screens under Robolectric as a user would: the splash with its stored
 * campaign ad, onboarding to its completion screen, the main tabs, circadian lighting with its
 * location search, settings and help, and the motion sensor beta card. Each test installs the
 * feature splits and host services first, then seeds SharedPreferences or the default Realm. It
 * builds a screen, clicks views and advances the main looper, then checks the next started
 * activity, the stored data or the visible views. tearDown puts back the default locale that the
 * zh-rCN tests change and stops Koin.
 */
package me.jalnerel.jalnerel.activities

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import io.realm.Realm
import io.realm.RealmList
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.activities.dashboard.MainActivity
import me.jalnerel.jalnerel.activities.onboarding.OnboardingActivity
import me.jalnerel.jalnerel.activities.onboarding.OnboardingCompleteActivity
import me.jalnerel.jalnerel.adapters.SettingsAdapter
import me.jalnerel.jalnerel.dialogfragments.CampaignAdFragment
import me.jalnerel.jalnerel.fragments.CircadianSettingsFragment
import me.jalnerel.jalnerel.fragments.SettingsFragment
import me.jalnerel.jalnerel.fragments.dashboard.DashboardEmptyDeviceFragment
import me.jalnerel.jalnerel.host.FeatureSplits
import me.jalnerel.jalnerel.host.HostServices
import me.jalnerel.jalnerel.host.cloud.CloudServer
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Characteristic
import me.jalnerel.jalnerel.models.CircadianLighting
import me.jalnerel.jalnerel.models.Home
import me.jalnerel.jalnerel.models.Service
import me.jalnerel.jalnerel.models.dao.HomeDAO
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.Date
import java.util.Locale

/** The first screens' jobs as a user does them: the splash ad, onboarding, the tabs, circadian lighting, settings and help. */
@RunWith(RobolectricTestRunner::class)
class MainScreensJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Captured when the test instance is made, before a test switches to Simplified Chinese, so
     * tearDown can restore it.
     */
    private val locale = Locale.getDefault()
    /**
     * Nothing is written until a test passes it to store. copyToRealmOrUpdate replaces the record
     * with the same primary key, so storing it again doesn't add a second home.
     */
    private val home = Home().also { it.uuid = "home-1"; it.name = "Home"; it.isCurrentHome = true }

    /** as the phone: the feature splits installed, the app's bound service handed to its screens */
    @Before
    fun setUp() { FeatureSplits.install(app); HostServices.install(app) }

    @After
    fun tearDown() { Locale.setDefault(locale); stopKoin() }

    /**
     * Advances the paused main looper's clock by ms and runs what falls due. The 50 ms default
     * covers short posts; tests that wait for delayed starts pass 1000 to 2000.
     */
    private fun idle(ms: Long = 50) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * setup takes the activity through create, start, resume and visible. The idle after it lets
     * posted work run before the caller reads views.
     */
    private fun <T : Activity> open(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
        Robolectric.buildActivity(cls, intent).setup().get().also { idle() }

    /**
     * Writes all objects in one transaction on the default Realm; use closes the instance even if
     * the transaction throws.
     */
    private fun store(vararg objects: io.realm.RealmObject) =
        Realm.getDefaultInstance().use { r -> r.executeTransaction { objects.forEach { o -> r.copyToRealmOrUpdate(o) } } }

    /** idles until the activity starts another (async Realm work runs off the main thread) */
    private fun started(a: Activity): Intent {
        // Polls for up to 5 s of wall time, because idling the looper can't finish work on other
        // threads. Each round idles the main looper and then sleeps 10 ms.
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) {
            // Robolectric's nextStartedActivity removes the intent it returns, so each start is
            // seen once.
            shadowOf(a).nextStartedActivity?.let { return it }
            idle(); Thread.sleep(10)
        }
        throw AssertionError("${a.javaClass.simpleName} started nothing")
    }

    /** An ad that an earlier launch fetched; the campaign server (the stand-in cloud) now offers it again if [offered], else none. */
    private fun storeSplashAd(maxCount: Int, expires: Long, offered: Boolean = false) {
        // An android.resource URI to a drawable in the app's own package, readable without any
        // network.
        val image = "android.resource://${app.packageName}/drawable/ic_dashboard_svg"
        SharedPreferenceHelpers.resetSplashAd(app, image)
        // The stored ad gets an empty click URL, the expiry in epoch seconds and the count of
        // showings left.
        SharedPreferenceHelpers.setSplashAd(app, "", expires, maxCount)
        // reset after start empties whatever earlier tests fed, so an ad that is not offered
        // leaves the campaign feed empty.
        CloudServer.start(); CloudServer.reset()
        if (offered) CloudServer.feed("campaign", """{"type":"startup","imageUrl":"$image","url":"","endDate":$expires,"maxCount":$maxCount}""")
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    fun splashShowsAStoredCampaignAdUntilItsSkip() {
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE)
        // Three showings left, expiring 3600 s from now, and offered again. The splash shows it
        // and counts one showing.
        storeSplashAd(3, Date().time / 1000 + 3600, offered = true)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, splash.findViewById<View>(R.id.campaignAdLayout).visibility)
        assertEquals(1, SharedPreferenceHelpers.getSplashCampaignAdCount(app))
        // No screen is started yet, because the shown ad holds the splash until Skip is clicked.
        assertNull(shadowOf(splash).nextStartedActivity)

        splash.findViewById<View>(R.id.skipButton).performClick()
        assertEquals(OnboardingActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }

    @Test
    fun backDuringTheSplashOpensNoScreenAfterIt() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        // Back, followed by the full teardown, must cancel any start the splash had scheduled; 1.5
        // s of looper time then passes with nothing started.
        splash.get().onBackPressed()
        splash.pause().stop().destroy()
        idle(1500)
        assertNull(shadowOf(splash.get()).nextStartedActivity)
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    fun anAdAtItsLastShowingIsRemovedAndAnExpiredOneNotShown() {
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE)
        // maxCount 1 makes this launch the last showing, so setup alone must remove the stored ad
        // picture.
        storeSplashAd(1, Date().time / 1000 + 3600)
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        assertEquals("", SharedPreferenceHelpers.getSplashCampaignAdPicture(app))

        // Expired 60 s ago, maxCount -1 and not offered: the ad layout stays gone, and after 1.5 s
        // the splash moves on to onboarding.
        storeSplashAd(-1, Date().time / 1000 - 60)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(View.GONE, splash.findViewById<View>(R.id.campaignAdLayout).visibility)
        idle(1500)
        assertEquals(OnboardingActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }

    @Test
    fun theDashboardAdTheSplashHandsOnShowsOverTheMainScreenUntilClosed() {
        SharedPreferenceHelpers.putFinishOnboarding(app, 3)
        // The extra carries two entries in order, the image URI and then a link URL.
        val ad = arrayListOf("android.resource://${app.packageName}/drawable/ic_dashboard_svg", "https://vendor.example/spring")
        val main = open(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra(SplashActivity.DASHBOARD_CAMPAIGN_AD, ad))
        // The ad is a CampaignAdFragment tagged with the same key as the extra; the cast fails the
        // test if none is shown.
        val shown = main.supportFragmentManager.findFragmentByTag(SplashActivity.DASHBOARD_CAMPAIGN_AD) as CampaignAdFragment
        // Closing removes the fragment through a transaction, and the idle lets it finish before
        // the tag lookup.
        shown.dialog!!.findViewById<View>(R.id.closeAd).performClick(); idle()
        assertNull(main.supportFragmentManager.findFragmentByTag(SplashActivity.DASHBOARD_CAMPAIGN_AD))
    }

    @Test
    fun onboardingAssignsThePairedLightToAHomeAndRoom() {
        // The accessory is stored in the home but with no room, so onboarding has to place it.
        store(home, Accessory().also { it.uuid = "acc-1"; it.name = "Shapes"; it.home = home })
        val onboarding = open(OnboardingActivity::class.java,
            Intent(app, OnboardingActivity::class.java).putExtra("assignAccessoryTag", "acc-1"))
        onboarding.findViewById<View>(R.id.continueButton).performClick(); idle()
        onboarding.findViewById<View>(R.id.nextButton).performClick(); idle()   // the home keeps its name
        onboarding.findViewById<View>(R.id.nextButton).performClick()           // no room chosen: unassigned

        val complete = started(onboarding)
        assertEquals(OnboardingCompleteActivity::class.java.name, complete.component!!.className)
        assertTrue(complete.getBooleanExtra("FINISHED_ONBOARDING_WITH_AURORA", false))
        assertTrue(SharedPreferenceHelpers.getFinishedOnboarding(app))
        // A fresh Realm instance reads the committed room; findFirst!! fails if the accessory is
        // gone.
        val room = Realm.getDefaultInstance().use { it.where(Accessory::class.java).equalTo("uuid", "acc-1").findFirst()!!.room?.name }
        assertEquals(app.getString(R.string.unassignedDevices), room)

        val done = open(OnboardingCompleteActivity::class.java, complete)
        // The completion screen starts MainActivity only after a delay, so 2 s of looper time are
        // advanced before the check.
        idle(2000)
        val main = shadowOf(done).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertTrue(main.getBooleanExtra("NAVIGATE_TO_DASHBOARD_KEY", false))
    }

    @Test
    fun backOnTheCompletionScreenOpensNoDashboardAfterIt() {
        val done = Robolectric.buildActivity(OnboardingCompleteActivity::class.java).setup()
        done.get().onBackPressed()
        // As with the splash, back plus teardown must leave no delayed start behind after 2 s.
        done.pause().stop().destroy()
        idle(2000)
        assertNull(shadowOf(done.get()).nextStartedActivity)
    }

    @Test
    fun mainActivityOpensTheTabItsIntentAsksFor() {
        SharedPreferenceHelpers.putFinishOnboarding(app, 3)
        // Stored tab 4 is used when the intent names no tab; each action and the SELECT_TAB_KEY
        // extra overrides it.
        SharedPreferenceHelpers.putPreviousTabKey(app, 4)
        // Each call builds a fresh MainActivity and idles 1 s, so the pager has moved before
        // currentItem is read.
        fun tab(intent: Intent) = open(MainActivity::class.java, intent).also { idle(1000) }.findViewById<ViewPager>(R.id.pager).currentItem
        assertEquals("the tab left last time", 4, tab(Intent(app, MainActivity::class.java)))
        assertEquals("a feature notification", 2, tab(Intent(app, MainActivity::class.java).setAction("OPEN_ACTIVITY_MAIN_FEATURE")))
        assertEquals("a discover notification", 1, tab(Intent(app, MainActivity::class.java).setAction("OPEN_ACTIVITY_MAIN_DISCOVER")))
        assertEquals(0, tab(Intent(app, MainActivity::class.java).putExtra(MainActivity.SELECT_TAB_KEY, 0)))
    }

    @Test
    fun circadianLightingTakesACityFromTheListAndIsSaved() {
        val circadian = open(CircadianSettingActivity::class.java)
        circadian.findViewById<View>(R.id.edit_location).performClick()
        val forResult = shadowOf(circadian).nextStartedActivityForResult
        val search = open(LocationSearchActivity::class.java, forResult.intent)
        // The idle lets the typed filter reach the list; "Ams" must narrow the results to exactly
        // one entry.
        search.findViewById<EditText>(R.id.search_location_text).setText("Ams"); idle()
        val list = search.findViewById<RecyclerView>(R.id.location_search_results)
        assertEquals(1, list.adapter!!.itemCount)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertTrue(search.isFinishing)

        // Robolectric doesn't pass results between activities by itself, so the search's result
        // code and intent are handed to the circadian screen by hand.
        shadowOf(circadian).receiveResult(forResult.intent, shadowOf(search).resultCode, shadowOf(search).resultIntent)
        assertEquals("Amsterdam, Netherlands", circadian.findViewById<TextView>(R.id.location_value).text.toString())
        // The click handler is called directly with no view.
        circadian.saveButtonClicked(null)
        val saved = Realm.getDefaultInstance().use { it.where(CircadianLighting::class.java).findFirst()!! }
        assertEquals("Amsterdam, Netherlands", saved.location)
        // The latitude is a Float, so it is compared within 0.001.
        assertEquals(52.3676f, saved.latitude, 0.001f)
        assertEquals("Europe/Amsterdam", saved.timezone)
    }

    /** the manual settings chosen, then the screen turned: its settings come back, still the manual ones */
    @Test
    fun circadianLightingKeepsItsManualSettingsWhenTheScreenTurns() {
        // The controller is kept rather than the activity, so recreate can be called on it later.
        val controller = Robolectric.buildActivity(CircadianSettingActivity::class.java).setup().also { idle() }
        controller.get().findViewById<android.widget.RadioButton>(R.id.manual_button).performClick(); idle()
        // recreate destroys and rebuilds the activity as a configuration change does. The MANUAL
        // fragment must come back visible.
        controller.recreate(); idle()
        assertTrue(controller.get().supportFragmentManager.findFragmentByTag("MANUAL")!!.isVisible)
        assertEquals(CircadianSettingsFragment.TYPE.MANUAL,
            androidx.lifecycle.ViewModelProvider(controller.get()).get(me.jalnerel.jalnerel.viewmodels.CircadianSettingViewModel::class.java).type)
    }

    @Test
    fun settingsOpensItsScreensAndHelpMailsFeedbackWithTheDevices() {
        SharedPreferenceHelpers.putFinishOnboarding(app, 3)
        SharedPreferenceHelpers.putPreviousTabKey(app, 4)
        val main = open(MainActivity::class.java).also { idle(1000) }
        // The settings tab's fragment is found by type among MainActivity's fragments.
        val rows = main.supportFragmentManager.fragments.first { it is SettingsFragment }.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        val settingsRow = (rows.adapter as SettingsAdapter).data.indexOfFirst { it.nameStringId == R.string.settings }
        // The list is measured and laid out by hand at 480 by 2000 px so it binds its rows;
        // otherwise the holder lookup could return null.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        rows.layout(0, 0, 480, 2000)
        rows.findViewHolderForAdapterPosition(settingsRow)!!.itemView.performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(main).nextStartedActivityForResult.intent.component!!.className)

        val settings = open(SettingsActivity::class.java)
        settings.findViewById<View>(R.id.warningsButton).performClick()
        assertEquals(WarningsActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
        settings.findViewById<View>(R.id.notificationButton).performClick()
        assertEquals(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(settings).nextStartedActivity.action)

        // Stored in the current home, so the bug report's device list includes it.
        store(Accessory().also { it.uuid = "acc-1"; it.name = "Desk Shapes"; it.home = HomeDAO.currentHomeCopy() })
        val help = open(HelpActivity::class.java)
        help.findViewById<View>(R.id.feedbackButton).performClick()
        // With no app resolving a mailto intent, feedback shows a toast and starts nothing.
        assertEquals(app.getString(R.string.noEmailClientInstalled), ShadowToast.getTextOfLatestToast())
        val mail = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
        // Registering a resolver for ACTION_SENDTO with mailto: lets the bug report find a mail
        // app and start its intent.
        shadowOf(app.packageManager).addResolveInfoForIntent(mail, ResolveInfo().also { it.activityInfo = ActivityInfo().also { a -> a.packageName = "mail"; a.name = "Mail" } })
        help.findViewById<View>(R.id.bugReportButton).performClick()
        val sent = shadowOf(help).nextStartedActivity
        assertEquals(app.getString(R.string.bugReportSubject), sent.getStringExtra(Intent.EXTRA_SUBJECT))
        // The body lists the accessory's name followed by a comma and a space.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Desk Shapes, "))
    }

    /** an Aurora with a Rhythm enrolled in the motion sensor beta (its characteristics as the light reports them) */
    private fun aurora(id: String, firmware: String) = Accessory().also {
        // Each characteristic's uuid joins the accessory id and its type, so two Auroras never
        // share a uuid.
        fun chr(type: String, set: (Characteristic) -> Unit) = Characteristic().also { c -> c.uuid = "$id-$type"; c.type = type; set(c) }
        fun service(type: String, c: Characteristic, vararg more: Characteristic) =
            Service().also { s -> s.uuid = "$id-s-$type"; s.type = type; s.characteristics = RealmList(c, *more) }
        it.uuid = id; it.name = "Aurora $id"; it.home = HomeDAO.currentHomeCopy()
        // The two Auroras a test stores differ only in id, name and this firmware string.
        it.services = RealmList(service("3E", chr("21") { c -> c.stringValue = "NL22" }, chr("52") { c -> c.stringValue = firmware }),
            service("A18E6901-CFA1-4D37-A10F-0071CEEEEEBD", chr("A18E6906-CFA1-4D37-A10F-0071CEEEEEBD") { c -> c.booleanValue = true }),
            service("85", chr("A18EA902-CFA1-4D37-A10F-0071CEEEEEBD") { c -> c.longValue = 3 }))
    }

    @Test
    fun theMotionSensorBetaCardListsTheAurorasWithNewEnoughFirmware() {
        SharedPreferenceHelpers.putFinishOnboarding(app, 3)
        SharedPreferenceHelpers.putIsMotionSensorAllowed(app, true)
        // Firmware 2.3.0 and 2.2.0 fall on either side of the cutoff the assertion names, so
        // exactly one should be listed.
        store(aurora("1", "2.3.0"), aurora("2", "2.2.0"))
        val main = open(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra(MainActivity.SELECT_TAB_KEY, 2))
        idle(1000)
        // Scrolling to position 3 and idling binds the views there before the tree is searched.
        main.findViewById<RecyclerView>(R.id.verticalRecyclerView).scrollToPosition(3); idle()
        // Walks the view tree depth first, yielding each view before its children.
        fun views(v: View): Sequence<View> = sequence { yield(v); if (v is android.view.ViewGroup) for (i in 0 until v.childCount) yieldAll(views(v.getChildAt(i))) }
        // the card's picture opens it; its Configure button opens the beta screen
        val title = views(main.window.decorView).first { it is TextView && it.text.toString() == app.getString(R.string.motionSensor) && it.isShown }
        (title.parent as View).findViewById<View>(R.id.image).performClick(); idle()
        // The Configure button is matched by id, text and visibility together, since more than one
        // blackButton can be in the tree.
        views(main.window.decorView).first { it.id == R.id.blackButton && it.isShown && (it as TextView).text.toString() == app.getString(R.string.configure) }
            .performClick()
        val opened = started(main)
        assertEquals(ExploreBetaActivity::class.java.name, opened.component!!.className)
        val beta = open(ExploreBetaActivity::class.java, opened)
        assertEquals(app.getString(R.string.motionSensor), beta.supportActionBar!!.title)
        val rows = beta.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals("only the Aurora from firmware 2.2.1", 1, rows.adapter!!.itemCount)
        assertEquals("Aurora 1", rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.accessoryNameLabel).text.toString())
    }

    @Test
    fun switchingTheMotionSensorBackOnAsksToEnableIt() {
        SharedPreferenceHelpers.putIsMotionSensorAllowed(app, true)
        store(aurora("1", "2.3.0"))
        // Opened with no extras, the beta screen lists the stored Aurora as its first row.
        val beta = open(ExploreBetaActivity::class.java)
        val switch = beta.findViewById<RecyclerView>(R.id.recyclerView).findViewHolderForAdapterPosition(0)!!.itemView
            .findViewById<SwitchCompat>(R.id.motionSensorFeatureSwitch)
        // The first click must show no dialog; the second, switching back on, must show one.
        switch.performClick(); idle()
        assertNull("switching off asks nothing", ShadowDialog.getLatestDialog())
        switch.performClick(); idle()
        assertTrue(ShadowDialog.getLatestDialog()!!.isShowing)
    }

    /** the add-device cell of the empty dashboard page (hosted by the older DashboardFragment's pager, which MainActivity no longer shows) */
    @Test
    fun theAddDeviceCellOpensTheProductPicker() {
        SharedPreferenceHelpers.putFinishOnboarding(app, 3)
        val main = open(MainActivity::class.java)
        // commitNow adds the fragment over the content view synchronously, so its cells exist at
        // once.
        main.supportFragmentManager.beginTransaction().add(android.R.id.content, DashboardEmptyDeviceFragment()).commitNow(); idle()
        val cells = main.findViewById<RecyclerView>(R.id.rvDashboardEmptyDevice)
        // Each position is scrolled to and idled before its holder is read, so cells past the
        // first screen are bound. single fails unless exactly one cell has the add-a-device title.
        val cell = (0 until cells.adapter!!.itemCount).map { cells.scrollToPosition(it); idle(); cells.findViewHolderForAdapterPosition(it)!!.itemView }
            .single { it.findViewById<TextView>(R.id.tvTitleCellNoJalnerelDevices).text.toString() == app.getString(R.string.addADevice) }
        cell.findViewById<View>(R.id.ivBackgroundCellNoJalnerelDevices).performClick()
        val opened = started(main)
        assertEquals(HubsAndLightsActivity::class.java.name, opened.component!!.className)
        val devices = open(HubsAndLightsActivity::class.java, opened)
        // The product picker shows as the fragment tagged ProductSelectFragment.
        assertTrue(devices.supportFragmentManager.findFragmentByTag("ProductSelectFragment") != null)
    }
}
