/*
 * Plays sounds through a SoundPool subclass, either one sample from a raw resource or asset
 * descriptor, or a set of asset paths played one after another from a queue. SoundPool gives no
 * end-of-playback event, so each sample's length is probed with a MediaPlayer, and a Handler posts
 * a runnable after the remaining time. That runnable marks the sound finished, calls the
 * completion listener and starts the next queued item. Pause adds the elapsed time to
 * timeSinceStart so a later play resumes with a shorter delay, while stop resets it. Instances
 * come from the companion create methods, which set the fields the load paths read.
 */
package com.pelbenex.traincontroller

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.SoundPool
import android.os.Handler
import java.io.IOException
import java.util.ArrayDeque
import java.util.Deque
import java.util.logging.Logger

/**
 * Simple wrapper for SoundPool. Handles single sound at a time playing.
 */
internal class SoundPoolPlayer(maxStreams: Int, streamType: Int, srcQuality: Int) : SoundPool(maxStreams, streamType, srcQuality) {

    /**
     * Probe player shared by the duration lookups and released once loading finishes.
     */
    private var tempPlayer: MediaPlayer? = null

    internal var mVolume = 1.0f

    /**
     * Changes apply at once to a started stream and are used as both left and right volume for
     * later starts.
     */
    var volume: Float
        get() = mVolume
        set(value) {
            mVolume = value
            if (streamId != 0) {
                setVolume(streamId, value, value)
            }
        }

    /**
     * Applied by playIt after each start, and setPitch also sets it on a live stream.
     */
    private var playRate = 1.0f

    /**
     * 0 means no stream has been started yet, so volume and pitch changes then only update the
     * stored values.
     */
    internal var streamId: Int = 0
    internal var soundId: Int = 0
    internal var resId: Int = 0
    internal var afd: AssetFileDescriptor? = null
    internal var context: Context? = null

    /**
     * Length of the single sound in milliseconds, used as the completion delay.
     */
    internal var duration: Long = 0
    internal var isPlaying = false
    internal var loaded = false

    internal var listener: MediaPlayer.OnCompletionListener? = null

    internal var handler: Handler? = null
    internal var startTime: Long = 0
    internal var endTime: Long = 0
    /**
     * Milliseconds already played before the last pause; zero marks a fresh start for playIt and
     * playID.
     */
    internal var timeSinceStart: Long = 0

    var looping = false

    private var soundQueue: Deque<SoundItem>? = null
    internal var currentItem: SoundItem? = null

    /**
     * Sample IDs by path index, filled by loadAll; durations is indexed by sample ID, not by path
     * index.
     */
    internal var IDs: IntArray? = null
    internal var durations: LongArray? = null
    internal var paths: Array<String>? = null

    inner class SoundItem(var id: Int, var looping: Boolean)

    /**
     * Runs after the remaining duration; the isPlaying check makes it do nothing once pause or
     * stop has cleared the flag.
     */
    internal var runnable: Runnable = Runnable {
        if (isPlaying) {
            isPlaying = false
            // A finished sound starts afresh on its next play rather than resuming.
            timeSinceStart = 0
            log.fine("ending..")
            // The listener receives null, not a MediaPlayer.
            listener?.onCompletion(null)
            playNext()
        }
    }

    fun pause() {
        // Only a playing sound is paused, so its elapsed time is counted once.
        if (streamId > 0 && isPlaying) {
            endTime = System.currentTimeMillis()
            timeSinceStart += (endTime - startTime)
            super.pause(streamId)
            handler?.removeCallbacks(runnable)
            isPlaying = false
        }
    }

    fun stop() {
        if (streamId > 0) {
            timeSinceStart = 0
            super.stop(streamId)
            handler?.removeCallbacks(runnable)
            isPlaying = false
        }
        if (afd !=  null) {
            try {
                afd!!.close()
                context = null
            } catch (e: Exception) {
                log.info("AFD close exception " + e.toString())
            }
        }
    }

    fun play() {
        if (!loaded) {
            loadAndPlay()
        } else {
            playIt()
        }
    }

