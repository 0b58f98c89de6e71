/*
 * Drives the train settings screen as a user would, by calling each row's change listener with the
 * value its widget hands over. Each test then checks what reaches the train, the screen and the
 * per-train saved preferences. openSettings opens the screen for one train by putting the train's
 * ID in the intent, and preference looks rows up in the settings fragment. Further tests check
 * that a train whose tuning was not read gets no tuning rows, that the screen survives being
 * recreated, and that a notified value is broadcast locally.
 */
package com.pelbenex.traincontroller

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.preference.ListPreference
import android.support.v7.preference.Preference
import com.pelbenex.traincontroller.host.AndroidHost
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

class TrainSettingsTest : AppTest() {

    /** Opens the settings screen of [train] as its control page does (the train's ID in the intent). */
    private fun openSettings(train: Train): ActivityController<TrainSettingsActivity> {
        val intent = Intent(RuntimeEnvironment.getApplication(), TrainSettingsActivity::class.java).putExtra(Train.TRAIN_ID, train.ID)
        // setup takes the activity through create, start and resume before any row is read.
        val settings = Robolectric.buildActivity(TrainSettingsActivity::class.java, intent).setup()
        AndroidHost.run(500)
        return settings
    }

    private fun TrainSettingsActivity.preference(key: String): Preference? =
            (supportFragmentManager.findFragmentById(android.R.id.content) as TrainSettingsFragment).findPreference(key)

    @Test
    fun nameIsWrittenToTheTrainAndSettingsAreSavedPerTrain() {
        val train = connectTrain()
        val controller = openSettings(train)
        val screen = controller.get()
        // callChangeListener only calls the listener and stores nothing, so whatever the screen
        // keeps, its own listener kept. The value types follow the widgets: strings for list and
        // text rows, an Int for the seek bar and a Boolean for the switch.
        screen.preference("trainName")!!.callChangeListener("Polar Express")
        screen.preference("soundScheme")!!.callChangeListener("0")
        screen.preference("skinScheme")!!.callChangeListener("2")
        screen.preference("topSpeed")!!.callChangeListener("25")
        screen.preference("acceleration")!!.callChangeListener(120)
        screen.preference("directionSwap")!!.callChangeListener(true)
        AndroidHost.run(500)

        // The new name's bytes must be the last value written under 1a, and both the title and the
        // summary must show it.
        assertArrayEquals("Polar Express".toByteArray(), device.lastWrite("1a"))
        assertEquals("'Polar Express' Settings", screen.title.toString())
        assertEquals("Polar Express", screen.preference("trainName")!!.summary.toString())
        // A diesel has no chuff sync.
        assertNull(screen.preference("chuffSync"))

        // The saved file is checked only after the screen has been paused, stopped and destroyed.
        controller.pause().stop().destroy()
        // Each train has its own private preferences file, named after its device's address.
        val saved = RuntimeEnvironment.getApplication().getSharedPreferences("com.pelbenex.traincontroller." + train.device!!.address, 0)
        assertEquals("Polar Express", saved.getString("name", null))
        // Stored forms are the shown strings, not the list values: 0 is saved as Diesel, 2 as
        // Steel and 25 as Switcher (25 mph).
        assertEquals("Diesel", saved.getString("soundScheme", null))
        assertEquals("Steel", saved.getString("skin", null))
        assertEquals("Switcher (25 mph)", saved.getString("topSpeed", null))
        assertEquals(120, saved.getInt("acceleration", 0))
        assertTrue(saved.getBoolean("directionSwap", false))
    }

    /** Every choice the settings lists offer is one the code reads and shows back; the tuning lists reach the train. */
    @Test
    fun everyListChoiceKeepsItsValueFormAndTuningChoicesAreWritten() {
        val screen = openSettings(connectTrain()).get()
        // Each of these keys must be a list row; the cast fails for any that is not.
        for (key in listOf("soundScheme", "skinScheme", "topSpeed", "firstSpeedStep", "startVoltage", "updatePeriod", "pidDifferential")) {
            val list = screen.preference(key) as ListPreference
            list.entryValues.forEachIndexed { i, value ->
                list.callChangeListener(value.toString())
                // The key is the assert message, so a failure names its row. After each choice the
                // value must equal that choice and the summary its matching entry, and only the
                // listener can have set them.
                assertEquals(key, value.toString(), list.value)
                assertEquals(key, list.entries[i].toString(), list.summary.toString())
            }
        }
        AndroidHost.run(500)
        // The last choices: 1.2v start, 20 ms period, .235 differential, in the 20-byte tuning block.
        val tuning = ByteBuffer.wrap(device.lastWrite("1c")!!).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals(12, tuning.get(0).toInt())
        assertEquals(20, tuning.get(1).toInt())
        // A delta of 0 demands the exact float.
        assertEquals(0.235f, tuning.getFloat(12), 0f)
    }

    @Test
    fun aTrainWithoutTuningShowsNoTuningRows() {
        openHome()
        // Found but not connected: its tuning has not been read.
        val screen = openSettings(trainManager.trains[0]).get()
        // findPreference must return null for every tuning row; the key names whichever row is
        // present.
        for (key in listOf("tuningEnabled", "startVoltage", "updatePeriod", "pidDifferential")) assertNull(key, screen.preference(key))
    }

    @Test
    fun turningThePhoneKeepsTheSettingsScreen() {
        val train = connectTrain()
        val controller = openSettings(train)
        // recreate destroys the activity and builds a new one from the same intent, and the new
        // screen must still find the train and show its name.
        controller.recreate()
        AndroidHost.run(500)
        assertEquals(train.name, controller.get().preference("trainName")!!.summary.toString())
        controller.pause().stop().destroy()
    }

    @Test
    fun aNotifiedValueIsBroadcastWithItsCharacteristicAndValue() {
        connectTrain()
        val changes = ArrayList<Intent>()
        LocalBroadcastManager.getInstance(trainManager).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                changes.add(intent)
            }
        }, IntentFilter(TrainManager.ACTION_CHANGE_CHARACTERISTIC))
        // The two bytes are little endian, 0x34 low and 0x12 high, so the broadcast value is
        // 0x1234, or 4660.
        assertTrue(device.notify("15", byteArrayOf(0x34, 0x12)))
        AndroidHost.run(100)
        // last throws when no broadcast arrived, which fails the test.
        val change = changes.last()
        assertEquals(TrainManager.TrainMotorPower, change.getStringExtra("Characteristic"))
        // The default of -1 makes a missing Value extra fail instead of passing as 0.
        assertEquals(0x1234, change.getIntExtra("Value", -1))
    }
}
