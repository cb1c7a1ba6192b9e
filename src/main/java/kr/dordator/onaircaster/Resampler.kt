/*
 * Converts interleaved stereo from inRate to outRate by linear interpolation. The read position's
 * fraction and the last input frame carry over from one process call to the next, so the output
 * of consecutive blocks joins as if it were one stream. Equal rates pass the input through.
 */
package kr.dordator.onaircaster

/** 선형 보간 리샘플러 (스테레오, 블록 경계 이어짐). */
class Resampler(private val inRate: Int, private val outRate: Int) {
    private val step = inRate.toDouble() / outRate
    // 읽기 위치 — 0은 이전 블록의 마지막 프레임, k(≥1)는 이번 블록의 k-1번째 프레임
    private var pos = 1.0
    private var lastL = 0
    private var lastR = 0

    fun process(stereo: ShortArray, frames: Int): ShortArray {
        if (inRate == outRate || inRate <= 0 || outRate <= 0) {
            return if (stereo.size == frames * 2) stereo else stereo.copyOf(frames * 2)
        }
        if (frames <= 0) return ShortArray(0)
        val max = maxOf(0, ((frames - pos) / step).toInt() + 2)
        val out = ShortArray(max * 2)
        var n = 0
        while (pos < frames && n < max) {
            val i = pos.toInt(); val f = pos - i
            val aL = if (i == 0) lastL else stereo[(i - 1) * 2].toInt()
            val aR = if (i == 0) lastR else stereo[(i - 1) * 2 + 1].toInt()
            val bL = stereo[i * 2].toInt(); val bR = stereo[i * 2 + 1].toInt()
            out[n * 2] = clamp(aL + (bL - aL) * f)
            out[n * 2 + 1] = clamp(aR + (bR - aR) * f)
            n++; pos += step
        }
        pos -= frames
        lastL = stereo[(frames - 1) * 2].toInt(); lastR = stereo[(frames - 1) * 2 + 1].toInt()
        return if (n == max) out else out.copyOf(n * 2)
    }

    private fun clamp(v: Double): Short = Math.round(v).toInt().coerceIn(-32768, 32767).toShort()
}
