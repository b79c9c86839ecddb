/*
 * Lets the user pick a shop region from a set of buttons, each passing a fixed integer code to
 * setStoreRegion. That method logs an analytics event, then either stops early when the code
 * matches the stored selection or, after an optional logout confirmation, refreshes notification
 * topics and hands off to swapRegions. swapRegions saves the code and picks the exit: return a
 * result to a caller that is waiting for one, open ShopifyActivity, or, for code 4, show a prompt
 * that opens an external browser. Back and Up both return RESULT_CANCELED when a caller is waiting
 * for a result.
 */
package me.jalnerel.jalnerel.shop.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.notification.NotificationHelpers
import me.jalnerel.jalnerel.shop.R
import me.jalnerel.jalnerel.shop.utils.ShopifyClient
import me.jalnerel.jalnerel.shop.utils.injectFeatures
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers
import org.koin.android.ext.android.inject
import me.jalnerel.jalnerel.R as AppR

class SelectStoreActivity : AppCompatActivity() {

    companion object {
        const val TAG = "SelectStoreActivity"
        const val FIRBASE_EVENT_LABEL = "Shop"
    }

    /**
     * Resolved lazily through Koin on first use; used only for the region name in the logout
     * prompt and to log out of the shop.
     */
    private val shopifyClient by inject<ShopifyClient>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_select_store)

        injectFeatures()

        JalnerelApplication.mLoggingInstance.sendFirebaseEvent("SHOP", "region_page_opened")

        // Codes do not follow screen order (Europe is 1, Canada 2, Australia 6); they are the
        // values saved by putSelectedStore and matched against the event labels in setStoreRegion,
        // so keep both in step when changing one.
        findViewById<View>(R.id.usa).setOnClickListener {
            setStoreRegion(0)
        }
        findViewById<View>(R.id.canada).setOnClickListener {
            setStoreRegion(2)
        }
        findViewById<View>(R.id.europe).setOnClickListener {
            setStoreRegion(1)
        }
        findViewById<View>(R.id.uk).setOnClickListener {
            setStoreRegion(3)
        }
        findViewById<View>(R.id.aus).setOnClickListener {
            setStoreRegion(6)
        }
        findViewById<View>(R.id.china).setOnClickListener {
            setStoreRegion(4)
        }
        findViewById<View>(R.id.global).setOnClickListener {
            setStoreRegion(5)
        }
        findViewById<View>(R.id.japan).setOnClickListener {
            setStoreRegion(7)
        }
        findViewById<View>(R.id.vietnam).setOnClickListener {
            setStoreRegion(8)
        }
        // The test button is hidden right after it is wired, so code -100 cannot be chosen from
        // this layout as it stands.
        findViewById<View>(R.id.test).setOnClickListener {
            setStoreRegion(-100)
        }
        findViewById<View>(R.id.test).visibility = View.GONE
    }

    /**
     * Replaces the stored intent so that swapRegions reads extras from the newest launch rather
     * than the first one.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
    }

    private fun setStoreRegion(selection: Int) {
        // The store is read before anything is written because it serves both as the unchanged
        // check and as the old region for the topic refresh, e.g. switching from 0 to 3 passes 0
        // as old and 3 as new.
        val selectedStore = SharedPreferenceHelpers.getSelectedStore(this, SharedPreferenceHelpers.NO_STORE_SELECTED)

        // Logging only; a code not listed here sends no event but still goes through the logic
        // below.
        when(selection) {
            -100 -> JalnerelApplication.mLoggingInstance.sendFirebaseEvent(FIRBASE_EVENT_LABEL, "region_changed_test")
            0 -> JalnerelApplication.mLoggingInstance.sendFirebaseEvent(FIRBASE_EVENT_LABEL, "region_changed_usa")
            1 -> JalnerelApplication.mLoggingInstance.sendFirebaseEvent(FIRBASE_EVENT_LABEL, "region_changed_europe")
            2 -> JalnerelApplication.mLoggingInstance.sendFirebaseEvent(FIRBASE_EVENT_LABEL, "region_changed_canada")
            3 -> JalnerelApplication.mLoggingInstance.sendFirebaseEvent(FIRBASE_EVENT_LABEL, "region_changed_uk")
            4 -> JalnerelApplication.mLoggingInstance.sendFirebaseEvent(FIRBASE_EVENT_LABEL, "region_changed_china")
            5 -> JalnerelApplication.mLoggingInstance.sendFirebaseEvent(FIRBASE_EVENT_LABEL, "region_changed_global")
            6 -> JalnerelApplication.mLoggingInstance.sendFirebaseEvent(FIRBASE_EVENT_LABEL, "region_changed_australia")
            7 -> JalnerelApplication.mLoggingInstance.sendFirebaseEvent(FIRBASE_EVENT_LABEL, "region_changed_japan")
            8 -> JalnerelApplication.mLoggingInstance.sendFirebaseEvent(FIRBASE_EVENT_LABEL, "region_changed_vietnam")
        }

        // Choosing the current region again changes nothing; code 4 shows the prompt again, and
        // any other code just closes the screen through onBackPressed.
        if (selection == selectedStore) {
            if (selection == 4){
                goToChinaShopPrompt()
            }else{
                onBackPressed()
            }
        }
        else {
            // A logged-in shop session is ended before the region changes, so the change waits on
            // the dialog; Cancel leaves both the session and the stored region as they were.
            if(SharedPreferenceHelpers.getIsLoggedInToShop(this)) {
                AlertDialog.Builder(this)
                    .setTitle(AppR.string.jalnerelShop)
                    .setMessage(resources.getString(AppR.string.changeRegionLogoutPrompt)
                            .format(shopifyClient.getRegionName(selectedStore)))
                    .setPositiveButton(AppR.string.logoutAndGo) { _, _ ->
                        shopifyClient.logOutFromShop()
                        // Runs only after logOutFromShop, keeping the order logout, topic refresh,
                        // save, navigate.
                        NotificationHelpers.refreshShopTopicSubscription(this, selectedStore, selection)
                        swapRegions(selection)
                    }
                    .setNegativeButton(AppR.string.cancel, null)
                    .show()
            }
            else {
                NotificationHelpers.refreshShopTopicSubscription(this, selectedStore, selection)
                swapRegions(selection)
            }
        }
    }

    /**
     * Nothing is saved or finished here, so this screen stays open beneath the browser.
     */
    private fun goToChinaShopPrompt(){
        AlertDialog.Builder(this)
            .setTitle(AppR.string.jalnerelShop)
            .setMessage(AppR.string.chinaPromptMessage)
            .setPositiveButton(AppR.string.continueButton) { dialog, which ->
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://store.example/"))
                startActivity(browserIntent)
            }
            .setNegativeButton(AppR.string.cancel, null)
            .create()
            .show()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * When started for a result, an empty Intent with RESULT_CANCELED tells the caller no region
     * was picked; otherwise normal back handling applies.
     */
    override fun onBackPressed() {
        if (callingActivity != null) {
            setResult(RESULT_CANCELED, Intent())
            finish()
        }
        else {
            super.onBackPressed()
        }
    }

    private fun swapRegions(selection: Int){
        // Saved first so that every branch below, including the prompt path, leaves the new code
        // stored.
        SharedPreferenceHelpers.putSelectedStore(this, selection)

        if (callingActivity != null){
            // Callers are matched by class name substring: a ShopifyActivity caller choosing 4
            // gets the prompt and this screen stays open, a MainActivity caller choosing any other
            // code is sent on to ShopifyActivity, and every other case returns RESULT_OK.
            if (callingActivity?.className?.contains("ShopifyActivity") == true && selection == 4){
                goToChinaShopPrompt()
            }else if (callingActivity?.className?.contains("MainActivity") == true && selection != 4){
                val i = Intent(this, ShopifyActivity::class.java)

                startActivity(i)
                finish()
            }else {
                setResult(RESULT_OK)
                finish()
            }
            // Stops the standalone-launch handling below from also running.
            return
        }
        if (selection != 4) {
            // True only when the extra list exists and is empty; a missing extra or a non-empty
            // list gives false, and the flow goes on to open ShopifyActivity.
            val hasConnectedDevices =
                intent.getParcelableArrayListExtra<android.os.Parcelable>("SHOP_FROM_LAYOUT_CREATOR")?.isEmpty() ?: false
            if (hasConnectedDevices) {
                onBackPressed()
                return
            }


            val i = Intent(this, ShopifyActivity::class.java)
            // Forwards every extra this screen was launched with, so ShopifyActivity receives the
            // same launch data.
            i.putExtras(intent)
            startActivity(i)
            finish()
        }else{
            goToChinaShopPrompt()
        }
    }
}
