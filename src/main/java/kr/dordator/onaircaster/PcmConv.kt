/*
 * Converts interleaved PCM of any channel count to interleaved stereo: mono is copied to both
 * sides, stereo is copied as is, and wider layouts keep only their first two channels.
 */
package kr.dordator.onaircaster

/** 채널 수 변환 — 인터리브 PCM → 인터리브 스테레오. */
object PcmConv {
    fun toStereo(src: ShortArray, frames: Int, ch: Int): ShortArray {
        val out = ShortArray(frames * 2)
        when {
            ch <= 1 -> for (i in 0 until frames) { val s = src[i]; out[i * 2] = s; out[i * 2 + 1] = s }
            ch == 2 -> System.arraycopy(src, 0, out, 0, frames * 2)
            else -> for (i in 0 until frames) { out[i * 2] = src[i * ch]; out[i * 2 + 1] = src[i * ch + 1] }   // 앞 두 채널(L/R)만
        }
        return out
    }
}
