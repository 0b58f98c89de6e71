package com.pelbenex.traincontroller

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.support.v4.content.LocalBroadcastManager
import android.view.MotionEvent
import android.view.View
import android.widget.ListView
import com.pelbenex.traincontroller.host.AndroidHost
import com.pelbenex.traincontroller.host.StandInTrain
import com.pelbenex.traincontroller.host.WebHosts
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

/**
 * The app as a user starts it: the host booted, one stand-in train advertising, the web hosts up.
 * Every test class shares this one configuration, so that the native sound library loads once.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var device: StandInTrain
    /** The names of the sounds the app asked SoundService to play, in order. */
    val played = ArrayList<String>()

    @Before
    fun bootHost() {
        WebHosts.start()
        AndroidHost.boot()
        device = StandInTrain("BoxcarWilly")
        device.advertise()
        LocalBroadcastManager.getInstance(AndroidHost.soundService).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                intent.getStringExtra("Name")?.let { played.add(it) }
            }
        }, IntentFilter(SoundService.ACTION_PLAY))
    }

    /**
     * Ends what a test started, as the end of the app's process would: the sound engine's
     * sequences, SoundService's receiver (the broadcast manager outlives a test), and TrainLight's
     * one set of lights for the whole process, which each test starts afresh.
     */
    @After
    fun endProcess() {
        Sounds.sequencerStop(Sounds.Scheme.Steam)
        Sounds.sequencerStop(Sounds.Scheme.Diesel)
        AndroidHost.run(100)
        AndroidHost.soundService.onDestroy()
        TrainLight.lights = mutableMapOf("ACC1" to TrainLight("ACC1", "Front", "On/Off"), "ACC2" to TrainLight("ACC2", "Rear", "On/Off"),
                "ACC3" to TrainLight("ACC3", "Ditch 1", "Ditch1"), "ACC4" to TrainLight("ACC4", "Ditch 2", "Ditch2"))
    }

    /** SoundService's native player handles by sound name. */
    @Suppress("UNCHECKED_CAST")
    fun players(): Map<String, Long> =
            SoundService::class.java.getDeclaredField("playerMap").apply { isAccessible = true }.get(AndroidHost.soundService) as Map<String, Long>

    val trainManager: TrainManager
        get() = AndroidHost.trainManager

    /** Opens the home screen and lets the scan find the train. */
    fun openHome(): ActivityController<MainActivity> {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup()
        AndroidHost.run(2000)
        return home
    }

    /** Taps the connect button of the home screen's [row], as a user does. */
    fun tapConnect(home: MainActivity, row: Int = 0) {
        val list = home.findViewById<ListView>(R.id.listView)
        list.getChildAt(row).findViewById<View>(R.id.button_connect)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        AndroidHost.run(2000)
    }

    /** Opens the home screen and connects the stand-in train from its row; returns the app's train. */
    fun connectTrain(): Train {
        val home = openHome()
        tapConnect(home.get())
        return trainManager.trains.first { it.isConnected }
    }
}
