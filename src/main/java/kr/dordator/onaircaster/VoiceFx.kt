/*
 * Mixes a slapback echo and a Freeverb-style reverb from one mono sample per call to process(),
 * leaving a wet-only stereo pair in l and r. The volatile parameters may be set from another
 * thread; process() moves smoothed copies toward them a little each sample, so changes ramp rather
 * than jump. Each channel has its own echo buffer with a lowpassed feedback path, and its own bank
 * of four parallel combs followed by two allpasses in series. preset() only writes the public
 * parameters.
 */
package kr.dordator.onaircaster

import kotlin.math.abs

/**
 * 보컬 실시간 이펙트 — 에코(슬랩백 딜레이) + 리버브(채널별 Freeverb).
 *
 * 리버브는 L/R를 독립 처리하고(교차 없음), 모노 입력 한 샘플을 받아 L/R 한 쌍을 낸다.
 */
class VoiceFx {

    /** 에코 wet 0…1. */
    @Volatile var echoMix: Float = 0f
    /** 에코 딜레이(ms, 80…600). 평활해 값이 바뀔 때 딜레이탭이 점프하지 않는다. */
    @Volatile var echoMs: Float = 300f
    @Volatile var echoFb: Float = 0.42f // ≤0.85 — 자가발진·발산 방지
    /** 리버브 mix 0…1. */
    @Volatile var reverbMix: Float = 0f
    /** 리버브 size 0…1 → 잔향 길이(comb feedback). */
    @Volatile var reverbSize: Float = 0.6f
    /** 톤 0…1(높일수록 밝다). */
    @Volatile var tone: Float = 0.5f

    /** 출력(매 샘플 process() 직후의 최신 한 샘플). */
    var l: Float = 0f; private set
    var r: Float = 0f; private set

    // ── 에코: L/R 독립 슬랩백 딜레이 + 저역 필터 피드백 ──
    private val echoBufferL = FloatArray(ECHO_BUF)
    private val echoBufferR = FloatArray(ECHO_BUF)
    private var writeIndex = 0
    private var smoothedEchoMs = 300f
    private var smoothedEchoFb = 0.42f
    private var lowpassL = 0f; private var lowpassR = 0f

    // ── 리버브: 채널별 Schroeder/Freeverb — 4 comb ∥ + 2 allpass ──
    private var combFeedback = 0.84f // 0.7…0.93 — 잔향 길이
    private var smoothedTone = 0.5f

    /**
     * Returns the sample written one buffer length ago, then stores the input plus that sample,
     * one-pole lowpassed by dmp and scaled by fb; a larger dmp darkens the tail.
     */
    private class Comb(n: Int, private val damp: Float) {
        private val buf = FloatArray(n)
        private var index = 0
        private var lowpass = 0f
        fun process(x: Float, fb: Float, dmp: Float): Float {
            val y = buf[index]; val cleaned = if (abs(y) < TINY) 0f else y
            lowpass = cleaned * (1f - dmp) + lowpass * dmp
            if (abs(lowpass) < TINY) lowpass = 0f
            buf[index] = x + lowpass * fb
            index++
            if (index >= buf.size) index = 0
            return cleaned
        }
    }
    /**
     * Returns the negated input plus the buffered value, and stores the input plus half of that
     * buffered value.
     */
    private class Allpass(n: Int) {
        private val buf = FloatArray(n)
        private var index = 0
        fun process(x: Float): Float {
            val bufferedIn = buf[index]; val cleaned = if (abs(bufferedIn) < TINY) 0f else bufferedIn
            val out = -x + cleaned
            buf[index] = (x + cleaned * 0.5f)
            index++
            if (index >= buf.size) index = 0
            return out
        }
    }

    private val combsL = COMB_N.map { Comb(it, 0.25f) }
    /**
     * Right-channel lines are 23 samples longer, so the two tails decorrelate even though both
     * channels get the same input.
     */
    private val combsR = COMB_N.map { Comb(it + SPREAD, 0.25f) }
    private val apsL = AP_N.map { Allpass(it) }
    private val apsR = AP_N.map { Allpass(it + SPREAD) }

