/*
 * Walks the remaining screens through Robolectric: firmware update from a train row and a failed
 * download, the Christmas show's song list and timed events, the chuff viewer's scrolling, and the
 * help screen's mail. Screens are opened by clicking their buttons and building the activity from
 * the intent the parent started. AndroidHost.run then lets downloads, BLE transfers and timed
 * events advance. Results are read from toasts, shadowed started intents, the played sound list
 * and the last bytes the device saw on each port.
 */
package com.pelbenex.traincontroller

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import com.pelbenex.traincontroller.host.AndroidHost
import com.pelbenex.traincontroller.host.WebHosts
import com.rigado.rigablue.RigFirmwareUpdateManager
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class ScreensTest : AppTest() {

    /** Taps [button] of [from] and opens the activity it started. */
    private inline fun <reified T : Activity> tapOpen(from: Activity, button: Int): T {
        from.findViewById<View>(button).performClick()
        AndroidHost.run(100)
        return Robolectric.buildActivity(T::class.java, shadowOf(from).nextStartedActivity).setup().get()
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun firmwareButtonOfAnOlderTrainUpdatesItWithTheHostsImage() {
        val home = openHome().get()
        tapConnect(home)
        val row = home.findViewById<ListView>(R.id.listView).getChildAt(0)
        // The firmware button must be visible on the connected train's row.
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.button_firmware).visibility)
        row.findViewById<View>(R.id.button_firmware).performClick()
        AndroidHost.run(100)
        val screen = Robolectric.buildActivity(FirmwareActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        // The image is fetched from the web hosts when the screen opens, and the toast reports it
        // ready.
        AndroidHost.run(1000)
        assertTrue(ShadowToast.showedToast("Firmware downloaded and ready."))

        screen.findViewById<View>(R.id.button_update).performClick()
        // The update writes two bytes to "19", and the image the device received must match the
        // signed application file byte for byte.
        AndroidHost.run(5000)
        assertArrayEquals(byteArrayOf(0xE7.toByte(), 0xE5.toByte()), device.lastWrite("19"))
        assertArrayEquals(File(System.getProperty("user.dir"), "stubs/web/www.modelloco.example/firmware/signed_application.bin").readBytes(), device.dfuImage)
        // Progress at 100, the done sound and the finishing activity together show that the
        // transfer completed.
        assertEquals(100, screen.findViewById<ProgressBar>(R.id.progressBar).progress)
        assertTrue(Sounds.Firmware.done in played)
        assertTrue(screen.isFinishing)
        // The train restarting on its new image is no failure.
        assertFalse(Sounds.Firmware.fail in played)
    }

    @Test
    fun aFailedFirmwareDownloadIsToldAndNothingIsSent() {
        val train = connectTrain()
        // Stopping the hosts makes the download fail. The finally block restarts them whatever the
        // asserts do, so later tests still have the hosts.
        WebHosts.stop()
        try {
            val intent = Intent(RuntimeEnvironment.getApplication(), FirmwareActivity::class.java).putExtra(TrainManager.TRAIN_ID, train.ID)
            val screen = Robolectric.buildActivity(FirmwareActivity::class.java, intent).setup().get()
            AndroidHost.run(1000)
            assertTrue(ShadowToast.showedToast("Firmware download failed."))
            screen.findViewById<View>(R.id.button_update).performClick()
            AndroidHost.run(3000)
            // The train went to its bootloader, but nothing was sent and no transfer started.
            assertTrue(device.inDfu)
            // Nothing reached the DFU control point. The button reads Update again and the status
            // shows an error.
            assertNull(device.lastWrite(RigFirmwareUpdateManager.DFU_CONTROL_POINT.toString()))
            assertEquals("Update", screen.text(R.id.button_update))
            assertEquals("Error: 1", screen.text(R.id.text_status))
            // The firmware loop sound must never have played.
            assertFalse(Sounds.Firmware.loop in played)
        } finally {
            WebHosts.start()
        }
    }

    @Test
    fun christmasShowListsTheHostsSongsAndPlaysOneOnTheTrain() {
        val home = openHome().get()
        tapConnect(home)
        val train = trainManager.trains.first { it.isConnected }
        // The Extras screen, then the Christmas screen, are each opened by a click followed by
        // building the intent that was started.
        val extras = tapOpen<ExtrasActivity>(home, R.id.button_extras)
        val show = tapOpen<ChristmasActivity>(extras, R.id.button_xmas)
        AndroidHost.run(1000)
        val list = show.findViewById<ListView>(R.id.list_songs)
        // The three titles must appear in this order, as the hosts list them.
        assertEquals(listOf("Jingle Bells", "Deck the Halls", "We Wish You a Merry Christmas"),
                (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.text_name).text.toString() })

        // Clicking row 0 selects Jingle Bells, and the run lets the selection take effect.
        list.performItemClick(list.getChildAt(0), 0, 0)
        AndroidHost.run(1000)
        val play = show.findViewById<View>(R.id.button_play)
        play.performClick()
        // The song's events follow the clock: lights on at 0 s, speed 20 at 0.5 s, bell at 2 s.
        val bell = train.getSound(Sounds.Theme.bell)!!
        // Polls up to 400 runs of 100 ms, 40 s of host time, and stops as soon as the bell has
        // played, so no fixed wait is needed.
        for (i in 0 until 400) {
            if (bell in played) break
            AndroidHost.run(100)
        }
        assertTrue("sounds/xmas/jingle_bells.wav" in played)
        assertTrue(bell in played)
        // By the time the bell plays, the lights event has set "11" to 254 and the speed event has
        // sent the bytes 20, 0.
        assertArrayEquals(byteArrayOf(254.toByte()), device.lastWrite("11"))
        assertArrayEquals(byteArrayOf(20, 0), device.lastWrite("10"))

        // A second click stops the song: play is deselected, speed goes back to 0 and the light to
        // 0.
        play.performClick()
        AndroidHost.run(500)
        assertFalse(play.isSelected)
        assertArrayEquals(byteArrayOf(0, 0), device.lastWrite("10"))
        assertArrayEquals(byteArrayOf(0), device.lastWrite("11"))
    }

    @Test
    fun leavingTheShowWhileASongPlaysEndsItsEvents() {
        val train = connectTrain()
        val intent = Intent(RuntimeEnvironment.getApplication(), ChristmasActivity::class.java).putExtra(Train.TRAIN_ID, train.ID)
        val screen = Robolectric.buildActivity(ChristmasActivity::class.java, intent).setup()
        AndroidHost.run(1000)
        val show = screen.get()
        val list = show.findViewById<ListView>(R.id.list_songs)
        list.performItemClick(list.getChildAt(0), 0, 0)
        AndroidHost.run(1000)
        show.findViewById<View>(R.id.button_play).performClick()
        // The screen is destroyed straight after play starts, with no run in between.
        screen.pause().stop().destroy()
        // Past the song's speed 20 at 0.5 s.
        Thread.sleep(1000)
        AndroidHost.run(500)
        // The last speed write must not be 20, which shows the timed event did not fire after the
        // screen ended.
        assertFalse(device.lastWrite("10") contentEquals byteArrayOf(20, 0))
    }

    @Test
    fun chuffViewerScrollsTheStepsChuffRowIntoViewGoingDownAndUp() {
        val extras = Robolectric.buildActivity(ExtrasActivity::class.java).setup().get()
        val viewer = tapOpen<ChuffActivity>(extras, R.id.button_chuff)
        val list = viewer.findViewById<ListView>(R.id.list_chuffs)
        // Steps past 12 have no chuff of their own and show the last, 28.
        for (step in (2..13) + (12 downTo 1)) {
            viewer.findViewById<View>(if (step > viewer.activeStep) R.id.button_next else R.id.button_previous).performClick()
            AndroidHost.run(1000)
            val chuff = Train.ChuffDefaults[step] ?: 28
            // Each row is matched by its Chuff label and must lie wholly within the list's height,
            // so scrolling in either direction has to bring it fully into view.
            val row = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { (it as TextView).text == "Chuff $chuff" }
            assertNotNull("step $step: Chuff $chuff not shown", row)
            assertTrue("step $step: Chuff $chuff only partly shown", row!!.top >= 0 && row.bottom <= list.height)
            // The step button must show the step just reached.
            assertEquals("Speed Step $step", viewer.text(R.id.button_step))
        }
    }

    @Test
    fun helpMailsTheCommentToTheFeedbackAddress() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val help = tapOpen<AssistanceActivity>(home, R.id.button_help)
        help.findViewById<EditText>(R.id.edit_comment).setText("The bell is too quiet")
        help.findViewById<View>(R.id.button_send).performClick()
        // Send starts an intent whose EXTRA_INTENT carries the mail, in the form
        // Intent.createChooser builds. The mail's action and body are checked below.
        val mail = shadowOf(help).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertArrayEquals(arrayOf("feedback@company.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertEquals("The bell is too quiet", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString())
    }

    @Test
    fun helpSendsNothingWithoutACommentAndTellsWhenNoMailAppIsThere() {
        val help = Robolectric.buildActivity(AssistanceActivity::class.java).setup().get()
        val send = help.findViewById<View>(R.id.button_send)
        // With the comment empty, send starts nothing.
        send.performClick()
        assertNull(shadowOf(help).nextStartedActivity)
        help.findViewById<EditText>(R.id.edit_comment).setText("Hello")
        // checkActivities(true) makes starting an intent that no installed activity resolves fail,
        // as on a device with no mail app, so the screen must show a toast instead.
        shadowOf(help.application).checkActivities(true)
        send.performClick()
        assertEquals("There are no email clients installed", ShadowToast.getTextOfLatestToast())
    }
}
