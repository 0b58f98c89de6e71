/*
 * A radio button that plays a sound after every toggle, even when the platform leaves an already
 * checked button unchanged.
 */
package com.pelbenex.traincontroller

import android.content.Context
import android.support.v7.widget.AppCompatRadioButton
import android.util.AttributeSet

class MyRadioButton : AppCompatRadioButton {
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {}
    constructor(context: Context) : super(context) {}

    override fun toggle() {
        super.toggle()
        Sounds.playSound(Sounds.SFX.radioButton)
    }
}
