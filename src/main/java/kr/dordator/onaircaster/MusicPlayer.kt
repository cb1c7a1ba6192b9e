package kr.dordator.onaircaster

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.provider.MediaStore
import java.io.FileNotFoundException
import java.io.IOException
import java.nio.ByteOrder
import java.text.Normalizer
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

/**
 * 플레이리스트 소스. MediaExtractor+MediaCodec으로 디코드해 44.1kHz 스테레오 PCM 링버퍼로 내보내고,
 * 페이드 모드에 따라 곡의 처음과 끝을 페이드하거나 곡 사이를 겹친다.
 */
class MusicPlayer(private val ctx: Context) : MusicSource {
    private val prefs = ctx.getSharedPreferences("playlist", Context.MODE_PRIVATE)
    private val tracks = ArrayList<Track>()

    // ---- 상태 (UI 스레드가 쓰고 디코더 스레드가 읽음) ----
    @Volatile var playing = false; private set
    @Volatile var index: Int = 0; private set(v) { field = v; prefs.edit().putInt("index", v).apply() }
    @Volatile var durationSec = 0; private set
    /** 현재 곡을 디코딩할 수 없을 때 사유 (화면에 표시). null이면 정상. */
    @Volatile var error: String? = null; private set
    private var fails = 0
    @Volatile private var seekSec = 0
    @Volatile private var seekGen = 0
    @Volatile private var userPick = false
    @Volatile private var started = false  // 자동재생 재개 가능 여부 (사용자가 플레이를 눌렀는지)
    /** 현재 곡 끝나면 정지. */
    @Volatile var stopAfterCurrent = false
    var onFinish: (() -> Unit)? = null          // stopAfterCurrent로 정지했을 때
    /** 새 곡 디코드를 시작할 때 (곡 번호 1부터) */
    var onTrackStart: ((Int) -> Unit)? = null
    @Volatile private var gen = 0
    @Volatile private var decoding = false      // 디코더가 곡을 실제로 디코딩 중인지 (seekTo 허용 조건)
    @Volatile private var alive = true          // false면 디코더 스레드 종료
    private var thread: Thread? = null

    /** 섞기 — 켜거나 끄면 섞은 순서와 이력을 폐기, 다음 곡부터 새로 섞음 (한 바퀴 안 겹침). 재생 중에도 즉시 적용. */
    var shuffle = prefs.getBoolean("shuffle", false)
        set(v) { field = v; synchronized(bag) { bag.clear(); bagActive = false; hist.clear() }; prefs.edit().putBoolean("shuffle", v).apply(); fire() }

    /** 반복 — REPEAT_ALL: 끝나면 처음부터, ONE: 현재 곡 반복, OFF: 마지막 곡에서 정지. 재생 중에도 즉시 적용. */
    var repeat = prefs.getInt("repeat", REPEAT_ALL)
        set(v) { field = v; prefs.edit().putInt("repeat", v).apply(); fire() }

    /** 페이드 모드 (FADE_OFF/FADE_SEQ/FADE_OVERLAP) — 다음 곡 디코드부터 적용. 기존 fade(Boolean) 값은 모드로 마이그레이션. */
    var fadeMode = prefs.getInt("fadeMode", if (prefs.getBoolean("fade", false)) FADE_SEQ else FADE_OFF)
        set(v) { field = v; prefs.edit().putInt("fadeMode", v).apply(); fire() }

    /** 페이드 시간(초, 1~8) — 페이드가 켜진 모드에서 몇 초에 걸쳐 스며들지/사라질지. 다음 곡 디코드부터 적용. */
    var fadeSec = prefs.getInt("fadeSec", 3)
        set(v) { field = v.coerceIn(1, 8); prefs.edit().putInt("fadeSec", field).apply(); fire() }

    /** 섞기 한 바퀴 덱 — 큐의 곡 번호를 섞어 채워두고 뒤에서부터 뽑아 한 바퀴 안에 겹침 없이 다 나가게 함 */
    private val bag = ArrayList<Int>()
    private var bagActive = false    // 지금 덱을 한 바퀴 돌리는 중인지 (반복 끄기 종료 판정용)
    private val hist = ArrayList<Int>()   // 섞기에서 방금 재생한 곡들 — 이전 곡용 (최근 60곡)
    @Volatile private var carry: ShortArray? = null   // 겹침 모드에서 이전 곡이 남긴 페이드아웃 꼬리
    @Volatile private var carryGen = -1               // carry를 만든 곡의 gen

