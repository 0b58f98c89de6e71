// Stand-in for Rigado's Rigablue library (com.rigado.rigablue), which no registry here serves:
// sends a firmware image to a device's firmware-update (DFU) service. The control point is
// written START (0x01) with the image size (4 bytes, little endian), then the image in 20-byte
// writes to the packet characteristic, each after the previous write completed, then ACTIVATE
// (0x05), after which the device runs its new image. The observer hears the status, the progress
// in percent, and the end.
package com.rigado.rigablue

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothStatusCodes
import java.io.InputStream
import java.util.UUID

class RigFirmwareUpdateManager {
    companion object {
        val DFU_SERVICE: UUID = UUID.fromString("00001530-1212-efde-1523-785feabcd123")
        val DFU_CONTROL_POINT: UUID = UUID.fromString("00001531-1212-efde-1523-785feabcd123")
        val DFU_PACKET: UUID = UUID.fromString("00001532-1212-efde-1523-785feabcd123")
        const val PACKET_SIZE = 20
        const val START: Byte = 0x01
        const val ACTIVATE: Byte = 0x05
    }

    private var observer: IRigFirmwareUpdateManagerObserver? = null
    private var device: RigLeBaseDevice? = null
    private var controlPoint: BluetoothGattCharacteristic? = null
    private var packet: BluetoothGattCharacteristic? = null
    private var image = ByteArray(0)
    /** Bytes of the image sent; -1 before START is written. */
    private var sent = -1
    private var percent = 0
    private var activated = false

    fun setObserver(observer: IRigFirmwareUpdateManagerObserver) {
        this.observer = observer
    }

    /**
     * Sends the image read from [firmwareImage] to [device], which must already run its
     * bootloader (the app switches it there itself, so [activateCharacteristic] and
     * [activateCommand], which would do it, stay unused).
     */
    fun updateFirmware(device: RigLeBaseDevice?, firmwareImage: InputStream?,
                       activateCharacteristic: BluetoothGattCharacteristic?, activateCommand: ByteArray?) {
        if (firmwareImage == null) {
            report("No firmware image", 1)
            return
        }
        val service = device?.gatt?.getService(DFU_SERVICE)
        controlPoint = service?.getCharacteristic(DFU_CONTROL_POINT)
        packet = service?.getCharacteristic(DFU_PACKET)
        if (device == null || controlPoint == null || packet == null) {
            report("No firmware update service", 2)
            return
        }
        image = firmwareImage.use { it.readBytes() }
        sent = -1
        percent = 0
        activated = false
        this.device = device
        device.setObserver(writeObserver)
        observer?.updateStatus("Updating firmware", 0)
        writeNext()
    }

    private fun writeNext() {
        when {
            sent < 0 -> {
                sent = 0
                val size = image.size
                write(controlPoint!!, byteArrayOf(START, size.toByte(), (size shr 8).toByte(), (size shr 16).toByte(), (size shr 24).toByte()))
            }
            sent < image.size -> {
                val end = minOf(sent + PACKET_SIZE, image.size)
                write(packet!!, image.copyOfRange(sent, end))
                sent = end
            }
            !activated -> {
                activated = true
                write(controlPoint!!, byteArrayOf(ACTIVATE))
            }
            else -> {
                device = null
                observer?.didFinishUpdate()
            }
        }
    }

    private fun write(characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        // With the link gone the update stops; the connection manager reports the disconnect.
        val gatt = device?.gatt ?: return
        if (gatt.writeCharacteristic(characteristic, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) != BluetoothStatusCodes.SUCCESS) {
            device = null
            report("Write failed", 3)
        }
    }

    /** An error is told on the main thread, after the call that met it has returned. */
    private fun report(status: String, error: Int) {
        RigCoreBluetooth.getInstance().handler.post { observer?.updateStatus(status, error) }
    }

    /** Each completed write sends the next one. */
    private val writeObserver = object : IRigLeBaseDeviceObserver {
        override fun didWriteValue(device: RigLeBaseDevice?, characteristic: BluetoothGattCharacteristic?) {
            if (device == null || device !== this@RigFirmwareUpdateManager.device)
                return
            if (characteristic?.uuid == DFU_PACKET && sent * 100 / image.size != percent) {
                percent = sent * 100 / image.size
                observer?.updateProgress(percent)
            }
            writeNext()
        }

        override fun didUpdateValue(device: RigLeBaseDevice?, characteristic: BluetoothGattCharacteristic?) {
        }

        override fun didUpdateNotifyState(device: RigLeBaseDevice?, characteristic: BluetoothGattCharacteristic?) {
        }

        override fun discoveryDidComplete(device: RigLeBaseDevice?) {
        }
    }
}
