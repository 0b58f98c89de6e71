/*
 * Prints rather than asserts, so its output is read by eye. It brings the host pieces up in the
 * same order as AppTest's setup, which is web hosts, host boot, then the advertising train, and
 * does all of this before MainActivity is built. The activity then goes through its whole startup,
 * and the rows are reported before and after one connect tap.
 */
package com.pelbenex.traincontroller

import android.view.MotionEvent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.pelbenex.traincontroller.host.AndroidHost
import com.pelbenex.traincontroller.host.StandInTrain
import com.pelbenex.traincontroller.host.WebHosts
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app under Robolectric, Android's stand-in here: one stand-in train advertising and
 * the web hosts up, then the home screen opens. Prints each row, taps the first row's connect
 * button and prints the rows again.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        WebHosts.start()
        AndroidHost.boot()
        StandInTrain("BoxcarWilly").advertise()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Gives the home screen's scan time to find the advertised train before the rows are read.
        AndroidHost.run(3000)
        val list = activity.findViewById<ListView>(R.id.listView)
        printRows(list)
        // With an empty list the tap is skipped, and the run ends after the zero-row report.
        if (list.childCount > 0) {
            println("Tapping connect on the first row")
            val connect = list.getChildAt(0).findViewById<View>(R.id.button_connect)
            // A bare ACTION_UP at (0, 0) with no DOWN before it, the same event AppTest.tapConnect
            // sends.
            connect.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
            AndroidHost.run(3000)
            printRows(list)
        }
    }

    private fun printRows(list: ListView) {
        println("Home screen: ${list.childCount} train(s)")
        for (i in 0 until list.childCount) {
            val row = list.getChildAt(i)
            val connect = row.findViewById<View>(R.id.button_connect)
            val firmware = row.findViewById<View>(R.id.button_firmware)
            // Selected on the connect button is reported as connected, and only VISIBLE counts as
            // a shown firmware button.
            println("  ${row.findViewById<TextView>(R.id.text_name).text}: connect " +
                    (if (connect.isEnabled) "enabled" else "disabled") +
                    (if (connect.isSelected) ", connected" else ", not connected") +
                    ", firmware button " + (if (firmware.visibility == View.VISIBLE) "shown" else "hidden"))
        }
    }
}
