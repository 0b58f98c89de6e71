/*
 * Turns sound names into asset paths and sends every sound command as a local broadcast to
 * SoundService. The Diesel and Steam theme classes hold the paths as constants. The key enums and
 * their countOf build per-scheme maps of numbered choices such as "Bell 2" on first use. get
 * strips the spaces from a choice or Theme key and reads the matching constant by reflection. The
 * play, stop, config, queue and sequencer methods each build one Intent from a SoundService action
 * and fixed extra keys; the shared context must be set before any of them runs.
 */
package com.pelbenex.traincontroller

import android.content.Context
import android.content.Intent
import android.support.v4.content.LocalBroadcastManager
import android.util.Log

import java.io.Serializable

// Sound Themes for Train Controller.  Sound path constants are declared in the theme classes below.
// The 'get' method looks up the correct constant based on scheme and name.
//
// Note: we allow 'name' to contain a space.  For the 'get' method, the space is
// removed in order to access the correct field.
//
// To add a new sound effect:
//    1.  Add a new file in the sounds section.
//    2.  Add a new theme (or modify existing themes) with the filename
//    3.  Add a new Key (Diesel/Steam) for the new theme
//    4.  Update the 'countOf' method in each scheme to return the new count, if any

object Sounds {

    /**
     * Each constant pairs with a display name ("Diesel", "Steam") and a value string ("0", "1").
     * The from-functions match exactly, case included, and return null for anything else, so
     * callers choose their own fallback.
     */
    enum class Scheme {
        Diesel,
        Steam;

        companion object {

            fun toString(scheme: Scheme): String {
                return when(scheme) {
                    Diesel -> "Diesel"
                    Steam -> "Steam"
                }
            }

            fun fromString(scheme:String): Scheme? {
                return when(scheme) {
                    "Diesel" -> Diesel
                    "Steam" -> Steam
                    else -> null
                }
            }

            /**
             * fromValue undoes toValue and fromString undoes toString, so a round trip through
             * either pair gives back the same constant.
             */
            fun fromValue(scheme:String): Scheme? {
                return when(scheme) {
                    "0" -> Diesel
                    "1" -> Steam
                    else -> null
                }
            }

            fun toValue(scheme: Scheme): String {
                return when(scheme) {
                    Diesel -> "0"
                    Steam -> "1"
                }
            }
        }
    }

    /**
     * Built once by initMaps and then kept. Each maps a display key such as "Brake Squeal" to its
     * numbered choices. Because the map is linked, its keys stay in the order asList gives.
     */
    private var dieselMap: LinkedHashMap<String,ArrayList<String>>? = null
    private var steamMap: LinkedHashMap<String,ArrayList<String>>? = null

    private fun initDieselMap() {
        dieselMap = LinkedHashMap()
        DieselKeys.asList().forEach {
            val arrayList = ArrayList<String>()
            // countOf gives the number of variants, and i + 1 numbers them from 1, so a count of 4
            // yields "Brake Squeal 1" to "Brake Squeal 4". With spaces removed these become Diesel
            // field names such as BrakeSqueal4, which is how get resolves a chosen entry.
            for (i in 0..(DieselKeys.countOf(it) - 1)) {
                arrayList.add(String.format("%s %d", it, i + 1))
            }
            dieselMap!!.put(it, arrayList)
        }
    }

    private fun initSteamMap() {
        steamMap = LinkedHashMap()
        SteamKeys.asList().forEach {
            val arrayList = ArrayList<String>()
            // Same numbering as the diesel map: "Dynamo" with a count of 2 gives "Dynamo 1" and
            // "Dynamo 2", which get reads as Dynamo1 and Dynamo2.
            for (i in 0..(SteamKeys.countOf(it) - 1)) {
                arrayList.add(String.format("%s %d", it, i + 1))
            }
            steamMap!!.put(it, arrayList)
        }
    }

    /**
     * Each map is built only while still null, so calls after the first do no work.
     */
    private fun initMaps() {
        if (dieselMap == null)
            initDieselMap()
        if (steamMap == null)
            initSteamMap()
    }

