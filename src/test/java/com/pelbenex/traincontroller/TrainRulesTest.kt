/*
 * Checks three rules that need no connected train. getNextSpeed moves currentSpeed toward the
 * target at a rate set by acceleration or deceleration and stops at the target. TrainTuning packs
 * its eight fields into a 20-byte little-endian block and reads them back. The Speeds, Skin,
 * StartVoltage and Sounds.Scheme forms convert between stored values, shown strings and constants.
 * The ramp depends on the wall-clock time between calls, which the tests set by backdating the
 * train's private lastTime through reflection instead of sleeping.
 */
package com.pelbenex.traincontroller

import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules under the control screen and the settings: the speed ramp, the tuning block, the settings' value forms. */
class TrainRulesTest : AppTest() {

    private val lastTime = Train::class.java.getDeclaredField("lastTime").apply { isAccessible = true }

    /** The next speed when the previous call was [ms] milliseconds ago. */
    private fun Train.speedAfter(ms: Long): Int {
        // getNextSpeed reads the clock itself, so the real gap can exceed ms by the time this call
        // takes.
        lastTime.setLong(this, System.currentTimeMillis() - ms)
        return getNextSpeed()
    }

    @Test
    fun speedRampsAtTheSettingsRateAndStopsAtTheTarget() {
        val train = Train()
        train.currentSpeed = 30f
        train.setTargetSpeed(100)
        // The first step only starts the clock.
        assertEquals(30, train.getNextSpeed())
        // Setting 0 is the fastest rate, 200 %/s; 128 is about 50 %/s; 255 the gentlest, 1 %/s.
        assertEquals(50, train.speedAfter(102))
        train.acceleration = 128
        assertEquals(75, train.speedAfter(502))
        train.acceleration = 255
        // At 1 %/s, 1.5 s moves the speed by only about 1.5.
        assertEquals(77, train.speedAfter(1500))
        // Deceleration likewise, and never past the target.
        train.setTargetSpeed(0)
        // The fall runs at the fastest rate, about 20 in 102 ms, from 77 to 56.
        assertEquals(56, train.speedAfter(102))
        train.deceleration = 255
        assertEquals(55, train.speedAfter(1500))
        train.setTargetSpeed(50)
        train.deceleration = 0
        // At 200 %/s a full second would move 200, but the step stops at the target: 55 falls only
        // to 50, and then rises only to 60.
        assertEquals(50, train.speedAfter(1000))
        train.setTargetSpeed(60)
        train.acceleration = 0
        assertEquals(60, train.speedAfter(1000))
        // Set "now", the target is the next speed with no ramp.
        train.setTargetSpeed(40, true)
        // With true the target takes effect on the next call, even when no time has passed.
        assertEquals(40, train.speedAfter(0))
    }

    @Test
    fun tuningIsTwentyLittleEndianBytesInFieldOrderBothWays() {
        // Layout: four single bytes at offsets 0 to 3, then four floats at offsets 4, 8, 12 and
        // 16.
        val bytes = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN)
                .put(12).put(20).put(8).put(32).putFloat(2.0f).putFloat(14.4f).putFloat(0.235f).putFloat(0.6f).array()
        val tuning = TrainTuning()
        tuning.fromByteArray(bytes)
        // The bytes fill start_volts, update_period_ms, bemf_delay_ms and k_pf in that order;
        // toInt compares them as numbers.
        assertEquals(listOf(12, 20, 8, 32), listOf(tuning.start_volts, tuning.update_period_ms, tuning.bemf_delay_ms, tuning.k_pf).map { it.toInt() })
        assertEquals(listOf(2.0f, 14.4f, 0.235f, 0.6f), listOf(tuning.k_p, tuning.k_i, tuning.k_d, tuning.k_f))
        // Unchanged fields write back exactly the bytes that were read.
        assertArrayEquals(bytes, tuning.asByteArray())
        tuning.bemf_delay_ms = 3
        tuning.k_i = 1.5f
        val written = ByteBuffer.wrap(tuning.asByteArray()).order(ByteOrder.LITTLE_ENDIAN)
        // Each changed field lands at its own offset, bemf_delay_ms at 2 and k_i at 8, and the
        // neighbouring k_d at 12 is left as it was.
        assertEquals(3, written.get(2).toInt())
        assertEquals(1.5f, written.getFloat(8))
        assertEquals(0.235f, written.getFloat(12))
    }

    @Test
    fun settingsValueFormsRoundTripAndUnknownsHaveNoForm() {
        // Every constant after the first must survive both round trips: stored value to constant,
        // and shown string to constant.
        for (speed in Train.Speeds.values().drop(1)) {
            assertEquals(speed, Train.Speeds.fromValue(Train.Speeds.toValue(speed)!!))
            assertEquals(speed, Train.Speeds.fromString(Train.Speeds.toString(speed)!!))
        }
        // Forms that match no choice give Unknown rather than failing, and Unknown has neither a
        // stored nor a shown form.
        assertEquals(Train.Speeds.Unknown, Train.Speeds.fromValue("50"))
        assertEquals(Train.Speeds.Unknown, Train.Speeds.fromString("Freight"))
        assertNull(Train.Speeds.toValue(Train.Speeds.Unknown))
        assertNull(Train.Speeds.toString(Train.Speeds.Unknown))
        // toNumber covers all five constants in declaration order; the first and the last both
        // give 100.
        assertEquals(listOf(100, 13, 36, 52, 100), Train.Speeds.values().map { Train.Speeds.toNumber(it) })

        for (skin in Train.Skin.values().drop(1)) {
            assertEquals(skin, Train.Skin.fromValue(Train.Skin.toValue(skin)!!))
            assertEquals(skin, Train.Skin.fromString(Train.Skin.toString(skin)!!))
        }
        assertEquals(Train.Skin.Unknown, Train.Skin.fromValue("3"))
        assertEquals(Train.Skin.Unknown, Train.Skin.fromString("steel"))
        assertNull(Train.Skin.toValue(Train.Skin.Unknown))
        assertNull(Train.Skin.toString(Train.Skin.Unknown))

        // StartVoltage counts tenths of a volt, so 0, 6 and 12 are stored as 0, 1 and 2 and shown
        // as 0v, 0.6v and 1.2v; 7 is stored as 0 with no shown form, and the value 3 reads back as
        // 0.
        assertEquals(listOf("0", "1", "2", "0"), listOf(0, 6, 12, 7).map { Train.StartVoltage.toValue(it) })
        assertEquals(listOf(0, 6, 12, 0), listOf("0", "1", "2", "3").map { Train.StartVoltage.fromValue(it) })
        assertEquals(listOf("0v", "0.6v", "1.2v", null), listOf(0, 6, 12, 7).map { Train.StartVoltage.toString(it) })

        for (scheme in Sounds.Scheme.values()) {
            assertEquals(scheme, Sounds.Scheme.fromValue(Sounds.Scheme.toValue(scheme)))
            assertEquals(scheme, Sounds.Scheme.fromString(Sounds.Scheme.toString(scheme)))
        }
        assertNull(Sounds.Scheme.fromValue("2"))
        // Scheme forms give null where the other forms give Unknown, and lowercase steam is not
        // accepted.
        assertNull(Sounds.Scheme.fromString("steam"))
    }
}
