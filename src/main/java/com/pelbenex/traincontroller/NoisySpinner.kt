/*
 * A spinner that changes when selection callbacks fire. The one-argument setSelection also reports
 * reselecting the current position, which the base spinner would not do. The flagged overload
 * detaches the listener by default, so selections made in code do not notify it.
 */
package com.pelbenex.traincontroller

import android.content.Context
import android.support.v7.widget.AppCompatSpinner
import android.util.AttributeSet

class NoisySpinner : AppCompatSpinner {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun setSelection(position: Int) {

        // Notify the listener even when the same position is selected again
        if (position == selectedItemPosition)
            // Runs before super.setSelection, so the listener is called before the spinner handles
            // the selection itself.
            onItemSelectedListener?.onItemSelected(this, selectedView, position, selectedItemId)

        super.setSelection(position)
    }

    fun setSelection(position : Int, animate : Boolean, noCallback : Boolean = true) {
        val actualListener = onItemSelectedListener

        if (noCallback)
            onItemSelectedListener = null

        super.setSelection(position, animate)

        if (noCallback)
            onItemSelectedListener = actualListener
    }
}
