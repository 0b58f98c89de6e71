/*
 * Checks what TrainManager lets through to a train's characteristics. It covers the sign of speed
 * values for one or all trains, the per-train command queue while a command is in flight, commands
 * for characteristics the device lacks, failed or dropped links, and service teardown. Writes are
 * observed two ways: the last bytes the device saw on a port, and ACTION_WRITE_CHARACTERISTIC
 * broadcasts caught by a local receiver. AndroidHost.run lets queued GATT work and callbacks
 * happen before each check.
 */
package com.pelbenex.traincontroller

import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.support.v4.content.LocalBroadcastManager
import com.pelbenex.traincontroller.host.AndroidHost
import com.pelbenex.traincontroller.host.StandInTrain
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** TrainManager's rules for what reaches the train: the speed's sign, the command queue, a lost link. */
class LinkRulesTest : AppTest() {

    @Test
    fun speedForAllTrainsTakesEachTrainsOwnDirection() {
        // The second train advertises before the home screen opens, so the scan lists both rows.
        val second = StandInTrain("Second")
        second.advertise()
        val home = openHome().get()
        tapConnect(home, 0)
        tapConnect(home, 1)
        val reversed = trainManager.trains.first { it.name == "Second" }
        // Only this train runs reversed. setSpeed with a null train then reaches both connected
        // trains.
        reversed.forward = false
        val written = ArrayList<String>()
        LocalBroadcastManager.getInstance(trainManager).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Only speed writes are collected; each broadcast carries the characteristic and
                // the value as string extras.
                if (intent.getStringExtra("Characteristic") == TrainManager.TrainSpeed) written.add(intent.getStringExtra("Value")!!)
            }
        }, IntentFilter(TrainManager.ACTION_WRITE_CHARACTERISTIC))
        trainManager.setSpeed(null, 30)
        // Speed goes out as a 16-bit little-endian signed value. 30 is the bytes 30, 0, and -30 is
        // 0xFFE2, which is the bytes -30, -1.
        assertArrayEquals(byteArrayOf(30, 0), device.lastWrite("10"))
        assertArrayEquals(byteArrayOf(-30, -1), second.lastWrite("10"))
        // Local broadcasts are delivered on the main looper, so the set of values is read only
        // after this run.
        AndroidHost.run(100)
        // What was written is told as sent, reverse negative.
        assertEquals(setOf("30", "-30"), written.toSet())
        // Swapping direction flips the direction the train reports.
        reversed.directionSwap = true
        // With forward false and directionSwap true the two flips cancel, so the reversed train is
        // sent plus 30 again.
        trainManager.setSpeed(reversed, 30)
        assertArrayEquals(byteArrayOf(30, 0), second.lastWrite("10"))
    }

    @Test
    fun commandsQueuedBehindOneInFlightGoOutInOrder() {
        val train = connectTrain()
        val speeds = ArrayList<String>()
        LocalBroadcastManager.getInstance(trainManager).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.getStringExtra("Characteristic") == TrainManager.TrainSpeed) speeds.add(intent.getStringExtra("Value")!!)
            }
        }, IntentFilter(TrainManager.ACTION_WRITE_CHARACTERISTIC))
        // A read the train has not answered yet heads the queue: what follows waits.
        train.commandQueue.add(TrainCommand(TrainCommand.CommandType.Read, TrainManager.TrainFirmwareVersion))
        // The read plus these 15 speeds make 16 queued entries, and none of the speeds has been
        // written yet.
        for (speed in 1..15) trainManager.setSpeed(train, speed)
        assertNull(device.lastWrite("10"))
        // Past 16 waiting commands the head is sent again; its answer lets the rest out in order.
        trainManager.setSpeed(train, 16)
        AndroidHost.run(200)
        assertEquals((1..16).map { it.toString() }, speeds)
        assertArrayEquals(byteArrayOf(16, 0), device.lastWrite("10"))
        assertTrue(train.commandQueue.isEmpty())
    }

    @Test
    fun commandsForACharacteristicTheTrainLacksAreDroppedWithoutHoldingUpTheRest() {
        val train = connectTrain()
        val missing = "f688fdee-da9a-2e8f-d003-ebcdcc259af9"
        // The notify for a characteristic the device lacks is queued first. It must be dropped so
        // that speed 5 still reaches the device.
        trainManager.notifyCharacteristic(train, missing, true)
        trainManager.setSpeed(train, 5)
        AndroidHost.run(200)
        assertArrayEquals(byteArrayOf(5, 0), device.lastWrite("10"))
        // Behind a write in flight.
        trainManager.setSpeed(train, 6)
        // Dropping this unknown read between speeds 6 and 7 must not stall 7, and nothing may be
        // left queued.
        trainManager.readCharacteristic(train, missing)
        trainManager.setSpeed(train, 7)
        AndroidHost.run(200)
        assertArrayEquals(byteArrayOf(7, 0), device.lastWrite("10"))
        assertTrue(train.commandQueue.isEmpty())
    }

    @Test
    fun aFailedConnectionClosesItsClientAndNotificationsTurnOff() {
        // A second train that does not answer: the attempt fails with the stack's error 133.
        StandInTrain("Quiet").advertise()
        openHome()
        val other = trainManager.trains.first { it.name == "Quiet" }
        val shadow = shadowOf(other.device)
        // With an empty interceptor, the connect call gets no state change until the failure is
        // simulated below.
        shadow.setGattConnectionInterceptor { }
        trainManager.connect(other)
        shadow.simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED)
        AndroidHost.run(100)
        // After the failure the manager must close the GATT client it opened and clear the
        // connecting flag.
        assertTrue(shadowOf(shadow.bluetoothGatts.last()).isClosed)
        assertFalse(other.connecting)

        val train = trainManager.trains.first { it !== other }
        trainManager.connect(train)
        // The other train connects during a long run, after which motor power notifications on
        // "15" are on. After unnotifyMotorPower the same notify is refused.
        AndroidHost.run(2000)
        assertTrue(device.notify("15", byteArrayOf(1, 0)))
        trainManager.unnotifyMotorPower(train)
        AndroidHost.run(200)
        assertFalse(device.notify("15", byteArrayOf(2, 0)))
    }

    @Test
    fun destroyingTheServiceEndsItsScanAndLinks() {
        val home = openHome().get()
        tapConnect(home)
        // The menu scan gives the service both a live scan and an open GATT link to end.
        shadowOf(home).clickMenuItem(R.id.action_scan)
        AndroidHost.run(100)
        val scanner = shadowOf((home.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter.bluetoothLeScanner)
        assertTrue(scanner.activeScans.isNotEmpty())
        // The GATT client is captured before onDestroy so its closed state can be checked
        // afterwards.
        val gatt = trainManager.trains[0].gatt!!
        trainManager.onDestroy()
        assertTrue(scanner.activeScans.isEmpty())
        assertTrue(shadowOf(gatt).isClosed)
    }

    @Test
    fun writesWithoutALinkAreDroppedAndDoNotHoldUpLaterOnes() {
        val home = openHome().get()
        tapConnect(home)
        val train = trainManager.trains[0]
        // The link is dropped from the device side, and the run gives the manager time to see it.
        device.dropLink()
        AndroidHost.run(1500)
        assertFalse(train.isConnected)
        // Without a link, setSpeed and setTrainTuning return false and leave nothing queued or
        // written; setTrainTuning is given a fresh Train here.
        assertFalse(trainManager.setSpeed(train, 40))
        assertFalse(trainManager.setTrainTuning(Train()))
        assertTrue(train.commandQueue.isEmpty())
        assertNull(device.lastWrite("10"))
        // Found again by a scan, it connects and takes writes again.
        shadowOf(home).clickMenuItem(R.id.action_scan)
        AndroidHost.run(1500)
        tapConnect(home)
        assertTrue(trainManager.setSpeed(train, 40))
        assertArrayEquals(byteArrayOf(40, 0), device.lastWrite("10"))
    }
}
