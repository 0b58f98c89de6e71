// Stand-in for the train itself: a Bluetooth LE locomotive board (and, after the switch to DFU,
// its Rigado firmware-update bootloader), played on Robolectric's Bluetooth shadows. It advertises
// to the phone's active scans, answers GATT reads from its own state, keeps what is written to it,
// notifies, and drops its link; it knows nothing of the app's classes.
package com.pelbenex.traincontroller.host

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

/**
 * One train. [advertise] starts it; the app's scan then finds it and may connect.
 * [lastWrite] gives the last bytes written to a characteristic ("10" for …fd10, or a full UUID),
 * [notify] sends a value on a characteristic whose notifications the app turned on, [dropLink]
 * breaks the connection. Writing E7 E5 to …fd19 restarts it as "RigDfu", whose image packets
 * collect in [dfuImage]; when that link ends (ACTIVATE on the control point ends it) it is the
 * train again.
 */
class StandInTrain(name: String = "BoxcarWilly", address: String = nextAddress(), firmwareVersion: String = "v1.5") {

    companion object {
        val TRAIN_SERVICE: UUID = UUID.fromString("f688fd00-da9a-2e8f-d003-ebcdcc259af9")
        val DFU_SERVICE: UUID = UUID.fromString("00001530-1212-efde-1523-785feabcd123")
        val DFU_CONTROL_POINT: UUID = UUID.fromString("00001531-1212-efde-1523-785feabcd123")
        val DFU_PACKET: UUID = UUID.fromString("00001532-1212-efde-1523-785feabcd123")
        private val CLIENT_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        private var count = 0

        fun uuid(suffix: String): UUID =
                if (suffix.length == 2) UUID.fromString("f688fd$suffix-da9a-2e8f-d003-ebcdcc259af9") else UUID.fromString(suffix)

        private fun nextAddress() = String.format("C0:FF:EE:00:00:%02X", 2 * ++count)
    }

    private val handler = Handler(Looper.getMainLooper())
    private val trainDevice = device(address, name)
    // The bootloader comes up on the next address, as Nordic-based bootloaders do.
    private val dfuDevice = device(address.dropLast(2) + String.format("%02X", address.takeLast(2).toInt(16) + 1), "RigDfu")

