/*
 * Edits one train light, chosen by port, through a name field, an on/off button, a type spinner
 * and a value seek bar. Assigning train runs setupChildren. It looks up the light in train.lights
 * by port, attaches trainManager and the train to it, and loads its state into the child views. It
 * also installs listeners that write user changes straight back into that light object. So
 * trainManager and port must be set before train, or the light gets a null manager or is not found
 * at all. setEnabled and fixColors restyle the children by port, and the companion object inflates
 * the layout into a LightView.
 */
package com.pelbenex.traincontroller

import android.content.Context
import android.graphics.PorterDuff
import android.support.v7.widget.AppCompatSeekBar
import android.support.v7.widget.AppCompatSpinner
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import java.util.Timer
import java.util.logging.Logger

class LightView : LinearLayout {
    var trainManager : TrainManager? = null
    var port : String? = null
    /**
     * Every assignment, even of the same train, rebuilds the children's state and listeners from
     * the current port.
     */
    var train : Train? = null
        set(train) {
            field = train
            setupChildren()
        }
    var mTimer : Timer? = null

    constructor(context: Context) : super(context) {
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
    }

    private fun setupChildren() {
        // This is null when train or its lights is null or there is no light for port; every later
        // use goes through ?. so the view still builds without a light.
        val light = train?.lights?.get(port)
        if (light != null) {
            light.manager = trainManager
        }
        if (light != null) {
            light.train = train
        }
        // The name is filled only once a port is set; with a null light the field is set to null
        // text.
        if (port != null) { findViewById<EditText>(R.id.edit_name).setText(light?.name, TextView.BufferType.EDITABLE) }

        // The on/off state is shown only for an enabled light; otherwise the button keeps whatever
        // selection it had.
        if (light != null && light.enabled) {
            findViewById<MyImageButton>(R.id.button_light).setSelected(light.onoff)
        }
        findViewById<MyImageButton>(R.id.button_light).setOnClickListener(object: View.OnClickListener {
            override fun onClick(button: View) {
                // A Switch light acts as momentary here: each tap sets onoff to true and leaves
                // the button's selection alone, while other types toggle the selection and copy it
                // into onoff.
                if (light?.type == "Switch") {
                    light?.onoff = true
                } else {
                    button.isSelected = !button.isSelected
                    light?.onoff = button.isSelected
                }
            }
        })

        // The bar runs from 0 to Max minus Min of the light's type, so position 0 stands for Min.
        // Each type loads a different field: value for On/Off, holdover for Ditch2 and period for
        // the rest. No type, or an unlisted one, leaves the bar as the layout set it.
        when (light?.type) {
            "On/Off" -> {
                findViewById<AppCompatSeekBar>(R.id.seek_value).max = TrainLight.OnOff.Max.number - TrainLight.OnOff.Min.number
                findViewById<AppCompatSeekBar>(R.id.seek_value).progress = light?.value ?: TrainLight.OnOff.Default.number
            }
            "Switch" -> {
                findViewById<AppCompatSeekBar>(R.id.seek_value).max = TrainLight.Switch.Max.number - TrainLight.Switch.Min.number
                findViewById<AppCompatSeekBar>(R.id.seek_value).progress = light?.period ?: TrainLight.Switch.Default.number
            }
            "Flash" -> {
                findViewById<AppCompatSeekBar>(R.id.seek_value).max = TrainLight.Flash.Max.number - TrainLight.Flash.Min.number
                findViewById<AppCompatSeekBar>(R.id.seek_value).progress = light?.period ?: TrainLight.Flash.Default.number
            }
            "Ditch1" -> {
                findViewById<AppCompatSeekBar>(R.id.seek_value).max = TrainLight.Ditch1.Max.number - TrainLight.Ditch1.Min.number
                findViewById<AppCompatSeekBar>(R.id.seek_value).progress = light?.period ?: TrainLight.Ditch1.Default.number
            }
            "Ditch2" -> {
                findViewById<AppCompatSeekBar>(R.id.seek_value).max = TrainLight.Ditch2.Max.number - TrainLight.Ditch2.Min.number
                findViewById<AppCompatSeekBar>(R.id.seek_value).progress = light?.holdover ?: TrainLight.Ditch2.Default.number
            }
        }
        // Changes reach the light only when the user lets go of the thumb; the other two callbacks
        // just print.
        findViewById<AppCompatSeekBar>(R.id.seek_value).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                print("light intensity changed")
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                print("started tracking light intensity")
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                print("send new value to train")
                // Nothing is stored while the view has no train, even though light was captured
                // when setupChildren ran.
                if (train != null) {

                    // Adds the type's Min back to the bar position. For a Flash light, a thumb at
                    // 0 stores Flash.Min.number and one at the far right stores Flash.Max.number.
                    // An unknown type stores the raw position.
                    var value = seekBar?.progress ?: 0
                    when (light?.type) {
                        "On/Off" -> value += TrainLight.OnOff.Min.number
                        "Switch" -> value += TrainLight.Switch.Min.number
                        "Flash" -> value += TrainLight.Flash.Min.number
                        "Ditch1" -> value += TrainLight.Ditch1.Min.number
                        "Ditch2" -> value += TrainLight.Ditch2.Min.number
                    }
                    // The result always goes to period, whatever the type; Ditch2 also copies it
                    // into holdover.
                    light?.period = value
                    if (light?.type == "Ditch2") {
                        light?.holdover = value
                    }
                }
            }
        })
        // Colours are applied once the seek bar is configured, and again from setEnabled, because
        // both depend on port.
        fixColors()

        findViewById<EditText>(R.id.edit_name).setOnEditorActionListener(
                object : TextView.OnEditorActionListener {
                    override fun onEditorAction(textView: TextView, actionID: Int, keyEvent: KeyEvent?): Boolean {
                        log.info("onEditAction: " + actionID + ", " + keyEvent)
                        // Only IME_NULL, the action ID reported for the Enter key, commits the
                        // name and toggles the soft keyboard. Returning false lets the editor's
                        // default handling run as well.
                        if (actionID == EditorInfo.IME_NULL) {
                            light?.name = textView.getText().toString()
                            val imManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                            imManager.toggleSoftInput(0, 0)
                        }
                        return false
                    }
                })
        // The same array sets the spinner's entry order and maps the light's type to a position
        // through indexOf.
        val values = arrayOf("On/Off", "Flash", "Ditch1", "Ditch2", "Switch")
        val adapter = ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, values)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        // Apply the adapter to the spinner
        findViewById<AppCompatSpinner>(R.id.spinner_type).adapter = adapter
        // The selection is set before the listener is attached. Setting isEnabled goes through the
        // overridden setEnabled, which recolours the children and syncs the button with onoff.
        if (light != null) {
            val position = values.indexOf(light.type)
            findViewById<AppCompatSpinner>(R.id.spinner_type).setSelection(position)
            isEnabled = light.enabled
        }
        findViewById<AppCompatSpinner>(R.id.spinner_type).setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // An item was selected. You can retrieve the selected item using
                // parent.getItemAtPosition(pos)
                val name = parent?.getItemAtPosition(position).toString()
                // Picking an entry rewrites the light's type first, then resets visibility and
                // reloads the labels and range for that type.
                light?.type = name
                // The button is re-enabled only when the whole view is enabled, which undoes the
                // disable that Ditch2 applies further down.
                if (isEnabled) {
                    findViewById<MyImageButton>(R.id.button_light).isEnabled = true
                }
                findViewById<AppCompatSeekBar>(R.id.seek_value).visibility = VISIBLE
                findViewById<TextView>(R.id.text_minimum).visibility = VISIBLE
                findViewById<TextView>(R.id.text_maximum).visibility = VISIBLE
                findViewById<TextView>(R.id.text_hint).visibility = VISIBLE

                when (name) {
                    "On/Off" -> {
                        findViewById<TextView>(R.id.text_minimum).text = "Dim"
                        findViewById<TextView>(R.id.text_maximum).text = "Bright"
                        findViewById<TextView>(R.id.text_hint).text = "Brightness"
                        findViewById<AppCompatSeekBar>(R.id.seek_value).max = TrainLight.OnOff.Max.number
                        // On ports ACC3 and ACC4 the On/Off type hides the slider and its labels,
                        // leaving only the on/off button.
                        if (port == "ACC3" || port == "ACC4") {
                            findViewById<AppCompatSeekBar>(R.id.seek_value).visibility = INVISIBLE
                            findViewById<TextView>(R.id.text_minimum).visibility = INVISIBLE
                            findViewById<TextView>(R.id.text_maximum).visibility = INVISIBLE
                            findViewById<TextView>(R.id.text_hint).visibility = INVISIBLE
                        }
                        if (light != null) {
                            findViewById<AppCompatSeekBar>(R.id.seek_value).progress = light?.period ?: return
                        }
                    }
                    "Switch" -> {
                        // Labels show the range divided by 1000.0 with an "s" suffix, so 1500
                        // would read 1.5s. The progress subtracts Min to match the offset that
                        // onStopTrackingTouch adds back.
                        findViewById<TextView>(R.id.text_minimum).text = "${TrainLight.Switch.Min.number / 1000.0}s"
                        findViewById<TextView>(R.id.text_maximum).text = "${TrainLight.Switch.Max.number / 1000.0}s"
                        findViewById<TextView>(R.id.text_hint).text = "Duration"
                        findViewById<AppCompatSeekBar>(R.id.seek_value).max = TrainLight.Switch.Max.number - TrainLight.Switch.Min.number
                        if (light != null) {
                            findViewById<AppCompatSeekBar>(R.id.seek_value).progress = light.period - TrainLight.Switch.Min.number
                        }
                    }
                    "Flash" -> {
                        findViewById<TextView>(R.id.text_minimum).text = "${TrainLight.Flash.Min.number / 1000.0}s"
                        findViewById<TextView>(R.id.text_maximum).text = "${TrainLight.Flash.Max.number / 1000.0}s"
                        findViewById<TextView>(R.id.text_hint).text = "Period"
                        findViewById<AppCompatSeekBar>(R.id.seek_value).max = TrainLight.Flash.Max.number - TrainLight.Flash.Min.number
                        if (light != null) {
                            findViewById<AppCompatSeekBar>(R.id.seek_value).progress = light.period - TrainLight.Flash.Min.number
                        }
                    }
                    "Ditch1" -> {
                        findViewById<TextView>(R.id.text_minimum).text = "${TrainLight.Ditch1.Min.number / 1000.0}s"
                        findViewById<TextView>(R.id.text_maximum).text = "${TrainLight.Ditch1.Max.number / 1000.0}s"
                        findViewById<TextView>(R.id.text_hint).text = "Period"
                        findViewById<AppCompatSeekBar>(R.id.seek_value).max = TrainLight.Ditch1.Max.number - TrainLight.Ditch1.Min.number
                        if (light != null) {
                            findViewById<AppCompatSeekBar>(R.id.seek_value).progress = light.period - TrainLight.Ditch1.Min.number
                        }
                    }
                    "Ditch2" -> {
                        findViewById<TextView>(R.id.text_minimum).text = "${TrainLight.Ditch2.Min.number / 1000.0}s"
                        findViewById<TextView>(R.id.text_maximum).text = "${TrainLight.Ditch2.Max.number / 1000.0}s"
                        findViewById<TextView>(R.id.text_hint).text = "Holdover"
                        findViewById<AppCompatSeekBar>(R.id.seek_value).max = TrainLight.Ditch2.Max.number - TrainLight.Ditch2.Min.number
                        if (light != null) {
                            findViewById<AppCompatSeekBar>(R.id.seek_value).progress = light.period - TrainLight.Ditch2.Min.number
                        }
                        // Ditch2 disables the on/off button after the re-enable above, so only the
                        // holdover slider stays usable.
                        findViewById<MyImageButton>(R.id.button_light).isEnabled = false
                    }
                    else -> {
                        // Any other entry only relabels the two ends; the bar's range and progress
                        // keep their previous values.
                        findViewById<TextView>(R.id.text_minimum).text = "Min"
                        findViewById<TextView>(R.id.text_maximum).text = "Max"
                    }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                // Another interface callback
                log.info("nothing selected")
            }
        })
    }

    /**
     * Scans every light of the train and returns the last one whose type equals the argument. It
     * returns null when none matches or when the train or its lights is null.
     */
    private fun getLight(type: String): TrainLight? {
        var result: TrainLight? = null
        for ((port, light) in train?.lights ?: return null) {
            if (light?.type == type) {
                result = light
            }
        }
        return result
    }

    /**
     * Colours the controls by port. From Lollipop on it uses tint lists, adding the spinner's
     * foreground tint from Marshmallow; before that it puts a SRC_IN colour filter on the thumb
     * and progress drawables.
     */
    fun fixColors() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            val color = when (port) {
                "ACC1" -> resources.getColorStateList(R.color.colorACC1)
                "ACC2" -> resources.getColorStateList(R.color.colorACC2)
                "ACC3" -> resources.getColorStateList(R.color.colorACC3)
                "ACC4" -> resources.getColorStateList(R.color.colorACC4)
                else -> null
            }
            // On newer releases an unknown port leaves the existing tints untouched.
            if (color != null) {
                findViewById<AppCompatSeekBar>(R.id.seek_value).progressTintList = color
                findViewById<AppCompatSeekBar>(R.id.seek_value).thumbTintList = color
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    findViewById<AppCompatSpinner>(R.id.spinner_type).foregroundTintList = color
                }
            }
        } else {
            // On older releases an unknown port falls through to colour 0, which is still applied
            // as the filter.
            val color = when (port) {
                "ACC1" -> resources.getColor(R.color.colorACC1)
                "ACC2" -> resources.getColor(R.color.colorACC2)
                "ACC3" -> resources.getColor(R.color.colorACC3)
                "ACC4" -> resources.getColor(R.color.colorACC4)
                else -> 0
            }

            val seekbar = findViewById<AppCompatSeekBar>(R.id.seek_value)
            seekbar.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_IN)
            seekbar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN)
        }
    }

    /**
     * Pushes the flag down to each child control, because a layout's own enabled state does not
     * reach its children. It then shows onoff through the button's activated state and reapplies
     * the port colours.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        findViewById<AppCompatSeekBar>(R.id.seek_value).isEnabled = enabled
        findViewById<TextView>(R.id.text_minimum).isEnabled = enabled
        findViewById<TextView>(R.id.text_hint).isEnabled = enabled
        findViewById<TextView>(R.id.text_maximum).isEnabled = enabled
        findViewById<EditText>(R.id.edit_name).isEnabled = enabled
        findViewById<AppCompatSpinner>(R.id.spinner_type).isEnabled = enabled
        findViewById<MyImageButton>(R.id.button_light).isEnabled = enabled
        val light = train?.lights?.get(port)
        if (light != null) {
            findViewById<MyImageButton>(R.id.button_light).isActivated = light.onoff
        }
        fixColors()
    }

    companion object {
        val log = Logger.getLogger("LightView")

        /**
         * Inflates view_light without attaching it, so the caller must add it to parent. The safe
         * cast yields null if the layout root is not a LightView, and callers must still set
         * trainManager, port and train in that order.
         */
        fun inflate(parent : ViewGroup) : LightView? {
            return LayoutInflater.from(parent.getContext()).inflate(R.layout.view_light, parent, false) as? LightView
        }
    }
}
