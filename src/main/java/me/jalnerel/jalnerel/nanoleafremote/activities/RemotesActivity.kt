/*
 * Shows the list of remotes for the current home inside a fragment, and connects that fragment to
 * the options menu and to a bound connection service. On first creation the fragment is added to
 * the container; after recreation the existing one is looked up there instead. Once the service
 * connects, its callbacks pass added, updated and removed remotes on to the fragment. The settings
 * menu group is shown only while the stored remotes for the current home are non-empty and the
 * latest visibility flag allows it.
 */
package me.jalnerel.jalnerel.nanoleafremote.activities

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.view.Menu
import android.view.MenuItem
import android.view.View
import me.jalnerel.jalnerel.activities.ServiceBoundActivity
import me.jalnerel.jalnerel.homekitclient.networking.AccessoryConnection
import me.jalnerel.jalnerel.homekitclient.networking.HubConnectionService
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Remote
import me.jalnerel.jalnerel.models.dao.RemoteDAO
import me.jalnerel.jalnerel.nanoleafremote.R
import me.jalnerel.jalnerel.nanoleafremote.fragments.RemoteSettingsFragment
import me.jalnerel.jalnerel.nanoleafremote.fragments.RemotesFragment
import me.jalnerel.jalnerel.utilities.dashboard.ShopHelper

class RemotesActivity : ServiceBoundActivity(), RemotesFragment.RemotesFragmentListener, RemoteSettingsFragment.RemoteSettingsFragmentListener {
    private var remotesFragment: RemotesFragment? = null
    private var menu: Menu? = null
    private var connectionsListener: HubConnectionService.ConnectionsListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_remotes)
        this.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // A saved state means the fragment manager restores the fragment itself, so adding another
        // here would stack a second copy in the container.
        if (savedInstanceState == null) {
            this.remotesFragment = RemotesFragment()
            this.supportFragmentManager.beginTransaction().add(R.id.fragmentView, this.remotesFragment!!).commit()
        } else {
            // If the container holds some other fragment type, the cast yields null, and every
            // later call on the fragment is skipped.
            this.remotesFragment = this.supportFragmentManager.findFragmentById(R.id.fragmentView) as? RemotesFragment
        }

    }

    override fun onResume() {
        super.onResume()
        this.remotesFragment?.reloadRemoteData()
        // Before onCreateOptionsMenu has run, the menu is null and this call does nothing;
        // onCreateOptionsMenu then sets the group's visibility on its own.
        setRemoteSettingsMenuVisibility(visible = true)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        this.menu = menu
        menuInflater.inflate(R.menu.menu_remotes, menu)
        this.menu!!.setGroupVisible(R.id.remotes_menu_group, !RemoteDAO.remotesCopyForCurrentHome().isEmpty())
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                this.onBackPressed()
                true
            }
            R.id.action_remote_settings -> {
                this.remotesFragment?.displayRemoteSettingsFragment()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onShopPressed() {
        ShopHelper.goToShopForProduct(this, "remote")
    }

    override fun remotesUpdated() {
        // Invalidating makes the system call onCreateOptionsMenu again, so the group's visibility
        // is worked out afresh from the stored remotes.
        supportInvalidateOptionsMenu()
    }

    override fun remotesAddRemoteCardViewIsVisible(isAddRemoteCardViewVisible: Boolean) {
        setRemoteSettingsMenuVisibility(visible = isAddRemoteCardViewVisible)
    }

    private fun setRemoteSettingsMenuVisibility(visible: Boolean) {
        // Both conditions must hold, so with two stored remotes and visible false the group stays
        // hidden, and with no remotes it is hidden whatever the flag.
        this.menu?.setGroupVisible(R.id.remotes_menu_group, !RemoteDAO.remotesCopyForCurrentHome().isEmpty() && visible)
    }

    override fun requestRemoteUnpairFromAccessory(accessory: Accessory) {
        this.remotesFragment?.requestRemoteUnpairFromAccessory(accessory)
    }

    override fun onServiceConnected(name: ComponentName, service: IBinder) {
        super.onServiceConnected(name, service)
        // Unregisters the previous listener, null on the first connect, so a reconnect does not
        // leave two listeners sending every event twice.
        this.getService().stopListeningForConnections(this.connectionsListener)
        this.connectionsListener = object : HubConnectionService.ConnectionsListener {
            override fun remoteAdded(remote: Remote) {
                this@RemotesActivity.remotesFragment?.remoteAdded(remote)
            }

            override fun remoteUpdated(remote: Remote) {
                this@RemotesActivity.remotesFragment?.remoteUpdated(remote)
            }

            override fun remoteRemoved(remote: Remote) {
                this@RemotesActivity.remotesFragment?.remoteRemoved(remote)
            }

        }
        this.getService().listenForConnections(this.connectionsListener!!)
    }

    override fun onDestroy() {
        // Removes the listener before the activity is torn down, so the service no longer calls
        // into a fragment that is going away.
        this.getService().stopListeningForConnections(this.connectionsListener)
        super.onDestroy()
    }

    /**
     * Opens the fixed web page in whatever app handles ACTION_VIEW for that URI.
     */
    fun learnMoreButtonPressed(view: View) {
        startActivity(Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse("https://vendor.example/remote")
        })
    }

    override fun changeActionBarElevation(elevation: Int) {
        // The action bar elevation takes a float, so the integer value is converted without any
        // scaling.
        this@RemotesActivity.supportActionBar!!.elevation = elevation.toFloat()
    }

    companion object {
        private val TAG = RemotesActivity::class.java.simpleName
    }
}
