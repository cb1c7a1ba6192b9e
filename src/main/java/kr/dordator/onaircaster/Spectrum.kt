/*
 * Turns one block of mono 44.1 kHz mic samples into 24 band levels for the spectrum gauge. analyze
 * applies the gain and a Hann window to up to N samples (zero-padding a shorter block), runs an
 * in-place radix-2 FFT and takes, for each of 24 log-spaced bands between 40 Hz and 16 kHz, the
 * peak bin magnitude. Magnitudes are scaled so that a full-scale sine reads 0 dB, and -60..0 dB
 * maps to 0..1 in out. All buffers are allocated once, so one instance serves one thread.
 */
package kr.dordator.onaircaster

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** 24밴드 스펙트럼 (Hann 창 + FFT, 40Hz~16kHz 로그 간격, -60~0dB → 0~1). */
class Spectrum {
    /** 밴드별 레벨 0..1 */
    val out = FloatArray(BANDS)

    private val re = FloatArray(N)
    private val im = FloatArray(N)
    private val cosT = FloatArray(N / 2) { cos(2.0 * PI * it / N).toFloat() }
    private val sinT = FloatArray(N / 2) { sin(2.0 * PI * it / N).toFloat() }
    private val win = FloatArray(N)     // Hann 창 — 길이(winM)가 바뀔 때만 다시 계산
    private var winM = 0
    // 밴드 경계 bin [lo, hi] — 밴드가 bin 하나보다 좁으면 가장 가까운 bin 하나
    private val lo = IntArray(BANDS)
    private val hi = IntArray(BANDS)

    init {
        val binHz = RATE.toDouble() / N
        for (b in 0 until BANDS) {
            val f0 = F_LO * (F_HI / F_LO).pow(b.toDouble() / BANDS)
            val f1 = F_LO * (F_HI / F_LO).pow((b + 1).toDouble() / BANDS)
            val a = kotlin.math.ceil(f0 / binHz).toInt()
            val z = kotlin.math.ceil(f1 / binHz).toInt() - 1
            if (z >= a) { lo[b] = a; hi[b] = z }
            else { val c = Math.round(sqrt(f0 * f1) / binHz).toInt(); lo[b] = c; hi[b] = c }
        }
    }

    /** mic의 앞 n개 샘플(모노)을 분석해 out을 채움 */
    fun analyze(mic: ShortArray, n: Int, gain: Float) {
        val m = minOf(n, N, mic.size)
        if (m < 2) { out.fill(0f); return }
        if (m != winM) { for (i in 0 until m) win[i] = 0.5f * (1f - cos(2.0 * PI * i / (m - 1)).toFloat()); winM = m }
        for (i in 0 until N) {
            re[i] = if (i < m) mic[i] * gain * win[i] else 0f
            im[i] = 0f
        }
        fft()
        // 진폭 A의 사인 → Hann 창에서 |X| ≈ A·m/4. 풀스케일(32768)을 0dB로.
        val norm = 4f / (m * 32768f)
        for (b in 0 until BANDS) {
            var peak = 0f
            for (k in lo[b]..hi[b]) { val mag = sqrt(re[k] * re[k] + im[k] * im[k]); if (mag > peak) peak = mag }
            val a = peak * norm
            out[b] = if (a <= 1e-6f) 0f else ((20f * log10(a) - DB_FLOOR) / -DB_FLOOR).coerceIn(0f, 1f)
        }
    }

    /** 제자리 반복형 radix-2 FFT (re/im) */
    private fun fft() {
        var j = 0
        for (i in 1 until N) {             // 비트 역순 정렬
            var bit = N shr 1
            while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
            j = j or bit
            if (i < j) { var t = re[i]; re[i] = re[j]; re[j] = t; t = im[i]; im[i] = im[j]; im[j] = t }
        }
        var len = 2
        while (len <= N) {
            val half = len shr 1; val stride = N / len
            var s = 0
            while (s < N) {
                for (k in 0 until half) {
                    val wr = cosT[k * stride]; val wi = -sinT[k * stride]
                    val a = s + k; val b = a + half
                    val tr = re[b] * wr - im[b] * wi
                    val ti = re[b] * wi + im[b] * wr
                    re[b] = re[a] - tr; im[b] = im[a] - ti
                    re[a] += tr; im[a] += ti
                }
                s += len
            }
            len = len shl 1
        }
    }

    private companion object {
        const val N = 1024            // 1152샘플 블록 중 앞 1024개
        const val BANDS = 24
        const val RATE = 44100
        const val F_LO = 40.0
        const val F_HI = 16000.0
        const val DB_FLOOR = -60f
    }
}
