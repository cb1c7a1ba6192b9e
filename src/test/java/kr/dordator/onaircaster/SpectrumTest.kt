/*
 * Feeds Spectrum a 1 kHz sine sampled at 44.1 kHz and checks that its band peaks, the edge bands
 * stay below half of it, and a third argument of 0.1 lowers it.
 */
package kr.dordator.onaircaster

import kotlin.math.PI
import kotlin.math.ln
import kotlin.math.sin
import org.junit.Assert.assertTrue
import org.junit.Test

class SpectrumTest {
    @Test fun sineLightsItsOwnBand() {
        val mic = ShortArray(1152) { (16000 * sin(2 * PI * 1000 * it / 44100.0)).toInt().toShort() }
        val s = Spectrum()
        s.analyze(mic, mic.size, 1f)
        // ln 25 / ln 400 ≈ 0.537, and times 24 that is ≈ 12.9, so the band is 12.
        val band = (24 * ln(1000 / 40.0) / ln(16000 / 40.0)).toInt()    // 40Hz~16kHz 로그 24칸 중 1kHz 칸
        val o = s.out.copyOf()
        assertTrue(o.joinToString(), o[band] > 0.7f)
        for (b in listOf(0, 1, 2, 3, 4, 20, 21, 22, 23)) assertTrue("band $b: ${o.joinToString()}", o[b] < o[band] * 0.5f)
        s.analyze(mic, mic.size, 0.1f)                                    // -20dB → 60dB 창에서 1/3 낮게
        assertTrue(s.out[band] in (o[band] - 0.4f)..(o[band] - 0.27f))
    }
}