    /**
     * Any scheme other than Diesel gives the steam map. The cached map itself is returned, not a
     * copy, so a caller that changes it changes what every later call sees; keysForScheme and
     * valuesForScheme copy into new lists instead.
     */
    fun getScheme(scheme: Scheme): LinkedHashMap<String,ArrayList<String>> {
        initMaps()
        return if (scheme == Scheme.Diesel)
                    dieselMap!!
               else
                    steamMap!!
    }

    /**
     * The scheme is named as Scheme.toString names it, "Diesel" or "Steam"; any other name gives
     * the diesel keys.
     */
    fun keysForScheme(scheme: String): ArrayList<String> {
        initMaps()
        return ArrayList(getScheme(Scheme.fromString(scheme) ?: Scheme.Diesel).keys)
    }

    /**
     * The choices of one key, e.g. "Bell 1", "Bell 2", "Bell 3"; none for a key the scheme lacks.
     */
    fun valuesForScheme(scheme: String, key: String): ArrayList<String> {
        initMaps()
        // A key the map lacks yields null, which orEmpty turns into an empty list. The copy keeps
        // callers from editing the cached choices.
        return ArrayList(getScheme(Scheme.fromString(scheme) ?: Scheme.Diesel)[key].orEmpty())
    }

    /**
     * Accepts either a map choice or a Theme key. "Horn 2" becomes "Horn2", which under Diesel
     * reads "sounds/panel/D3_HornShort2.mp3", and "WhistleShort" reaches an alias that points at
     * another constant. Returns null rather than throwing when nothing matches.
     */
    fun get(scheme: Scheme, which: String): String? {
        var s: String? = null
        try {
            // We use Java reflection to look up the constant for our name.
            val name = which.replace(" ", "")
            if (scheme == Scheme.Diesel) {
                // The companion's properties are read as static fields of the theme class, hence
                // get(null) with no instance. isAccessible is set because those fields are not
                // public.
                val field = Diesel::class.java.getDeclaredField(name)
                field.isAccessible = true
                s = field.get(null) as String
            } else {
                val field = Steam::class.java.getDeclaredField(name)
                field.isAccessible = true
                s = field.get(null) as String
            }
        } catch (e: Exception) {
            // An unknown name ends here, and so does a constant holding null, such as Diesel's
            // AmbientLoop, because the cast of null to String fails. Either way s stays null and
            // the failure is only logged at info level.
            Log.i("Sounds", "Exception: " + e)
        }
        return s
    }

    /**
     * Fixed paths outside the themes; get cannot reach them, since it only looks in Diesel and
     * Steam.
     */
    object Firmware {
        val done = "sounds/firmware/firmware_done.mp3"
        val fail = "sounds/firmware/firmware_fail.mp3"
        val loop = "sounds/firmware/firmware_loop_22.wav"
        val ambient = "sounds/firmware/firmware_loop_sfx.mp3"
    }

    object SFX {
        val beep = "sounds/sfx_beep.wav"
        val light = "sounds/sfx_light.wav"
        val radioButton = "sounds/sfx_radiobutton.wav"
        val direction = "sounds/change_direction.mp3"
    }

