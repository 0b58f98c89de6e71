/*
 * Plays, fades and configures sounds in response to local broadcasts. onCreate registers
 * soundReceiver for the play, stop, config, queue and sequencer actions. onReceive then routes
 * each intent, by its extras, to a play, stop or config helper. Sounds live in three keyed
 * registries: MediaPlayer wrappers, SoundPool wrappers and native player handles stored as Long,
 * and playSound sends named sounds to the native path. Stops fade out on daemon Timers that lower
 * the volume every few milliseconds, and statusMap lets a play request that arrives mid-fade end
 * that fade.
 */
package com.pelbenex.traincontroller

import android.annotation.SuppressLint
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.AssetManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.Build
import android.os.IBinder
import android.support.v4.content.LocalBroadcastManager
import java.io.IOException
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentHashMap
import java.util.logging.Logger

/**
 * Keys in all three registries are the sound name, or name.instance, so stop and config can look
 * the same key up in every backend.
 */
class SoundService : Service() {

    // Volume range
    private class Volume {
        /**
         * Integer 0–100 range, separate from the FLOAT_VOLUME_MIN/FLOAT_VOLUME_MAX float range
         * that every clamp and fade in this class uses.
         */
        internal var MIN = 0
        internal val MAX = 100
    }

    /**
     * Created in onCreate before the receiver is registered, which is what the !! dereferences in
     * the helpers rely on.
     */
    private var mediaMap: HashMap<String, NewMediaPlayer>? = null
    /**
     * Values are nullable because playSoundWithSoundPool can store null after a failed load; every
     * lookup treats null the same as a missing key.
     */
    private var soundMap: HashMap<String, SoundPoolPlayer?>? = null

    override fun onCreate() {
        super.onCreate()
        log.info("onCreate")

        val thread = Thread(runnable)
        thread.start()

        // Both maps must exist before registerReceiver below, since onReceive dereferences them
        // with !!.
        soundMap = HashMap()
        mediaMap = HashMap()

        val filter = IntentFilter()
        filter.addAction(ACTION_PLAY)
        filter.addAction(ACTION_STOP)
        filter.addAction(ACTION_CONFIG)
        filter.addAction(ACTION_INIT_QUEUE)
        filter.addAction(ACTION_SEQUENCER_INIT)
        filter.addAction(ACTION_SEQUENCER_ADD)
        filter.addAction(ACTION_SEQUENCER_PLAY)
        filter.addAction(ACTION_SEQUENCER_STOP)
        filter.addAction(ACTION_SEQUENCER_NEXT)
        filter.addAction(ACTION_SEQUENCER_CONFIG)

        LocalBroadcastManager.getInstance(this).registerReceiver(soundReceiver, filter)

        // setGlobalParams is an external function, so the native library must already be loaded;
        // the companion object's init block does that when the class is first initialized.
        initSuperpowered()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        log.info("onStartCommand")
        return super.onStartCommand(intent, flags, startId)
    }
    /**
     * No binding is offered; clients reach this service only through the broadcasts registered in
     * onCreate.
     */
    override fun onBind(intent: Intent): IBinder? {
       log.info("onBind")
        return null
    }

    override fun onDestroy() {
        super.onDestroy()
        log.info("onDestroy")
        LocalBroadcastManager.getInstance(this).unregisterReceiver(soundReceiver)
    }

    // Call Superpowered global param initialization method
    private fun initSuperpowered() {
        // Get the device's sample rate and buffer size to enable
        // low-latency Android audio output.
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // getProperty returns the rate as a String, so it is parsed to Int before being handed to
        // setGlobalParams together with the buffer size.
        val srString = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)
        val sampleRate = Integer.parseInt(srString)

