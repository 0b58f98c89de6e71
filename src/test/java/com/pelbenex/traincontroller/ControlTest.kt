/*
 * Drives the control screen through its views under Robolectric and checks the results in three
 * places: the StandInTrain device's last writes, the sound names recorded in played, and
 * SoundService's player map. ControlScreenTest supplies the helpers. Each screen it builds is kept
 * so that closeScreens can take it down after the test. Its tap, touch, start and frame helpers
 * end with AndroidHost.run, so posted work settles before the next check. Timers and the sound
 * engine run in real time, so checks on them go through waitFor instead of asserting at once.
 */
package com.pelbenex.traincontroller

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.view.ViewPager
import android.view.MotionEvent
import android.view.View
import android.widget.ListView
import android.widget.SeekBar
import com.pelbenex.traincontroller.host.AndroidHost
import com.pelbenex.traincontroller.host.StandInTrain
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Opens the control screen as a user does, and handles its controls as a user would. */
abstract class ControlScreenTest : AppTest() {

    /**
     * The controllers built through home() and start(), in build order.
     */
    private val screens = ArrayList<ActivityController<*>>()

    /** Closes the screens a test opened, so their timers stop. */
    @After
    fun closeScreens() {
        // Reversed so that screens opened later are torn down before the home screen beneath them.
        // Each goes through pause, stop and destroy, so its timers stop before the next test.
        screens.reversed().forEach { it.pause().stop().destroy() }
    }

    /** The home screen after its scan. */
    protected fun home(): MainActivity = openHome().also { screens.add(it) }.get()

    /** Builds the screen [intent] starts, as Android would. */
    protected fun <T : Activity> start(type: Class<T>, intent: Intent?): T {
        // Fails at once if the Intent is null or names another screen, so a wrong button fails
        // here rather than in a screen built from an unexpected Intent.
        assertEquals(type.name, intent?.component?.className)
        val screen = Robolectric.buildActivity(type, intent).setup()
        screens.add(screen)
        // Lets work the new screen posted during setup run before the caller inspects it.
        AndroidHost.run(1000)
        return screen.get()
    }

    /** Draws a frame of [screen], as the display does, so animations such as the pager's scroll move on. */
    protected fun frame(screen: Activity) {
        AndroidHost.run(1000)
        val root = screen.window.decorView
        // The pager's scroll only moves on when something draws. Drawing the decor view into an
        // off-screen bitmap of the same size acts as one display frame.
        root.draw(Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)))
        // Lets work posted during the draw run before the caller checks the pager position or the
        // title.
        AndroidHost.run(100)
    }

    /** The last values written to ACC1-ACC4 (fd11, 12, 17, 18), -1 where none was. */
    protected fun acc() = listOf("11", "12", "17", "18").map { device.lastWrite(it)?.get(0)?.toInt()?.and(0xff) ?: -1 }

    /** The last screen of the app [home] started, if any (Robolectric hands them back latest first). */
    protected fun started(home: MainActivity): Intent? =
            generateSequence { shadowOf(home).nextStartedActivity }.toList().firstOrNull { it.component != null }

    /** Opens the control screen from the home screen as a user does: [action], the single button by default. */
    protected fun openControl(home: MainActivity, action: () -> Unit = { tap(home.window.decorView, R.id.button_single) }): ControlActivity {
        // The action runs first, so the home screen records the Intent that started() then picks
        // up.
        action()
        return start(ControlActivity::class.java, started(home))
    }

    /**
     * Finds a page by the fragment holding that exact train rather than by pager position. It
     * throws if no fragment holds the train or the fragment has no view.
     */
    protected fun page(control: ControlActivity, train: Train): View =
            control.supportFragmentManager.fragments.filterIsInstance<ControlFragment>().first { it.train === train }.view!!

    /** A user's tap: only on a control that shows and is enabled. */
    protected fun tap(root: View, id: Int) {
        val view = root.findViewById<View>(id)
        // A hidden or disabled control fails the test, with its resource entry name in the
        // message. Without this, performClick would fire a listener that a user could not reach.
        assertTrue("usable: " + root.resources.getResourceEntryName(id), view.isShown && view.isEnabled)
        view.performClick()
        AndroidHost.run(500)
    }

    /**
     * Builds an event with pointer ids 0 up to pointers - 1, all at coordinates (0, 0), so
     * two-finger gestures can be sent. The action may carry a pointer index in its upper bits.
     */
    protected fun touch(view: View, action: Int, pointers: Int = 1) {
        val properties = Array(pointers) { MotionEvent.PointerProperties().apply { id = it } }
        val coords = Array(pointers) { MotionEvent.PointerCoords() }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, pointers, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
        AndroidHost.run(500)
    }

    /** What the app saves for [train]. */
    protected fun saved(train: Train): SharedPreferences =
            RuntimeEnvironment.getApplication().getSharedPreferences("com.pelbenex.traincontroller." + train.device!!.address, 0)

    /** Runs the app until [done] holds (timers and the sound engine run in real time), at most 10 s. */
    protected fun waitFor(what: String, done: () -> Boolean) {
        // The limit is wall-clock time because the awaited timers run in real time. Each round
        // gives the host 100 ms and then sleeps 20 ms so the real-time threads can progress.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            // fail throws, which ends the loop with a message naming what never happened.
            if (System.currentTimeMillis() > end) fail("never: $what")
            AndroidHost.run(100)
            Thread.sleep(20)
        }
    }
}