    private fun pushHist(i: Int) { synchronized(bag) { hist.add(i); while (hist.size > 60) hist.removeAt(0) } }

    /** 다음에 송출할 곡 번호 (재생/자동진행 공용). -1이면 자동재생 종료(반복 끄기) */
    private fun nextIndex(auto: Boolean): Int {
        val n = size; if (n == 0) return -1
        if (auto && repeat == REPEAT_ONE) return index
        val scope = scoped()
        synchronized(bag) {
            if (shuffle && n > 1) {
                if (bag.isEmpty()) {
                    if (bagActive && auto && repeat == REPEAT_OFF) { bagActive = false; return -1 }  // 한 바퀴 끝
                    bag.addAll((scope?.asList() ?: (0 until n)).filter { it != index }.shuffled())
                    bagActive = true
                }
                if (bag.isNotEmpty()) return bag.removeAt(bag.size - 1)
            }
        }
        if (scope != null) {
            if (auto && repeat == REPEAT_OFF && index >= scope.last()) return -1
            return scope.firstOrNull { it > index } ?: scope[0]
        }
        if (auto && repeat == REPEAT_OFF && index >= n - 1) return -1
        return (index + 1) % n
    }

    /** 지금 곡이 끝난 뒤 다음 곡으로 넘어갈지 예측 (겹침용 꼬리를 남길지 결정) */
    private fun willContinue(): Boolean {
        val n = size; if (n == 0 || stopAfterCurrent) return false
        if (repeat == REPEAT_ONE) return true
        if (repeat == REPEAT_OFF) return if (shuffle && n > 1) synchronized(bag) { bag.isNotEmpty() || !bagActive } else (scoped()?.let { index < it.last() } ?: (index < n - 1))
        return true
    }

    /** 큐 변경 시 섞기 덱 초기화 */
    private fun resetOrder() { synchronized(bag) { bag.clear(); bagActive = false; hist.clear() } }

    // 재생 상태 변화 리스너 — UI가 재생/일시정지·곡 전환 등이 바뀔 때 다시 그리도록
    private val listeners = CopyOnWriteArrayList<() -> Unit>()
    fun addListener(l: () -> Unit) { listeners.addIfAbsent(l) }
    fun removeListener(l: () -> Unit) { listeners.remove(l) }
    private fun fire() { for (l in listeners) try { l() } catch (_: Throwable) {} }

    val size get() = synchronized(tracks) { tracks.size }
    val current: Track? get() = synchronized(tracks) { tracks.getOrNull(index) }
    fun titles(): List<String> = synchronized(tracks) { tracks.map { it.title } }

    /** 곡 검색 — 공백으로 여러 단어를 줘서 좁힘(전부 포함), ';'로 나누면 하나라도 맞는 곡, 대소문자 무시.
     *  돌려주는 건 매칭된 트랙들의 실제 인덱스(tracks 기준) — 표시 목록과 재생 인덱스를 매핑해 이동/선택에 사용.
     *  cancel()이 true를 돌려주면 중도 종료하고 빈 배열 반환. */
    fun search(q: String, cancel: () -> Boolean = { false }): IntArray {
        val terms = Normalizer.normalize(q, Normalizer.Form.NFC).split(';')
            .map { it.split(' ', '\t', '\n', '\r', '\u00A0').filter { it.isNotEmpty() }.map { it.lowercase() } }.filter { it.isNotEmpty() }
        if (terms.isEmpty()) return intArrayOf()
        // 다른 스레드가 목록을 바꾸는 중에도 CME가 나지 않도록 스냅샷을 뜸
        val snapshot = synchronized(tracks) { ArrayList(tracks) }
        var out = IntArray(256); var n = 0
        for (i in snapshot.indices) {
            if (i and 1023 == 0 && cancel()) return intArrayOf()
            val k = snapshot[i].key
            if (terms.any { ws -> ws.all { k.contains(it) } }) {
                if (n == out.size) out = out.copyOf(n shl 1)
                out[n++] = i
            }
        }
        return out.copyOf(n)
    }

