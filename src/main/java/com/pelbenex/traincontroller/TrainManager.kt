/*
 * Runs the app's Bluetooth LE link to trains as an Android Service. It scans for devices
 * advertising the train service UUID, keeps one Train per device address in trainList, connects
 * over GATT, and reports events to the UI as LocalBroadcastManager intents keyed by TRAIN_ID.
 * Reads, writes and notification switches go through each Train's commandQueue, whose head is the
 * one request in flight; the GATT callbacks pop that head and call nextInQueue to start the next.
 * Two Handler watchdogs poll the trains: scanWatcher marks silent unconnected trains unavailable,
 * and notifyWatcher disconnects connected trains whose notifications stop. Scanning pauses while
 * connections are pending and resumes when connectingCount drops back to zero.
 */
package com.pelbenex.traincontroller

import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.ParcelUuid
import android.os.SystemClock
import android.support.v4.content.LocalBroadcastManager
import java.util.UUID
import java.util.logging.Logger

/**
 * Clients get the running instance from LocalBinder.service after binding, and then call its
 * methods directly.
 */
class TrainManager : Service() {

    companion object {
        /**
         * Counts connections that have not yet ended. connect adds one, and each failed-connect or
         * disconnect callback removes one; scanning restarts when it reaches zero. It lives in the
         * companion, so every instance of the service shares it.
         */
        private var connectingCount = 0

        val log: Logger = Logger.getLogger(TrainManager::class.java.simpleName)

        /**
         * The %2s slot takes a two-character suffix, so String.format(BASE, "10") yields
         * "f688fd10-da9a-2e8f-d003-ebcdcc259af9". Every UUID below is built this way and compared
         * as a string against UUID.toString(), which is lowercase, so suffixes must stay lowercase
         * hex such as "1a".
         */
        private var BASE = "f688fd%2s-da9a-2e8f-d003-ebcdcc259af9"
        /**
         * Used both in the scan filter and to pick the one service whose characteristics go into
         * charsMap.
         */
        internal val TrainServiceUUID = String.format(BASE, "00")

        val TrainFirmwareVersion = String.format(BASE, "01")
        val TrainHardwareVersion = String.format(BASE, "02")
        val TrainManufacturerName = String.format(BASE, "03")

        val TrainSpeed = String.format(BASE, "10")
        val TrainControl1 = String.format(BASE, "11")
        val TrainControl2 = String.format(BASE, "12")
        val TrainControl3 = String.format(BASE, "17")
        val TrainControl4 = String.format(BASE, "18")
        val TrainTemperature = String.format(BASE, "13")
        val TrainRailVoltage = String.format(BASE, "14")
        val TrainMotorPower = String.format(BASE, "15")
        val TrainPowerFactor = String.format(BASE, "16")
        val TrainSwitchToDFU = String.format(BASE, "19")
        val TrainName = String.format(BASE, "1a")
        val TrainStartingVoltage = String.format(BASE, "1b")

        val TrainTuningRequest = String.format(BASE, "1c")

        /**
         * Broadcast actions for local receivers. The per-train ones carry the train's ID under the
         * TRAIN_ID extra key, and the characteristic ones add "Characteristic" and "Value" extras.
         */
        var ACTION_BLE_NOT_SUPPORTED = "com.pelbenex.traincontroller.ble_not_supported"
        var ACTION_BLE_NOT_ON = "com.pelbenex.traincontroller.ble_not_on"
        var ACTION_FOUND = "com.pelbenex.traincontroller.found"
        var ACTION_UNFOUND = "com.pelbenex.traincontroller.unfound"
        var ACTION_CONNECTED = "com.pelbenex.traincontroller.connected"
        var ACTION_DISCONNECTED = "com.pelbenex.traincontroller.disconnected"
        var ACTION_READ_CHARACTERISTIC = "com.pelbenex.traincontroller.read_characteristic"
        var ACTION_WRITE_CHARACTERISTIC = "com.pelbenex.traincontroller.write_characteristic"
        var ACTION_CHANGE_CHARACTERISTIC = "com.pelbenex.traincontroller.change_characteristic"

        var ACTION_CONNECT_REQUEST = "com.pelbenex.traincontroller.connect_request"
        var ACTION_DISCONNECT_REQUEST = "com.pelbenex.traincontroller.disconnect_request"
        var ACTION_FIRMWARE_UPDATE_REQUEST = "com.pelbenex.traincontroller.firmware_update_request"

        /**
         * Copied from Train when the companion initialises, so TrainManager.TRAIN_ID and
         * Train.TRAIN_ID hold the same extra key.
         */
        var INVALID_ID: Int = Train.INVALID_ID
        var TRAIN_ID = Train.TRAIN_ID
    }

    private val mBinder = LocalBinder()

    /**
     * Returned from onBind. It hands a client in the same process the service object itself, so
     * the client calls connect, startScan and the setters directly rather than through intents.
     */
    inner class LocalBinder : Binder() {
        internal val service: TrainManager
            get() = this@TrainManager
    }

    /**
     * Holds every train seen since the service started, looked up by ID, address or device.
     * scanCallbackCommon adds trains and this class never removes them, so unavailable trains stay
     * listed.
     */
    var trainList = TrainList()
    val trains: List<Train>
        get() = trainList.list

