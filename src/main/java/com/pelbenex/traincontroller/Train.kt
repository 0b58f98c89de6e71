/*
 * Holds the state of one Bluetooth train: connection flags, driving settings, light and sound
 * choices, and the GATT handles used to talk to it. Speed changes are ramped. setTargetSpeed
 * stores a goal, and each later getNextSpeed call moves currentSpeed toward it, using the
 * wall-clock time since the previous call and a rate taken from acceleration or deceleration.
 * Settings are kept per device in SharedPreferences named after the GATT device address, so
 * loadState and saveState do nothing until gatt is set. saveState also expects the sound and
 * volume maps that loadState builds. The nested enums convert settings between values and the
 * strings stored in preferences or used as labels.
 */
package com.pelbenex.traincontroller

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import java.util.ArrayDeque
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Queue
import java.util.logging.Logger

class Train {
    companion object {
        val INVALID_ID = -1
        val TRAIN_ID = "com.pelbenex.traincontroller.TRAIN_ID"

        val log = Logger.getLogger("Train")

        /**
         * Holds the same twelve pairs as chuffMapOn, whose values also match dynamicChuffArray.
         */
        val ChuffDefaults = mutableMapOf(
            1 to 1, 2 to 6, 3 to 9, 4 to 13, 5 to 15,
            6 to 17, 7 to 20, 8 to 23, 9 to 25, 10 to 26,
            11 to 27, 12 to 28)
    }

    var commandQueue: Queue<TrainCommand> = ArrayDeque()
    var skin = Skin.Retro
    var trainManager: TrainManager? = null

    // -- automatically set --------------------

    var autoConnect = true
    var connecting = false
    var disconnecting = false
    /**
     * Cleared by disconnected() unless the user asked for the disconnect. isAvailable reads it
     * only while userRequestedDisconnect is false.
     */
    var available = false
    var discovering = false
    /**
     * While true, isAvailable reports true and disconnected() leaves available untouched.
     */
    var userRequestedDisconnect = false

    // -- basic settings -----------------------

    var ID = 0
    /**
     * loadState keeps the current value when no name was saved for the device.
     */
    var name: String? = null
    var firmwareVersion = 0f
    var oldFirmware = false
    var powered = false
    var light = false
    var directionSwap = false
    var bell = false
    /**
     * Persisted as its Speeds.toString label, not as its toValue number.
     */
    var topSpeed = Speeds.Freight
    /**
     * getNextSpeed treats 0 as the fastest rate, Acceleration.Max. Any other value gives a slower
     * rate the higher it is, falling to Acceleration.Min at 255.
     */
    var acceleration = 0
    var deceleration = 0
    var firstSpeedStep = 1
    /**
     * Backs startVoltage and updatePeriod. While it is null, their getters return fixed defaults.
     */
    var tuning: TrainTuning? = null
    /**
     * Keyed ACC1 to ACC4 after loadState. Values are nullable, and getLightByType skips null
     * values.
     */
    var lights: MutableMap<String, TrainLight?>? = null
    var directionalLighting = true

    // -- app settings -------------------------

    var tuningEnabled = false
    var throttleSoundsEnabled = true
    var setSpeedOnConnect = false
    var doneCallbackConnected = false
    var lastScanTime: Long = 0
    var lastNotifyTime: Long = 0

    // -- sounds -------------------------------

    // stored direction is inverted when the direction swap is on
    var forward: Boolean = true
        get() {
            // The field holds the value XORed with directionSwap. With the swap on, setting true
            // stores false and reading gives true again. Changing directionSwap after a set flips
            // what the getter reports, because the stored value stays the same.
            return if (directionSwap) {
                !field
            }
            else {
                field
            }
        }
        set(value) {
            field = if (directionSwap) {
                !value
            }
            else {
                value
            }
        }