        val bsString = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER)
        val bufferSize = Integer.parseInt(bsString)

        setGlobalParams(sampleRate, bufferSize)
    }

    /**
     * The defaults let the receiver pass only what it read; isLong would choose MediaPlayer over
     * SoundPool, and instance and reset reach only the native path.
     */
    private fun playSound(path: String, looping: Boolean, volume:Float = 1.0f, isLong: Boolean = false, instance: Int = 0, reset: Boolean = false): Boolean {
        var result = false

        // With this flag set to true, every named request goes to playSoundWithSuperpowered and
        // isLong is not consulted; the MediaPlayer and SoundPool branches run only if it is false.
        val useSuperpowered = true
        if (useSuperpowered) {
            result = playSoundWithSuperpowered(path, looping, volume, instance, reset)
        } else if (isLong) {
            result = playSoundWithMediaPlayer(path, looping)
        } else {
            result = playSoundWithSoundPool(path, looping, volume)
        }

        return result
    }

    /**
     * Needs a player made earlier by ACTION_INIT_QUEUE under the same queue name; with none, the
     * request is dropped without a log.
     */
    private fun playSoundInQueue(queue: String, index: Int, looping: Boolean) {
        val player = soundMap!![queue]
        if (player != null) {
            player.addToQueue(index, looping)
        }
    }

    /**
     * Returns true only when an existing idle player is restarted; the first call, which creates
     * and starts the player, returns false, as does a call while it is already playing.
     */
    private fun playSoundWithSoundPool(name: String, looping: Boolean, volume: Float): Boolean {
        var result = false
        var player: SoundPoolPlayer? = soundMap!![name]
        if (player == null) {
            try {
                // openFd works only for assets stored uncompressed in the APK; a compressed asset
                // throws here and is caught below.
                val afd = this@SoundService.applicationContext.assets.openFd(name)
                player = SoundPoolPlayer.create(this@SoundService.applicationContext, afd)
                player.looping = looping
                player.volume = volume
                player.play()
            } catch (e: Exception) {
                log.info("Exception:  $e")
            } finally {
                // Runs even after an exception, so a failed load stores null under the name; the
                // null check above then treats it as absent, and the next request tries the load
                // again.
                soundMap!!.put(name, player)
            }
        } else if (player.isPlaying()) {
            result = false
        } else {
            player.looping = looping
            player.play()
            result = true
        }
        return result
    }

    /**
     * Same return rule as the SoundPool path: true only when an existing, non-playing player is
     * started again.
     */
    private fun playSoundWithMediaPlayer(name: String, looping: Boolean): Boolean {
        var result = false
        var player: NewMediaPlayer? = mediaMap!![name]
        if (player == null) {
            player = NewMediaPlayer()
            // Listeners are attached and the player is put in mediaMap before the data source is
            // set, so stop and config can find it by name from here on.
            player!!.setOnCompletionListener(soundCompletionListener)
            player.setOnErrorListener(soundErrorListener)
            mediaMap!![name] = player

            try {
                // set information up
                player.setAudioStreamType(AudioManager.STREAM_MUSIC)
                val afd = this@SoundService.applicationContext.assets.openFd(name)
                player.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
                // MediaPlayer does not need the descriptor after setDataSource returns, so it is
                // closed at once.
                afd.close()

                // prepare for playing
                player.prepare()
            } catch (e: IllegalArgumentException) {
                log.fine("IllegalArgumentException")
            } catch (e: IOException) {
                log.fine("IOException trying to play path" + e)
            } finally {
                player.isLooping = looping
                player.start()
            }
        } else {
            var isPlaying = false
            // check to see if it is already playing
            try {
                // MediaPlayer's isPlaying throws IllegalStateException in its error or released
                // states; the catch leaves isPlaying false, which leads to start below.
                isPlaying = player.isPlaying()
            } catch (e: IllegalStateException) {
            }

            if (isPlaying) {
                // A repeat request while playing resets the volume to full; a fade timer started
                // by stopSoundWithMediaPlayer keeps lowering it from there.
                player.setVolume(1.0f)
                result = false
            } else {
                player.isLooping = looping
                player.start()
                result = true
            }
        }
        return result
    }

    private val runnable = Runnable { }

    /**
     * result is never assigned, so this returns false whether it resumes a handle, creates one or
     * fails.
     */
    private fun playSoundWithSuperpowered(name: String, looping: Boolean, volume: Float, instance: Int, reset: Boolean = false): Boolean {
        var result = false

        // Is there an instance to append?
        var path = name
        if (instance != 0) {
            // Instance numbers give separate players for the same asset: name "horn" with instance
            // 2 gets key "horn.2", while instance 0 keeps the bare name.
            path = String.format("%s.%d", name, instance)
        }

        // More than one instance of the same sound?
        var player = playerMap[path]
        if (player != null) {
            // Set status to indicate we should cancel a fade-out. The status is kept under the
            // player's key, as stop writes it.
            if (statusMap[path] == Status.Stopping) {
                statusMap[path] = Status.Cancel
            } else {
                statusMap[path] = Status.Playing
            }
            // onPlay runs right after the status change, so the requested volume is applied before
            // the fade task's next tick sees Cancel and ends its timer.
            onPlay(player, volume, reset)
        } else {
            try {
                val fullPath = packageResourcePath
                // The asset is opened by its plain name, while the map key (path) may carry the
                // instance suffix, so instances share one asset but each gets its own handle.
                player = AudioPlayer(this.assets, fullPath, name, path, looping)
                log.info("Player creation returned $player")
                // A zero handle means creation failed: nothing is stored, and the next request for
                // the key tries again.
                if (player != 0L) {
                    playerMap[path] = player
                    // Only sounds that Sounds.hasReverb accepts get a 0.35 mix;
                    // stopSoundWithSuperpowered later asks hasReverb on the handle to pick the
                    // fade that also lowers the mix.
                    if (Sounds.hasReverb(name)) {
                        setReverb(player, -1f, -1f, 0.35f, -1f)
                    }
                    // On this creation path only the volume is set; onPlay is not called.
                    setVolume(player, volume)
                }
            } catch (e: java.lang.Exception) {
                log.warning("Exception trying to play audio")
            }

        }
        return result
    }

    /**
     * Plays a raw resource by id, keyed in playerMap by the decimal id string (id 42 becomes
     * "42"), so it shares one map with named sounds.
     */
    private fun playSound(id: Int?, looping: Boolean, volume: Float = 1.0f): Boolean {
        val result = false

        val key = id!!.toString()
        var player = playerMap[key]
        if (player != null) {
            onPlay(player, volume, false)
        } else {
            try {
                // AudioPlayer2 receives the package path plus this offset and length rather than
                // the descriptor, which is why the descriptor is closed before the call.
                val pfd = resources.openRawResourceFd(id)
                val start = pfd.getStartOffset()
                val length = pfd.getLength()
                pfd.getParcelFileDescriptor().close()

                val fullPath = packageResourcePath
                log.info("Package Resource Path: $fullPath start: $start length: $length")

                player = AudioPlayer2(this.assets, fullPath, key, start, length)
                log.info("Player creation returned $player")
                if (player != 0L) {
                    playerMap[key] = player
                    setVolume(player, volume)
                }
            } catch (e: java.lang.Exception) {
                log.warning("Exception trying to play audio")
            }
        }
        return result
    }

    /**
     * Id-based stops go straight to the native path with no fade.
     */
    private fun stopSound(id: Int): Boolean {
        return stopSoundWithSuperpowered(id)
    }

    /**
     * Checks all three maps under the same key, so a name held by more than one backend is stopped
     * in each. The return value comes from the last backend found, or false if none holds the key;
     * isLong is not consulted.
     */
    private fun stopSound(name: String, isLong: Boolean = false, instance: Int = 0, withPitch: Boolean = false): Boolean {
        var result = false

        // Is there an instance to append?
        var path = name
        if (instance != 0) {
            path = String.format("%s.%d", name, instance)
        }

        // Check the media player
        val mediaPlayer = mediaMap!![path]
        if (mediaPlayer != null) {
            result = stopSoundWithMediaPlayer(path, true)
        }

        // Now try the SoundPool based approach
        val poolPlayer = soundMap!![path]
        if (poolPlayer != null) {
            result = stopSoundWithSoundPool(path, true)
        }

        // Now check for highest ID
        val nativePlayer = playerMap[path]
        if (nativePlayer != null) {
            result = stopSoundWithSuperpowered(path, true, withPitch)
        }

        return result
    }

    /**
     * Stops without removing the handle from playerMap, so a later play with the same id resumes
     * this handle via onPlay instead of building a new one. Returns true even when no handle
     * exists.
     */
    private fun stopSoundWithSuperpowered(id: Int?): Boolean {
        var result = false

        val key = id!!.toString()
        val player = playerMap[key]
        if (player != null && player != 0L) {
            onStop(player)
        }
        result = true
        return result
    }

    /**
     * Chooses between four stops using fading, hasReverb and pitchFade: volume plus reverb (and
     * pitch if asked), volume plus pitch, volume only, or an immediate stop. Stopping is written
     * first, even with no handle, so a play during the fade can turn it into Cancel.
     */
    private fun stopSoundWithSuperpowered(name: String, fading: Boolean = true, pitchFade: Boolean = false): Boolean {
        var result = false

        val player = playerMap[name]
        statusMap[name] = Status.Stopping

        if (player != null) {

            // Reverb fade: every 10 ms the volume drops 0.02 and the mix 0.01. From volume 1.0 the
            // floor of 0.001 is reached after about 50 ticks, roughly half a second, while a mix
            // of 0.35 reaches 0 after 35 ticks.
            if (fading && hasReverb(player)) {

                // Timer(true) runs on a daemon thread; each stop creates its own timer, and the
                // task captures this call's name and handle.
                val timer = Timer(true)
                val fadeTask = object : TimerTask() {
                    override public fun run() {

                        val status = statusMap[name]
                        // Cancel is written by playSoundWithSuperpowered; replacing it with
                        // Cancelling marks the cancel as handled, so later ticks and stops do not
                        // see Cancel again.
                        if (status == Status.Cancel) {
                            statusMap[name] = Status.Cancelling
                            // this.cancel() goes through the override below, which restores full
                            // volume; timer.cancel() alone does not call the task's cancel.
                            this.cancel()
                            timer.cancel()
                        } else {
                            tweakVolume(player, -0.02f)
                            tweakReverb(player, -0.01f)
                            if (pitchFade) {
                                // At -0.002 per tick over about 50 ticks, the pitch drops by about
                                // 0.1 (for example from 1.0 to about 0.9) before the stop.
                                tweakPitch(player, -0.002f)
                            }
                            // The tweak clamps to exactly FLOAT_VOLUME_MIN, so this <= test is
                            // always reached. The player is stopped and its handle leaves
                            // playerMap here, and the next play for this key builds a new native
                            // player.
                            if (getVolume(player) <= FLOAT_VOLUME_MIN) {
                                onStop(player)
                                playerMap.remove(name)
                                timer.cancel()
                                timer.purge()
                            }
                        }
                    }

                    // Only this branch restores volume 1.0 on cancel; the two fades below end on
                    // Cancel and leave the volume where the fade had put it.
                    override public fun cancel(): Boolean {
                        setVolume(player, 1.0f)
                        return super.cancel()
                    }
                }
                // This is the period in ms for Timer.schedule, which throws
                // IllegalArgumentException for a period of 0 or less; hence the floor of 1.
                var frames = 10
                if (frames == 0) {
                    frames = 1
                }
                timer.schedule(fadeTask, 0, frames.toLong())

            } else if (fading && pitchFade) {
                val timer = Timer(true)
                val fadeTask = object : TimerTask() {
                    override public fun run() {
                        // A play request during the fade sets Cancel, which ends the fade.
                        if (statusMap[name] == Status.Cancel) {
                            statusMap[name] = Status.Cancelling
                            timer.cancel()
                            return
                        }
                        tweakVolume(player, -0.02f)
                        tweakPitch(player, -0.002f)
                        if (getVolume(player) <= FLOAT_VOLUME_MIN) {
                            onStop(player)
                            playerMap.remove(name)
                            timer.cancel()
                            timer.purge()
                        }
                    }
                }
                var frames = 10
                if (frames == 0) {
                    frames = 1
                }
                timer.schedule(fadeTask, 0, frames.toLong())
        } else if (fading) {
            val timer = Timer(true)
            val fadeTask = object : TimerTask() {
                override public fun run() {
                    // A play request during the fade sets Cancel, which ends the fade.
                    if (statusMap[name] == Status.Cancel) {
                        statusMap[name] = Status.Cancelling
                        timer.cancel()
                        return
                    }
                    tweakVolume(player, -0.01f)
                    if (getVolume(player) <= FLOAT_VOLUME_MIN) {
                        // Exceptions from onStop are swallowed so that playerMap.remove and the
                        // timer cancel still run and the task stops repeating.
                        try {onStop(player) } catch (e:Exception)  { }
                        playerMap.remove(name)
                        timer.cancel()
                        timer.purge()
                    }
                }
            }
            var frames = 5
            if (frames == 0) {
                frames = 1
            }
            timer.schedule(fadeTask, 0, frames.toLong())
        } else {
        // No fade: the player is stopped and removed at once, so the next play builds a new native
        // player.
        onStop(player)
        playerMap.remove(name)
        }
        // True whenever a handle was found, even if its fade finishes later.
        result = true
    }
    return result
}

