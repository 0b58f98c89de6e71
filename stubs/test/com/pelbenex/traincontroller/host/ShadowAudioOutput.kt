// Stand-in for the phone's audio output as the platform reports it: AudioManager.getProperty
// answers PROPERTY_OUTPUT_SAMPLE_RATE and PROPERTY_OUTPUT_FRAMES_PER_BUFFER from AudioSystem's
// primary output, which Robolectric leaves at none. Registered as a shadow (robolectric.properties
// "shadows=" or @Config(shadows = ...)); tests may report other values through [sampleRate] and
// [framesPerBuffer].
package com.pelbenex.traincontroller.host

import android.media.AudioSystem
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioSystem

@Implements(AudioSystem::class)
class ShadowAudioOutput : ShadowAudioSystem() {

    companion object {
        /** A typical phone's primary output. */
        var sampleRate = 48000
        var framesPerBuffer = 192

        @JvmStatic
        @Implementation
        fun getPrimaryOutputSamplingRate(): Int = sampleRate

        @JvmStatic
        @Implementation
        fun getPrimaryOutputFrameCount(): Int = framesPerBuffer
    }
}