    /**
     * The companion field names are what get looks up. Each must equal a map choice or a Theme key
     * with its spaces taken out, or that choice resolves to null.
     */
    private class Diesel : Theme() {
        companion object {
            // Engine state changes
            internal val PowerOn = "sounds/diesel/PM_01_StartUp.wav"
            internal val PowerOff = "sounds/panel/Steam_PowerOff.mp3"

            // Engine loops (note: any/all can be set to null if they have no sound)
            internal val AmbientLoop = null
            /**
             * ThrottleLoop and PrimeMover1 name the same file, so the throttle key and the "Prime
             * Mover 1" choice play the same sound.
             */
            internal val ThrottleLoop = "sounds/diesel/PM_Stretch.wav"

            // Loops
            internal val PrimeMover1 = "sounds/diesel/PM_Stretch.wav"

            // Effects
            internal val Bell1 = "sounds/panel/D1_Bell1.mp3"
            internal val Bell2 = "sounds/panel/D1_Bell2.mp3"
            internal val Bell3 = "sounds/panel/D1_Bell3.mp3"
            internal val Horn1 = "sounds/panel/D3_HornShort1.mp3"
            internal val Horn2 = "sounds/panel/D3_HornShort2.mp3"
            internal val Horn3 = "sounds/panel/D3_HornShort3.mp3"
            /**
             * The long horns have no DieselKeys group, so no map choice names them. They are
             * reached through the WhistleLong alias, hasReverb, or a direct get("HornLong1").
             */
            internal val HornLong1 = "sounds/panel/D3_HornLong1.mp3"
            internal val HornLong2 = "sounds/panel/D3_HornLong2.mp3"
            internal val HornLong3 = "sounds/panel/D3_HornLong3.mp3"
            internal val RadiatorFan1 = "sounds/panel/D5_RadiatorFan1.mp3"
            internal val BrakeSqueal1 = "sounds/panel/D7_BrakeSqueal1.mp3"
            internal val BrakeSqueal2 = "sounds/panel/D7_BrakeSqueal2.mp3"
            internal val BrakeSqueal3 = "sounds/panel/D7_BrakeSqueal3.mp3"
            internal val BrakeSqueal4 = "sounds/panel/D7_BrakeSqueal4.mp3"
            internal val BrakeRelease1 = "sounds/panel/D8_BrakeRelease1.mp3"
            internal val CouplerClank1 = "sounds/panel/D9_CouplerClank1.mp3"
            internal val CouplerClank2 = "sounds/panel/D9_CouplerClank2.mp3"

            // Short Names
            internal val Bell = Bell1
            /**
             * Aliases for Theme's short-name keys copy the referenced constant, so for diesel
             * get("WhistleShort") returns the Horn3 path.
             */
            internal val WhistleShort = Horn3
            internal val WhistleLong = HornLong3
        }
    }

    /**
     * Same layout as Diesel, holding the groups SteamKeys lists: "Chuff 1" resolves to Chuff1 and
     * "Steam Release 1" to SteamRelease1.
     */
    private class Steam : Theme() {
        companion object {
            // Engine state changes
            internal val PowerOn = "sounds/panel/Steam_PowerOn.mp3"
            internal val PowerOff = "sounds/panel/Steam_PowerOff.mp3"

            // Engine loops (note: any/all can be set to null if they have no sound)
            internal val AmbientLoop = "sounds/steam/STM_01_steam_loop.wav"
            /**
             * ThrottleLoop and Chuff1 name the same file.
             */
            internal val ThrottleLoop = "sounds/steam/Chuff_06.wav"

            // Loops
            internal val Chuff1 = "sounds/steam/Chuff_06.wav"

            // Effects
            val Bell1 = "sounds/panel/S1_Bell1.mp3"
            internal val Bell2 = "sounds/panel/S1_Bell2.mp3"
            internal val Bell3 = "sounds/panel/S1_Bell3.mp3"
            internal val Whistle1 = "sounds/panel/S3_WhistleShort1.mp3"
            internal val Whistle2 = "sounds/panel/S3_WhistleShort2.mp3"
            internal val Whistle3 = "sounds/panel/S3_WhistleShort3.mp3"
            internal val WhistleLong1 = "sounds/panel/S3_WhistleLong1.mp3"
            internal val WhistleLong2 = "sounds/panel/S3_WhistleLong2.mp3"
            internal val WhistleLong3 = "sounds/panel/S3_WhistleLong3.mp3"
            internal val SteamRelease1 = "sounds/panel/S4_SteamRelease1.mp3"
            internal val WaterStop1 = "sounds/panel/S5_WaterStop1.mp3"
            internal val Injector1 = "sounds/panel/S6_Injector1.mp3"
            internal val BrakeSqueal1 = "sounds/panel/S7_BrakeSqueal1.mp3"
            internal val BrakeSqueal2 = "sounds/panel/S7_BrakeSqueal2.mp3"
            internal val BrakeSqueal3 = "sounds/panel/S7_BrakeSqueal3.mp3"
            internal val BrakeSqueal4 = "sounds/panel/S7_BrakeSqueal4.mp3"
            internal val BrakeRelease1 = "sounds/panel/S8_BrakeRelease1.mp3"
            internal val CouplerClank1 = "sounds/panel/S9_CouplerClank1.mp3"
            internal val CouplerClank2 = "sounds/panel/S9_CouplerClank2.mp3"
            internal val Dynamo1 = "sounds/panel/S11_Dynamo1.mp3"
            internal val Dynamo2 = "sounds/panel/S11_Dynamo2.mp3"

            // Short Names
            internal val Bell = Bell1
            /**
             * Both aliases pick the third variant, as the diesel aliases pick Horn3 and HornLong3.
             */
            internal val WhistleShort = Whistle3
            internal val WhistleLong = WhistleLong3
        }
    }


