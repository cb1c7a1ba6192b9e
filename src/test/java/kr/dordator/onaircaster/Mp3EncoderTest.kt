/*
 * Encodes 3 s of a 440 Hz sine at 44.1 kHz stereo and 128 kbps, then checks the first frame
 * header's fields and that the next frame starts exactly one frame length later.
 */
package kr.dordator.onaircaster

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayOutputStream
import kotlin.math.PI
import kotlin.math.sin

class Mp3EncoderTest {
    @Test
    fun sineEncodesToLayer3FramesAtRequestedRateAndBitrate() {
        val enc = Mp3Encoder(44100, 2, 128)
        val out = ByteArrayOutputStream()
        val pcm = ShortArray(1152 * 2)
        var t = 0
        // 44100 × 3 / 1152 = 114 blocks of 1152 frames.
        repeat(44100 * 3 / 1152) {
            for (i in 0 until 1152) {
                val v = (sin(2 * PI * 440 * t++ / 44100) * 12000).toInt().toShort()
                pcm[i * 2] = v; pcm[i * 2 + 1] = v
            }
            out.write(enc.encode(pcm, 1152))
        }
        enc.close()
        val b = out.toByteArray()
        assertTrue(b.size > 30000)
        // 첫 프레임 헤더: 동기 11비트, MPEG-1 Layer III, 128 kbps(인덱스 9), 44.1 kHz(인덱스 0)
        val i = (0 until b.size - 4).first { (b[it].toInt() and 0xFF) == 0xFF && (b[it + 1].toInt() and 0xE0) == 0xE0 }
        // 0xFA under mask 0xFE is the rest of the sync plus version bits 11 (MPEG-1) and layer
        // bits 01 (Layer III); the protection bit is ignored.
        assertEquals(0xFA, b[i + 1].toInt() and 0xFE)
        assertEquals(9, (b[i + 2].toInt() shr 4) and 0xF)
        assertEquals(0, (b[i + 2].toInt() shr 2) and 0x3)
        // 128 kbps 44.1 kHz 프레임은 417/418 바이트 간격으로 이어진다
        val len = 144 * 128000 / 44100 + ((b[i + 2].toInt() shr 1) and 1)
        assertEquals(0xFF, b[i + len].toInt() and 0xFF)
    }
}