    /**
     * Chooses the map getSound reads and which scheme's loops shutdown always stops.
     */
    var soundScheme = Sounds.Scheme.Diesel
    var soundSchemeChanged = false
    var dieselMap: MutableMap<String,String>? = null
    var steamMap: MutableMap<String,String>? = null
    var volumeMap: MutableMap<String, Int>? = null
    var chuffSync = false
    /**
     * Twenty-eight steps, 1 to 28. The dynamic list has twelve.
     */
    var staticChuffArray: MutableList<Int> = (1..28).toMutableList()
    var dynamicChuffArray: MutableList<Int> = mutableListOf(1, 6, 9, 13, 15, 17, 20, 23, 25, 26, 27, 28)
    var chuffArray: MutableList<Int> = staticChuffArray
        get() {
            // Chosen by chuffSync alone each time the property is read.
            return if (chuffSync) {
                dynamicChuffArray
            } else {
                staticChuffArray
            }
        }
        set(value) {
            field = value
        }
    /**
     * Twelve entries, used while chuffSync is on.
     */
    var chuffMapOn: MutableMap<Int,Int> = mutableMapOf(
        1 to 1, 2 to 6, 3 to 9, 4 to 13, 5 to 15,
        6 to 17, 7 to 20, 8 to 23, 9 to 25, 10 to 26,
        11 to 27, 12 to 28)
    /**
     * Identity entries for keys 1 to 27, used while chuffSync is off.
     */
    var chuffMapOff: MutableMap<Int,Int> = mutableMapOf(
        1 to 1, 2 to 2, 3 to 3, 4 to 4, 5 to 5,
        6 to 6, 7 to 7, 8 to 8, 9 to 9, 10 to 10,
        11 to 11, 12 to 12, 13 to 13, 14 to 14, 15 to 15,
        16 to 16, 17 to 17, 18 to 18, 19 to 19, 20 to 20,
        21 to 21, 22 to 22, 23 to 23, 24 to 24, 25 to 25,
        26 to 26, 27 to 27)
    var chuffMap: MutableMap<Int,Int> = chuffMapOff
        get() {
            // Like chuffArray, the choice follows chuffSync on every read.
            return if (chuffSync) {
                chuffMapOn
            } else {
                chuffMapOff
            }
        }
        set(value) {
            field = value
        }

    // -- comm info ----------------------------

    var device: BluetoothDevice? = null
    /**
     * A non-null value is all isConnected checks. It also names the preferences file, so loadState
     * and saveState need it.
     */
    var gatt: BluetoothGatt? = null
    var charsMap: MutableMap<String, BluetoothGattCharacteristic>? = null

    /**
     * Both speeds are percentages. getNextSpeed keeps currentSpeed between 0 and 100.
     */
    var currentSpeed: Float = 0.0f
    var targetSpeed: Float = 0.0f
    /**
     * Time in milliseconds of the previous getNextSpeed call. 0 marks that there has been no call
     * yet.
     */
    private var lastTime: Long = 0
    /**
     * Starts at Integer.MAX_VALUE, outside the 0 to 100 range that getNextSpeed returns.
     */
    var lastSpeed: Int = Integer.MAX_VALUE

    // enums --------------------------------

    enum class Speeds private constructor() {
        Unknown,
        Switcher,
        Freight,
        Passenger,
        FullSpeed;

