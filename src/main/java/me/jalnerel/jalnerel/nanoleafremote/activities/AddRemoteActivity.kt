/*
 * Runs a three-step tutorial for pairing a remote, with its content chosen by a device type passed
 * in the launching Intent. The arrow buttons move currentStep between 0 and 2 and call setupView,
 * which fills the title, description and animation or image for that step and device type. Going
 * back from the first step closes the screen. Going forward from the last step opens the main
 * dashboard on tab 0. The last step also logs an analytics event that names the device type.
 */
package me.jalnerel.jalnerel.nanoleafremote.activities

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.airbnb.lottie.LottieAnimationView
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelApplication
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.activities.dashboard.MainActivity

class AddRemoteActivity : AppCompatActivity() {

    /**
     * Holds one of the DEVICE_TYPE_ constants. setupView treats any value other than light panel
     * or canvas like hexagons.
     */
    private var deviceType: Int = 0
    /**
     * This is 0, 1 or 2, and it selects both the page that setupView draws and what the arrows do.
     */
    private var currentStep = 0
    private var previousArrowButton: ImageView? = null
    private var nextArrowButton: ImageView? = null
    private var remoteTitleTextView: TextView? = null
    private var remoteAnimation: LottieAnimationView? = null
    private var image: ImageView? = null
    private var remoteDescriptionTextView: TextView? = null

    companion object {
        private val TAG = "AddRemoteActivity"
        const val DEVICE_TYPE_KEY = "DeviceType"
        const val DEVICE_TYPE_LIGHT_PANEL = 0
        const val DEVICE_TYPE_CANVAS = 1
        const val DEVICE_TYPE_HEXAGON = 2
    }