    /**
     * Queues the sound, first filling in every ID between the last queued one and this one in
     * steps of one: with 2 last queued, adding 5 queues 3, 4 and 5, and adding 0 queues 1 and 0. A
     * repeat of the last queued ID, or of the current item when the queue is empty, is not added
     * again. Needs the path-based create, the only one that makes the queue.
     */
    fun addToQueue(id: Int, looping: Boolean) {

        var addIt = true

        val queue = soundQueue
        val lastItem = queue!!.peekLast()

        if (lastItem != null) {
            if (lastItem.id == id) {
                addIt = false
            }
            // add in any missing items from prevous to this one
            val inc = if (id >= lastItem.id) { 1 } else { -1 }
            var pre = lastItem.id + inc
            while (if (inc > 0) pre < id else pre > id) {
                val item = SoundItem(pre, looping)
                queue.addLast(item)
                pre += inc
            }
        }

        if (queue.size == 0) {
            if (currentItem != null && currentItem!!.id == id) {
                addIt = false
            }
        }

        if (addIt) {
            val item = SoundItem(id, looping)
            queue.addLast(item)
        }

        playNext()
    }

    private fun playNext() {
        // While a sound plays, nothing is started here; the runnable calls this again once that
        // sound ends.
        // Nothing is taken from the queue before every sample has loaded.
        if (loaded && !isPlaying && soundQueue != null && soundQueue!!.size > 0) {
            val queue = soundQueue
            currentItem = queue!!.removeFirst()
            // The previous stream is stopped before the next item starts, so queued sounds play
            // one at a time.
            stop()
            playID(currentItem!!.id, currentItem!!.looping)
        }
    }

    /**
     * Reports true whenever the looping property is set, even if nothing is playing.
     */
    fun isPlaying(): Boolean {
        if (looping) {
            return true
        }
        return isPlaying
    }

    fun setOnCompletionListener(listener: MediaPlayer.OnCompletionListener) {
        this.listener = listener
    }

    private fun loadAll() {
        IDs = IntArray(paths!!.size)
        // Sized one past the path count so a sample ID up to that count indexes it directly.
        durations = LongArray(paths!!.size + 1)
        // load only starts loading: the samples are ready when each has reported back.
        var pending = 0
        setOnLoadCompleteListener { soundPool, sampleId, status ->
            pending--
            if (pending == 0) {
                loaded = true
                playNext()
            }
        }
        for (ii in 0 .. paths!!.size - 1) {
            val path = paths!![ii]
            try {
                val afd = context!!.assets.openFd(path)
                if (afd != null) {
                    log.info("SPP from AFD: index: $ii, start: ${afd.startOffset}, length: ${afd.length}")
                    IDs!![ii] = super.load(afd, 1)
                    // A zero ID means the load did not start, so no completion is awaited for it.
                    if (IDs!![ii] != 0) pending++
                    durations!![IDs!![ii]] = getSoundDuration(afd)
                    afd.close()
                }
            } catch (e: IOException) {
                log.info("IOException $e")
            } finally {
                log.info("finally")
            }
        }

        log.info("durations: ${durations}")
        // The probe player is released only after every duration has been read.
        tempPlayer?.release()
        tempPlayer = null
    }

    private fun loadAndPlay() {
        if (afd != null) {
            duration = getSoundDuration(afd!!)
            soundId = super.load(afd, 1)
        } else if (resId > 0){
            duration = getSoundDuration(resId)
            soundId = super.load(context, resId, 1)
        }
        tempPlayer?.release()
        tempPlayer = null

        // The first play only starts loading; this callback marks the sample ready and starts
        // playback then.
        setOnLoadCompleteListener { soundPool, sampleId, status ->
            log.info("onLoadComplete: $status")
            loaded = true
            playIt()
        }
    }

