/*
 * Shows one stored Thread network's name, channel, master key, PAN ID and extended PAN ID, with
 * the byte values as hex, and lets the user make it the primary network. onCreate reads an
 * identifier from the launching intent, loads the network through ThreadNetworkDAO into the
 * threadNetwork field, then calls updateUI. A button click replaces that field with the DAO's
 * result and calls updateUI again. updateUI only reads the field, so it must run after every
 * change to it.
 */
package me.jalnerel.jalnerel.activities

import android.os.Bundle
import android.view.MenuItem
import android.widget.TextView
import com.google.android.material.appbar.MaterialToolbar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.homekitclient.crypto.Helpers
import me.jalnerel.jalnerel.models.ThreadNetwork
import me.jalnerel.jalnerel.models.dao.ThreadNetworkDAO

class ThreadDetailActivity : ServiceBoundActivity(), CoroutineScope by MainScope(){

    /**
     * Stays null if the lookup yields nothing; every use goes through let, so a null network
     * leaves the layout untouched and the button inert.
     */
    private var threadNetwork: ThreadNetwork? = null;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_thread_details)

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Clicking an already-primary network does nothing; otherwise the field takes whatever the
        // DAO returns.
        findViewById<TextView>(R.id.mainButtonTextView).setOnClickListener {
            threadNetwork?.let {
                if (!it.isPrimary()) {
                    threadNetwork =
                        ThreadNetworkDAO.setThreadNetworkAsPrimaryNetwork(it.uuid)
                    updateUI()
                }
            }
        }

        // A missing extra becomes an empty identifier rather than null.
        val identifier = intent.getStringExtra(ThreadNetworkIdentifier) ?: ""
        threadNetwork = ThreadNetworkDAO.findThreadNetwork(identifier)
        updateUI()
    }

    override fun onBackPressed() {
        // Set before super finishes the activity, so the caller gets RESULT_OK however the user
        // leaves.
        setResult(RESULT_OK)
        super.onBackPressed()
    }

    companion object {
        const val Tag = "ThreadDetailsActivity"
        const val ThreadNetworkIdentifier: String = "ThreadNetworkIdentifier"
    }

    private fun updateUI() {
        threadNetwork?.let {

            findViewById<TextView>(R.id.threadNetworkName).text = it.networkName
            findViewById<MaterialToolbar>(R.id.toolbar).subtitle = it.networkName

            val masterKey = it.masterKey
            val panId = it.panId
            val extendedPanId = it.extPanId
            findViewById<TextView>(R.id.threadChannel).text = it.channel.toString()

            // A null byte field leaves its text view with the layout's text instead of clearing
            // it.
            if (masterKey != null) {
                findViewById<TextView>(R.id.threadMasterKey).text =
                    Helpers.bytesToHexString(masterKey)
            }

            if (panId != null) {
                findViewById<TextView>(R.id.threadPanId).text =
                    Helpers.bytesToHexString(panId)
            }

            if (extendedPanId != null) {
                findViewById<TextView>(R.id.threadExtendedPanId).text =
                    Helpers.bytesToHexString(extendedPanId)
            }

            if (it.isPrimary()) {
                findViewById<TextView>(R.id.mainButtonTextView).text = getString(R.string.main_network)

            } else {
                findViewById<TextView>(R.id.mainButtonTextView).text =
                    getString(R.string.make_main)

            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar's up arrow goes through onBackPressed, so it also sets RESULT_OK.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
