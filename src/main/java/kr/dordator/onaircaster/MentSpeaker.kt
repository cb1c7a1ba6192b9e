/*
 * Turns announcement texts into cached 44.1 kHz mono PCM with the platform text-to-speech engine.
 * prepare queues uncached texts, next starts one synthesizeToFile at a time into the single temp
 * WAV, and the engine's done or error callback is posted to the main looper, where finish parses
 * the WAV, caches it and starts the next text. busy serializes jobs because they all write the
 * same file, and ready holds the queue until engine init succeeds.
 */
package kr.dordator.onaircaster

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import kotlin.math.abs

/**
 * TTS 멘트 합성 → ShortArray(44.1k 모노, 피크 정규화) 캐시.
 * ment_tmp.wav는 synthesizeToFile 임시 파일.
 */
class MentSpeaker(context: Context) {

    private val app = context.applicationContext
    private val main = Handler(Looper.getMainLooper())

    private var tts: TextToSpeech? = null
    private val wav = File(app.cacheDir, "ment_tmp.wav")   // synthesizeToFile 임시 파일

    private val cache = HashMap<String, ShortArray>()      // 멘트 텍스트 → PCM(44.1k mono)
    private val todo = ArrayList<String>()
    private var cur: String? = null
    private var ready = false   // TTS 엔진 init 완료
    private var busy = false    // synthesizeToFile 진행 중(추가 합성 억제)

    init {
        tts = TextToSpeech(app) { status ->
            main.post {
                // If release cleared tts before init reported back, the callback does nothing.
                val t = tts ?: return@post
                if (status == TextToSpeech.SUCCESS) {
                    t.language = Locale.KOREAN
                    t.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                        override fun onStart(id: String?) {}
                        override fun onDone(id: String?) { main.post { finish(true) } }
                        @Deprecated("Deprecated in Java")
                        override fun onError(id: String?) { main.post { finish(false) } }
                    })
                    ready = true
                    next()
                }
            }
        }
    }

    /** 텍스트 목록 → 미캐시분 순차 합성(중복·현재 합성 중 텍스트 제외) */
    fun prepare(texts: Collection<String>) {
        // Texts already cached, queued or being synthesized are skipped, so repeated calls never
        // re-synthesize.
        for (s in texts) if (!cache.containsKey(s) && s !in todo && s != cur) todo.add(s)
        next()
    }

    fun get(text: String): ShortArray? = cache[text]

    /** 캐시 폐기 + TTS 엔진 해제. */
    fun release() {
        todo.clear(); cache.clear(); ready = false
        try { tts?.shutdown() } catch (_: Exception) {}
        tts = null
    }

    private fun next() {
        if (!ready || busy || todo.isEmpty()) return
        val t = tts ?: return
        val text = todo.removeAt(0)
        cur = text; busy = true
        val r = try {
            t.synthesizeToFile(text, null, wav, "ment")
        } catch (_: Exception) { -1 }
        // A failed start is handled like an error callback so the queue keeps moving.
        if (r != TextToSpeech.SUCCESS) finish(false)
    }

    // 합성 완료 시 WAV를 PCM으로 해석해 캐시하고 다음 항목으로 진행.
    private fun finish(ok: Boolean) {
        val text = cur
        if (ok && text != null) {
            val pcm = try { readWav(wav) } catch (_: Exception) { null }
            if (pcm != null) cache[text] = pcm
        }
        cur = null; busy = false
        next()
    }

    private fun readWav(f: File): ShortArray? {
        val b = f.readBytes()
        if (b.size < 44) return null
        val bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
        // Parsing starts past the 12-byte RIFF/WAVE header; these defaults apply only if no fmt
        // chunk comes before data.
        var pos = 12; var rate = 22050; var bits = 16; var ch = 1; var dataPos = -1; var dataLen = 0
        while (pos + 8 <= b.size) {
            val id = String(b, pos, 4, Charsets.US_ASCII)
            var size = bb.getInt(pos + 4); val body = pos + 8
            // A data size that is negative or runs past the file end is clamped to the bytes
            // present.
            when (id) {
                "fmt " -> { ch = bb.getShort(body + 2).toInt(); rate = bb.getInt(body + 4); bits = bb.getShort(body + 14).toInt() }
                "data" -> { dataPos = body; dataLen = if (size < 0 || body + size > b.size) b.size - body else size; break }
            }
            if (size < 0) break; pos = body + size + (size and 1)   // RIFF 패드 바이트 정렬
        }
        if (dataPos < 0 || bits != 16 || ch < 1 || rate < 8000) return null
        // A frame holds one sample per channel: 1000 bytes of stereo give 250 frames.
        val n = dataLen / (ch * 2); if (n <= 0) return null
        val mono = FloatArray(n)
        for (i in 0 until n) {
            var v = 0
            for (c in 0 until ch) v += bb.getShort(dataPos + (i * ch + c) * 2)   // 채널 평균 → 모노
            mono[i] = v.toFloat() / ch
        }
        // At 22050 Hz, 22050 frames resample to 44100 output samples.
        val outN = (n.toLong() * OUT_RATE / rate).toInt()   // 선형 리샘플 → 44100
        // Starting at 1 avoids dividing by zero on silent input.
        var peak = 1f
        for (i in 0 until n) peak = maxOf(peak, abs(mono[i]))
        // A peak of 8000 gets gain 3 to reach 24000, while a peak of 2000 would need 12 and is
        // held to 6.
        val g = minOf(PEAK_TARGET / peak, 6f)   // 피크 정규화(최대 6배)
        // The extra 11025 samples are 6615 leading (0.15 s at 44.1 kHz) plus 4410 trailing (0.1
        // s), left at zero.
        val out = ShortArray(outN + 11025)      // 앞 6615(약 0.15s) + 뒤 약 0.1s 무음 여백
        for (i in 0 until outN) {
            val src = i.toDouble() * rate / OUT_RATE
            val i0 = src.toInt(); val frac = (src - i0).toFloat()
            // The next-sample index is clamped so the last outputs reuse the final input frame
            // instead of reading past it.
            val s0 = mono[minOf(i0, n - 1)]; val s1 = mono[minOf(i0 + 1, n - 1)]
            out[6615 + i] = ((s0 + (s1 - s0) * frac) * g).toInt()
                .coerceIn(-32768, 32767).toShort()
        }
        return out
    }

    private companion object {
        const val OUT_RATE = 44100
        // 피크 정규화 목표 레벨.
        const val PEAK_TARGET = 24000f
    }
}
