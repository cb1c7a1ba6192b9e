/*
 * Wraps a native LAME encoder handle from the lame_jni library. The constructor throws when init
 * returns 0, and encode writes into one reused 16 KB buffer. close releases the handle once.
 */
package kr.dordator.onaircaster

/**
 * LAME 네이티브 MP3 인코더(lame_jni) 래퍼.
 * 입력: 16비트 PCM. 출력: MP3 프레임 바이트
 */
class Mp3Encoder(rate: Int, channels: Int, bitrate: Int) {
    private var handle = nInit(rate, channels, bitrate)
    private val out = ByteArray(16384)

    init {
        if (handle == 0L) throw IllegalStateException("MP3 인코더를 초기화하지 못했습니다")
    }

    /** interleaved/mono 16비트 PCM frames개를 인코딩 → MP3 바이트 */
    fun encode(pcm: ShortArray, frames: Int): ByteArray {
        val n = nEncode(handle, pcm, frames, out, out.size)
        if (n < 0) throw IllegalStateException("MP3 인코딩 오류 ($n)")
        // The buffer is reused on every call, so the returned copy must be taken now.
        return out.copyOf(n)
    }

    fun close() {
        if (handle != 0L) {
            nClose(handle)
            // Zeroing the handle makes a second close do nothing.
            handle = 0
        }
    }

    private external fun nInit(rate: Int, channels: Int, bitrate: Int): Long
    private external fun nEncode(handle: Long, pcm: ShortArray, frames: Int, out: ByteArray, outLen: Int): Int
    private external fun nClose(handle: Long)

    companion object {
        init {
            System.loadLibrary("lame_jni")
        }
    }
}
