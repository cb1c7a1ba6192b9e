/*
 * Tests for Fader using a 100-frame fade length. Blocks are 64 interleaved stereo frames (128
 * shorts) at a constant level. Only the left channel is sampled, at frame positions, so each
 * expected value can be read off a linear ramp. The second test hands the unfaded tail taken from
 * one Fader to the next Fader and checks how the two are mixed.
 */
package kr.dordator.onaircaster

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class FaderTest {
    /**
     * Every sample holds v, so any left value below v comes only from the fade gain.
     */
    private fun block(v: Int) = ShortArray(128) { v.toShort() }     // 64프레임
    /**
     * Joins the emitted chunks in order, so frame indices count from the first output sample.
     */
    private fun cat(l: List<ShortArray>) = l.fold(ShortArray(0)) { a, b -> a + b }
    private fun left(a: ShortArray, frame: Int) = a[frame * 2].toDouble()

    @Test fun fadeModeRampsStartUpAndEndDown() {
        val got = ArrayList<ShortArray>()
        val f = Fader(100, fadeIn = true, incomingCarry = null) { got += it }
        // 10 blocks are 640 frames. The fade in covers frames 0–99 (frame 50 ≈ 5000) and the fade
        // out covers frames 540–639 (frame 590 ≈ 5000), leaving the middle at full level.
        repeat(10) { f.feed(block(10000)) }
        f.finish()
        val all = cat(got)
        assertEquals(1280, all.size)
        assertEquals(0.0, left(all, 0), 200.0)
        assertEquals(5000.0, left(all, 50), 200.0)
        assertEquals(10000.0, left(all, 320), 1.0)
        assertEquals(5000.0, left(all, 590), 200.0)
        assertEquals(0.0, left(all, 639), 200.0)
    }

    @Test fun overlapTailIsUnfadedAndMixedIntoNextTrack() {
        val a = ArrayList<ShortArray>()
        val fa = Fader(100, fadeIn = false, incomingCarry = null) { a += it }
        // 320 frames go in, and takeTail holds back the last 100 frames (200 shorts), so only 220
        // frames are emitted.
        repeat(5) { fa.feed(block(8000)) }
        val tail = fa.takeTail()
        assertEquals(440, cat(a).size)                 // 320-100 프레임만 나감
        assertEquals(200, tail.size)
        assertTrue(tail.all { it == 8000.toShort() })
        val b = ArrayList<ShortArray>()
        // The carried tail is mixed into the first 100 frames, not appended, so the output stays
        // at 320 frames.
        val fb = Fader(100, fadeIn = true, incomingCarry = tail) { b += it }
        repeat(5) { fb.feed(block(4000)) }
        fb.finish()
        val all = cat(b)
        assertEquals(640, all.size)
        assertEquals(8000.0, left(all, 0), 100.0)     // 이전 곡 꼬리로 시작
        assertEquals(6000.0, left(all, 50), 200.0)    // 4000 + 2000
        assertEquals(4000.0, left(all, 150), 1.0)
    }
}
