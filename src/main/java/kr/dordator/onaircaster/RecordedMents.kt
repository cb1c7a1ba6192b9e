/*
 * Stores short voice clips as raw little-endian 16-bit mono PCM at 44.1 kHz, one file per clip,
 * and loads, renames, deletes and previews them. Importing runs a user-chosen audio Uri through
 * decode, which extracts the first audio track, decodes it with MediaCodec, downmixes and
 * resamples it, normalizes its volume and adds silence at both ends; save then writes it under a
 * unique cleaned name. Lookups go through resolve, so callers may pass loosely typed names, and
 * get keeps decoded arrays in a cache that rename, remove and removeAll invalidate. Only one
 * preview AudioTrack exists at a time, and stopPreview must run before a new one is built.
 */
package kr.dordator.onaircaster

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * "녹음 멘트" 저장소.
 * 멘트는 음량 정규화된 44.1kHz 모노 s16le 원본 그대로(PCM, .pcm 확장자) 앱 내부 "ments" 폴더에 저장한다.
 *
 * – import_(): 사용자가 고른 오디오 파일을 추출·디코드·리샘플해 저장. ≤5분.
 * – get(): 파일 → ShortArray(캐시). 없으면 null.
 * – preview()/stopPreview(): 귀로 확인하는 미리듣기.
 */
class RecordedMents(context: Context) {

  private companion object {
    const val RATE = 44100
    /**
     * Import limit in seconds; decode compares it against the mono sample count, so the cap is
     * 44100 × 300 = 13,230,000 samples.
     */
    const val MAX_SEC = 300      // 5분 상한
    const val EXT = ".pcm"
    // 멘트별 음량 평준화 목표 피크.
    const val PEAK_TARGET = 24000f
  }

  /**
   * The application context is kept so this object can outlive the Context it was given without
   * holding on to it.
   */
  private val app = context.applicationContext
  /**
   * The folder is created when the object is constructed, so later listing and writing can assume
   * it exists.
   */
  private val dir = File(app.filesDir, "ments").apply { mkdirs() }
  /**
   * Keys are resolved clip names; get only ever stores non-empty arrays here.
   */
  private val cache = ConcurrentHashMap<String, ShortArray>()

  /** 마지막 가져오기 오류 사유. 가져오기 시작 시 빈 문자열로 초기화. */
  @Volatile var lastError: String = ""
    private set

  /**
   * Preview state is shared between stopPreview, preview and the marker callback, which all check
   * or clear it.
   */
  private var preview: AudioTrack? = null
  @Volatile var previewName: String? = null
    private set

  // ---- 조회 ----

  /** 저장된 멘트 이름 목록(대소문자 무시 이름순) — 확장자 제외. */
  fun names(): List<String> =
    (dir.listFiles() ?: emptyArray())
      .filter { it.isFile && it.name.endsWith(EXT) }
      .map { it.name.removeSuffix(EXT) }
      .sortedBy { it.lowercase() }

  /** 사용자가 쓴 이름을 실제 멘트 이름으로 매칭(정확 일치 → 대소문자 무시). 없으면 null. */
  fun resolve(text: String): String? {
    // An input of only whitespace trims to empty and never matches any clip.
    val wanted = text.trim()
    if (wanted.isEmpty()) return null
    val all = names()
    // An exact match wins over a case-insensitive one: with both "Intro" and "intro" stored,
    // asking for "intro" returns "intro".
    return all.firstOrNull { it == wanted }
      ?: all.firstOrNull { it.equals(wanted, ignoreCase = true) }
  }

  fun has(text: String): Boolean = resolve(text) != null

  /** 멘트 PCM(44.1k mono s16). 없거나 읽기 실패면 null. resolve 후 디스크에서 읽고 캐시한다. */
  fun get(text: String): ShortArray? {
    val actual = resolve(text) ?: return null
    // A cache hit skips disk entirely, so a file changed on disk is not reread until clearCache or
    // an invalidating call.
    cache[actual]?.let { return it }
    val pcm = try {
      val bytes = file(actual).readBytes()
      // Reads the bytes in little-endian order, the same order that save uses to write them.
      val sb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
      ShortArray(sb.remaining()).also { sb.get(it) }
    } catch (_: Exception) { null }
    // An empty or unreadable file is returned as-is but never cached, so the next call tries the
    // disk again.
    if (pcm != null && pcm.isNotEmpty()) cache[actual] = pcm
    return pcm
  }