/**
 * The fade is -0.01 every 5 ms on the wrapper's own volume, with no statusMap check, so a play
 * request during it does not end the fade. At the floor the player is stopped, released and
 * removed.
 */
private fun stopSoundWithMediaPlayer(name: String, fading: Boolean): Boolean {
    var result = false

    val player = mediaMap!![name]
    if (player != null) {

        if (fading) {

            val timer = Timer(true)
            val fadeTask = object : TimerTask() {
                override public fun run() {
                    tweakVolume(player, -0.01f)
                    if (player.getVolume() <= FLOAT_VOLUME_MIN) {
                        try {
                            player.stop()
                            player.release()
                        }  catch (e:Exception)  { }
                        // The player is removed only once the floor is hit; until then, a play
                        // request for the name finds this fading player, not a fresh one.
                        mediaMap!!.remove(name)
                        timer.cancel()
                        timer.purge()
                    }
                }
            }
            var frames = 5
            if (frames == 0) {
                frames = 1
            }
            timer.schedule(fadeTask, 0, frames.toLong())

        } else {

            player.stop()
            mediaMap!!.remove(name)
            player.release()
        }
        result = true
    }
    return result
}

/**
 * Same timing and steps as stopSoundWithMediaPlayer, applied to the SoundPool wrapper's volume
 * property.
 */
