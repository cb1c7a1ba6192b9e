/*
 * Feeds 1 s of a 1 kHz stereo sine at 48 kHz through Resampler to 44.1 kHz in uneven chunks,
 * including a single frame, and checks the length, the pitch through zero crossings, and the
 * absence of jumps at chunk joins.
 */
package kr.dordator.onaircaster

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ResamplerTest {
    @Test fun downsampleKeepsPitchLengthAndSmoothJoins() {
        val r = Resampler(48000, 44100)
        val sizes = intArrayOf(1000, 777, 1, 4096, 333)
        var out = ShortArray(0); var pos = 0; var k = 0
        while (pos < 48000) {
            val n = minOf(sizes[k++ % sizes.size], 48000 - pos)
            // Both channels of frame it/2 hold the same value.
            val b = ShortArray(n * 2) { (10000 * sin(2 * PI * 1000 * (pos + it / 2) / 48000.0)).toInt().toShort() }
            out += r.process(b, n); pos += n
        }
        val frames = out.size / 2
        // 48000 input frames should give 44100 output frames, within 3.
        assertEquals(44100.0, frames.toDouble(), 3.0)
        var crossings = 0; var maxStep = 0
        for (i in 1 until frames) {
            val a = out[(i - 1) * 2].toInt(); val c = out[i * 2].toInt()
            if ((a < 0) != (c < 0)) crossings++
            maxStep = maxOf(maxStep, abs(c - a))
        }
        assertEquals(2000.0, crossings.toDouble(), 4.0)      // 1kHz × 1초
        assertTrue("max step $maxStep", maxStep < 1600)     // 사인 자체 최대 변화 ≈ 1425
    }
}
