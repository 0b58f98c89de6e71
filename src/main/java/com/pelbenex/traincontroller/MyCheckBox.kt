/*
 * A checkbox that plays the radio-button sound effect after every toggle, as on a click; setting
 * isChecked directly plays no sound.
 */
package com.pelbenex.traincontroller

import android.content.Context
import android.support.v7.widget.AppCompatCheckBox
import android.util.AttributeSet

class MyCheckBox : AppCompatCheckBox {
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {}
    constructor(context: Context) : super(context) {}

    override fun toggle() {
        super.toggle()
        Sounds.playSound(Sounds.SFX.radioButton)
    }
}
