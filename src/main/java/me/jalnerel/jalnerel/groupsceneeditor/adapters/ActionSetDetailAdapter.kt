/*
 * Shows the accessories of several rooms as one flat, swipeable list of scene actions that can be
 * edited, and sends switch and brightness changes through the activity's writeController. The
 * nested actionSets lists are flattened by index: the item count is the sum of the inner list
 * sizes, and getItem walks the rooms, subtracting each list's size until the position falls inside
 * one. Binding reads and changes the TemporaryActionSet actions in place. Removal, palette and
 * fill actions go through the shared ActionSetEditViewModel, which is fetched whenever an
 * accessory holder is created. After a removal the adapter reloads its lists from that view model
 * with setData and then redraws every row.
 */
package me.jalnerel.jalnerel.groupsceneeditor.adapters

import android.content.Intent
import android.graphics.Color
import android.os.Handler
import android.text.InputType
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.recyclerview.widget.RecyclerView
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.activities.CloudSyncActivity
import me.jalnerel.jalnerel.activities.ServiceBoundActivity
import me.jalnerel.jalnerel.customui.SwipeLayout
import me.jalnerel.jalnerel.groupsceneeditor.R as GroupR
import me.jalnerel.jalnerel.groupsceneeditor.viewmodels.ActionSetEditViewModel
import me.jalnerel.jalnerel.models.Action
import me.jalnerel.jalnerel.models.Animation
import me.jalnerel.jalnerel.models.Room
import me.jalnerel.jalnerel.models.TemporaryActionSet
import me.jalnerel.jalnerel.models.dao.AccessoryRealmFinder
import me.jalnerel.jalnerel.models.dao.AnimationDAO
import me.jalnerel.jalnerel.utilities.intentTo
import me.jalnerel.jalnerel.utilities.dashboard.BasicSceneCreator

/**
 * rooms and actionSets are parallel: getItem and getItemViewType index actionSets[i] for each i
 * below rooms.size, so actionSets needs at least as many lists as there are rooms.
 */
