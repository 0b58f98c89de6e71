package com.pelbenex.traincontroller

import android.widget.ListView
import com.pelbenex.traincontroller.host.AndroidHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.robolectric.fakes.RoboMenuItem

/** The level each kind of port light writes to its port, over time; and the lights panel with no train. */
class LightsRulesTest : AppTest() {

    private fun level(port: String) = device.lastWrite(port)!![0].toInt() and 0xff

    private fun TrainLight.on(train: Train) = apply {
        manager = trainManager
        this.train = train
    }

    @Test
    fun onOffSwitchAndFlashWriteTheirLevels() {
        val train = connectTrain()
        // On/Off: the period is the level, and setting it turns the light on.
        val front = TrainLight("ACC1", "Front", "On/Off").on(train)
        front.period = 120
        assertEquals(120, level("11"))
        front.onoff = false
        assertEquals(0, level("11"))
        // Switch: full on, then off once its period is over.
        val rear = TrainLight("ACC2", "Rear", "Switch").on(train)
        rear.period = 300
        rear.onoff = true
        assertEquals(254, level("12"))
        Thread.sleep(600)
        assertEquals(0, level("12"))
        // Flash: toggles every period from the start, and rests off when stopped.
        val flash = TrainLight("ACC2", "Rear", "Flash").on(train)
        flash.period = 400
        flash.onoff = true
        Thread.sleep(200)
        assertEquals(0, level("12"))
        Thread.sleep(400)
        assertEquals(254, level("12"))
        flash.onoff = false
        assertEquals(0, level("12"))
        Thread.sleep(900)
        assertEquals(0, level("12"))
    }

    @Test
    fun ditchLightsAlternateHoldOverThenRestAtFull() {
        val train = connectTrain()
        val ditch1 = TrainLight.lights["ACC3"]!!.on(train)
        val ditch2 = TrainLight.lights["ACC4"]!!.on(train)
        ditch2.holdover = 500
        ditch1.period = 400
        ditch1.onoff = true
        Thread.sleep(200)
        val first = level("17")
        assertNotEquals(first, level("18"))
        Thread.sleep(400)
        assertNotEquals(first, level("17"))
        assertNotEquals(level("17"), level("18"))
        // Turned off, they keep flashing for the holdover.
        ditch1.onoff = false
        Thread.sleep(300)
        assertNotEquals(level("17"), level("18"))
        Thread.sleep(700)
        assertEquals(listOf(254, 254), listOf(level("17"), level("18")))
        Thread.sleep(500)
        assertEquals(listOf(254, 254), listOf(level("17"), level("18")))
    }

    @Test
    fun lightsPanelWithNoTrainWorksOnTheDefaultLights() {
        val home = openHome().get()
        home.onOptionsItemSelected(RoboMenuItem().apply { title = "Lights Dialog" })
        AndroidHost.run(500)
        val dialog = home.supportFragmentManager.findFragmentByTag("LightsDialog") as LightsDialog
        val rows = dialog.view!!.findViewById<ListView>(R.id.listView)
        assertEquals(1, rows.adapter.count)
        dialog.view!!.findViewById<MyCheckBox>(R.id.button_acc3).performClick()
        assertEquals(2, rows.adapter.count)
        assertEquals("ACC3", rows.adapter.getItem(1))
        dialog.dismiss()
        AndroidHost.run(500)
    }
}
