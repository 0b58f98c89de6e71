/*
 * Covers the paths where input is missing or bad: screens built with no Intent, version plists
 * with no notes or with a non-dictionary root, a train event arriving while TrainManager cannot be
 * bound, and a Christmas show that must rely on saved copies while the web hosts are down. Plist
 * documents are built as strings from small helpers that nest keys in dictionaries and wrap arrays
 * in the document header.
 */
package com.pelbenex.traincontroller

import android.content.ComponentName
import android.content.Intent
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.pelbenex.traincontroller.host.AndroidHost
import com.pelbenex.traincontroller.host.WebHosts
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Screens opened with no train, the firmware screen's version plist, and the show's fallback when its host fails. */
class ErrorPathsTest : AppTest() {

    /**
     * Reads the name text of each row that exists as a child view.
     */
    private fun ListView.names() = (0 until childCount).map { getChildAt(it).findViewById<TextView>(R.id.text_name).text.toString() }

    private fun dict(vararg entries: String) = "<dict>" + entries.joinToString("") + "</dict>"

    private fun key(key: String, value: String) = "<key>$key</key>$value"

    /**
     * A null file leaves out the Filename key, making the entry incomplete.
     */
    private fun song(name: String, file: String?) = dict(key("SongPack", "<false/>"), key("Music", "<string>jingle_bells.wav</string>"),
            key("Name", "<string>$name</string>"), file?.let { key("Filename", "<string>$it</string>") } ?: "")

    private fun plist(array: String) = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><array>$array</array></plist>"

    @Test
    fun screensOpenedWithoutATrainShowNone() {
        val control = Robolectric.buildActivity(ControlActivity::class.java).setup().get()
        AndroidHost.run(500)
        assertEquals(0, control.findViewById<ViewPager>(R.id.pager).adapter!!.count)
        // With no Intent there is no train ID, yet the title still reads Train #1 and both arrows
        // are hidden.
        assertEquals("Train #1", control.title.toString())
        for (id in listOf(R.id.button_left, R.id.button_right)) assertEquals(View.INVISIBLE, control.findViewById<View>(id).visibility)

        val settings = Robolectric.buildActivity(TrainSettingsActivity::class.java).setup().get()
        AndroidHost.run(500)
        assertNull(settings.supportFragmentManager.findFragmentById(android.R.id.content))

        val extras = Robolectric.buildActivity(ExtrasActivity::class.java).setup().get()
        extras.findViewById<View>(R.id.button_xmas).performClick()
        val started = shadowOf(extras).nextStartedActivity
        // The default of 0 in getIntExtra means a missing extra would fail this check, so the
        // extra must really hold INVALID_ID.
        assertEquals(TrainManager.INVALID_ID, started.getIntExtra(Train.TRAIN_ID, 0))
        val show = Robolectric.buildActivity(ChristmasActivity::class.java, started).setup().get()
        AndroidHost.run(1000)
        // The show opened from that Intent names no train.
        assertEquals("", show.findViewById<TextView>(R.id.text_name).text.toString())
    }

    @Test
    fun firmwareScreenShowsTheVersionAndNotesOfTheHostsPlist() {
        val screen = Robolectric.buildActivity(FirmwareActivity::class.java).setup().get()
        AndroidHost.run(1000)
        // The version and notes come from the plist that WebHosts serves.
        assertEquals("Firmware v1.6\n\nSmoother starts at low speed. Lights keep their brightness when the train reverses.",
                screen.findViewById<TextView>(R.id.text_whatsnew).text.toString())
        // A version document without notes, or whose root is no dictionary, changes nothing else.
        val parse = FirmwareActivity::class.java.getDeclaredMethod("parseFirmwareInfo", String::class.java).apply { isAccessible = true }
        // parseFirmwareInfo is private, so it is called by reflection: first with a dictionary
        // holding only a version, then with an array root.
        parse.invoke(screen, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\">" + dict(key("version", "<real>1.7</real>")) + "</plist>")
        parse.invoke(screen, plist("<real>1.7</real>"))
        assertEquals("Firmware v1.7\n\nSmoother starts at low speed. Lights keep their brightness when the train reverses.",
                screen.findViewById<TextView>(R.id.text_whatsnew).text.toString())
    }

    @Test
    fun controlScreenTakesTrainEventsBeforeItsServiceBinds() {
        val app = RuntimeEnvironment.getApplication()
        // Binding to TrainManager fails, so the screen never gets its service. The test passes if
        // handling ACTION_CONNECTED for train 1 throws nothing.
        shadowOf(app).declareComponentUnbindable(ComponentName(app, TrainManager::class.java))
        val control = Robolectric.buildActivity(ControlActivity::class.java).setup()
        try {
            LocalBroadcastManager.getInstance(app).sendBroadcast(Intent(TrainManager.ACTION_CONNECTED).putExtra(TrainManager.TRAIN_ID, 1))
            AndroidHost.run(100)
        } finally {
            // Torn down even if the broadcast throws, so its timers do not run into later tests.
            control.pause().stop().destroy()
        }
    }

    @Test
    fun offlineShowPlaysItsSavedCopiesKeepingTheFirstThreeCompleteEntries() {
        val train = connectTrain()
        val timed = dict(key("time", "<real>0.1</real>"), key("Instruction", "<string>Speed</string>"), key("param1", "<real>33</real>"))
        val untimed = dict(key("Instruction", "<string>Speed</string>"), key("param1", "<real>77</real>"))
        // Saved copies in the app's shared preferences: a list of four songs where "No File" lacks
        // Filename, and the event list for song "one".
        RuntimeEnvironment.getApplication().getSharedPreferences("com.pelbenex.traincontroller", 0).edit()
                .putString("xmas_song_list", plist(song("One", "one") + song("No File", null) + song("Three", "three") + song("Four", "four")))
                .putString("xmas_song_one", plist(timed + untimed))
                .commit()
        // The web hosts are stopped so the show must use the saved copies. They restart in the
        // finally block so later tests find them.
        WebHosts.stop()
        try {
            val intent = Intent(RuntimeEnvironment.getApplication(), ChristmasActivity::class.java).putExtra(Train.TRAIN_ID, train.ID)
            val show = Robolectric.buildActivity(ChristmasActivity::class.java, intent).setup().get()
            AndroidHost.run(1000)
            val list = show.findViewById<ListView>(R.id.list_songs)
            // "No File" is dropped for lacking Filename, and "Four" falls outside the first three
            // entries. That leaves One and Three.
            assertEquals(listOf("One", "Three"), list.names())
            list.performItemClick(list.getChildAt(0), 0, 0)
            AndroidHost.run(1000)
            show.findViewById<View>(R.id.button_play).performClick()
            // About one second of both real time and host time, well past the timed event at 0.1
            // s.
            for (i in 0 until 10) {
                Thread.sleep(100)
                AndroidHost.run(100)
            }
            // The event with no time is not played.
            assertArrayEquals(byteArrayOf(33, 0), device.lastWrite("10"))
        } finally {
            WebHosts.start()
        }
    }
}
