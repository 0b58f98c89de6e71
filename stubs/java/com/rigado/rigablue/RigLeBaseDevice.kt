// Stand-in for Rigado's Rigablue library (com.rigado.rigablue), which no registry here serves:
// a connected device, whose GATT callbacks reach the connection manager (connection state) and
// the device's observer (service discovery, finished writes) on the main thread.
package com.rigado.rigablue

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic

class RigLeBaseDevice internal constructor(val bluetoothDevice: BluetoothDevice) {
    private val handler = RigCoreBluetooth.getInstance().handler
    private var observer: IRigLeBaseDeviceObserver? = null
    internal var gatt: BluetoothGatt? = null

    fun setObserver(observer: IRigLeBaseDeviceObserver) {
        this.observer = observer
    }

    /** Discovers the device's services; the observer is told by discoveryDidComplete. */
    fun runDiscovery() {
        gatt?.discoverServices()
    }

    internal val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            handler.post {
                RigLeConnectionManager.getInstance().connectionStateChanged(this@RigLeBaseDevice, status, newState)
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            handler.post { observer?.discoveryDidComplete(this@RigLeBaseDevice) }
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS)
                handler.post { observer?.didWriteValue(this@RigLeBaseDevice, characteristic) }
        }
    }
}