        companion object {
            /**
             * Text that matches none of the four numbers gives Unknown.
             */
            fun fromValue(value: String): Speeds {
                var result = Unknown

                when (value) {
                    "25" -> result = Switcher
                    "60" -> result = Freight
                    "80" -> result = Passenger
                    "100" -> result = FullSpeed
                }

                return result
            }

            /**
             * Unknown gives null.
             */
            fun toValue(speed: Speeds): String? {
                var result: String? = null

                when (speed) {
                    Train.Speeds.Switcher -> result = "25"
                    Train.Speeds.Freight -> result = "60"
                    Train.Speeds.Passenger -> result = "80"
                    Train.Speeds.FullSpeed -> result = "100"
                    else -> {}
                }

                return result
            }

            /**
             * Reverses toString. An unmatched label gives Unknown, and loadState would store that.
             */
            fun fromString(value: String): Speeds {
                var result = Unknown

                when (value) {
                    "Switcher (25 mph)" -> result = Switcher
                    "Freight (60 mph)" -> result = Freight
                    "Passenger (80 mph)" -> result = Passenger
                    "Full Speed (100 mph)" -> result = FullSpeed
                }

                return result
            }

            fun toString(speed: Speeds): String? {
                var result: String? = null

                when (speed) {
                    Train.Speeds.Switcher -> result = "Switcher (25 mph)"
                    Train.Speeds.Freight -> result = "Freight (60 mph)"
                    Train.Speeds.Passenger -> result = "Passenger (80 mph)"
                    Train.Speeds.FullSpeed -> result = "Full Speed (100 mph)"
                    else -> {}
                }

                return result
            }

            /**
             * Unknown, like FullSpeed, falls through to 100.
             */
            fun toNumber(speed: Speeds): Int {
                var result = 100

                when (speed) {
                    Train.Speeds.Switcher -> result = 13
                    Train.Speeds.Freight -> result = 36
                    Train.Speeds.Passenger -> result = 52
                    Train.Speeds.FullSpeed -> result = 100
                    else -> {}
                }

                return result
            }
        }
    }

    enum class Skin {
        Unknown,
        Classic,
        Retro,
        Steel;

        companion object {
            /**
             * Numeric codes. loadState and saveState use the name forms from fromString and
             * toString instead.
             */
            fun fromValue(value: String): Skin {
                var result = Unknown

                when (value) {
                    "0" -> result = Classic
                    "1" -> result = Retro
                    "2" -> result = Steel
                }

                return result
            }

            /**
             * Unknown gives null.
             */
            fun toValue(skin: Skin): String? {
                var result: String? = null

                when (skin) {
                    Train.Skin.Classic -> result = "0"
                    Train.Skin.Retro -> result = "1"
                    Train.Skin.Steel -> result = "2"
                    else -> {}
                }

                return result
            }

            fun toString(skin: Skin): String? {
                var result: String? = null

                when (skin) {
                    Train.Skin.Classic -> result = "Classic"
                    Train.Skin.Retro -> result = "Retro"
                    Train.Skin.Steel -> result = "Steel"
                    else -> {}
                }

                return result
            }

            /**
             * An unmatched name gives Unknown.
             */
            fun fromString(name: String): Skin {
                var result = Unknown

                when (name) {
                    "Classic" -> result = Classic
                    "Retro" -> result = Retro
                    "Steel" -> result = Steel
                }

                return result
            }
        }
    }

    enum class StartVoltage {
        Unknown;

        companion object {
            /**
             * Only 6 and 12 have codes, "1" and "2". Every other voltage, including invalid ones,
             * gives "0".
             */
            fun toValue(startVoltage: Int):String {
                var result = "0"

                if (startVoltage == 6) {
                    result = "1"
                }
                else if (startVoltage == 12) {
                    result = "2"
                }

                return result
            }

            /**
             * Reverses toValue. Any text other than "1" or "2" gives 0.
             */
            fun fromValue(value: String): Int {
                var result = 0

                if (value == "0") {
                    result =  0
                }
                else if (value == "1") {
                    result = 6
                }
                else if (value == "2") {
                    result = 12
                }

                return result
            }

            /**
             * The labels treat the int as tenths of a volt, so 6 shows as "0.6v". Values other
             * than 0, 6 and 12 give null.
             */
            fun toString(startVoltage: Int): String? {
                var result: String? = null

                if (startVoltage == 0) {
                    result = "0v"
                }
                else if (startVoltage == 6) {
                    result = "0.6v"
                }
                else if (startVoltage == 12) {
                    result = "1.2v"
                }

                return result
            }
        }
    }

    enum class UpdatePeriod {
        Unknown;