private fun stopSoundWithSoundPool(name: String, fading: Boolean): Boolean {
    var result = false

    val player = soundMap!![name]
    if (player != null) {

        if (fading) {

            val timer = Timer(true)
            val fadeTask = object : TimerTask() {
                override public fun run() {
                    tweakVolume(player, -0.01f)
                    if (player.volume <= FLOAT_VOLUME_MIN) {
                        player.stop()
                        soundMap!!.remove(name)
                        player.release()
                        timer.cancel()
                        timer.purge()
                    }
                }
            }
            var frames = 5
            if (frames == 0) {
                frames = 1
            }
            timer.schedule(fadeTask, 0, frames.toLong())

        } else {

            player.stop()
            soundMap!!.remove(name)
            player.release()
        }
        result = true
    }
    return result
}

/**
 * Adds change and clamps the result to [FLOAT_VOLUME_MIN, FLOAT_VOLUME_MAX]; for example 0.005 -
 * 0.01 = -0.005 is raised to 0.001, which is the value each fade tests for.
 */
@SuppressLint("NewApi")
private fun tweakVolume(player: NewMediaPlayer, change: Float) {

    val currentVolume = player.getVolume()
    var newVolume = currentVolume + change
    if (newVolume < FLOAT_VOLUME_MIN) {
        newVolume = FLOAT_VOLUME_MIN
    } else if (newVolume > FLOAT_VOLUME_MAX) {
        newVolume = FLOAT_VOLUME_MAX
    }
    player.setVolume(newVolume)
}

