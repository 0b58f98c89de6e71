/*
 * Test screen that lets the user play, stop and loop sounds through the Sounds object and adjust
 * pitch, volume, reverb and EQ on them. Each toggle button keeps its on/off state only in its
 * label text, so one tap plays and the next stops. Pitch and volume changes go straight to Sounds,
 * while reverb and EQ settings are sent as local broadcasts with the SoundService.ACTION_CONFIG
 * action, keyed by the sound's name in the "Name" extra. The Diesel and Steam buttons drive the
 * sequencer for a whole scheme rather than a single sound.
 */
package com.pelbenex.traincontroller

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatSeekBar
import android.widget.Button
import android.widget.CheckBox
import android.widget.SeekBar
import java.util.logging.Logger

class SoundTestActivity : AppCompatActivity() {
    companion object {
        val log = Logger.getLogger("SoundTestDialog")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sound_test)

        val shortID = Sounds.get(Sounds.Scheme.Steam, "Bell1")
        val longID = "sounds/diesel/PM_01_2.wav"
        val throttleID = Sounds.get(Sounds.Scheme.Diesel, Sounds.Theme.throttleLoop)
        val volumeID = Sounds.get(Sounds.Scheme.Steam, Sounds.Theme.throttleLoop)
        val reverbID = Sounds.get(Sounds.Scheme.Steam, Sounds.Theme.whistleLong)

        // The lambda below captures and updates instance, so repeated plays of the short sound
        // cycle through instances 1 to 5 and then wrap back to 1.
        val maxInstances = 5
        var instance = 1
        findViewById<Button>(R.id.button_short).setOnClickListener {
            val looping = findViewById<CheckBox>(R.id.check_loop_short).isChecked
            Sounds.playSound(shortID, looping = looping, isLong = false, instance = instance)
            if (++instance > maxInstances)
                instance = 1
        }
        // Stop goes over every instance number from 1 to maxInstances, because the play handler
        // does not record which instances are still sounding.
        findViewById<Button>(R.id.button_stop_short).setOnClickListener {
            for (i in 1..maxInstances)
                Sounds.stopSound(shortID, isLong = false, instance = i)
        }
        findViewById<CheckBox>(R.id.check_loop_short).setOnCheckedChangeListener { compoundButton, b ->
            Sounds.setLooping(shortID, b)
        }

        // No instance is passed here, so the long sound is played and stopped as a single sound.
        findViewById<Button>(R.id.button_long).setOnClickListener {
            val looping = findViewById<CheckBox>(R.id.check_loop_long).isChecked
            Sounds.playSound(longID, looping = looping, isLong = true)
        }
        findViewById<Button>(R.id.button_stop_long).setOnClickListener {
            Sounds.stopSound(longID, isLong = true)
        }
        findViewById<CheckBox>(R.id.check_loop_long).setOnCheckedChangeListener { compoundButton, b ->
            Sounds.setLooping(longID, b)
        }

        findViewById<Button>(R.id.button_pitch).setOnClickListener {
            // The label is the toggle state: "Pitch" means idle, so this tap starts the looping
            // throttle sound and relabels the button "Stop".
            if (findViewById<Button>(R.id.button_pitch).text == "Pitch") {
                findViewById<Button>(R.id.button_pitch).text = "Stop"
                Sounds.playSound(throttleID, true)
            } else {
                findViewById<Button>(R.id.button_pitch).text = "Pitch"
                Sounds.stopSound(throttleID)
            }
        }
        findViewById<SeekBar>(R.id.seekbar_pitch).onProgressChanged { seekBar, progress, b ->
            log.info("this is $this")
            // Pitch is progress divided by half the bar's max, so the middle of the bar gives 1.0.
            // With max 100, progress 50 gives 1.0, 100 gives 2.0 and 0 gives 0.0.
            val half = seekBar.max / 2.0f
            val pitch = progress / half
            Sounds.setPitch(throttleID, pitch)
        }

        findViewById<Button>(R.id.button_volume).setOnClickListener {
            if (findViewById<Button>(R.id.button_volume).text == "Volume") {
                findViewById<Button>(R.id.button_volume).text = "Stop"
                Sounds.playSound(volumeID, true)
            } else {
                findViewById<Button>(R.id.button_volume).text = "Volume"
                Sounds.stopSound(volumeID)
            }
        }
        findViewById<SeekBar>(R.id.seekbar_volume).onProgressChanged { seekBar, progress, b ->
            val volume = progress / 100.0f * 2.0f  // 50% gives 1.0
            Sounds.setVolume(volumeID, volume)
        }

