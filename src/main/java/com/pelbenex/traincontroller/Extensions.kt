/*
 * Small shared helpers: a float formatter with a chosen number of decimals, a SeekBar listener
 * that forwards only progress changes, and a short toast from any Context.
 */
package com.pelbenex.traincontroller

import android.content.Context
import android.widget.SeekBar
import android.widget.Toast

// Float to string rounded to "digits" decimal places
fun Float.format(digits: Int) = java.lang.String.format("%." + digits + "f", this)


// Sets a listener that only reports progress changes
inline fun SeekBar.onProgressChanged(
        crossinline callback: (seekBar: SeekBar, progress: Int, fromUser: Boolean) -> Unit) {
    // Replaces any listener already on the bar; the touch start and stop events are ignored.
    this.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            callback.invoke(seekBar, progress, fromUser)
        }

        override fun onStartTrackingTouch(p0: SeekBar?) {
        }

        override fun onStopTrackingTouch(p0: SeekBar?) {
        }
    })
}

/**
 * Always uses the short display length.
 */
fun Context.toast(s: String) {
    Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
}