@SuppressLint("NewApi")
private fun tweakVolume(player: SoundPoolPlayer, change: Float) {

    val currentVolume = player.volume
    var newVolume = currentVolume + change
    if (newVolume < FLOAT_VOLUME_MIN) {
        newVolume = FLOAT_VOLUME_MIN
    } else if (newVolume > FLOAT_VOLUME_MAX) {
        newVolume = FLOAT_VOLUME_MAX
    }
    player.volume = newVolume
}

/**
 * Native overload: reads the handle's level with getVolume and writes the clamped value back with
 * setVolume; the !! throws NullPointerException on a null handle.
 */
private fun tweakVolume(player: Long?, change: Float) {

    val currentVolume = getVolume(player!!)
    var newVolume = currentVolume + change
    if (newVolume < FLOAT_VOLUME_MIN) {
        newVolume = FLOAT_VOLUME_MIN
    } else if (newVolume > FLOAT_VOLUME_MAX) {
        newVolume = FLOAT_VOLUME_MAX
    }
    setVolume(player, newVolume)
}

/**
 * Only the mix slot changes, with -1 in the other three slots as in every setReverb call here. The
 * clamp to [0, 1] holds the reverb fade at 0 once it gets there.
 */
private fun tweakReverb(player: Long?, change: Float) {
    val currentMix = getReverbMix(player!!)
    var newMix = currentMix + change
    if (newMix < REVERB_MIX_MIN) {
        newMix = REVERB_MIX_MIN
    } else if (newMix > REVERB_MIX_MAX) {
        newMix = REVERB_MIX_MAX
    }
    setReverb(player, -1f, -1f, newMix, -1f)
}

    /**
     * Pitch has no floor above zero, so a pitch fade ends through the volume test in the fade
     * task, not here.
     */
    private fun tweakPitch(player: Long?, change: Float) {
        val currentPitch = getPitch(player!!)
        var newPitch = currentPitch + change
        // Pitch is clamped to [0.0, 1.0].
        if (newPitch < PITCH_MIN) {
            newPitch = PITCH_MIN
        } else if (newPitch > PITCH_MAX) {
            newPitch = PITCH_MAX
        }
        setPitch(player, newPitch)
    }

    /**
     * The fade floor is a small positive value rather than 0, and the stop tests compare against
     * it with <=, so a fade ends on the tick where the clamp lands on it.
     */
    private val FLOAT_VOLUME_MIN = 0.001f
    private val FLOAT_VOLUME_MAX = 1.0f
    private val REVERB_MIX_MAX = 1.0f
    private var REVERB_MIX_MIN = 0.0f
    private val PITCH_MAX = 1.0f
    private var PITCH_MIN = 0.0f

    /**
     * ConcurrentHashMap because fade tasks on Timer threads read and write these maps while the
     * receiver, which LocalBroadcastManager runs on the main thread, also changes them.
     */
    private var statusMap: MutableMap<String, Status> = ConcurrentHashMap()
    /**
     * Handles are added when created and removed only when a named stop finishes, so a handle
     * stopped by id stays in the map.
     */
    private var playerMap: MutableMap<String, Long> = ConcurrentHashMap()

