// Plays Android's part for the start and the tests, and no more: Bluetooth on, the app's two
// services created and bound as the system would create them (Robolectric's startService and
// bindService create none by themselves), and the main looper run while background threads
// (network, sound engine) post to it.
package com.pelbenex.traincontroller.host

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.pelbenex.traincontroller.SoundService
import com.pelbenex.traincontroller.TrainManager
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object AndroidHost {
    lateinit var trainManager: TrainManager
    lateinit var soundService: SoundService

    fun boot() {
        BluetoothAdapter.getDefaultAdapter().enable()
        val app = RuntimeEnvironment.getApplication() as Application
        soundService = Robolectric.buildService(SoundService::class.java).create().get()
        trainManager = Robolectric.buildService(TrainManager::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, TrainManager::class.java), trainManager.onBind(Intent()))
    }

    /** Turns Bluetooth off or on as the system does: off ends every BLE scan; the change is broadcast. */
    fun bluetooth(on: Boolean) {
        val app = RuntimeEnvironment.getApplication()
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        val scanner = adapter.bluetoothLeScanner
        if (on) {
            adapter.enable()
        } else {
            adapter.disable()
            shadowOf(scanner).scanCallbacks.toList().forEach { scanner.stopScan(it) }
        }
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, adapter.state))
    }

    /** Runs the main looper for [millis] of its time, letting other threads post to it. */
    fun run(millis: Long) {
        val looper = shadowOf(Looper.getMainLooper())
        for (i in 0 until millis / 50) {
            looper.idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
        looper.idle()
    }
}
