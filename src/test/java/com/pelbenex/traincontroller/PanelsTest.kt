/*
 * Exercises the control screen's panels using ControlScreenTest helpers: the lights panel with
 * per-train saving, the sounds panel's horn choice and volume, an open panel surviving rotation,
 * the tuning panel's buttons and typed fields, and the multi-train grid. Most tests connect the
 * first train from home, open the control screen, tap a panel button and find the dialog fragment
 * by tag. Settings are checked in the train's saved preferences after the dialog is dismissed.
 * Tuning writes are compared byte by byte on characteristic "1c" against the 20-byte layout built
 * by the tuning helper.
 */
package com.pelbenex.traincontroller

import android.support.v17.leanback.widget.HorizontalGridView
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import com.pelbenex.traincontroller.host.AndroidHost
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Jobs 6, 7, 8 and 15: the lights, sounds and tuning panels of the control screen, and the multi-train grid. */
class PanelsTest : ControlScreenTest() {

    @Test
    fun lightsPanelSetsEachPortTestsItAndSavesPerTrain() {
        val home = home()
        tapConnect(home)
        val train = trainManager.trains[0]
        val control = openControl(home)
        tap(control.findViewById(R.id.background), R.id.button_light_panel)
        val dialog = control.supportFragmentManager.findFragmentByTag("LightsDialog") as LightsDialog
        val list = dialog.view!!.findViewById<ListView>(R.id.listView)
        // By default the train shows only its ACC1 light row.
        assertEquals(1, list.adapter.count)

        // The front light (ACC1, On/Off): its level, then the test button on and off.
        val front = list.getChildAt(0) as LightView
        val level = front.findViewById<SeekBar>(R.id.seek_value)
        level.progress = 100
        // Setting progress in code is not a user drag, so the stop-tracking callback is called by
        // hand to commit the level. After the run, 100 must show as the first port level.
        shadowOf(level).onSeekBarChangeListener.onStopTrackingTouch(level)
        AndroidHost.run(500)
        assertEquals(100, acc()[0])
        // The test button is tapped twice, on and then off, which leaves ACC1 at 0.
        tap(front, R.id.button_light)
        tap(front, R.id.button_light)
        assertEquals(0, acc()[0])

        // ACC3 shown, renamed and made a flasher.
        tap(dialog.view!!, R.id.button_acc3)
        assertEquals(2, list.adapter.count)
        // ACC3's row is found by its port rather than by position in the list.
        val third = (0 until list.childCount).map { list.getChildAt(it) as LightView }.first { it.port == "ACC3" }
        // The editor action commits the typed name.
        third.findViewById<EditText>(R.id.edit_name).apply { setText("Beacon"); onEditorAction(EditorInfo.IME_NULL) }
        // Spinner index 1 is the Flash type, as the saved state below confirms.
        third.findViewById<Spinner>(R.id.spinner_type).setSelection(1)
        AndroidHost.run(500)
        // Dismissing the dialog writes the panel state to the train's preferences under
        // port-prefixed keys such as ACC1_period and ACC3_type.
        dialog.dismiss()
        AndroidHost.run(500)
        val state = saved(train)
        assertEquals(100, state.getInt("ACC1_period", 0))
        assertEquals("Beacon", state.getString("ACC3_name", null))
        assertEquals("Flash", state.getString("ACC3_type", null))
        assertTrue(state.getBoolean("ACC3_visible", false))
        assertEquals("On/Off", state.getString("ACC1_type", null))
    }

    @Test
    fun soundsPanelHorn2IsTheNextShortHornAndIsSaved() {
        val home = home()
        val train = trainManager.trains[0]
        // The scheme is stored before the train connects, so the panel opens on Diesel rows.
        saved(train).edit().putString("soundScheme", "Diesel").commit()
        tapConnect(home)
        val control = openControl(home)
        val page = control.findViewById<View>(R.id.background)
        tap(page, R.id.button_sound_panel)
        val dialog = control.supportFragmentManager.findFragmentByTag("SoundsDialog") as SoundsDialog
        val rows = dialog.view!!.findViewById<LinearLayout>(R.id.list_sounds)
        val horn = (0 until rows.childCount).map { rows.getChildAt(it) }.first { it.findViewById<TextView>(R.id.text_name).text == "Horn" }
        // Index 1 on the Horn row is saved as "Horn 2" and plays the panel's D3_HornShort2 sample.
        horn.findViewById<Spinner>(R.id.spinner_sound).setSelection(1)
        AndroidHost.run(500)
        assertEquals("sounds/panel/D3_HornShort2.mp3", played.last())
        val volume = horn.findViewById<SeekBar>(R.id.seek_volume)
        // The volume listener is called with fromUser true, as a drag would call it, and 50 must
        // be saved under Diesel.Horn.Volume.
        shadowOf(volume).onSeekBarChangeListener.onProgressChanged(volume, 50, true)
        dialog.dismiss()
        AndroidHost.run(500)
        assertEquals("Horn 2", saved(train).getString("Diesel.Horn", null))
        assertEquals(50, saved(train).getInt("Diesel.Horn.Volume", 0))
        tap(page, R.id.button_power)
        val before = played.size
        // With power on, pressing whistle 1 must play the chosen short horn. Only Horn paths
        // played after the press are compared.
        touch(page.findViewById(R.id.button_whistle1), MotionEvent.ACTION_DOWN)
        // (The engine's throttle loop may start meanwhile.)
        assertEquals(listOf("sounds/panel/D3_HornShort2.mp3"), played.drop(before).filter { "Horn" in it })
    }

