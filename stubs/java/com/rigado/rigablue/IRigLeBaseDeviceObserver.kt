// Stand-in for Rigado's Rigablue library (com.rigado.rigablue), which no registry here serves:
// what a connected RigLeBaseDevice tells its observer. This stand-in reads no values and turns on
// no notifications, so it reports only finished writes and service discovery.
package com.rigado.rigablue

import android.bluetooth.BluetoothGattCharacteristic

interface IRigLeBaseDeviceObserver {
    fun didUpdateValue(device: RigLeBaseDevice?, characteristic: BluetoothGattCharacteristic?)
    fun didUpdateNotifyState(device: RigLeBaseDevice?, characteristic: BluetoothGattCharacteristic?)
    fun didWriteValue(device: RigLeBaseDevice?, characteristic: BluetoothGattCharacteristic?)
    fun discoveryDidComplete(device: RigLeBaseDevice?)
}