    // 검색 스코프 — 비어있으면 전체. 검색어를 여기 고정하면
    // 다음/자동재생이 전체 큐 대신 스코프 안에서만 넘어감 (비우면 즉시 전체로 복귀)
    @Volatile private var scopeText = ""
    fun getScopeQuery(): String = scopeText
    fun setScope(q: String) { scopeText = q; synchronized(bag) { bag.clear(); bagActive = false } }
    /** 스코프 검색 결과 — 비면 null(전체 사용). */
    private fun scoped(): IntArray? = scopeText.takeIf { it.isNotBlank() }?.let { search(it).takeIf { r -> r.isNotEmpty() } }

    // 재생 위치(초) — read()로 내보낸 누적 프레임 기준
    @Volatile private var playedFrames = 0L
    val positionSec: Int get() = (playedFrames / RATE).toInt()

    fun add(uris: List<Uri>) {
        addBulk(uris.map { it to null })
    }

    /** 대량 추가(폴더 포함) — 중복은 키(URI 문자열)로 거르고 300곡 단위로 목록에 넣음.
     *  돌려주는 건 실제 추가된 곡 수. */
    fun addBulk(entries: List<Pair<Uri, String?>>, cancel: () -> Boolean = { false }, onProgress: (done: Int, total: Int) -> Unit = { _, _ -> }): Int {
        // 중복 검사용 키셋 — 기존 목록 전부 한 번 깔아두고 새 항목도 추가하면서 계속 확장
        val keys = synchronized(tracks) {
            HashSet<String>(tracks.size * 2 + entries.size).apply { tracks.forEach { add(it.uri.toString()) } }
        }
        val fresh = ArrayList<Track>(300)
        var added = 0
        fun flush() { if (fresh.isNotEmpty()) { synchronized(tracks) { tracks.addAll(fresh) }; added += fresh.size; fresh.clear() } }
        var n = 0
        for ((u, t) in entries) {
            if (cancel()) break
            n++
            val uri = u.toString()
            if (keys.add(uri)) fresh.add(Track(u, t ?: titleOf(u)))
            if (fresh.size >= 300) flush()
            if (n and 31 == 0) onProgress(n, entries.size)
        }
        flush(); onProgress(n, entries.size)
        if (added > 0) { resetOrder(); save(); fire() }
        return added
    }

    /** 스트리밍 목록 일괄 추가 — URL 목록과 제목을 같이 넘기면 그대로 파일 분석 없이 넣음.
     *  돌려주는 건 실제 추가된 곡 수(중복은 스킵). */
    fun addUrls(items: List<Pair<String, String>>): Int {
        var added = 0
        synchronized(tracks) {
            val keys = HashSet<String>(tracks.size * 2 + items.size).apply { tracks.forEach { add(it.uri.toString()) } }
            for ((url, title) in items) if (keys.add(url)) { tracks.add(Track(Uri.parse(url), title)); added++ }
        }
        if (added > 0) { resetOrder(); save(); fire() }
        return added
    }

    /** 목록 순서 변경 — 섞기 덱/이력 리셋 + 재생 중인 곡은 계속 재생 중인 그 곡을 따라감 */
    fun move(from: Int, to: Int) {
        synchronized(tracks) {
            if (from !in tracks.indices || to !in tracks.indices || from == to) return
            val t = tracks.removeAt(from); tracks.add(to, t)
            index = when {
                index == from -> to
                from < index && to >= index -> index - 1
                from > index && to <= index -> index + 1
                else -> index
            }
        }
        resetOrder(); save()
    }

    /** 목록을 스캔해 Android가 지금 열지 못하는 로컬 곡을 제거 */
    fun purgeUnreadable(cancel: () -> Boolean = { false }, onProgress: (done: Int, total: Int) -> Unit = { _, _ -> }): Int {
        val snap = synchronized(tracks) { ArrayList(tracks) }
        var removed = 0; var n = 0
        for (t in snap) {
            if (cancel()) break
            if (n and 15 == 0) onProgress(n, snap.size)
            if (!isNet(t.uri)) {
                val ok = try { ctx.contentResolver.openAssetFileDescriptor(t.uri, "r")?.use { true } ?: false } catch (_: Exception) { false }
                if (!ok) { val idx = synchronized(tracks) { tracks.indexOfFirst { it.uri == t.uri } }; if (idx >= 0) { remove(idx, true); removed++ } }
            }
            n++
        }
        onProgress(snap.size, snap.size)
        return removed
    }

