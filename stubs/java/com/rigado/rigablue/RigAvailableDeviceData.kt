// Stand-in for Rigado's Rigablue library (com.rigado.rigablue), which no registry here serves:
// a device found by a discovery, not yet connected.
package com.rigado.rigablue

import android.bluetooth.BluetoothDevice

class RigAvailableDeviceData(val bluetoothDevice: BluetoothDevice)
