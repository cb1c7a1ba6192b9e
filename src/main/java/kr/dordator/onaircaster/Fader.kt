/*
 * Shapes one track's stereo PCM on its way to sink. With halfFrames 0 it passes blocks straight
 * through. Otherwise it ramps the first halfFrames frames up (fadeIn), mixes the previous track's
 * unfaded tail (incomingCarry) into the start while ramping that tail down, and always holds back
 * the newest halfFrames frames. finish() fades the held frames out and sinks them; takeTail()
 * returns them unfaded for the next track's Fader instead. A carry longer than the track is never
 * lost: what is left of it follows the held frames in either case.
 */
package kr.dordator.onaircaster

/** 곡 하나의 페이드인/아웃 + 이전 곡 꼬리 겹치기. PCM은 인터리브 스테레오. */
class Fader(
    private val halfFrames: Int,
    private val fadeIn: Boolean,
    incomingCarry: ShortArray?,
    private val sink: (ShortArray) -> Unit
) {
    private val carry = if (halfFrames > 0) incomingCarry else null   // 이전 곡 꼬리 (아직 페이드 안 됨)
    private val carryFrames = (carry?.size ?: 0) / 2
    private var fed = 0L            // 받은 프레임 수 (페이드인 위치)
    private var emitted = 0L        // 내보낸 프레임 수 (꼬리를 섞을 위치)
    private var hold = ShortArray(0)   // 아직 안 내보낸 마지막 프레임들 (페이드인만 적용, 꼬리는 내보낼 때 섞음)

    fun feed(pcm: ShortArray) {
        if (halfFrames <= 0) { sink(pcm); return }
        val frames = pcm.size / 2
        if (frames == 0) return
        val buf = hold.copyOf(hold.size + frames * 2)
        val base = hold.size
        for (i in 0 until frames) {
            val f = fed + i
            val g = if (fadeIn && f < halfFrames) f.toFloat() / halfFrames else 1f
            buf[base + i * 2] = (pcm[i * 2] * g).toInt().toShort()
            buf[base + i * 2 + 1] = (pcm[i * 2 + 1] * g).toInt().toShort()
        }
        fed += frames
        // 최신 halfFrames 프레임만 남기고 앞부분은 내보냄
        val ready = buf.size / 2 - halfFrames
        if (ready > 0) {
            sink(withCarry(buf, ready, fadeOut = false))
            hold = buf.copyOfRange(ready * 2, buf.size)
        } else hold = buf
    }

    /** 곡 끝 — 남겨둔 프레임을 페이드아웃해서 내보냄 (페이드 모드) */
    fun finish() {
        if (halfFrames <= 0) return
        val t = drain(fadeOut = true)
        if (t.isNotEmpty()) sink(t)
    }

    /** 곡 끝 — 남겨둔 프레임을 페이드 없이 돌려줌 (겹침 모드: 다음 곡 Fader가 섞음) */
    fun takeTail(): ShortArray = if (halfFrames <= 0) ShortArray(0) else drain(fadeOut = false)

    /** hold 전체 + 아직 덜 섞인 이전 곡 꼬리(곡이 꼬리보다 짧을 때)를 뒤에 붙여 비움 */
    private fun drain(fadeOut: Boolean): ShortArray {
        val n = hold.size / 2
        val left = maxOf(0L, carryFrames - emitted - n).toInt()
        val buf = hold.copyOf((n + left) * 2)
        hold = ShortArray(0)
        return withCarry(buf, n + left, fadeOut, trackFrames = n)
    }

    /** buf 앞 frames 프레임에 꼬리를 섞어 새 배열로. fadeOut이면 곡 부분(trackFrames)을 1→0으로. */
    private fun withCarry(buf: ShortArray, frames: Int, fadeOut: Boolean, trackFrames: Int = frames): ShortArray {
        val out = ShortArray(frames * 2)
        for (i in 0 until frames) {
            val g = if (fadeOut) (trackFrames - i).toFloat() / trackFrames else 1f
            val k = emitted + i                                  // 꼬리 안의 위치
            val cg = if (carry != null && k < carryFrames) 1f - k.toFloat() / carryFrames else 0f
            for (c in 0..1) {
                val t = if (i < trackFrames) buf[i * 2 + c] * g else 0f
                val v = t + (if (cg > 0f) carry!![(k * 2 + c).toInt()] * cg else 0f)
                out[i * 2 + c] = v.toInt().coerceIn(-32768, 32767).toShort()
            }
        }
        emitted += frames
        return out
    }

    companion object {
        /** 꼬리를 1→0으로 페이드아웃 (다음 곡 없이 끝날 때) */
        fun fadeOut(tail: ShortArray): ShortArray {
            val n = tail.size / 2
            val out = ShortArray(n * 2)
            for (i in 0 until n) {
                val g = (n - i).toFloat() / n
                out[i * 2] = (tail[i * 2] * g).toInt().toShort()
                out[i * 2 + 1] = (tail[i * 2 + 1] * g).toInt().toShort()
            }
            return out
        }
    }
}
