// Stand-in for Rigado's Rigablue library (com.rigado.rigablue), which no registry here serves:
// what a discovery tells the observer of its RigDeviceRequest.
package com.rigado.rigablue

interface IRigLeDiscoveryManagerObserver {
    fun didDiscoverDevice(device: RigAvailableDeviceData?)
    fun discoveryDidTimeout()
    fun bluetoothPowerStateChanged(enabled: Boolean)
    fun bluetoothDoesNotSupported()
}
