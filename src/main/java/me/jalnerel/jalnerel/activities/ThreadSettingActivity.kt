/*
 * Shows the Thread networks the view model reads through a bound hub connection, and replaces the
 * list with an explanatory empty view when none can be shown. When the service connects, the
 * listener calls readThreadRoles, which hands readController to the view model. The view model's
 * LiveData then drive the list, the empty-state text and buttons, and a loading dialog. Tapping a
 * network opens a detail screen, and coming back with RESULT_OK redraws the list. A flow of login
 * URLs opens either a login screen or a cloud sign-in dialog; a successful login starts a cloud
 * check and a joining dialog that reads the roles again.
 */
package me.jalnerel.jalnerel.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import kotlinx.coroutines.flow.onEach
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.adapters.ThreadSettingAdapter
import me.jalnerel.jalnerel.customui.LoadingDialog
import me.jalnerel.jalnerel.homekitclient.networking.HubConnectionService
import me.jalnerel.jalnerel.models.ThreadNetwork
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers
import me.jalnerel.jalnerel.utilities.dashboard.FirmwareUpdatesActivity
import me.jalnerel.jalnerel.utilities.dashboard.ShopHelper
import me.jalnerel.jalnerel.utilities.intentTo
import me.jalnerel.jalnerel.utilities.observeInLifecycle
import me.jalnerel.jalnerel.viewmodels.ThreadSettingsViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

class ThreadSettingActivity : ServiceBoundActivity() {

    /**
     * Implemented inline in onCreate and passed to the adapter so a row tap can launch the detail
     * screen; a null network puts a null identifier extra into the intent.
     */
    interface OnSelectedCallback {
        fun onThreadNetworkSelected(threadNetwork: ThreadNetwork?)
    }

    val viewModel: ThreadSettingsViewModel by viewModel()

    private lateinit var threadSettingsAdapter: ThreadSettingAdapter