/** Jobs 3, 4 and 5: the control screen, engine sounds, lights and horns, through the stand-in train. */
class ControlTest : ControlScreenTest() {

    @Test
    fun throttleDirectionAndStopWriteSignedSpeed() {
        val home = home()
        // A row whose train is not connected opens nothing.
        val list = home.findViewById<ListView>(R.id.listView)
        list.performItemClick(list.getChildAt(0), 0, 0)
        // started returns null because the row click recorded no Intent with a component.
        assertNull(started(home))
        tapConnect(home)
        val page = openControl(home).findViewById<View>(R.id.background)
        val seek = page.findViewById<SeekBar>(R.id.seek_speed)
        // Speed stays disabled until power is on.
        assertFalse(seek.isEnabled)
        tap(page, R.id.button_power)
        seek.progress = 20
        // The write under "10" comes from a timer, so it is awaited. The pair [20, 0] is speed 20
        // as two bytes, low byte first.
        waitFor("speed 20") { device.lastWrite("10") contentEquals byteArrayOf(20, 0) }
        waitFor("direction locked while moving") { !page.findViewById<View>(R.id.button_direction).isEnabled }
        tap(page, R.id.button_stop)
        // Stop writes zero at once, without waiting for the timer, and also resets the slider.
        assertArrayEquals(byteArrayOf(0, 0), device.lastWrite("10"))
        assertEquals(0, seek.progress)
        // A user's next moves come later than the speed timer's next tick (300 ms).
        Thread.sleep(400)
        waitFor("direction free when stopped") { page.findViewById<View>(R.id.button_direction).isEnabled }
        tap(page, R.id.button_direction)
        // The direction change is heard: its sound is the last one played.
        assertEquals(Sounds.SFX.direction, played.last())
        seek.progress = 20
        // The same slider position now writes -20 as a signed 16-bit value, low byte first: 0xEC
        // then 0xFF, which Kotlin bytes show as -20, -1.
        waitFor("speed -20") { device.lastWrite("10") contentEquals byteArrayOf(-20, -1) }
    }

