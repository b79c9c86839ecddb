package me.jalnerel.jalnerel.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.fragments.DiscoveryFragment

/**
 * Hosts DiscoveryFragment, where a hub of the current home searches for new lights. After a hub
 * has been paired it is started for result with that hub's ACCESSORY_UUID_TAG, which leaving hands
 * back with RESULT_OK.
 */
class DiscoveryActivity : ServiceBoundActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_discovery)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.fragmentView, DiscoveryFragment.newInstance()).commit()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        setResult(Activity.RESULT_OK, Intent().putExtra("ACCESSORY_UUID_TAG", intent.getStringExtra("ACCESSORY_UUID_TAG")))
        super.onBackPressed()
    }
}
