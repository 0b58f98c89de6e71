/*
 * Drives the home screen through Robolectric, using the shared state and helpers from AppTest
 * (trainManager, device, played, openHome, tapConnect). It covers the scan list, connecting from a
 * row, anonymous sign-in on start, the options menu and the panels it opens, the gamepad test
 * screen and switching Bluetooth. Most tests open the home screen first, then click views or call
 * the activity's handlers directly. Queued work is advanced with AndroidHost.run before toasts,
 * fragments, Bluetooth shadows or the train manager are checked.
 */
package com.pelbenex.traincontroller

import android.bluetooth.BluetoothManager
import android.content.Context
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupMenu
import android.widget.Spinner
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.pelbenex.traincontroller.host.AndroidHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class HomeTest : AppTest() {

    @Test
    fun scanListsTheAdvertisingTrain() {
        val controller = openHome()
        val home = controller.get()
        val list = home.findViewById<ListView>(R.id.listView)
        // Exactly one train advertises at this point, so the list holds one row, and its name
        // label must match the manager's first train.
        assertEquals(1, list.childCount)
        assertEquals(trainManager.trains[0].name, list.getChildAt(0).findViewById<TextView>(R.id.text_name).text.toString())
        // The scan shows as running, so leaving the home screen stops it.
        assertTrue(trainManager.isScanning)
        // Pausing and stopping the activity must end the scan in both places checked: the
        // manager's flag and the shadowed LE scanner's active scans.
        controller.pause().stop()
        assertFalse(trainManager.isScanning)
        assertTrue(shadowOf((home.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter.bluetoothLeScanner).activeScans.isEmpty())
        // A local name is UTF-8 text (as the legacy scan reads it).
        val name = "Zug Ö".toByteArray()
        // The record is one advertising structure: a length byte that counts the type byte plus
        // the name, then type 0x09, the complete local name. "Zug Ö" encodes to 6 UTF-8 bytes
        // because Ö takes two, so the length byte is 7. Reading the name as anything but UTF-8
        // would garble the Ö.
        assertEquals("Zug Ö", ScanRecordCompat(byteArrayOf((name.size + 1).toByte(), 0x09) + name).getDeviceName())
    }

    @Test
    fun connectFromRowReadsVersionAndTuningAndBeepsThenDisconnects() {
        val home = openHome().get()
        // The checks below follow tapConnect with no further AndroidHost.run, so the version read,
        // the tuning read and the beep must already be done when it returns.
        tapConnect(home)
        val train = trainManager.trains[0]
        assertTrue(device.isConnected)
        assertEquals(1.5f, train.firmwareVersion, 0.001f)
        assertNotNull(train.tuning)
        assertTrue(players().containsKey(Sounds.SFX.beep))

        // A second tap on the same row toggles the link off, and both the device and the Train
        // object must report it down.
        tapConnect(home)
        assertFalse(device.isConnected)
        assertFalse(train.isConnected)
    }

    @Test
    fun signsInAnonymouslyOnStart() {
        openHome()
        // Opening the home screen is enough to leave a signed-in Firebase user.
        assertNotNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun menuAboutAndItemsMatchedByTitle() {
        val controller = openHome()
        val home = controller.get()
        val menu = PopupMenu(home, home.window.decorView).menu
        home.onCreateOptionsMenu(menu)
        home.onOptionsItemSelected(menu.findItem(R.id.action_about))
        // The About item shows the version as a toast instead of opening a screen.
        assertEquals("App version is 1.0(b1)", ShadowToast.getTextOfLatestToast())

        val started = mapOf("Lights Activity" to LightsActivity::class.java,
                "UI Test" to TestActivity::class.java, "Sound Test" to SoundTestActivity::class.java)
        for ((title, activity) in started) {
            // Items are matched by title, not id, so a renamed title fails here because no element
            // matches. Each item must start its paired activity, checked by class name with the
            // title as the failure message.
            home.onOptionsItemSelected((0 until menu.size()).map { menu.getItem(it) }.first { it.title == title })
            assertEquals(title, activity.name, shadowOf(home).nextStartedActivity.component!!.className)
        }
        val shown = mapOf("Lights Dialog" to "LightsDialog", "Sounds" to "SoundsDialog", "Tuning" to "TuningDialog")
        for ((title, tag) in shown) {
            home.onOptionsItemSelected((0 until menu.size()).map { menu.getItem(it) }.first { it.title == title })
            // Dialog fragments are committed asynchronously, so queued work runs before the tag
            // lookup.
            AndroidHost.run(100)
            assertNotNull(title, home.supportFragmentManager.findFragmentByTag(tag))
        }
        // Without a train, the sounds panel lists a new Train's keys, and a pick is played.
        val rows = home.supportFragmentManager.findFragmentByTag("SoundsDialog")!!.view!!.findViewById<LinearLayout>(R.id.list_sounds)
        // The row labels must equal Sounds.DieselKeys in the same order.
        assertEquals(Sounds.DieselKeys.asList(), (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.text_name).text })
        // Picking index 1 on the second row's spinner takes effect during the run below, which is
        // why the played path is checked only after it.
        rows.getChildAt(1).findViewById<Spinner>(R.id.spinner_sound).setSelection(1)
        AndroidHost.run(500)
        assertEquals("sounds/panel/D3_HornShort2.mp3", played.last())
    }

    @Test
    fun uiTestShowsGamepadButtons() {
        val test = Robolectric.buildActivity(TestActivity::class.java).setup().get()
        // The key event must be consumed, returning true, and the toast names the button.
        assertTrue(test.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)))
        assertEquals("Button A", ShadowToast.getTextOfLatestToast())
        // The right stick pushed up: a joystick move with its RZ axis off centre.
        val stick = MotionEvent.PointerCoords().apply { setAxisValue(MotionEvent.AXIS_RZ, -0.8f) }
        val pointer = MotionEvent.PointerProperties().apply { id = 0 }
        // The event is built with one pointer, ACTION_MOVE and SOURCE_JOYSTICK. Only the RZ axis
        // is set, so the toast must name the right stick's up/down axis.
        test.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, arrayOf(pointer), arrayOf(stick),
                0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_JOYSTICK, 0))
        assertEquals("Right Joystick Up/Down", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun bluetoothOffStopsScanningAndOnStartsIt() {
        openHome()
        val app = RuntimeEnvironment.getApplication()
        val scanner = shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter.bluetoothLeScanner)
        // Opening the home screen alone starts a scan on the shadowed LE scanner.
        assertTrue(scanner.activeScans.isNotEmpty())

        // Switching the adapter off must stop the scan and show a toast; switching it back on must
        // restart the scan with its own toast.
        AndroidHost.bluetooth(false)
        AndroidHost.run(100)
        assertEquals("Bluetooth disconnected. Scanning off...", ShadowToast.getTextOfLatestToast())
        assertTrue(scanner.activeScans.isEmpty())

        AndroidHost.bluetooth(true)
        AndroidHost.run(100)
        assertEquals("Bluetooth connected. Scanning...", ShadowToast.getTextOfLatestToast())
        assertTrue(scanner.activeScans.isNotEmpty())
    }
}
