/*
 * Contract for capturing one microphone channel as 16-bit PCM: start, read, stop.
 */
package kr.dordator.onaircaster

/**
 * 마이크 캡처만 담당. "마이크 한 채널을 PCM으로 주는" 최소 계약이다.
 */
interface MicSource {
    fun start()
    /** 마이크 PCM을 buf의 offset부터 최대 len개 읽는다. */
    fun read(buf: ShortArray, offset: Int, len: Int): Int
    fun stop()
}