    /**
     * Assigned in onCreate before either click listener can run.
     */
    private lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if(supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            // The up button is shown as a close icon. Pressing it finishes the activity in
            // onOptionsItemSelected.
            supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_close_black)
        }

        if(intent != null) {
            // A missing extra falls back to light panel.
            deviceType = intent.getIntExtra(DEVICE_TYPE_KEY, DEVICE_TYPE_LIGHT_PANEL)
        }

        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(me.jalnerel.jalnerel.nanoleafremote.R.layout.activity_add_remote)

        this.remoteAnimation = findViewById(me.jalnerel.jalnerel.nanoleafremote.R.id.remoteAnimation)
        this.remoteTitleTextView = findViewById(me.jalnerel.jalnerel.nanoleafremote.R.id.remoteTitleTextView)
        this.image=findViewById(me.jalnerel.jalnerel.nanoleafremote.R.id.imageHex)
        this.nextArrowButton = findViewById(me.jalnerel.jalnerel.nanoleafremote.R.id.nextStepArrow)
        this.previousArrowButton = findViewById(me.jalnerel.jalnerel.nanoleafremote.R.id.previousStepArrow)
        this.progressBar = findViewById(me.jalnerel.jalnerel.nanoleafremote.R.id.progress_bar)
        this.remoteDescriptionTextView = findViewById(me.jalnerel.jalnerel.nanoleafremote.R.id.remoteDescriptionTextView)
        this.nextArrowButton?.setOnClickListener {
            // Progress is set from the step before it changes. Going forward from step 1 sets
            // progress to 2, and the step then becomes 2.
            progressBar.progress = currentStep + 1
            // Going forward from the last step ends the tutorial instead of advancing.
            if(currentStep == 2) {
                this.finish()
                val mainActivityIntent = Intent(this, MainActivity::class.java)
                // If MainActivity is already in the task, the activities above it are cleared, so
                // this screen does not stay behind it.
                mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                mainActivityIntent.putExtra("SELECT_TAB_KEY", 0)
                startActivity(mainActivityIntent)
            } else {
                currentStep++
                currentStep = Helpers.clamp(currentStep, 0, 2)
                setupView()
            }
        }

        this.previousArrowButton?.setOnClickListener {
            // This mirrors the forward arrow. Going back from step 2 sets progress to 1 and shows
            // step 1.
            progressBar.progress = currentStep - 1
            if(currentStep == 0) {
                // Going back from the first step just closes the screen, with no navigation to the
                // dashboard.
                finish()
            } else {
                currentStep--
                setupView()
            }
        }

        // Draws the first page, since currentStep starts at 0.
        setupView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                this.finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun setupView() {
        when (currentStep) {
            0 -> {
                // This canvas title is set first. The light panel and hexagon branches replace it,
                // so only canvas keeps it.
                this.remoteTitleTextView?.setText(R.string.remoteOnboardingStep1TitleCanvas)
                when (deviceType) {
                    DEVICE_TYPE_LIGHT_PANEL -> {
                        this.remoteTitleTextView?.setText(R.string.remoteOnboardingStep1Title)
                        this.remoteAnimation?.setAnimation("onboard_press_hold_rhythm.json")
                        this.remoteDescriptionTextView?.setText(R.string.remoteOnboardingStep1Text)
                    }
                    DEVICE_TYPE_CANVAS -> {
                        this.remoteAnimation?.setAnimation("onboard_press_hold_canvas.json")
                        this.remoteDescriptionTextView?.setText(R.string.remoteOnboardingStep1TextCanvas)
                    }
                    else -> {
                        this.remoteTitleTextView?.setText(R.string.remoteOnboardingStep1TitleHexagons)
                        // Hexagons hide the Lottie view and show a static image in its place.
                        this.remoteAnimation?.visibility = View.GONE
                        this.image?.visibility=View.VISIBLE
                        this.image?.setImageResource(R.drawable.hexagon_remote_button_press)
                        this.remoteDescriptionTextView?.setText(R.string.remoteOnboardingStep1TextHexagons)
                    }
                }

            }
            1 -> {
                this.remoteTitleTextView?.setText(R.string.remoteOnboardingStep2Title)
                when (deviceType) {
                    DEVICE_TYPE_LIGHT_PANEL -> {
                        this.remoteAnimation?.setAnimation("onboard_bring_remote_close.json")
                        this.remoteDescriptionTextView?.setText(R.string.remoteOnboardingStep2Text)
                    }
                    DEVICE_TYPE_CANVAS -> {
                        this.remoteAnimation?.setAnimation("onboard_bring_remote_close_canvas.json")
                        this.remoteDescriptionTextView?.setText(R.string.remoteOnboardingStep2TextCanvas)
                    }
                    else -> {
                        this.remoteAnimation?.visibility = View.GONE
                        this.image?.visibility=View.VISIBLE
                        this.image?.setImageResource(R.drawable.hexagon_remote_bring_in)
                        this.remoteDescriptionTextView?.setText(R.string.remoteOnboardingStep2TextHexagons)
                    }
                }

            }
            2 -> {
                // Step 2 uses the same animation and text for every device type. Only the logged
                // event differs.
                this.remoteAnimation?.setAnimation("onboard_remote_rotate.json")
                this.remoteTitleTextView?.setText(R.string.remoteOnboardingStep3Title)
                this.remoteDescriptionTextView?.setText(R.string.remoteOnboardingStep3Text)
                when(deviceType){
                    // The event name encodes the device type, and any unknown type is logged as
                    // the hexagon event.
                    DEVICE_TYPE_LIGHT_PANEL -> JalnerelApplication.mLoggingInstance.sendFirebaseEvent("REMOTE", "start_tutorial_lp")
                    DEVICE_TYPE_CANVAS -> JalnerelApplication.mLoggingInstance.sendFirebaseEvent("REMOTE", "start_tutorial_canvas")
                    else -> JalnerelApplication.mLoggingInstance.sendFirebaseEvent("REMOTE", "start_tutorial_ulp")
                }
            }
        }

        // remoteAnimation must exist in the layout. This starts whichever animation was last set,
        // even while the view is hidden.
        this.remoteAnimation!!.playAnimation()
    }
}
