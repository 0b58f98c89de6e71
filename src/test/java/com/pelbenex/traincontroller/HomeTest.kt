package com.pelbenex.traincontroller

import android.widget.ListView
import android.widget.TextView
import com.pelbenex.traincontroller.host.AndroidHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class HomeTest : AppTest() {

    @Test
    fun scanListsTheAdvertisingTrain() {
        val home = openHome().get()
        val list = home.findViewById<ListView>(R.id.listView)
        assertEquals(1, list.childCount)
        assertEquals(trainManager.trains[0].name, list.getChildAt(0).findViewById<TextView>(R.id.text_name).text.toString())
    }

    @Test
    fun connectFromRowReadsVersionAndTuningAndBeeps() {
        val train = connectTrain()
        assertTrue(device.isConnected)
        assertEquals(1.5f, train.firmwareVersion, 0.001f)
        assertTrue(train.tuning != null)
        assertTrue(players().containsKey(Sounds.SFX.beep))
    }
}
