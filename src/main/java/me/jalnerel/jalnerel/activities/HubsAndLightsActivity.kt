/*
 * Shows the device list and lets the user open a product picker to add a new device. On first
 * creation, onCreate puts HubsFragment in the fragmentView container. The floating menu button
 * calls showProducts, which stacks a tagged ProductSelectFragment in the same container and hides
 * the button. onBackPressed finds that fragment by its tag and removes it. Launching with
 * ADD_DEVICE_TAG opens the picker at once, and back then leaves the activity instead of returning
 * to the list.
 */
package me.jalnerel.jalnerel.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.github.clans.fab.FloatingActionMenu
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.customui.remote.RemoteDeviceTypeDialog
import me.jalnerel.jalnerel.fragments.HubsFragment
import me.jalnerel.jalnerel.fragments.ProductSelectFragment

class HubsAndLightsActivity : ServiceBoundActivity() {

    private var floatingActionMenu: FloatingActionMenu? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hubs_and_lights)

        val intent = intent

        // A missing extras bundle is treated as false, so shouldAddHub is true only when the
        // caller set it explicitly.
        val shouldAddHub = if (this.intent.extras != null) {
            this.intent.getBooleanExtra("shouldAddHub", false)
        } else {
            false
        }


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = ContextCompat.getColor(this, R.color.statusBarColor)
        }

        setSupportActionBar(findViewById(R.id.toolbar))
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        // After recreation the fragment manager restores its fragments, so adding HubsFragment
        // again would put a second copy in the container.
        if (savedInstanceState == null) {
            val fm = supportFragmentManager
            fm.beginTransaction().add(R.id.fragmentView, HubsFragment.newInstance(false, shouldAddHub)).commit()
        }

        floatingActionMenu = findViewById(R.id.add_device_fab)
        floatingActionMenu?.setOnMenuButtonClickListener { showProducts() }
        // With ADD_DEVICE_TAG, a fresh start opens the picker right away. On recreation the picker
        // is already restored, so only the floating button needs hiding again.
        if (intent != null && intent.getBooleanExtra(HubsAndLightsActivity.ADD_DEVICE_TAG, false)) {
            if (savedInstanceState == null) {
                showProducts()
            } else {
                floatingActionMenu?.visibility = View.GONE
            }
        }
    }

    /**
     * The picker is added on top of the hub list rather than replacing it. This keeps the list
     * underneath, and the tag is the key onBackPressed uses to find the picker.
     */
    private fun showProducts() {
        val fragmentManager = supportFragmentManager
        fragmentManager.beginTransaction()
            .add(R.id.fragmentView, ProductSelectFragment.newInstance(false), "ProductSelectFragment").commit()
        if(floatingActionMenu != null) {
            floatingActionMenu?.visibility = View.GONE
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A request code of 52 with RESULT_OK is passed on to this activity's caller, and the
        // activity closes; any other result leaves it open.
        if (requestCode == 52) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        var toReturn: Boolean
        when (id) {
            // The toolbar up arrow is routed through onBackPressed, so it closes an open picker
            // the same way the system back button does.
            android.R.id.home -> {
                onBackPressed()
                toReturn = true
            }
            else -> toReturn = super.onOptionsItemSelected(item)
        }
        return toReturn
    }

    override fun onBackPressed() {

        val fm = supportFragmentManager
        val productSelectFragment = fm.findFragmentByTag("ProductSelectFragment")

        // The picker is dismissed in place only when it was opened from the button. When the
        // activity was launched with ADD_DEVICE_TAG, the picker is the entry screen, so back falls
        // through to super and leaves the activity.
        if (productSelectFragment != null && (intent == null || !intent.getBooleanExtra(ADD_DEVICE_TAG, false))) {
            fm.beginTransaction().remove(productSelectFragment).commit()
            if (floatingActionMenu != null) {
                floatingActionMenu?.visibility = View.VISIBLE
            }
            val toolbar = findViewById<Toolbar>(R.id.toolbar)
            // Resets the toolbar title to the devices string once the picker is gone.
            toolbar.title = getString(R.string.devices)
        } else {


            super.onBackPressed()
        }
    }


    fun openCloudSync() {
        val intent = Intent(this@HubsAndLightsActivity, CloudSyncActivity::class.java)
        startActivity(intent)
    }

    /**
     * Public so code holding this activity can hide or show the add button; both calls do nothing
     * until onCreate has found the view.
     */
    fun hideFloatingButton() {

        this@HubsAndLightsActivity.floatingActionMenu?.visibility = View.GONE
    }

    fun showFloatingButton() {

        this@HubsAndLightsActivity.floatingActionMenu?.visibility = View.VISIBLE
    }

    companion object {

        private const val TAG = "HubsAndLightsActivity"

        const val ADD_DEVICE_TAG = "ADD_DEVICE_TAG"

        fun addBulb(context: Context) {
            context.startActivity(Intent(context, DiscoveryActivity::class.java))
        }

        fun addRemote(context: Context) {
            // The context must be a FragmentActivity; any other context makes the cast throw
            // ClassCastException.
            val fm = (context as FragmentActivity).supportFragmentManager
            val deviceDialog = RemoteDeviceTypeDialog(context)
            deviceDialog.show(fm, HubsAndLightsActivity.TAG)
        }
    }
}