    /**
     * Read only by hasReverb; setting it false makes every path report no reverb.
     */
    internal var reverbEnabled = true
    /**
     * Each broadcasting method passes this to LocalBroadcastManager.getInstance, so it must be
     * assigned before the first sound command.
     */
    internal var context: Context? = null

// Reverb is enabled only for a few sound effects
    fun hasReverb(path: String): Boolean {
        // Matching is by path string, so only the diesel HornLong2 and steam WhistleLong2 files
        // return true, whether the text came from get or elsewhere.
        var can = false
        if (reverbEnabled) {
            if (path == Diesel.HornLong2)
                can = true
            else if (path == Steam.WhistleLong2)
                can = true
        }
        return can
    }

// Initializes the Sequencer with a particular sound theme.  This method has knowledge
// of sound themes and sends the paths to the sequencer on init.
    fun sequencerInit(scheme: Scheme) {
        // Steam sends 28 chuffs of 4 steps each, 112 paths ordered chuff by chuff. Chuff 3, step 2
        // becomes "sounds/steam/Chuff_03_2.wav", with %02d keeping two digits.
        if (scheme == Scheme.Steam) {
            val count = 28
            val steps = 4
            val path = "sounds/steam/Chuff_%02d_%d.wav"
            val paths = ArrayList<String>()
            for (i in 1..count) {
                for (j in 1..steps) {
                    paths.add(String.format(path, i, j))
                }
            }

            // Name carries the scheme's display name, the same value every sequencer broadcast for
            // this scheme sends.
            val intent = Intent(SoundService.ACTION_SEQUENCER_INIT)
            intent.putExtra("Name", Scheme.toString(scheme))
            intent.putStringArrayListExtra("Paths", paths)
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }
        else if (scheme == Scheme.Diesel) {
            // Diesel sends each steady level followed by its step up and then its step down. Level
            // 1 gives PM_01_1 and PM_01_1-2, level 2 gives PM_01_2, PM_01_2-3 and PM_01_2-1, and
            // level 8 gives PM_01_8 and PM_01_8-7: 22 paths in all. The checks drop the step above
            // 8 and the step below 1.
            val count = 8
            val steady = "sounds/diesel/PM_01_%d.wav"
            val transition = "sounds/diesel/PM_01_%d-%d.wav"
            val paths = ArrayList<String>()
            for (i in 1..count) {
                paths.add(String.format(steady, i))
                if (i < count)
                    paths.add(String.format(transition, i, i + 1))
                if (i > 1)
                    paths.add(String.format(transition, i, i - 1))
            }

            val intent = Intent(SoundService.ACTION_SEQUENCER_INIT)
            intent.putExtra("Name", Scheme.toString(scheme))
            intent.putStringArrayListExtra("Paths", paths)
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }
    }

// Adds a sound to the sequence
    fun sequencerAdd(scheme: Scheme,
                     name: String,
                     tag: Int = 0,
                     clear: Boolean = false,
                     pitch: Double = 1.0) {

        // Queues one path; the defaults send tag 0, no clearing and pitch 1.0. The path goes in
        // the Path extra, while Name again carries the scheme.
        val intent = Intent(SoundService.ACTION_SEQUENCER_ADD)
        intent.putExtra("Name", Scheme.toString(scheme))
        intent.putExtra("Path", name)
        intent.putExtra("Tag", tag)
        intent.putExtra("Clear", clear)
        intent.putExtra("Pitch", pitch)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

// Activates the sequence
    fun sequencerPlay(scheme: Scheme) {
        val intent = Intent(SoundService.ACTION_SEQUENCER_PLAY)
        intent.putExtra("Name", Scheme.toString(scheme))
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

// Stops the sequence
    fun sequencerStop(scheme: Scheme) {
        val intent = Intent(SoundService.ACTION_SEQUENCER_STOP)
        intent.putExtra("Name", Scheme.toString(scheme))
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

// Provides the Sequencer with a hint on transitioning to the next item
    fun sequencerNext(scheme: Scheme) {
        val intent = Intent(SoundService.ACTION_SEQUENCER_NEXT)
        intent.putExtra("Name", Scheme.toString(scheme))
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

// Attempts to set the volume for the sequencer
    fun sequencerSetVolume(scheme: Scheme, volume: Double) {
        // Volume is sent as a Double here, whereas setVolume for a single sound sends a Float.
        val intent = Intent(SoundService.ACTION_SEQUENCER_CONFIG)
        intent.putExtra("Name", Scheme.toString(scheme))
        intent.putExtra("Volume", volume)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

// Queues a test sequence for the given theme
    fun sequencerTest(scheme: Scheme) {
        // Diesel test: 17 broadcasts, namely steady 1, the seven up transitions from 1-2 to 7-8,
        // steady 8, the seven down transitions from 8-7 to 2-1, then steady 1. Each item is its
        // own sequencerAdd broadcast with the default tag, clear and pitch.
        if (scheme == Scheme.Diesel) {
            val steady = "sounds/diesel/PM_01_%d.wav"
            val transition = "sounds/diesel/PM_01_%d-%d.wav"

            // Play the sequence from 1-->8, then back down to 1
            sequencerAdd(scheme, String.format(steady, 1))
            for (i in 1..7) {
                sequencerAdd(scheme, String.format(transition, i, i + 1))
            }
            sequencerAdd(scheme, String.format(steady, 8))
            for (i in 8 downTo 2) {
                sequencerAdd(scheme, String.format(transition, i, i - 1))
            }
            sequencerAdd(scheme, String.format(steady, 1))
        }
        else if (scheme == Scheme.Steam) {
            // Queues all 112 steam step files in the same order sequencerInit lists them, one
            // broadcast each.
            val count = 28
            val steps = 4
            val path = "sounds/steam/Chuff_%02d_%d.wav"
            for (i in 1..count) {
                for (j in 1..steps) {
                    sequencerAdd(scheme, String.format(path, i, j))
                }
            }
        }
    }

// Each controller can look up a specific mapping for its needs from the theme.
    open class Theme {
        // Keys for finding the sounds
        companion object {
            // Engine state changes
            internal val powerOn = "PowerOn"
            /**
             * These strings are passed to get as 'which'. Each must equal a field name in both
             * Diesel and Steam so either theme can answer every key; for diesel, ambientLoop
             * yields null because that constant is null.
             */
            internal val powerOff = "PowerOff"

            // Engine loops (note: any/all can be set to null if they have no sound)
            internal val ambientLoop = "AmbientLoop"
            internal val throttleLoop = "ThrottleLoop"

            // Loops
            // ...sub-classes define their own items
            
            // Short Names
            internal val bell = "Bell"
            /**
             * Short names resolve through the alias fields, so a controller can ask for
             * "WhistleShort" under either scheme while Diesel maps it to a horn.
             */
            internal val whistleShort = "WhistleShort"
            internal val whistleLong = "WhistleLong"
        }
    }

// Playing a sound is done by broadcasting an Intent.  The 'path' value identifies the sound.
    @JvmOverloads
    fun playSound(path: String?,
                  looping: Boolean = false,
                  isLong: Boolean = false,
                  instance: Int = 0,
                  volume: Float = 1f,
                  reset: Boolean = false) {

        // A null path, which is what get returns for a missing or null sound, sends nothing, so
        // get's result can be passed straight in. @JvmOverloads gives Java callers versions that
        // leave off trailing arguments.
        if (path != null) {
            val intent = Intent(SoundService.ACTION_PLAY)
            intent.putExtra("Name", path)
            intent.putExtra("Loop", looping)
            intent.putExtra("Long", isLong)
            intent.putExtra("Instance", instance)
            intent.putExtra("Volume", volume)
            intent.putExtra("Reset", reset)
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }
    }

// Plays a sound identified by its ID.
    fun playSound(id: Int, looping: Boolean, isLong: Boolean) {
        // Carries ID in place of Name and leaves out the Instance, Volume and Reset extras.
        val intent = Intent(SoundService.ACTION_PLAY)
        intent.putExtra("ID", id)
        intent.putExtra("Loop", looping)
        intent.putExtra("Long", isLong)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
}

// Stopping a sound is done by broadcasting an Intent.  The 'path' value identifies the sound.
    fun stopSound(path: String?, isLong: Boolean = false, instance: Int = 0, withPitch: Boolean = false) {
        // A null path sends nothing. The Pitch extra holds the withPitch flag as a Boolean, unlike
        // setPitch, which puts a Float under the same key.
        if (path != null) {
            val intent = Intent(SoundService.ACTION_STOP)
            intent.putExtra("Name", path)
            intent.putExtra("Long", isLong)
            intent.putExtra("Instance", instance)
            intent.putExtra("Pitch", withPitch)
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }
    }


    /**
     * Sends ID instead of Name, with no Instance or Pitch extras.
     */
    fun stopSound(id: Int, isLong: Boolean) {
        val intent = Intent(SoundService.ACTION_STOP)
        intent.putExtra("ID", id)
        intent.putExtra("Long", isLong)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }


// Configuring a sound is done by broadcasting an Intent.  The 'path' value identifies the sound.
    fun setLooping(path: String?, looping: Boolean) {
        // Each setter here sends ACTION_CONFIG with Name plus exactly one setting, so changing
        // several properties of a sound takes several broadcasts. A null path sends nothing.
        if (path != null) {
            val intent = Intent(SoundService.ACTION_CONFIG)
            intent.putExtra("Name", path)
            intent.putExtra("Looping", looping)
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }
    }

    fun setPitch(path: String?, pitch: Float) {
        if (path != null) {
            val intent = Intent(SoundService.ACTION_CONFIG)
            intent.putExtra("Name", path)
            intent.putExtra("Pitch", pitch)
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }
    }

    /**
     * The mix goes under the key "Reverb.WetDryMix"; hasReverb and reverbEnabled are not consulted
     * here.
     */
    fun setReverb(path: String?, wetdrymix: Float) {
        if (path != null) {
            val intent = Intent(SoundService.ACTION_CONFIG)
            intent.putExtra("Name", path)
            intent.putExtra("Reverb.WetDryMix", wetdrymix)
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }
    }

    fun setVolume(path: String?, volume: Float) {
        if (path != null) {
            val intent = Intent(SoundService.ACTION_CONFIG)
            intent.putExtra("Name", path)
            intent.putExtra("Volume", volume)
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }
    }

    fun playQueue(queue: String?, index: Int?, looping: Boolean) {
        if (queue != null) {
            val intent = Intent(SoundService.ACTION_PLAY)
            intent.putExtra("Queue", queue)
            // Casting Int? to Serializable? picks the putExtra overload that accepts null, since
            // the Int overload needs a non-null value; a null index is then stored as a null
            // extra.
            intent.putExtra("Index", index as Serializable?)
            intent.putExtra("Loop", looping)
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }
    }

    fun stopQueue(name: String?) {
        if (name != null) {
            // Shares ACTION_STOP with stopSound but sends Queue rather than Name.
            val intent = Intent(SoundService.ACTION_STOP)
            intent.putExtra("Queue", name)
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }
    }

// Broadcasts that the named sound is done, with an optional tag.
    fun postNotification(name: String?, tag: Int = 0) {
        // A null name sends nothing; the tag defaults to 0, as in sequencerAdd.
        if (name != null) {
            val intent = Intent(SoundService.ACTION_DONE)
            intent.putExtra("Name", name)
            intent.putExtra("Tag", tag)
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }
    }

    /**
     * toString turns underscores into spaces, so Prime_Mover shows as "Prime Mover". Those spaced
     * strings are the diesel map keys and, once get strips the spaces again, the prefixes of
     * Diesel field names.
     */
    enum class DieselKeys {
        Bell,
        Horn,
        Prime_Mover,
        Radiator_Fan,
        Brake_Squeal,
        Brake_Release,
        Coupler_Clank;

        override fun toString(): String {
            return name.replace('_',' ')
        }

        companion object {
            /**
             * Lists the constants in declaration order; the diesel map's key order follows this
             * list, and a constant left out of it never gets a map entry.
             */
            fun asList(): ArrayList<String> {
                val arrayList = ArrayList<String>()
                arrayList.add(Bell.toString())
                arrayList.add(Horn.toString())
                arrayList.add(Prime_Mover.toString())
                arrayList.add(Radiator_Fan.toString())
                arrayList.add(Brake_Squeal.toString())
                arrayList.add(Brake_Release.toString())
                arrayList.add(Coupler_Clank.toString())
                return arrayList
            }

            /**
             * Matches on the spaced names, and any other string, unknown ones included, gets 1, so
             * Prime Mover, Radiator Fan and Brake Release each offer one choice. A count above the
             * number of matching Diesel fields makes get return null for the extra choices.
             */
            fun countOf(key: String): Int {
                return when(key) {
                    Bell.toString() ->  3
                    Horn.toString() -> 3
                    Brake_Squeal.toString() -> 4
                    Coupler_Clank.toString() -> 2
                    else -> 1
                }
            }
        }
    }

    /**
     * Same pattern as DieselKeys for the steam groups; Steam_Release shows as "Steam Release" and
     * Water_Stop as "Water Stop".
     */
    enum class SteamKeys {
        Bell,
        Whistle,
        Chuff,
        Steam_Release,
        Water_Stop,
        Injector,
        Brake_Squeal,
        Brake_Release,
        Coupler_Clank,
        Dynamo;

        override fun toString(): String {
            return name.replace('_',' ')
        }

        companion object {
            fun asList(): ArrayList<String> {
                val arrayList = ArrayList<String>()
                arrayList.add(Bell.toString())
                arrayList.add(Whistle.toString())
                arrayList.add(Chuff.toString())
                arrayList.add(Steam_Release.toString())
                arrayList.add(Water_Stop.toString())
                arrayList.add(Injector.toString())
                arrayList.add(Brake_Squeal.toString())
                arrayList.add(Brake_Release.toString())
                arrayList.add(Coupler_Clank.toString())
                arrayList.add(Dynamo.toString())
                return arrayList
            }

            /**
             * Each count must match the numbered fields in Steam, e.g. 4 for BrakeSqueal1 to
             * BrakeSqueal4 and 2 for Dynamo1 and Dynamo2. Chuff, Injector, Water Stop, Steam
             * Release and Brake Release fall to the default of 1.
             */
            fun countOf(key: String): Int {
                return when(key) {
                    Bell.toString() ->  3
                    Whistle.toString() -> 3
                    Brake_Squeal.toString() -> 4
                    Coupler_Clank.toString() -> 2
                    Dynamo.toString() -> 2
                    else -> 1
                }
            }
        }
    }

}
