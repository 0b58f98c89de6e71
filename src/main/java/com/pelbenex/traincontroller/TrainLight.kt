/*
 * Drives one accessory port of a train as a light, turning its on/off switch, period and type into
 * a value that is passed to the manager on every assignment. The types work through timers. Flash
 * and both ditch lights toggle between Max and Min every period, Switch drops from Max to Min once
 * after one period, and On/Off uses the period itself as the value. The two ditch lights are
 * paired through a shared map of four port lights. Switching Ditch1 on starts Ditch2 in the
 * opposite phase. Switching Ditch1 off keeps both flashing for Ditch2's holdover, and then a timer
 * stops them.
 */
package com.pelbenex.traincontroller

import java.util.Timer
import java.util.TimerTask
import java.util.logging.Logger

class TrainLight(val port:String, var name:String, initialType:String) {

    /**
     * Runs the flash or switch task. It is replaced on each turnOn, because a Timer cannot
     * schedule again once it has been cancelled.
     */
    private var mTimer:Timer? = null
    private var mHoldoverTimer:Timer? = null
    private var inHoldover = false
    var mState = false
    var manager:TrainManager? = null
    var train:Train? = null

    var visible:Boolean = false
        get() = if (port == "ACC1") true else field
        set(value) {
            field = value
            if (!value) {
                onoff = false
            }
        }

    /**
     * Each assignment runs turnOn or turnOff, even when the value does not change.
     */
    var onoff:Boolean = false
        set(value) {
            field = value
            if (value)
                turnOn()
            else
                turnOff()
        }

    var value = OnOff.Default.number
        /**
         * Every assignment sends the value, including assignments made by timer tasks on their own
         * timer threads.
         */
        set (value) {
            field = value
            sendValue()
        }

    var period = Flash.Default.number
        set (value) {
            field = value
            // Ditch2 is left alone here, because Ditch1's turnOn copies its period into Ditch2 and
            // switches it on. A running timer is restarted by switching off and then on, so the
            // new period takes effect.
            if (type != "Ditch2") {
                if (type == "On/Off") {
                    onoff = true
                } else {
                    if (mTimer != null) {
                        onoff = false
                        onoff = true
                    }
                }
            }
        }

    var holdover = Ditch2.Default.number
    var type = initialType
    var enabled:Boolean = true

    fun turnOn() {
        if (onoff) {
            // Timer delays are in milliseconds. With Flash's default of 1000, the value toggles
            // each second, so a full blink takes two seconds.
            val rate = period.toLong()
            if (mTimer != null) {
                mTimer?.cancel()
                mTimer = null
            }
            if (mTimer == null) {
                mTimer = Timer()
            }
            when (type) {
                "On/Off" -> {
                    value = period
                }
                "Switch" -> {
                    value = OnOff.Max.number
                    mTimer?.schedule(SwitchTimer(), rate)
                }
                "Flash" -> {
                    value = OnOff.Max.number
                    mTimer?.schedule(FlashTimer(), 0, rate)
                }
                "Ditch1" -> {
                    value = OnOff.Max.number
                    mTimer?.schedule(FlashTimer(), 0, rate)
                    // Cancels any holdover still pending, so the lights are not stopped shortly
                    // after being restarted.
                    mHoldoverTimer?.cancel()
                    mHoldoverTimer = null
                    inHoldover = false
                    val ditch2 = getLightByType("Ditch2")
                    ditch2?.period = period
                    ditch2?.onoff = true
                }
                "Ditch2" -> {
                    // Starts at Min while Ditch1 starts at Max, so the pair alternates.
                    value = OnOff.Min.number
                    mTimer?.schedule(FlashTimer(), 0, rate)
                }
                else -> mTimer = null
            }
        }
    }

