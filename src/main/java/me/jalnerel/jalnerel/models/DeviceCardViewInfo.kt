/*
 * Describes one row of a device settings list: its view type, a feature bit flag, a title and a
 * trailing display item. Only CARD rows get an ordered map of setting options. For any other row
 * type, every addSettingOption call does nothing and drops the option. Adding a name that is
 * already in the map replaces that option but keeps its original position, because LinkedHashMap
 * keeps the first insertion order.
 */
package me.jalnerel.jalnerel.models

class DeviceCardViewInfo {
    enum class ViewType {
        TITLE,
        CARD,
        BACKUP,
        BUTTONS
    }

    enum class DisplayType {
        BASIC,
        BRIGHTNESS_SLIDERS,
    }

    // Feature flags, one bit each
    companion object {
        /**
         * Flags can be combined with "or" and tested with "and"; for example, SYSTEM or BUTTONS
         * gives 0x06.
         */
        const val SYSTEM_CONTROL = 0x01
        const val SYSTEM = 0x02
        const val BUTTONS = 0x04
        const val TOUCH_CONFIG = 0x08
        const val BRIGHTNESS_CONFIG = 0x10
        const val ABOUT = 0x20
        const val BACKUP = 0x40
    }

    enum class DisplayItem {
        NONE,
        CHEVRON,
        SWITCH,
        NOT_AVAILABLE
    }


    class SettingOption {
        var option: String? = null
        var value: String? = null
        var description: String? = null
        /**
         * The DisplayType-only constructor never sets this field, so reading displayItem on such
         * an option throws UninitializedPropertyAccessException. On those options, option, value
         * and description also stay null.
         */
        lateinit var displayItem: DisplayItem
        var displayType: DisplayType

        constructor(option: String, value: String?, displayItem: DisplayItem) : this(option, value, null, displayItem)

        constructor(option: String, value: String?, description: String?, displayItem: DisplayItem) {
            this.option = option
            this.value = value
            this.description = description
            this.displayItem = displayItem
            // Options built from text always use the BASIC display type.
            displayType = DisplayType.BASIC
        }

        constructor(displayType: DisplayType) {
            this.displayType = displayType
        }
    }

    var viewType: ViewType
    var feature: Int
    var settingOptions: LinkedHashMap<String, SettingOption>?
    var title: String?
    var displayItem: DisplayItem
    var switchState = true

    constructor(viewType: ViewType, feature: Int, title: String?, displayItem: DisplayItem) {
        this.viewType = viewType
        this.feature = feature
        this.title = title
        this.displayItem = displayItem
        // Any view type other than CARD leaves this map null, and that is what makes
        // addSettingOption ignore the call.
        settingOptions = if (viewType == ViewType.CARD) LinkedHashMap() else null
    }

    fun addSettingOption(settingName: String, settingValue: String?, displayItem: DisplayItem) {
        if (settingOptions != null) {
            settingOptions!![settingName] = SettingOption(settingName, settingValue, displayItem)
        }
    }

    fun addSettingOption(settingName: String, settingValue: String?, description: String, displayItem: DisplayItem) {
        if (settingOptions != null) {
            settingOptions!![settingName] = SettingOption(settingName, settingValue, description, displayItem)
        }
    }

    /**
     * The safe call applies the same null rule as the other overloads, so nothing is added to
     * non-CARD rows.
     */
    fun addSettingOption(settingName: String, displayType: DisplayType) {
        settingOptions?.set(settingName, SettingOption(displayType))
    }
}
