/*
 * Hosts HomeFragment under a toolbar titled with the manageHomes string, and closes itself when
 * the up arrow is pressed.
 */
package me.jalnerel.jalnerel.homes.activities

import android.os.Bundle
import android.view.MenuItem
import me.jalnerel.jalnerel.activities.ServiceBoundActivity
import me.jalnerel.jalnerel.homes.R
import me.jalnerel.jalnerel.homes.fragments.HomeFragment

class ManageHomesActivity : ServiceBoundActivity() {

    companion object {
        private const val TAG = "ManageHomesActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manage_homes)
        supportActionBar?.setDefaultDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(me.jalnerel.jalnerel.R.string.manageHomes)
        // The fragment is added only on a fresh start. After recreation the fragment manager
        // restores the existing one, and replacing it would throw away its state.
        if (savedInstanceState == null) {
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.fragmentView, HomeFragment())
                .commit()
        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if(item.itemId == android.R.id.home) {
            // Finishing returns to whichever activity is below this one, such as
            // DeviceRearrangeActivity after its home button.
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
