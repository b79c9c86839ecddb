/*
 * Drives the shop screens under Robolectric, each built from the intent its predecessor started.
 * SelectStoreActivity picks a region, ShopifyActivity adds a product to the cart, and
 * ShopCartActivity applies a promo code. setUp installs the feature resources and loads the shop's
 * Koin module, and Koin is stopped after each test. Screens that load in the background are waited
 * on with idle, which runs the main looper while real time passes. The region test then reads
 * Firebase's topic queue to see the notification topics change.
 */
package me.jalnerel.jalnerel.shop

import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.firebase.FirebaseApp
import me.jalnerel.jalnerel.host.FeatureSplits
import me.jalnerel.jalnerel.shop.activities.SelectStoreActivity
import me.jalnerel.jalnerel.shop.di.shopFeatureModule
import me.jalnerel.jalnerel.shop.activities.ShopCartActivity
import me.jalnerel.jalnerel.shop.activities.ShopifyActivity
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers
import me.jalnerel.jalnerel.utilities.dashboard.LayoutAssistantProduct
import me.jalnerel.jalnerel.utilities.dashboard.ShopHelper
import me.jalnerel.jalnerel.utilities.intentTo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.loadKoinModules
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The shop as settings' Shop row opens it: the store, its catalogue, the cart with a promo code (no payment). */
@RunWith(RobolectricTestRunner::class)
class ShopJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Must run before any shop activity is created, so that their Resources include the
        // feature packages.
        FeatureSplits.install(app)
        // the shop's Koin module is loaded once a process (injectFeatures), each test has a Koin of its own
        loadKoinModules(shopFeatureModule)
    }

    @After
    fun koin() = stopKoin()

    /**
     * Each round advances the main looper by 100 ms of its own clock and sleeps 30 ms of real time
     * so that background threads progress. The default 1500 ms gives about 11 rounds, about 1.1 s
     * of looper time.
     */
    private fun idle(ms: Long = 1500) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(30) }
    }

    /**
     * Depth-first, with each view before its children, so first() finds the topmost match in
     * layout order.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    private fun text(root: View, t: String) = views(root).first { it is TextView && it.text.toString() == t }
    /**
     * Returns the view itself when it is clickable, otherwise its nearest clickable ancestor. If
     * there is none, it throws NoSuchElementException.
     */
    private fun clickable(v: View): View = generateSequence(v) { it.parent as? View }.first { it.isClickable }

    @Test
    fun choosesTheStoreFillsTheCartAndAppliesAPromoCode() {
        val store = Robolectric.buildActivity(SelectStoreActivity::class.java).setup().get()
        store.findViewById<View>(R.id.usa).performClick()
        // The default of -1 tells an unset store apart from the 0 stored by the US button.
        assertEquals(0, SharedPreferenceHelpers.getSelectedStore(app, -1))
        val next = shadowOf(store).nextStartedActivity
        assertEquals(ShopifyActivity::class.java.name, next.component!!.className)

        val shop = Robolectric.buildActivity(ShopifyActivity::class.java, next).setup().get()
        idle()
        clickable(text(shop.window.decorView, "Panels")).performClick()
        idle()
        shop.findViewById<View>(R.id.addToCart).performClick()
        idle(500)
        val cartBadge = shop.findViewById<View>(R.id.shopping_cart_badge)
        // The badge becomes visible only once the add has reached the cart.
        assertEquals(View.VISIBLE, cartBadge.visibility)
        clickable(cartBadge).performClick()
        val toCart = shadowOf(shop).nextStartedActivity
        assertEquals(ShopCartActivity::class.java.name, toCart.component!!.className)

        val cart = Robolectric.buildActivity(ShopCartActivity::class.java, toCart).setup().get()
        idle()
        // The total is 199.99 before the code and 179.99 after it, so the promo takes 20.00 off.
        // discountText shows this with a leading minus.
        assertEquals("$199.99", cart.findViewById<TextView>(R.id.totalText).text.toString())
        cart.findViewById<EditText>(R.id.promoEditText).setText("WELCOME10")
        cart.findViewById<View>(R.id.applyPromoButton).performClick()
        idle()
        assertEquals("$179.99", cart.findViewById<TextView>(R.id.totalText).text.toString())
        assertTrue(cart.findViewById<TextView>(R.id.discountText).text.startsWith("-$"))
    }

    /** Logged in to the shop, another region chosen and the logout confirmed: the shop's notifications follow the new region. */
    @Test
    fun changingTheRegionWhileLoggedInMovesTheShopNotifications() {
        FirebaseApp.initializeApp(app) // as the SDK's FirebaseInitProvider does before the app starts
        // Sets language "en", the US store and a logged-in flag: the state the region change
        // starts from.
        SharedPreferenceHelpers.putOldNotificationLanguage(app, "en")
        SharedPreferenceHelpers.putSelectedStore(app, ShopHelper.USA)
        SharedPreferenceHelpers.putIsLoggedInToShop(app, true)
        val store = Robolectric.buildActivity(SelectStoreActivity::class.java).setup().get()
        // Choosing Europe while logged in asks to confirm a logout. Its positive button, clicked
        // next, confirms it.
        store.findViewById<View>(R.id.europe).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle(200)
        assertEquals(ShopHelper.EUROPE, SharedPreferenceHelpers.getSelectedStore(app, -1))
        // Firebase keeps its topic store on the context of the first app it started with in this process
        val topics = FirebaseApp.getInstance().applicationContext.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)
        // Returns an empty string while no operation has been queued.
        fun queue() = topics.getString("topic_operation_queue", "")!!
        val end = System.currentTimeMillis() + 10000
        // Polls for up to 10 s of real time, idling 200 ms between reads.
        while (!queue().contains("S!promotion_en_eu") && System.currentTimeMillis() < end) idle(200)
        // The queue itself is the failure message, so a miss shows which entries were there. Both
        // the us entry and the eu entry must be present.
        assertTrue(queue(), queue().contains("U!promotion_en_us") && queue().contains("S!promotion_en_eu"))
    }
}
