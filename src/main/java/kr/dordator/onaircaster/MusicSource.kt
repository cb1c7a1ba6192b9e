package kr.dordator.onaircaster

/**
 * 음악 PCM 소스.
 */
interface MusicSource {
    /** 최대 [frames] 프레임을 [dst]에 읽어 기록한다. */
    fun read(dst: ShortArray, frames: Int): Int
}
