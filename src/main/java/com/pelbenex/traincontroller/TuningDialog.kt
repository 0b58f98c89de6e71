/*
 * Lets the user edit a train's eight tuning values and sends them through the train manager after
 * each change. The fragment inflates a layout with an EditText and a plus and minus button for
 * each value. When shown as a dialog, it floats under the action bar without dimming or blocking
 * the screen behind. When placed in a container, that window setup is skipped. Every edit path
 * writes into train.tuning and then calls saveToTrain, which forwards the train only when both
 * train and trainManager are set. These paths are the step buttons, typed text committed on Done
 * or on focus loss, and the Defaults button. Four values are whole numbers kept as bytes; the
 * other four are Float gains.
 */
package com.pelbenex.traincontroller

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v7.app.AppCompatDialogFragment
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import java.util.logging.Logger
import kotlin.math.max
import kotlin.math.min

/**
 * Nothing here rejects a null train, tuning or manager: each read falls back to that value's
 * Default, and each write or save is skipped.
 */
class TuningDialog : AppCompatDialogFragment() {
    companion object {
        /**
         * A java.util.logging logger shared by all instances; only saveToTrain writes to it.
         */
        val log: Logger = Logger.getLogger("TuningDialog")
    }

    /**
     * Assigned from outside; initUI reads its tuning to fill the fields, and every handler writes
     * into that same tuning object before saving. If it is still null when the view is built, the
     * fields show Defaults and no edit is stored.
     */
    var train: Train? = null
    /**
     * Only saveToTrain uses it; while it is null, edits still change train.tuning but nothing is
     * sent.
     */
    var trainManager: TrainManager? = null

    /**
     * A null inflater yields a null view. The view is not attached here: the fragment manager
     * places it in its container (TuningActivity's), or the dialog holds it.
     */
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.dialog_tuning, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Placed in a container (TuningActivity) there is no dialog window to set up.
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // A transparent window background, so only the layout's own background is drawn.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        // Runs only when shown as a dialog; with top-left gravity, the y offset set below counts
        // down from the top edge.
        dialog?.window?.apply {
            setGravity(Gravity.TOP or Gravity.LEFT)

            // Place the dialog just below the action bar
            val values = intArrayOf(R.attr.actionBarSize)
            // Reads the theme's action bar height. getLayoutDimension(0, 0) takes index 0 of the
            // one-attribute array and gives 0 if the theme has no value, which puts the dialog at
            // the very top.
            val styledAttributes = this@TuningDialog.context.theme.obtainStyledAttributes(values)
            val actionBarHeight = styledAttributes.getLayoutDimension(0, 0)
            // A TypedArray must be recycled once read; the height has already been copied out.
            styledAttributes.recycle()

            attributes?.apply {
                y = actionBarHeight
                windowAnimations = R.style.DialogAnimation
            }
            // Width is 320 raw pixels, not dp, so its physical size varies with screen density;
            // height follows the content.
            setLayout(320, ViewGroup.LayoutParams.WRAP_CONTENT)
            // With no dimming and with touches outside passed through to the windows behind, the
            // screen underneath stays usable while the dialog is open.
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
        }