    /** 한 곡 제거. 재생 중인 곡은 기본 제거 거부 — force=true면 그래도 제거. */
    fun remove(i: Int, force: Boolean = false): Boolean {
        val wasCurrent = synchronized(tracks) {
            if (i !in tracks.indices) return false
            if (playing && i == index && !force) return false
            tracks.removeAt(i); resetOrder()
            val cur = i == index
            if (i < index) index--
            if (index >= tracks.size) index = 0
            cur
        }
        save()
        if (wasCurrent) { flush(); if (size == 0) playing = false }
        fire(); return true
    }

    /** 목록 중 현재 곡만 남기고 전부 제거 (재생 중 곡은 남으므로 거부 없음) */
    fun clearExceptCurrent() {
        synchronized(tracks) { val cur = tracks.getOrNull(index) ?: return; tracks.clear(); tracks.add(cur) }
        resetOrder(); index = 0; save(); fire()
    }

    fun clear() { pause(); synchronized(tracks) { tracks.clear() }; resetOrder(); index = 0; flush(); save(); fire() }

    // ---- 제어 ----
    fun play() { if (size == 0) return; error = null; started = true; ensureThread(); playing = true; fire() }
    fun pause() { playing = false; fire() }
    fun toggle() = if (playing) pause() else play()
    fun seekTo(sec: Int) {
        // 디코더가 곡을 실제로 디코딩 중이고 길이를 알 때만 이동한다 (seekGen을 올리면 디코더가 이 지점부터 다시 디코드)
        if (!started || !decoding || durationSec <= 0) return
        val target = sec.coerceIn(0, Math.max(0, durationSec - 1))
        seekSec = target
        synchronized(lock) { seekGen++; head = 0; count = 0; lock.notifyAll() }
        playedFrames = target.toLong() * RATE
        fire()
    }
    fun jump(i: Int) {
        val n = size; if (n == 0) return
        index = ((i % n) + n) % n
        synchronized(bag) { bag.remove(index) }   // 직접 고른 곡은 덱에서도 빼기 (한 바퀴 안 중복 방지)
        userPick = true; flush(); play()
    }
    /** 재생 안 하고 선택만 (시작 시 어떤 곡부터 틀지 지정) */
    fun select(i: Int) { val n = size; if (n == 0) return; index = ((i % n) + n) % n; userPick = true; flush(); fire() }
    fun next() {
        val idx = nextIndex(false); if (idx < 0) return
        if (shuffle) pushHist(index)
        jump(idx)
    }
    fun prev() {
        val h = synchronized(bag) { if (shuffle && hist.isNotEmpty()) hist.removeAt(hist.size - 1) else -1 }   // 섞기: 방금 들은 곡으로 (랜덤으로 안 뽑음)
        val scope = scoped()
        val idx = when {
            h >= 0 -> h
            scope != null -> scope.lastOrNull { it < index } ?: scope.last()
            else -> index - 1         // jump()가 크기로 나눠 음수를 처리
        }
        jump(idx)
    }
    /** 에러 재생을 조건 없이 재시도 — 파일이 다시 접근 가능해졌을 때 (재생 중이면 처음부터) */
    fun restart() { if (size == 0) return; error = null; userPick = false; fails = 0; flush(); started = true; ensureThread(); playing = true; fire() }

    /** 재생 자체를 멈춘다 — restart의 반대.
     *  flush가 gen을 올려 진행 중 디코드 루프가 곡을 넘기지 않게 함. */
    fun halt() { playing = false; started = false; userPick = false; durationSec = 0; flush(); fire() }

    // 플레이어를 해제한다 — 백그라운드 디코더 스레드를 종료시킴
    fun release() { alive = false; playing = false; gen++
        synchronized(lock) { lock.notifyAll() } }

    override fun read(dst: ShortArray, frames: Int): Int {
        val need = frames * 2; var got = 0
        if (playing) {
            synchronized(lock) {
                got = minOf(need, count)
                for (i in 0 until got) dst[i] = ring[(head + i) % cap]
                head = (head + got) % cap; count -= got
                lock.notifyAll()   // 소비 후 생산 대기 중인 디코더를 깨움
            }
            playedFrames += got / 2
        }
        for (i in got until need) dst[i] = 0
        return got / 2
    }

