// Stand-in for Rigado's Rigablue library (com.rigado.rigablue), which no registry here serves:
// what RigLeConnectionManager tells its observer about connections.
package com.rigado.rigablue

import android.bluetooth.BluetoothDevice

interface IRigLeConnectionManagerObserver {
    fun didConnectDevice(device: RigLeBaseDevice?)
    fun didDisconnectDevice(btDevice: BluetoothDevice?)
    fun deviceConnectionDidFail(device: RigAvailableDeviceData?)
    fun deviceConnectionDidTimeout(device: RigAvailableDeviceData?)
}