private val soundReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Get extra data included in the Intent
        val action = intent.action
        // Name and ID are read for every action; an ID of -1 means no id was sent.
        val name = intent.getStringExtra("Name")
        val id = intent.getIntExtra("ID", -1)

        if (action == ACTION_PLAY) {
            val queue = intent.getStringExtra("Queue")
            val looping = intent.getBooleanExtra("Loop", false)
            val isLong = intent.getBooleanExtra("Long", false)
            val volume = intent.getFloatExtra("Volume", 1.0f)
            val instance = intent.getIntExtra("Instance",0)
            val reset = intent.getBooleanExtra("Reset", false)

            log.info( "Request Play(Name: $name, Queue: $queue, Loop: $looping")

            // Precedence: a Queue extra wins, then ID, then Name; a queue request without an Index
            // is ignored.
            if (queue != null) {
                val index = intent.getIntExtra("Index", -1)
                if (index != -1) {
                    playSoundInQueue(queue, index, looping)
                }
            } else if (id != -1) {
                playSound(id, looping, volume)
            } else {
                playSound(name, looping, volume, isLong, instance, reset)
            }
        } else if (action == ACTION_STOP) {
            val queue = intent.getStringExtra("Queue")
            val isLong = intent.getBooleanExtra("Long", false)
            val instance = intent.getIntExtra("Instance",0)
            val withPitch = intent.getBooleanExtra("Pitch",false)

            log.info("Request Stop(ID: $id, Name: $name, Queue: $queue")

            // A queue stop calls stop on the SoundPool player directly, with no fade and without
            // removing it, so the queue can be played again.
            if (queue != null) {
                val soundPoolPlayer = soundMap!![queue]
                if (soundPoolPlayer != null) {
                    soundPoolPlayer.stop()
                }
            } else if (id != -1) {
                stopSound(id)
            } else {
                stopSound(name, isLong, instance, withPitch)
            }
        } else if (action == ACTION_CONFIG) {
            // Config applies to every backend holding the name; each setting changes only when its
            // extra is present, so absent extras leave the current value.
            val player = playerMap[name]
            if (player != null) {

                // Check for pitch changes
                if (intent.hasExtra("Pitch")) {
                    // Pitch and Volume are read as Float here; an extra put as a Double comes back
                    // as the default 1.0, because Intent getters return the default when the type
                    // does not match.
                    val pitch = intent.getFloatExtra("Pitch", 1.0f)
                    setPitch(player, pitch)
                }

                // Check for volume changes
                if (intent.hasExtra("Volume")) {
                    val volume = intent.getFloatExtra("Volume", 1.0f)
                    setVolume(player, volume)
                }

                // Check for looping changes
                if (intent.hasExtra("Looping")) {
                    val looping = intent.getBooleanExtra("Looping", false)
                    setLooping(player, looping)
                }

                // Check for Reverb changes
                if (intent.hasExtra("Reverb.WetDryMix")) {
                    val wetdrymix = intent.getFloatExtra("Reverb.WetDryMix", -1.0f)
                    // A negative mix or room size is skipped; the other slots get -1, as in
                    // tweakReverb.
                    if (wetdrymix >= 0.0f) {
                        setReverb(player, -1.0f, -1.0f, wetdrymix, -1.0f)
                    }
                }
                if (intent.hasExtra("Reverb.RoomSize")) {
                    val roomsize = intent.getFloatExtra("Reverb.RoomSize", -1.0f)
                    if (roomsize >= 0.0f) {
                        setReverb(player, -1.0f, -1.0f, -1.0f, roomsize)
                    }
                }

                // Check for EQ changes
                if (intent.hasExtra("EQ.Low")) {
                    // EQ is applied only when EQ.Low is present; a missing Mid or High is passed
                    // as 1.0.
                    val low = intent.getFloatExtra("EQ.Low", 1.0f)
                    val mid = intent.getFloatExtra("EQ.Mid", 1.0f)
                    val high = intent.getFloatExtra("EQ.High", 1.0f)
                    setEQ(player, low, mid, high)
                }
            }

            val mediaPlayer = mediaMap!![name]
            if (mediaPlayer != null) {
                // Check for pitch changes
                if (intent.hasExtra("Pitch")) {
                    val pitch = intent.getFloatExtra("Pitch", 1.0f)
                    log.info( "Request (Long) Pitch(Name: $name, Pitch: $pitch")

                    // The test is strictly greater than M, so on API 23 itself the MediaPlayer
                    // pitch request is ignored; the value is passed to setSpeed.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                        val params = PlaybackParams()
                        params.setSpeed(pitch)
                        mediaPlayer.setPlaybackParams(params)
                    }
                }
            }

            val poolPlayer = soundMap!![name]
            if (poolPlayer != null) {
                // Check for pitch changes
                if (intent.hasExtra("Pitch")) {
                    val pitch = intent.getFloatExtra("Pitch", 1.0f)
                    log.info("Request Pitch(Name: $name, Pitch: $pitch")
                    poolPlayer.setPitch(pitch)
                }

                // Check for volume changes
                if (intent.hasExtra("Volume")) {
                    val volume = intent.getFloatExtra("Volume", 1.0f)
                    log.info("Request Volume(Name: $name, Volume: $volume")
                    poolPlayer.volume = volume
                }
            }
        } else if (action == ACTION_INIT_QUEUE) {
            val queueName = intent.getStringExtra("Queue")
            val pathList = intent.getStringArrayExtra("Paths")

            // An existing queue with this name is kept, and the new Paths are ignored.
            var player = soundMap!![queueName]
            if (player == null) {
                player = SoundPoolPlayer.create(applicationContext, pathList)
                soundMap!![queueName] = player
            }

            log.info("Request Init(Name: $name, Queue: $queueName")
        } else if (action == ACTION_SEQUENCER_INIT) {
            val scheme = intent.getStringExtra("Name")
            val paths = intent.getStringArrayListExtra("Paths")
            // Paths is read as an ArrayList<String>, so a sender must use putStringArrayListExtra;
            // a missing list skips the init.
            val pathArray = paths?.toTypedArray()

            if (pathArray != null) {
                val assets = this@SoundService.assets
                val apkPath = this@SoundService.packageResourcePath
                sequencerInit(assets, apkPath, scheme, pathArray)
            }
        } else if (action == ACTION_SEQUENCER_ADD) {
            val scheme = intent.getStringExtra("Name")
            val path = intent.getStringExtra("Path")
            val tag = intent.getIntExtra("Tag", 0)
            val clear = intent.getBooleanExtra("Clear", false)
            val pitch = intent.getDoubleExtra("Pitch", 1.0)
            // name and scheme both come from the Name extra, so this check covers scheme. Pitch is
            // read as a Double here, unlike the Float pitch of ACTION_CONFIG.
            if (name != null) {
                sequencerAdd(scheme, path, tag, clear, pitch)
            }
        } else if (action == ACTION_SEQUENCER_PLAY) {
            val scheme = intent.getStringExtra("Name")
           if (scheme != null) {
               sequencerPlay(scheme)
           }
        } else if (action == ACTION_SEQUENCER_STOP) {
            val scheme = intent.getStringExtra("Name")
            if (scheme != null) {
               sequencerStop(scheme)
            }
        } else if (action == ACTION_SEQUENCER_NEXT) {
            val scheme = intent.getStringExtra("Name")
            if (scheme != null) {
                sequencerNext(scheme)
            }
        } else if (action == ACTION_SEQUENCER_CONFIG) {
            val scheme = intent.getStringExtra("Name")
            if (scheme != null) {
                if (intent.hasExtra("Volume")) {

                    // Sequencer volume is a Double extra, unlike the Float Volume read for
                    // ACTION_PLAY and ACTION_CONFIG.
                    val volume = intent.getDoubleExtra("Volume", 1.0)
                    sequencerSetVolume(scheme, volume)
                }
            }
        }
    }
}

