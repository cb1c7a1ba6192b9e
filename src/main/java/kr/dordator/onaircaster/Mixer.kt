/*
 * Mixes one block of mono mic samples, interleaved stereo music and queued announcement PCM into
 * 16-bit stereo output. Each process call first fixes per-block targets for AGC, ducking and the
 * gate. It then walks the samples, easing gate and duck toward their targets, delaying the mic
 * through a ring buffer, adding FX output and announcement samples, and soft-limiting. Gate, duck,
 * hold, agc, the delay line and the current announcement persist between calls and are not
 * synchronized, so process is expected to run on one thread. Settings and meters are volatile for
 * readers elsewhere, and playMent goes through a concurrent queue.
 */
package kr.dordator.onaircaster

import java.util.concurrent.ConcurrentLinkedQueue

/**
 * 마이크(게이트 적용) + 음악(덕킹) 믹스. AudioRecord와 무관한 순수 연산.
 * 멘트 PCM을 큐로 받아 한 샘플씩 끼워 넣는다.
 *
 * 처리 순서(마이크): AGC → 게이트 → 지연(VOICE_DELAY) → FX → 음악(덕킹)·멘트와 합산
 * 마지막에 soft-limit로 클리핑 방지.
 */
class Mixer {

    // --- 설정 (스레드에서 읽히므로 @Volatile) ---
    @Volatile var musicVol = 0.8f      // 0..1 음악 기본 볼륨
    @Volatile var duckOn = true        // 말할 때 음악 자동 줄임
    @Volatile var duckLevel = 0.25f    // 덕킹 시 음악을 이 비율로

    // --- 내부 ---
    val fx = VoiceFx()     // 음성 FX
    private val mentQ = ConcurrentLinkedQueue<ShortArray>()
    // AGC 사용 여부. 끄면 배율 1.0.
    @Volatile var agcOn = true
    @Volatile var musicNow = 0.8f; private set // 지금 들어가는 음악 크기 (볼륨×덕킹)
    @Volatile var musicLevelL = 0f; private set // 음악 레벨 0~1 (dB 스케일, 볼륨×덕킹 반영)
    @Volatile var musicLevelR = 0f; private set
    /** 현재 적용 중인 AGC 배율 (표시용) */
    @Volatile var agcGain = 1f;   private set
    /** 음악이 덕킹으로 줄어 있으면 true */
    @Volatile var ducking = false; private set
    /** 24밴드 마이크 스펙트럼 게이지. 마이크가 열려 있지 않으면 0 */
    val bands = FloatArray(24)
    /** 대기 중 멘트 개수 (재생중 포함) */
    fun pendingMents(): Int = mentQ.size + (if (mentBuf != null) 1 else 0)
    private val spec = Spectrum()
    private var gate = 0f              // 오디오 게이트 (부드럽게 열림)
    private var duck = 1f              // 현재 덕킹 게인 (부드럽게)
    private var hold = 0               // 덕킹 유지 프레임

    fun playMent(pcm: ShortArray) { mentQ.add(pcm) }