  /** 멘트 길이(초, 올림). */
  fun seconds(name: String): Int {
    val frames = (file(name).length() / 2) // s16 mono → frames = bytes/2
    // Rounds up: 44,101 samples give (44101 + 44099) / 44100 = 2 seconds.
    return ((frames + RATE - 1) / RATE).toInt()
  }

  fun clearCache() { cache.clear() }

  // ---- 변경 ----

  fun remove(name: String): Boolean {
    // Drops the cache entry by the exact name given, with no resolve step.
    cache.remove(name)
    return file(name).delete()
  }

  /**
   * 멘트 이름 변경. wanted 를 정리(sanitize)해 검사한다.
   * @return 실제 적용된 이름, 또는 충돌/실패면 null(원래 이름 유지).
   */
  fun rename(old: String, wanted: String): String? {
    val clean = cleanName(wanted)
    // Renaming to the same cleaned name counts as success and returns the old name unchanged.
    if (clean.isEmpty() || clean == old) return if (clean == old) old else null
    if (file(clean).exists()) return null // 충돌
    // The old cache entry is dropped before the move, so get reloads the clip from disk under its
    // new name.
    cache.remove(old)
    return if (file(old).renameTo(file(clean))) clean else null
  }

  /**
   * 외부 오디오 파일(Uri, 파일 선택기 결과)을 추출·디코드해 멘트로 저장.
   * @return 저장된 멘트 이름, 또는 실패/초과면 null (사유는 [lastError]).
   */
  fun import_(u: Uri): String? {
    // Clears the previous reason first, so after a failure lastError holds only this import's
    // cause.
    lastError = ""
    val pcm = decode(u) ?: return null
    val base = cleanName(displayName(u))
    return save(base, pcm)
  }

  // 같은 이름이 있으면 " (2)", " (3)" … 을 붙여 저장한다.
  private fun save(base: String, pcm: ShortArray): String? {
    var name = base
    var n = 2
    // Tries the base name, then "base (2)", "base (3)", and so on until one is free.
    while (file(name).exists()) { name = "$base ($n)"; n++ }
    return try {
      val bb = ByteBuffer.allocate(pcm.size * 2).order(ByteOrder.LITTLE_ENDIAN)
      bb.asShortBuffer().put(pcm)
      file(name).writeBytes(bb.array())
      name
    } catch (_: Exception) { lastError = "저장 공간이 부족하거나 저장하지 못했습니다"; null }
  }

  fun removeAll(): Int {
    // Counts only the files that were actually deleted.
    val n = names().count { remove(it) }
    cache.clear()
    return n
  }

  // ---- 미리듣기 ----

