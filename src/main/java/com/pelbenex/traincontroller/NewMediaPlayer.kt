package com.pelbenex.traincontroller

import android.media.MediaPlayer

class NewMediaPlayer : MediaPlayer() {

    /**
     * Holds the last applied volume, because MediaPlayer offers no volume getter.
     */
    private var currentVolume : Float = 1f

    fun getVolume(): Float = currentVolume

    // Clamps to [0, 1] and applies only noticeable changes
    override fun setVolume(newVolume: Float) {
        var vol = newVolume
        if (vol < 0)
            vol = 0F
        else if (vol > 1)
            vol = 1.0f
        // Example: going from 0.5 to 0.5005 is a change of 0.0005, so it is skipped.
        val changed = Math.abs(vol - currentVolume) > 0.001
        if (changed) {
            super.setVolume(vol, vol)
            currentVolume = vol
        }
    }
}
