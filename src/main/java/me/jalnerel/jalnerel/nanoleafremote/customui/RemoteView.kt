/*
 * A compound view that inflates a layout showing a remote's name, its accessory names and a
 * battery bar, and passes locate-button taps to a delegate. setRemote stores the remote and
 * refreshes every field. The battery bar is made of two weighted views whose weights always add up
 * to 100. The delegate and the remote can be set in either order, but a tap does nothing until
 * both are set.
 */
package me.jalnerel.jalnerel.nanoleafremote.customui

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.models.Remote
import me.jalnerel.jalnerel.nanoleafremote.R

class RemoteView : LinearLayout {
    private lateinit var remoteNameTextView : TextView
    private lateinit var batteryFilledLevelView : View
    private lateinit var batteryUnfilledLevelView : View
    private lateinit var batteryView : LinearLayout
    private lateinit var accessoryNameTextView : TextView
    /**
     * The default background is captured when the view is inflated, so it can be rebuilt after the
     * red low-battery color replaces it; newDrawable gives a fresh instance each time.
     */
    private var batteryFilledDefaultBackground : Drawable.ConstantState? = null
    private var remote : Remote? = null
    private var delegate : RemoteViewDelegate? = null

    /**
     * Every constructor calls initializeView, so the child views exist whether the view is built
     * from code or inflated from XML.
     */
    constructor(context: Context) : super(context) {
        initializeView()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initializeView()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initializeView()
    }

    private fun initializeView() {
        View.inflate(context, R.layout.component_remote_view, this)
        this.batteryView = this.findViewById(R.id.batteryView)
        this.remoteNameTextView = this.findViewById(R.id.remoteNameTextView)
        this.batteryFilledLevelView = this.findViewById(R.id.batteryFilledLevelView)
        this.batteryFilledDefaultBackground = this.batteryFilledLevelView.background?.constantState
        this.batteryUnfilledLevelView = this.findViewById(R.id.batteryUnfilledLevelView)
        this.accessoryNameTextView = this.findViewById(R.id.accessoryNameLabel)
        val locateButton = findViewById<Button>(R.id.locateButton)
        val locateSpinner = findViewById<ProgressBar>(R.id.progressBar)

        // The remote and delegate are read into locals when the tap happens, and the delegate is
        // called only if both have been set by then.
        locateButton?.setOnClickListener {
            val remote = this.remote
            val delegate = this.delegate

            if (remote != null && delegate != null) {
                delegate.locateButtonPressed(remote, locateButton, locateSpinner)
            }
        }
    }

    fun setRemote(remote: Remote) {
        this.remote = remote
        reload()
    }

    private fun reload() {
        // This is called only from setRemote, right after the field is assigned, so the !! holds.
        val remote = this.remote!!

        if (remote.name != null) {
            this.remoteNameTextView.text = remote.name
        } else {
            // A remote without a name shows the default remote label instead.
            this.remoteNameTextView.text = context.getString(me.jalnerel.jalnerel.R.string.jalnerelRemote)
        }

        this.accessoryNameTextView.text = remote.accessoryNames

        // A missing percentage counts as 0, which draws an empty red bar.
        this.setBatteryLevel(this.remote?.batteryPercentage?.toInt() ?: 0)
    }

    private fun setBatteryLevel(batteryLevel: Int) {
        val clampedBatteryLevel = Helpers.clamp(batteryLevel, 0, 100)
        this.batteryView.visibility = View.VISIBLE

        // The threshold test uses the raw value, while the weights use the clamped one. For
        // example, 15 turns red with weights 15 and 85, and -5 turns red with weights 0 and 100.
        if (batteryLevel < 20) {
            this.batteryFilledLevelView.setBackgroundColor(
                ContextCompat.getColor(context,
                    me.jalnerel.jalnerel.R.color.jalnerelRed
                )
            )
        } else {
            // Falls back to the background captured at inflate time; if the layout had none, the
            // background becomes null.
            this.batteryFilledLevelView.background = this.batteryFilledDefaultBackground?.newDrawable()
        }

        (this.batteryFilledLevelView.layoutParams as LinearLayout.LayoutParams).weight = clampedBatteryLevel.toFloat()
        (this.batteryUnfilledLevelView.layoutParams as LinearLayout.LayoutParams).weight = (100 - clampedBatteryLevel).toFloat()
    }

    fun setDelegate(delegate: RemoteViewDelegate) {
        this.delegate = delegate
    }

    interface RemoteViewDelegate {
        fun locateButtonPressed(remote: Remote, remoteButton: Button, locateSpinner: ProgressBar)
    }
}