        findViewById<Button>(R.id.button_reverb).setOnClickListener {
            if (findViewById<Button>(R.id.button_reverb).text == "Reverb") {
                findViewById<Button>(R.id.button_reverb).text = "Stop"
                Sounds.playSound(reverbID, true)
            } else {
                findViewById<Button>(R.id.button_reverb).text = "Reverb"
                Sounds.stopSound(reverbID)
            }
        }
        findViewById<SeekBar>(R.id.seekbar_mix).onProgressChanged { seekBar, progress, b ->
            var wetdrymix = progress / 100.0f
            // Only mix is passed, so wet, dry and roomSize go out at their -1.0 defaults.
            setReverbData(reverbID!!, mix = wetdrymix)
        }
        findViewById<SeekBar>(R.id.seekbar_roomsize).onProgressChanged { seekBar, progress, b ->
            var roomsize = progress / 100.0f
            setReverbData(reverbID!!, roomSize = roomsize)
        }
        // Moving any one EQ bar resends all three bands, because updateEQ reads every bar's
        // current position.
        findViewById<SeekBar>(R.id.seekbar_low).onProgressChanged { seekBar, progress, b -> updateEQ(reverbID!!) }
        findViewById<SeekBar>(R.id.seekbar_mid).onProgressChanged { seekBar, progress, b -> updateEQ(reverbID!!) }
        findViewById<AppCompatSeekBar>(R.id.seekbar_high).onProgressChanged { seekBar, progress, b -> updateEQ(reverbID!!) }

        findViewById<Button>(R.id.button_diesel).setOnClickListener {
            if (findViewById<Button>(R.id.button_diesel).text == "Play Diesel") {
                // sequencerTest is called before sequencerPlay each time playback starts.
                Sounds.sequencerTest(Sounds.Scheme.Diesel)
                Sounds.sequencerPlay(Sounds.Scheme.Diesel)
                findViewById<Button>(R.id.button_diesel).text = "Stop Diesel"
            } else {
                // Stopping touches only the sequencer for this scheme and leaves the single-sound
                // tests running.
                Sounds.sequencerStop(Sounds.Scheme.Diesel)
                findViewById<Button>(R.id.button_diesel).text = "Play Diesel"
            }
        }
        findViewById<Button>(R.id.button_steam).setOnClickListener {
            if (findViewById<Button>(R.id.button_steam).text == "Play Steam") {
                Sounds.sequencerTest(Sounds.Scheme.Steam)
                Sounds.sequencerPlay(Sounds.Scheme.Steam)
                findViewById<Button>(R.id.button_steam).text = "Stop Steam"
            } else {
                Sounds.sequencerStop(Sounds.Scheme.Steam)
                findViewById<Button>(R.id.button_steam).text = "Play Steam"
            }
        }
    }

    /**
     * Packs all four reverb parameters into one ACTION_CONFIG broadcast for the named sound. Any
     * parameter the caller leaves out is sent as -1.0.
     */
    fun setReverbData(path: String, wet: Float = -1.0f, dry: Float = -1.0f, mix: Float = -1.0f, roomSize: Float = -1.0f) {
        if (path != null) {
            val intent = Intent(SoundService.ACTION_CONFIG)
            intent.putExtra("Name", path)
            intent.putExtra("Reverb.Wet", wet)
            intent.putExtra("Reverb.Dry", dry)
            intent.putExtra("Reverb.WetDryMix", mix)
            intent.putExtra("Reverb.RoomSize", roomSize)
            // LocalBroadcastManager delivers the intent only to receivers registered inside this
            // app process.
            LocalBroadcastManager.getInstance(baseContext).sendBroadcast(intent)
        }
    }

    /**
     * Reads the current position of all three EQ bars, scales each to a fraction (progress 50
     * becomes 0.5) and sends them together for the named sound.
     */
    fun updateEQ(path: String) {
        val low = findViewById<SeekBar>(R.id.seekbar_low).progress / 100.0f
        val mid = findViewById<SeekBar>(R.id.seekbar_mid).progress / 100.0f
        val high = findViewById<AppCompatSeekBar>(R.id.seekbar_high).progress / 100.0f
        val intent = Intent(SoundService.ACTION_CONFIG)
        intent.putExtra("Name", path)
        intent.putExtra("EQ.Low", low)
        intent.putExtra("EQ.Mid", mid)
        intent.putExtra("EQ.High", high)
        LocalBroadcastManager.getInstance(baseContext).sendBroadcast(intent)
    }
}
