/*
 * Keeps the known trains in a list, gives each one a random 16-bit ID as it is added, and finds
 * trains by Bluetooth address, device or ID by scanning in order and returning the first match.
 */
package com.pelbenex.traincontroller

import android.bluetooth.BluetoothDevice
import java.util.Random

class TrainList {
    private val trains = mutableListOf<Train>()

    @JvmOverloads
    fun addTrain(train: Train? = null) {
        val t = train ?: Train()
        // The mask keeps the low 16 bits, so the ID lies in 0..65535; a draw of -1, for example,
        // becomes 65535.
        t.ID = Random().nextInt().and(0xffff)
        trains.add(t)
    }

    fun trainID(train: Train): Int? {
        return train.ID
    }
    fun getByAddress(address: String): Train? {
        for (train in trains) {
            if (train.device?.address == address) {
                return train
            }
        }
        return null
    }

    fun getByDevice(device: BluetoothDevice): Train? {
        for (train in trains) {
            if (train.device == device) {
                return train
            }
        }
        return null
    }

    fun getByID(ID: Int?): Train? {
        for (train in trains) {
            if (train.ID == ID) {
                return train
            }
        }
        return null
    }

    fun clear() {
        trains.clear()
    }

    /**
     * Returns a copy, so callers cannot change the held list through it.
     */
    val list: List<Train> get() {
        return trains.toList()
    }

}