    private fun flush() { gen++; synchronized(lock) { head = 0; count = 0; lock.notifyAll() }; playedFrames = 0L }

    private fun ensureThread() {
        val t = thread
        if (t == null || !t.isAlive) { thread = Thread({ decodeLoop() }, "music-decoder").apply { isDaemon = true; start() } }
    }

    // ================= 디코더 스레드 =================
    private fun decodeLoop() {
        while (alive) try { loopOnce() }
            catch (e: Throwable) { error = e.message ?: e.javaClass.simpleName; sleepQuiet(200) }   // 디코더 스레드 전멸 방지 (stuck error 방지)
    }

    private fun loopOnce() {
            val g = gen; val t = current
            if (t == null || !started) { sleepQuiet(100); return }
            playedFrames = 0L; durationSec = 0      // 이전 곡 값이 잠깐 남아 UI에 보이는 것 방지
            onTrackStart?.invoke(index + 1)        // 곡 번호(1부터)
            fire()
            lastFail = null
            val result = try { decodeTrack(t, g) } catch (e: Exception) { lastFail = e.javaClass.simpleName + ": " + e.message; ERR }
            if (g != gen) return
            if (result == OK) { fails = 0; userPick = false; error = null }
            else {
                error = t.title + (lastFail?.let { " ($it)" } ?: "")
                if (userPick) { userPick = false; playing = false; started = false; fire(); return }  // 사용자가 직접 고른 곡이 깨지면 자동진행 중단
                if (++fails >= maxOf(1, size)) { playing = false; started = false; fails = 0; fire(); return }   // 목록 크기만큼 연속 실패
            }
            // 이 곡이 다 나갈 때까지 기다림 — 겹침용 꼬리가 있으면 링버퍼에 약 0.8초분(스테레오 샘플 70560개)이 남았을 때 넘어감
            val tailSlack = if (carry != null && carryGen == g) 70560 else 0
            while (alive && g == gen && synchronized(lock) { count } > tailSlack) sleepQuiet(30)
            if (g != gen) return
            val next = nextIndex(result == OK || repeat != REPEAT_ONE)    // 다음 곡 번호 (꼬리 처리 여부 결정에 필요)
            // 다음 곡이 없거나 정지 예약이면 남겨둔 꼬리를 페이드아웃으로 마저 내보내고 링버퍼가 빌 때까지 기다림
            if (carry != null && (next < 0 || (stopAfterCurrent && result == OK))) {
                val tail = carry; carry = null
                if (tail != null && carryGen == g) push(Fader.fadeOut(tail), g, seekGen)
                while (alive && g == gen && synchronized(lock) { count } > 0) sleepQuiet(30)
                if (g != gen) return
            }
            if (next < 0) { index = 0; resetOrder(); playing = false; fire() }
            else { if (shuffle && next != index) pushHist(index); index = next }
            if (stopAfterCurrent && result == OK) { stopAfterCurrent = false; playing = false; fire(); onFinish?.invoke(); return }
    }