    /**
     * Bluetooth setup runs once per service creation, so the scan callbacks exist before any
     * client can bind and call startScan.
     */
    override fun onCreate() {
        super.onCreate()
        log.info("onCreate")
        initBluetooth()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        log.info("onStartCommand")
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onBind(intent: Intent): IBinder? {
        log.info("onBind")
        return mBinder
    }

    override fun onDestroy() {
        super.onDestroy()
        log.info("onDestroy")
        // Nothing of the service outlives it: the scan, both watchdogs and the GATT clients.
        stopScan()
        notifyHandler.removeCallbacks(notifyWatcher)
        for (train in trains) train.gatt?.close()
    }

    /**
     * Checks the platform feature flag. On a device without BLE it also broadcasts
     * ACTION_BLE_NOT_SUPPORTED, so listeners learn of it even if the caller ignores the false
     * result.
     */
    fun supportsBLE() : Boolean {
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            val bcManager = LocalBroadcastManager.getInstance(this)
            val intent = Intent(ACTION_BLE_NOT_SUPPORTED)
            bcManager.sendBroadcast(intent)
            return false
        }
        return true
    }

    private var manager: BluetoothManager? = null
    private var adapter: BluetoothAdapter? = null

    /**
     * Callbacks are prepared even when the adapter is missing or off. The adapter reference is
     * taken only here, so startScan and stopScan rely on it from then on.
     */
    private fun initBluetooth() {
        manager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        adapter = manager!!.adapter
        // Is Bluetooth supported and enabled?
        if (adapter == null || !adapter!!.isEnabled) {
            val bcManager = LocalBroadcastManager.getInstance(this)
            val intent = Intent(ACTION_BLE_NOT_ON)
            bcManager.sendBroadcast(intent)
        }
        prepareCallbacks()
    }

    /**
     * prepareCallbacks sets only one of the two callbacks, chosen by API level. scanning mirrors
     * whether a scan was started, and scanHandler drives scanWatcher.
     */
    private var scanner: BluetoothLeScanner? = null
    private var myScanCallback: ScanCallback? = null
    private var myScanLECallback: BluetoothAdapter.LeScanCallback? = null
    private val scanHandler = Handler()
    private var scanning = false