    @Test
    fun turningThePhoneWithTheSoundsPanelOpenKeepsTheControlScreen() {
        val home = home()
        tapConnect(home)
        tap(home.window.decorView, R.id.button_single)
        // The control screen is built from the intent that home started, so it opens for the
        // connected train.
        val screen = Robolectric.buildActivity(ControlActivity::class.java, started(home)).setup()
        AndroidHost.run(1000)
        tap(screen.get().findViewById(R.id.background), R.id.button_sound_panel)
        // The landscape qualifier plus configurationChange rotates the screen, and the sounds
        // dialog must still be attached afterwards.
        RuntimeEnvironment.setQualifiers("+land")
        screen.configurationChange(RuntimeEnvironment.getApplication().resources.configuration)
        AndroidHost.run(1000)
        assertNotNull(screen.get().supportFragmentManager.findFragmentByTag("SoundsDialog"))
        screen.pause().stop().destroy()
    }

    @Test
    fun tuningPanelStepsAndDefaultsWriteTheTwentyByteTuning() {
        val panel = openTuningPanel()
        tap(panel, R.id.button_add_start_voltage)
        // Add raises the start volts from the default 6 to 7 and sends the whole 20-byte tuning;
        // the edit field shows the new value.
        assertArrayEquals(tuning(7, 0.235f), device.lastWrite("1c"))
        assertEquals("7", panel.findViewById<EditText>(R.id.edit_startVoltage).text.toString())
        tap(panel, R.id.button_subtract_differential)
        // Subtract lowers the D gain by 0.1, from 0.235 to 0.135, while the start volts stay at 7.
        assertArrayEquals(tuning(7, 0.235f - 0.1f), device.lastWrite("1c"))
        tap(panel, R.id.button_defaults)
        // Defaults restores 6 volts and a D gain of 0.235, sends them and updates the field.
        assertArrayEquals(tuning(6, 0.235f), device.lastWrite("1c"))
        assertEquals("6", panel.findViewById<EditText>(R.id.edit_startVoltage).text.toString())
    }

    @Test
    fun tuningPanelTakesTypedValuesAndKeepsGainsInRange() {
        val panel = openTuningPanel()
        // Reads the last tuning write as little-endian. The floats sit at offset 4 for P, 8 for I,
        // 12 for D and 16 for F.
        fun sent() = ByteBuffer.wrap(device.lastWrite("1c")!!).order(ByteOrder.LITTLE_ENDIAN)
        // Typed, then Done.
        panel.findViewById<EditText>(R.id.edit_proportional).apply { setText("1.5"); onEditorAction(EditorInfo.IME_ACTION_DONE) }
        AndroidHost.run(200)
        assertEquals(1.5f, sent().getFloat(4), 0f)
        // Typed, then focus leaves the field.
        val integral = panel.findViewById<EditText>(R.id.edit_integral)
        // Losing focus must commit the typed value just as Done does.
        integral.requestFocus()
        integral.setText("9.5")
        integral.clearFocus()
        AndroidHost.run(200)
        assertEquals(9.5f, sent().getFloat(8), 0f)
        // Stepped down from 0.6 to the floor: 0.0, not a step below.
        repeat(8) { tap(panel, R.id.button_subtract_feed_forward) }
        assertEquals(0f, sent().getFloat(16), 0f)
        // The field shows the clamped value with two decimals.
        assertEquals("0.00", panel.findViewById<EditText>(R.id.edit_feed_forward).text.toString())

        // The tuning screen turned: one panel, as before.
        val screen = Robolectric.buildActivity(TuningActivity::class.java).setup()
        // recreate() rebuilds the activity as a rotation would. Exactly one TuningDialog must
        // exist afterwards, not a restored one plus a new one.
        screen.recreate()
        assertEquals(1, screen.get().supportFragmentManager.fragments.filterIsInstance<TuningDialog>().size)
        screen.pause().stop().destroy()
    }

    @Test
    fun multiGridOpensAndPagesThoughItsHomeButtonIsOff() {
        val home = home()
        tapConnect(home)
        val button = home.findViewById<View>(R.id.button_multiple)
        assertTrue(home.findViewById<View>(R.id.button_single).isEnabled)
        assertFalse(button.isEnabled)
        // The button stays off on purpose; its listener is still what opens the screen.
        button.performClick()
        val multi = start(MultiActivity::class.java, started(home))
        val grid = multi.findViewById<HorizontalGridView>(R.id.gridView)
        assertEquals("Train 1", grid.getChildAt(0).findViewById<TextView>(R.id.text_name).text.toString())
        // The paging buttons are the second child of the grid's parent. Within them, child 0 is
        // previous and child 1 is next, labelled ">".
        val buttons = (grid.parent as ViewGroup).getChildAt(1) as ViewGroup
        val next = buttons.getChildAt(1) as TextView
        assertEquals(">", next.text.toString())
        next.performClick()
        next.performClick()
        // Next twice and then previous once moves the selection from 0 to 1 to 2 and back to 1.
        buttons.getChildAt(0).performClick()
        assertEquals(1, grid.selectedPosition)
    }

    /** Connects the train with tuning on and opens its tuning panel from the control page; returns the panel's view. */
    private fun openTuningPanel(): View {
        val home = home()
        // Tuning is switched on in the train's preferences before the train connects.
        saved(trainManager.trains[0]).edit().putBoolean("tuningEnabled", true).commit()
        tapConnect(home)
        val control = openControl(home)
        tap(control.findViewById(R.id.background), R.id.button_tuning_panel)
        return (control.supportFragmentManager.findFragmentByTag("TuningDialog") as TuningDialog).view!!
    }

    /** The tuning bytes: start volts, update period, back-EMF delay, power factor, then the P, I, D, F gains, little-endian. */
    private fun tuning(volts: Int, kd: Float) = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN)
            .put(volts.toByte()).put(10).put(4).put(16).putFloat(1.1f).putFloat(7.2f).putFloat(kd).putFloat(0.6f).array()
}
