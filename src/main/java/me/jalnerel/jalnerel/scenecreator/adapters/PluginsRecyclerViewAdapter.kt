package me.jalnerel.jalnerel.scenecreator.adapters

import android.content.Context
import android.graphics.Typeface
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView

import io.realm.Realm
import io.realm.RealmList

import java.text.DecimalFormat
import java.util.Collections

import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.customui.IntegerStepperLarge
import me.jalnerel.jalnerel.customui.PillButton
import me.jalnerel.jalnerel.models.Animation
import me.jalnerel.jalnerel.models.Plugin
import me.jalnerel.jalnerel.models.PluginOption
import me.jalnerel.jalnerel.models.PluginSetting

/**
 * Adapter listing the plugins and the controls for the options of the selected plugin
 */
class PluginsRecyclerViewAdapter(internal val context: Context, internal val delegate: PluginsRecyclerViewAdapterDelegate?, internal var animation: Animation?, pluginList: List<Plugin>, private val hasGame: Boolean, private val expand: Boolean) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var recyclerView: RecyclerView? = null
    private var resetButton: Button? = null
    /**
     * A sorted copy of the caller's list. The indices in itemMap and selectedPluginIndex refer to
     * this order.
     */
    internal var pluginList: ArrayList<Plugin>? = null
    internal val realm = Realm.getDefaultInstance()
    /**
     * Option cells in creation order, walked by the reset button.
     */
    internal var allCells: MutableList<Any> = ArrayList()
    /**
     * Comparator used only when hasGame is set. A game plugin sorts before any plugin that is not a
     * game, and all other pairs tie, so Collections.sort, being stable, keeps them in input order.
     */
    private val gameSort = { a: Plugin, b: Plugin ->
        val aIsGame = a.features != null && a.features!!.contains("game")
        val bIsGame = b.features != null && b.features!!.contains("game")
        bIsGame.compareTo(aIsGame)
    }


    // Item Map used to resolve the mapping from view index to plugin index
    // Stored as int or as the "More" footer string
    private val itemMap = ArrayList<Any>()

    // Cached position of the selected plugin
    private var selectedPluginCellPosition: Int = 0

    // Cached number of plugin options that are added to the count
    private var numberOfPluginOptions: Int = 0

    /**
     * Formats with at most one fractional digit and no trailing zero: 2.5 gives "2.5" and 3.0
     * gives "3".
     */
    internal val tenthDecimalFormat = DecimalFormat("#.#")

    // Index of the selected plugin in the plugin list, -1 if none is selected
    private var selectedPluginIndex: Int = -1

    init {
        // The list must be copied and sorted before positions are computed, since
        // calculatePositions reads it.
        sortPluginList(pluginList)
        calculatePositions(true)
    }

    // Base cell with a title, an info button and an orientation button
    inner open class TitleCell(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // The adapter this cell belongs to, for the cell listeners.
        val adapter: PluginsRecyclerViewAdapter get() = this@PluginsRecyclerViewAdapter
        internal lateinit var titleTextView: TextView
        internal lateinit var infoButton: View
        internal var infoText: String
        internal var pluginOption: PluginOption? = null
        internal lateinit var orientationButton: ImageView
        var plugin: Plugin? = null

        init {
            titleTextView = itemView.findViewById(R.id.titleTextView)
            infoButton = itemView.findViewById<View>(R.id.infoButton)
            infoText = ""
            // infoText is read at click time, so each bind only needs to update the field.
            infoButton.setOnClickListener {
                delegate?.infoButtonPressed(infoText, pluginOption, null, 0)
            }
            orientationButton = itemView.findViewById(R.id.orientationButton)
        }

        fun bindPlugin(plugin: Plugin) {
            this.plugin = plugin
        }
    }

    // This cell is on the footer of an item at the dashboard plugin list
    inner class FooterCell(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // The adapter this cell belongs to, for the cell listeners.
        val adapter: PluginsRecyclerViewAdapter get() = this@PluginsRecyclerViewAdapter
        private val moreButton: View

        init {
            moreButton = itemView.findViewById<View>(R.id.moreButton)
            (moreButton as PillButton).setTextColor(ContextCompat.getColor(context, R.color.jalnerelGreen))
        }

        internal fun bind(position: String) {
            val itemView = this.itemView
            // One-shot listener: it removes itself on the first layout pass, then asks the button
            // to lay out again with the new margin.
            itemView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    itemView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    moreButton.requestLayout()
                }
            })
            // Add a bottom margin to the more button
            val params = RelativeLayout.LayoutParams(moreButton.layoutParams)
            params.setMargins(0, 0, 0, Helpers.dpToPx(100))
            moreButton.layoutParams = params
            moreButton.setOnClickListener {
                // adapterPosition is read at click time, so it reflects the row's current
                // position.
                delegate?.moreButtonPressed(adapterPosition)
            }
        }
    }

    // Item Cell For The Dashboard Plugin List
    inner class PluginCell(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // The adapter this cell belongs to, for the cell listeners.
        val adapter: PluginsRecyclerViewAdapter get() = this@PluginsRecyclerViewAdapter
        internal lateinit var pluginNameTextView: TextView
        internal lateinit var motionEditIcon: ImageView
        internal lateinit var isSelectedImageView: CheckBox
        internal lateinit var cellLayout: ConstraintLayout
        internal lateinit var leftIcon: ImageView
        internal var cellIndex: Int = 0

        init {
            cellLayout = itemView.findViewById<ConstraintLayout>(R.id.cellLayout)
            motionEditIcon = itemView.findViewById(R.id.motionEditIcon)
            isSelectedImageView = itemView.findViewById<CheckBox>(R.id.isSelectedImageView)
            leftIcon = itemView.findViewById<ImageView>(R.id.leftIcon)
            pluginNameTextView = itemView.findViewById(R.id.pluginNameTextView)
            // In expanded mode the cellLayout is gone, so its click listener cannot fire.
            if (expand) {
                cellLayout.visibility = View.GONE
            }
            cellLayout.setOnClickListener {
                pluginIndexSelected(cellIndex)
            }
            motionEditIcon.setOnClickListener {
                delegate?.motionDetailPressed(pluginList!![cellIndex])
            }
            isSelectedImageView.setOnClickListener {
                pluginIndexSelected(cellIndex)
            }
        }

        internal fun bind(pluginIndex: Int) {
            cellIndex = pluginIndex
            // Set plugin selector checkbox state on whether the plugin UUID matches the choosen plugin UUID
            if (pluginList?.get(cellIndex)?.uuid == choosenPluginUUID) { // it is selected
                pluginNameTextView.setTypeface(null, Typeface.BOLD)
                isSelectedImageView.isChecked = true
                DrawableCompat.setTint(DrawableCompat.wrap(motionEditIcon.drawable), ContextCompat.getColor(context, R.color.iconColor))
            } else {
                pluginNameTextView.setTypeface(null, Typeface.NORMAL)
                isSelectedImageView.isChecked = false
                DrawableCompat.setTint(DrawableCompat.wrap(motionEditIcon.drawable), ContextCompat.getColor(context, R.color.dashboardNavigationNotSelected))
            }

            pluginNameTextView.text = pluginList?.get(cellIndex)?.name

            // Set the left icon on the cell
            leftIcon.setImageDrawable(context.getDrawable(
                    if (pluginList?.get(cellIndex)?.features?.contains("game") == true) {
                        R.drawable.ic_puzzle
                    } else if (pluginList?.get(cellIndex)?.features?.contains("interactive") == true) {
                        R.drawable.ic_puzzle
                    } else {
                        if (pluginList?.get(cellIndex)?.type == "color") {
                            R.drawable.ic_colour
                        } else {
                            R.drawable.ic_rhythm_music
                        }
                    }
            ))

            itemView.setPadding(0, 0, 0, 0)
        }
    }

    /**
     * Cell in plugin options dashboard allowing the user to select an option from a list of strings
     */
    inner class RadioButtonsCell(itemView: View) : TitleCell(itemView) {
        var pluginSetting: PluginSetting? = null
        internal lateinit var relativeLayout: RelativeLayout
        private var buttonList = mutableListOf<PillButton>()

        init {
            this.relativeLayout = itemView.findViewById(R.id.relativeLayout)
            // Every option cell adds itself to allCells when created. The reset button walks this
            // list, and nothing here removes entries.
            allCells.add(this)
        }

        // Bind this cell to the given plugin option.
        internal fun bind(pluginOption: PluginOption, pluginSetting: PluginSetting?, plugin: Plugin) {
            bindPlugin(plugin)
            this.pluginSetting = pluginSetting
            this.pluginOption = pluginOption

            // With no stored setting, a new one is created for the current animation and
            // persisted. animation must be non-null here.
            if (this.pluginSetting == null) { // add it
                this.pluginSetting = PluginSetting(this@PluginsRecyclerViewAdapter.animation!!.uuid, pluginOption)

                realm?.executeTransaction { it.copyToRealmOrUpdate(this.pluginSetting!!) }
            }

            titleTextView.text = pluginOption.getLocalizedName(context)

            if (pluginOption.name == "linDirection") {
                orientationButton.setImageResource(R.drawable.orientation_icon)
                orientationButton.setColorFilter(context.getResources().getColor(R.color.iconColorGrey))
                orientationButton.visibility = (View.VISIBLE)
                orientationButton.setOnClickListener {
                    delegate?.setupOrientation()
                }

                infoButton.setOnClickListener {
                    delegate?.infoButtonPressed(infoText, pluginOption, Runnable { delegate?.setupOrientation() }, 0)
                }
            }

            infoText = pluginOption.getLocalizedDescription(context)

            // Insert each single option into the view.
            var anyButtonSelected = false

            val layout = relativeLayout.getChildAt(0) as? LinearLayout ?: LinearLayout(context)
            layout.orientation = LinearLayout.HORIZONTAL
            layout.layoutParams = RelativeLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT)
            // The weight sum equals the number of strings and each button gets weight 1, so the
            // buttons share the width equally. stringsList must be non-null.
            layout.weightSum = pluginOption.stringsList?.size!!.toFloat()


            for (i in 0 until pluginOption.stringsList?.size!!) {
                // Buttons are kept across binds. New ones are inflated only for indices beyond
                // those already made, and surplus ones are hidden further down.
                if (i >= buttonList.size) {
                    val pillButton = LayoutInflater.from(context).inflate(R.layout.layout_plugin_pillbutton, relativeLayout, false) as PillButton
                    pillButton.setBackgroundResource(R.drawable.button_white_rounded)
                    buttonList.add(i, pillButton)

                    // Make sure all our pillButton get equal sizing
                    val layoutParams = pillButton.layoutParams
                    val lp = LinearLayout.LayoutParams(layoutParams)
                    lp.setMargins(10, 10, 10, 10)
                    lp.weight = 1f
                    pillButton.layoutParams = lp

                    // Add pill buttons to a linear layout
                    layout.addView(pillButton)
                    // The tag is the index into stringsList that optionSelected stores.
                    pillButton.setTag(i) // Index number for identification
                    pillButton.setOnClickListener { optionSelected(it as PillButton, false) }
                }


                val pillButton = buttonList.get(i)

                pillButton.visibility = View.VISIBLE

                val imgResId = pluginOption.getImageResourceForString(pluginOption.stringsList?.get(i)!!)
                // An image for the string takes precedence over text; 0 means there is no image,
                // and the localized label is shown instead.
                if (imgResId != 0) {
                    pillButton.setDrawable(imgResId)
                } else {
                    val string = context.getString(pluginOption.getLocalizedStringIdForStringOptionName(pluginOption.stringsList?.get(i)!!))
                    pillButton.setText(string)
                }

                // This checks the setting passed in, so a setting just created above never matches
                // and the default below applies.
                if (pluginSetting?.stringValue != null && pluginOption.stringsList?.get(i) == pluginSetting?.stringValue) {
                    anyButtonSelected = true
                    optionSelected(pillButton, true)
                }
            }


            if (layout.parent == null) relativeLayout.addView(layout)


            for (x in pluginOption.stringsList?.size!! until buttonList.size) {
                buttonList.get(x).visibility = View.GONE
            }

            // Default to selecting the second button.
            if (!anyButtonSelected) {
                // This needs at least two strings.
                optionSelected(buttonList[1], true)
            }
        }

        /**
         * Select one of the buttons. This way only one of the pill buttons will be selected at a time
         *
         * @param selectedButton Button that has been selected
         */
        internal fun optionSelected(selectedButton: PillButton, isFirstTime: Boolean) {
            // Stores the string at the button's tag index, then checks only the button whose tag
            // matches.
            realm?.executeTransaction {
                pluginSetting?.stringValue = pluginOption?.stringsList?.get(selectedButton.tag as Int)
            }

            // De-select all others
            for (button in buttonList) {
                button.setChecked(button.tag === selectedButton.tag)
            }

            // Binding passes isFirstTime true, so a value restored or defaulted during bind is
            // saved without notifying the delegate.
            if (delegate != null && !isFirstTime) {
                delegate.pluginSettingChanged(this.pluginSetting, this.plugin!!)
            }
        }

        /**
         * Reset to the default options. This implementation selects the second button
         */
        fun reset() {
            // Unlike bind, reset notifies the delegate.
            optionSelected(buttonList[1], false)
        }
    }

    /**
     * Cell in plugin options dashboard allowing the user to toggle a boolean on or off.
     */
    inner class SwitchCell(itemView: View) : TitleCell(itemView) {
        internal lateinit var toggleButton: SwitchCompat
        internal var pluginSetting: PluginSetting? = null

        init {
            toggleButton = itemView.findViewById<SwitchCompat>(R.id.toggleButton)
            // Only a real change is written and reported, so setting isChecked to the stored value
            // in bind does not echo back. Before the first bind the setting is null and toggles
            // are ignored.
            toggleButton.setOnCheckedChangeListener { _, isChecked ->
                val setting = pluginSetting ?: return@setOnCheckedChangeListener
                if (setting.boolValue != isChecked) {
                    realm?.executeTransaction { setting.boolValue = isChecked }
                    delegate?.pluginSettingChanged(setting, plugin!!)
                }
            }
            allCells.add(this)
        }

        // Bind the SwitchCell to a plugin option
        internal fun bind(pluginOption: PluginOption, pluginSetting: PluginSetting?, plugin: Plugin) {
            bindPlugin(plugin)
            this.pluginOption = pluginOption
            this.pluginSetting = pluginSetting

            if (this.pluginSetting == null) { // add it
                this.pluginSetting = PluginSetting(this@PluginsRecyclerViewAdapter.animation!!.uuid, pluginOption)
                realm?.executeTransaction { it.copyToRealmOrUpdate(this.pluginSetting!!) }
            }

            titleTextView.text = (pluginOption.getLocalizedName(context))
            infoText = (pluginOption.getLocalizedDescription(context))

            this.toggleButton.isChecked = this.pluginSetting!!.boolValue
        }

        // Reset the SwitchCell to its default, toggled on
        fun reset() {
            // Setting isChecked fires the listener above, which persists and reports only if the
            // value changed. The delegate is then called here as well.
            this.toggleButton.isChecked = true
            realm?.executeTransaction { this.pluginSetting!!.boolValue = this.toggleButton.isChecked() }

            if (this.pluginOption != null && delegate != null) {
                delegate.pluginSettingChanged(this.pluginSetting, this.plugin!!)
            }
        }
    }

    /**
     * Cell in the plugins options dashboard that lets you select a double value using a long slider with a thumb
     */
    inner class SliderCell(itemView: View) : TitleCell(itemView) {
        var pluginSetting: PluginSetting? = null
        internal lateinit var seekBar: SeekBar
        internal lateinit var seekBarTextView: TextView
        internal lateinit var dynamicSpeedBarFastIcon: ImageView
        internal lateinit var dynamicSpeedBarSlowIcon: ImageView

        init {
            this.seekBarTextView = itemView.findViewById(R.id.seekBarTextView)
            this.dynamicSpeedBarSlowIcon = itemView.findViewById(R.id.dynamicSpeedBarSlowIcon)
            this.dynamicSpeedBarFastIcon = itemView.findViewById(R.id.dynamicSpeedBarFastIcon)
            this.seekBar = itemView.findViewById(R.id.seekBar)
            allCells.add(this)
            // Progress runs from 0 to 100 for every option, and bind maps each setting into that
            // range.
            this.seekBar.max = 100
            seekBarTextView.visibility = View.INVISIBLE
            this.seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    seekBarTextView.text = tenthDecimalFormat.format(progress)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {}

                // The value is saved and reported only when a drag ends, not on every step. Both
                // the int and double fields receive the raw 0 to 100 progress.
                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    val setting = pluginSetting ?: return
                    realm?.executeTransaction {
                        setting.intValue = this@SliderCell.seekBar.progress
                        setting.doubleValue = this@SliderCell.seekBar.progress.toDouble()
                    }
                    delegate?.pluginSettingSliderChangeEnded(setting)
                    delegate?.pluginSettingChanged(setting, plugin!!)
                }
            })
        }

        internal fun bind(pluginOption: PluginOption, pluginSetting: PluginSetting?, plugin: Plugin) {
            bindPlugin(plugin)
            this.pluginOption = pluginOption
            this.pluginSetting = pluginSetting

            // This checks the parameter. The new setting is created inside the same transaction
            // that persists it.
            if (pluginSetting == null) { // add it
                realm?.executeTransaction {
                    this.pluginSetting = PluginSetting(this@PluginsRecyclerViewAdapter.animation!!.uuid, pluginOption)
                    it.copyToRealmOrUpdate(this.pluginSetting!!)
                }
            }

            this.titleTextView.text = (pluginOption.getLocalizedName(context))
            infoText = (pluginOption.getLocalizedDescription(context))

            // Set the SeekBar value and progress based on the range of the double
            if (pluginOption.name == "transTime") {
                val originalSpeed = this.pluginSetting!!.intValue
                Log.d(TAG, "Original speed: " + originalSpeed + ", deinterpolated: " +
                        Helpers.getDeinterpolatedSpeed(this.pluginSetting!!.intValue))
                this.seekBar.progress = Helpers.getDeinterpolatedSpeed(this.pluginSetting!!.intValue)
                this.dynamicSpeedBarFastIcon.visibility = View.VISIBLE
                this.dynamicSpeedBarSlowIcon.visibility = View.VISIBLE
            } else if (pluginOption.name == "delayTime") {
                this.dynamicSpeedBarFastIcon.visibility = View.INVISIBLE
                this.dynamicSpeedBarSlowIcon.visibility = View.INVISIBLE
                val frameDelay = Helpers.getDeinterpolatedValue(this.pluginSetting!!.intValue.toDouble(), this.pluginOption!!.intMinValue, this.pluginOption!!.intMaxValue)
                // delayTime runs the other way on the bar: the deinterpolated value is subtracted
                // from 100, so 30 shows at 70.
                this.seekBar.progress = (100 - frameDelay).toInt()
            } else {
                this.dynamicSpeedBarFastIcon.visibility = View.INVISIBLE
                this.dynamicSpeedBarSlowIcon.visibility = View.INVISIBLE
                // This is the linear position within the option's double range. For example, min
                // 0.5, max 2.5 and value 1.0 give progress 25.
                this.seekBar.progress = (100.0f * ((this.pluginSetting!!.doubleValue - this.pluginOption!!.doubleMinValue) / (this.pluginOption!!.doubleMaxValue - this.pluginOption!!.doubleMinValue))).toInt()
            }
        }

        // Reset the slider to its default value
        fun reset() {
            // Reset uses the option defaults through the same mappings as bind. It then stores the
            // resulting progress in both fields and reports it like a finished drag.
            when (this.pluginOption?.name) {
                "transTime" -> this.seekBar.progress = Helpers.getDeinterpolatedSpeed(this.pluginOption!!.intDefaultValue)
                "delayTime" -> this.seekBar.progress = (100 - Helpers.getDeinterpolatedValue(this.pluginOption!!.intDefaultValue.toDouble(), this.pluginOption!!.intMinValue, this.pluginOption!!.intMaxValue)).toInt()
                else -> this.seekBar.progress = (100.0f * ((this.pluginOption!!.doubleDefaultValue - this.pluginOption!!.doubleMinValue) / (this.pluginOption!!.doubleMaxValue - this.pluginOption!!.doubleMinValue))).toInt()
            }
            realm?.executeTransaction {
                this.pluginSetting!!.intValue = this.seekBar.progress
                this.pluginSetting!!.doubleValue = this.seekBar.progress.toDouble() // Both the int and the double value are set
            }

            if (this.pluginSetting != null && delegate != null) {
                delegate.pluginSettingSliderChangeEnded(this.pluginSetting)
                delegate.pluginSettingChanged(this.pluginSetting, this.plugin!!)
            }
        }
    }

    /**
     * Cell in the plugin options dasboard that lets you choose an integer
     */
    inner class StepperCell(itemView: View) : TitleCell(itemView) {
        internal lateinit var stepper: IntegerStepperLarge
        var pluginSetting: PluginSetting? = null
        internal var initalValue: Int = 0

        init {
            this.stepper = itemView.findViewById(R.id.stepper)
            allCells.add(this)
        }

        // Bind the plugin setting and bind the input type to an integer
        internal fun bind(pluginOption: PluginOption, pluginSetting: PluginSetting?, plugin: Plugin) {
            bindPlugin(plugin)
            this.pluginOption = pluginOption
            this.pluginSetting = pluginSetting

            if (this.pluginSetting == null) { // add it
                this.pluginSetting = PluginSetting(this@PluginsRecyclerViewAdapter.animation!!.uuid, pluginOption)

                realm?.executeTransaction { it.copyToRealmOrUpdate(this.pluginSetting!!) }
            }

            // Only nColorsPerFrame has an out-of-range stored value corrected in storage; other
            // options are clamped only for display.
            if (pluginOption.name == "nColorsPerFrame") {
                realm?.executeTransaction {
                    this.pluginSetting!!.intValue = Helpers.clamp(this.pluginSetting!!.intValue, pluginOption.intMinValue, pluginOption.intMaxValue)
                }
            }

            titleTextView.text = (pluginOption.getLocalizedName(context))
            infoText = (pluginOption.getLocalizedDescription(context))


            this.stepper.setMinValue(pluginOption.intMinValue).setMaxValue(pluginOption.intMaxValue).setListener(StepperCellBindListener(this))


            // For example, a range of 1 to 10 with a stored 15 shows 10.
            this.stepper.setStepperValue(Helpers.clamp(this.pluginSetting!!.intValue, pluginOption.intMinValue, pluginOption.intMaxValue))

            // Reset returns to the value seen at this bind, not to the option default.
            this.initalValue = this.pluginSetting!!.intValue
        }

        // Sets the selected plugin value and passes it to the Plugin Settings Delegate
        internal fun setPluginValue(pluginValue: Int) {
            realm?.executeTransaction { pluginSetting?.intValue = pluginValue }

            delegate?.pluginSettingChanged(this.pluginSetting, this.plugin!!)
        }

        // Reset the value of the IntegerStepperLarge to its initial value (clamp to min or max bounds if necessary) and pass this to the plugin settings delegate
        fun reset() {
            stepper.setStepperValue(Helpers.clamp(this.initalValue, this.pluginOption!!.intMinValue, this.pluginOption!!.intMaxValue))
            setPluginValue(stepper.getStepperValue())
        }
    }

    // Cell allowing you to reset the plugin options to default values
    inner class DefaultButton(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // The adapter this cell belongs to, for the cell listeners.
        val adapter: PluginsRecyclerViewAdapter get() = this@PluginsRecyclerViewAdapter
        init {
            // resetButton is a single adapter field, so the most recently created reset row owns
            // it.
            resetButton = itemView.findViewById<Button>(R.id.resetDefault)
        }

        /**
         * Binds the default reset cell to the plugin options. Shows the reset button if any option is an int, bool or double
         *
         * @param pluginConfig List of plugin options
         */
        internal fun bind(pluginConfig: RealmList<PluginOption>) {
            for (option in pluginConfig) {
                // The button is only ever made visible here; otherwise it keeps the visibility set
                // by the layout.
                if (option.type == "int" || option.type == "bool" || option.type == "double") {
                    resetButton?.setVisibility(View.VISIBLE) // You can reset these ones

                    break
                }
            }

            // The listener resets the cells in allCells that are bound to the selected plugin;
            // cells still bound to an earlier plugin are left alone.
            resetButton?.setOnClickListener {
                for (cell in allCells) {
                    if ((cell as TitleCell).plugin?.uuid != pluginList!![selectedPluginIndex].uuid) continue
                    when (cell) {
                        is RadioButtonsCell -> cell.reset()
                        is SwitchCell -> cell.reset()
                        is SliderCell -> cell.reset()
                        is StepperCell -> cell.reset()
                    }
                }
            }
        }
    }

    fun setPluginList(pluginList: List<Plugin>) {
        sortPluginList(pluginList)

        selectedPluginIndex = -1
        // The index is looked up by the animation's plugin UUID in the sorted list, so it follows
        // the sorted order. With no match, or with no animation, nothing stays selected.
        if (animation != null) { // Update selectedPluginIndex to match new update
            for (i in 0 until this.pluginList?.size!!) {
                if (this.pluginList!!.get(i)?.uuid == animation!!.pluginUuid) {
                    selectedPluginIndex = i
                    break
                }
            }

            // If this plugin no longer exists, then clear it
            if (selectedPluginIndex == -1) {
                selectedPluginIndex = -1
            }
        }

        // Notify motion edit activity of new plugin
        if (delegate != null) {
            if (selectedPluginIndex == -1) {
                delegate.pluginChosen(null, true, true)
            } else {
                delegate.pluginChosen(this.pluginList!![selectedPluginIndex], false, true)
            }
        }

        // Refresh because plugin list has changed
        refreshLayout(animation == null)
    }

    /**
     * Updates layout with new data. If the plugin list has or will change then set bool to true, otherwise if this is likely a plugin setting then set this to false
     *
     * @param pluginListStructureChanged Bool indicating whether the structure of the plugin list changed
     */
    fun refreshLayout(pluginListStructureChanged: Boolean) {
        // A structural change drops the selection. The item map is rebuilt either way before the
        // full refresh.
        if (pluginListStructureChanged) {
            selectedPluginIndex = -1
        }

        calculatePositions(true)

        super.notifyDataSetChanged()
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder { // create a new view
        val rowView: View

        return when (viewType) {
            CELL_TYPE_HEADER -> {
                rowView = LayoutInflater.from(parent.context).inflate(R.layout.cell_plugin_header, parent, false)
                HeaderCell(rowView)
            }
            CELL_TYPE_FOOTER -> {
                rowView = LayoutInflater.from(parent.context).inflate(R.layout.cell_plugin_footer, parent, false)
                FooterCell(rowView)
            }
            CELL_TYPE_PLUGIN -> {
                rowView = LayoutInflater.from(parent.context).inflate(R.layout.cell_plugin_plugin, parent, false)
                PluginCell(rowView)
            }
            CELL_TYPE_RADIO -> {
                rowView = LayoutInflater.from(parent.context).inflate(R.layout.cell_plugin_radio_buttons, parent, false)
                RadioButtonsCell(rowView)
            }
            CELL_TYPE_SWITCH -> {
                rowView = LayoutInflater.from(parent.context).inflate(R.layout.cell_plugin_switch, parent, false)
                SwitchCell(rowView)
            }
            CELL_TYPE_SLIDER -> {
                rowView = LayoutInflater.from(parent.context).inflate(R.layout.cell_plugin_slider, parent, false)
                SliderCell(rowView)
            }
            CELL_TYPE_STEPPER -> {
                rowView = LayoutInflater.from(parent.context).inflate(R.layout.cell_plugin_stepper, parent, false)
                StepperCell(rowView)
            }
            CELL_TYPE_DESCRIPTION -> {
                rowView = LayoutInflater.from(parent.context).inflate(R.layout.cell_plugin_description, parent, false)
                DescriptionCell(rowView)
            }
            CELL_TYPE_DEFAULT_BUTTON -> {
                rowView = LayoutInflater.from(parent.context).inflate(R.layout.cell_plugin_reset, parent, false)
                DefaultButton(rowView)
            }
            else -> {
                // Any unknown view type, including CELL_TYPE_EMPTY, inflates an empty cell.
                rowView = LayoutInflater.from(parent.context).inflate(R.layout.cell_plugin_empty, parent, false)
                EmptyCell(rowView)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        val selectedPluginCellPosition = this.selectedPluginCellPosition
        var itemMapIndex = position
        if (itemMapIndex > selectedPluginCellPosition) {
            // Rows past the option block map back to itemMap by subtracting the block size. With
            // the selected row at 2 and a block of 4, position 7 reads itemMap[3]. Rows inside the
            // block keep their position and are resolved against the selected plugin below.
            if (itemMapIndex > selectedPluginCellPosition + numberOfPluginOptions) { // below cell
                itemMapIndex -= numberOfPluginOptions
            }
        }
        if (holder is HeaderCell) {
            val headerCell = holder
            val title = itemMap[itemMapIndex] as String
            headerCell.bind(title)
            return
        }
        if (holder is FooterCell) {
            val footerCell = holder
            val title = itemMap[itemMapIndex] as String
            footerCell.bind(title)
            return
        }
        // The description cell does not return here. It falls into the option branch, where its
        // index works out to -1, so nothing more is bound.
        if (holder is DescriptionCell) {
            val descriptionCell = holder
            val selectedPlugin = this.pluginList!![selectedPluginIndex]
            descriptionCell.bind(selectedPlugin)
        }
        if (holder is PluginCell && itemMap[itemMapIndex] is Int) { // Plugin cell
            val pluginCell = holder
            val pluginIndex = itemMap[itemMapIndex] as Int
            pluginCell.bind(pluginIndex)
        } else { // Plugin option cell
            // This matches the option index in getItemViewType. With the selected row at 2,
            // position 5 gives option 1.
            val pluginOptionIndex = itemMapIndex - selectedPluginCellPosition - 2 // 2 for plugin cell and description cell
            if (pluginOptionIndex >= 0 && pluginOptionIndex < this.pluginList!![selectedPluginIndex].pluginConfig!!.size) { // Bind plugin option to holder
                val selectedPlugin = this.pluginList!![selectedPluginIndex]
                val pluginOption = selectedPlugin.pluginConfig!!.get(pluginOptionIndex)

                if (holder is RadioButtonsCell) {
                    holder.bind(pluginOption!!, this.animation!!.getPluginSettingForOption(pluginOption), selectedPlugin)
                } else if (holder is SwitchCell) {
                    holder.bind(pluginOption!!, this.animation!!.getPluginSettingForOption(pluginOption), selectedPlugin)
                } else if (holder is SliderCell) {
                    holder.bind(pluginOption!!, this.animation!!.getPluginSettingForOption(pluginOption), selectedPlugin)
                } else if (holder is StepperCell) {
                    holder.bind(pluginOption!!, this.animation!!.getPluginSettingForOption(pluginOption), selectedPlugin)
                } else if (holder is DefaultButton) {
                    holder.bind(selectedPlugin.pluginConfig!!) // Pass all plugin options
                }
            }
        }
    }

    // Get the cell type based on the position
    override fun getItemViewType(position: Int): Int {
        // Block rows are typed from the selected plugin's config. The first is the description and
        // the rest follow the option order. An out-of-range option index, as for a plugin with no
        // options, gives an empty cell.
        if (this.selectedPluginCellPosition != -1 && position > this.selectedPluginCellPosition && position <= this.selectedPluginCellPosition + this.numberOfPluginOptions) { // These we handle and render
            val pluginOptionIndex = position - this.selectedPluginCellPosition - 1
            if (pluginOptionIndex == 0) { // description cell
                return CELL_TYPE_DESCRIPTION
            } else if (pluginOptionIndex - 1 < 0 || pluginOptionIndex - 1 >= this.pluginList!![selectedPluginIndex].pluginConfig!!.size) {
                return CELL_TYPE_EMPTY
            } else {
                val option = this.pluginList!![selectedPluginIndex].pluginConfig!!.get(pluginOptionIndex - 1)!!
                when (option.type) {
                    "int" -> return if (option.name == "transTime" || option.name == "delayTime") {// for delay and transition time return slider
                        CELL_TYPE_SLIDER
                    } else {
                        CELL_TYPE_STEPPER
                    }
                    "bool" -> return if (option.name!!.contains("default")) {
                        CELL_TYPE_DEFAULT_BUTTON
                    } else {
                        CELL_TYPE_SWITCH
                    }
                    "double" -> { // Return slider
                        return CELL_TYPE_SLIDER
                    }
                    "string" -> {
                        return CELL_TYPE_RADIO
                    }
                }
                // Other option types fall through to the item map lookup below
            }
        }

        // Rows below the block shift back by the block size before the itemMap lookup. A position
        // past the end of the map gives an empty cell.
        var mapIndex = position
        if (this.selectedPluginCellPosition != -1 && mapIndex > this.selectedPluginCellPosition + this.numberOfPluginOptions) {
            mapIndex -= this.numberOfPluginOptions
        }

        if (this.itemMap.size <= mapIndex) {
            return CELL_TYPE_EMPTY
        }
        // Any non-Int entry, which here is the "More" string, becomes the footer.
        return if (this.itemMap.get(mapIndex) is Int) {
            CELL_TYPE_PLUGIN
        } else {
            CELL_TYPE_FOOTER
        }
    }

    // Number of plugin options as well as the standard number of plugin cells (plus "More" cell)
    override fun getItemCount(): Int {
        // itemMap already holds the "More" entry when not expanded.
        return itemMap.size + numberOfPluginOptions
    }

    // Interface that gets implemented by parent that helps communicate this cell selection to the view controller
    interface PluginsRecyclerViewAdapterDelegate {
        fun pluginChosen(plugin: Plugin?, change: Boolean, refresh: Boolean, unselected: Boolean = false)
        fun pluginSettingChanged(pluginSetting: PluginSetting?, plugin: Plugin)
        fun moreButtonPressed(position: Int)
        fun pluginSettingSliderChangeEnded(pluginSetting: PluginSetting?)
        fun motionDetailPressed(plugin: Plugin)
        fun setupOrientation()
        fun infoButtonPressed(infoText: String?, pluginOption: PluginOption?, primaryAction: Runnable?, actionStringID: Int)
    }

    // Helper function that calculates the number of cell rows and the selected plugin index using the plugin list view and selected plugin index
    private fun calculatePositions(updateMap: Boolean) {
        // Rebuilds the row layout. Rows are the plugin indices in itemMap, plus a block of
        // numberOfPluginOptions rows placed right after the selected plugin's row. The block is
        // one description row plus one row per option, or one empty row when the config has no
        // options. Example: five plugins, with index 2 selected and three options, gives a block
        // of four rows at positions 3 to 6 and an item count of 9.
        this.numberOfPluginOptions = 0
        this.selectedPluginCellPosition = -1
        if (this.pluginList != null) { // Assign mapping of index to plugin rows
            // When updateMap is false the existing map is kept, and only the block size and its
            // position are recomputed.
            if (updateMap) {
                this.itemMap.clear()
                for (i in 0 until this.pluginList!!.size) {
                    this.itemMap.add(i)
                }
            }

            // Add plugin options to count
            if (expand && this.selectedPluginIndex >= 0 && this.selectedPluginIndex < this.pluginList!!.size) {
                val selectedPlugin = this.pluginList!!.get(this.selectedPluginIndex)
                if (selectedPlugin.pluginConfig != null) {
                    this.numberOfPluginOptions += if (selectedPlugin.pluginConfig!!.size > 0) selectedPlugin.pluginConfig!!.size else 1 // At least one cell if there are no options
                }
                this.numberOfPluginOptions += 1 // For description cell
            }

            // itemMap mixes Int indices and the "More" string. Comparing against
            // selectedPluginIndex finds the selected plugin's row, and -1 matches nothing.
            for (i in 0 until this.itemMap.size) {
                if (this.itemMap[i] == selectedPluginIndex) { // Selected This One
                    this.selectedPluginCellPosition = i
                    break
                }
            }
        }

        // Only the collapsed list gets the "More" footer, once, when the map is rebuilt.
        // numberOfPluginOptions stays 0 when expand is false, so the footer and an option block
        // never appear together.
        if (!expand && updateMap) {
            this.itemMap.add("More")
        }
    }

    /**
     * Drives the checked state of plugin rows, independently of selectedPluginIndex.
     */
    var choosenPluginUUID: String? = null
    /**
     * Main function to select a plugin index
     *
     * @param index Index of the plugin slected. If index is -1, plugin will get deselected
     */
    fun pluginIndexSelected(index: Int) {
        Log.d(TAG, "## pluginIndexSelected: $index, previousIndex: $selectedPluginIndex")
        // From no selection, any index of -1 or more becomes the selection. The plugin row is
        // redrawn and the option block is inserted right after it. The delegate then gets the
        // chosen plugin, or null for -1, with change and refresh both true.
        if (selectedPluginIndex == -1) {
            if (index >= -1) {
                selectedPluginIndex = index
                calculatePositions(false) // Recalculate the position of cells with the plugin option count

                this.notifyItemChanged(selectedPluginCellPosition)
                this.notifyItemRangeInserted(selectedPluginCellPosition + 1, numberOfPluginOptions)
            }

            delegate?.pluginChosen(if (selectedPluginIndex == -1) null else pluginList!![selectedPluginIndex], true, true)
        } else if (index == -1) {
            // The old block's position and count are captured first, because calculatePositions
            // resets both.
            val removeOldSelectedPosition = selectedPluginCellPosition
            val removeOldSelectedCount = numberOfPluginOptions

            // Deseleect another plugin if it was selected
            this.notifyItemChanged(selectedPluginCellPosition)

            selectedPluginIndex = -1
            calculatePositions(false)
            // Deselection reports null with change and refresh both false. This path needs a
            // non-null delegate.
            delegate!!.pluginChosen(null, false, false)

            this.notifyDataSetChanged()
            this.notifyItemRangeRemoved(removeOldSelectedPosition + 1, removeOldSelectedCount)
        } else { // switching from one plugin to another
            // Switching plugins, and also tapping the already selected plugin, runs a full
            // deselect followed by a select through the two branches above.
            pluginIndexSelected(-1)
            pluginIndexSelected(index)
        }
    }

    fun closeRealm() {
        // The adapter opens its own Realm instance at construction and the owner closes it here.
        // Repeat calls do nothing once it is closed.
        if (realm != null && !realm.isClosed) {
            realm.close()
        }
    }

    // Whether the adapter is shown during the tutorial
    internal var isInTutorial = false
    fun setIsInTutorial(isInTutorial: Boolean) {
        this.isInTutorial = isInTutorial
    }

    /**
     * This always works on a copy, so the caller's list is never reordered.
     */
    private fun sortPluginList(pluginList: List<Plugin>) {
        this.pluginList = ArrayList(pluginList)

        if (hasGame) {
            Collections.sort(this.pluginList, gameSort)
        }
    }

    private inner class DescriptionCell(itemView: View) : TitleCell(itemView) {
        internal lateinit var description: TextView
        internal lateinit var cellTitle: RelativeLayout

        init {
            description = itemView.findViewById(R.id.description)
            cellTitle = itemView.findViewById(R.id.cellTitle)
            // The title is fixed at creation; bind only changes the description text.
            titleTextView.text = context.getString(R.string.description)
            infoButton.visibility = View.INVISIBLE
            if (expand) {
                cellTitle.visibility = View.GONE
            }
        }

        internal fun bind(plugin: Plugin) {
            description.text = (plugin.description)
        }
    }

    inner class HeaderCell(itemView: View) : TitleCell(itemView) {

        init {
            infoButton.setOnClickListener {
                delegate?.infoButtonPressed(infoText, pluginOption, null, 0)
            }
        }

        internal fun bind(titleName: String) {
            titleTextView.text = titleName
        }
    }

    inner class EmptyCell(itemView: View) : RecyclerView.ViewHolder(itemView)

    companion object {
        private val TAG = "PluginsRecyclerAdapter" // Make debugging easier with tag
        private val MOTION_SECTION = 0
        private val GAME_SECTION = 1
        private val NO_SELECTED_PLUGIN = -1

        // Cell identifiers
        private val CELL_TYPE_HEADER = 0
        private val CELL_TYPE_FOOTER = 1
        private val CELL_TYPE_PLUGIN = 2
        private val CELL_TYPE_RADIO = 3
        private val CELL_TYPE_SWITCH = 4
        private val CELL_TYPE_SLIDER = 5
        private val CELL_TYPE_STEPPER = 6
        private val CELL_TYPE_EMPTY = 7
        private val CELL_TYPE_DESCRIPTION = 8
        private val CELL_TYPE_DEFAULT_BUTTON = 9
    }
}