        companion object {
            fun toValue(updatePeriod: Int): String {
                return updatePeriod.toString()
            }
            fun fromValue(value: String): Int {
                // Integer.parseInt throws NumberFormatException on text that is not a whole
                // number.
                return Integer.parseInt(value)
            }
            fun toString(updatePeriod: Int): String {
                return updatePeriod.toString() + " ms"
            }
        }
    }

    enum class Differential {
        Unknown;

        companion object {
            fun toValue(differential: Float): String {
                // An exact float comparison. Only 0.235f maps to "235", and every other value
                // becomes "0".
                return if (differential == 0.235f) { "235" } else { "0" }
            }
            fun fromValue(value: String): Float {
                return if (value == "235") { 0.235f } else { 0f }
            }
            fun toString(differential: Float): String {
                return if (differential == 0.235f) { ".235" } else { "0" }
            }
        }
    }

    /**
     * getNextSpeed uses Min, Mid and Max as rates in percent per second. Step and Default are not
     * read in this class.
     */
    enum class Acceleration constructor(val value: Float) {
        Min(1.0f),
        Mid(100.0f),
        Max(200.0f),
        Step(0.1f),
        Default(0.1f);
    }

    enum class Deceleration constructor(val value: Float) {
        Min(1.0f),
        Mid(100.0f),
        Max(200.0f),
        Step(0.1f),
        Default(0.1f);
    }

    // helpers ------------------------------

    var startVoltage: Int
        get() {
            // Falls back to 12 while tuning is null.
            return if (tuning != null) {
                tuning!!.start_volts.toInt()

            } else {
                12
            }
        }
        set(voltage: Int) {
            // The set is dropped while tuning is null. toByte keeps the low 8 bits, so values
            // above 127 read back as negative numbers.
            if (tuning != null) {
                tuning!!.start_volts = voltage.toByte()
            }
        }

    var updatePeriod: Int
        get() {
            // Falls back to 20 ms while tuning is null.
            return if (tuning != null) {
                tuning!!.update_period_ms.toInt()

            } else {
                20
            }
        }
        set(period: Int) {
            // Unlike startVoltage, this setter needs tuning to be non-null, otherwise the !!
            // throws. A period of 200 is stored as the byte -56, and the getter then returns -56.
            tuning!!.update_period_ms = period.toByte()
        }

    val targetSpeedPercent: Int
        get() {
            // Truncates toward zero, so 42.9 gives 42.
            return targetSpeed.toInt()
        }

    val isAvailable: Boolean get() {
        if (userRequestedDisconnect) {
            return true
        }
        else {
            return available
        }
    }
    val isConnected: Boolean get() {
        return null != gatt
    }

    /**
     * Marks the train unavailable only when the user did not ask for the disconnect.
     */
    fun disconnected()
    {
        if (!userRequestedDisconnect) {
            available = false
        }
    }

    @JvmOverloads
    fun setTargetSpeed(speedPercentage: Int, now: Boolean = false) {
        // Without now, the new target is reached gradually through getNextSpeed calls. With now,
        // currentSpeed jumps to it at once.
        targetSpeed = speedPercentage.toFloat()
        if (now) {
            currentSpeed = targetSpeed
        }
    }