    @Test
    fun leftRightBetweenTrainsAndStopAll() {
        // A second advertised device gives the home list a second row, after AppTest's device.
        val second = StandInTrain("Second")
        second.advertise()
        val home = home()
        tapConnect(home, 0)
        tapConnect(home, 1)
        val trains = trainManager.trains
        val list = home.findViewById<ListView>(R.id.listView)
        // Opening by clicking row 1 must put the pager on page 1, whose title is the second
        // train's name.
        val control = openControl(home) { list.performItemClick(list.getChildAt(1), 1, 1) }
        val pager = control.findViewById<ViewPager>(R.id.pager)
        val left = control.findViewById<View>(R.id.button_left)
        val right = control.findViewById<View>(R.id.button_right)
        assertEquals(1, pager.currentItem)
        assertEquals("Second", control.title.toString())
        // Each page's fragment is told its own train, whatever order the pages were made in.
        for (train in trains) assertSame(train, control.getTrain(control.supportFragmentManager.fragments.filterIsInstance<ControlFragment>().first { it.train === train }))
        // A fragment created here was never given a train, so getTrain returns null.
        assertNull(control.getTrain(ControlFragment()))
        // On the last page the right arrow is invisible, and after moving to page 0 the left arrow
        // is.
        assertEquals(View.INVISIBLE, right.visibility)
        tap(left.rootView, R.id.button_left)
        // The scroll only finishes when a frame is drawn, so the pager position and title are
        // checked after frame.
        frame(control)
        assertEquals(0, pager.currentItem)
        assertEquals("Bachmann Loco", control.title.toString())
        assertEquals(View.INVISIBLE, left.visibility)
        tap(left.rootView, R.id.button_right)
        frame(control)
        assertEquals("Second", control.title.toString())
        // Each train gets power and speed 10 through its own page.
        for (train in trains) {
            val page = page(control, train)
            tap(page, R.id.button_power)
            page.findViewById<SeekBar>(R.id.seek_speed).progress = 10
        }
        waitFor("both trains moving") {
            listOf(device, second).all { it.lastWrite("10") contentEquals byteArrayOf(10, 0) }
        }
        // Stop all from the options menu must zero the speed on both devices after one short run,
        // with no polling.
        shadowOf(control).clickMenuItem(R.id.action_stop_all)
        AndroidHost.run(500)
        for (d in listOf(device, second)) assertArrayEquals(byteArrayOf(0, 0), d.lastWrite("10"))
    }

    @Test
    fun lostLinkDisablesTheControls() {
        val home = home()
        tapConnect(home)
        val page = openControl(home).findViewById<View>(R.id.background)
        tap(page, R.id.button_power)
        // After the link drops and the host runs, the connected toggle clears and power, speed,
        // light and whistle controls are all disabled.
        device.dropLink()
        AndroidHost.run(500)
        assertFalse(page.findViewById<View>(R.id.toggle_connected).isSelected)
        for (id in listOf(R.id.button_power, R.id.seek_speed, R.id.toggle_light, R.id.button_whistle1))
            assertFalse(page.findViewById<View>(id).isEnabled)
    }

    @Test
    fun dieselPowerPlaysStartupAndThrottleLoopPitchFollowsSpeed() {
        val home = home()
        // Written before the connect tap, so the saved state names the Diesel scheme by the time
        // the control screen opens.
        saved(trainManager.trains[0]).edit().putString("soundScheme", "Diesel").commit()
        tapConnect(home)
        val page = openControl(home).findViewById<View>(R.id.background)
        val loop = "sounds/diesel/PM_Stretch.wav"
        tap(page, R.id.button_power)
        assertTrue(played.contains("sounds/diesel/PM_01_StartUp.wav"))
        // Pitch is read from SoundService through the loop's player handle. At power-on with speed
        // 0 the test expects 0.75.
        waitFor("throttle loop at pitch 0.75") { pitch(loop) == 0.75f }
        page.findViewById<SeekBar>(R.id.seek_speed).progress = 20
        // Power is locked while the train has speed.
        assertFalse(page.findViewById<View>(R.id.button_power).isEnabled)
        // Compared within 0.001 because the pitch is a computed float. A missing player counts as
        // 0 and keeps the wait going.
        waitFor("pitch 0.9 at speed 20") { Math.abs((pitch(loop) ?: 0f) - 0.9f) < 0.001f }
        tap(page, R.id.button_stop)
        tap(page, R.id.button_power)
        // Power-off in the Diesel scheme plays the same panel file, Steam_PowerOff, that the test
        // names.
        assertEquals("sounds/panel/Steam_PowerOff.mp3", played.last())
        waitFor("throttle loop gone") { !players().containsKey(loop) }
    }

