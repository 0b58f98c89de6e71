// Stand-in for Rigado's Rigablue library (com.rigado.rigablue), which no registry here serves:
// connects found devices through BluetoothDevice.connectGatt and tells its observer of connections,
// disconnections, failed connections and connections not made within their timeout.
package com.rigado.rigablue

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothProfile
import android.os.SystemClock

class RigLeConnectionManager private constructor() {
    private val handler = RigCoreBluetooth.getInstance().handler
    private var observer: IRigLeConnectionManagerObserver? = null
    /** Devices still connecting, with what the discovery found. */
    private val connecting = mutableMapOf<RigLeBaseDevice, RigAvailableDeviceData>()

    fun setObserver(observer: IRigLeConnectionManagerObserver) {
        this.observer = observer
    }

    /** Connects [device], giving up after [timeout] ms. */
    fun connectDevice(device: RigAvailableDeviceData?, timeout: Int) {
        if (device == null)
            return
        val baseDevice = RigLeBaseDevice(device.bluetoothDevice)
        connecting[baseDevice] = device
        handler.postAtTime({
            connecting.remove(baseDevice)
            baseDevice.gatt?.close()
            observer?.deviceConnectionDidTimeout(device)
        }, baseDevice, SystemClock.uptimeMillis() + timeout)
        baseDevice.gatt = device.bluetoothDevice.connectGatt(RigCoreBluetooth.getInstance().appContext, false, baseDevice.gattCallback)
    }

    fun disconnectDevice(device: RigLeBaseDevice?) {
        device?.gatt?.disconnect()
    }

    /** From the device's GATT callback, on the main thread. */
    internal fun connectionStateChanged(device: RigLeBaseDevice, status: Int, newState: Int) {
        val found = connecting.remove(device)
        handler.removeCallbacksAndMessages(device)
        if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            observer?.didConnectDevice(device)
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            device.gatt?.close()
            device.gatt = null
            if (found != null)
                observer?.deviceConnectionDidFail(found)
            else
                observer?.didDisconnectDevice(device.bluetoothDevice)
        }
    }

    companion object {
        private val instance = RigLeConnectionManager()

        @JvmStatic
        fun getInstance(): RigLeConnectionManager = instance
    }
}
