/*
 * An image button with no behaviour of its own: both constructors pass their arguments straight to
 * AppCompatImageButton.
 */
package com.pelbenex.traincontroller

import android.content.Context
import android.support.v7.widget.AppCompatImageButton
import android.util.AttributeSet

class MyImageButton : AppCompatImageButton {
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {}
    constructor(context: Context) : super(context) {}
}
