/*
 * Holds a train's tuning values and packs them into, or reads them from, a 20-byte little-endian
 * block made of four signed bytes followed by four 32-bit floats. The nested enums give Min, Max,
 * Step and Default for each value as constants.
 */
package com.pelbenex.traincontroller

import java.nio.ByteBuffer
import java.nio.ByteOrder

class TrainTuning{
    @JvmField
    internal var start_volts: Byte = 0
    @JvmField
    internal var update_period_ms: Byte = 0
    internal var bemf_delay_ms: Byte = 0
    internal var k_pf: Byte = 0
    internal var k_p: Float = 0f
    internal var k_i: Float = 0f
    internal var k_d: Float = 0f
    internal var k_f: Float = 0f

    fun asByteArray():ByteArray {
        // The size is 4 × 1 + 4 × 4 = 20 bytes, and the order of the puts must match the order of
        // the reads in fromByteArray.
        val buffer = ByteBuffer.allocate(java.lang.Byte.BYTES * 4 + java.lang.Float.BYTES * 4).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put(start_volts)
        buffer.put(update_period_ms)
        buffer.put(bemf_delay_ms)
        buffer.put(k_pf)
        buffer.putFloat(k_p)
        buffer.putFloat(k_i)
        buffer.putFloat(k_d)
        buffer.putFloat(k_f)
        return buffer.array()
    }

    /**
     * Reads in the same order as asByteArray. Data shorter than 20 bytes makes ByteBuffer throw
     * BufferUnderflowException, and any bytes past the first 20 are ignored.
     */
    fun fromByteArray(data: ByteArray) {

        val buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
        start_volts = buffer.get()
        update_period_ms = buffer.get()
        bemf_delay_ms = buffer.get()
        k_pf = buffer.get()
        k_p = buffer.getFloat()
        k_i = buffer.getFloat()
        k_d = buffer.getFloat()
        k_f = buffer.getFloat()
    }

    /**
     * The bounds are enum entries rather than separate constants, so Integral.Default.value, for
     * example, gives 7.2f.
     */
    enum class StartVolts(val value: Int) {
        Min(0),
        Max(12),
        Step(1),
        Default(6)
    }

    enum class UpdatePeriod(val value: Int) {
        Min(0),
        Max(20),
        Step(1),
        Default(10)
    }

    enum class EmfDelay(val value: Int) {
        Min(0),
        Max(8),
        Step(1),
        Default(4)
    }

    enum class PowerFactor(val value: Int) {
        Min(0),
        Max(32),
        Step(1),
        Default(16)
    }

    enum class Proportional(val value: Float) {
        Min(0.0f),
        Max(2.0f),
        Step(0.1f),
        Default(1.1f)
    }

    enum class Integral(val value: Float) {
        Min(0.0f),
        Max(14.4f),
        Step(0.1f),
        Default(7.2f)
    }

    enum class Differential(val value: Float) {
        Min(0.0f),
        Max(1.0f),
        Step(0.1f),
        Default( 0.235f)
    }

    enum class FeedForward(val value: Float) {
        Min(0.0f),
        Max(1.0f),
        Step(0.1f),
        Default(0.6f)
    }

}
