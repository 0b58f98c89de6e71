package com.pelbenex.traincontroller

import android.os.ParcelUuid
import java.nio.ByteBuffer
import java.util.Arrays
import java.util.UUID

/**
 * This decodes BLE advertising data.
 */
class ScanRecordCompat(scanData: ByteArray) {

    private val parts = HashMap<Int, String>()

    private var deviceName: String? = null
    private var uuids: List<ParcelUuid>? = null

    init {
        var i = 0

        while (i < scanData.size) {

            /* Byte [0] is how long the advertising message (minus the length byte) is */

            val n = scanData[i++].toInt() and 0xff

            if (n == 0) break

            if (i >= scanData.size) break

            /* Byte [1] is what kind of message this is (e.g. UUIDs, local name, etc.) */

            val type = scanData[i++].toInt()

            if (type == 0) break

            /* The remaining n-1 bytes are the message data; a truncated record is zero-padded */

            val data = Arrays.copyOfRange(scanData, i, i + n - 1)


            /* Reverse byte order for multibyte values */

            val rdata = ByteArray(data.size)

            data.forEachIndexed { index, b ->
                rdata[rdata.size - index - 1] = b
            }


            /* Now save the information in a way that the rest of the app will be able to retrieve this */

            if (type == BLE_UUID128) {
                if (rdata.size >= 16) {
                    val bb = ByteBuffer.wrap(rdata)

                    val uuid = UUID(bb.long, bb.long).toString()

                    parts[type] = uuid
                }

            } else if (type == BLE_LOCALNAME) {
                // The local name is UTF-8 text.
                parts[type] = String(data, Charsets.UTF_8)

            } else if (data.isNotEmpty()) {
                val stringBuilder = StringBuilder(data.size * 2)
                for (offset in data.indices.reversed()) {
                    stringBuilder.append(String.format("%02X", data[offset]))
                }
                parts[type] = stringBuilder.toString()
            }

            i += n - 1
        }
    }

    companion object {
        internal val MANUFACTURER_SPECIFIC_DATA = 0xff

        internal val BLE_TYPE = 0x01
        internal val BLE_UUID128 = 0x07
        internal val BLE_LOCALNAME = 0x09
        internal val BLE_APPEARANCE = 0x19
    }

    fun getDeviceName(): String? {

        return parts[BLE_LOCALNAME]
    }

    fun getServiceUuids(): List<ParcelUuid> {

        val l = ArrayList<ParcelUuid>()

        val uu = parts[BLE_UUID128]

        if (uu != null) {
            val uuid = ParcelUuid.fromString(uu)
            if (uuid != null) {
                l.add(uuid)
            }
        }

        return l
    }
}
