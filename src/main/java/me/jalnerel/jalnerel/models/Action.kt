/*
 * Stores one change that applies a value to a Characteristic, persisted by Realm and serialized
 * with Gson under snake_case timestamp keys. The value lives in one typed field per format
 * (boolean, long, float, string, byte array), and both the value property and setValueParseString
 * pick that field by comparing characteristic.format with CharacteristicFormat names, so
 * characteristic must be set before values are read or written. The setters of characteristic,
 * actionSet and the typed value and limit fields refresh updatedAt, mostly only when the new value
 * differs from the stored one. copy builds a fresh duplicate, and delete removes the object from
 * Realm only when it is managed.
 */
package me.jalnerel.jalnerel.models

import android.util.Log
import com.google.gson.annotations.SerializedName
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date
import java.util.UUID

/**
 * Action which defines a change to an Accessory's Characteristic.
 */
open class Action : RealmObject() {

    /**
     * Unique identifier for the action
     */
    @PrimaryKey
    var uuid : String? = null
        get() = field
        set(value) {
            // uuid is the Realm primary key; init fills it with a random UUID, and copy overwrites
            // that with the source's uuid, so both objects end up with the same key.
            field = value
        }

    /**
     * Maps to the JSON key created_at; init leaves it null, and copy carries it over unchanged.
     */
    @SerializedName("created_at")
    var createdAt : Date? = null
        get() = field
        set(value) {
            field = value
        }

    /**
     * Maps to updated_at; updateUpdatedAt sets it to the current time whenever a tracked setter
     * sees a changed value.
     */
    @SerializedName("updated_at")
    var updatedAt : Date? = null
        get() = field
        set(value) {
            field = value
        }


    /**
     * Characteristic associated with this action
     */
    var characteristic: Characteristic? = null
        get() = field
        set (value) {
            // Compares against the stored value before assigning, so reassigning an equal
            // Characteristic leaves updatedAt untouched.
            if (characteristic != value) {
                updateUpdatedAt()
            }
            field = value
        }

    /**
     * Action set that this action belongs to
     */
    var actionSet : ActionSet? = null
        get() = field
        set (value) {
            if (actionSet != value) {
                updateUpdatedAt()
            }
            field = value
        }

    /**
     * Boolean value
     */
    var booleanValue: Boolean = false
        get() = field
        set (value) {
            if (booleanValue != value) {
                updateUpdatedAt()
            }
            field = value
        }

    /**
     * Long value
     */
    var longValue : Long = 0
        get() = field
        set (value) {
            // Example: with longValue 5, assigning 5 keeps updatedAt as it is, while assigning 7
            // sets it to now.
            if (longValue != value) {
                updateUpdatedAt()
            }
            field = value
        }

    /**
     * Min value allowed
     */
    var longMinValue: Long = 0
        get() = field
        set (value) {
            if (longMinValue != value) {
                updateUpdatedAt()
            }
            field = value
        }

    /**
     * Max value allowed
     */
    var longMaxValue: Long = 0
        get() = field
        set (value) {
            if (longMaxValue != value) {
                updateUpdatedAt()
            }
            field = value
        }

    /**
     * Step value
     */
    var longStepValue: Long = 0
        get() = field
        set (value) {
            if (longStepValue != value) {
                updateUpdatedAt()
            }
            field = value
        }

    /**
     * Float value
     */
    var floatValue: Float = 0f
        get() = field
        set (value) {
            if (floatValue != value) {
                updateUpdatedAt()
            }
            field = value
        }

    /**
     * Max value (for float type)
     */
    var floatMaxValue: Float = 0f
        get() = field
        set (value) {
            if (floatMaxValue != value) {
                updateUpdatedAt()
            }
            field = value
        }

    /**
     * Min value (for float type)
     */
    var floatMinValue: Float = 0f
        get() = field
        set (value) {
            if (floatMinValue != value) {
                updateUpdatedAt()
            }
            field = value
        }

    /**
     * Step value
     */
    var floatStepValue: Float = 0f
        get() = field
        set (value) {
            if (floatStepValue != value) {
                updateUpdatedAt()
            }
            field = value
        }

    /**
     * String Value
     */
    var stringValue: String? = null
        get() = field
        set (value) {
            // A null stored string always counts as a change, so the first assignment refreshes
            // updatedAt, even an assignment of null; after that only a different string does.
            if (stringValue == null || stringValue != value) {
                updateUpdatedAt()
            }
            field = value
        }

