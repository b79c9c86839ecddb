/*
 * Shows the device-rearranging screen. It inflates a layout that holds a RearrangeDeviceFragment
 * and sets up a custom toolbar with a heading, a homes icon and the current home's name. Tapping
 * the home button opens ManageHomesActivity. The up arrow acts as back, and the edit/done menu is
 * inflated with both of its groups hidden.
 */
package me.jalnerel.jalnerel.homes.activities

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import me.jalnerel.jalnerel.activities.ServiceBoundActivity
import me.jalnerel.jalnerel.customui.dashboard.NonEatingToolBar
import me.jalnerel.jalnerel.homes.R
import me.jalnerel.jalnerel.homes.fragments.RearrangeDeviceFragment
import me.jalnerel.jalnerel.models.dao.HomeDAO

class DeviceRearrangeActivity: ServiceBoundActivity() {
    companion object {
        private const val TAG = "DeviceRearrangeActivity"
    }

    private var roomsFragment: RearrangeDeviceFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_rearrange)
        // The nullable cast yields null when no fragment has that id, so roomsFragment can stay
        // null.
        roomsFragment = supportFragmentManager.findFragmentById(R.id.searchPreferenceFragment) as RearrangeDeviceFragment?
        setSupportActionBar(findViewById<NonEatingToolBar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The title is blanked so that only the custom toolbar_header text shows.
        supportActionBar?.title = ""
        supportActionBar?.setIcon(null)
        val headingTextView = findViewById<TextView>(R.id.toolbar_header)
        headingTextView.setText(me.jalnerel.jalnerel.R.string.rearrangeDevices)
        val roomIcon = findViewById<ImageView>(R.id.roomFragmentToolbarIcon)
        roomIcon.setImageResource(me.jalnerel.jalnerel.R.drawable.homes)
        val roomName = findViewById<TextView>(R.id.roomFragmentToolbarName)
        // Falls back to the generic "home" string when no current home name is available.
        roomName.text = HomeDAO.currentHomeName() ?:
                resources.getString(me.jalnerel.jalnerel.R.string.home)

        findViewById<ConstraintLayout>(R.id.homeButton).setOnClickListener {
            startActivity(Intent(this, ManageHomesActivity::class.java))
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Up is handled like a back press instead of navigating to a declared parent.
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(me.jalnerel.jalnerel.R.menu.menu_edit_done, menu)
        // Both groups start hidden. Returning true still lets the menu be created, so its items
        // can be made visible later.
        menu.setGroupVisible(me.jalnerel.jalnerel.R.id.edit_group, false)
        menu.setGroupVisible(me.jalnerel.jalnerel.R.id.done_group, false)
        return true
    }

}