    /**
     * Each call advances currentSpeed by rate times seconds elapsed, then clamps it to the target
     * and to 0 to 100. Callers must keep calling to finish a ramp.
     */
    fun getNextSpeed(): Int {
        val currentTime = System.currentTimeMillis()
        var a = 0.0f

        // On the first call the elapsed time is 0, so the speed does not move.
        if (lastTime == 0L) {
            lastTime = currentTime
        }

        // Equal speeds take the deceleration branch. The clamp below then holds them at the
        // target.
        if (targetSpeed > currentSpeed) {
            if (acceleration == 0) {
                a = Acceleration.Max.value
            } else {
                // Example: acceleration 128 gives (255 - 128) / 255 * 99 + 1 = about 50.3 percent
                // per second.
                a = (255.0f - acceleration) / 255 * (Acceleration.Mid.value - Acceleration.Min.value) + Acceleration.Min.value
            }
        }
        else {
            if (deceleration == 0) {
                a = Deceleration.Max.value
            }
            else {
                a = (255.0f - deceleration) / 255 * (Deceleration.Mid.value - Deceleration.Min.value) + Deceleration.Min.value
            }

            // make it negative for decelerating
            a = -a
        }

        // Continuing the example: 200 ms after the last call, speed rises from 0 by 0.2 * 50.3 =
        // about 10.06.
        var newSpeed = currentSpeed + (currentTime - lastTime) / 1000.0f * a

        // truncate at zero
        if (newSpeed < 0) {
            newSpeed = 0.0f
        }

        // The ramp stops exactly at the target instead of overshooting it within one step.
        if (a > 0 && newSpeed > targetSpeed) {
            newSpeed = targetSpeed
        }
        else if (a < 0 && newSpeed < targetSpeed) {
            newSpeed = targetSpeed
        }

        // truncate at 100
        if (newSpeed > 100.0f) {
            newSpeed = 100.0f
        }

        currentSpeed = newSpeed
        lastTime = currentTime

        // Truncated, so 10.06 returns 10 while currentSpeed keeps the fraction.
        return newSpeed.toInt()
    }

    /**
     * Scans every light and keeps the last one whose type matches, in map order. Returns null if
     * lights is null or nothing matches.
     */
    fun getLightByType(type: String): TrainLight? {
        var result: TrainLight? = null

        if (lights != null) {
            for ((key, value) in lights!!) {
                if (type == value?.type) {
                    result = value
                }
            }
        }

        return result
    }

    fun startup() {
        // Sends speed 0 only when the setting is on and a trainManager is set.
        if (setSpeedOnConnect) {
            if (trainManager != null) {
                trainManager!!.setSpeed(this, 0)
            }
        }
    }

