// Stand-in for Rigado's Rigablue library (com.rigado.rigablue), which no registry here serves:
// discovery with the adapter's BluetoothLeScanner, for devices that advertise the request's
// service UUIDs, each reported to the request's observer until the request's timeout.
package com.rigado.rigablue

import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.ParcelUuid

/**
 * Runs one scan at a time: a new request stops the last, results posted to the main thread are
 * dropped if their request is no longer current, and the timeout stops scanning before telling the
 * observer.
 */
class RigLeDiscoveryManager private constructor() {
    private val handler = RigCoreBluetooth.getInstance().handler
    private var request: RigDeviceRequest? = null
    private var scanner: BluetoothLeScanner? = null

    private val timeout = Runnable {
        val observer = request?.observer
        stopDiscoveringDevices()
        observer?.discoveryDidTimeout()
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val scanning = request
            handler.post {
                if (scanning != null && scanning === request)
                    scanning.observer?.didDiscoverDevice(RigAvailableDeviceData(result.device))
            }
        }
    }

    fun startDiscoverDevices(request: RigDeviceRequest) {
        stopDiscoveringDevices()
        val adapter = RigCoreBluetooth.getInstance().adapter
        if (adapter == null) {
            handler.post { request.observer?.bluetoothDoesNotSupported() }
            return
        }
        // The scanner is null while Bluetooth is off.
        val scanner = adapter.bluetoothLeScanner
        if (scanner == null) {
            handler.post { request.observer?.bluetoothPowerStateChanged(false) }
            return
        }
        this.request = request
        this.scanner = scanner
        val filters = request.uuidList.map { ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(it)).build() }
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        handler.postDelayed(timeout, request.timeout.toLong())
        scanner.startScan(filters, settings, scanCallback)
    }

    fun stopDiscoveringDevices() {
        handler.removeCallbacks(timeout)
        scanner?.stopScan(scanCallback)
        scanner = null
        request = null
    }

    companion object {
        private val instance = RigLeDiscoveryManager()

        @JvmStatic
        fun getInstance(): RigLeDiscoveryManager = instance
    }
}
