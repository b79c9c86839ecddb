/*
 * Hosts a LayoutCreatorFragment for one product type, chosen from launch extras, the last selected
 * product, or a VIEW deep link. On the container's first layout, a one-shot listener commits the
 * default fragment and may show a one-time tip dialog. onStart parses the launch intent once, and
 * onNewIntent parses any later one. A deep link either names a model code directly or gives a
 * layout id, which is fetched from LayoutRepository and converted into a layout string. Every path
 * ends in initFragment, so the last commit decides what is shown.
 */
package me.jalnerel.jalnerel.layoutassistant.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Base64
import android.util.Log
import android.view.MenuItem
import android.view.ViewTreeObserver
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import by.kirich1409.viewbindingdelegate.viewBinding
import me.jalnerel.jalnerel.Constants
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.layoutassistant.R
import me.jalnerel.jalnerel.layoutassistant.api.LayoutRepository
import me.jalnerel.jalnerel.layoutassistant.databinding.ActivityCanvasLayoutCreatorBinding
import me.jalnerel.jalnerel.layoutassistant.di.layoutFeatureModule
import me.jalnerel.jalnerel.layoutassistant.fragments.LayoutCreatorFragment
import me.jalnerel.jalnerel.utilities.SharedPreferenceHelpers
import me.jalnerel.jalnerel.utilities.dashboard.ShopHelper
import org.koin.android.ext.android.inject
import org.koin.core.context.loadKoinModules
import org.koin.core.context.unloadKoinModules
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

// Loads the layout feature Koin modules only once, on first access.
private val loadFeatures by lazy {
    loadKoinModules(layoutFeatureModule)
}

internal fun injectFeatures() = loadFeatures

class CanvasLayoutCreatorActivity : AppCompatActivity() {

    companion object {
        /**
         * Kept to 23 characters, the tag length limit of Log.isLoggable on older Android versions.
         */
        private const val TAG = "CanvasLayoutCreatorActi"
    }

    /**
     * Set from the LAUNCH_AS_HELPER_TOOL extra. When true it swaps the up icon for a close icon,
     * suppresses the tip dialog and gives back a slide-down exit.
     */
    private var isFromAssemblyFlow = false

    /**
     * Starts true when restoring from saved state, so a recreated activity does not apply its
     * launch deep link a second time.
     */
    private var hasParsedIntent = false