    @JvmOverloads
    fun shutdown(andStop: Boolean = false, allSounds: Boolean = false) {
        // stop the sound loops
        if (soundScheme == Sounds.Scheme.Diesel) {
            Sounds.stopSound(Sounds.get(Sounds.Scheme.Steam, Sounds.Theme.ambientLoop))
            Sounds.stopSound(Sounds.get(Sounds.Scheme.Steam, Sounds.Theme.throttleLoop))

            if (allSounds) {
                Sounds.stopSound(Sounds.get(Sounds.Scheme.Diesel, Sounds.Theme.ambientLoop))
                Sounds.stopSound(Sounds.get(Sounds.Scheme.Diesel, Sounds.Theme.throttleLoop))
            }
        } else {
            Sounds.stopSound(Sounds.get(Sounds.Scheme.Diesel, Sounds.Theme.ambientLoop))
            Sounds.stopSound(Sounds.get(Sounds.Scheme.Diesel, Sounds.Theme.throttleLoop))

            if (allSounds) {
                Sounds.stopSound(Sounds.get(Sounds.Scheme.Steam, Sounds.Theme.ambientLoop))
                Sounds.stopSound(Sounds.get(Sounds.Scheme.Steam, Sounds.Theme.throttleLoop))
            }
        }

        // stop the sequencers
        Sounds.sequencerStop(Sounds.Scheme.Diesel)
        Sounds.sequencerStop(Sounds.Scheme.Steam)

        if (andStop) {
            if (trainManager != null) {
                trainManager!!.setSpeed(this, 0)
            }
        }
    }
    /**
     * Bell and whistle themes resolve through the train's chosen sound name. whistleLong puts "
     * Long " in place of every space, so "Horn 3" becomes "Horn Long 3". A key missing from the
     * map throws at the !!. Any other theme goes straight to Sounds.get. A scheme that is neither
     * Diesel nor Steam returns null.
     */
    fun getSound(which: String): String? {
        var result: String? = null

        if (soundScheme == Sounds.Scheme.Diesel) {
            if (which == Sounds.Theme.bell) {
                val name = getSound(soundScheme, Sounds.DieselKeys.Bell.name)
                result = Sounds.get(soundScheme, name!!)
            }
            else if (which == Sounds.Theme.whistleShort) {
                // Diesel has no whistle key, so both whistle themes use the chosen horn sound.
                val name = getSound(soundScheme, Sounds.DieselKeys.Horn.name)
                result = Sounds.get(soundScheme, name!!)
            }
            else if (which == Sounds.Theme.whistleLong) {
                var name = getSound(soundScheme, Sounds.DieselKeys.Horn.name)

                name = if (name != null) {
                    name.replace(" ", " Long ")
                } else {
                    null
                }

                result = Sounds.get(soundScheme, name!!)
            }
            else {
                result = Sounds.get(soundScheme, which)
            }
        }
        else if (soundScheme == Sounds.Scheme.Steam) {
            if (which == Sounds.Theme.bell) {
                val name = getSound(soundScheme, Sounds.SteamKeys.Bell.name)
                result = Sounds.get(soundScheme, name!!)
            }
            else if (which == Sounds.Theme.whistleShort) {
                val name = getSound(soundScheme, Sounds.SteamKeys.Whistle.name)
                result = Sounds.get(soundScheme, name!!)
            }
            else if (which == Sounds.Theme.whistleLong) {
                var name = getSound(soundScheme, Sounds.SteamKeys.Whistle.name)

                name = if (name != null) {
                    name.replace(" ", " Long ")
                } else {
                    null
                }

                result = Sounds.get(soundScheme, name!!)
            }
            else {
                result = Sounds.get(soundScheme, which)
            }
        }

        return result
    }
    /**
     * Every scheme other than Diesel reads steamMap. The maps must have been built by loadState,
     * or the !! throws.
     */
    fun getSound(scheme: Sounds.Scheme, key: String): String? {
        val result: String?

        if (scheme == Sounds.Scheme.Diesel) {
            result = dieselMap!![key]
        }
        else {
            result = steamMap!![key]
        }

        return result
    }
    /**
     * Same map choice and precondition as getSound.
     */
    fun setSound(scheme: Sounds.Scheme, key: String, value: String) {
        if (scheme == Sounds.Scheme.Diesel) {
            dieselMap!![key] = value
        }
        else {
            steamMap!![key] = value
        }
    }

    fun getSoundVolume(scheme: Sounds.Scheme, key: String): Int? {
        // Keys join the scheme name and the sound key with a dot, matching the keys loadState
        // fills.
        val newKey = String.format("%s.%s", scheme.name, key)

        return volumeMap!![newKey]
    }
    fun setSoundVolume(scheme: Sounds.Scheme, key: String, value: Int) {
        val newKey = String.format("%s.%s", scheme.name, key)

        // Only these two keys also change a running sequencer, scaled to 0 to 1. A volume of 40
        // gives 0.4. Other volumes are only stored.
        when (newKey) {
            "Steam.Chuff" -> Sounds.sequencerSetVolume(scheme, value.toDouble() / 100)
            "Diesel.Prime Mover" -> Sounds.sequencerSetVolume(scheme, value.toDouble() / 100)
        }

        volumeMap!![newKey] = value
    }

