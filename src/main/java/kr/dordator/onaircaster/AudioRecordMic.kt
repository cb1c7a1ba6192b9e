/*
 * Captures mono 16-bit PCM from the phone microphone at BroadcastEngine.RATE for a MicSource
 * consumer. start builds and starts an AudioRecord, read pulls samples from it, and stop releases
 * it. Before start or after stop, read returns -1.
 */
package kr.dordator.onaircaster

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder

@Suppress("DEPRECATION")

/**
 * 폰 내장 마이크 [MicSource] (AUDIO_SOURCE_MIC).
 * 시작 실패 시 예외를 던진다.
 */
class AudioRecordMic : MicSource {
    private var rec: AudioRecord? = null

    override fun start() {
        val minBuf = AudioRecord.getMinBufferSize(
            BroadcastEngine.RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
        )
        // 512 * 9 samples at 2 bytes each; a larger device minimum takes precedence.
        val bufBytes = maxOf(minBuf, 512 * 9 * 2)   // 최소 9216바이트(약 104ms)
        @Suppress("MissingPermission")
        val r = AudioRecord(
            MediaRecorder.AudioSource.MIC, BroadcastEngine.RATE,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufBytes
        )
        // The native recorder is released before throwing, so rec stays null after a failed start.
        if (r.state != AudioRecord.STATE_INITIALIZED) {
            r.release()
            throw IllegalStateException("마이크 초기화 실패")
        }
        r.startRecording()
        if (r.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
            r.release()
            throw IllegalStateException("마이크를 시작할 수 없음")
        }
        // Assigned only after both checks pass.
        rec = r
    }

    override fun read(buf: ShortArray, offset: Int, len: Int): Int =
        rec?.read(buf, offset, len) ?: -1

    override fun stop() {
        val r = rec
        // The field is cleared first, so later reads return -1 instead of touching a released
        // recorder.
        rec = null
        // Errors from stop are ignored so that release still runs.
        try { r?.stop() } catch (_: Exception) {}
        r?.release()
    }
}