    private val repository: LayoutRepository by inject()
    private val binding: ActivityCanvasLayoutCreatorBinding by viewBinding(ActivityCanvasLayoutCreatorBinding::bind)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_canvas_layout_creator)
        // Loaded on every create, as onDestroy unloads it.
        loadKoinModules(layoutFeatureModule)
        hasParsedIntent = savedInstanceState != null
        // The listener fires once the container has been laid out and removes itself at the end,
        // so the default fragment and the tip run only once per onCreate.
        binding.fragmentContainer.viewTreeObserver
            .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    if (intent.extras == null) {
                        initFragment(SharedPreferenceHelpers.getLastProductSelected(this@CanvasLayoutCreatorActivity))
                    } else {
                        intent.extras!!.apply {
                            isFromAssemblyFlow = getBoolean("LAUNCH_AS_HELPER_TOOL")
                            if (isFromAssemblyFlow) {
                                supportActionBar!!.setHomeAsUpIndicator(me.jalnerel.jalnerel.R.drawable.ic_close_black)
                            }
                            // A missing PRODUCT_TYPE_SELECTED falls back to shop index 0 before
                            // ShopHelper maps it to a product type.
                            val productTypeInt = getInt("PRODUCT_TYPE_SELECTED", 0)
                            initFragment(ShopHelper.getProductTypeFromShopIndex(productTypeInt))
                        }
                    }

                    // Both flags are written before the dialog shows, so the tip appears at most
                    // once across launches and never in the helper-tool flow.
                    if (!SharedPreferenceHelpers.getHasSeenProductTip(this@CanvasLayoutCreatorActivity) && !isFromAssemblyFlow) {
                        SharedPreferenceHelpers.putHasSeenProductTip(this@CanvasLayoutCreatorActivity, true)
                        // show layout tip if we haven't seen the product tool tip and if we haven't seen the layout tip
                        if (!SharedPreferenceHelpers.getHasSeenLayoutTip(this@CanvasLayoutCreatorActivity)) {
                            // show the layout creator tip pop-up
                            SharedPreferenceHelpers.putHasSeenLayoutTip(this@CanvasLayoutCreatorActivity, true)
                            // The OK button has an empty handler, so pressing it only dismisses
                            // the dialog.
                            AlertDialog.Builder(this@CanvasLayoutCreatorActivity)
                                .setTitle(me.jalnerel.jalnerel.R.string.layoutAssistant)
                                .setMessage(me.jalnerel.jalnerel.R.string.layoutCreatorHelpMessage)
                                .setPositiveButton(me.jalnerel.jalnerel.R.string.ok) { dialog, id ->
                                }
                                .create()
                                .show()
                        }
                    }

                    binding.fragmentContainer.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            })
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stored so later reads of intent see this one rather than the launching one.
        setIntent(intent)
        // Called directly rather than through onStart, because hasParsedIntent is already true by
        // this point.
        parseIntent()
    }

    private fun parseIntent() {

        Log.d(TAG, "intent ${intent.data}")
        // Only ACTION_VIEW intents that carry data are handled. An md query parameter wins over
        // id; when md is present, id is ignored.
        intent.data?.let {
            if (Intent.ACTION_VIEW == intent.action) {
                val uniqueString = intent?.data?.getQueryParameter("md")
                val layoutId = intent?.data?.getQueryParameter("id")
                Log.d(TAG, "uniqueString is $uniqueString")
                uniqueString?.let {
                    // The three known model codes map to their product types; any other md value
                    // opens the LINES creator.
                    val productType: Constants.PRODUCT_TYPE = when (uniqueString) {
                        "NL22" -> Constants.PRODUCT_TYPE.LIGHT_PANELS
                        "NL29" -> Constants.PRODUCT_TYPE.CANVAS
                        "NL42" -> Constants.PRODUCT_TYPE.ULP
                        else -> Constants.PRODUCT_TYPE.LINES
                    }
                    // Runs 250 ms later, once the activity is started, and replaces whatever
                    // fragment is shown then.
                    lifecycleScope.launchWhenStarted {
                        delay(250)
                        initFragment(productType)
                    }
                } ?: layoutId?.let {
                    Log.d(TAG, "layoutId is $layoutId")
                    retrieveLayout(layoutId)
                }
            }
        }
    }

    private fun retrieveLayout(layoutId: String) {
        lifecycleScope.launchWhenStarted {
            try {
                // getLayout suspends inside launchWhenStarted, so the work pauses while the
                // activity is stopped.
                val response = repository.getLayout(layoutId)
                JalnerelLog.d(TAG, "deep linking layout string ${response.layoutString}")
                JalnerelLog.d(TAG, "deep linking layout name ${response.name}")
                // A null model ends the coroutine silently. A model other than the three listed
                // matches no branch, so nothing changes on screen.
                when (response.model ?: return@launchWhenStarted) {
                    "NL22" -> initFragment(
                        Constants.PRODUCT_TYPE.LIGHT_PANELS, response.layoutString
                    )
                    "NL29" -> {
                        // The Base64 payload is re-encoded as space-separated two-digit lowercase
                        // hex, e.g. bytes 0x0A and 0xFF become "0a ff ". %x on a negative Byte
                        // prints its unsigned value.
                        val rawBytes = Base64.decode(response.layoutString, Base64.DEFAULT)
                        val builder = StringBuilder()
                        for (b in rawBytes) {
                            builder.append(String.format("%02x ", b))
                        }
                        initFragment(Constants.PRODUCT_TYPE.CANVAS, builder.toString())
                    }
                    "NL42" -> {
                        val rawBytes = Base64.decode(response.layoutString, Base64.DEFAULT)
                        // Bytes 3 and 4 of the decoded payload hold the panel count, read by
                        // Helpers.byteArrayToShort. A zero or negative count makes the loop below
                        // add nothing.
                        val panelNum = Helpers.byteArrayToShort(rawBytes.copyOfRange(3, 5))
                        val builder = StringBuilder()
                        // globalOrientation appears to be 150.0
                        builder.append("$panelNum 150.0 ")
                        // Panel i's record starts at offset 15 + 13*(i-1): x in four bytes, y in
                        // four, rotation in two, then the shape byte. For example, panel 2 reads x
                        // from 28..31 and its shape from 38. Records whose shape byte is not 7 are
                        // skipped, but i still advances, so kept panels keep their positions while
                        // the header count includes every panel.
                        for (i in 1..panelNum) {
                            // each panel record is 13 bytes long, its shape type is the last byte
                            if (rawBytes[25 + 13 * (i - 1)].toInt() == 0x7) {
                                val scale = 1.12f.toDouble()

                                // x is negated and scaled by 1.12, y is only scaled, and both are
                                // truncated to Int; a raw x of 100 gives -112 and a raw y of 100
                                // gives 112.
                                val xPos = (-Helpers.byteArrayToInt(
                                    rawBytes.copyOfRange(
                                        15 + 13 * (i - 1),
                                        19 + 13 * (i - 1)
                                    )
                                ).toDouble() * scale).toInt()
                                val yPos = (scale * Helpers.byteArrayToInt(
                                    rawBytes.copyOfRange(
                                        19 + 13 * (i - 1),
                                        23 + 13 * (i - 1)
                                    )
                                )).toInt()
                                val rotation =
                                    Helpers.byteArrayToInt(
                                        rawBytes.copyOfRange(
                                            23 + 13 * (i - 1),
                                            25 + 13 * (i - 1)
                                        )
                                    )
                                // Only shape 7 reaches this line, so panelId is always 7 here.
                                val panelId = rawBytes[25 + 13 * (i - 1)].toInt()

                                // Each kept panel appends "index id x y rotation ", e.g. "1 7 -112
                                // 112 0 ".
                                builder.append(String.format("%d %d %d %d %d ", i, panelId, xPos, yPos, rotation))
                            }

                        }
                        JalnerelLog.d(TAG, "layout string converted to v1: $builder")
                        initFragment(Constants.PRODUCT_TYPE.ULP, builder.toString())
                    }
                }
            } catch (e: Exception) {
                // Any network, decode or index failure is logged and shown briefly; the screen
                // keeps its current fragment.
                Log.e(TAG, "Error getting layout: ${e.message}")
                // Cancellation of the lifecycle scope is also caught by this block, but it shows
                // no toast.
                if (e !is CancellationException) Toast.makeText(this@CanvasLayoutCreatorActivity, "Unable to open the shared layout", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * replace drops any fragment already in the container, and commitNow applies it synchronously,
     * so the next caller sees the new fragment at once. layoutString stays null on the
     * non-deep-link paths.
     */
    private fun initFragment(productType: Constants.PRODUCT_TYPE, layoutString: String? = null) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(
            R.id.fragmentContainer,
            LayoutCreatorFragment.newInstance(
                productType, layoutString
            ),
        )
        transaction.commitNow()
    }

    override fun onStart() {
        super.onStart()
        // Runs only on the first start of a fresh activity; later intents are handled in
        // onNewIntent.
        if (!hasParsedIntent) {
            hasParsedIntent = true
            parseIntent()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // The home button, shown as a close icon in the helper-tool flow, goes through
                // onBackPressed so it gets the same exit animation.
                onBackPressed()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }

    }

    override fun onBackPressed() {
        super.onBackPressed()
        if (isFromAssemblyFlow) {
            // Applied right after super.onBackPressed, this uses slide_down for the leaving
            // activity and no_anim for the one it returns to.
            overridePendingTransition(me.jalnerel.jalnerel.R.anim.no_anim, me.jalnerel.jalnerel.R.anim.slide_down)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the load in onCreate, so each create and destroy cycle loads and unloads
        // layoutFeatureModule once.
        unloadKoinModules(layoutFeatureModule)
    }
}