        // Runs after the window setup, once the view exists, because initUI looks up every control
        // through the fragment's view.
        initUI(view)
    }

    /**
     * Sets up all eight values the same way: plus and minus buttons, starting text from the tuning
     * or the Default, and Done and focus listeners that commit typed text. It looks up each
     * control through the fragment's own view. The Defaults button calls it again, which replaces
     * every listener and refreshes every field from the tuning.
     */
    fun initUI(view: View?) {
        // Make sure fields are defocused
        this.view.findViewById<EditText>(R.id.edit_startVoltage).clearFocus()

        // Close button...
        this.view.findViewById<ImageButton>(R.id.button_close).setOnClickListener {
            // Close dialog
            dismiss()
        }

        // Defaults button...
        this.view.findViewById<Button>(R.id.button_defaults).setOnClickListener {
            // Reset all tunings to default values
            // Each default is written only when both train and its tuning are non-null; a null
            // tuning silently skips all eight.
            train?.tuning?.start_volts = TrainTuning.StartVolts.Default.value.toByte()
            train?.tuning?.update_period_ms = TrainTuning.UpdatePeriod.Default.value.toByte()
            train?.tuning?.bemf_delay_ms = TrainTuning.EmfDelay.Default.value.toByte()
            train?.tuning?.k_pf = TrainTuning.PowerFactor.Default.value.toByte()
            // The four gains are Floats and go in unconverted; the four values above are whole
            // numbers narrowed to Byte.
            train?.tuning?.k_p = TrainTuning.Proportional.Default.value
            train?.tuning?.k_i = TrainTuning.Integral.Default.value
            train?.tuning?.k_d = TrainTuning.Differential.Default.value
            train?.tuning?.k_f = TrainTuning.FeedForward.Default.value

            // Update Train
            saveToTrain()

            // Update UI
            initUI(view)
        }

        // Save button...
        this.view.findViewById<Button>(R.id.button_save).setOnClickListener {
            // Save tunings to train
            saveToTrain()
        }

        // Setup Start Voltage
        this.view.findViewById<ImageButton>(R.id.button_add_start_voltage).setOnClickListener {
            // The stored Byte is widened to Int for the arithmetic. With no train or tuning, the
            // step starts from Default each time, so the field never moves more than one Step away
            // from it.
            var value = train?.tuning?.start_volts?.toInt()
                    ?: TrainTuning.StartVolts.Default.value
            // The step is taken only while strictly below Max; at Max, the click writes back the
            // same value and still saves.
            if (value < TrainTuning.StartVolts.Max.value) {
                value += TrainTuning.StartVolts.Step.value
            }
            // Written only when a train is set; tuning is null-checked again inside.
            train?.let { it.tuning?.start_volts = value.toByte() }
            // The text is set before dismissKeyboard. If this field has focus, clearing it runs
            // onFocusChanged, which reads the field and so sees the stepped value rather than
            // older typed text.
            this.view.findViewById<EditText>(R.id.edit_startVoltage).setText(value.toString())
            // Clear focus from controls
            dismissKeyboard()
            // Save changes
            saveToTrain()
        }
        this.view.findViewById<ImageButton>(R.id.button_subtract_start_voltage)
                .setOnClickListener {
                    var value = train?.tuning?.start_volts?.toInt()
                            ?: TrainTuning.StartVolts.Default.value
                    // Mirrors the plus button: it steps down only while strictly above Min.
                    if (value > TrainTuning.StartVolts.Min.value) {
                        value -= TrainTuning.StartVolts.Step.value
                    }
                    train?.let { it.tuning?.start_volts = value.toByte() }
                    this.view.findViewById<EditText>(R.id.edit_startVoltage)
                            .setText(value.toString())
                    // Clear focus from controls
                    dismissKeyboard()
                    // Save changes
                    saveToTrain()
                }
        // start_volts is a Byte and the Default an Int, so the elvis result takes a common
        // supertype; toString prints either as a plain decimal.
        this.view.findViewById<EditText>(R.id.edit_startVoltage).setText(
                (train?.tuning?.start_volts
                        ?: TrainTuning.StartVolts.Default.value).toString()
        )
        // Pressing Done on the keyboard commits this field through onEditorAction.
        this.view.findViewById<EditText>(R.id.edit_startVoltage)
                .setOnEditorActionListener { textView, actionId, keyEvent ->
                    onEditorAction(textView, actionId, keyEvent)
                }
        // Losing focus commits the typed text; gaining focus does nothing.
        this.view.findViewById<EditText>(R.id.edit_startVoltage)
                .setOnFocusChangeListener { view, hasFocus ->
                    onFocusChanged(view, hasFocus)
                }

        // Setup Update Period
        this.view.findViewById<ImageButton>(R.id.button_add_update_period)
                .setOnClickListener {
                    // Same stepping and display as start voltage, applied to update_period_ms.
                    var value = train?.tuning?.update_period_ms?.toInt()
                            ?: TrainTuning.UpdatePeriod.Default.value
                    if (value < TrainTuning.UpdatePeriod.Max.value) {
                        value += TrainTuning.UpdatePeriod.Step.value
                    }
                    train?.let { it.tuning?.update_period_ms = value.toByte() }
                    this.view.findViewById<EditText>(R.id.edit_update_period)
                            .setText(value.toString())
                    // Clear focus from controls
                    dismissKeyboard()
                    // Save changes
                    saveToTrain()
                }
        this.view.findViewById<ImageButton>(R.id.button_subtract_update_period)
                .setOnClickListener {
                    var value = train?.tuning?.update_period_ms?.toInt()
                            ?: TrainTuning.UpdatePeriod.Default.value
                    if (value > TrainTuning.UpdatePeriod.Min.value) {
                        value -= TrainTuning.UpdatePeriod.Step.value
                    }
                    train?.let { it.tuning?.update_period_ms = value.toByte() }
                    this.view.findViewById<EditText>(R.id.edit_update_period)
                            .setText(value.toString())
                    // Clear focus from controls
                    dismissKeyboard()
                    // Save changes
                    saveToTrain()
                }
        this.view.findViewById<EditText>(R.id.edit_update_period).setText(
                (train?.tuning?.update_period_ms
                        ?: TrainTuning.UpdatePeriod.Default.value).toString()
        )
        this.view.findViewById<EditText>(R.id.edit_update_period)
                .setOnEditorActionListener { textView, actionId, keyEvent ->
                    onEditorAction(textView, actionId, keyEvent)
                }
        this.view.findViewById<EditText>(R.id.edit_update_period)
                .setOnFocusChangeListener { view, hasFocus ->
                    onFocusChanged(view, hasFocus)
                }

        // Setup EMF Delay
        this.view.findViewById<ImageButton>(R.id.button_add_emf_delay).setOnClickListener {
            // Same stepping and display, applied to bemf_delay_ms.
            var value = train?.tuning?.bemf_delay_ms?.toInt()
                    ?: TrainTuning.EmfDelay.Default.value
            if (value < TrainTuning.EmfDelay.Max.value) {
                value += TrainTuning.EmfDelay.Step.value
            }
            train?.let { it.tuning?.bemf_delay_ms = value.toByte() }
            this.view.findViewById<EditText>(R.id.edit_emf_delay).setText(value.toString())
            // Clear focus from controls
            dismissKeyboard()
            // Save changes
            saveToTrain()
        }
        this.view.findViewById<ImageButton>(R.id.button_subtract_emf_delay)
                .setOnClickListener {
                    var value = train?.tuning?.bemf_delay_ms?.toInt()
                            ?: TrainTuning.EmfDelay.Default.value
                    if (value > TrainTuning.EmfDelay.Min.value) {
                        value -= TrainTuning.EmfDelay.Step.value
                    }
                    train?.let { it.tuning?.bemf_delay_ms = value.toByte() }
                    this.view.findViewById<EditText>(R.id.edit_emf_delay)
                            .setText(value.toString())
                    // Clear focus from controls
                    dismissKeyboard()
                    // Save changes
                    saveToTrain()
                }
        this.view.findViewById<EditText>(R.id.edit_emf_delay).setText(
                (train?.tuning?.bemf_delay_ms
                        ?: TrainTuning.EmfDelay.Default.value).toString()
        )
        this.view.findViewById<EditText>(R.id.edit_emf_delay).setOnEditorActionListener { textView, actionId, keyEvent ->
            onEditorAction(textView, actionId, keyEvent)
        }
        this.view.findViewById<EditText>(R.id.edit_emf_delay).setOnFocusChangeListener { view, hasFocus ->
            onFocusChanged(view, hasFocus)
        }

        // Setup Power Factor
        this.view.findViewById<ImageButton>(R.id.button_add_power_factor).setOnClickListener {
            // Same stepping and display, applied to k_pf, which is also kept as a Byte.
            var value = train?.tuning?.k_pf?.toInt()
                    ?: TrainTuning.PowerFactor.Default.value
            if (value < TrainTuning.PowerFactor.Max.value) {
                value += TrainTuning.PowerFactor.Step.value
            }
            train?.let { it.tuning?.k_pf = value.toByte() }
            this.view.findViewById<EditText>(R.id.edit_power_factor).setText(value.toString())
            // Clear focus from controls
            dismissKeyboard()
            // Save changes
            saveToTrain()
        }
        this.view.findViewById<ImageButton>(R.id.button_subtract_power_factor)
                .setOnClickListener {
                    var value = train?.tuning?.k_pf?.toInt()
                            ?: TrainTuning.PowerFactor.Default.value
                    if (value > TrainTuning.PowerFactor.Min.value) {
                        value -= TrainTuning.PowerFactor.Step.value
                    }
                    train?.let { it.tuning?.k_pf = value.toByte() }
                    this.view.findViewById<EditText>(R.id.edit_power_factor)
                            .setText(value.toString())
                    // Clear focus from controls
                    dismissKeyboard()
                    // Save changes
                    saveToTrain()
                }
        this.view.findViewById<EditText>(R.id.edit_power_factor).setText(
                (train?.tuning?.k_pf
                        ?: TrainTuning.PowerFactor.Default.value).toString()
        )
        this.view.findViewById<EditText>(R.id.edit_power_factor).setOnEditorActionListener { textView, actionId, keyEvent ->
            onEditorAction(textView, actionId, keyEvent)
        }
        this.view.findViewById<EditText>(R.id.edit_power_factor).setOnFocusChangeListener { view, hasFocus ->
            onFocusChanged(view, hasFocus)
        }

        // Setup Proportional
        this.view.findViewById<ImageButton>(R.id.button_add_proportional).setOnClickListener {
            // The gains are Floats and are read as they are, with no widening.
            var value = train?.tuning?.k_p
                    ?: TrainTuning.Proportional.Default.value
            if (value < TrainTuning.Proportional.Max.value) {
                // Unlike the byte fields, this step is capped at Max. If Max were 10.0, Step 0.5
                // and the value 9.8, the result would be 10.0, not 10.3.
                value = min(value + TrainTuning.Proportional.Step.value, TrainTuning.Proportional.Max.value)
            }
            train?.let { it.tuning?.k_p = value }
            // Shown through format(2), the same form the field starts with; a later commit of this
            // field parses whatever text is displayed.
            this.view.findViewById<EditText>(R.id.edit_proportional).setText(value.format(2))
            // Clear focus from controls
            dismissKeyboard()
            // Save changes
            saveToTrain()
        }
        this.view.findViewById<ImageButton>(R.id.button_subtract_proportional)
                .setOnClickListener {
                    var value = train?.tuning?.k_p
                            ?: TrainTuning.Proportional.Default.value
                    if (value > TrainTuning.Proportional.Min.value) {
                        value = max(value - TrainTuning.Proportional.Step.value, TrainTuning.Proportional.Min.value)
                    }
                    train?.let { it.tuning?.k_p = value }
                    this.view.findViewById<EditText>(R.id.edit_proportional)
                            .setText(value.format(2))
                    // Clear focus from controls
                    dismissKeyboard()
                    // Save changes
                    saveToTrain()
                }
        // Initial text uses the same format(2) as the step buttons.
        this.view.findViewById<EditText>(R.id.edit_proportional).setText(
                (train?.tuning?.k_p
                        ?: TrainTuning.Proportional.Default.value).format(2)
        )
        this.view.findViewById<EditText>(R.id.edit_proportional).setOnEditorActionListener { textView, actionId, keyEvent ->
            onEditorAction(textView, actionId, keyEvent)
        }
        this.view.findViewById<EditText>(R.id.edit_proportional).setOnFocusChangeListener { view, hasFocus ->
            onFocusChanged(view, hasFocus)
        }

        // Setup Integral
        this.view.findViewById<ImageButton>(R.id.button_add_integral).setOnClickListener {
            // Same capped stepping and two-place display, applied to k_i.
            var value = train?.tuning?.k_i
                    ?: TrainTuning.Integral.Default.value
            if (value < TrainTuning.Integral.Max.value) {
                value = min(value + TrainTuning.Integral.Step.value, TrainTuning.Integral.Max.value)
            }
            train?.let { it.tuning?.k_i = value }
            this.view.findViewById<EditText>(R.id.edit_integral).setText(value.format(2))
            // Clear focus from controls
            dismissKeyboard()
            // Save changes
            saveToTrain()
        }
        this.view.findViewById<ImageButton>(R.id.button_subtract_integral)
                .setOnClickListener {
                    var value = train?.tuning?.k_i
                            ?: TrainTuning.Integral.Default.value
                    if (value > TrainTuning.Integral.Min.value) {
                        value = max(value - TrainTuning.Integral.Step.value, TrainTuning.Integral.Min.value)
                    }
                    train?.let { it.tuning?.k_i = value }
                    this.view.findViewById<EditText>(R.id.edit_integral)
                            .setText(value.format(2))
                    // Clear focus from controls
                    dismissKeyboard()
                    // Save changes
                    saveToTrain()
                }
        this.view.findViewById<EditText>(R.id.edit_integral).setText(
                (train?.tuning?.k_i
                        ?: TrainTuning.Integral.Default.value).format(2)
        )
        this.view.findViewById<EditText>(R.id.edit_integral).setOnEditorActionListener { textView, actionId, keyEvent ->
            onEditorAction(textView, actionId, keyEvent)
        }
        this.view.findViewById<EditText>(R.id.edit_integral).setOnFocusChangeListener { view, hasFocus ->
            onFocusChanged(view, hasFocus)
        }

        // Setup Differential
        this.view.findViewById<ImageButton>(R.id.button_add_differential).setOnClickListener {
            // Same capped stepping, applied to k_d, but shown with format(3) instead of format(2).
            var value = train?.tuning?.k_d
                    ?: TrainTuning.Differential.Default.value
            if (value < TrainTuning.Differential.Max.value) {
                value = min(value + TrainTuning.Differential.Step.value, TrainTuning.Differential.Max.value)
            }
            train?.let { it.tuning?.k_d = value }
            this.view.findViewById<EditText>(R.id.edit_differential).setText(value.format(3))
            // Clear focus from controls
            dismissKeyboard()
            // Save changes
            saveToTrain()
        }
        this.view.findViewById<ImageButton>(R.id.button_subtract_differential)
                .setOnClickListener {
                    var value = train?.tuning?.k_d
                            ?: TrainTuning.Differential.Default.value
                    if (value > TrainTuning.Differential.Min.value) {
                        // Like the other gains, this clamps at Min. If Step were 0.01 and the
                        // value 0.004, the result is 0.0 rather than -0.006.
                        value = max(value - TrainTuning.Differential.Step.value,
                                TrainTuning.Differential.Min.value)
                    }
                    train?.let { it.tuning?.k_d = value }
                    this.view.findViewById<EditText>(R.id.edit_differential)
                            .setText(value.format(3))
                    // Clear focus from controls
                    dismissKeyboard()
                    // Save changes
                    saveToTrain()
                }
        // Initial text uses format(3), matching the differential buttons.
        this.view.findViewById<EditText>(R.id.edit_differential).setText(
                (train?.tuning?.k_d
                        ?: TrainTuning.Differential.Default.value).format(3)
        )
        this.view.findViewById<EditText>(R.id.edit_differential).setOnEditorActionListener { textView, actionId, keyEvent ->
            onEditorAction(textView, actionId, keyEvent)
        }
        this.view.findViewById<EditText>(R.id.edit_differential).setOnFocusChangeListener { view, hasFocus ->
            onFocusChanged(view, hasFocus)
        }

        // Setup Feed Forward
        this.view.findViewById<ImageButton>(R.id.button_add_feed_forward).setOnClickListener {
            // Same capped stepping and format(2) display, applied to k_f.
            var value = train?.tuning?.k_f
                    ?: TrainTuning.FeedForward.Default.value
            if (value < TrainTuning.FeedForward.Max.value) {
                value = min(value + TrainTuning.FeedForward.Step.value, TrainTuning.FeedForward.Max.value)
            }
            train?.let { it.tuning?.k_f = value }
            this.view.findViewById<EditText>(R.id.edit_feed_forward).setText(value.format(2))
            // Clear focus from controls
            dismissKeyboard()
            // Save changes
            saveToTrain()
        }
        this.view.findViewById<ImageButton>(R.id.button_subtract_feed_forward)
                .setOnClickListener {
                    var value = train?.tuning?.k_f
                            ?: TrainTuning.FeedForward.Default.value
                    if (value > TrainTuning.FeedForward.Min.value) {
                        value = max(value - TrainTuning.FeedForward.Step.value, TrainTuning.FeedForward.Min.value)
                    }
                    train?.let { it.tuning?.k_f = value }
                    this.view.findViewById<EditText>(R.id.edit_feed_forward)
                            .setText(value.format(2))
                    // Clear focus from controls
                    dismissKeyboard()
                    // Save changes
                    saveToTrain()
                }
        this.view.findViewById<EditText>(R.id.edit_feed_forward).setText(
                (train?.tuning?.k_f
                        ?: TrainTuning.FeedForward.Default.value).format(2)
        )
        this.view.findViewById<EditText>(R.id.edit_feed_forward).setOnEditorActionListener { textView, actionId, keyEvent ->
            onEditorAction(textView, actionId, keyEvent)
        }
        this.view.findViewById<EditText>(R.id.edit_feed_forward).setOnFocusChangeListener { view, hasFocus ->
            onFocusChanged(view, hasFocus)
        }
    }

    /**
     * Only clears focus from the eight fields; it calls no input method API itself. A field that
     * held focus fires its focus listener, so onFocusChanged parses and saves its text. Fields
     * without focus are left alone.
     */
    fun dismissKeyboard() {
        // Start Voltage
        view.findViewById<EditText>(R.id.edit_startVoltage).clearFocus()
        // Update Period
        view.findViewById<EditText>(R.id.edit_update_period).clearFocus()
        // EMF Delay
        view.findViewById<EditText>(R.id.edit_emf_delay).clearFocus()
        // Power Factor
        view.findViewById<EditText>(R.id.edit_power_factor).clearFocus()
        // Proportional
        view.findViewById<EditText>(R.id.edit_proportional).clearFocus()
        // Integral
        view.findViewById<EditText>(R.id.edit_integral).clearFocus()
        // Differential
        view.findViewById<EditText>(R.id.edit_differential).clearFocus()
        // Feed Forward
        view.findViewById<EditText>(R.id.edit_feed_forward).clearFocus()
    }

    /**
     * Done saves the typed value, as leaving the field does. Returning false leaves the event
     * unconsumed, so the EditText's own handling of the IME action still runs.
     */
    fun onEditorAction(textView: TextView?, actionID: Int, event: KeyEvent?): Boolean {
        if (actionID == EditorInfo.IME_ACTION_DONE) {
            // Passing false reuses the focus-loss path while the field still has focus; when focus
            // later leaves the field, that path runs and saves again.
            onFocusChanged(textView, false)
        }
        return false
    }

    /**
     * Only focus loss saves. The field's text goes into the train's tuning first, held within its
     * Min..Max; text that is not a number leaves the tuning as it was.
     */
    fun onFocusChanged(view: View?, hasFocus: Boolean) {
        // A focus gain returns at once without saving.
        if (!hasFocus) {
            // With no TextView the expression becomes the string "null", which neither toIntOrNull
            // nor toFloatOrNull parses, so no value changes.
            val text = (view as? TextView)?.text.toString()
            // With no train or tuning the when is skipped, but saveToTrain below still runs.
            train?.tuning?.apply {
                // The view id picks the field; an id not listed matches no branch and changes
                // nothing.
                when (view?.id) {
                    // Whole numbers are clamped before being narrowed to Byte. If Max were 12,
                    // typing 40 would store 12. Text such as 4.5 fails toIntOrNull and is ignored.
                    R.id.edit_startVoltage -> text.toIntOrNull()?.let { start_volts = it.coerceIn(TrainTuning.StartVolts.Min.value, TrainTuning.StartVolts.Max.value).toByte() }
                    R.id.edit_update_period -> text.toIntOrNull()?.let { update_period_ms = it.coerceIn(TrainTuning.UpdatePeriod.Min.value, TrainTuning.UpdatePeriod.Max.value).toByte() }
                    R.id.edit_emf_delay -> text.toIntOrNull()?.let { bemf_delay_ms = it.coerceIn(TrainTuning.EmfDelay.Min.value, TrainTuning.EmfDelay.Max.value).toByte() }
                    R.id.edit_power_factor -> text.toIntOrNull()?.let { k_pf = it.coerceIn(TrainTuning.PowerFactor.Min.value, TrainTuning.PowerFactor.Max.value).toByte() }
                    // The gains parse as Float and are clamped the same way, with no narrowing.
                    R.id.edit_proportional -> text.toFloatOrNull()?.let { k_p = it.coerceIn(TrainTuning.Proportional.Min.value, TrainTuning.Proportional.Max.value) }
                    R.id.edit_integral -> text.toFloatOrNull()?.let { k_i = it.coerceIn(TrainTuning.Integral.Min.value, TrainTuning.Integral.Max.value) }
                    R.id.edit_differential -> text.toFloatOrNull()?.let { k_d = it.coerceIn(TrainTuning.Differential.Min.value, TrainTuning.Differential.Max.value) }
                    R.id.edit_feed_forward -> text.toFloatOrNull()?.let { k_f = it.coerceIn(TrainTuning.FeedForward.Min.value, TrainTuning.FeedForward.Max.value) }
                }
            }
            // Saves even when parsing failed or no branch matched, sending the tuning as it
            // stands.
            saveToTrain(true)
        }
    }

    /**
     * When really is false, nothing is logged or sent; every call in this class passes true or
     * relies on the default.
     */
    fun saveToTrain(really: Boolean = true) {
        if (really) {
            log.info("Saving to Train")
            // Both are mutable properties, so this null check cannot smart-cast them; that is why
            // train!! is needed on the next line.
            if ((trainManager != null) && (train != null)) {
                trainManager?.setTrainTuning(train!!)
            }
        }
    }
}