    /**
     * Does nothing until gatt is set, since the preferences file is named after the device
     * address. Each call replaces the light, sound and volume maps outright.
     */
    fun loadState(context: Context) {
        if (gatt != null) {
            // get the preferences
            val preferenceKey = "com.pelbenex.traincontroller." + gatt!!.device.address
            // The name includes the device address, so each train has its own settings.
            val settings = context.getSharedPreferences(preferenceKey, Context.MODE_PRIVATE)

            name = settings.getString("name", name)
            log.info("Saved skin: " + settings.getString("skin", "none"))
            // With no saved skin the default label is Classic, even though the field starts as
            // Retro. A label that does not match gives Unknown.
            skin = Skin.fromString(settings.getString("skin", Skin.toString(Skin.Classic)))
            // The !! throws if the stored scheme label is not recognized.
            soundScheme = Sounds.Scheme.fromString(settings.getString("soundScheme", Sounds.Scheme.toString(Sounds.Scheme.Steam)))!!

            chuffSync = settings.getBoolean("chuffSync", false)
            acceleration = settings.getInt("acceleration", 0)
            deceleration = settings.getInt("deceleration", 0)
            topSpeed = Train.Speeds.fromString(settings.getString("topSpeed", Train.Speeds.toString(Train.Speeds.Freight)))
            firstSpeedStep = settings.getInt("firstSpeedStep", 1)
            directionalLighting = settings.getBoolean("directionalLighting", true)
            directionSwap = settings.getBoolean("directionSwap", false)
            tuningEnabled = settings.getBoolean("tuningEnabled", false)
            throttleSoundsEnabled = settings.getBoolean("throttleSoundsEnabled", true)
            setSpeedOnConnect = settings.getBoolean("setSpeedOnConnect", false)
            // Set on Sounds rather than on this train, so the train loaded last decides it.
            Sounds.reverbEnabled = settings.getBoolean("reverbEnabled", true)

            val lightsSaved = settings.getBoolean("lightsSaved", false)

            // lightsSaved is written only by saveState when lights was non-null. Saved fields
            // override the defaults from TrainLight.getLight.
            if (lightsSaved) {
                lights = mutableMapOf()

                // i from 0 to 3 gives keys ACC1 to ACC4.
                for (i in 0..3) {
                    val key = String.format("ACC%d", i+1)
                    // The !! throws if getLight returns null for the key.
                    val light = TrainLight.getLight(key)!!

                    light.name = settings.getString(String.format("%s_name", key), light.name)
                    light.type = settings.getString(String.format("%s_type", key), light.type)
                    light.visible = settings.getBoolean(String.format("%s_visible", key), light.visible)
                    light.period = settings.getInt(String.format("%s_period", key), light.period)
                    light.value = settings.getInt(String.format("%s_value", key), light.value)
                    light.holdover = settings.getInt(String.format("%s_holdover", key), light.holdover)

                    lights!![key] = light
                }
            }
            else {
                // Default lights keep insertion order, ACC1 to ACC4. These entries may be null.
                lights = LinkedHashMap()
                lights!!["ACC1"] = TrainLight.getLight("ACC1")
                lights!!["ACC2"] = TrainLight.getLight("ACC2")
                lights!!["ACC3"] = TrainLight.getLight("ACC3")
                lights!!["ACC4"] = TrainLight.getLight("ACC4")
            }

            // get sound settings
            dieselMap = HashMap()
            steamMap = HashMap()

            val dieselKeys = Sounds.DieselKeys.asList()
            for (key in dieselKeys) {
                val newKey = String.format("%s.%s", Sounds.Scheme.Diesel.name, key)
                // Default names are the key plus an index: 3 for Horn, 1 for the others, so for
                // example "Horn 3".
                val index = if (key == Sounds.DieselKeys.Horn.toString()) 3 else 1

                // getString returns the non-null default when nothing is saved under the key.
                dieselMap!![key] = settings.getString(newKey, key + " " + index)!!
            }

            val steamKeys = Sounds.SteamKeys.asList()
            for (key in steamKeys) {
                val newKey = String.format("%s.%s", Sounds.Scheme.Steam.name, key)
                val index = if (key == Sounds.SteamKeys.Whistle.toString()) 3 else 1

                steamMap!![key] = settings.getString(newKey, key + " " + index)!!
            }

            // get volume settings
            volumeMap = HashMap()

            for (key in dieselKeys) {
                val newKey = String.format("%s.%s", Sounds.Scheme.Diesel.name, key)
                val saveKey = String.format("%s.Volume", newKey)
                // Default volumes are 75 for Prime_Mover and 100 for the other diesel keys.
                val defVolume = if (key == Sounds.DieselKeys.Prime_Mover.toString()) 75 else 100

                volumeMap!![newKey] = settings.getInt(saveKey, defVolume)
            }
            for (key in steamKeys) {
                val newKey = String.format("%s.%s", Sounds.Scheme.Steam.name, key)
                val saveKey = String.format("%s.Volume", newKey)
                // Chuff defaults to 40, the other steam keys to 100.
                val defVolume = if (key == Sounds.SteamKeys.Chuff.toString()) 40 else 100

                volumeMap!![newKey] = settings.getInt(saveKey, defVolume)
            }
        }
    }