class ActionSetDetailAdapter(val context: ServiceBoundActivity, private var rooms: List<Room>,
                             private var actionSets: List<List<TemporaryActionSet>>) :
    RecyclerView.Adapter<SceneDetailViewHolder>(),
    SwipeLayout.SwipeListener {

    companion object {
        private val TAG = "SceneDetailListAdapter"
        private const val DEFAULT_ZERO_LONG = 0L
        private const val DEFAULT_ZERO_INT = 0
        private const val DEFAULT_ZERO_FLOAT = 0f
        private const val DEFAULT_BRIGHTNESS_INT = 50
        private const val DEFAULT_BRIGHTNESS_LONG = 50L
        private const val DEFAULT_BRIGHTNESS_FLOAT = 50f
        private const val DEFAULT_BRIGHTNESS_MAX_INT = 100
        /**
         * The view type that getItemViewType returns for any position inside a room's range. Any
         * other value makes onCreateViewHolder inflate a plain cell_room row with no bound views.
         */
        private const val ACCESSORY_TYPE: Int = 1

    }

    /** total count of all accessories. Set within the init block and in setData */
    private var accessoryCount: Int = 0

    /**
     * Assigned in onCreateViewHolder through setUpVM, so it exists by the time any click handler
     * made in onBindViewHolder can run.
     */
    private lateinit var vm: ActionSetEditViewModel

    /**
     * Sums the inner list sizes: for example, [[a, b], [c]] gives an accessoryCount of 3. setData
     * repeats this sum whenever the lists are replaced.
     */
    init {
        for (rooms in actionSets) {
            accessoryCount += rooms.size
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SceneDetailViewHolder {
        return when(viewType) {
            ACCESSORY_TYPE -> {
                SceneDetailViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(GroupR.layout.editable_accessory_action, parent, false)
                ).apply {
                    // Refetches the view model for every new accessory holder. Because the
                    // activity is the ViewModelStoreOwner, ViewModelProvider returns the same
                    // instance each time, so every row shares one state.
                    setUpVM()
                    accessoryName = itemView.findViewById(R.id.accessoryNameLabel)
                    accessoryIcon = itemView.findViewById(R.id.accessoryIcon)
                    seekBar = itemView.findViewById(R.id.seekBar)
                    animationNameLabel = itemView.findViewById(R.id.animationNameLabel)
                    accessorySwitch = itemView.findViewById<SwitchCompat>(R.id.accessorySwitch)
                    effectImageView = itemView.findViewById(R.id.effectImageView)
                    swipeLayout = itemView.findViewById(GroupR.id.accessorySwipeLayout)
                    deleteButton = itemView.findViewById(GroupR.id.deleteButton)
                    fillButton = itemView.findViewById(GroupR.id.fillButton)
                    paletteButton = itemView.findViewById(GroupR.id.paletteButton)

                }
            }
            else -> {
                // Reached for any view type other than ACCESSORY_TYPE. Its holder gets none of the
                // accessory views, so binding it as an accessory would touch fields that were
                // never set.
                SceneDetailViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.cell_room, parent, false)
                )
            }
        }
    }

    override fun getItemCount(): Int {
        return accessoryCount
    }

    override fun onBindViewHolder(holder: SceneDetailViewHolder, position: Int) {
        when (getItemViewType(position)) {
            ACCESSORY_TYPE -> {
                // The cast assumes that getItem finds an element for this position. With section
                // sizes [2, 3], position 3 resolves to actionSets[1][1].
                val countableItem = getItem(position) as TemporaryActionSet
                holder.seekBar.max = DEFAULT_BRIGHTNESS_MAX_INT
                holder.accessoryName.text = countableItem.accessory!!.name
                // Turns the name field into a read-only label: it is disabled, has no input type
                // so no keyboard appears, and has no edit background.
                holder.accessoryName.isEnabled = false
                holder.accessoryName.inputType = InputType.TYPE_NULL
                holder.accessoryName.background = null
                holder.accessoryName.setTextColor(context.resources.getColor(R.color.textColor))

                // Removing a row unchecks its accessory in the view model, asks the view model to
                // drop the action, reloads the lists, and only then notifies. That way
                // getItemCount already reflects the smaller list when the redraw happens.
                holder.deleteButton.setOnClickListener(object: View.OnClickListener {
                    override fun onClick(v: View?) {
                        vm.checkedAccessories[countableItem.accessory!!.uuid!!] = false
                        vm.removeAction()
                        setData(vm.rooms, vm.tempActionSets)
                        notifyDataSetChanged()
                        holder.swipeLayout.close(true)
                    }
                })

                // Holders are recycled, so the paired branch clears the click listeners and the
                // reduced alpha that an earlier unpaired bind may have left on this holder.
                if (countableItem.accessory!!.isPaired()) {
                    holder.itemView.alpha = 1f
                    /** set the alpha to its original */
                    holder.itemView.setOnClickListener(null)
                    holder.accessoryIcon.setOnClickListener(null)
                    holder.seekBar.isEnabled = true

                    val onAction: Action? =
                        countableItem.onAction

                    val brightnessAction: Action? = countableItem.brightnessAction

                    // The switch shows on only when an on action exists and its booleanValue is
                    // true. With no on action it shows off.
                    holder.accessorySwitch.isChecked = onAction != null && onAction.booleanValue

                    holder.accessorySwitch.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            // Blocks further taps for 1000 ms. The Handler re-enables the switch
                            // on the thread's looper, which limits how fast on/off writes can be
                            // sent to the accessory.
                            holder.accessorySwitch.isClickable = false
                            // Without an on action the tap changes neither the model nor the
                            // device; only the one-second lock is applied.
                            if (onAction != null) {
                                // Switch turned off
                                if (!holder.accessorySwitch.isChecked) {
                                    onAction.booleanValue = false
                                    countableItem.accessory?.let {
                                        context.writeController?.writeOnOff(
                                            it,
                                            onAction.booleanValue, null
                                        )
                                    }
                                } else { // Switch turned on
                                    onAction.booleanValue = true
                                    countableItem.accessory?.let {
                                        context.writeController?.writeOnOff(
                                            it,
                                            onAction.booleanValue, null
                                        )
                                    }
                                }
                            }
                            Handler().postDelayed(
                                object : Runnable {
                                    override fun run() {
                                        holder.accessorySwitch.isClickable = true
                                    }
                                },
                                1000
                            ) // set back clickable in 1 second
                        }
                    })


                    // Only accessories whose isLightPanel is true get the palette button, the
                    // animation label and the fill button.
                    if (countableItem.accessory != null &&
                        countableItem.accessory!!.isLightPanel) {
                        // IF AURORA
                        holder.paletteButton.visibility = View.VISIBLE
                        holder.paletteButton.setOnClickListener(object: View.OnClickListener {
                            override fun onClick(v: View?) {
                                vm.accessoryUuid = countableItem.accessory?.uuid ?: ""
                                // Setting pageAction to 3 lets observers of the view model react,
                                // with accessoryUuid already holding the accessory they should act
                                // on.
                                vm.pageAction.value = 3
                            }
                        })

                        // Replaces the generic delete listener set earlier, so for these
                        // accessories the scene's animation is also removed before the same
                        // uncheck, remove and reload steps.
                        holder.deleteButton.setOnClickListener(object: View.OnClickListener {
                            override fun onClick(v: View?) {
                                vm.removeAnimationForScene(countableItem.accessory!!.uuid!!)
                                vm.checkedAccessories[countableItem.accessory!!.uuid!!] = false
                                vm.removeAction()
                                setData(vm.rooms, vm.tempActionSets)
                                notifyDataSetChanged()
                                holder.swipeLayout.close(true)
                            }
                        })

                        holder.fillButton.setOnClickListener(object: View.OnClickListener {
                            override fun onClick(v: View?) {
                                vm.accessoryUuid = countableItem.accessory?.uuid ?: ""
                                // The position is stored in the view model along with the uuid, so
                                // the rest of the flow knows which row is being edited.
                                vm.currentEditingPosition = position
                                val i = BasicSceneCreator.intentTo()
                                i.putExtra("IS_CREATING_BASIC_SCENE", false)
                                i.putExtra("COMING_FROM_CREATE", true)
                                i.putExtra("ACCESSORY_UUID_TAG", countableItem.accessory!!.uuid)
                                // Android delivers the result of this launch to the activity with
                                // request code 9000.
                                context.startActivityForResult(
                                    i,
                                    9000
                                )
                            }
                        })

                        var animation: Animation?

                        holder.animationNameLabel.visibility = View.VISIBLE
                        // An animation counts as present when this characteristic's action exists
                        // and carries a non-null stringValue. That case takes priority over the
                        // colour branch below.
                        val hasAnimation = countableItem.getActionForCharacteristic("A18E6902-CFA1-4D37-A10F-0071CEEEEEBD")?.stringValue != null
                        if (hasAnimation) {
                            holder.animationNameLabel.text =
                                countableItem.getActionForCharacteristic(
                                    "A18E6902-CFA1-4D37-A10F-0071CEEEEEBD"
                                )!!.stringValue!!.replace("*", "")
                            // The stored name has every "*" removed before it is shown and before
                            // it is used to look up the animation in a copy of this accessory. If
                            // either lookup returns null, no palette is drawn and the image keeps
                            // whatever it showed before.
                            val auroraToModel =
                                AccessoryRealmFinder.findAccessoryCopyFromUUID(countableItem.accessory?.uuid ?: "")
                            animation = auroraToModel?.let {
                                AnimationDAO.getAnimationCopyFromName(
                                    countableItem.getActionForCharacteristic(
                                        "A18E6902-CFA1-4D37-A10F-0071CEEEEEBD"
                                    )!!.stringValue!!.replace("*", ""),
                                    it
                                )
                            }
                            val colors: IntArray? =
                                animation?.palette?.coloursArray
                            if (colors != null) {
                                val paletteDrawable =
                                    Helpers.createColourPaletteDrawable(colors)
                                holder.effectImageView.setImageDrawable(paletteDrawable)
                            }
                        } else if (onAction != null && onAction.booleanValue) {
                            holder.animationNameLabel.text = context.getString(R.string.color)
                            val actionHue = countableItem.getActionForCharacteristic("13")
                            val actionSaturation = countableItem.getActionForCharacteristic("2F")
                            val actionBrightness = countableItem.getActionForCharacteristic("8")
                            // All three actions must be present; if any is missing,
                            // effectImageView is left unchanged.
                            if (actionHue != null && actionSaturation != null && actionBrightness != null) {
                                val color = Color.HSVToColor(
                                    floatArrayOf(
                                        actionHue.longValue.toFloat(),
                                        actionSaturation.longValue.toFloat() / 100.0f,
                                        actionBrightness.longValue.toFloat() / 100.0f
                                    )
                                )
                                val colorDrawable =
                                    Helpers.createColourPaletteDrawable(intArrayOf(color))
                                holder.effectImageView.setImageDrawable(colorDrawable)
                            }
                        } else {
                            holder.animationNameLabel.text = ""
                        }
                    } else {
                        holder.paletteButton.visibility = View.GONE
                        holder.animationNameLabel.text = context.getString(R.string.color)
                    }

                    // With no hue, saturation or temperature action, the brightness bar gets a
                    // fixed theme colour, and light panels use a different one.
                    if (countableItem.hueAction == null && countableItem.saturationAction == null && countableItem.temperatureAction == null) {
                        if (countableItem.accessory != null) {
                            if (countableItem.accessory!!.isLightPanel) {
                                Helpers.setBrightnessBarColor(holder.seekBar,
                                    context.resources.getColor(R.color.iconColorReversed))
                            } else {
                                Helpers.setBrightnessBarColor(holder.seekBar,
                                    context.resources.getColor(R.color.seekBarBackground))
                            }
                        } else {
                            Helpers.setBrightnessBarColor(holder.seekBar,
                                context.resources.getColor(R.color.seekBarBackground))
                        }
                    } else {
                        // do Calcs to convert between Hue Sat and Temp and then to RGB

                        var hue: Float = 0.0F
                        var sat: Float = 0.0F
                        var temp: Float = 0.0F

                        if (countableItem.hueAction != null) {
                            hue = (countableItem.hueAction!!.value as Number).toFloat()
                        }
                        if (countableItem.saturationAction != null) {
                            sat = (countableItem.saturationAction!!.value as Number).toFloat()
                        }
                        if (countableItem.temperatureAction != null) {
                            temp = (countableItem.temperatureAction!!.value as Number).toFloat()
                        }

                        // A hue of 0 combined with a non-zero temperature paints the bar with the
                        // colour for that temperature. When hue and temperature are both 0, no
                        // colour is set and the bar keeps its previous colour.
                        if (hue == 0f && temp != 0f) {
                            // Is white so set color at temperature
                            val tempColor = Helpers.colorFromTemperature(temp)
                            Helpers.setBrightnessBarColor(holder.seekBar, tempColor)
                        } else if (hue != 0f) {
                            // Saturation is scaled from 0–100 down to 0–1, and the value is pinned
                            // at 1 so the bar shows the pure hue. For example, hue 120 with
                            // saturation 50 gives HSV [120, 0.5, 1].
                            val hsv = FloatArray(3)

                            hsv[0] = hue
                            hsv[1] = sat / 100f
                            hsv[2] = 1f
                            val colour = Color.HSVToColor(hsv)

                            Helpers.setBrightnessBarColor(holder.seekBar, colour)
                        }
                    }

                    //Handle icon
                    holder.accessoryIcon.setImageResource(
                        countableItem.accessory!!.getImageRes(2)
                    )
                    // The icon uses image variant 2 while paired; the unpaired branch uses variant
                    // 0.
                    holder.accessoryIcon.setColorFilter(context.resources.getColor(R.color.motionIconTint))
                    // The !! throws for a paired accessory without an on action, so paired items
                    // must carry one.
                    // If the accessory is off, reset its brightness to zero
                    if (onAction!!.booleanValue) {
                        if (brightnessAction != null) {
                            // The brightness longValue is put directly onto a bar whose max is
                            // 100, so values are treated as a 0–100 percentage.
                            holder.seekBar.progress =
                                brightnessAction.longValue.toInt()
                            holder.seekBar.visibility = View.VISIBLE
                        } else {
                            holder.seekBar.visibility = View.GONE
                        }
                    } else {
                        // When the accessory is off, any brightness action is reset to zero.
                        if (brightnessAction != null) {
                            brightnessAction.longValue = DEFAULT_ZERO_LONG
                            brightnessAction.floatValue = DEFAULT_ZERO_FLOAT
                        }
                        holder.seekBar.progress = DEFAULT_ZERO_INT
                    }
                    holder.seekBar.setOnTouchListener(object : View.OnTouchListener {
                        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                            // Returning false lets the seek bar still handle the touch, while
                            // swipe dragging is locked from the first contact so moving the thumb
                            // does not open the row.
                            holder.swipeLayout?.setLockDrag(true)
                            return false
                        }
                    })
                    holder.seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                        override fun onProgressChanged(
                            seekBar: SeekBar,
                            progress: Int,
                            fromUser: Boolean
                        ) {
                            // Programmatic progress changes, such as the ones made while binding,
                            // arrive with fromUser false and leave the model and the device
                            // untouched.
                            if (fromUser) {
                                val brightnessAction3: Action? = countableItem.brightnessAction

                                brightnessAction3?.longValue = progress.toLong()
                                brightnessAction3?.floatValue = progress.toFloat()

                                val onActionProgress = countableItem.onAction
                                if (onActionProgress != null) {
                                    // Dragging to 0 writes off and any other value writes on, so
                                    // the on action follows the bar. The brightness value itself
                                    // is only sent in onStopTrackingTouch.
                                    if (progress == 0) {
                                        onActionProgress.booleanValue = false
                                        countableItem.accessory?.let {
                                            context?.writeController
                                                ?.writeOnOff(it, onActionProgress.booleanValue, null)
                                        }
                                    } else {
                                        onActionProgress.booleanValue = true
                                        countableItem.accessory?.let {
                                            context?.writeController
                                                ?.writeOnOff(it, onActionProgress.booleanValue, null)
                                        }
                                    }
                                }
                            }
                        }

                        override fun onStartTrackingTouch(seekBar: SeekBar) {
                            holder.swipeLayout.setLockDrag(true)
                        }

                        override fun onStopTrackingTouch(seekBar: SeekBar) {
                            // Swipe dragging is unlocked, and the final progress is written once,
                            // when the drag ends.
                            holder.swipeLayout.setLockDrag(false)
                            countableItem.accessory?.let {
                                context?.writeController?.writeBrightness(it, seekBar.progress, null)
                            }
                        }
                    })
                } else {
                    // Unpaired accessories are dimmed and shown with icon variant 0. Their bar is
                    // disabled, grey and set to 0, and has no change listener.
                    holder.itemView.alpha = 0.5f
                    /** Lower the alpha to show non interaction */
                    holder.accessoryIcon!!.setImageResource(
                        countableItem.accessory!!.getImageRes(0)
                    )

                    holder.animationNameLabel.text = ""

                    Helpers
                        .setBrightnessBarColor(holder.seekBar, context.resources.getColor(R.color.jalnerelDarkGrey))
                    /** Make sure unpaired is always dark grey color */
                    holder.seekBar.isEnabled = false
                    holder.seekBar.progress = 0
                    holder.seekBar.setOnSeekBarChangeListener(null)

                    // Tapping either the row or the icon of an unpaired accessory opens
                    // CloudSyncActivity.
                    val listener = View.OnClickListener() {
                        context.startActivity(Intent(context, CloudSyncActivity::class.java))
                    }
                    holder.itemView.setOnClickListener(listener)
                    holder.accessoryIcon.setOnClickListener(listener)
                }
            }
        }

    }

    /**
     * The adapter takes part in the swipe callbacks but does nothing on any of them; rows are
     * closed directly through holder.swipeLayout.
     */
    override fun onOpen(layout: SwipeLayout?) {}

    override fun onStartClose(layout: SwipeLayout?) {}

    override fun onStartOpen(layout: SwipeLayout?) {}

    override fun onClose(layout: SwipeLayout?) {}

    override fun onSlide(layout: SwipeLayout?, offset: Float) {}

    /**
     * Callers must follow this with a notify call. setData only swaps the lists and recounts, and
     * the delete handlers call notifyDataSetChanged right after it.
     */
    fun setData(rooms: List<Room>, actionSets: List<List<TemporaryActionSet>>) {
        this.rooms = rooms
        this.actionSets = actionSets
        accessoryCount = 0
        for (rooms in actionSets) {
            accessoryCount += rooms.size
        }
    }

    /**
     * Helper for getting an item.
     */
    fun getItem(position: Int): Any? {
        // For example, with sizes [2, 3] and position 3: 3 is not below 2, so pos becomes 1, and
        // in the second room 1 < 3 returns actionSets[1][1]. Positions past the total return null.
        var pos = position
        val roomCount = rooms.size
        for (i in 0 until roomCount) {
            var itemCount = actionSets[i].size
            if (pos < itemCount) {
                return actionSets[i][pos]
            }

            pos -= itemCount
        }
        return null
    }

    override fun getItemViewType(position: Int): Int {
        var pos = position
        val sectionCount = rooms.size
        for (i in 0 until sectionCount) {
            // Each room's range here is its list size plus one. With sizes [2, 3], positions 0–2
            // fall in the first room and 3–6 in the second, and anything beyond returns -1.
            val itemCount = actionSets[i].size + 1
            if (pos < itemCount) {
                // Both branches give ACCESSORY_TYPE, so every position inside a room's range is
                // bound as an accessory row.
                return when (pos) {
                    0 -> ACCESSORY_TYPE
                    else -> ACCESSORY_TYPE
                }
            }
            pos -= itemCount
        }
        return -1
    }


    /**
     * RecyclerView ID should just be the position.
     * @param position adapter position of the item
     * @return ID of RecyclerView item at the specified position
     */
    override fun getItemId(position: Int): Long {
        // The id is simply the adapter position, so it changes whenever rows shift, for instance
        // after a deletion.
        return position.toLong()
    }

    private fun setUpVM() {
        // Requires context to implement ViewModelStoreOwner; otherwise the cast throws when the
        // first accessory holder is created.
        vm = ViewModelProvider(context as ViewModelStoreOwner)[ActionSetEditViewModel::class.java]
    }

}