    /**
     * Max length for string values
     */
    var stringValueMaxLength: Int = 0
        get() = field
        set (value) {
            if (stringValueMaxLength != value) {
                updateUpdatedAt()
            }
            field = value
        }

    /**
     * Byte Array Value
    */
    var byteArrayValue: ByteArray? = null
        get() = field
        set (value) {
            // updatedAt moves only when both the stored and the new array are non-null and their
            // contents differ; contentEquals compares bytes rather than references, so an equal
            // array counts as unchanged.
            if (value != null) {
                val thisByteArray = byteArrayValue
                if (thisByteArray != null && !thisByteArray.contentEquals(value)) {
                    updateUpdatedAt()
                }
            }
            field = value
        }

    /**
     * Max length for byte array values
     */
    var byteArrayValueMaxLength: Int = 0
        get() = field
        set (value) {
            if (byteArrayValueMaxLength != value) {
                updateUpdatedAt()
            }
            field = value
        }

    /**
     * Basic Animation Property
     */
    var basicAnimation: BasicAnimation? = null
        get() = field
        set(value) {
            // Unlike the value fields, this setter never touches updatedAt; a non-null animation
            // makes the value getter report its name for string characteristics.
            field = value
        }

    /**
     * Simple Scene Property
     */
    var simpleScene: SimpleScene? = null
        get() = field
        set(value) {
            // Also skips updatedAt; for string characteristics its name is used only when
            // basicAnimation is null.
            field = value
        }

    /**
     * If this action is paired to actual Accessories.
     */
    var isPaired : Boolean = false
        get() = field
        set(value) {
            // init sets this to true, and copy does not transfer it.
            field = value
        }


    /**
     * Generic value type so that Action class can handle different Characteristics' values.
     */
    var value : Any?
        get() {
            // Checks run in the order bool, long formats, string, float, byte array formats; any
            // other format, or a missing characteristic, falls back to floatValue.
            var returnValue : Any?
            if (characteristic != null) {
                if (characteristic!!.format == CharacteristicFormat.BOOL.getName()) {
                    returnValue = booleanValue
                } else if (CharacteristicFormat.isLongFormat(characteristic!!.format)) {
                    returnValue = longValue
                } else if (characteristic!!.format == CharacteristicFormat.STRING.getName()) {
                    // For string characteristics the name of basicAnimation wins over simpleScene,
                    // which wins over stringValue.
                    returnValue = if (basicAnimation != null) {
                        basicAnimation?.name
                    } else if (simpleScene != null) {
                        simpleScene?.name
                    } else {
                        stringValue
                    }
                } else if (characteristic!!.format == CharacteristicFormat.FLOAT.getName()) {
                    returnValue = floatValue
                } else {
                    returnValue = if (CharacteristicFormat.isByteArrayFormat(characteristic!!.format)) {
                        byteArrayValue
                    } else {
                        floatValue
                    }
                }
            } else {
                returnValue = floatValue
            }
            return returnValue
        }
        set(value) {
            // Writes only the field matching the format; a format that matches no branch is
            // ignored without logging, whereas the getter falls back to floatValue.
            if (characteristic != null) {
                try {
                    if (characteristic!!.format == CharacteristicFormat.BOOL.getName()) {
                        booleanValue = value as Boolean
                    } else if (CharacteristicFormat.isLongFormat(characteristic?.format)) {
                        // Any Number is accepted and converted, e.g. the Double 2.9 becomes 2 for
                        // long formats and the Int 3 becomes 3.0f for float.
                        longValue = (value as Number).toLong()
                    } else if (characteristic!!.format == CharacteristicFormat.STRING.getName()) {
                        stringValue = value as String
                    } else if (characteristic!!.format == CharacteristicFormat.FLOAT.getName()) {
                        floatValue = (value as Number).toFloat()
                    } else if (CharacteristicFormat.isByteArrayFormat(characteristic?.format)) {
                        byteArrayValue = value as ByteArray
                    }
                } catch (ex: ClassCastException) {
                    // A value of the wrong type is logged and leaves every field unchanged.
                    Log.e("Action", "Could not cast value of type ${value?.javaClass} to type ${characteristic!!.format}")
                }
            } else {
                // Without a characteristic nothing is stored, since the format decides which field
                // is the target.
                Log.e("Action", "No Characterisitic for action!")
            }
        }