    /**
     * 마이크 프레임 + 음악 프레임을 믹스해 out에 16bit 스테레오로 채움.
     * @param ptt 누르는 동안 마이크 전달 + 음악 덕킹
     * @param lock 마이크 고정 전달. 덕킹은 음성(SPEECH_RMS 초과)이 있을 때만
     * @param micGain 마이크 게인
     * @return 이번 구간 마이크 입력 레벨 0..1 (미터용)
     */
    fun process(
        mic: ShortArray, music: ShortArray,
        ptt: Boolean, lock: Boolean, micGain: Float, out: ShortArray
    ): Float {
        // mic must hold at least n samples and music at least out.size samples, since both are
        // indexed by frame.
        val n = out.size / 2  // 프레임=스테레오 2샘플
        // 음성 감지(RMS)
        var sq = 0.0
        // The RMS is taken from the raw mic samples, before mic gain or AGC.
        for (i in 0 until n) sq += mic[i].toDouble() * mic[i]
        val rms = Math.sqrt(sq / n)
        val speech = ptt || lock               // AGC는 전달 중일 때만 추적(침묵은 안 키움)

        // AGC: 말할 때만 현재 레벨→목표레벨 배율. 줄일 때는 빠르게, 키울 때는 천천히.
        val prevAgc = if (agcOn) agc else 1f
        if (agcOn && speech && rms > AGC_FLOOR) {
            val targetGain = (AGC_TARGET / rms).toFloat().coerceIn(AGC_MIN, AGC_MAX)
            // With AGC_TARGET 4200: at rms 1000 the target is 4.2, and agc 2.5 rises by 0.1*1.7 to
            // 2.67; at rms 6000 the target is 0.7, and agc falls by 0.6*1.8 to 1.42.
            agc += (targetGain - agc) * (if (targetGain < agc) 0.6f else 0.10f)
        }
        val agcNow = if (agcOn) agc else 1f
        agcGain = agcNow

        // 멘트 재생 상태 갱신
        if (mentBuf == null) { mentBuf = mentQ.poll(); mentPos = 0 }

        // 자동 덕킹 목표 (멘트 재생 중에도 음악을 확실히 줄임 → 보이스 또렷)
        val wantDuck = duckOn && (mentBuf != null || ptt || (lock && rms > SPEECH_RMS))
        // hold counts process calls, not samples, so ducking stays for 19 more blocks after the
        // last trigger.
        if (wantDuck) hold = HOLD_FRAMES else if (hold > 0) hold--
        val duckTarget = if (duckOn && (wantDuck || hold > 0)) duckLevel else 1f
        val gateTarget = if (speech) 1f else 0f
        val mv = musicVol

        for (i in 0 until n) {
            // 게이트 부드럽게 개폐
            gate = when { gate < gateTarget -> (gate + GATE_STEP).coerceAtMost(gateTarget)
                          gate > gateTarget -> (gate - GATE_STEP).coerceAtLeast(gateTarget)
                          else -> gate }
            // 덕킹 부드럽게 (빠르게 줄이고, 천천히 회복)
            duck = if (duck > duckTarget) (duck - DUCK_DOWN).coerceAtLeast(duckTarget)
                   else (duck + DUCK_UP).coerceAtMost(duckTarget)

            // 마이크: 마이크 게인 × AGC(이전→현재 배율로 램프) × 게이트
            val g = prevAgc + (agcNow - prevAgc) * i / n
            val mSample = (mic[i] * micGain * g) * gate

            // 마이크는 VOICE_DELAY 샘플 늦게 합산
            val delayed = vDelay[vIdx]
            // The old value is read before being overwritten, so the mic reaches the output
            // exactly VOICE_DELAY samples late; the mono value goes to both channels.
            vDelay[vIdx] = mSample
            if (++vIdx >= VOICE_DELAY) vIdx = 0

            // 멘트: 큐에서 꺼낸 PCM을 한 샘플씩
            val mentS: Float = if (mentBuf != null) {
                val b = mentBuf!!
                if (mentPos < b.size) { mentPos++; b[mentPos - 1].toFloat() } else { mentBuf = null; 0f }
            } else 0f

            // 음악 덕킹 적용
            val mL = music[i * 2]; val mR = music[i * 2 + 1]
            val mvDuck = mv * duck

            // FX: 음성 전용. 음악·멘트는 FX 미통과
            fx.process(delayed)
            // Announcement samples are added unscaled to both channels.
            out[i * 2] = limit(mL * mvDuck + delayed + fx.l + mentS)
            out[i * 2 + 1] = limit(mR * mvDuck + delayed + fx.r + mentS)
        }
        musicNow = mv * duck

        // ---- 미터 ----
        // 음악: 좌/우 채널별 RMS→dB→0..1 (54dB 창).
        var sqL = 0.0; var sqR = 0.0
        for (i in 0 until n) { val lv = music[i * 2].toDouble(); val rv = music[i * 2 + 1].toDouble(); sqL += lv * lv; sqR += rv * rv }
        // Meters use the raw music RMS scaled by the music gain at the end of the block.
        musicLevelL = dbLevel(Math.sqrt(sqL / n), musicNow)
        musicLevelR = dbLevel(Math.sqrt(sqR / n), musicNow)
        // 스펙트럼 게이지: 마이크가 열려 있을 때만
        if (speech && gate > 0.02f) { spec.analyze(mic, n, micGain * agcNow); spec.out.copyInto(bands, 0, 0, 24) } else bands.fill(0f)
        ducking = duck < 0.98f
        // Meter example: rms 3000, micGain 1, agc 1.5 gives 4500/9000 = 0.5; the result is capped
        // at 1.
        return if (gate > 0.02f) minOf(1f, (rms * micGain * agcNow / 9000.0).toFloat()) else 0f
    }

    // dB 스케일 % (체감 선형): -54dB→0 .. 0dB→1 **로그창 54dB**
    private fun dbLevel(rms: Double, gain: Float): Float {
        // For a = 0.5: 20*log10(0.5) ≈ -6.02, and (47.98)/54 ≈ 0.89.
        val a = (rms / 32768.0) * gain
        // Anything at or below 1e-5 (-100 dB) reads as 0, which also keeps log10 away from zero.
        if (a <= 1e-5) return 0f
        return ((20.0 * Math.log10(a) + 54.0) / 54.0).toFloat().coerceIn(0f, 1f)
    }

    /**
     * Starts at 2.5 and persists across calls; turning agcOn off bypasses it but does not reset
     * it.
     */
    private var agc = 2.5f             // 현재 AGC 배율
    private var mentBuf: ShortArray? = null
    private var mentPos = 0

    // limit knee: |x|<=KNEE 는 손대지 않음(원음 보존), 넘으면 tanh로 자연 압축
    private fun limit(x: Float): Short {
        val a = Math.abs(x)
        val y = if (a <= KNEE) x else {
            val head = 32767f - KNEE           // 압축 여유폭
            // For x = 30000: head = 8191, tanh(5424/8191) ≈ 0.58, so the output is about
            // 24576+4748 = 29324. Because tanh stays below 1, the result never reaches 32767.
            val squashed = KNEE + head * Math.tanh(((a - KNEE) / head).toDouble()).toFloat()
            if (x < 0) -squashed else squashed
        }
        // toInt truncates toward zero before narrowing to Short.
        return y.toInt().toShort()
    }

    private companion object {
        // ---- 하드코딩 고정값 (장치 무관) ----
        const val GATE_STEP = 1f / 220f   // 게이트 개폐 단계 (220샘플에 완전 개폐)
        const val HOLD_FRAMES = 19        // 말이 끝난 뒤 덕킹을 유지할 프레임 수
        const val DUCK_DOWN = 1f / 700f   // 빠르게 줄임
        const val DUCK_UP = 1f / 66150f   // 천천히 회복
        const val SPEECH_RMS = 900.0      // lock 상태에서 음성으로 보고 덕킹할 RMS 기준
        const val VOICE_DELAY = 4410      // 100ms @44.1k
        // AGC: 말할 때만 레벨을 목표치로 맞춤
        const val AGC_TARGET = 4200.0
        const val AGC_MAX = 10f
        const val AGC_MIN = 0.7f
        const val AGC_FLOOR = 250.0
        const val KNEE = 24576f   // 0.75*FULL
    }
    private val vDelay = FloatArray(VOICE_DELAY)   // 마이크 지연 버퍼
    private var vIdx = 0
}
