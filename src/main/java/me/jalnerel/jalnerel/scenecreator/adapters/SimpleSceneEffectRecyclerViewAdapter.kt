package me.jalnerel.jalnerel.scenecreator.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView
import java.text.DecimalFormat
import java.util.Locale
import java.util.UnknownFormatConversionException
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.customui.PillButton
import me.jalnerel.jalnerel.models.SimpleScene
import me.jalnerel.jalnerel.scenecreator.models.Effect

/**
 * scene supplies the stored choices (effect type, loop, direction, times) that cells show in
 * preference to the effect's values; list is copied in init, and expand decides whether a selected
 * effect gets settings rows at all.
 */
class SimpleSceneEffectRecyclerViewAdapter(val context: Context,
                                           private val scene: SimpleScene?,
                                           list: MutableList<Effect>,
                                           val delegate: EffectRecyclerViewAdapterDelegate?,
                                           private val expand: Boolean) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val TAG = "SSEffectRecyclerAdapter"
        /**
         * View-type ids returned by getItemViewType and switched on in onCreateViewHolder; FOOTER
         * and EMPTY have no case there and both get the empty layout.
         */
        private const val CELL_TYPE_HEADER = 0
        private const val CELL_TYPE_FOOTER = 1
        private const val CELL_TYPE_PLUGIN = 2
        private const val CELL_TYPE_RADIO = 3
        private const val CELL_TYPE_SWITCH = 4
        private const val CELL_TYPE_SLIDER = 5
        private const val CELL_TYPE_STEPPER = 6
        private const val CELL_TYPE_EMPTY = 7
        private const val CELL_TYPE_DESCRIPTION = 8
        private const val CELL_TYPE_DEFAULT_BUTTON = 9

        /**
         * Sentinel shared by selectedPluginIndex and selectedPluginCellPosition;
         * pluginIndexSelected also accepts it as "collapse the current selection".
         */
        private const val NO_SELECTED_PLUGIN = -1
    }

    /**
     * Filled with a copy of the constructor list in init; after replacing or editing it, call
     * setEffectList or refreshLayout so itemMap and the row counts are rebuilt.
     */
    var effectList : MutableList<Effect> = mutableListOf()
    /**
     * Every SwitchCell, RadioButtonsCell and SliderCell adds itself here when created and nothing
     * removes it, so it holds recycled and detached holders too; the reset row filters it on each
     * click.
     */
    var allCells = mutableListOf<Any>()
    /**
     * Compared with effect.type.name in EffectCell.bind to draw the checked, bold state; it is
     * separate from selectedPluginIndex and the adapter never sets it itself.
     */
    var chosenEffectName: String? = null
    /**
     * While true, tapping an effect row does nothing and checking its box collapses the selection
     * instead of selecting the effect.
     */
    var isInTutorial = false

    /**
     * effectChosen gets null when no effect is selected; setEffectList, pluginIndexSelected and
     * the EffectCell checkbox each pass their own combination of change, refresh and unselected
     * flags.
     */
    interface EffectRecyclerViewAdapterDelegate {
        fun effectChosen(effect: Effect?, change: Boolean, refresh: Boolean, unselected: Boolean = false)
        fun effectSettingChanged(effect: Effect, option: String)
        fun infoButtonPressed(infoText: String, effectOption: String, effect: Effect?, primaryAction: Runnable?, actionStringID: Int)
        fun motionDetailPressed(effect: Effect)
    }

    /**
     * One entry per effect row holding that effect's index, so after a rebuild itemMap[i] == i;
     * the inserted settings rows have no entry here.
     */
    private val itemMap = ArrayList<Any>()
    /**
     * Settings rows inserted after the selected effect's row: options.size + 1 for the description
     * row, or 0 when nothing is selected or expand is false.
     */
    private var numberOfPluginOptions = 0
    /**
     * Adapter position of the selected effect's row, i.e. the row the settings block follows; -1
     * when nothing is selected.
     */
    private var selectedPluginCellPosition = NO_SELECTED_PLUGIN
    /**
     * Index into effectList of the expanded effect; -1 means none.
     */
    private var selectedPluginIndex = NO_SELECTED_PLUGIN
    private var recyclerView: RecyclerView? = null
    private var resetButton: Button? = null
    /**
     * Shows at most one decimal and drops a trailing zero, e.g. 8.7 gives "8.7" and 8.0 gives "8".
     */
    val tenthDecimalFormat = DecimalFormat("#.#")

    /**
     * Selects the effect whose type name matches the scene's effectType, tells the delegate, then
     * rebuilds the rows; with no scene or no match the selection is cleared.
     */
    fun setEffectList() {
        scene?.let {
            var foundEffect = false
            for ((index, effect) in effectList.withIndex()) {
                // Matching is by the enum-like type name string; the first match wins, so
                // duplicate types in effectList resolve to the lowest index.
                if (effect.type.name == it.effectType)
                {
                    foundEffect = true
                    selectedPluginIndex = index
                    break
                }
            }

            if (!foundEffect)
                selectedPluginIndex = NO_SELECTED_PLUGIN
        } ?: run {
            selectedPluginIndex = NO_SELECTED_PLUGIN
        }

        // A found effect is reported with change = false; no selection is reported as a change
        // with a null effect; both ask for a refresh.
        delegate?.let {
            if (selectedPluginIndex == NO_SELECTED_PLUGIN) {
                it.effectChosen(null, true, true)
            } else {
                val effect = effectList[selectedPluginIndex]
                it.effectChosen(effect, false, true)
            }
        }
        // scene == null makes refreshLayout clear the selection again, so without a scene the list
        // always comes back collapsed.
        refreshLayout(scene == null)
    }

    @SuppressLint("NotifyDataSetChanged")
    fun refreshLayout(pluginListStructureChanged: Boolean) {
        if (pluginListStructureChanged)
            selectedPluginIndex = NO_SELECTED_PLUGIN
        calculatePositions(updateMap = true)
        super.notifyDataSetChanged()
    }

    /**
     * Kotlin runs property initialisers and init blocks in text order, so this block must stay
     * below itemMap and the counters that calculatePositions uses, or they would still be null or
     * unset here.
     */
    init {
        effectList = ArrayList(list)
        calculatePositions(updateMap = true)
    }

    /**
     * Keeps a reference to the attached RecyclerView.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    /**
     * Each holder registers its listeners once in its init; binding only updates content, so
     * holders can be recycled across positions of the same type.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder

        when (viewType) {
            CELL_TYPE_PLUGIN -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_plugin_plugin, parent, false)
                holder = EffectCell(view)
            }
            CELL_TYPE_HEADER -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_plugin_header, parent, false)
                holder = HeaderCell(view)
            }
            CELL_TYPE_RADIO -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_plugin_radio_buttons, parent, false)
                holder = RadioButtonsCell(view)
            }
            CELL_TYPE_SWITCH -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_plugin_switch, parent, false)
                holder = SwitchCell(view)
            }
            CELL_TYPE_SLIDER -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_plugin_slider, parent, false)
                holder = SliderCell(view)
            }
            CELL_TYPE_DESCRIPTION -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_plugin_description, parent, false)
                holder = DescriptionCell(view)
            }
            CELL_TYPE_DEFAULT_BUTTON -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_plugin_reset, parent, false)
                holder = DefaultButton(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_plugin_empty, parent, false)
                holder = EmptyCell(view)
            }
        }

        return holder
    }

    /**
     * Maps an adapter position back to an itemMap index for rows below the settings block.
     * Example: 3 effects, index 1 selected with 2 options, so 3 extra rows: positions 0 and 1 are
     * effects, 2 is the description, 3 and 4 are options, and position 5 becomes itemMap index 2.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        var position = position
        // With nothing selected this subtracts 0, so positions pass through unchanged.
        if (position > selectedPluginCellPosition && position > (selectedPluginCellPosition + numberOfPluginOptions))
            position -= numberOfPluginOptions
        // HeaderCell expects a String entry in itemMap.
        if (holder is HeaderCell) {
            val cell = holder
            cell.bind(itemMap[position] as String)
            return
        }

        // No return here: the description row falls through to the else branch below, where its
        // indexOffset of -1 returns early.
        if (holder is DescriptionCell) {
            holder.bind(effectList[selectedPluginIndex])
        }

        // holder is EffectCell must be tested first; option rows have positions past the end of
        // itemMap, and short-circuiting keeps itemMap from being indexed for them.
        if (holder is EffectCell && itemMap[position] is Int) {
            val cell = holder
            cell.bind(itemMap[position] as Int)
        } else {
            // The first option row sits two rows after the selected effect (effect row, then
            // description), so in the example above position 3 gives offset 0 and position 4 gives
            // offset 1.
            val indexOffset = position - selectedPluginCellPosition - 2
            if (indexOffset < 0) {
                return
            } else {
                val effect = effectList[selectedPluginIndex]
                if (holder is SwitchCell) {
                    holder.bind(effect, effect.options[indexOffset], scene)
                } else if (holder is SliderCell) {
                    holder.bind(effect, effect.options[indexOffset], scene)
                } else if (holder is RadioButtonsCell) {
                    holder.bind(effect, effect.options[indexOffset], scene)
                } else if (holder is DefaultButton) {
                    holder.bind(effect)
                }
            }

        }
    }

    /**
     * Rows inside the settings block are typed by their option name; everything else is shifted
     * past the block and typed by its itemMap entry. With the example from onBindViewHolder: 2 is
     * DESCRIPTION, 3 and 4 come from options[0] and options[1], and 5 maps to itemMap[2], a PLUGIN
     * row.
     */
    override fun getItemViewType(position: Int): Int {
        if (selectedPluginCellPosition != NO_SELECTED_PLUGIN
                && position > selectedPluginCellPosition
                && position <= (selectedPluginCellPosition + numberOfPluginOptions)) {

            // index 0 is the description row directly under the selected effect; options start at
            // index 1.
            val index = position - selectedPluginCellPosition - 1
            if (index == 0) {
                return CELL_TYPE_DESCRIPTION
            }

            val optionIndex = index - 1
            if (optionIndex >= 0) {
                // Option names not listed here get an empty row.
                return when (effectList[selectedPluginIndex].options[optionIndex]) {
                    "Segment", "WaitTime", "TransitionTime", "Probability" -> CELL_TYPE_SLIDER
                    "Direction" -> CELL_TYPE_RADIO
                    "Loop" -> CELL_TYPE_SWITCH
                    "Reset" -> CELL_TYPE_DEFAULT_BUTTON
                    else -> CELL_TYPE_EMPTY
                }
            }
        }

        // Only rows after the block are shifted; rows above it keep their position.
        var adaptedPosition = position
        if (selectedPluginCellPosition != NO_SELECTED_PLUGIN &&
                adaptedPosition > selectedPluginCellPosition + numberOfPluginOptions)
            adaptedPosition -= numberOfPluginOptions

        return when {
            // Positions beyond itemMap fall back to an empty row.
            itemMap.size <= adaptedPosition -> {
                CELL_TYPE_EMPTY
            }
            itemMap[adaptedPosition] is Int -> {
                CELL_TYPE_PLUGIN
            }
            else -> {
                CELL_TYPE_FOOTER
            }
        }
    }

    /**
     * Effect rows plus the inserted settings block; the counters must be recalculated before any
     * notify call so this matches the rows announced.
     */
    override fun getItemCount(): Int {
        return itemMap.size + numberOfPluginOptions
    }

    /**
     * Base holder for rows with a title and an info button; subclasses fill titleText and infoText
     * in their bind.
     */
    open inner class TitleCell(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var titleTextView: TextView
        var infoButton: View
        var infoText = ""
        var titleText = ""
        lateinit var effect: Effect

        init {
            titleTextView = itemView.findViewById(R.id.titleTextView)
            infoButton = itemView.findViewById(R.id.infoButton)

            // The listener reads effect, which is lateinit, so bindPlugin must have run before the
            // button can be pressed; the text sent is the title currently on screen, and no action
            // or action string is passed.
            infoButton.setOnClickListener {
                delegate?.let {
                    it.infoButtonPressed(infoText, titleTextView.text.toString(), effect, null, 0)
                }
            }
        }

        /**
         * Stores the effect that this row's settings write to, read by the info button and by the
         * reset row.
         */
        fun bindPlugin(effect: Effect) {
            this.effect = effect
        }
    }

    /**
     * Title-only row bound from a String in itemMap.
     */
    private inner class HeaderCell(itemView: View) : TitleCell(itemView) {

        fun bind(titleName: String) {
            this.titleText = titleName
            titleTextView.text = titleName
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun calculatePositions(updateMap: Boolean) {
        numberOfPluginOptions = 0
        selectedPluginCellPosition = NO_SELECTED_PLUGIN

        // Pass false when only the selection changed and the effect list is the same, so itemMap
        // is reused.
        if (updateMap) {
            itemMap.clear()
            effectList.indices.forEach { i ->
                itemMap.add(i)
            }
        }

        // An out-of-range index, or expand false, leaves numberOfPluginOptions at 0, so no
        // settings rows are counted.
        if (expand && selectedPluginIndex >= 0 && selectedPluginIndex < effectList.size) {
            val effect = effectList[selectedPluginIndex]
            numberOfPluginOptions += effect.options.size + 1
        }

        // Finds the row whose entry equals selectedPluginIndex; if none matches, the position
        // stays -1.
        var i = 0
        while (i < itemMap.size) {
            val cell = itemMap[i]
            if (cell == selectedPluginIndex) {
                selectedPluginCellPosition = i
            }
            i++
        }
    }

    /**
     * Effect row; cellIndex is the effectList index set by bind, and the listeners read it when
     * they fire, so they always act on the effect currently bound.
     */
    inner class EffectCell(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var cellLayout: ConstraintLayout
        var motionEditIcon: ImageView
        var isSelectedImageView: CheckBox
        var leftIcon: ImageView
        var pluginNameTextView: TextView

        var cellIndex = 0

        init {
            cellLayout = itemView.findViewById(R.id.cellLayout)
            motionEditIcon = itemView.findViewById(R.id.motionEditIcon)
            isSelectedImageView = itemView.findViewById(R.id.isSelectedImageView)
            leftIcon = itemView.findViewById(R.id.leftIcon)
            pluginNameTextView = itemView.findViewById(R.id.pluginNameTextView)

            // In expand mode the effect rows are hidden, leaving only the settings rows visible.
            if (expand)
                cellLayout.visibility = View.GONE

            @Suppress("DEPRECATION")
            cellLayout.setOnClickListener {
                if (!isInTutorial)
                    isSelectedImageView.performClick()
            }

            @Suppress("DEPRECATION")
            motionEditIcon.setOnClickListener {
                val effect = effectList[cellIndex]
                delegate?.let {
                    it.motionDetailPressed(effect)
                }
            }

            @Suppress("DEPRECATION")
            isSelectedImageView.setOnClickListener {
                if (!isSelectedImageView.isChecked) {
                    // Unchecking only restyles this row and tells the delegate (unselected =
                    // true); it does not call pluginIndexSelected, so the adapter's selection and
                    // settings block stay as they were.
                    pluginNameTextView.setTypeface(null, Typeface.NORMAL)

                    @Suppress("DEPRECATION")
                    DrawableCompat.setTint(DrawableCompat.wrap(motionEditIcon.drawable),
                            ContextCompat.getColor(context, R.color.dashboardNavigationNotSelected))

                    delegate?.let {
                        it.effectChosen(null, true, false, true)
                    }
                } else {
                    // Checking selects this effect, or in the tutorial collapses any selection
                    // instead.
                    if (!isInTutorial)
                        pluginIndexSelected(cellIndex)
                    else
                        pluginIndexSelected(NO_SELECTED_PLUGIN)
                }
            }
        }

        /**
         * Draws the checked, bold and tinted state from chosenEffectName rather than from
         * selectedPluginIndex.
         */
        fun bind(pluginIndex: Int) {
            cellIndex = pluginIndex
            if (effectList[cellIndex].type.name == chosenEffectName) {
                pluginNameTextView.setTypeface(null, Typeface.BOLD)
                isSelectedImageView.isChecked = true
                @Suppress("DEPRECATION")
                DrawableCompat.setTint(DrawableCompat.wrap(motionEditIcon.drawable),
                        ContextCompat.getColor(context, R.color.iconColor))
            } else {
                pluginNameTextView.setTypeface(null, Typeface.NORMAL)
                isSelectedImageView.isChecked = false
                @Suppress("DEPRECATION")
                DrawableCompat.setTint(DrawableCompat.wrap(motionEditIcon.drawable),
                        ContextCompat.getColor(context, R.color.dashboardNavigationNotSelected))
            }
            // Shows the type name with only its first letter capitalised, e.g. "ABC_DEF" becomes
            // "Abc_def"; Locale.ROOT keeps the casing the same whatever the device language.
            pluginNameTextView.text = effectList[cellIndex].type.name.lowercase(Locale.ROOT)
                    .replaceFirstChar {
                        it.titlecase(Locale.ROOT)
                    }
            leftIcon.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_colour))
        }

    }

    /**
     * Expands the effect at index, collapses with NO_SELECTED_PLUGIN, or switches by collapsing
     * first and then expanding; the row counters are updated before each notify call so
     * getItemCount matches.
     */
    fun pluginIndexSelected(index: Int) {
        Log.d(TAG, "## pluginIndexSelected: $index, previousIndex: $selectedPluginIndex")
        // Nothing expanded yet: any index of -1 or above is taken, the effect row is redrawn and
        // its settings rows inserted. Example: index 1 with 2 options inserts 3 rows at positions
        // 2 to 4.
        if (selectedPluginIndex == NO_SELECTED_PLUGIN) {
            if (index >= NO_SELECTED_PLUGIN) {
                this.selectedPluginIndex = index

                calculatePositions(updateMap = false)
                notifyItemChanged(selectedPluginCellPosition)
                notifyItemRangeInserted(selectedPluginCellPosition + 1, numberOfPluginOptions)
            }
            // The delegate hears about the new selection, or about none, with change and refresh
            // both true.
            delegate?.let {
                if (selectedPluginIndex == NO_SELECTED_PLUGIN) {
                    it.effectChosen(null, true, true)
                } else {
                    it.effectChosen(effectList[selectedPluginIndex], true, true)
                }
            }
        } else if (index == NO_SELECTED_PLUGIN) {
            // The old position and count are saved because calculatePositions below resets them to
            // -1 and 0, and the removal notice needs the pre-collapse range.
            val formerSelectedPluginCellPosition = selectedPluginCellPosition
            val formerNumberOfPluginOptions = numberOfPluginOptions
            notifyItemChanged(selectedPluginCellPosition)

            selectedPluginIndex = NO_SELECTED_PLUGIN

            calculatePositions(updateMap = false)
            // The delegate must be non-null on this path; the !! throws otherwise.
            delegate!!.effectChosen(null, false, false)
            notifyDataSetChanged()
            notifyItemRangeRemoved(formerSelectedPluginCellPosition + 1, formerNumberOfPluginOptions)

        } else {
            // Switching between two effects: the first call takes the collapse branch, the second
            // then sees no selection and expands the new index.
            pluginIndexSelected(NO_SELECTED_PLUGIN)
            pluginIndexSelected(index)
        }
    }

    /**
     * Row for the Loop option; toggling writes effect.loop and reports "Loop".
     */
    private inner class SwitchCell(itemView: View) : TitleCell(itemView) {

        var toggleButton: SwitchCompat

        init {
            toggleButton = itemView.findViewById(R.id.toggleButton)
            // isPressed is true only for a user touch, so the isChecked assignments in bind and
            // reset change the switch without writing the effect or calling the delegate.
            toggleButton.setOnCheckedChangeListener { compoundButton, b ->
                if (compoundButton.isPressed) {
                    effect.loop = b
                    delegate?.let {
                        it.effectSettingChanged(effect, "Loop")
                    }
                }
            }
            // Registered so the reset row can find this holder later.
            allCells.add(this)
        }

        /**
         * Takes the title and info text from the effect's string resources for the option; if the
         * effect has no resource id for it, the text becomes "null", because toString on a null
         * receiver returns that.
         */
        fun bind(effect: Effect, option: String, scene: SimpleScene?) {
            bindPlugin(effect)
            @Suppress("DEPRECATION")
            titleText = effect.getOptionName(option)
                    ?.let { context.getString(it) }.toString()
            titleTextView.text = titleText

            @Suppress("DEPRECATION")
            infoText = effect.getOptionDescription(option)?.let { context.getString(it) }.toString()
            // A scene's loop value wins over the effect's own.
            toggleButton.isChecked = scene?.loop ?: effect.loop
        }

        /**
         * Restores the effect's defaults, then sets the switch to the default loop; set in code,
         * so no callback fires.
         */
        fun reset() {
            effect.resetToDefault()
            toggleButton.isChecked = effect.defaultLoop
        }
    }

    /**
     * Row of pill buttons for the Direction option; the buttons are inflated on the first bind and
     * reused by later binds of the same holder.
     */
    inner class RadioButtonsCell(itemView: View) : TitleCell(itemView) {

        lateinit var option: String
        var relativeLayout: RelativeLayout
        var buttonList: MutableList<PillButton> = mutableListOf()

        init {
            relativeLayout = itemView.findViewById(R.id.relativeLayout)
            allCells.add(this)
        }

        /**
         * Checks only the button whose tag matches the selected one and stores index as the
         * scene's direction; isFirstTime suppresses the delegate call so binding does not look
         * like a user change.
         */
        fun optionSelected(selectedButton: PillButton, index: Int, isFirstTime: Boolean, simpleScene: SimpleScene?) {
            buttonList.forEach {
                it.isChecked = (it.tag == selectedButton.tag)
            }
            simpleScene?.let {
                it.direction = index
            }
            if (delegate != null && !isFirstTime) {
                delegate.effectSettingChanged(effect, option)
            }
        }

        /**
         * Fills title, info text and the pill buttons, checking the one for the stored direction.
         */
        fun bind(effect: Effect, option: String, simpleScene: SimpleScene?) {
            bindPlugin(effect)
            this.option = option
            @Suppress("DEPRECATION")
            titleText = effect.getOptionName(option)
                    ?.let { context.getString(it) }.toString()
            titleTextView.text = titleText

            @Suppress("DEPRECATION")
            infoText = effect.getOptionDescription(option)?.let { context.getString(it) }.toString()
            // For Direction the info button is rebound to also pass the setupOrientation string id
            // and the stored title.
            if (option == "Direction") {
                infoButton.setOnClickListener {
                    delegate?.let {
                        it.infoButtonPressed(infoText, titleText, effect, null, R.string.setupOrientation)
                    }
                }
            }

            // Button i stands for direction i, so index 0 is "left" and index 1 is "right" in the
            // scene's direction value.
            val set = listOf("left", "right")

            // A new horizontal row is built on each bind, with equal weight per button.
            val mainLinearLayout = LinearLayout(context)
            mainLinearLayout.orientation = LinearLayout.HORIZONTAL
            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            mainLinearLayout.layoutParams = params
            mainLinearLayout.weightSum = set.size.toFloat()

            var i = 0
            var prevButton: PillButton?
            var pillButtonAlreadyPresent = false
            while (i < set.size) {
                // A button is inflated only when the holder has none at index i yet; only then is
                // it added to the row and given a tag and listener.
                if (i >= buttonList.size) {
                    val inflater = LayoutInflater.from(context)
                    val button = inflater.inflate(R.layout.layout_plugin_pillbutton, relativeLayout, false) as PillButton
                    button.setBackgroundResource(R.drawable.button_white_rounded)
                    buttonList.add(i, button)
                    val butParams = LinearLayout.LayoutParams(button.layoutParams)
                    butParams.setMargins(10, 10, 10, 10)
                    butParams.weight = 1.0f
                    button.layoutParams = butParams
                    mainLinearLayout.addView(button)
                    // The tag equals the list index, which optionSelected compares to find the
                    // button to check.
                    button.tag = i
                    // The listener keeps the simpleScene of the bind that created this button;
                    // later binds do not replace it.
                    button.setOnClickListener {
                        optionSelected(it as PillButton, buttonList.indexOf(it), isFirstTime = false, simpleScene = simpleScene)
                    }
                }
                prevButton = buttonList[i]
                prevButton.visibility = View.VISIBLE
                // A direction image is used when Helpers has one for the name (non-zero id);
                // otherwise the name is shown as text.
                val buttonImage = Helpers.getDirectionImageResourceForString(set[i])
                if (buttonImage != 0) {
                    prevButton.setDrawable(buttonImage)
                } else {
                    prevButton.text = set[i]
                }
                // With isFirstTime, the button matching the scene's stored direction (index 1 when
                // there is no scene) is checked without telling the delegate.
                if (i == (simpleScene?.direction ?: 1))
                    optionSelected(prevButton, buttonList.indexOf(prevButton), isFirstTime = true, simpleScene = simpleScene)
                pillButtonAlreadyPresent = true
                i++
            }
            relativeLayout.addView(mainLinearLayout)
            // Hides any buttons beyond the current set.
            for (i in set.size until buttonList.size) {
                buttonList[i].visibility = View.GONE
            }
            if (!pillButtonAlreadyPresent) {
                optionSelected(buttonList[1], 1, true, simpleScene)
            }
        }

        /**
         * Uses effect.defaultDirection as an index into buttonList, so it must be 0 or 1; it
         * writes into the adapter's scene, not the one passed to bind.
         */
        fun reset() {
            effect.resetToDefault()
            // This checks the button of the default direction and writes it into the scene. The
            // delegate is still told.
            optionSelected(buttonList[effect.defaultDirection], effect.defaultDirection, false, scene)
        }
    }

    /**
     * Row for the slider options Segment, WaitTime, TransitionTime and Probability; the value
     * label appears only while the bar is being dragged.
     */
    inner class SliderCell(itemView: View) : TitleCell(itemView) {
        lateinit var option: String

        var seekBarTextView: TextView
        var dynamicSpeedBarSlowIcon: ImageView
        var dynamicSpeedBarFastIcon: ImageView
        var seekBar: SeekBar
        init {
            seekBarTextView = itemView.findViewById(R.id.seekBarTextView)
            dynamicSpeedBarSlowIcon = itemView.findViewById(R.id.dynamicSpeedBarSlowIcon)
            dynamicSpeedBarFastIcon = itemView.findViewById(R.id.dynamicSpeedBarFastIcon)
            seekBar = itemView.findViewById(R.id.seekBar)
            allCells.add(this)

            // Progress runs 0 to 100 for every option; the time options convert it through the
            // Helpers interpolation functions.
            seekBar.max = 100
            seekBarTextView.visibility = View.INVISIBLE
            seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar,
                                               progress: Int, fromUser: Boolean) {
                    // Only user drags write the effect and call the delegate; progress set in bind
                    // or reset comes with fromUser false and is ignored.
                    if (fromUser) {
                        when (option) {
                            "Segment" -> {
                                effect.segment = progress
                                val message = context.getString(R.string.brightnessPercentage)
                                seekBarTextView.text = String.format(message, progress)
                            }
                            "WaitTime" -> {
                                // The bar is inverted for WaitTime: 100 - progress is what gets
                                // interpolated onto 0..60, so the two ends of the bar swap.
                                val adjustedProgress = Helpers.getInterpolatedValue(100 - progress, 0, 60)
                                effect.waitTime = adjustedProgress
                                val message = context.getString(R.string.speedSeconds)
                                // The value is shown divided by ten as seconds: 125 gives 12.5,
                                // above 10, so integer division shows "12"; 87 shows "8.7";
                                // exactly 100 is not above 10 and shows "10".
                                val stringSpeed = if (adjustedProgress / 10.0 > 10)
                                    String.format("%d", adjustedProgress / 10)
                                else
                                    tenthDecimalFormat.format(adjustedProgress / 10.0)
                                seekBarTextView.text = String.format(message, stringSpeed)
                            }
                            "TransitionTime" -> {
                                // TransitionTime uses the speed curve from Helpers, and the result
                                // is stored unchanged as transitionTime.
                                val adjustedProgress = Helpers.getInterpolatedSpeed(progress)
                                effect.transitionTime = adjustedProgress
                                val message = context.getString(R.string.speedSeconds)
                                val stringSpeed = if (adjustedProgress / 10.0 > 10)
                                    String.format("%d", adjustedProgress / 10)
                                else
                                    tenthDecimalFormat.format(adjustedProgress / 10.0)
                                seekBarTextView.text = String.format(message, stringSpeed)
                            }
                            "Probability" -> {
                                // Probability is stored as the raw 0 to 100 progress and shown as
                                // a percentage.
                                effect.backgroundProbability = progress
                                val message = context.getString(R.string.brightnessPercentage)
                                seekBarTextView.text = String.format(message, progress)
                            }
                        }
                        // Sent after every user-driven step, so a single drag can report many
                        // changes.
                        if (delegate != null)
                            delegate.effectSettingChanged(effect, option)
                    }
                }

                // Shows the current value as soon as a drag begins, before any progress change.
                override fun onStartTrackingTouch(seekBar: SeekBar) {
                    dynamicSpeedBarSlowIcon.visibility = View.INVISIBLE
                    seekBarTextView.visibility = View.VISIBLE
                    if (option == "TransitionTime") {
                        val adjustedProgress = Helpers.getInterpolatedSpeed(seekBar.progress)
                        // An UnknownFormatConversionException from the format string leaves the
                        // label as it was; other exceptions are not caught.
                        try {
                            val message = context.getString(R.string.speedSeconds)
                            val stringSpeed = if (adjustedProgress / 10.0 > 10)
                                String.format("%d", adjustedProgress / 10)
                            else
                                tenthDecimalFormat.format(adjustedProgress / 10.0)
                            seekBarTextView.text = String.format(message, stringSpeed)
                        } catch (ignored: UnknownFormatConversionException) {
                        }
                    } else {
                        // Options other than TransitionTime hide both speed icons while dragging.
                        if (option == "WaitTime") {
                            val adjustedProgress = Helpers.getInterpolatedValue(100 - seekBar.progress, 0, 60)
                            val message = context.getString(R.string.speedSeconds)
                            val stringSpeed = if (adjustedProgress / 10.0 > 10)
                                String.format("%d", adjustedProgress / 10)
                            else
                                tenthDecimalFormat.format(adjustedProgress / 10.0)
                            seekBarTextView.text = String.format(message, stringSpeed)
                        } else {
                            val message = context.getString(R.string.brightnessPercentage)
                            seekBarTextView.text = String.format(message, seekBar.progress)
                        }
                        dynamicSpeedBarFastIcon.visibility = View.INVISIBLE
                        dynamicSpeedBarSlowIcon.visibility = View.INVISIBLE
                    }
                }

                // Hides the label again; only TransitionTime keeps its speed icons visible after a
                // drag.
                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    dynamicSpeedBarSlowIcon.visibility = View.VISIBLE
                    seekBarTextView.visibility = View.INVISIBLE
                    if (option != "TransitionTime") {
                        dynamicSpeedBarFastIcon.visibility = View.INVISIBLE
                        dynamicSpeedBarSlowIcon.visibility = View.INVISIBLE
                    }
                }
            })
        }

        /**
         * Sets the bar from the scene's value when one exists, otherwise from the effect, using
         * the inverse of the mapping in onProgressChanged so a stored value lands where a drag
         * would have put it.
         */
        fun bind(effect: Effect, option: String, simpleScene: SimpleScene?) {
            bindPlugin(effect)
            this.option = option
            @Suppress("DEPRECATION")
            titleText = effect.getOptionName(option)
                    ?.let { context.getString(it) }.toString()
            titleTextView.text = titleText

            @Suppress("DEPRECATION")
            infoText = effect.getOptionDescription(option)?.let { context.getString(it) }.toString()

            if (option == "TransitionTime") {
                Log.d(TAG, "Original speed: " + effect.transitionTime + ", de-interpolated: " + (Helpers.getDeinterpolatedSpeed(effect.transitionTime)).toString())
                // Only TransitionTime shows the slow and fast speed icons.
                seekBar.progress = Helpers.getDeinterpolatedSpeed(simpleScene?.transitTime ?: effect.transitionTime)
                dynamicSpeedBarFastIcon.visibility = View.VISIBLE
                dynamicSpeedBarSlowIcon.visibility = View.VISIBLE
            } else if (option == "WaitTime") {
                dynamicSpeedBarFastIcon.visibility = View.INVISIBLE
                dynamicSpeedBarSlowIcon.visibility = View.INVISIBLE
                // Undoes the WaitTime inversion: the value is de-interpolated from 0..60 and
                // subtracted from 100, then truncated to Int.
                val progress = 100 - Helpers.getDeinterpolatedValue((simpleScene?.waitTime ?: effect.waitTime).toDouble(), 0, 60)
                seekBar.progress = progress.toInt()
            } else if (option == "Segment") {
                dynamicSpeedBarFastIcon.visibility = View.INVISIBLE
                dynamicSpeedBarSlowIcon.visibility = View.INVISIBLE
                // Segment always reads the effect, not the scene.
                seekBar.progress = effect.segment
            } else if (option == "Probability") {
                dynamicSpeedBarFastIcon.visibility = View.INVISIBLE
                dynamicSpeedBarSlowIcon.visibility = View.INVISIBLE
                Helpers.getDeinterpolatedSpeed(simpleScene?.backgroundProbability ?: effect.backgroundProbability)
                // Probability is the raw percentage, so the scene value or the effect value is
                // used as progress directly.
                if (simpleScene != null)
                    seekBar.progress = simpleScene.backgroundProbability
                else
                    seekBar.progress = effect.backgroundProbability
            }
        }

        /**
         * Restores the effect's defaults and moves the bar to the default for the options listed;
         * set in code, so the delegate is not called from here.
         */
        fun reset() {
            effect.resetToDefault()
            when (option) {
                "TransitionTime" -> seekBar.progress = Helpers.getDeinterpolatedSpeed(effect.defaultTransTime)
                "Probability" -> seekBar.progress = effect.defaultBackgroundProbability
                "WaitTime" -> seekBar.progress = (100 - Helpers.getDeinterpolatedValue(effect.defaultWaitTime.toDouble(), 0, 60)).toInt()
            }
        }
    }

    /**
     * Fixed-title row showing the selected effect's description; it has no option, so its info
     * button is hidden.
     */
    private inner class DescriptionCell(itemView: View) : TitleCell(itemView) {
        var description : TextView

        init {
            description = itemView.findViewById(R.id.description)
            titleText = context.getString(R.string.description)
            titleTextView.text = titleText

            // Hidden, so the TitleCell listener, which needs a bound effect, cannot fire from this
            // row.
            infoButton.visibility = View.INVISIBLE
        }

        /**
         * effect.description is a string resource id.
         */
        fun bind(effect: Effect) {
            description.text = context.getString(effect.description)
        }
    }

    /**
     * Blank row for option names without a control and for row types with no layout of their own.
     */
    inner class EmptyCell(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Row with the reset-to-defaults button for the selected effect.
     */
    internal inner class DefaultButton(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            // The adapter's resetButton points to the button of whichever DefaultButton holder was
            // created last.
            resetButton = itemView.findViewById(R.id.resetDefault)
        }

        /**
         * The click listener is replaced on each bind so it always captures the effect currently
         * bound.
         */
        fun bind(effect: Effect) {
            itemView.findViewById<Button>(R.id.resetDefault)?.let { it ->
                it.setOnClickListener {
                    effect.resetToDefault()
                    // Each shown cell bound to this effect resets it and sets its control in
                    // code, so no change callback fires. The delegate then gets a single "Reset"
                    // notice.
                    for (obj in allCells) {
                        // parent == null marks a holder whose view is not in the list; the effect
                        // comparison is by identity, so only cells bound to this very Effect
                        // object are reset.
                        if (obj !is TitleCell || obj.itemView.parent == null || obj.effect !== effect)
                            continue
                        if (obj is SwitchCell) {
                            obj.reset()
                        } else if (obj is SliderCell) {
                            obj.reset()
                        } else if (obj is RadioButtonsCell) {
                            obj.reset()
                        }
                    }
                    // Sent once after all cells are reset, with "Reset" as the option name.
                    if (delegate != null)
                        delegate.effectSettingChanged(effect, "Reset")
                }
            }
        }
    }
}