    /** What each characteristic holds: what reads answer. */
    private val values = HashMap<UUID, ByteArray>()
    private val writes = HashMap<UUID, ByteArray>()
    private val notifying = HashSet<UUID>()
    private val image = ByteArrayOutputStream()
    private val trainService = BluetoothGattService(TRAIN_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private val dfuService = BluetoothGattService(DFU_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private var gatt: BluetoothGatt? = null
    private var link: Link? = null
    private var advertising = false

    var inDfu = false
        private set
    val isConnected: Boolean
        get() = gatt != null
    val dfuImage: ByteArray
        get() = image.toByteArray()

    init {
        val read = BluetoothGattCharacteristic.PROPERTY_READ
        val write = BluetoothGattCharacteristic.PROPERTY_WRITE
        val notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY
        // Firmware, hardware, manufacturer: strings, the firmware one as "v" and a number.
        add(trainService, "01", read, firmwareVersion.toByteArray())
        add(trainService, "02", read, "v1.0".toByteArray())
        add(trainService, "03", read, "Stand-in".toByteArray())
        // Speed, signed 16-bit little-endian.
        add(trainService, "10", read or write or notify, byteArrayOf(0, 0))
        for (port in listOf("11", "12", "17", "18")) add(trainService, port, read or write, byteArrayOf(0))
        // Temperature (°C), rail voltage (mV, little-endian), motor power (unsigned 16-bit).
        add(trainService, "13", read or notify, byteArrayOf(22))
        add(trainService, "14", read or notify, byteArrayOf(0x40, 0x1f))
        add(trainService, "15", read or notify, byteArrayOf(0, 0))
        add(trainService, "16", read or write, "16".toByteArray())
        add(trainService, "19", write, null)
        add(trainService, "1a", read or write, name.toByteArray())
        add(trainService, "1b", read or write, "6".toByteArray())
        // Tuning: start volts, update period ms, back-EMF delay ms, power factor, then the P, I, D
        // and feed-forward gains as little-endian floats: 20 bytes.
        add(trainService, "1c", read or write, ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN)
                .put(6).put(10).put(4).put(16).putFloat(1.1f).putFloat(7.2f).putFloat(0.235f).putFloat(0.6f).array())
        add(dfuService, DFU_CONTROL_POINT.toString(), write or notify, null)
        add(dfuService, DFU_PACKET.toString(), BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, null)
    }

    fun advertise() {
        if (!advertising) {
            advertising = true
            handler.post(advertisement)
        }
    }

    fun lastWrite(uuidSuffix: String): ByteArray? = writes[uuid(uuidSuffix)]

    /** Sends [value] on the characteristic if the app turned its notifications on; returns whether it went. */
    fun notify(uuidSuffix: String, value: ByteArray): Boolean {
        val uuid = uuid(uuidSuffix)
        val g = gatt ?: return false
        if (uuid !in notifying) return false
        values[uuid] = value
        val characteristic = g.getService(if (inDfu) DFU_SERVICE else TRAIN_SERVICE).getCharacteristic(uuid)
        characteristic.value = value
        link!!.app.onCharacteristicChanged(g, characteristic, value)
        return true
    }

    /** The link breaks from the train's side (it lost power, or restarted). */
    fun dropLink() {
        gatt?.let { shadowOf(it).notifyDisconnection(it.device.address) }
    }

    private fun device(address: String, name: String): BluetoothDevice {
        val device = ShadowBluetoothDevice.newInstance(address)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { accept(it, device) }
        return device
    }

    private fun add(service: BluetoothGattService, uuidSuffix: String, properties: Int, value: ByteArray?) {
        val characteristic = BluetoothGattCharacteristic(uuid(uuidSuffix), properties,
                BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE)
        if (properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) {
            characteristic.addDescriptor(BluetoothGattDescriptor(CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
        }
        if (value != null) {
            values[characteristic.uuid] = value
            characteristic.value = value
        }
        service.addCharacteristic(characteristic)
    }

    /** A connection request reaches the device that is advertising, if it is not linked already. */
    private fun accept(newGatt: BluetoothGatt, device: BluetoothDevice) {
        if (gatt != null || device !== (if (inDfu) dfuDevice else trainDevice)) return
        val shadow = shadowOf(newGatt)
        val service = if (inDfu) dfuService else trainService
        link = Link(shadow.gattCallback)
        shadow.gattCallback = link
        shadow.addDiscoverableService(service)
        service.characteristics.filter { it.getDescriptor(CLIENT_CONFIG) != null }.forEach { shadow.allowCharacteristicNotification(it) }
        gatt = newGatt
        advertising = false
        handler.post { shadow.notifyConnection(device.address) }
    }

    private fun received(uuid: UUID, value: ByteArray) {
        writes[uuid] = value.copyOf()
        if (uuid == DFU_PACKET) {
            image.write(value)
        } else {
            values[uuid] = value.copyOf()
        }
        if (uuid == uuid("19") && value.size >= 2 && value[0] == 0xE7.toByte() && value[1] == 0xE5.toByte()) {
            // The board reboots into its bootloader.
            handler.post {
                inDfu = true
                if (gatt != null) dropLink() else advertise()
            }
        }
        // The bootloader's control point: START (1, then the size) begins an image, ACTIVATE (5)
        // reboots into it.
        if (uuid == DFU_CONTROL_POINT && value.isNotEmpty() && value[0].toInt() == 1) image.reset()
        if (uuid == DFU_CONTROL_POINT && value.isNotEmpty() && value[0].toInt() == 5) handler.post { activate() }
    }

    /** Runs the received image: its first line, "STAND-IN TRAIN FIRMWARE <version> …", gives the version it reports. */
    private fun activate() {
        val header = String(dfuImage).substringBefore('\n').split(' ')
        if (header.size > 3 && header.take(3) == listOf("STAND-IN", "TRAIN", "FIRMWARE")) values[uuid("01")] = "v${header[3]}".toByteArray()
        dropLink()
    }

    private fun linkDown(ended: BluetoothGatt) {
        gatt = null
        notifying.clear()
        handler.removeCallbacks(heartbeat)
        // The bootloader starts the train's firmware again once its link ends.
        if (ended.device == dfuDevice) inDfu = false
        advertise()
    }

    /** While motor power notifications are on, the board sends its motor power every second. */
    private val heartbeat: Runnable = object : Runnable {
        override fun run() {
            if (notify("15", values[uuid("15")]!!)) handler.postDelayed(this, 1000)
        }
    }

    /** Each second while advertising, the advertisement reaches every active scan that it matches. */
    private val advertisement: Runnable = object : Runnable {
        override fun run() {
            if (!advertising) return
            val device = if (inDfu) dfuDevice else trainDevice
            val name = if (inDfu) "RigDfu" else String(values[uuid("1a")]!!).trim()
            val service = if (inDfu) DFU_SERVICE else TRAIN_SERVICE
            val result = ScanResult(device, ScanRecord.parseFromBytes(record(name, service)), -55, SystemClock.elapsedRealtimeNanos())
            val manager = RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            val scanner = manager.adapter?.bluetoothLeScanner
            if (scanner != null) {
                val shadow = shadowOf(scanner)
                for (scan in shadow.activeScans.toList()) {
                    val filters = scan.scanFilters()
                    val callback = scan.scanCallback()
                    if (callback != null && scan in shadow.activeScans && (filters.isNullOrEmpty() || filters.any { it.matches(result) })) {
                        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
                    }
                }
            }
            handler.postDelayed(this, 1000)
        }
    }

    /** Advertising data: flags, the complete 128-bit service UUID list, the complete local name. */
    private fun record(name: String, service: UUID): ByteArray {
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(service.leastSignificantBits).putLong(service.mostSignificantBits).array()
        val bytes = name.toByteArray()
        return byteArrayOf(2, 0x01, 0x06, 17, 0x07) + uuid + byteArrayOf((bytes.size + 1).toByte(), 0x09) + bytes
    }

    /**
     * The device's end of the link: it sees each request as it arrives, then the stack tells the
     * app's callback [app].
     */
    private inner class Link(val app: BluetoothGattCallback) : BluetoothGattCallback() {

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && gatt === this@StandInTrain.gatt) linkDown(gatt)
            app.onConnectionStateChange(gatt, status, newState)
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            app.onServicesDiscovered(gatt, status)
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
            val own = values[characteristic.uuid] ?: value
            characteristic.value = own
            app.onCharacteristicRead(gatt, characteristic, own, status)
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            received(characteristic.uuid, characteristic.value)
            app.onCharacteristicWrite(gatt, characteristic, status)
        }

        override fun onDescriptorRead(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int, value: ByteArray) {
            app.onDescriptorRead(gatt, descriptor, status, value)
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            val uuid = descriptor.characteristic.uuid
            if (descriptor.uuid == CLIENT_CONFIG && descriptor.value contentEquals BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) {
                notifying.add(uuid)
                if (uuid == uuid("15")) {
                    handler.removeCallbacks(heartbeat)
                    handler.postDelayed(heartbeat, 1000)
                }
            } else {
                notifying.remove(uuid)
            }
            app.onDescriptorWrite(gatt, descriptor, status)
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            app.onMtuChanged(gatt, mtu, status)
        }
    }
}