    @Volatile private var lastFail: String? = null
    /** 한 곡 디코드. OK=끝까지 재생했거나 중단됨(gen 바뀜), ERR=실패(사유는 lastFail). */
    private fun decodeTrack(t: Track, g: Int): Int {
        val ex = MediaExtractor(); var codec: MediaCodec? = null
        try {
            // 소스 준비 — 주소는 그대로 넘기고, 파일은 AssetFileDescriptor로 열어 setDataSource(fd)로 넣는다. 실패하면 사유를 남김.
            if (isNet(t.uri)) {
                try { ex.setDataSource(t.uri.toString(), mapOf("User-Agent" to "Mozilla/5.0")) }
                catch (e: Exception) { lastFail = "주소에 접속하지 못했거나 지원하지 않는 형식입니다 (${e.message})"; return ERR }
            } else {
                val fd = try { ctx.contentResolver.openAssetFileDescriptor(t.uri, "r") }
                    catch (_: SecurityException) { lastFail = "파일 접근 권한이 사라졌습니다 - 이 곡을 목록에서 지우고 다시 추가하세요"; return ERR }
                    catch (_: FileNotFoundException) { lastFail = "파일을 찾을 수 없습니다(삭제/이동됨) - 다시 추가하세요"; return ERR }
                // fd는 finally로 반드시 닫는다 (setDataSource(fd)가 dup하므로 닫아도 추출기는 안전).
                if (fd == null) { lastFail = "파일을 열 수 없습니다 - 다시 추가하세요"; return ERR }
                try {
                    if (fd.length < 0) ex.setDataSource(fd.fileDescriptor)
                    else ex.setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
                } catch (e: IOException) { lastFail = "지원하지 않거나 손상된 파일입니다 (${e.message})"; return ERR }
                finally { try { fd.close() } catch (_: Exception) {} }
            }
            var trackIdx = -1; var fmt: MediaFormat? = null
            for (i in 0 until ex.trackCount) { val f = ex.getTrackFormat(i); if ((f.getString(MediaFormat.KEY_MIME) ?: "").startsWith("audio/")) { trackIdx = i; fmt = f; break } }
            val format = fmt ?: run { lastFail = ""; return ERR }
            ex.selectTrack(trackIdx)
            durationSec = if (format.containsKey(MediaFormat.KEY_DURATION)) (format.getLong(MediaFormat.KEY_DURATION) / 1_000_000L).toInt() else 0
            val c = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!); codec = c
            c.configure(format, null, null, 0); c.start()
            var inRate = if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) format.getInteger(MediaFormat.KEY_SAMPLE_RATE) else RATE
            var inCh = if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) else 2
            var floatOut = false   // 디코더 출력이 float PCM인지 (출력 포맷 변경 시 갱신)
            var resampler = Resampler(inRate, RATE)
            val info = MediaCodec.BufferInfo()
            var seenSeek = seekGen
            // 페이드 길이(프레임) — 페이드 모드가 꺼져 있으면 0
            val fm = fadeMode
            val halfFrames = if (fm != FADE_OFF) fadeSec * RATE else 0
            // 겹침 모드에서 이전 곡이 남긴 꼬리 — 사용자가 직접 고른 곡이 아니면 이번 곡 시작에 섞어 넣음
            val incomingCarry = if (fm == FADE_OVERLAP && halfFrames > 0 && !userPick && carryGen == g) carry else null
            carry = null
            // 사용자가 직접 고른 곡은 페이드인 없이 바로 소리가 나게 함 (이전 곡 꼬리를 이어받으면 페이드인)
            var fader = Fader(halfFrames, fadeIn = !userPick || incomingCarry != null, incomingCarry = incomingCarry,
                              sink = { s -> push(s, g, seenSeek) })
            var eos = false
            var ended = false      // 출력 끝(EOS)까지 받았는지
            var decoded = 0L       // 이번 곡에서 디코드한 프레임 수
            decoding = true

            while (alive && g == gen) {
                if (seenSeek != seekGen) {              // 이동 → 이 곡을 이 지점부터 다시
                    seenSeek = seekGen; eos = false
                    try {
                        ex.seekTo(seekSec.toLong() * 1_000_000L, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
                        c.flush()
                    } catch (_: Exception) {}
                    fader = Fader(halfFrames, fadeIn = false, incomingCarry = null, sink = { s -> push(s, g, seenSeek) })   // 이동 후에는 페이드인 없이 바로 재생
                    resampler = Resampler(inRate, RATE)
                    continue
                }
                if (!eos) {
                    val inIdx = c.dequeueInputBuffer(5000)
                    if (inIdx >= 0) {
                        val buf = c.getInputBuffer(inIdx)!!
                        val size = ex.readSampleData(buf, 0)
                        if (size >= 0) { c.queueInputBuffer(inIdx, 0, size, ex.sampleTime, 0); ex.advance() }
                        else { c.queueInputBuffer(inIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM); eos = true }
                    }
                }
                val outIdx = c.dequeueOutputBuffer(info, 5000)
                when {
                    outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        val f2 = c.outputFormat
                        if (f2.containsKey(MediaFormat.KEY_SAMPLE_RATE)) inRate = f2.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        if (f2.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) inCh = f2.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                        floatOut = f2.containsKey(MediaFormat.KEY_PCM_ENCODING) && f2.getInteger(MediaFormat.KEY_PCM_ENCODING) == AudioFormat.ENCODING_PCM_FLOAT
                        resampler = Resampler(inRate, RATE)
                    }
                    outIdx >= 0 -> {
                        if (info.size > 0) {
                            val buf = c.getOutputBuffer(outIdx)!!
                            buf.position(info.offset); buf.limit(info.offset + info.size); buf.order(ByteOrder.nativeOrder())
                            val src: ShortArray
                            if (floatOut) {
                                val fb = buf.asFloatBuffer(); src = ShortArray(fb.remaining())
                                for (i in src.indices) src[i] = (fb.get().coerceIn(-1f, 1f) * Short.MAX_VALUE).toInt().toShort()
                            } else { val sb = buf.asShortBuffer(); src = ShortArray(sb.remaining()); sb.get(src) }
                            val frames = src.size / maxOf(1, inCh)
                            if (frames > 0) {
                                val pcm = resampler.process(PcmConv.toStereo(src, frames, inCh), frames)
                                decoded += pcm.size / 2
                                fader.feed(pcm)
                            }
                        }
                        c.releaseOutputBuffer(outIdx, false)
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) { ended = true; break }
                    }
                }
            }
            if (!ended) return OK                    // 중단(곡 전환·해제)
            if (decoded == 0L && g == gen) { lastFail = "소리 데이터가 없습니다"; return ERR }   // 0바이트/무음 파일 → 다음 곡으로
            // 겹침 모드이고 이 곡 뒤로 다음 곡이 이어질 때만 페이드아웃 꼬리를 남겨 다음 곡 시작에 겹침, 그 외엔 여기서 마무리
            if (fm == FADE_OVERLAP && halfFrames > 0 && g == gen && willContinue()) { carry = fader.takeTail(); carryGen = g } else fader.finish()
            return OK
        } finally { decoding = false; codec?.let { try { it.stop() } catch (_: Exception) {}; try { it.release() } catch (_: Exception) {} }; try { ex.release() } catch (_: Exception) {} }
    }

    // ================= 링버퍼 =================
    private val cap = RATE * 2 * 3          // 스테레오 샘플 기준 3초
    private val ring = ShortArray(cap)
    private var head = 0; private var count = 0
    private val lock = java.lang.Object()

    init { load() }

    private fun push(a: ShortArray, g: Int, sg: Int) {
        var i = 0
        while (i < a.size && alive && g == gen && sg == seekGen) {
            synchronized(lock) {
                if (g != gen || sg != seekGen) return
                val n = minOf(a.size - i, cap - count)
                for (j in 0 until n) ring[(head + count + j) % cap] = a[i + j]
                count += n; i += n
                if (n == 0) lock.wait(40)
            }
        }
    }

    // ================= 유틸 =================
    private fun sleepQuiet(ms: Long) { try { Thread.sleep(ms) } catch (_: InterruptedException) {} }
    private fun isNet(u: Uri) = u.scheme.equals("http", true) || u.scheme.equals("https", true)
    private fun titleOf(u: Uri): String {
        var name: String? = null
        try { ctx.contentResolver.query(u, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) name = it.getString(0) } } catch (_: Exception) {}
        return (name ?: u.lastPathSegment ?: "").let { val dot = it.lastIndexOf('.'); if (dot > 0) it.substring(0, dot) else it }
    }
    private fun save() {
        val arr = JSONArray()
        synchronized(tracks) {
            for (t in tracks) arr.put(JSONObject().put("u", t.uri.toString()).put("t", t.title))
        }
        prefs.edit().putString("list", arr.toString()).apply()
    }
    private fun load() {
        try {
            val arr = JSONArray(prefs.getString("list", "[]") ?: "[]")
            for (i in 0 until arr.length()) arr.getJSONObject(i).let { tracks.add(Track(Uri.parse(it.getString("u")), it.getString("t"))) }
            index = prefs.getInt("index", 0).let { if (it in tracks.indices) it else 0 }
        } catch (_: Exception) {}
    }

    companion object {
        const val OK = 0
        const val ERR = 1
        const val RATE = 44100
        /** 반복 모드 (REPEAT_ALL=계속 반복, REPEAT_ONE=곡 하나만 반복, REPEAT_OFF=한 번만 재생 후 종료) */
        const val REPEAT_ALL = 0
        const val REPEAT_ONE = 1
        const val REPEAT_OFF = 2
        /** 페이드 모드 (FADE_OFF=없음, FADE_SEQ=곡마다 페이드인/아웃, FADE_OVERLAP=곡 사이 겹침) */
        const val FADE_OFF = 0
        const val FADE_SEQ = 1
        const val FADE_OVERLAP = 2
    }
}
