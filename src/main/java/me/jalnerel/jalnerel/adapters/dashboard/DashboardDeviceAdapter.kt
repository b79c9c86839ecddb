/*
 * Binds a list of Realm Accessory objects to dashboard cells in a RecyclerView, colouring each
 * cell's border and palette image from the accessory's stored characteristics and refreshing them
 * through the hub service's write controller. onBindViewHolder fills the cell's fields, draws a
 * first palette, records per-position on/off state and then calls bindSelfOnOff. bindSelfOnOff
 * either draws a grey off-state, or calls drawCellUsingCharacteristic and starts an asynchronous
 * read whose handlers receive the cell. The arrays deviceOnOffStatus and switchFromUserTouch are
 * indexed by adapter position and shared by every cell, and after each bind the adapter tells
 * roomSwitchListener whether any position is on. Binding and device reads cast the context to
 * ServiceBoundActivity, so it must be one.
 */
package me.jalnerel.jalnerel.adapters.dashboard

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import io.realm.Realm
import io.realm.RealmObject
import me.jalnerel.jalnerel.Helpers
import me.jalnerel.jalnerel.JalnerelLog
import me.jalnerel.jalnerel.R
import me.jalnerel.jalnerel.activities.ServiceBoundActivity
import me.jalnerel.jalnerel.activities.dashboard.DashboardLPControlViewActivity
import me.jalnerel.jalnerel.copy
import me.jalnerel.jalnerel.customui.ColourPaletteDrawable
import me.jalnerel.jalnerel.homekitclient.networking.HubConnectionService
import me.jalnerel.jalnerel.listeners.DashboardDeviceDragListener
import me.jalnerel.jalnerel.models.Accessory
import me.jalnerel.jalnerel.models.Animation
import me.jalnerel.jalnerel.models.BasicAnimation
import me.jalnerel.jalnerel.models.dao.AnimationDAO
import me.jalnerel.jalnerel.models.dao.BasicAnimationDAO
import me.jalnerel.jalnerel.models.dao.PaletteDAO
import me.jalnerel.jalnerel.models.dao.SimpleSceneDAO
import me.jalnerel.jalnerel.utilities.IsLoadingCounter
import me.jalnerel.jalnerel.utilities.dashboard.EssentialsControlActivity
import me.jalnerel.jalnerel.utilities.dashboard.SmarterPartnerControlActivity
import me.jalnerel.jalnerel.utilities.intentTo

/**
 * accessoryList is read directly on every bind, while the Realm-detached copy is only produced
 * through accessoryListCopy; roomPosition is passed back unchanged with each room switch report.
 */