    /**
     * Stops any scan on the same callback before starting, so calling this again restarts the scan
     * rather than doubling it. On API 21 and above, the ScanFilter limits results to devices
     * advertising TrainServiceUUID; older versions scan unfiltered and check the UUID in onLeScan.
     * Either way, scanWatcher is scheduled 500 ms later to start aging out trains.
     */
    fun startScan() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (adapter != null) {
                scanner = adapter!!.bluetoothLeScanner
            }
            if (scanner != null) {
                val trainFilter = ScanFilter.Builder().setServiceUuid(
                        ParcelUuid.fromString(TrainServiceUUID)).build()
                val filter: MutableList<ScanFilter> = ArrayList()
                filter.add(trainFilter)
                val settings = ScanSettings.Builder().setScanMode(
                        ScanSettings.SCAN_MODE_LOW_LATENCY).build()
                scanner!!.stopScan(myScanCallback)
                scanner!!.startScan(filter, settings, myScanCallback)
                scanning = true
            }
        } else {
            if (adapter != null) {
                adapter!!.stopLeScan(myScanLECallback)
                // startLeScan reports whether the scan started, so on this path scanning is false
                // when it fails.
                scanning = adapter!!.startLeScan(myScanLECallback)
            }
        }

        scanHandler.postDelayed(scanWatcher, 500)
    }

    /**
     * Removes the pending scanWatcher first, so trains are not aged out while no advertisements
     * can arrive, as during a connection attempt.
     */
    fun stopScan() {
        scanHandler.removeCallbacks(scanWatcher)
        scanning = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (scanner != null) {
                scanner!!.stopScan(myScanCallback)
            }
        } else {
            if (adapter != null) {
                adapter!!.stopLeScan(myScanLECallback)
            }
        }
    }

    /**
     * Reports false whenever there is no adapter, whatever the flag says.
     */
    val isScanning: Boolean get() {
        var result = false
        if (adapter != null) {
            result = scanning
        }
        return result
    }

    fun getTrain(trainID: Int?) : Train? {
        return trainList.getByID(trainID)
    }

    /**
     * Requires a Train found by scanning, since that Train holds the BluetoothDevice. Scanning
     * stops before connectGatt and connectingCount goes up; the connection callbacks lower the
     * count and restart scanning at zero. autoConnect is false, so one direct attempt is made. The
     * GATT handle is stored only on success in onConnectionStateChange. Returns true once the
     * attempt is requested, not when it succeeds.
     */
    fun connect(train: Train?) : Boolean {
        var result = false
        if (train != null && train.device != null) {
            stopScan()
            connectingCount++
            train.connecting = true
            val device = train.device
            device?.connectGatt(this, false, myGattCallback)
            result = true
        }
        return result
    }

    /**
     * Acts only on a connected train. userRequestedDisconnect and autoConnect are set before
     * disconnect is requested, so they are already in place when the disconnect callback calls
     * train.disconnected(). Cleanup and ACTION_DISCONNECTED come from onConnectionStateChange.
     * Returns true for a connected train even when it has no GATT handle.
     */
    fun disconnect(trainID: Int?) : Boolean {
        var result = false
        val train = trainList.getByID(trainID)
        if (train != null && train.isConnected) {
            val gatt = train.gatt
            train.userRequestedDisconnect = true
            train.autoConnect = false
            if (gatt != null) {
                train.disconnecting = true
                gatt.disconnect()
            }
            result = true
        }
        return result
    }

    /**
     * All the enqueue methods share one rule: a command is issued at once only if it is the sole
     * entry, meaning nothing is in flight. Otherwise it waits until the callback for the head pops
     * that head. Once more than 16 commands are queued, each new add calls nextInQueue again,
     * which reissues the current head. The return value is the GATT call's result when a command
     * was issued, and false otherwise. Here the on/off flag travels as integer data, 1 or 0.
     */
    fun notifyCharacteristic(train : Train, uuidString : String, onoff : Boolean) : Boolean {
        var result = false
        val cmd = TrainCommand(TrainCommand.CommandType.Notify, uuidString, TrainCommand.DataType.Integer, if (onoff) 1 else 0, 0)
        train.commandQueue.add(cmd)
        // Example: on an empty queue, adding A gives size 1, so A is sent. Adding B gives size 2,
        // so B waits until A's callback polls A and nextInQueue sends B.
        if (train.commandQueue.size==1) {
            result = nextInQueue(train)
        } else if (train.commandQueue.size > 16) {
            log.info("Command queue greater than 16. Trying next...")
            result = nextInQueue(train)
        }
        return result
    }

    fun readCharacteristic(train : Train, uuidString : String) : Boolean {
        var result = false
        log.info("Adding to queue: "+uuidString)
        val cmd = TrainCommand(TrainCommand.CommandType.Read, uuidString)
        train.commandQueue.add(cmd)
        if (train.commandQueue.size==1) {
            result = nextInQueue(train)
        } else if (train.commandQueue.size > 16) {
            log.info("Command queue greater than 16. Trying next...")
            result = nextInQueue(train)
        }
        return result
    }

    /**
     * nextInQueue sets the string on the characteristic as text. The power factor, starting
     * voltage, name and setTrainSpeed setters use this overload.
     */
    fun writeCharacteristic(train : Train, uuidString : String, value: String) : Boolean {
        var result = false
        val cmd = TrainCommand(TrainCommand.CommandType.Write, uuidString,TrainCommand.DataType.CharArray,value)
        train.commandQueue.add(cmd)
        if (train.commandQueue.size==1) {
            result = nextInQueue(train)
        } else if (train.commandQueue.size > 16) {
            log.info("Command queue greater than 16. Trying next...")
            result = nextInQueue(train)
        }
        return result
    }

    /**
     * Raw bytes, written unchanged. setTrainTuning uses this overload for the packed tuning data.
     */
    fun writeCharacteristic(train : Train, uuidString : String, value: ByteArray) : Boolean {
        var result = false
        val cmd = TrainCommand(TrainCommand.CommandType.Write, uuidString,TrainCommand.DataType.ByteArray,value)
        train.commandQueue.add(cmd)
        if (train.commandQueue.size==1) {
            result = nextInQueue(train)
        } else if (train.commandQueue.size > 16) {
            log.info("Command queue greater than 16. Trying next...")
            result = nextInQueue(train)
        }
        return result
    }

    /**
     * type is one of the BluetoothGattCharacteristic FORMAT_ constants and decides the byte width
     * and signedness. For example, FORMAT_SINT16 with -50 writes the little-endian bytes 0xCE,
     * 0xFF.
     */
    fun writeCharacteristic(train : Train, uuidString : String, type: Int, value : Int) : Boolean {
        var result = false
        val cmd = TrainCommand(TrainCommand.CommandType.Write, uuidString,TrainCommand.DataType.Integer,value,type)
        train.commandQueue.add(cmd)
        if (train.commandQueue.size==1) {
            result = nextInQueue(train)
        } else if (train.commandQueue.size > 16){
            log.info("Command queue greater than 16. Trying next...")
            result = nextInQueue(train)
        }
        return result
    }

    /**
     * Peeks rather than polls: the head stays queued while its request is outstanding. The
     * matching callback (onCharacteristicRead, onCharacteristicWrite or onDescriptorWrite) removes
     * it and calls back here. A head whose characteristic is missing from charsMap, or that has no
     * gatt, is dropped and the next one tried, so with no connection the whole queue drains to
     * empty. Returns false on an empty queue.
     */
    private fun nextInQueue(train : Train) : Boolean {
        var result = false
        val cmd = train.commandQueue.peek()
        if (cmd != null) {
            if (cmd.commandType == TrainCommand.CommandType.Read) {
                val uuidString = cmd.characteristic
                val characteristic = train.charsMap?.get(uuidString)
                // If the characteristic has not been discovered or there is no GATT connection,
                // the command is dropped so it does not block the queue head, and the next one
                // starts in its place.
                if (characteristic != null && train.gatt != null) {
                    // The result only says the stack accepted the request; the value itself
                    // arrives in onCharacteristicRead.
                    result = train.gatt!!.readCharacteristic(characteristic)
                } else {
                    train.commandQueue.poll()
                    nextInQueue(train)
                }
            } else if (cmd.commandType == TrainCommand.CommandType.Write) {
                val uuidString = cmd.characteristic
                val characteristic = train.charsMap?.get(uuidString)
                if (characteristic != null && train.gatt != null) {
                    // Exactly one of the three dataType branches matches. Each sets the value on
                    // the characteristic object just before writing it.
                    if (cmd.dataType == TrainCommand.DataType.CharArray) {
                        val value = cmd.dataAsString
                        characteristic.setValue(value)
                        result = train.gatt!!.writeCharacteristic(characteristic)
                    }
                    if (cmd.dataType == TrainCommand.DataType.ByteArray) {
                        val value = cmd.dataAsByteArray
                        characteristic.setValue(value)
                        result = train.gatt!!.writeCharacteristic(characteristic)
                    }
                    if (cmd.dataType == TrainCommand.DataType.Integer) {
                        val value = cmd.dataAsInteger?.toInt()
                        val type = cmd.integerType
                        // The integer is encoded by its format constant (FORMAT_UINT8, FORMAT_UINT16
                        // or FORMAT_SINT16) at offset 0. The value must be non-null here, or this
                        // throws.
                        characteristic.setValue(value!!,type,0)
                        result = train.gatt!!.writeCharacteristic(characteristic)
                    }
                } else {
                    train.commandQueue.poll()
                    nextInQueue(train)
                }
            } else if (cmd.commandType == TrainCommand.CommandType.Notify) {
                // Notify commands carry 1 or 0 as data, so any non-zero value means on.
                val onoff = cmd.dataAsInteger != 0
                val uuidString = cmd.characteristic
                val characteristic = train.charsMap?.get(uuidString)
                if (characteristic != null && train.gatt != null) {
                    // setCharacteristicNotification only enables local delivery to
                    // onCharacteristicChanged. The peripheral starts sending once the descriptor
                    // below is written with the enable value. The command completes in
                    // onDescriptorWrite, not here, and result reflects only this first call.
                    result = train.gatt!!.setCharacteristicNotification(characteristic, onoff)
                    val uuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
                    val descriptor = characteristic.getDescriptor(uuid)
                    descriptor.value = if (onoff) BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE else BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                    train.gatt!!.writeDescriptor(descriptor)
                } else {
                    train.commandQueue.poll()
                    nextInQueue(train)
                }
            }
        }
        return result

    }

    /**
     * These getters only enqueue a read and return whether it was issued now. The value arrives
     * later as an ACTION_READ_CHARACTERISTIC broadcast; the firmware version and tuning are also
     * stored on the Train.
     */
    fun getFirmwareVersion(train : Train) : Boolean {
        return readCharacteristic(train, TrainFirmwareVersion)
    }

    fun getHardwareVersion(train : Train) : Boolean  {
        return readCharacteristic(train, TrainHardwareVersion)
    }

    fun getManufacturer(train : Train) : Boolean  {
        return readCharacteristic(train, TrainManufacturerName)
    }

    fun getTrainName(train : Train) : Boolean  {
        return readCharacteristic(train, TrainName)
    }

    fun getTrainSpeed(train : Train) : Boolean  {
        return readCharacteristic(train, TrainSpeed)
    }

    fun getTrainTuning(train : Train) : Boolean {
        return readCharacteristic(train, TrainTuningRequest)
    }

    fun setDFU(train : Train, value : Int) : Boolean  {
        return writeCharacteristic(train, TrainSwitchToDFU, BluetoothGattCharacteristic.FORMAT_UINT16, value)
    }

    /**
     * Power factor, starting voltage, name and setTrainSpeed send text, unlike setSpeed, which
     * sends a signed 16-bit number to the same speed characteristic.
     */
    fun setPowerFactor(train : Train, value : String) : Boolean  {
        return writeCharacteristic(train, TrainPowerFactor, value)
    }

    fun setStartingVoltage(train : Train, value : String) : Boolean {
        return writeCharacteristic(train, TrainStartingVoltage, value)
    }

    fun setTrainName(train : Train, name : String) : Boolean  {
        return writeCharacteristic(train, TrainName, name)
    }

    fun setTrainSpeed(train : Train, value : String) : Boolean  {
        return writeCharacteristic(train, TrainSpeed, value)
    }

    /**
     * Each accessory channel takes one unsigned byte, so the 8-bit format keeps only the low 8
     * bits: 300 is written as 44. setLight drives the same channels.
     */
    fun setAccessory1(train : Train, value : Int) : Boolean {
        return writeCharacteristic(train, TrainControl1, BluetoothGattCharacteristic.FORMAT_UINT8, value)
    }

    fun setAccessory2(train : Train, value : Int) : Boolean  {
        return writeCharacteristic(train, TrainControl2, BluetoothGattCharacteristic.FORMAT_UINT8, value)
    }

    fun setAccessory3(train : Train, value : Int) : Boolean  {
        return writeCharacteristic(train, TrainControl3, BluetoothGattCharacteristic.FORMAT_UINT8, value)
    }

    fun setAccessory4(train : Train, value : Int): Boolean {
        return writeCharacteristic(train, TrainControl4, BluetoothGattCharacteristic.FORMAT_UINT8, value)
    }

    /**
     * Notification switches for motor power, rail voltage, speed and temperature. Every incoming
     * notification, whichever one it is, refreshes lastNotifyTime for notifyWatcher.
     */
    fun notifyMotorPower(train: Train): Boolean {
        return notifyCharacteristic(train, TrainMotorPower, true)
    }

    fun notifyRailVoltage(train: Train): Boolean {
        return notifyCharacteristic(train, TrainRailVoltage, true)
    }

    fun notifySpeed(train: Train): Boolean {
        return notifyCharacteristic(train, TrainSpeed, true)
    }

    fun notifyTemperature(train: Train): Boolean {
        return notifyCharacteristic(train, TrainTemperature, true)
    }

    fun unnotifyMotorPower(train: Train): Boolean {
        return notifyCharacteristic(train, TrainMotorPower, false)
    }

    fun unnotifyRailVoltage(train: Train): Boolean {
        return notifyCharacteristic(train, TrainRailVoltage, false)
    }

    fun unnotifySpeed(train: Train): Boolean {
        return notifyCharacteristic(train, TrainSpeed, false)
    }

    fun unnotifyTemperature(train: Train): Boolean {
        return notifyCharacteristic(train, TrainTemperature, false)
    }

    /**
     * Works out two channel levels and queues them: value1 for channel 1 and any ditch lights, and
     * value2 for channel 2 when directionalLighting is on. Off gives 0 and 0. On with directional
     * lighting gives 254/16 going forward and 16/254 in reverse; without it, 254 goes to channel 1
     * only. Returns the result of the channel 1 write.
     */
    fun setLight(train : Train, onoff: Boolean) : Boolean {
        var value1 = 0
        var value2 = 0
        val LightHigh = 254
        val LightMid = 16
        val LightLow = 0
        if (onoff) {
            if (train.directionalLighting) {
                if (train.forward) {
                    value1 = LightHigh
                    value2 = LightMid
                } else {
                    value1 = LightMid
                    value2 = LightHigh
                }
            } else {
                if (onoff) {
                    value1 = LightHigh
                } else {
                    value1 = LightLow
                }
            }
        }

        // Ditch lights follow value1 on whichever ACC port the train's light entry names. A port
        // string other than ACC1 to ACC4 sends nothing.
        val ditch1 = train.getLightByType("Ditch1")
        if (ditch1 != null) {
            val port: String = ditch1.port
            if ("ACC1" == port) {
                writeCharacteristic(train, TrainControl1, BluetoothGattCharacteristic.FORMAT_UINT8, value1)
            } else if ("ACC2" == port) {
                writeCharacteristic(train, TrainControl2, BluetoothGattCharacteristic.FORMAT_UINT8, value1)
            } else if ("ACC3" == port) {
                writeCharacteristic(train, TrainControl3, BluetoothGattCharacteristic.FORMAT_UINT8, value1)
            } else if ("ACC4" == port) {
                writeCharacteristic(train, TrainControl4, BluetoothGattCharacteristic.FORMAT_UINT8, value1)
            }
        }
        val ditch2 = train.getLightByType("Ditch2")
        if (ditch2 != null) {
            val port: String = ditch2.port
            if ("ACC1" == port) {
                writeCharacteristic(train, TrainControl1, BluetoothGattCharacteristic.FORMAT_UINT8, value1)
            } else if ("ACC2" == port) {
                writeCharacteristic(train, TrainControl2, BluetoothGattCharacteristic.FORMAT_UINT8, value1)
            } else if ("ACC3" == port) {
                writeCharacteristic(train, TrainControl3, BluetoothGattCharacteristic.FORMAT_UINT8, value1)
            } else if ("ACC4" == port) {
                writeCharacteristic(train, TrainControl4, BluetoothGattCharacteristic.FORMAT_UINT8, value1)
            }
        }

        // The higher level is queued first. Reverse (16, 254) writes channel 2 at 254, then
        // channel 1 at 16; forward (254, 16) writes channel 1, then channel 2. With both at 0,
        // channel 1 goes first.
        if (train.directionalLighting && value2>value1) {
            writeCharacteristic(train, TrainControl2, BluetoothGattCharacteristic.FORMAT_UINT8, value2)
        }
        val result = writeCharacteristic(train, TrainControl1, BluetoothGattCharacteristic.FORMAT_UINT8, value1)
        if (train.directionalLighting && value1>=value2) {
            writeCharacteristic(train, TrainControl2, BluetoothGattCharacteristic.FORMAT_UINT8, value2)
        }

        return result
    }

    /**
     * value is a magnitude and each train's direction supplies the sign, so 50 on a train in
     * reverse is written as -50 in signed 16-bit form. A null train means every listed train; for
     * those not connected, nextInQueue drops the command. The result is then that of the last
     * train's write, or true if the list is empty.
     */
    fun setSpeed(train: Train?, value : Int) : Boolean {
        var result = true
        if (train == null) {
            for (t in trains) {
                val signedSpeed : Int = if (!t.forward) {
                    -value
                } else {
                    value
                }
                result = writeCharacteristic(t, TrainSpeed, BluetoothGattCharacteristic.FORMAT_SINT16, signedSpeed)
            }
        } else {
            val signedSpeed : Int = if (!train.forward) {
                -value
            } else {
                value
            }
            result = writeCharacteristic(train, TrainSpeed, BluetoothGattCharacteristic.FORMAT_SINT16, signedSpeed)
        }
        return result
    }

    /**
     * Sends the Train's tuning packed by asByteArray. Returns false when there is no train, or
     * when no tuning has been loaded yet; onCharacteristicRead fills it after the read queued on
     * connect.
     */
    fun setTrainTuning(train: Train?) : Boolean {
        var result = false
        if (train != null && train.tuning != null) {
            val data = train.tuning!!.asByteArray()
            result = writeCharacteristic(train, TrainTuningRequest, data)
        }
        return result
    }

    /**
     * Runs notifyWatcher on the service's looper. onDescriptorWrite posts it first, after which
     * the runnable reposts itself every second until onDestroy removes it.
     */
    private val notifyHandler = Handler()
    private val notifyWatcher : Runnable = object : Runnable {
        override fun run() {
            for (train in trains) {
                val delta = SystemClock.elapsedRealtime() - train.lastNotifyTime
                // A lastNotifyTime of 0 means no notification since the last reset, so a train is
                // judged only after one has arrived, and only while connected with no connect,
                // discovery or disconnect in progress. Example: last notification at 10,000 ms and
                // a check at 13,500 ms give a delta of 3,500, which is over 3,000, so the train is
                // disconnected.
                if (train.lastNotifyTime != 0L && !train.disconnecting && !train.connecting && !train.discovering && train.isConnected && delta>3*1000) {
                    log.info("Notifications stopped while connected. Disconnecting...")
                    // Reset so that this train triggers once, not again on each later tick before
                    // the disconnect callback arrives.
                    train.lastNotifyTime = 0
                    if (train.gatt != null) {
                        train.disconnecting = true
                        train.gatt!!.disconnect()
                    }
                    val bcManager = LocalBroadcastManager.getInstance(this@TrainManager)
                    val intent = Intent(ACTION_UNFOUND)
                    intent.putExtra(TRAIN_ID,train.ID)
                    bcManager.sendBroadcast(intent)
                }
            }
            //capture the last notify times and if none arrived within 3 seconds the train is disconnected
            notifyHandler.postDelayed(this,1000)
        }
    }

    /**
     * startScan starts this watcher and stopScan stops it, so trains are aged out only while
     * scanning. A train that is available, unconnected and not mid-connect or mid-disconnect is
     * marked unavailable after more than 3 s without an advertisement.
     */
    private val scanWatcher : Runnable = object : Runnable {
        override fun run() {
            for (train in trains) {
                val delta = SystemClock.elapsedRealtime() - train.lastScanTime
                if (train.available && !train.connecting && !train.disconnecting && !train.isConnected && delta>3*1000) {
                    log.info("Train stopped advertising while not connected. Setting as unavailable")
                    train.available = false
                    val bcManager = LocalBroadcastManager.getInstance(this@TrainManager)
                    val intent = Intent(ACTION_UNFOUND)
                    intent.putExtra(TRAIN_ID,train.ID)
                    bcManager.sendBroadcast(intent)
                }
            }
            //capture the last scan times and if a train hasn't advertised within 3 seconds mark it unavailable
            scanHandler.postDelayed(this,500)
        }
    }

    /**
     * Builds only the scan callback that matches the API level, using the same test as startScan
     * and stopScan, so the other callback stays null.
     */
    private fun prepareCallbacks() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            myScanCallback = object : ScanCallback() {
                override fun onScanResult(callbackType: Int, result: ScanResult) {
                    super.onScanResult(callbackType, result)
                    val device = result.device
                    val deviceName = result.scanRecord?.deviceName
                    // On this path the name is taken from the advertisement's scan record.
                    scanCallbackCommon(device, deviceName!!)
                }
            }
        } else {
            myScanLECallback = object : BluetoothAdapter.LeScanCallback {
                override fun onLeScan(device: BluetoothDevice, rssi: Int, scanRecord: ByteArray) {
                    //we need to parse the records to ensure the board we're looking at is indeed a Train
                    val deviceName = device.name
                    val record = ScanRecordCompat(scanRecord)
                    val recordName = record.getDeviceName()
                    var found = false
                    val serviceList = record.getServiceUuids()
                    // A device matches when any advertised service UUID string equals
                    // TrainServiceUUID; other devices are ignored.
                    for (service in serviceList) {
                        if (service.toString() == TrainServiceUUID) found = true;
                    }
                    // A matching device is passed on with the name cached on the device object,
                    // not the one parsed from the record. The result is posted to the main looper,
                    // so trainList changes happen on the main thread where the watchdog Handlers
                    // run.
                    if (found) {
                        val handler = Handler(Looper.getMainLooper())
                        handler.post { scanCallbackCommon(device, deviceName) }
                    }
                }
            }
        }
    }

    /**
     * Called for each advertisement from a train device. A new address creates a Train, loads its
     * saved state, adds it and broadcasts ACTION_FOUND. A known address refreshes lastScanTime,
     * which keeps scanWatcher from aging it out, and re-announces the train only if it had been
     * marked unavailable.
     */
    private fun scanCallbackCommon(device: BluetoothDevice, name : String) {
        val address = device.address
        var train = trainList.getByAddress(address)
        if (train == null) {
            //new device found - add to the list, broadcast Found message
            train = Train()
            train.trainManager = this
            train.device = device
            train.name = name
            // One particular advertised name is replaced by a fixed display name before the saved
            // state is loaded.
            if (name == "BoxcarWilly") { //replace this advertised name with the display name
                train.name = "Bachmann Loco"
            }
            train.available = true
            train.lastScanTime = SystemClock.elapsedRealtime()
            // loadState runs before the Train joins the list and before ACTION_FOUND goes out.
            train.loadState(applicationContext)
            trainList.addTrain(train)
            val bcManager = LocalBroadcastManager.getInstance(this)
            val intent = Intent(ACTION_FOUND)
            intent.putExtra(TRAIN_ID,train.ID)
            bcManager.sendBroadcast(intent)
        } else {
            train.lastScanTime = SystemClock.elapsedRealtime()
            // While services are being discovered, the train is left as it is and no ACTION_FOUND
            // is sent.
            if (!train.discovering && !train.available) {
                train.available = true
                val bcManager = LocalBroadcastManager.getInstance(this)
                val intent = Intent(ACTION_FOUND)
                intent.putExtra(TRAIN_ID,train.ID)
                bcManager.sendBroadcast(intent)
            }
        }
    }

    /**
     * One callback object serves every train. Each method finds its Train by gatt.device, and
     * callbacks for a device not in trainList do no per-train work.
     */
    private val myGattCallback : BluetoothGattCallback = object : BluetoothGattCallback() {

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            super.onConnectionStateChange(gatt, status, newState)
            val s = String.format("0x%x",status)
            log.info("onConnectionStateChange: "+s+", newState: "+newState)
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    log.warning("Connected with status SUCCESS")
                    //successfully connected to GATT server - do service discovery and send
                    //CONNECTED message only after service discovery succeeds
                    val train = trainList.getByDevice(gatt.device)
                    if (train != null) {
                        // discovering is set before connecting is cleared, so a watchdog tick in
                        // between still finds a flag set and skips the train.
                        train.discovering = true
                        train.connecting = false
                        train.gatt = gatt
                        gatt.discoverServices()
                        // The name held before loadState is put back afterwards, so loading the
                        // saved state leaves the train's current name in place.
                        val name = train.name
                        train.loadState(applicationContext)
                        train.name = name
                    }
                } else {
                    log.warning("Connected with status FAILED")
                    //connection attempt has failed - mark the device unavailable and notify
                    val train = trainList.getByDevice(gatt.device)
                    if (train != null) {
                        // The handle is closed below without a STATE_DISCONNECTED to follow, so
                        // no flag is left set for the watchdogs to skip the train on.
                        train.connecting = false
                        train.disconnecting = false
                        train.discovering = false
                        train.available = false
                        val bcManager = LocalBroadcastManager.getInstance(this@TrainManager)
                        val intent = Intent(ACTION_UNFOUND)
                        intent.putExtra(TRAIN_ID,train.ID)
                        bcManager.sendBroadcast(intent)
                    }
                    // connectingCount is lowered here just as for a disconnect. For example, with
                    // two pending attempts, one failure leaves 1, and scanning stays off until the
                    // other ends.
                    gatt.disconnect()
                    gatt.close()
                    connectingCount--
                    if (connectingCount == 0) startScan()
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                log.warning("Disconnected with status " + status)
                val train = trainList.getByDevice(gatt.device)
                if (train != null) {
                    //close the GATT connection no matter the status
                    if (train.gatt != null) {
                        val state = manager!!.getConnectionState(train.device, BluetoothProfile.GATT)
                        train.gatt!!.close()
                        train.gatt = null
                    } else {
                        // A failed attempt: the handle was never stored, so this callback's one is
                        // closed.
                        gatt.close()
                    }
                    // lastNotifyTime and every progress flag are reset. notifyWatcher then ignores
                    // this train until notifications arrive on a new connection, and scanWatcher
                    // can age it out once scanning resumes.
                    train.lastNotifyTime = 0
                    train.discovering = false
                    train.connecting = false
                    train.disconnecting = false
                    train.disconnected()
                }

                // ACTION_DISCONNECTED is broadcast even for an unknown device, in which case it
                // carries no TRAIN_ID extra.
                val bcManager = LocalBroadcastManager.getInstance(this@TrainManager)
                val intent = Intent(ACTION_DISCONNECTED)
                if (train != null) {
                    intent.putExtra(TRAIN_ID,train.ID)
                }
                bcManager.sendBroadcast(intent)
                // Every disconnect, requested or not, ends one connection for connectingCount, and
                // the scan restarts when the count reaches zero.
                connectingCount--
                if (connectingCount == 0) startScan()
            }
        }

        // charsMap is replaced on each discovery, so characteristics from an earlier connection
        // are gone. Only the train service's characteristics are stored, keyed by the UUID string
        // the commands use. When that service is present, the train is announced as connected and
        // its first commands are queued in order: the motor power notification, then the firmware
        // and tuning reads, then setTargetSpeed(0) when setSpeedOnConnect is set. If the service
        // is absent, discovering stays set and no ACTION_CONNECTED is sent.
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            super.onServicesDiscovered(gatt, status)
            val train = trainList.getByDevice(gatt.device)
            if (train != null) {
                train.charsMap = HashMap()
            }
            log.warning("onServicesDiscovered received: "+status)
            //iterate services on the gatt and look for the Train service
            for (service in gatt.services) {
                val uuidString = service.uuid.toString()
                log.warning("Service UUID: "+uuidString)
                //get service for Train Service UUID from constant list
                if (uuidString == TrainServiceUUID) {
                    //extract all Characteristics into the train's map
                    for (characteristic in service.characteristics) {
                        val uuidCharString = characteristic.uuid.toString()
                        train?.charsMap?.put(uuidCharString, characteristic)
                        log.warning("Characteristic: "+uuidCharString)
                    }

                    log.info("Done parsing all characteristics. Will get FW version and continue")
                    if (train != null) {
                        train.discovering = false
                        train.userRequestedDisconnect = false

                        val bcManager = LocalBroadcastManager.getInstance(this@TrainManager)
                        val intent = Intent(ACTION_CONNECTED)
                        intent.putExtra(TRAIN_ID,train.ID)
                        bcManager.sendBroadcast(intent)

                        notifyMotorPower(train)

                        getFirmwareVersion(train)
                        getTrainTuning(train)
                        if (train.setSpeedOnConnect) {
                            train.setTargetSpeed(0)
                        }
                    }
                }
            }
        }

        // Each read completion, whatever its status, broadcasts ACTION_READ_CHARACTERISTIC with
        // the UUID and a string Value, then pops the queue head and starts the next command.
        // Non-speed values are decoded as UTF-8 and trimmed of leading and trailing spaces and
        // control characters, so the bytes "12\0" give "12".
        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            super.onCharacteristicRead(gatt, characteristic, status)
            log.fine("onCharacteristicRead")
            val train = trainList.getByDevice(gatt.device)

            val bcManager = LocalBroadcastManager.getInstance(this@TrainManager)
            val intent = Intent(ACTION_READ_CHARACTERISTIC)
            val cString = characteristic.uuid.toString();
            intent.putExtra("Characteristic",cString)
            if (cString == TrainSpeed) {
                // Speed is read as signed 16-bit at offset 0, as it is written. A value shorter than
                // 2 bytes makes getIntValue return null, and this throws.
                val value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16,0)!!
                intent.putExtra("Value",value.toString())
            } else {
                val value = characteristic.value
                if (value != null && value.isNotEmpty()) {
                    val s = String(value, Charsets.UTF_8).trim { it <= ' ' }
                    intent.putExtra("Value", s)
                    if (cString == TrainFirmwareVersion) {
                        // Drops the first character and parses the rest, so "v1.5" yields 1.5.
                        // Text that is not a number after the first character makes toFloat throw.
                        val version = s.substring(1).toFloat()
                        if (train != null) {
                            train.firmwareVersion = version
                        }
                    }
                    if (cString == TrainTuningRequest) {
                        if (train != null) {
                            // A fresh TrainTuning replaces any earlier one and is filled from the
                            // raw bytes, not from the trimmed string.
                            train.tuning = TrainTuning()
                        }
                        train?.tuning?.fromByteArray(value)
                    }

                }
            }
            bcManager.sendBroadcast(intent)
            if (train != null) {
                train.commandQueue.poll()
                nextInQueue(train)
            }
        }

        // Same broadcast shape as a read, using ACTION_WRITE_CHARACTERISTIC and the value held on
        // the characteristic. status is only logged, so a failed write still pops the head and
        // advances the queue.
        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            super.onCharacteristicWrite(gatt, characteristic, status)
            log.fine("onCharacteristicWrite(status: $status)")
            val train = trainList.getByDevice(gatt.device)
            val bcManager = LocalBroadcastManager.getInstance(this@TrainManager)
            val intent = Intent(ACTION_WRITE_CHARACTERISTIC)
            val cString = characteristic.uuid.toString();
            intent.putExtra("Characteristic",cString)
            if (cString == TrainSpeed) {
                val value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16,0)!!
                intent.putExtra("Value",value.toString())
            } else {
                val value = characteristic.value
                if (value != null && value.isNotEmpty()) {
                    val s = String(value, Charsets.UTF_8).trim { it <= ' ' }
                    intent.putExtra("Value",s)
                }
            }
            bcManager.sendBroadcast(intent)
            if (train != null) {
                train.commandQueue.poll()
                nextInQueue(train)
            }
        }

        // Notifications bypass the command queue. Speed is sent as a signed Int extra and motor
        // power as an unsigned 16-bit Int, while other characteristics go as trimmed strings, so a
        // receiver must read Value with the type that matches the UUID. Any notification from a
        // known train refreshes lastNotifyTime for notifyWatcher.
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            super.onCharacteristicChanged(gatt, characteristic)
            val train = trainList.getByDevice(gatt.device)
            val bcManager = LocalBroadcastManager.getInstance(this@TrainManager)
            val intent = Intent(ACTION_CHANGE_CHARACTERISTIC)
            val cString = characteristic.uuid.toString();
            intent.putExtra("Characteristic",cString)
            if (cString == TrainSpeed) {
                val speed = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16,0)!!
                intent.putExtra("Value",speed)
            } else if (cString == TrainMotorPower) {
                val power = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16,0)!!
                intent.putExtra("Value",power)
            } else {
                val value = characteristic.value
                if (value != null && value.isNotEmpty()) {
                    val s = String(value, Charsets.UTF_8).trim { it <= ' ' }
                    intent.putExtra("Value",s)
                }
            }
            bcManager.sendBroadcast(intent)
            if (train != null) {
                train.lastNotifyTime = SystemClock.elapsedRealtime()
            }
        }

        override fun onDescriptorRead(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            super.onDescriptorRead(gatt, descriptor, status)
        }

        // Completes a Notify command: it pops the head, starts the next command, and schedules
        // notifyWatcher 500 ms later. From then on, the watcher reschedules itself.
        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            super.onDescriptorWrite(gatt, descriptor, status)
            val train = trainList.getByDevice(gatt.device)
            if (train != null) {
                train.commandQueue.poll()
                nextInQueue(train)
            }
            notifyHandler.postDelayed(notifyWatcher,500)
        }
    }
}