    fun saveState(context: Context) {
        // Writes the same keys loadState reads. It needs loadState to have run first, because the
        // sound and volume maps are dereferenced with !!.
        if (gatt != null) {
            // get the preferences
            val preferenceKey = "com.pelbenex.traincontroller." + gatt!!.device.address
            val settings = context.getSharedPreferences(preferenceKey, Context.MODE_PRIVATE)
            val editor = settings.edit()

            editor.putString("name", name)
            editor.putString("skin", Skin.toString(skin))
            editor.putString("soundScheme", Sounds.Scheme.toString(soundScheme))

            editor.putBoolean("chuffSync", chuffSync)
            editor.putInt("acceleration", acceleration)
            editor.putInt("deceleration", deceleration)
            // For Unknown, toString gives null. SharedPreferences treats putString with null as a
            // removal, so the next loadState falls back to Freight. The skin behaves the same way,
            // falling back to Classic.
            editor.putString("topSpeed", Train.Speeds.toString(topSpeed))
            editor.putInt("firstSpeedStep", firstSpeedStep)
            editor.putBoolean("directionalLighting", directionalLighting)
            editor.putBoolean("directionSwap", directionSwap)
            editor.putBoolean("tuningEnabled", tuningEnabled)
            editor.putBoolean("throttleSoundsEnabled", throttleSoundsEnabled)
            editor.putBoolean("setSpeedOnConnect", setSpeedOnConnect)
            editor.putBoolean("reverbEnabled", Sounds.reverbEnabled)

            if (lights != null) {
                for ((key, light) in lights!!) {
                    // A null light entry throws here.
                    editor.putString(String.format("%s_name", key), light!!.name)
                    editor.putString(String.format("%s_type", key), light.type)
                    editor.putBoolean(String.format("%s_visible", key), light.visible)
                    editor.putInt(String.format("%s_period", key), light.period)
                    editor.putInt(String.format("%s_value", key), light.value)
                    editor.putInt(String.format("%s_holdover", key), light.holdover)
                }

                // Set only when lights is non-null, so loadState rebuilds default lights
                // otherwise.
                editor.putBoolean("lightsSaved", true)
            }

            // save sound settings
            val dieselKeys = Sounds.DieselKeys.asList()
            val steamKeys = Sounds.SteamKeys.asList()
            for (key in dieselKeys) {
                val newKey = String.format("%s.%s", Sounds.Scheme.Diesel.name, key)

                editor.putString(newKey, dieselMap!![key])
            }

            for (key in steamKeys) {
                val newKey = String.format("%s.%s", Sounds.Scheme.Steam.name, key)

                editor.putString(newKey, steamMap!![key])
            }

            // save volume settings
            for (key in dieselKeys) {
                val newKey = String.format("%s.%s", Sounds.Scheme.Diesel.name, key)
                val saveKey = String.format("%s.Volume", newKey)
                // Throws if any scheme key has no volume, which cannot happen once loadState has
                // filled the map.
                editor.putInt(saveKey, volumeMap!![newKey]!!)
            }
            for (key in steamKeys) {
                val newKey = String.format("%s.%s", Sounds.Scheme.Steam.name, key)
                val saveKey = String.format("%s.Volume", newKey)
                editor.putInt(saveKey, volumeMap!![newKey]!!)
            }

            // commit writes synchronously on the calling thread.
            editor.commit()
        }
    }
}