    /**
     * Set value from string.  String will be parsed to value depending on the characteristic type of the action.
     */
    fun setValueParseString(value: String?) {
        // A null string is ignored without logging.
        if (value != null) {
            if (characteristic != null) {
                try {
                    if (characteristic?.format == CharacteristicFormat.BOOL.getName()) {
                        // parseBoolean returns true only for "true" in any letter case; every
                        // other string, including "1", yields false.
                        booleanValue = java.lang.Boolean.parseBoolean(value)
                    } else if (CharacteristicFormat.isLongFormat(characteristic!!.format)) {
                        // Decimal text such as "42" becomes 42L.
                        longValue = java.lang.Long.parseLong(value)
                    } else if (characteristic?.format == CharacteristicFormat.STRING.getName()) {
                        stringValue = value
                    } else if (characteristic?.format == CharacteristicFormat.FLOAT.getName()) {
                        floatValue = java.lang.Float.parseFloat(value)
                    } else if (CharacteristicFormat.isByteArrayFormat(characteristic!!.format)) {
                        // Stores the string's bytes in UTF-8, the default charset of Kotlin's
                        // toByteArray.
                        byteArrayValue = value.toByteArray()
                    }
                } catch (ex: ClassCastException) {
                    Log.e("Action", "Could not cast value of type ${value.javaClass} to type ${characteristic!!.format}")
                }
            } else {
                Log.e("Action", "No Characterisitic for action!")
            }
        }
    }


    /**
     * Device ID stored in case of an unpaired action.
     * This is of the format "Serial Number:aid"
     */
    val unpairedDeviceID : String
        get() {
            // Joins serial and aid with a colon, e.g. serial "AB12" and aid 3 give "AB12:3"; a
            // null serial appears as the text null.
            return unpairedSerial + ":" + unpairedAid
        }

    /**
     * Serial number stored in case of an unpaired action
     */
    var unpairedSerial : String? = null
        get() = field
        set(value) {
            field = value
        }

    /**
     * Aid stored in case of an unpaired action
     */
    var unpairedAid : Long = 0
        get() = field
        set(value) {
            field = value
        }

    /**
     * Iid stored in case of an unpaired action
     */
    var unpairedIid : Long = 0
        get() = field
        set(value) {
            field = value
        }

    /**
     * Value stored in case of an unpaired action
     */
    var unpairedValue : String? = null
        get() = field
        set(value) {
            field = value
        }

    /**
     * Assigns a fresh UUID and marks the new action as paired
     */
    init {
        // Every constructed Action gets a random UUID, including the temporary one built inside
        // copy, so new actions start with distinct keys.
        uuid = UUID.randomUUID().toString()
        // Sets updatedAt to the construction time so that it is non-null from the start.
        updateUpdatedAt()
        isPaired = true
    }


    /**
     * Returns a copy of the object
     */
    fun copy() : Action {
        // The new instance is an unmanaged Realm object even when this one is managed, so it has
        // to be saved separately to persist.
        val action = Action()
        action.uuid = uuid
        action.createdAt = createdAt
        action.characteristic = characteristic
        action.actionSet = actionSet
        action.booleanValue = booleanValue
        action.longValue = longValue
        action.longMinValue = longMinValue
        action.longMaxValue = longMaxValue
        action.longStepValue = longStepValue
        action.floatValue = floatValue
        action.floatMaxValue = floatMaxValue
        action.floatMinValue = floatMinValue
        action.floatStepValue = floatStepValue
        action.stringValue = stringValue
        action.stringValueMaxLength = stringValueMaxLength
        action.byteArrayValue = byteArrayValue
        action.byteArrayValueMaxLength = byteArrayValueMaxLength
        action.basicAnimation = basicAnimation
        // isPaired and the unpaired fields are not copied, so the copy keeps isPaired true from
        // init and the default unpaired values.
        action.simpleScene = simpleScene
        // updatedAt is set after the value fields, so the setters above cannot change it.
        action.updatedAt = updatedAt
        return action
    }

    /**
     * Called by init and the change-tracking setters; it stamps the device's current clock time.
     */
    private fun updateUpdatedAt() {
        this.updatedAt = Date()
    }

    /**
     * Delete this action
     */
    fun delete() {
        // Only a managed, still-valid object is removed; on an unmanaged instance such as a fresh
        // copy, or on one already deleted, this does nothing. Realm requires deleteFromRealm to
        // run inside a write transaction.
        if (this.isManaged && this.isValid) {
            this.deleteFromRealm()
        }
    }


}