    @Test
    fun steamMovingOffChainsChuffsThroughTheSequencer() {
        val chuffs = ArrayList<String>()
        val done = ArrayList<Int>()
        // Records sequencer additions by Path and DONE broadcasts by Tag, separately from
        // AppTest's played list.
        LocalBroadcastManager.getInstance(AndroidHost.soundService).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == SoundService.ACTION_DONE) done.add(intent.getIntExtra("Tag", -1))
                else chuffs.add(intent.getStringExtra("Path"))
            }
        }, IntentFilter().apply { addAction(SoundService.ACTION_SEQUENCER_ADD); addAction(SoundService.ACTION_DONE) })
        val home = home()
        tapConnect(home)
        val train = trainManager.trains[0]
        val page = openControl(home).findViewById<View>(R.id.background)
        tap(page, R.id.button_power)
        assertTrue(played.contains("sounds/panel/Steam_PowerOn.mp3"))
        assertTrue(players().containsKey("sounds/steam/STM_01_steam_loop.wav"))
        page.findViewById<SeekBar>(R.id.seek_speed).progress = 10
        waitFor("a chain of chuffs") { chuffs.size >= 5 }
        // The first four queued chuffs are the speed-10 set in order: Chuff_10_1 to Chuff_10_4.
        assertEquals((1..4).map { "sounds/steam/Chuff_10_$it.wav" }, chuffs.take(4))
        // At least four DONE broadcasts must carry this train's ID as their tag.
        assertTrue(done.count { it == train.ID } >= 4)
        tap(page, R.id.button_stop)
        assertTrue(played.contains("sounds/panel/S4_SteamRelease1.mp3"))
        val count = chuffs.size
        AndroidHost.run(2000)
        Thread.sleep(300)
        AndroidHost.run(500)
        // After stop, over more than two seconds of host time and a real-time sleep, at most one
        // more chuff may be queued.
        assertTrue(chuffs.size <= count + 1)
    }

    @Test
    fun leavingTheControlScreenEndsItsChuffsAndComingBackChainsThemAgain() {
        val chuffs = ArrayList<String>()
        LocalBroadcastManager.getInstance(AndroidHost.soundService).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                chuffs.add(intent.getStringExtra("Path"))
            }
        }, IntentFilter(SoundService.ACTION_SEQUENCER_ADD))
        val home = home()
        tapConnect(home)
        tap(home.window.decorView, R.id.button_single)
        // One Intent is kept and built into a screen twice, as a user leaving and coming back.
        val intent = started(home)
        for (visit in 1..2) {
            val screen = Robolectric.buildActivity(ControlActivity::class.java, intent).setup()
            AndroidHost.run(1000)
            val page = screen.get().findViewById<View>(R.id.background)
            // Power is tapped on the first visit only. The second visit sets speed without it and
            // still expects chuffs.
            if (visit == 1) tap(page, R.id.button_power)
            page.findViewById<SeekBar>(R.id.seek_speed).progress = 10
            // Counting from the current total keeps chuffs from visit 1 from satisfying visit 2.
            val count = chuffs.size
            waitFor("a chain of chuffs on visit $visit") { chuffs.size >= count + 5 }
            screen.pause().stop().destroy()
            AndroidHost.run(500)
            val left = chuffs.size
            Thread.sleep(500)
            AndroidHost.run(500)
            // Once the screen is destroyed, at most one more chuff may arrive.
            assertTrue("chuffs after leaving: " + (chuffs.size - left), chuffs.size <= left + 1)
        }
    }

    @Test
    fun soundsPlayedAgainDuringTheirFadeOutKeepPlaying() {
        val home = home()
        tapConnect(home)
        val page = openControl(home).findViewById<View>(R.id.background)
        tap(page, R.id.button_power)
        val bell = "sounds/panel/S1_Bell1.mp3"
        // Three taps: on, off (starting its fade), then on again during the fade. The bell's
        // player must still exist a second later.
        tap(page, R.id.button_bell)
        tap(page, R.id.button_bell)
        tap(page, R.id.button_bell)
        // A second instance of a sound, stopped and played again.
        val whistle = "sounds/panel/S3_WhistleShort3.mp3"
        // This call and stopSound below work on instance 2 of the whistle, whose player is keyed
        // by the name plus ".2".
        Sounds.playSound(whistle, false, false, 2)
        AndroidHost.run(100)
        Sounds.stopSound(whistle, false, 2)
        AndroidHost.run(50)
        Sounds.playSound(whistle, false, false, 2)
        AndroidHost.run(100)
        Thread.sleep(1000)
        AndroidHost.run(100)
        assertTrue(players().containsKey(bell))
        // The instance replayed during its fade keeps its player too.
        assertTrue(players().containsKey("$whistle.2"))
    }

    @Test
    fun headlightBellHornsAndTwoFingerDitch() {
        val home = home()
        // Saved before connecting: ACC3 and ACC4 become visible, and ACC4 gets a 500 ms holdover.
        saved(trainManager.trains[0]).edit().putBoolean("lightsSaved", true)
                .putBoolean("ACC3_visible", true).putBoolean("ACC4_visible", true).putInt("ACC4_holdover", 500).commit()
        tapConnect(home)
        val page = openControl(home).findViewById<View>(R.id.background)
        tap(page, R.id.button_power)
        tap(page, R.id.toggle_light)
        assertEquals(Sounds.SFX.light, played.last())
        // acc() lists ACC1 to ACC4, in that order.
        assertEquals(listOf(254, 16, 254, 254), acc())
        tap(page, R.id.button_direction)
        // Reversing swaps the values of the first two outputs.
        assertEquals(listOf(16, 254), acc().take(2))

        val bell = "sounds/panel/S1_Bell1.mp3"
        tap(page, R.id.button_bell)
        assertEquals(bell, played.last())
        assertTrue(players().containsKey(bell))
        tap(page, R.id.button_bell)
        // A second bell tap removes the bell's player, though not at once, so it is awaited.
        waitFor("bell faded out") { !players().containsKey(bell) }

        touch(page.findViewById(R.id.button_whistle1), MotionEvent.ACTION_DOWN)
        assertEquals("sounds/panel/S3_WhistleShort3.mp3", played.last())
        // The first whistle button plays instance 1 of the short whistle, keyed by the name plus
        // ".1".
        assertTrue(players().containsKey("sounds/panel/S3_WhistleShort3.mp3.1"))

        val whistle = page.findViewById<View>(R.id.button_whistle2)
        val long = "sounds/panel/S3_WhistleLong3.mp3"
        touch(whistle, MotionEvent.ACTION_DOWN)
        assertEquals(long, played.last())
        assertTrue(players().containsKey(long))
        // A second finger on the long whistle, sent as ACTION_POINTER_DOWN with pointer index 1
        // shifted into the action, makes ACC3 and ACC4 differ.
        touch(whistle, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2)
        waitFor("ditch lights alternate") { acc()[2] != acc()[3] }
        touch(whistle, MotionEvent.ACTION_UP)
        waitFor("long whistle faded out") { !players().containsKey(long) }
        // After the holdover (0.5 s, as saved for this train) they stop flashing and rest on.
        Thread.sleep(1500)
        AndroidHost.run(100)
        // Both ditch outputs are back at the same value as the other lit outputs.
        assertEquals(listOf(254, 254), acc().drop(2))
    }

    /**
     * Null when the sound has no player.
     */
    private fun pitch(name: String) = players()[name]?.let { AndroidHost.soundService.getPitch(it) }
}