class DashboardDeviceAdapter(var accessoryList: List<Accessory>,
                             val context: Context,
                             val roomSwitchListener: RoomSwitchListener,
                             var roomPosition: Int,
                             val isLoadingCounter: IsLoadingCounter?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * True while cells are shown shaking; onBindViewHolder checks it to start or clear the shake
     * animation and to stop the switch loop.
     */
    var editMode = false
    /**
     * Target on/off state for a room-wide switch; while it is null, onBindViewHolder clicks no
     * icons.
     */
    var switchActionOn: Boolean? = null
    /**
     * One flag per position, sized from accessoryListCopy when the adapter is built and rebuilt
     * all-false in onBindViewHolder when the list length changes; a position is only driven toward
     * switchActionOn while its flag is true.
     */
    var switchFromUserTouch: MutableList<Boolean> = MutableList(accessoryListCopy.size){_ -> false}
    var executeClick = true
    /**
     * Per-position on state (reachable and switched on); onBindViewHolder combines it into the
     * single room-switch value.
     */
    var deviceOnOffStatus = BooleanArray(accessoryList.size)

    /**
     * Builds a new list on every read by detaching each accessory with copyFromRealm inside a
     * default instance that use closes afterwards, so the copies do not follow later Realm
     * changes.
     */
    val accessoryListCopy: List<Accessory>
        get() {
            val list = ArrayList<Accessory>()
            Realm.getDefaultInstance().use {
                realm ->
                accessoryList.forEach {
                    list.add(realm.copyFromRealm(it))
                }
            }
            return list
        }

    /**
     * Rebinding every cell is what applies the new mode, since the shake animation is only started
     * or cleared in onBindViewHolder.
     */
    fun setEditEnabled(enabled: Boolean) {
        editMode = enabled
        notifyDataSetChanged()
    }

    /**
     * Receives the combined on state of this adapter's accessories together with the room position
     * they belong to.
     */
    interface RoomSwitchListener{
        fun setRoomSwitch(isON: Boolean, roomPosition: Int)
    }

    companion object {
        const val TAG = "DashboardDeviceAdapter"
        /**
         * Fallback palette of one colour with zero hue and zero saturation, used wherever no
         * scene, animation or palette colours are found.
         */
        val DEFAULT_WHITE_ARRAY: IntArray = intArrayOf(Color.HSVToColor(floatArrayOf(0.0f, 0.0f, 100.0f)))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Inflated without attaching to the parent because RecyclerView adds the view itself;
        // every cell uses this one layout and viewType is ignored.
        val cellView = LayoutInflater.from(parent.context).inflate(R.layout.cell_device_dashboard, parent, false)
        return DashboardDeviceCell(cellView)
    }

    override fun getItemCount(): Int {
        return accessoryList.size
    }

    /**
     * Holds the accessory, position, on flag and colours of the last bind so the touch handlers
     * and read callbacks can redraw the same cell; a recycled holder has these fields overwritten
     * on every bind.
     */
    inner class DashboardDeviceCell(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var isDeviceOn = false
        var colorArray = intArrayOf()
        var currentPosition = 0
        var currentAccessory: Accessory? = null
        var currentAnimation: Animation? = null
        /**
         * Lets handlers outside this class reach the owning adapter's shared state.
         */
        internal val adapter: DashboardDeviceAdapter get() = this@DashboardDeviceAdapter
        /**
         * Handlers are attached once per holder rather than once per bind; each is given this cell
         * and so sees whatever fields the latest bind wrote.
         */
        init {
            itemView.setOnTouchListener(DragStartTouchListener(this))
            itemView.findViewById<ImageView>(R.id.deviceIcon).setOnTouchListener(ClickUpTouchListener(this))
            itemView.findViewById<ImageView>(R.id.deviceIcon).setOnClickListener(ToggleClickListener(this))
            itemView.setOnClickListener(SinglePressClickListener(this))
            itemView.setOnLongClickListener(LongPressClickListener(this))
            itemView.setOnDragListener(DashboardDeviceDragListener())
        }

        /**
         * Draws the background from colorArray: one colour gives a flat fill, more give a gradient
         * from bottom-right to top-left, and the same colours feed the palette image.
         */
        internal fun drawDeviceBorder() {
            val drawStroke = GradientDrawable()
            if (colorArray.size == 1) { //bordercolour
                drawStroke.setColor(ColorStateList.valueOf(colorArray[0]))
            } else {
                drawStroke.colors = colorArray
            }

            drawStroke.orientation = GradientDrawable.Orientation.BR_TL
            drawStroke.shape = GradientDrawable.RECTANGLE
            // Uses the same 12dp corner radius as the off-state border in bindSelfOnOff and the
            // inline border in onBindViewHolder.
            drawStroke.cornerRadius = Helpers.dpToPxDecimal(12F)
            val drawable = ColourPaletteDrawable(colorArray.toMutableList())

            itemView.findViewById<ImageView>(R.id.paletteImageView).setImageDrawable(drawable)
            itemView.background = drawStroke
        }

        /**
         * Does nothing when the context has no service; otherwise asks the service to connect to
         * this accessory and resubscribes topics when an mqttController exists.
         */
        internal fun tryToReconnect(accessory: Accessory) {
            ((context as ServiceBoundActivity?)?.service)?.let {
                hubservice ->
                hubservice.connectToAccessory(accessory, null)
                hubservice.mqttController?.subscribeToTopics()
            }
        }

        /**
         * Asks the write controller to read the playing animation for currentAccessory, which must
         * already be set; AnimationPaletteHandler receives the result for this cell.
         */
        internal fun readAnimationOnDevice(stringValue: String) {
            (context as ServiceBoundActivity).service.writeController.readAnimationFromAccessory(
                currentAccessory!!, stringValue, AnimationPaletteHandler(this)
            )
        }

        /**
         * Chooses colorArray from the accessory's cached characteristics and redraws the border; a
         * missing on/off characteristic counts as on. When the device is off it only clears this
         * position's shared entries and isDeviceOn, without redrawing.
         */
        internal fun drawCellUsingCharacteristic(accessory: Accessory) {
            val deviceStatus: Boolean = accessory.getCharacteristic("43", "25")?.booleanValue
                ?: true
            val stringValue = accessory.getCharacteristic("A18E6901-CFA1-4D37-A10F-0071CEEEEEBD",
                "A18E6902-CFA1-4D37-A10F-0071CEEEEEBD")?.stringValue ?: ""
            JalnerelLog.d(TAG, "animation playing is $stringValue")
            if (deviceStatus) {
                if (stringValue == "*Solid*" || stringValue == "*Temperature*" || accessory.isEssentials) {
                    // Stripping the *Dynamic* marker lets a value such as "12*Dynamic*" be looked
                    // up as the numeric simple-scene ID "12".
                    val stringWithoutDynamic = stringValue.replace("*Dynamic*", "")
                    // isDigitsOnly is true for an empty string, so isNotBlank stops an empty value
                    // from being looked up as a scene ID.
                    colorArray = if(stringWithoutDynamic.isNotBlank() && TextUtils.isDigitsOnly(stringWithoutDynamic)) {
                        SimpleSceneDAO.getSimpleSceneCopyFromID(stringWithoutDynamic, accessory.uuid.toString())?.palette?.coloursArray
                            ?: DEFAULT_WHITE_ARRAY
                    } else if (stringValue == "*Temperature*" && !accessory.isElements) {
                        // For non-Elements devices the temperature comes from its own
                        // characteristic, defaulting to 6550 when it is missing.
                        val temperatureValue = accessory.getCharacteristic("43", "A18E5901-CFA1-4D37-A10F-0071CEEEEEBD")?.floatValue
                            ?: 6550f
                        intArrayOf(Helpers.colorFromTemperature(temperatureValue))
                    } else if ((stringValue == "*Solid*" || stringValue == "*Temperature*") && accessory.isElements) {
                        // Elements devices store the inverse: the stored value is divided into
                        // 1000000, so 250 becomes 4000 before colour conversion; this
                        // characteristic must exist.
                        val temperatureValue = 1000000 / (accessory.getCharacteristic("43", "CE")!!.value as Number).toFloat()
                        intArrayOf(Helpers.colorFromTemperature(temperatureValue))
                    } else {
                        // HSVToColor takes hue in 0-360 and saturation in 0-1, so saturation 50
                        // becomes 0.5; the value component is fixed at 1.
                        val colorHue = accessory.getCharacteristic("43", "13")?.floatValue
                            ?: 0.0f
                        val colorSaturation = accessory.getCharacteristic("43", "2F")?.floatValue
                            ?: 0.0f
                        intArrayOf(Color.HSVToColor(floatArrayOf(colorHue, colorSaturation / 100f, 1.0f)))
                    }
                } else if ((stringValue == "*Static*" || stringValue == "*Dynamic*") && !accessory.isEssentials) {
                    // No colours are chosen here; colorArray keeps its earlier value until
                    // AnimationPaletteHandler answers.
                    readAnimationOnDevice(stringValue)
                } else {
                    // Falls back to the animation onBindViewHolder stored on the cell, then to
                    // white.
                    val animation = AnimationDAO.getAnimationCopyFromName(stringValue, accessory) ?: currentAnimation
                    colorArray = animation?.palette?.coloursArray
                            ?: DEFAULT_WHITE_ARRAY
                }
                // Runs after every on-branch, including the device-read branch, where it repaints
                // the previous colours.
                drawDeviceBorder()
            } else {
                // Clearing both entries stops this position counting toward the room switch and
                // drops its pending user-touch switch.
                deviceOnOffStatus[currentPosition] = false
                switchFromUserTouch[currentPosition] = false
                isDeviceOn = false
            }

        }

        /**
         * Has three outcomes. Off or unreachable draws a grey border and dimmed icon over the last
         * known palette, then returns. Otherwise, with a write controller it draws cached state
         * and starts a live read; without one it draws cached state inline. Reachable devices
         * carrying the extra characteristic then update special_cell_icon.
         */
        fun bindSelfOnOff() {
            if (!isDeviceOn || !currentAccessory!!.isReachable) {
                JalnerelLog.d(TAG, "${currentAccessory!!.name} - device is off")
                val stringValue = currentAccessory!!.getCharacteristic("A18E6901-CFA1-4D37-A10F-0071CEEEEEBD",
                        "A18E6902-CFA1-4D37-A10F-0071CEEEEEBD")?.stringValue ?: ""
                JalnerelLog.d(TAG, "animation playing is $stringValue")
                // The palette still shows the last known scene or colour while off; only the
                // border and icon are greyed.
                colorArray = if (currentAccessory!!.isEssentials) {
                    val stringWithoutDynamic = stringValue.replace("*Dynamic*", "")
                    if(stringWithoutDynamic.isNotBlank() && TextUtils.isDigitsOnly(stringWithoutDynamic)) {
                        SimpleSceneDAO.getSimpleSceneCopyFromID(stringWithoutDynamic, currentAccessory!!.uuid.toString())?.palette?.coloursArray
                            ?: DEFAULT_WHITE_ARRAY
                    } else if(stringValue == "*Temperature*") {
                        // Unlike drawCellUsingCharacteristic, a missing temperature here defaults
                        // to 0.
                        val temperatureValue = currentAccessory!!.getCharacteristic("43", "A18E5901-CFA1-4D37-A10F-0071CEEEEEBD")?.floatValue ?: 0.0f
                        intArrayOf(Helpers.colorFromTemperature(temperatureValue))
                    } else {
                        val colorHue = currentAccessory!!.getCharacteristic("43", "13")?.floatValue ?: 0.0f
                        val colorSaturation = currentAccessory!!.getCharacteristic("43", "2F")?.floatValue ?: 0.0f
                        intArrayOf(Color.HSVToColor(floatArrayOf(colorHue, colorSaturation / 100f, 1.0f)))
                    }
                } else if ((stringValue == "*Temperature*" || stringValue == "*Solid*") && currentAccessory!!.isElements) {
                    val temperatureValue = 1000000 / (currentAccessory!!.getCharacteristic("43", "CE")!!.value as Number).toFloat()
                    intArrayOf(Helpers.colorFromTemperature(temperatureValue))
                } else {
                    // Tries a named animation, then a basic animation built from integer hue and
                    // saturation with a third argument of 0, then the cell's stored animation; the
                    // when reduces whichever was found to its palette colours.
                    val animation = AnimationDAO.getAnimationCopyFromName(stringValue, currentAccessory!!) ?:
                    BasicAnimationDAO.getBasicAnimationCopy(((currentAccessory!!.getCharacteristic("43", "13")?.value
                            ?: 0) as Number).toInt(), ((currentAccessory!!.getCharacteristic("43", "2F")?.value ?: 0) as Number).toInt(), 0) ?: currentAnimation
                    when (animation) {
                        is Animation -> {
                            animation.palette?.coloursArray ?: DEFAULT_WHITE_ARRAY
                        }
                        is BasicAnimation -> {
                            animation.palette?.coloursArray ?: DEFAULT_WHITE_ARRAY
                        }
                        else -> {
                            DEFAULT_WHITE_ARRAY
                        }
                    }
                }

                //border
                val drawStroke = GradientDrawable()
                drawStroke.shape = GradientDrawable.RECTANGLE
                drawStroke.cornerRadius = Helpers.dpToPxDecimal(12F)

                // The off-state border is a flat grey fill instead of the palette colours.
                drawStroke.setColor(ContextCompat.getColorStateList(itemView.context, R.color.dashboardBorderGrey))

                itemView.background = drawStroke

                //icon
                itemView.findViewById<ImageView>(R.id.deviceIcon).backgroundTintList = ContextCompat.getColorStateList(itemView.context, R.color.dashboardBackgroundGrey)
                // Alpha 50 of 255 dims the icon background so the cell reads as off.
                itemView.findViewById<ImageView>(R.id.deviceIcon).background.alpha = 50

                //palette
                val drawable = ColourPaletteDrawable(colorArray.toMutableList())
                itemView.findViewById<ImageView>(R.id.paletteImageView).setImageDrawable(drawable)
                if (currentAccessory != null && currentAccessory!!.isSecretLabsLightStrip){
                    itemView.findViewById<ImageView>(R.id.special_cell_icon).setImageResource(R.drawable.ic_secretlabs_iq);
                    itemView.findViewById<ImageView>(R.id.special_cell_icon).setColorFilter(ContextCompat.getColor(context, R.color.iconColor), PorterDuff.Mode.SRC_ATOP);
                    itemView.findViewById<ImageView>(R.id.special_cell_icon).visibility = View.VISIBLE;
                } else {
                    itemView.findViewById<ImageView>(R.id.special_cell_icon).visibility = View.GONE;
                }
                // Returning here skips both the live read and the circadian icon update below.
                return
            }

            // A live read needs the service's write controller; when present, cached state is
            // drawn at once and later refreshed by the read handlers.
            if ((context as ServiceBoundActivity).service?.writeController != null) {
                    drawCellUsingCharacteristic(currentAccessory!!)
                    // isElements is read on a copy of the accessory; Elements devices read
                    // temperature, all others go through readHSVT, each with a separate failure
                    // handler bound to this cell.
                    if (!((currentAccessory!! as RealmObject).copy() as Accessory).isElements) {
                        (context as ServiceBoundActivity).service.writeController.readHSVT(currentAccessory, BindOnOffCallback(this), FailedHsvReadHandler(this))
                    } else {
                        (context as ServiceBoundActivity).service.writeController.readTemp(currentAccessory, TemperatureOnOffHandler(this), FailedTempReadHandler(this))
                    }
            } else {
                // Without a write controller, colours come from cached characteristics only, and
                // here the Essentials hue and saturation characteristics must exist.
                JalnerelLog.e(TAG, "${currentAccessory!!.name} - Write controller disabled")
                val stringValue = currentAccessory!!.getCharacteristic("A18E6901-CFA1-4D37-A10F-0071CEEEEEBD",
                        "A18E6902-CFA1-4D37-A10F-0071CEEEEEBD")?.stringValue ?: ""
                JalnerelLog.d(TAG, "animation playing is $stringValue")
                colorArray = if (currentAccessory!!.isEssentials) {
                    val stringWithoutDynamic = stringValue.replace("*Dynamic*", "")
                    if(stringWithoutDynamic.isNotBlank() && TextUtils.isDigitsOnly(stringWithoutDynamic)) {
                        SimpleSceneDAO.getSimpleSceneCopyFromID(stringWithoutDynamic, currentAccessory!!.uuid.toString())?.palette?.coloursArray
                                ?: DEFAULT_WHITE_ARRAY
                    } else {
                        val colorHue = (currentAccessory!!.getCharacteristic("43", "13")!!.value as Number).toFloat()
                        val colorSaturation = (currentAccessory!!.getCharacteristic("43", "2F")!!.value as Number).toFloat()
                        intArrayOf(Color.HSVToColor(floatArrayOf(colorHue, colorSaturation / 100f, 1.0f)))
                    }
                } else if (stringValue == "*Temperature*" && currentAccessory!!.isElements) {
                    // The temperature colour is split into HSV and rebuilt with value 1, so the
                    // border shows its hue and saturation at full value.
                    val temperatureValue = 1000000 / (currentAccessory!!.getCharacteristic("43", "CE")!!.value as Number).toFloat()
                    val tempHSV = FloatArray(3)
                    Color.colorToHSV(Helpers.colorFromTemperature(temperatureValue), tempHSV)
                    intArrayOf(Color.HSVToColor(floatArrayOf(tempHSV[0], tempHSV[1], 1f)))
                } else {
                    val animation: Animation? = AnimationDAO.getAnimationCopyFromName(stringValue, currentAccessory!!) ?:
                    currentAnimation
                    animation?.palette?.coloursArray ?: DEFAULT_WHITE_ARRAY
                }
                drawDeviceBorder()
            }

            // The special icon is only touched for reachable accessories that have this
            // characteristic; otherwise it keeps what an earlier bind set on this holder.
            if(currentAccessory?.isReachable == true && currentAccessory!!.getCharacteristic(
                    "43",
                    "100"
                ) != null) {
                if(currentAccessory!!.isEssentials) {
                    val circadianOn: Boolean? = currentAccessory!!.getCharacteristic(
                        "43",
                        "100"
                    )?.booleanValue
                    // On Essentials devices an enabled circadian flag takes precedence over the
                    // light-strip icon and returns early.
                    if(circadianOn!!) {
                        itemView.findViewById<ImageView>(R.id.special_cell_icon).setImageResource(R.drawable.ic_circadian_lighting_settings);
                        itemView.findViewById<ImageView>(R.id.special_cell_icon).setColorFilter(ContextCompat.getColor(context, R.color.orangeColor400));
                        itemView.findViewById<ImageView>(R.id.special_cell_icon).visibility = View.VISIBLE;
                        return
                    }
                }

                if(currentAccessory != null && currentAccessory!!.isSecretLabsLightStrip) {

                    itemView.findViewById<ImageView>(R.id.special_cell_icon).setImageResource(R.drawable.ic_secretlabs_iq);
                    itemView.findViewById<ImageView>(R.id.special_cell_icon).setColorFilter(ContextCompat.getColor(context, R.color.iconColor), PorterDuff.Mode.SRC_ATOP);
                    itemView.findViewById<ImageView>(R.id.special_cell_icon).visibility = View.VISIBLE;
                    return
                }
                // Reachable devices that are neither circadian-on nor light strips have the icon
                // hidden.
                itemView.findViewById<ImageView>(R.id.special_cell_icon).visibility = View.GONE;
            }
        }
    }

    /**
     * Reports on only when reachable and the on characteristic is a true Boolean; a missing or
     * non-Boolean value falls back to reachability alone, so a reachable device with no such
     * characteristic gives true.
     */
    internal fun getDeviceStatus(accessory: Accessory): Boolean {
        accessory.getCharacteristic("43", "25")?.let {
            val value = it.value
            if (value != null && value is Boolean) {
                return value && accessory.isReachable
            }
        }
        return accessory.isReachable
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        (holder as DashboardDeviceCell).apply {
            // The cast requires a ServiceBoundActivity context; the let just returns the list
            // item.
            val accessory = (context as ServiceBoundActivity).let { accessoryList[position] }
            JalnerelLog.d(TAG, "Refreshing cell at position $position for ${accessory.name}")
            currentPosition = position
            currentAccessory = accessory
            // Stores the position on the view so code holding only the view can recover its index.
            itemView.tag = position
            val stringValue = accessory.getCharacteristic(
                "A18E6901-CFA1-4D37-A10F-0071CEEEEEBD",
                "A18E6902-CFA1-4D37-A10F-0071CEEEEEBD"
            )?.stringValue ?: ""
            JalnerelLog.d(TAG, "${accessory.name} - animation playing is $stringValue")
            // Non-Solid, non-Essentials accessories take the named animation's palette and keep
            // that animation on currentAnimation for later fallbacks; a null result falls through
            // to the default custom palette and then to white.
            val coloursArray: IntArray = (if (stringValue != "*Solid*" && !accessory.isEssentials) {
                currentAnimation = AnimationDAO.animationForName(stringValue, accessory, Realm.getDefaultInstance())
                currentAnimation?.palette?.coloursArray
            } else {
                val stringWithoutDynamic = stringValue.replace("*Dynamic*", "")
                // Solid or Essentials Elements devices always use the temperature colour here,
                // ahead of any scene ID.
                if (accessory.isElements) {
                    val temperatureValue = 1000000 / (accessory.getCharacteristic("43", "CE")?.value as Number).toFloat()
                    val tempHSV = FloatArray(3)
                    Color.colorToHSV(Helpers.colorFromTemperature(temperatureValue), tempHSV)
                    intArrayOf(Color.HSVToColor(floatArrayOf(tempHSV[0],tempHSV[1],1f)))

                }else if (stringWithoutDynamic.isNotBlank() && TextUtils.isDigitsOnly(stringWithoutDynamic)) {
                    SimpleSceneDAO.getSimpleSceneCopyFromID(stringWithoutDynamic, accessory.uuid.toString())?.palette?.coloursArray
                        ?: DEFAULT_WHITE_ARRAY
                } else {
                    // A missing hue or saturation characteristic counts as 0.
                    val colorHue = (accessory.getCharacteristic("43", "13")?.value as? Number)?.toInt() ?: 0
                    val colorSaturation = (accessory.getCharacteristic("43", "2F")?.value as? Number)?.toInt() ?: 0

                    intArrayOf(Color.HSVToColor(floatArrayOf(colorHue.toFloat(), colorSaturation.toFloat() / 100f, 1.0f)))
                }
            }) ?: PaletteDAO.defaultCustomPaletteCopy?.coloursArray ?: DEFAULT_WHITE_ARRAY
            holder.itemView.findViewById<TextView>(R.id.deviceNameTextView).text = accessory.name
            holder.itemView.findViewById<ImageView>(R.id.paletteImageView  ).clipToOutline=true

            holder.itemView.findViewById<ImageView>(R.id.deviceIcon).setImageResource(accessory.getImageRes())
            holder.itemView.findViewById<ImageView>(R.id.paletteImageView).setImageDrawable(ColourPaletteDrawable(coloursArray.toMutableList()))

            // Unlike drawCellUsingCharacteristic, a missing on/off characteristic counts as off
            // here.
            isDeviceOn = accessory.getCharacteristic("43", "25")?.booleanValue
                ?: false
            colorArray = coloursArray
                // Same border as drawDeviceBorder, drawn inline because the palette image was
                // already set above.
                val drawStroke = GradientDrawable()
                if (coloursArray.size == 1) { //bordercolour
                    drawStroke.setColor(ColorStateList.valueOf(coloursArray[0]))
                } else {
                    drawStroke.colors = coloursArray
                }

                drawStroke.orientation = GradientDrawable.Orientation.BR_TL
                drawStroke.shape = GradientDrawable.RECTANGLE
                drawStroke.cornerRadius = Helpers.dpToPxDecimal(12F)

                holder.itemView.background = drawStroke

            // When the list length has changed, both shared arrays are rebuilt all-false and this
            // position stays false for this bind.
            if (deviceOnOffStatus.size != accessoryList.size){
                deviceOnOffStatus = BooleanArray(accessoryList.size)
                switchFromUserTouch=MutableList(accessoryList.size){false}
                }
            else deviceOnOffStatus[position] = accessory.isReachable && isDeviceOn



            // Animation is reapplied on each bind because recycled views may carry the previous
            // state.
            if (editMode)
                holder.itemView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.device_shake))
            else
                holder.itemView.clearAnimation()

            // Must run after isDeviceOn and colorArray are set, since its off check and redraw
            // read them.
            bindSelfOnOff()
            // A null service gives a null state, which is treated like connecting.
            var connectionState = (context as ServiceBoundActivity).service?.getConnectionState(accessory)
            // Connected shows the palette; any other state hides it and shows text, with the alert
            // icon for Unreachable and an invisible one otherwise, which keeps its layout space.
            if (connectionState == HubConnectionService.ConnectionState.Connected) {
                holder.itemView.findViewById<ImageView>(R.id.paletteImageView).visibility = View.VISIBLE
                holder.itemView.findViewById<ImageView>(R.id.alertIcon).visibility = View.GONE
                holder.itemView.findViewById<TextView>(R.id.unreachableTextView).visibility = View.GONE
            }else {
                    holder.itemView.findViewById<ImageView>(R.id.paletteImageView).visibility = View.GONE
                    holder.itemView.findViewById<TextView>(R.id.unreachableTextView).visibility = View.VISIBLE
                    if (connectionState == HubConnectionService.ConnectionState.Unreachable) {
                        holder.itemView.findViewById<TextView>(R.id.unreachableTextView).setText(R.string.unreachable)
                        holder.itemView.findViewById<ImageView>(R.id.alertIcon).visibility = View.VISIBLE
                    } else {
                        holder.itemView.findViewById<TextView>(R.id.unreachableTextView).setText(R.string.connecting)
                        holder.itemView.findViewById<ImageView>(R.id.alertIcon).visibility = View.INVISIBLE
                    }
                }

            // Each icon click is expected to change isDeviceOn; the loop keeps clicking until it
            // matches switchActionOn, or until reachability, the user-touch flag or editMode ends
            // it.
            if (switchActionOn != null) {
                while (switchActionOn != isDeviceOn
                    && accessory.isReachable
                    && switchFromUserTouch[position]
                    && !editMode) {
                    holder.itemView.findViewById<ImageView>(R.id.deviceIcon).callOnClick()
                }
            }
        }
        // Runs after every bind, so the room switch reflects any position whose last recorded
        // state was on, including positions not on screen.
        if(deviceOnOffStatus.contains(true)){
            roomSwitchListener.setRoomSwitch(true,roomPosition)
        } else roomSwitchListener.setRoomSwitch(false,roomPosition)
    }

    /**
     * Looks the accessory up by uuid in a fresh default Realm and returns false without starting
     * anything if it is missing, unreachable or deleted. Smarter partner and Essentials devices
     * open their own activities with the uuid under ACCESSORY_UUID_TAG; all others open
     * DashboardLPControlViewActivity under ACCESSORY_ID.
     */
    internal fun startDashboardLPControlViewActivityForAccessory(accessoryUuid: String?): Boolean {
        val realm = Realm.getDefaultInstance()
        val assesories = realm.where(Accessory::class.java).equalTo("uuid",accessoryUuid).findFirst()
        if (assesories == null || !assesories.isReachable || assesories.isDeleted()) {
            realm.close()
            return false
        }
        if(assesories.isSmarterPartnerProduct){
            val intent = intentTo(SmarterPartnerControlActivity)
            intent.putExtra("ACCESSORY_UUID_TAG", assesories.uuid)
            context.startActivity(intent)

        }else if(assesories.isEssentials){

            val intent = intentTo(EssentialsControlActivity)
            intent.putExtra("ACCESSORY_UUID_TAG", assesories.uuid)
            context.startActivity(intent)

        }else {
            val intent = Intent(context, DashboardLPControlViewActivity::class.java)
            intent.putExtra("ACCESSORY_ID", assesories.uuid)
            context.startActivity(intent)
        }
        // The Realm is closed only after the uuid has been copied into the intent, since a managed
        // object cannot be read after its Realm closes.
        realm.close()
        return true
    }
}
