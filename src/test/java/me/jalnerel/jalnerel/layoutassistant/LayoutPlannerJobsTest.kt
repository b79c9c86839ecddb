package me.jalnerel.jalnerel.layoutassistant

import android.os.Looper
import android.widget.EditText
import me.jalnerel.jalnerel.host.FeatureSplits
import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.layoutassistant.activities.CanvasLayoutCreatorActivity
import me.jalnerel.jalnerel.layoutassistant.activities.SceneformArCoreActivity
import me.jalnerel.jalnerel.layoutassistant.fragments.PlaneDetectionModeFragment
import me.jalnerel.jalnerel.layoutassistant.ui.productcart.ProductCartDialogFragment
import me.jalnerel.jalnerel.shop.activities.SelectStoreActivity
import me.jalnerel.jalnerel.shop.activities.ShopifyActivity
import me.jalnerel.jalnerel.models.Product
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers
import me.jalnerel.jalnerel.utilities.dashboard.ShopHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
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

/** The layout planner as the settings' "Layout assistant" row starts it, and its product cart. */
@RunWith(RobolectricTestRunner::class)
class LayoutPlannerJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        FeatureSplits.install(app)
        // the shop's Koin module is loaded once a process (injectFeatures), each test has a Koin of its own
        loadKoinModules(me.jalnerel.jalnerel.shop.di.shopFeatureModule)
        // the one-time tip dialogs are seen
        SharedPreferenceHelpers.putHasSeenProductTip(app, true)
    }

    @After
    fun koin() = stopKoin()

    private fun idle() = repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(20) }

    private fun planner(): CanvasLayoutCreatorActivity =
        Robolectric.buildActivity(CanvasLayoutCreatorActivity::class.java).setup().get().also { idle() }

    private fun panels(a: CanvasLayoutCreatorActivity) = a.findViewById<EditText>(R.id.numberOfPanelsEditText).text.toString().toInt()

    @Test
    fun addsAndRemovesPanels() {
        val activity = planner()
        val start = panels(activity)
        activity.findViewById<android.view.View>(R.id.addPanelButton).performClick()
        activity.findViewById<android.view.View>(R.id.addPanelButton).performClick()
        idle()
        val added = panels(activity)
        assertTrue("$start -> $added", added > start)
        activity.findViewById<android.view.View>(R.id.removePanelButton).performClick()
        idle()
        assertEquals(added - 1, panels(activity))
    }

    @Test
    fun theCartOfAPlannedLayoutGoesToTheShop() {
        val activity = planner()
        activity.findViewById<android.view.View>(R.id.shopButton).performClick()
        idle()
        val cart = activity.supportFragmentManager.fragments.filterIsInstance<ProductCartDialogFragment>().single()
        val rows = cart.requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recycler_view)
        assertTrue("cart rows", rows.adapter!!.itemCount > 0)
        cart.requireView().findViewById<android.view.View>(R.id.btn_go_to_shop).performClick()
        idle()
        // no store chosen yet: the store selection first, with the layout's kits
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(SelectStoreActivity::class.java.name, next.component!!.className)
        assertTrue(next.getParcelableArrayListExtra<android.os.Parcelable>(ShopHelper.SHOP_FROM_LAYOUT_CREATOR)!!.isNotEmpty())
        // the store chosen, the shop finds the kits in the store's catalogue and puts them in its cart
        val store = Robolectric.buildActivity(SelectStoreActivity::class.java, next).setup().get()
        store.findViewById<android.view.View>(me.jalnerel.jalnerel.shop.R.id.usa).performClick()
        // the store asked as the shop resumes; however soon this host has the answers, the shop's first frame (its menu, the
        // cart badge) comes before them, as before a web store's on a phone
        val shopping = Robolectric.buildActivity(ShopifyActivity::class.java, shadowOf(store).nextStartedActivity).create().start().postCreate(null).resume()
        Thread.sleep(300)
        val shop = shopping.visible().get()
        repeat(15) { idle() }
        val badge = shop.findViewById<android.view.View>(me.jalnerel.jalnerel.shop.R.id.shopping_cart_badge)
        assertEquals(android.view.View.VISIBLE, badge.visibility)
        generateSequence(badge) { it.parent as? android.view.View }.first { it.isClickable }.performClick()
        val kits = shadowOf(shop).nextStartedActivity.getParcelableArrayListExtra<Product>("CART_LIST")!!
        assertTrue(kits.map { it.productName }.toString(), kits.any { it.productName!!.endsWith("Smarter Kit") && it.quantity > 0 })
    }
    /** The global store sells each kit with a choice of plug: the kit picked in its starter-kit dialog is the one in the cart. */
    @Test
    fun theGlobalStorePutsTheChosenStarterKitInTheCart() {
        SharedPreferenceHelpers.putSelectedStore(app, ShopHelper.GLOBAL)
        val activity = planner()
        activity.findViewById<android.view.View>(R.id.shopButton).performClick()
        idle()
        activity.supportFragmentManager.fragments.filterIsInstance<ProductCartDialogFragment>().single()
            .requireView().findViewById<android.view.View>(R.id.btn_go_to_shop).performClick()
        idle()
        val shopping = Robolectric.buildActivity(ShopifyActivity::class.java, shadowOf(activity).nextStartedActivity).create().start().postCreate(null).resume()
        Thread.sleep(300)
        val shop = shopping.visible().get()
        repeat(15) { idle() }
        val choice = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        val kits = choice.listView.adapter
        choice.listView.performItemClick(null, (0 until kits.count).first { kits.getItem(it) == "UK plug" }, 0)
        idle()
        val badge = shop.findViewById<android.view.View>(me.jalnerel.jalnerel.shop.R.id.shopping_cart_badge)
        generateSequence(badge) { it.parent as? android.view.View }.first { it.isClickable }.performClick()
        val inCart = shadowOf(shop).nextStartedActivity.getParcelableArrayListExtra<Product>("CART_LIST")!!.map { it.productName!! }
        assertTrue(inCart.toString(), inCart.any { it.endsWith("/UK plug") } && inCart.none { it.endsWith("/US plug") })
    }
    @Test
    fun theLayoutsScreenshotIsSharedThroughTheFileProvider() {
        // the file storeBitmap writes, as shareImage hands it on (taking the screenshot needs a window with a status bar, as
        // in steps/layout-planner.steps: a test's window is cropped to itself)
        val file = java.io.File(app.filesDir, "exportFolder/canvas_creator_screenshot.png")
        val uri = androidx.core.content.FileProvider.getUriForFile(app, "me.jalnerel.jalnerel.GenericFileProvider", file)
        assertEquals("content://me.jalnerel.jalnerel.GenericFileProvider/exportFolder/canvas_creator_screenshot.png", uri.toString())
    }
    @Test
    fun theArPreviewStopsWithoutOpenGlEs3() {
        // as startArActivity hands the planned layout on (the planner hides its button: no AR here)
        val view = planner().findViewById<me.jalnerel.jalnerel.customui.panel.ArLightPanelView>(R.id.auroraView)
        val intent = android.content.Intent(app, SceneformArCoreActivity::class.java)
            .putExtra(SceneformArCoreActivity.LAYOUT_DATA, view.getLayoutString())
            .putExtra(SceneformArCoreActivity.PRODUCT_TYPE, Constants.PRODUCT_TYPE.LIGHT_PANELS)
        // this JVM reports no OpenGL ES 3.0: the AR screen finishes in onCreate, before its AR view
        val ar = Robolectric.buildActivity(SceneformArCoreActivity::class.java, intent).create().get()
        assertTrue(ar.isFinishing)
    }

    /** The AR screen's plane-mode dialog (its AR view can't run here): the horizontal guide ends with Done on its second
     *  page; the dialog shown again after it has no page of the vertical guide */
    @Test
    fun theHorizontalGuideShowsNoVerticalPageOnceDone() {
        val host = Robolectric.buildActivity(androidx.fragment.app.FragmentActivity::class.java).setup().get()
        val mode = PlaneDetectionModeFragment()
        fun show() { mode.show(host.supportFragmentManager, "mode"); idle() }
        fun tap(id: Int) { mode.requireView().findViewById<android.view.View>(id).performClick(); idle() }
        show()
        tap(R.id.horizontalButton)
        tap(R.id.nextButton)
        // the layout placed: the guide's last page, Done
        show()
        tap(R.id.nextButton)
        show()
        assertNotEquals(app.getString(me.jalnerel.jalnerel.R.string.plainGuideThree),
            mode.requireView().findViewById<android.widget.TextView>(R.id.modeGuide).text.toString())
    }

    /** The planner turned (destroyed and created again in the same process): its layout service is loaded again. */
    @Test
    fun thePlannerTurnedStillHasItsLayoutService() {
        Robolectric.buildActivity(CanvasLayoutCreatorActivity::class.java).setup().also { idle() }.recreate()
        idle()
        assertTrue(org.koin.core.context.GlobalContext.get().getOrNull<me.jalnerel.jalnerel.layoutassistant.api.LayoutRepository>() != null)
    }
}
