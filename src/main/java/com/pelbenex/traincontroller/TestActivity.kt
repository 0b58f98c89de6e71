/*
 * Shows a short message for each gamepad button press and joystick movement it recognises, by
 * overriding the activity's key and generic-motion dispatch. Key events for A, B, C and Y are
 * consumed after their message. X and every other key, and every motion event, still go on to the
 * default dispatch. Input it does not recognise is only logged at fine level.
 */
package com.pelbenex.traincontroller

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.InputDevice
import android.view.InputEvent
import android.view.KeyEvent
import android.view.MotionEvent
import java.util.logging.Logger

class TestActivity : AppCompatActivity() {

    val train:Train? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test)
    }

    fun fromGamepadDevice(event: KeyEvent): Boolean {
        // Kotlin's infix and binds tighter than !=, so the masked source is compared against the
        // whole SOURCE_GAMEPAD value, and the result is true when any of those bits is missing.
        return event.source and InputDevice.SOURCE_GAMEPAD != InputDevice.SOURCE_GAMEPAD
    }

    fun fromDpadDevice(event: InputEvent): Boolean {
        return event.source and InputDevice.SOURCE_DPAD != InputDevice.SOURCE_DPAD
    }

    fun fromDpadDevice(event: MotionEvent): Boolean {
        return event.source and InputDevice.SOURCE_DPAD != InputDevice.SOURCE_DPAD
    }




    override fun dispatchGenericMotionEvent(event: MotionEvent?): Boolean {
        // A joystick's move carries every axis: the first one off centre names the stick moved.
        val axis = if (event != null && event.isFromSource(InputDevice.SOURCE_JOYSTICK) && event.action == MotionEvent.ACTION_MOVE)
            // The order of this list decides which stick wins: a diagonal push on the left stick
            // moves X and Y together, and it is reported as X.
            listOf(MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ).firstOrNull { event.getAxisValue(it) != 0f }
        else null
        when (axis) {
            MotionEvent.AXIS_X -> {
                toast("Left Joystick Left/Right")
            }
            MotionEvent.AXIS_Y -> {
                toast("Left Joystick Up/Down")
            }
            MotionEvent.AXIS_Z  -> {
                toast("Right Joystick Left/Right")
            }
            MotionEvent.AXIS_RZ  -> {
                toast("Right Joystick Up/Down")
            }
            else  -> {
                // Reached for a null event, a non-joystick source, an action other than move, or
                // when all four axes sit at zero.
                log.fine("MotionEvent ${event?.getAction()}")
            }
        }
        // Always forwarded, so the messages never consume a motion event.
        return super.dispatchGenericMotionEvent(event)
    }

    /**
     * There is no check on the action, so the key-down and the key-up of one press each show the
     * message.
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        var completed = false
        when (event?.keyCode) {
            KeyEvent.KEYCODE_BUTTON_A -> {
                toast("Button A")
                completed = true
            }
            KeyEvent.KEYCODE_BUTTON_B -> {
                toast("Button B")
                completed = true
            }
            KeyEvent.KEYCODE_BUTTON_C -> {
                toast("Button C")
                completed = true
            }
            KeyEvent.KEYCODE_BUTTON_X -> {
                toast("Button X")
            }
            KeyEvent.KEYCODE_BUTTON_Y -> {
                toast("Button Y")
                completed = true
            }
            else -> {
                log.fine("Button ${event?.keyCode}")
            }
        }
        if (!completed)
            return super.dispatchKeyEvent(event)
        else
            return completed

    }

    companion object {
        val log = Logger.getLogger("TestActivity")
    }

}
