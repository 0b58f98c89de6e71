/*
 * Shows one train as a row. The text colour and connect-button state follow whether the train is
 * connected, available or neither, and the firmware button is visible only for a connected train
 * with old firmware. inflate builds the row and wires up its buttons. setTrain must be called
 * before any button is pressed, because both listeners dereference the train with !!. Button
 * presses are not handled here; they are sent as local broadcasts that use TrainManager's action
 * names and carry the train's ID.
 */
package com.pelbenex.traincontroller

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.support.v4.content.LocalBroadcastManager
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import java.util.logging.Logger

/**
 * Row showing a train's name, its connect button and a firmware update button.
 */
class TrainView : RelativeLayout {
    companion object {
        val log = Logger.getLogger(TrainView::class.java.simpleName)


        fun inflate(parent: ViewGroup): TrainView {
            val lf = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // Inflating with a null parent means the root's XML layout params are not applied.
            // setupChildren runs right after inflation so the buttons have their listeners.
            return (lf.inflate(R.layout.view_train, null) as TrainView).also { it.setupChildren() }
        }
    }

    private var train: Train? = null
    constructor(context: Context) : super(context) {
        log.info("1 param constructor")
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        log.info("2 param constructor")
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int = 0) : super(context, attrs, defStyle) {
        log.info("3 param constructor")
    }



    private val connectTouchListener = object : OnTouchListener {
        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            // The listener acts only on ACTION_UP and returns false, so the button still gets the
            // touch for its own pressed and click handling.
            when (event?.actionMasked) {
                MotionEvent.ACTION_UP -> {
                    log.info("onConnectButton")
                    val button = v as ImageButton
                    val action = if (train!!.isConnected) {
                        TrainManager.ACTION_DISCONNECT_REQUEST
                    } else {
                        // While a connect is pending, the button stays selected and disabled until
                        // setTrain sets it again from the train's state.
                        button.isSelected = true
                        button.isEnabled = false
                        TrainManager.ACTION_CONNECT_REQUEST
                    }
                    val bcManager = LocalBroadcastManager.getInstance(context)
                    bcManager.sendBroadcast(Intent(action).putExtra(TrainManager.TRAIN_ID, train!!.ID!!))
                }
            }
            return false
        }
    }

    /**
     * Unlike connect, this listener fires on a full click and sends the request whatever the
     * train's state; whether the button can be seen at all is decided in setTrain.
     */
    private val firmwareClickListener = object : OnClickListener {
        override fun onClick(v: View?) {
            log.info("onFirmwareButton")
            val action = TrainManager.ACTION_FIRMWARE_UPDATE_REQUEST
            val bcManager = LocalBroadcastManager.getInstance(context)
            bcManager.sendBroadcast(Intent(action).putExtra(TrainManager.TRAIN_ID, train!!.ID!!))
        }
    }

    private fun setupChildren() {
        findViewById<ImageButton>(R.id.button_connect).run {
            isEnabled = true
            isSelected = false
            setOnTouchListener(connectTouchListener)
        }
        findViewById<ImageButton>(R.id.button_firmware).run {
            setOnClickListener(firmwareClickListener)
        }
    }

    fun setTrain(train: Train) {
        this.train = train

        // For the ezapp flavour, matched without regard to case, the row gets a white background
        // and darker text colours.
        if (BuildConfig.FLAVOR.equals("ezapp", ignoreCase = true)) {
            setBackgroundColor(resources.getColor(R.color.colorWhite))
        }

        findViewById<TextView?>(R.id.text_name)?.text = train.name
        // There are three states: connected gives an enabled, selected button; not available gives
        // a disabled one; otherwise the button is enabled and unselected.
        if (train.isConnected) {
            if (BuildConfig.FLAVOR.equals("ezapp", ignoreCase = true)) {
                findViewById<TextView>(R.id.text_name).setTextColor(Color.BLACK)
            } else {
                findViewById<TextView>(R.id.text_name).setTextColor(Color.WHITE)
            }
            findViewById<ImageButton>(R.id.button_connect).run {
                isEnabled = true
                isSelected = true
            }
        } else if (!train.isAvailable) {
            if (BuildConfig.FLAVOR.equals("ezapp", ignoreCase = true)) {
                findViewById<TextView>(R.id.text_name).setTextColor(Color.DKGRAY)
            } else {
                findViewById<TextView>(R.id.text_name).setTextColor(Color.LTGRAY)
            }
            findViewById<ImageButton>(R.id.button_connect).run {
                isSelected = false
                isEnabled = false
            }
        } else {
            if (BuildConfig.FLAVOR.equals("ezapp", ignoreCase = true)) {
                findViewById<TextView>(R.id.text_name).setTextColor(Color.DKGRAY)
            } else {
                findViewById<TextView>(R.id.text_name).setTextColor(Color.LTGRAY)
            }
            findViewById<ImageButton>(R.id.button_connect).run {
                isEnabled = true
                isSelected = false
            }
        }
        // INVISIBLE keeps the button's space in the layout, unlike GONE, so the row does not shift
        // when the button appears.
        if (train.oldFirmware && train.isConnected) {
            findViewById<ImageButton>(R.id.button_firmware).visibility = VISIBLE
        } else {
            findViewById<ImageButton>(R.id.button_firmware).visibility = INVISIBLE
        }
    }

}
