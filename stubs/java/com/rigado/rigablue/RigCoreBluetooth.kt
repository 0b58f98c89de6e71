// Stand-in for Rigado's Rigablue library (com.rigado.rigablue), which no registry here serves:
// the library's hold on the Bluetooth adapter, taken in init and let go in finish.
package com.rigado.rigablue

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Handler
import android.os.Looper

class RigCoreBluetooth private constructor() {
    /** Every observer of the library is told on the main thread. */
    internal val handler = Handler(Looper.getMainLooper())
    internal var appContext: Context? = null
        private set
    internal var adapter: BluetoothAdapter? = null
        private set

    fun setContext(context: Context) {
        appContext = context
    }

    fun init() {
        adapter = (appContext?.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter
    }

    fun finish() {
        RigLeDiscoveryManager.getInstance().stopDiscoveringDevices()
        adapter = null
    }

    companion object {
        private val instance = RigCoreBluetooth()

        @JvmStatic
        fun getInstance(): RigCoreBluetooth = instance
    }
}