/**
 * Only logs; a finished MediaPlayer entry stays in mediaMap until a stop removes it.
 */
private val soundCompletionListener = MediaPlayer.OnCompletionListener { mp ->
    log.info("Sound finished")
}

private val soundErrorListener = object : MediaPlayer.OnErrorListener {
    override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        log.info("Sound Error$what")
        // Returning false reports the error as unhandled, and MediaPlayer then calls the
        // completion listener as well.
        return false
    }
}

/**
 * Fade state per key in statusMap: a stop writes Stopping, a play during Stopping writes Cancel,
 * the fade task turns Cancel into Cancelling and ends, and any other play writes Playing.
 */
private enum class Status {
    Playing,
    Stopping,
    Cancel,
    Cancelling
}

/**
 * Forwards a name and tag to Sounds.postNotification; it is public and not external, unlike the
 * functions below.
 */
fun playerCallback(name: String?, tag: Int) {

    Sounds.postNotification(name, tag)
}

    /* Native methods implemented by the 'AudioPlayer' native library,
    * which is packaged with this application.
    */
    external fun stringFromJNI(): String

    /**
     * Both constructors return a Long handle, which callers treat as failed when it is 0; that
     * handle is the first argument of the per-player external functions below.
     */
    external fun AudioPlayer(manager: AssetManager, apkPath: String, path: String, key: String, looping: Boolean): Long
    external fun AudioPlayer2(manager: AssetManager, apkPath: String, key: String, start: Long, length: Long): Long
    external fun onPlay(player: Long, volume: Float, reset: Boolean)
    external fun onStop(player: Long)
    external fun onClose(player: Long)
    external fun setGlobalParams(sampleRate: Int, bufferSize: Int)
    external fun setLooping(player: Long, l: Boolean)
    external fun setVolume(player: Long, volume: Float)
    external fun setReverb(player:Long, wet:Float, dry:Float, mix:Float, roomsize:Float)
    external fun setEQ(player:Long, low:Float, mid:Float, high:Float)
    external fun getVolume(player: Long): Float
    external fun getReverbMix(player: Long): Float
    external fun setPitch(player:Long, pitch:Float)
    external fun getPitch(player:Long): Float
    external fun hasReverb(player:Long): Boolean

    /**
     * Sequencers are addressed by name string, not by handle; the receiver does not keep the Long
     * returned by sequencerInit.
     */
    external fun sequencerInit(manager: AssetManager, apkPath: String, sequencerName: String, pathArray: Array<String>): Long
    external fun sequencerAdd(sequencerName: String, name: String, tag: Int, clear: Boolean, pitch: Double)
    external fun sequencerPlay(sequencerName: String)
    external fun sequencerNext(sequencerName: String)
    external fun sequencerStop(sequencerName: String)
    external fun sequencerSetVolume(sequencerName: String, volume: Double)

    /**
     * Senders must use these exact action strings; the init block loads the native library before
     * any external function can run.
     */
    companion object {
        val log = Logger.getLogger("SoundService")
        internal var ACTION_PLAY = "play"
        internal var ACTION_STOP = "stop"
        internal var ACTION_CONFIG = "config"
        internal var ACTION_DONE = "done"
        internal var ACTION_INIT_QUEUE = "init_queue"

        internal var ACTION_SEQUENCER_INIT = "sequencer_init"
        internal var ACTION_SEQUENCER_ADD = "sequencer_add"
        internal var ACTION_SEQUENCER_PLAY = "sequencer_play"
        internal var ACTION_SEQUENCER_STOP = "sequencer_stop"
        internal var ACTION_SEQUENCER_NEXT = "sequencer_next"
        internal var ACTION_SEQUENCER_CONFIG = "sequencer_config"

        // Load native library
        init {
            System.loadLibrary("AudioPlayer")
        }
    }
}