    /**
     * Registered as a property initializer so it exists before the activity starts, as the
     * Activity Result API requires; only RESULT_OK redraws the list, and every other result code
     * does nothing.
     */
    private val threadDetailActivity = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        when (result.resultCode) {
            RESULT_OK -> {
                JalnerelLog.d(TAG, "Refreshing")
                this@ThreadSettingActivity.threadSettingsAdapter.apply { notifyDataSetChanged() }
            }
            RESULT_CANCELED -> Unit
            else -> Unit
        }
    }

    /**
     * Built on first use, but initViewModel sets its cancel listener during onCreate, so it is
     * created then; a touch outside cancels it, and cancelling stops the view model's job.
     */
    private val loadingDialog: LoadingDialog by lazy {
        LoadingDialog(this, getString(R.string.loading)).apply {
            setCanceledOnTouchOutside(true)
        }
    }

    /**
     * Roles can only be read once the service is up, so the first read is triggered here rather
     * than in onCreate.
     */
    private val serviceConnectionListener = object : ServiceBoundActivity.ServiceConnectionListener {
        override fun serviceConnected(service: HubConnectionService) = readThreadRoles()

        override fun serviceDisconnected() = Unit
    }

    /**
     * On success the view model checks the cloud through the bound service, and the joining dialog
     * reads the roles again when it finishes.
     */
    private val eeroLoginLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        when (result.resultCode) {
            RESULT_OK -> {
                viewModel.checkEeroOnCloud(service)
                Helpers.showJoiningEeroNetworkDialog(this) { readThreadRoles() }
            }
            RESULT_CANCELED -> Unit
            else -> Unit
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_thread_setting)

        setSupportActionBar(findViewById<MaterialToolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // The adapter must exist before initViewModel runs, because the observers submit lists to
        // it and call notifyDataSetChanged on it.
        threadSettingsAdapter = ThreadSettingAdapter(object : OnSelectedCallback {
            override fun onThreadNetworkSelected(threadNetwork: ThreadNetwork?) {
                val intent = Intent(this@ThreadSettingActivity, ThreadDetailActivity::class.java).apply {
                    putExtra("ThreadNetworkIdentifier", threadNetwork?.uuid)
                }
                threadDetailActivity.launch(intent)
            }
        })
        findViewById<RecyclerView>(R.id.recyclerView).apply {
            adapter = threadSettingsAdapter
            layoutManager = LinearLayoutManager(this@ThreadSettingActivity)
        }

        setListener(serviceConnectionListener)

        // Installs default click handlers; setEmptyState later overwrites the secondary button's
        // handler for each state, while the primary button keeps this one.
        initEmptyView()

        initViewModel()
    }

    private fun initViewModel() {
        // Read once per onCreate, so a change to the stored flag while this screen is open only
        // takes effect after the activity is recreated.
        val isIPv6AddressFound = SharedPreferenceHelpers.getIPv6AddressFound(applicationContext)
        viewModel.threadNetworks.observe(this) {
            // Networks are only listed when an IPv6 address was found; otherwise the empty view shows
            val showThreads = isIPv6AddressFound && it.isNotEmpty()
            // Example: flag true with three networks submits the list and hides the empty view;
            // flag false with three networks, or any empty list, leaves the adapter's old list in
            // place and shows the empty view instead.
            if (showThreads) threadSettingsAdapter.submitList(it)
            findViewById<ConstraintLayout>(R.id.emptyView).visibility = if (showThreads) View.GONE else View.VISIBLE
        }

        JalnerelLog.d(TAG, "Is IPv6 address found? ${if (isIPv6AddressFound) "found" else "not found"}")
        // Passes the same stored flag to the view model, which can then pick a matching
        // empty-state type.
        viewModel.updateIPv6Detected(isIPv6AddressFound)

        // Each state rewrites the title, the body and the secondary button, and sets whether the
        // primary button and subtitle are visible.
        viewModel.emptyStateType.observe(this) { setEmptyState(it) }

        viewModel.refreshing.observe(this) { isRefreshing ->
            if (isRefreshing) {
                loadingDialog.show()
            } else {
                // the roles read anew, whether the user asked (the loading dialog) or the screen did on opening
                if (loadingDialog.isShowing == true) loadingDialog.dismiss()
                // Redraws every row after a read ends, even when no new list was submitted, so
                // rows reflect the roles just read.
                threadSettingsAdapter.apply {
                    notifyDataSetChanged()
                }
            }
        }

        loadingDialog.setOnCancelListener {
            viewModel.cancelJob()
        }

        // A null URL means no login link is available, so the cloud sign-in dialog is shown;
        // otherwise the login screen opens with that URL.
        val eeroLoginFlow = viewModel.eeroLoginUrlFlow.onEach { loginUrl ->
            if (loginUrl == null) {
                Helpers.showCloudSignInDialog(this)
            } else {
                launchEeroLoginIntent(loginUrl)
            }
        }
        // Collection is bound to this activity's lifecycle, so URLs are handled only while the
        // screen is active.
        eeroLoginFlow.observeInLifecycle(this)
    }

    /**
     * Branches write to the same shared views, so each branch must also reset the visibility of
     * the primary button and subtitle that another state may have changed.
     */
    private fun setEmptyState(emptyStateType: ThreadSettingsViewModel.EmptyStateType) {
        when (emptyStateType) {
            ThreadSettingsViewModel.EmptyStateType.SHOP_BORDER_ROUTER -> {
                findViewById<TextView>(R.id.emptyTextTitle).setText(R.string.thread_shapes_upgrade_controller_title)
                findViewById<TextView>(R.id.emptyTextBody).setText(R.string.thread_shapes_upgrade_controller_body)
                findViewById<Button>(R.id.emptySecondaryButton).apply {
                    setText(R.string.goToShop)
                    setOnClickListener {
                        ShopHelper.goToShopCollection(
                            this@ThreadSettingActivity,
                            getString(R.string.essentials)
                        )
                    }
                }
                findViewById<Button>(R.id.emptyPrimaryButton).visibility = View.GONE
                findViewById<TextView>(R.id.emptySubtitle).visibility = View.GONE
            }
            ThreadSettingsViewModel.EmptyStateType.UPGRADE_BORDER_ROUTER -> {
                findViewById<TextView>(R.id.emptyTextTitle).setText(R.string.thread_shapes_available_title)
                findViewById<TextView>(R.id.emptyTextBody).setText(R.string.thread_shapes_available_body)
                findViewById<Button>(R.id.emptySecondaryButton).apply {
                    setText(R.string.learnMore)
                    setOnClickListener {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/en-CA/integration-hub/thread/")))
                    }
                }
                findViewById<Button>(R.id.emptyPrimaryButton).visibility = View.VISIBLE
                findViewById<TextView>(R.id.emptySubtitle).visibility = View.VISIBLE
            }
            ThreadSettingsViewModel.EmptyStateType.NO_IPV6 -> {
                findViewById<TextView>(R.id.emptyTextTitle).setText(R.string.thread_no_ipv6_title)
                findViewById<TextView>(R.id.emptyTextBody).setText(R.string.thread_no_ipv6_body)
                findViewById<Button>(R.id.emptySecondaryButton).apply {
                    setText(R.string.goToSettings)
                    setOnClickListener {
                        val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
                        startActivity(intent)
                    }
                }
                findViewById<Button>(R.id.emptyPrimaryButton).visibility = View.GONE
                findViewById<TextView>(R.id.emptySubtitle).visibility = View.GONE
            }
            ThreadSettingsViewModel.EmptyStateType.EERO_AVAILABLE -> {
                // Returns without touching any view, so whatever the previous state displayed
                // stays on screen when the stored flag says there is no such network.
                if (!SharedPreferenceHelpers.getHasEeroNetwork(this)) return

                findViewById<TextView>(R.id.emptyTextTitle).setText(R.string.eero_network_detected_title)
                findViewById<TextView>(R.id.emptyTextBody).setText(R.string.eero_network_detected_description_text)
                findViewById<Button>(R.id.emptySecondaryButton).apply {
                    setText(R.string.join_network_button)
                    setOnClickListener {
                        viewModel.initiateEeroLogin()
                    }
                }
                findViewById<Button>(R.id.emptyPrimaryButton).visibility = View.GONE
                findViewById<TextView>(R.id.emptySubtitle).visibility = View.VISIBLE
            }
            else -> {
                findViewById<TextView>(R.id.emptyTextTitle).setText(R.string.no_thread_network_found_title)
                findViewById<TextView>(R.id.emptyTextBody).setText(R.string.no_thread_network_found_description_text)
                findViewById<Button>(R.id.emptySecondaryButton).apply {
                    setText(R.string.goToSettings)
                    setOnClickListener {
                        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                            data = Uri.fromParts("package", packageName, null)
                        }
                        startActivity(intent)
                    }
                }
                findViewById<Button>(R.id.emptyPrimaryButton).visibility = View.GONE
                findViewById<TextView>(R.id.emptySubtitle).visibility = View.GONE
            }
        }
    }

    /**
     * Launched through eeroLoginLauncher so the login result reaches the handler registered above.
     */
    private fun launchEeroLoginIntent(loginUrl: String) {
        val intent = Intent(this, EeroLoginActivity::class.java)
        intent.putExtra("EERO_LOGIN_URL", loginUrl)
        eeroLoginLauncher.launch(intent)
    }

    private fun initEmptyView() {
        findViewById<Button>(R.id.emptyPrimaryButton).setOnClickListener {
            // Only visible in the UPGRADE_BORDER_ROUTER state, where it opens the firmware updates
            // screen.
            startActivity(intentTo(FirmwareUpdatesActivity))
        }
        findViewById<Button>(R.id.emptySecondaryButton).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/en-CA/integration-hub/thread/")))
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_thread_settings, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Refresh only reaches the view model when readController is non-null, yet returns true either
     * way so the event counts as handled; home closes the screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when {
                item.itemId == R.id.action_refresh_thread_settings -> {
                    readController?.let { viewModel.refreshThreadNetwork(it) }
                    return true
                }
                item.itemId == android.R.id.home -> {
                    finish()
                    return true
                }
            }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Also used as the joining dialog's completion callback; it does nothing while readController
     * is null.
     */
    fun readThreadRoles() {
        readController?.let { viewModel.readThreadRoles(it) }
    }

    /**
     * Dismisses the dialog when the activity stops, so no window stays attached to a screen that
     * is no longer visible.
     */
    override fun onStop() {
        super.onStop()
        if (loadingDialog.isShowing == true) {
            loadingDialog.dismiss()
        }
    }

    companion object {
        private const val TAG = "ThreadSettingActivity"
    }
}