  fun preview(name: String, pcm: ShortArray, onEnd: () -> Unit = {}) {
    // Any earlier track is released first, so two previews never overlap.
    stopPreview()
    try {
      val track = AudioTrack.Builder()
        .setAudioAttributes(AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_MEDIA)
          .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
          .build())
        .setAudioFormat(AudioFormat.Builder()
          .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
          .setSampleRate(RATE)
          .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
          .build())
        .setBufferSizeInBytes(pcm.size * 2)
        .setTransferMode(AudioTrack.MODE_STATIC)
        .build()
      // MODE_STATIC requires the whole clip to be written before play; the buffer size above is
      // sized to hold all pcm.size samples.
      track.write(pcm, 0, pcm.size)
      // 끝까지 재생된 경우에만 onEnd 호출.
      // stopPreview() 로 중단하면 onEnd 는 불리지 않는다.
      track.setPlaybackPositionUpdateListener(object : AudioTrack.OnPlaybackPositionUpdateListener {
        override fun onMarkerReached(t: AudioTrack) {
          // The identity check stops a late marker event from a replaced or stopped track from
          // ending the current preview or calling its onEnd.
          if (preview === t) {
            stopPreview()
            onEnd()
          }
        }
        override fun onPeriodicNotification(t: AudioTrack) {}
      }, Handler(Looper.getMainLooper()))
      // The marker sits at the last frame, so it fires only when playback reaches the end.
      track.setNotificationMarkerPosition(pcm.size)
      preview = track
      previewName = name
      track.play()
    } catch (_: Exception) {
      preview = null; previewName = null
    }
  }

  fun stopPreview() {
    val t = preview
    // Fields are cleared before the track is stopped, so a marker callback arriving meanwhile
    // fails the identity check.
    preview = null; previewName = null
    if (t != null) {
      try { t.stop() } catch (_: Exception) {}
      try { t.release() } catch (_: Exception) {}
    }
  }

  // ---- 내부 ----

  private fun file(name: String) = File(dir, name + EXT)

  private fun cleanName(raw: String): String {
    var n = raw.trim()
    // "파일명.m4a" 같은 확장자 제거
    val dot = n.lastIndexOf('.')
    // Strips an extension of up to four characters after the dot: "a.b.wav" becomes "a.b". A
    // leading dot, as in ".hidden", is kept.
    if (dot > 0 && n.length - dot <= 5) n = n.substring(0, dot)
    // 파일명에 쓸 수 없는 문자와 '#'(전각 '＃' 포함)·개행·탭은 공백으로 치환.
    n = n.replace(Regex("[\\\\/:*?\"<>|#＃\\r\\n\\t]"), " ")
      .replace(Regex(" +"), " ").trim()
    // Names are cut to 40 characters and trimmed again, because the cut can leave a trailing
    // space.
    if (n.length > 40) n = n.substring(0, 40).trim()
    return n.ifEmpty { "녹음멘트" }
  }

  /** 파일 선택기 Uri 에서 표시 이름(확장자 포함) 추출. 실패하면 경로 마지막 부분, 그것도 없으면 기본 이름. */
  private fun displayName(uri: Uri): String {
    try {
      // Returns straight out of the use block when the display name is non-blank; otherwise it
      // falls through to the Uri path.
      app.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { if (it.moveToFirst()) it.getString(0)?.takeIf { n -> n.isNotBlank() }?.let { n -> return n } }
    } catch (_: Exception) {}
    return uri.lastPathSegment?.substringAfterLast('/') ?: "녹음멘트"
  }

  private class MonoBuf { // 스테레오 입력을 모노로 평균해 쌓는 가변 ShortArray 누적기
    /**
     * Starts with room for 10 seconds of samples.
     */
    var samples = ShortArray(RATE * 10); var size = 0
    fun addStereo(st: ShortArray) {
      val m = st.size / 2
      // Grows to double the current size, or to exactly what is needed if that is larger.
      if (size + m > samples.size) samples = samples.copyOf(max(samples.size * 2, size + m))
      // Each output sample is the average of one interleaved left/right pair.
      for (i in 0 until m) samples[size + i] = ((st[i * 2] + st[i * 2 + 1]) / 2).toShort()
      size += m
    }
  }

  /** Uri → 앞뒤 무음 패드와 음량 정규화를 거친 44.1k mono PCM. 실패 시 null (사유는 lastError). */
  private fun decode(uri: Uri): ShortArray? {
    val ex = MediaExtractor()
    var codec: MediaCodec? = null
    try {
      // contentResolver 로 AssetFileDescriptor 를 열어 추출기에 넘긴다. 열기 중 예외는 null 로 처리.
      val afd = try { app.contentResolver.openAssetFileDescriptor(uri, "r") } catch (_: Exception) { null }
      if (afd == null) { lastError = "파일을 열 수 없습니다"; return null }
      try {
        // A negative length means the length is unknown, so the whole descriptor is handed to the
        // extractor.
        if (afd.length >= 0) ex.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
        else                 ex.setDataSource(afd.fileDescriptor)
      } catch (_: Exception) { lastError = "지원하지 않거나 손상된 파일입니다"; return null }
      finally { try { afd.close() } catch (_: Exception) {} }

      // 첫 음성 트랙
      var trackIdx = -1; var format: MediaFormat? = null
      for (i in 0 until ex.trackCount) {
        val f = ex.getTrackFormat(i)
        if ((f.getString(MediaFormat.KEY_MIME) ?: "").startsWith("audio/")) { trackIdx = i; format = f; break }
      }
      if (trackIdx < 0 || format == null) { lastError = "소리(오디오) 파일이 아닙니다"; return null }
      ex.selectTrack(trackIdx)

      codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
      codec.configure(format, null, null, 0)
      codec.start()

      // These fall back to 44.1 kHz and one channel when the track format omits them; the
      // decoder's output format may override them later.
      var srcRate = if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) format.getInteger(MediaFormat.KEY_SAMPLE_RATE) else RATE
      var srcCh = if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) else 1
      var resampler = Resampler(srcRate, RATE)

      val info = MediaCodec.BufferInfo()
      val mono = MonoBuf()        // 44.1k 로 리샘플된 모노 샘플
      val deadline = System.currentTimeMillis() + 90_000L // 무한 루프 방지용 시간 한도
      var inputEnded = false
      var isFloat = false // 디코더 출력이 PCM_FLOAT 인지 여부
      // If the 90-second deadline passes, the loop simply ends and whatever was decoded so far
      // goes on to the checks below.
      while (System.currentTimeMillis() < deadline) {
        // Checked on every pass, so an over-long file fails as soon as 5 minutes of mono samples
        // have been collected.
        if (mono.size >= RATE * MAX_SEC) { lastError = "너무 깁니다 (5분 이하만 가능)"; return null }
        if (!inputEnded) {
          val ii = codec.dequeueInputBuffer(5000)
          if (ii >= 0) {
            val ib = codec.getInputBuffer(ii)!!
            val n = ex.readSampleData(ib, 0)
            // A negative read means the track is exhausted, so an empty end-of-stream buffer is
            // queued once.
            if (n < 0) { codec.queueInputBuffer(ii, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); inputEnded = true }
            else { codec.queueInputBuffer(ii, 0, n, ex.sampleTime, 0); ex.advance() }
          }
        }
        val oi = codec.dequeueOutputBuffer(info, 5000)
        if (oi == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
          val of = codec.outputFormat
          if (of.containsKey(MediaFormat.KEY_SAMPLE_RATE)) srcRate = of.getInteger(MediaFormat.KEY_SAMPLE_RATE)
          if (of.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) srcCh = of.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
          isFloat = of.containsKey(MediaFormat.KEY_PCM_ENCODING) &&
                    of.getInteger(MediaFormat.KEY_PCM_ENCODING) == AudioFormat.ENCODING_PCM_FLOAT
          // The resampler is rebuilt whenever the output rate or channel count is reported to have
          // changed.
          resampler = Resampler(srcRate, RATE)
        } else if (oi >= 0) {
          if (info.size > 0) {
            val ob = codec.getOutputBuffer(oi)!!
            ob.position(info.offset); ob.limit(info.offset + info.size)
            ob.order(ByteOrder.nativeOrder())
            val interleaved = if (isFloat) {
              // 플로트 출력 → s16 변환 (클리핑)
              val fb = ob.asFloatBuffer(); ShortArray(fb.remaining()) { ((fb.get().coerceIn(-1f, 1f)) * 32767).toInt().toShort() }
            } else {
              val sh = ob.asShortBuffer(); ShortArray(sh.remaining()).also { sh.get(it) } // 이미 16-bit: 직접 복사
            }
            // max(1, …) keeps a zero channel count from dividing by zero.
            val frames = interleaved.size / max(1, srcCh)
            if (frames > 0) mono.addStereo(resampler.process(PcmConv.toStereo(interleaved, frames, srcCh), frames))
          }
          codec.releaseOutputBuffer(oi, false)
          // The output buffer is released before checking the end flag, so the codec gets back its
          // last buffer too.
          if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
        }
      }
      // Anything shorter than 2205 samples (0.05 s) is rejected.
      if (mono.size < RATE / 20) { lastError = "소리 데이터가 없습니다"; return null }

      // 음량 정규화: 피크를 PEAK_TARGET 까지 끌어올림 (최대 4배).
      var peak = 1f
      // Peak starts at 1, so all-silent input cannot cause a divide by zero below.
      for (i in 0 until mono.size) peak = max(peak, abs(mono.samples[i].toFloat()))
      // A peak of 6000 gives a gain of 4, and a peak of 3000 would give 8 but is capped at 4.
      val gain = if (peak >= PEAK_TARGET) 1f else min(PEAK_TARGET / peak, 4f)
      // 앞 0.15초, 뒤 0.1초 무음 패드
      val pad = RATE * 3 / 20
      // The padding is 11025 samples in total: the first 6615 (0.15 s) come before the audio and
      // the remaining 4410 (0.1 s) after it, left at zero.
      val out = ShortArray(mono.size + RATE / 4)
      for (i in 0 until mono.size)
        out[pad + i] = (mono.samples[i] * gain).toInt().coerceIn(-32768, 32767).toShort()
      return out
    } catch (_: Exception) {
      lastError = "이 파일을 변환하지 못했습니다"; return null
    } finally {
      // The codec and the extractor are released on every path, including the early returns inside
      // the try.
      try { codec?.stop() } catch (_: Exception) {}
      try { codec?.release() } catch (_: Exception) {}
      try { ex.release() } catch (_: Exception) {}
    }
  }
}
