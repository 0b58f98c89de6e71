/*
 * Timed instruction with up to three optional float parameters.
 */
package com.pelbenex.traincontroller

internal data class SongEvent(
        val time: Float,
        val instruction: String,
        val p1: Float?,
        val p2: Float?,
        val p3: Float?)