    fun turnOff() {
        // For Ditch1, the first off only starts the holdover. While inHoldover is true, a further
        // off takes the else branch and stops the timer. With Ditch2's default holdover of 5000,
        // the lights keep flashing for five seconds.
        if ((type == "Ditch1") && !inHoldover) {
            val ditch2 = getLightByType("Ditch2")
            if (ditch2 != null) {
                val holdTimeout = ditch2.holdover.toLong()
                inHoldover = true
                mHoldoverTimer?.cancel()
                mHoldoverTimer = null
                mHoldoverTimer = Timer()
                mHoldoverTimer?.schedule(HoldoverTimer(), holdTimeout)
            }
        } else {

            mTimer?.cancel()
            mTimer = null
            // When off, the ditch lights rest at Max and all other types rest at Min.
            if (type == "Ditch1" || type == "Ditch2")
                value = OnOff.Max.number
            else
                value = OnOff.Min.number
        }
    }

    fun getLightByType(type:String) : TrainLight? {
        var retVal: TrainLight? = null
        // Searches the shared companion map, not the train's own lights, and returns the first
        // light of that type in insertion order. It returns null when train or its lights is null.
        if (train != null) {
            if (train!!.lights != null) {
                for (acc in lights.values) {
                    if (acc.type == type) {
                        retVal = acc
                        break
                    }
                }
            }
        }
        return retVal
    }

    inner class HoldoverTimer(): TimerTask() {
        override fun run() {
            val ditch1 = getLightByType("Ditch1")
            ditch1?.onoff = false
            val ditch2 = getLightByType("Ditch2")
            ditch2?.onoff = false
            inHoldover = false
        }
    }

    inner class FlashTimer(): TimerTask() {
        override fun run() {
            if (value == OnOff.Max.number) {
                value = OnOff.Min.number
            } else {
                value = OnOff.Max.number
            }
        }
    }

    inner class SwitchTimer(): TimerTask() {
        override fun run() {
            if (value == OnOff.Max.number) {
                value = OnOff.Min.number
            }
        }
    }


    /**
     * Only ports ACC1 to ACC4 send anything. train must be set whenever manager is, because it is
     * forced non-null here.
     */
    fun sendValue() {
        log.info("Setting $port to $value")
        when (port) {
            "ACC1" -> manager?.setAccessory1(train!!, value)
            "ACC2" -> manager?.setAccessory2(train!!, value)
            "ACC3" -> manager?.setAccessory3(train!!, value)
            "ACC4" -> manager?.setAccessory4(train!!, value)
        }
    }

    enum class OnOff(val number: Int ) {
        /**
         * Default and Max are both 254, so a light starts at full value.
         */
        Min( 0 ), Default( 254 ), Max( 254 );
    }
    enum class Flash(val number: Int ) {
        Min( 500 ), Default( 1000 ), Max( 1250 );
    }
    enum class Switch(val number: Int ) {
        Min( 100 ), Default( 200 ), Max( 2500 );
    }
    enum class Ditch1(val number: Int ) {
        Min( 250 ), Default( 1000 ), Max( 2500 );
    }
    enum class Ditch2(val number: Int ) {
        Min( 0 ), Default( 5000 ), Max( 10000 );
    }

    companion object {
        val log = Logger.getLogger("TrainLight")

        /**
         * One map is shared by every instance, and the lights built here have no train or manager
         * until these are assigned.
         */
        var lights:MutableMap<String, TrainLight> = mutableMapOf<String, TrainLight>(
                "ACC1" to TrainLight("ACC1","Front",  "On/Off"),
                "ACC2" to TrainLight("ACC2", "Rear", "On/Off"),
                "ACC3" to TrainLight("ACC3", "Ditch 1", "Ditch1"),
                "ACC4" to TrainLight("ACC4", "Ditch 2", "Ditch2")
        )

        fun getLight(port:String) : TrainLight? {
            return lights[port]
        }

        // A copy of the four port lights; the JVM name keeps it apart from the getter of lights.
        @JvmName("copyLights")
        fun getLights() : MutableMap<String, TrainLight?> {
            // The entries are the same TrainLight objects, so changing a light through the copy
            // changes the shared one.
            return LinkedHashMap<String, TrainLight?>(lights)
        }


    }



}