    private fun playIt() {
        log.fine("playIt")
        if (loaded && !isPlaying) {
            // Zero elapsed time means a fresh start. Anything else resumes the paused stream, and
            // only stop or the sound's end resets it.
            if (timeSinceStart == 0L) {
                // Loop count -1 repeats without end, yet the completion runnable is still posted
                // after one duration.
                streamId = super.play(soundId, volume, volume, 1, if (looping) { -1 } else { 0 } , 1.0f)
            } else {
                super.resume(streamId)
            }
            startTime = System.currentTimeMillis()
            // Handler() binds to the calling thread's Looper, so play must be called on a thread
            // that has one, and the runnable runs there.
            handler = Handler()
            // Example: a 3000 ms sound paused after 1200 ms resumes with the runnable posted for
            // 1800 ms.
            handler!!.postDelayed(runnable, duration - timeSinceStart)
            isPlaying = true
            super.setRate(streamId, playRate)
        }
    }

    /**
     * Queue counterpart of playIt, taking the delay from durations by sample ID.
     */
    private fun playID(id: Int, looping: Boolean) {
        log.info("playID(id: $id, looping: $looping")
        if (loaded && !isPlaying) {
            if (timeSinceStart == 0L) {
                streamId = super.play(id, volume, volume, 1, if (looping) { -1 } else { 0 } , 1.0f)
            } else {
                super.resume(streamId)
            }
            startTime = System.currentTimeMillis()
            handler = Handler()
            handler!!.postDelayed(runnable, durations!![id] - timeSinceStart)
            isPlaying = true
        }
    }

    /**
     * Creates a MediaPlayer only to read the length in milliseconds, then releases it.
     */
    private fun getSoundDuration(rawId: Int): Long {
        val mediaPlayer = MediaPlayer.create(context, rawId)
        val duration = mediaPlayer.duration
        mediaPlayer.release()
        return duration.toLong()
    }

    private fun getSoundDuration(afd: AssetFileDescriptor): Long {
        var ret = 0L

        // One MediaPlayer is reused for every duration probe and reset after each, so
        // setDataSource can be called again; loading releases it when done. If prepare fails,
        // the duration stays 0.
        if (tempPlayer == null) {
            tempPlayer = MediaPlayer()
            tempPlayer?.reset()
            tempPlayer?.setAudioStreamType(AudioManager.STREAM_MUSIC)
            tempPlayer?.setOnErrorListener { mp, what, extra ->
                log.info("onError")
                false
            }
            tempPlayer?.setOnPreparedListener { mediaPlayer ->
                log.info("onPrepared")
                ret = mediaPlayer.duration.toLong()
            }
        }

        try {
            tempPlayer?.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            tempPlayer?.prepare()
            // prepare is synchronous, so the duration can be read right after it.
            ret = tempPlayer!!.duration.toLong()
        } catch (e: Exception) {
            log.info("MediaPlayer Exception" + e.toString())
        } finally {
            tempPlayer?.reset()
        }

        log.info("getSoundDuration returning $ret")
        return ret
    }

    fun setPitch(pitch: Float) {
        playRate = pitch
        if (streamId != 0) {
            setRate(streamId, pitch)
        }
    }

    companion object {

        internal val log = Logger.getLogger("SoundPoolPlayer")

        /**
         * Single-sound instances use one stream and load lazily on the first play.
         */
        fun create(context: Context, resId: Int) : SoundPoolPlayer {
            val spp = SoundPoolPlayer(1, AudioManager.STREAM_MUSIC, 0)
            spp.context = context
            spp.resId = resId
            return spp
        }

        fun create(context: Context, afd: AssetFileDescriptor) : SoundPoolPlayer {
            log.info("SPP from AFD: start: ${afd.startOffset}, length: ${afd.length}")
            val spp = SoundPoolPlayer(1, AudioManager.STREAM_MUSIC, 0)
            spp.context = context
            spp.resId = 0
            spp.afd = afd
            return spp
        }

        /**
         * Loading of all paths starts here, and queued items begin playing once every load has
         * completed.
         */
        fun create(context: Context, paths: Array<String>) : SoundPoolPlayer {
            val spp = SoundPoolPlayer(paths.size, AudioManager.STREAM_MUSIC, 0)
            spp.context = context
            spp.paths = paths
            spp.soundQueue = ArrayDeque<SoundItem>()
            spp.loadAll()
            return spp
        }
    }
}