    fun process(x: Float) {
        // One-pole smoothing: each sample closes 0.0006 of the gap, a time constant of about 1667
        // samples (≈38 ms at 44.1 kHz).
        echoGain += (echoMix.coerceIn(0f, 1f) * ECHO_SCALE - echoGain) * SMOOTH
        reverbGain += (reverbMix.coerceIn(0f, 1f) * REVERB_SCALE - reverbGain) * SMOOTH
        // At 0.00002 per sample the delay glides over about 50000 samples (≈1.1 s), avoiding pitch
        // jumps when echoMs changes.
        smoothedEchoMs += (echoMs.coerceIn(80f, 600f) - smoothedEchoMs) * DELAY_SMOOTH
        smoothedEchoFb += (echoFb.coerceIn(0f, 0.85f) - smoothedEchoFb) * SMOOTH
        // reverbSize 0 gives comb feedback 0.7 and 1 gives 0.93.
        combFeedback += (0.7f + reverbSize.coerceIn(0f, 1f) * 0.23f - combFeedback) * SMOOTH
        smoothedTone += (tone.coerceIn(0f, 1f) - smoothedTone) * SMOOTH
        // Tone 0 gives coeff 0.8 (darker echoes); tone 1 gives 0.1, letting 0.9 of each step
        // through.
        val coeff = 0.8f - 0.7f * smoothedTone // 에코 피드백 저역 필터 계수
        val damp = 0.55f - smoothedTone * 0.45f // comb 감쇠
        var echoL = readInterp(echoBufferL, smoothedEchoMs * RATE_MS)
        // The longest tap is 600 × 1.2 × 44.1 = 31752 samples, which still fits in the
        // 32768-sample buffer.
        var echoR = readInterp(echoBufferR, smoothedEchoMs * 1.2f * RATE_MS) // R는 1.2배 딜레이 — L/R 어긋남
        if (abs(echoL) < TINY) echoL = 0f
        if (abs(echoR) < TINY) echoR = 0f
        lowpassL += (echoL - lowpassL) * (1f - coeff)
        // denormal 방지
        if (abs(lowpassL) < TINY) lowpassL = 0f
        lowpassR += (echoR - lowpassR) * (1f - coeff)
        if (abs(lowpassR) < TINY) lowpassR = 0f
        // Writes happen after the reads, so a delay of d samples returns the value stored d calls
        // earlier.
        echoBufferL[writeIndex] = x + lowpassL * smoothedEchoFb
        echoBufferR[writeIndex] = x + lowpassR * smoothedEchoFb
        writeIndex++
        if (writeIndex >= ECHO_BUF) writeIndex = 0
        val revIn = x * RV_IN
        var revL = 0f; var revR = 0f
        for (c in combsL) revL += c.process(revIn, combFeedback, damp)
        for (c in combsR) revR += c.process(revIn, combFeedback, damp)
        for (a in apsL) revL = a.process(revL)
        for (a in apsR) revR = a.process(revR)
        // The dry input is not added; callers get only the wet signal.
        l = (echoL * echoGain + revL * reverbGain)
        r = (echoR * echoGain + revR * reverbGain)
    }

    private var echoGain = 0f; private var reverbGain = 0f

    /** 선형보간 읽기(딜레이는 Float 샘플 수). */
    private fun readInterp(b: FloatArray, delay: Float): Float {
        // Example: writeIndex 100 with a 13230-sample delay gives −13130, wrapped to 19638.
        var f = writeIndex.toFloat() - delay
        while (f < 0f) f += ECHO_BUF
        val i = f.toInt()
        val frac = f - i
        // The modulo makes the neighbouring sample wrap to index 0 at the end of the buffer.
        return b[i % ECHO_BUF] + (b[(i + 1) % ECHO_BUF] - b[i % ECHO_BUF]) * frac
    }

    /** 프리셋 레벨(0…3)을 적용한다. */
    fun preset(level: Int) {
        val p = PRESETS[level.coerceIn(0, 3)]
        // Feedback percent is scaled to the 0.85 cap, so 50 becomes 0.425.
        echoMix = p[0] / 100f; echoMs = p[1].toFloat(); echoFb = p[2] / 100f * 0.85f
        reverbMix = p[3] / 100f; reverbSize = p[4] / 100f; tone = p[5] / 100f
    }

    companion object {
        /**
         * All ms-to-sample conversions and smoothing times assume a 44.1 kHz stream.
         */
        private const val RATE_MS = 44.1f // 에코 ms→샘플 환산(44.1kHz)
        private const val ECHO_BUF = 32768 // 딜레이 버퍼 길이(샘플)
        private const val ECHO_SCALE = 0.8f
        private const val REVERB_SCALE = 1.0f
        private const val SMOOTH = 0.0006f // 파라미터 평활 계수
        private const val DELAY_SMOOTH = 0.00002f // 딜레이 시간 평활 계수(더 느림)
        private const val RV_IN = 0.25f // 리버브 입력 감쇠 — comb 합의 headroom 확보
        private val COMB_N = intArrayOf(1116, 1188, 1277, 1356)
        private const val SPREAD = 23
        // denormal 방지 임계값
        private const val TINY = 1e-18f
        private val AP_N = intArrayOf(556, 441)
        // [echoMix%, echoMs, echoFb%, reverbMix%, reverbSize%, tone%]
        val PRESETS = arrayOf(
            intArrayOf(0, 300, 50, 0, 61, 50),
            intArrayOf(28, 300, 50, 30, 61, 50),
            intArrayOf(43, 300, 50, 45, 61, 50),
            intArrayOf(60, 300, 56, 62, 70, 50),
        )
    }
}
