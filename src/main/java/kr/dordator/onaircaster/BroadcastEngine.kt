/*
 * Live audio is streamed to a SHOUTcast server by two threads joined through a bounded queue of
 * MP3 byte chunks. The mix thread reads microphone frames, blends them with optional music through
 * Mixer, can play the mix locally, watches for silence and encodes each frame. The send thread
 * connects through ShoutcastClient and writes queued chunks to the socket. In relay mode, and
 * during silence fallback, pump copies a remote MP3 stream straight into the same queue. Volatile
 * flags coordinate shutdown: stop sets graceful, finishMix encodes a silent tail and sets
 * tailReady, and sendLoop waits for that before closing.
 */
package kr.dordator.onaircaster

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import java.io.BufferedInputStream
import java.io.IOException
import java.net.Socket
import java.net.URI
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 *  방송 엔진.
 *
 *  ▸ 믹스 스레드가 마이크와 음악을 믹스해 MP3 로 인코딩하고, 전송 스레드가 큐에서 꺼내
 *    SHOUTcast 서버로 보낸다.
 *  ▸ 무음이 fallbackSec 초 이상 이어지면 서버 중계로 전환하고, 소리가 돌아오면 복귀한다.
 *  ▸ relayUrl 이 있으면 마이크 대신 원본 방송을 중계하고, 끊긴 동안은 무음을 송출하며
 *    1→2→4→8초 간격으로 재접속한다.
 */
class BroadcastEngine(
    private val profile: Profile,
    private val micFactory: () -> MicSource,
    private val onState: (state: Int, message: String) -> Unit,
    private val onPort: (Int) -> Unit,
    private val relayUrl: String? = null
) {
    companion object {
        /**
         * At 44100 Hz, 1152 samples per channel last about 26 ms, which is why the loops sleep 26
         * ms; stereo buffers hold FRAME * 2 shorts.
         */
        const val FRAME = 1152          // ~26ms, MP3 프레임 한 개
        const val RATE = 44100
        const val ST_STOPPED = 0
        const val ST_CONNECTING = 1
        const val ST_LIVE = 2
        const val ST_RETRY = 3
        const val ST_ERROR = 4
        /**
         * Compared with the absolute peak of a frame's 16-bit samples.
         */
        private const val SILENCE_PEAK = 120
        /**
         * 320 * 1152 / 44100 ≈ 8.36 s of encoded silence.
         */
        private const val TAIL_FRAMES = 320   // ≈8.4초 묵음 MP3 꼬리
    }

    /**
     * 400 chunks hold about 10.4 s of mixed frames; relay chunks of up to 1024 bytes share the
     * same capacity, and on overflow the oldest chunk is dropped.
     */
    private val q = LinkedBlockingQueue<ByteArray>(400) // 믹스 → 전송 스레드 큐
    @Volatile private var running = false
    @Volatile private var graceful = false
    @Volatile private var tailReady = false
    @Volatile private var sock: Socket? = null
    /**
     * Starts from the profile, is replaced when the server answers on another port, and is reused
     * on every reconnect.
     */
    @Volatile private var port = profile.sendPort

    val mixer = Mixer()
    private var sendThread: Thread? = null
    private var mixThread: Thread? = null


    /**
     * ptt and lock are handed to the mixer each frame, and either one also keeps the local monitor
     * off.
     */
    @Volatile var ptt = false
    @Volatile var lock = false
    @Volatile var monitorOn = false

    /** 마이크 게인. */
    @Volatile var micGain: Float = 1.0f

    /**
     * A null value disables silence fallback and, once the mix loop sees it, ends a fallback
     * already in progress.
     */
    @Volatile var fallbackUrl: String? = null
    @Volatile var fallbackSec = 30          // 무음 몇 초 지속 시 원본 방송소스로 전환(기본 30초)
    @Volatile var music: MusicSource? = null

    /**
     * Updated once per frame from mixer.process and reset to 0 when mixing ends.
     */
    @Volatile var micLevel = 0f            // 믹서가 돌려준 마이크 레벨
        private set

    /**
     * A second call while running does nothing; both threads read the same running flag and stop
     * when it turns false.
     */
    fun start() {
        if (running) return
        running = true
        sendThread = Thread({ sendLoop() }, "sc-send").also { it.start() }
        mixThread = Thread({ mixLoop() }, "sc-mix").also { it.start() }
    }

    /** 방송 종료 — 묵음 꼬리를 보낸 뒤 끝내고, 3초 뒤에는 송신 소켓을 강제로 닫는다. */
    fun stop() {
        // graceful is set before running is cleared, so finishMix sees it and encodes the tail,
        // and sendLoop then sends it.
        graceful = true
        running = false
        // Closing the relay socket makes a blocked read in pump throw, so relay threads notice the
        // stop.
        try { relaySock?.close() } catch (_: Exception) {}
        sendThread?.interrupt()
        // 전송 스레드가 write() 에서 막혀 있을 수 있으므로 3초 뒤 소켓을 닫는다.
        Thread({
            try { Thread.sleep(3000) } catch (_: InterruptedException) {}
            abortSocket()
        }, "sc-abort").apply { isDaemon = true }.start()
    }

    /**
     * Ends the broadcast without a tail, because graceful stays false; both sockets are closed and
     * the sender is interrupted before ST_ERROR is reported.
     */
    private fun fail(msg: String) {
        running = false
        try { relaySock?.close() } catch (_: Exception) {}
        abortSocket()
        sendThread?.interrupt()
        onState(ST_ERROR, msg)
    }

    private fun abortSocket() {
        try { sock?.close() } catch (_: Exception) {}
    }

    @Volatile private var tail: List<ByteArray> = emptyList()
    @Volatile var fallbackActive = false
        private set
    @Volatile private var relayLive = false      // 중계 MP3 수신 중

    /**
     * Returns null if the track cannot be built; every later use goes through ?. so monitoring is
     * simply skipped.
     */
    private fun openMonitor(): AudioTrack? = try {
        val mb = AudioTrack.getMinBufferSize(
            RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT
        )
        AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(RATE)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                    .build()
            )
            .setBufferSizeInBytes(maxOf(mb, FRAME * 4 * 6))    // ~156ms
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
    } catch (_: Exception) { null }

    /**
     * Runs in mixLoop's finally on every exit path. The tail is encoded with the same encoder
     * before it is closed, and tailReady is set last so sendTail stops waiting only when tail is
     * final.
     */
    private fun finishMix(micSource: MicSource?, monitor: AudioTrack?, enc: Mp3Encoder?) {
        micLevel = 0f
        fallbackActive = false
        try { relaySock?.close() } catch (_: Exception) {}
        try { micSource?.stop() } catch (_: Exception) {}
        try { monitor?.stop(); monitor?.release() } catch (_: Exception) {}
        if (graceful && enc != null) try {     // 종료 시 보낼 묵음 꼬리 인코딩
            val zero = ShortArray(FRAME * 2)
            val t = ArrayList<ByteArray>()
            // Empty results are skipped, so the tail can hold fewer than TAIL_FRAMES chunks.
            repeat(TAIL_FRAMES) {
                val b = enc.encode(zero, FRAME)
                if (b.isNotEmpty()) t.add(b)
            }
            tail = t
        } catch (e: Throwable) { /* 꼬리 없이 종료 */ }
        try { enc?.close() } catch (_: Exception) {}
        running = false
        tailReady = true
        // A failed mix loop also cuts the send thread at once, since no tail will be sent.
        if (!graceful) {        // 실패로 끝났으면 전송 스레드도 바로 끝낸다
            abortSocket()
            sendThread?.interrupt()
        }
    }

    /** 믹스 스레드: 마이크 읽기 + 믹스 + 모니터 + 무음 감지 + MP3 인코딩. */
    private fun mixLoop() {
        var micSource: MicSource? = null
        var monitor: AudioTrack? = null
        var enc: Mp3Encoder? = null
        try {
        // Created before the relay branch, so finishMix can encode a tail with it in relay mode
        // too.
        enc = Mp3Encoder(RATE, 2, profile.bitrate)
        val relay = relayUrl
        // runRelay blocks until running turns false; the finally block still runs finishMix.
        if (relay != null) { runRelay(relay); return }
        try {
            micSource = micFactory()
            micSource.start()
        } catch (e: Exception) {
            fail("마이크를 열 수 없습니다. 다른 앱이 마이크를 쓰는 중인지 확인하세요.")
            return
        }
        val mic = ShortArray(FRAME)
        val m = ShortArray(FRAME * 2)
        val mon = ShortArray(FRAME * 2)
        // dropN counts consecutive queue overflows while connected; loudN and silN count
        // consecutive loud and silent frames and are capped so they cannot overflow.
        var dropN = 0; var loudN = 0; var silN = 0
        var readFails = 0
        var monPlaying = false

        while (running) {
            // ── FRAME 샘플이 모일 때까지 마이크를 읽는다 ──
            var filled = 0
            while (filled < FRAME && running) {
                val n = try { micSource.read(mic, filled, FRAME - filled) } catch (_: Exception) { -1 }
                if (n < 0) {
                    // 읽기 실패: 남은 부분은 묵음, 연속 실패 38회마다 마이크를 다시 연다
                    for (i in filled until FRAME) mic[i] = 0
                    filled = FRAME
                    // Post-increment makes the microphone reopen on the first failure and then on
                    // every 38th one (0, 38, 76…), about once per second of 26 ms waits; a
                    // successful read resets the count.
                    if (readFails++ % 38 == 0) try { micSource.stop(); micSource.start() } catch (_: Exception) {}
                    // Waiting about one frame's length keeps a dead microphone producing silence
                    // in real time instead of spinning.
                    try { Thread.sleep(26) } catch (_: InterruptedException) {}
                    continue
                }
                // Zero samples means nothing is ready yet, so the loop polls again after 2 ms.
                if (n == 0) {
                    // 아직 데이터가 없음
                    try { Thread.sleep(2) } catch (_: InterruptedException) {}
                    continue
                }
                filled += n
                readFails = 0
            }
            // Stops before a partly filled frame is mixed or encoded.
            if (!running) break

            val musicSrc = music
            if (musicSrc != null) musicSrc.read(m, FRAME) else m.fill(0)

            // mixer.process writes the mix into mon; that buffer is what is monitored, checked for
            // silence and encoded.
            micLevel = mixer.process(mic, m, ptt, lock, micGain, mon)

            // monPlaying tracks whether play() has been called, so play and pause/flush run once per
            // transition and not once per frame.
            if (monitorOn && !ptt && !lock) {
                // 모니터는 처음 필요할 때 연다
                if (monitor == null) monitor = openMonitor()
                if (!monPlaying) { monPlaying = true; try { monitor?.play() } catch (_: Exception) {} }
                // Non-blocking writes drop whatever does not fit in the track buffer, so a slow
                // device never stalls mixing.
                try { monitor?.write(mon, 0, m.size, AudioTrack.WRITE_NON_BLOCKING) } catch (_: Exception) {}
            } else if (monPlaying) {
                monPlaying = false
                try { monitor?.pause(); monitor?.flush() } catch (_: Exception) {}
            }
            // ── 무음 감지: 프레임 피크가 SILENCE_PEAK 이하이면 무음 ──
            var mx = 0
            // Working on Int lets -32768 become 32768 without overflow.
            for (k in mon.indices) { var v = mon[k].toInt(); if (v < 0) v = -v; if (v > mx) mx = v }
            if (mx > SILENCE_PEAK) { if (loudN < 1000) loudN++; silN = 0 } else { if (silN < 1000000000) silN++; loudN = 0 }

            // 무음이 fallbackSec 이상 이어지면 중계로 전환, 소리가 8프레임 이어지면 복귀
            val url = fallbackUrl
            if (!fallbackActive) {
                // Long math avoids overflow. With fallbackSec = 30 the threshold is 1,323,000
                // samples, reached at silN = 1149 (1149 * 1152 = 1,323,648), about 30 s.
                if (url != null && silN.toLong() * FRAME >= fallbackSec.toLong() * RATE) startFallback(url)
            } else if (url == null || loudN >= 8) {
                // silN restarts so the silence before the switch cannot trigger a new fallback at
                // once.
                stopFallback(); silN = 0
            }

            // Every frame is encoded, even ones then discarded while a relay is live.
            val b = enc.encode(mon, FRAME)
            if (b.isEmpty()) continue
            // 중계를 실제로 수신 중이면 믹스 결과는 보내지 않는다
            if (fallbackActive && relayLive) continue
            // 큐가 가득 차면 가장 오래된 프레임을 버리고, 연결 중 300회 연속이면 소켓을 끊는다
            if (!q.offer(b)) {
                q.poll(); q.offer(b)
                // After 300 consecutive drops with a connected socket, about 7.8 s of frames, the
                // server socket is closed so sendLoop reconnects.
                if (sock != null) { dropN++; if (dropN > 300) { abortSocket(); dropN = 0 } }
            } else dropN = 0
        }
        } catch (e: Throwable) {
            // Errors raised after running is already false come from shutdown closing things and
            // are not reported.
            if (running) fail("오디오/인코더 오류: ${e.message}")
        } finally {
            finishMix(micSource, monitor, enc)
        }
    }


    /**
     *  원본 방송을 중계한다. 중계가 끊긴 동안은 무음 MP3 를 송출하고,
     *  1→2→4→8초 간격으로 다시 접속한다.
     */
    private fun runRelay(url: String) {
        // Silence is encoded every 26 ms, roughly real time, but only queued while no relay stream
        // is being received, so the server keeps getting data between reconnects.
        Thread({
            var enc: Mp3Encoder? = null
            try {
                enc = Mp3Encoder(RATE, 2, profile.bitrate)
                val zero = ShortArray(FRAME * 2)
                while (running) {
                    val b = enc.encode(zero, FRAME)
                    if (!relayLive && b.isNotEmpty()) pushOut(b)   // 중계 수신 중이면 중계만 송출
                    try { Thread.sleep(26) } catch (_: InterruptedException) {}
                }
            } catch (e: Throwable) {
            } finally {
                try { enc?.close() } catch (_: Exception) {}
            }
        }, "relay-silence").apply { isDaemon = true; start() }
        // The wait doubles 1→2→4→8 s and returns to 1 s after any attempt that delivered bytes.
        var back = 1000L
        while (running) {
            relayInfo = "원본 방송에 접속 중…"
            relayLive = false
            var got = 0L
            var why = "원본 방송에서 소리를 받지 못했습니다"
            try { got = pump(url); if (got > 0) why = "원본 방송이 끊겼습니다" }
            catch (e: Exception) { if (!running) return; why = e.message ?: e.javaClass.simpleName }
            relayLive = false
            if (!running) return
            if (got > 0) back = 1000L
            relayInfo = "$why · 무음 송출 중, ${back / 1000}초 후 다시 접속"
            var w = back
            // Sleeping in 100 ms steps lets a stop end the wait within about 0.1 s.
            while (w > 0 && running) { try { Thread.sleep(100) } catch (_: InterruptedException) {}; w -= 100 }
            back = minOf(back * 2, 8000L)
        }
    }

    /** 무음이 이어질 때 서버 중계로 전환하고, 중계가 끊기면 1→2→4→8초 간격으로 재접속한다. */
    private fun startFallback(url: String) {
        // Called from the mix thread on every silent frame past the threshold, so repeat calls
        // must do nothing.
        if (fallbackActive) return
        fallbackActive = true
        relayLive = false
        relayTitle = null
        onState(ST_LIVE, "무음이 이어져 서버 중계로 전환")
        // The thread ends once stopFallback clears fallbackActive and closes relaySock, which
        // makes the running pump throw or return.
        Thread({
            var back = 1000L
            while (running && fallbackActive) {
                relayInfo = "원본 방송에 접속 중…"
                var got: Long
                try { got = pump(url) { running && fallbackActive } }
                catch (e: Exception) {
                    if (!running || !fallbackActive) break
                    got = 0L
                }
                // Clearing relayLive lets mixed frames be queued again while reconnecting.
                relayLive = false
                if (!running || !fallbackActive) break
                if (got > 0) back = 1000L
                var w = back
                while (w > 0 && running && fallbackActive) { try { Thread.sleep(100) } catch (_: InterruptedException) {}; w -= 100 }
                back = minOf(back * 2, 8000L)
            }
            relayLive = false
        }, "fallback-relay").apply { isDaemon = true; start() }
    }

    /**
     * Closing relaySock ends the fallback thread's current pump; clearing relayLive right away
     * resumes mixed output without waiting for that thread.
     */
    private fun stopFallback() {
        if (!fallbackActive) return
        fallbackActive = false
        try { relaySock?.close() } catch (_: Exception) {}
        relayLive = false
        onState(ST_LIVE, "방송 중")
    }

    /** 큐가 가득 차면 가장 오래된 항목을 버리고 넣는다. */
    private fun pushOut(b: ByteArray) { if (!q.offer(b)) { q.poll(); q.offer(b) } }

    /** 중계 중인 방송의 ICY StreamTitle. */
    @Volatile var relayTitle: String? = null
        private set

    /**
     * Strict UTF-8 throws on invalid bytes, and the title is then decoded as EUC-KR instead.
     */
    private fun decodeTitle(raw: ByteArray): String {
        val utf = StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
        return try { utf.decode(java.nio.ByteBuffer.wrap(raw)).toString() }
        catch (_: Exception) { String(raw, java.nio.charset.Charset.forName("EUC-KR")) }
    }

    /** LF 까지 한 줄을 읽는다(CR 은 버림, 최대 약 8KB). */
    private fun readLine(i: java.io.InputStream): String? {
        // Returns null only at EOF with nothing read; ISO-8859-1 maps each byte to one char, so
        // header bytes stay intact.
        val sb = java.io.ByteArrayOutputStream()
        while (true) {
            val c = i.read()
            if (c < 0) return if (sb.size() == 0) null else sb.toString("ISO-8859-1")
            if (c == '\n'.code) break
            if (c != '\r'.code) sb.write(c)
            // The limit is checked after writing, so a line holds at most 8193 bytes and the rest
            // is read as the next line.
            if (sb.size() > 8192) break
        }
        return sb.toString("ISO-8859-1")
    }

    // 원본 방송에 접속해 받은 MP3 를 송출 큐로 넘긴다(리다이렉트 최대 4회). 받은 바이트 수를 돌려준다.
    private fun pump(url0: String, keep: () -> Boolean = { running }): Long {
        var url = url0.trim()
        var redirects = 0
        while (true) {
            if (!url.contains("://")) url = "http://$url"
            val u = URI(url)
            val secure = u.scheme.equals("https", ignoreCase = true)
            val host = u.host ?: throw IOException("주소를 확인하세요")
            val port = if (u.port > 0) u.port else if (secure) 443 else 80
            // An empty path becomes "/", and a non-empty query is appended with "?".
            val path = (u.rawPath ?: "").ifEmpty { "/" } + (u.rawQuery?.takeIf { it.isNotEmpty() }?.let { "?$it" } ?: "")
            // stop()/stopFallback() 이 닫을 수 있도록 relaySock 에 등록
            val s = (if (secure) javax.net.ssl.SSLSocketFactory.getDefault().createSocket() else Socket())
            // The handshake checks the certificate against the host name.
            (s as? javax.net.ssl.SSLSocket)?.let { t -> t.sslParameters = t.sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" } }
            // Registered before connect, so a close from another thread also aborts a slow
            // connect.
            relaySock = s
            try {
                s.connect(java.net.InetSocketAddress(host, port), 8000)
                // A read that waits 12 s throws SocketTimeoutException, which the callers treat as
                // a lost stream.
                s.soTimeout = 12000            // 12초 동안 수신이 없으면 예외
                // 접속 중에 중지됐을 수 있다
                if (!keep()) return 0L

                val out = s.getOutputStream()
                // Icy-MetaData: 1 asks the server to insert metadata blocks every icy-metaint
                // audio bytes, which the read loop strips out.
                val req = "GET $path HTTP/1.0\r\nHost: $host:$port\r\nUser-Agent: WinampMPEG/5.0\r\n" +
                          "Icy-MetaData: 1\r\nAccept: */*\r\nConnection: close\r\n\r\n"
                out.write(req.toByteArray())
                out.flush()
                val ins = BufferedInputStream(s.getInputStream(), 16384)

                val status = readLine(ins) ?: throw IOException("원본 방송이 응답하지 않습니다")
                var metaint = 0
                var location: String? = null
                while (true) {
                    val l = readLine(ins) ?: break
                    if (l.isEmpty()) break
                    val key = l.substringBefore(':').trim().lowercase()
                    val value = l.substringAfter(':', "").trim()
                    if (key == "icy-metaint") metaint = value.toIntOrNull() ?: 0
                    if (key == "location") location = value
                }
                // The second token of "HTTP/1.0 302 Found" gives 302, and of "ICY 200 OK" gives
                // 200.
                val code = status.split(' ').getOrNull(1)?.toIntOrNull()
                // Up to four redirects are followed; continue still runs finally, so the old
                // socket is closed first. A fifth 3xx falls through to the status check below and
                // throws.
                if (code != null && code in 300..399 && location != null && redirects < 4) {
                    redirects++
                    url = u.resolve(location).toString()
                    continue
                }
                // Any status line without "200" is an error whose message carries that line.
                if (!status.contains("200")) throw IOException("원본 방송 응답: $status")

                relayInfo = "중계방송 중 ..."
                relayLive = true
                val buf = ByteArray(1024)
                var left = metaint
                var total = 0L
                while (keep()) {
                    // With metadata on, a read never crosses into a metadata block: want is
                    // min(1024, left).
                    val want = if (metaint > 0) minOf(buf.size, left) else buf.size
                    val n = ins.read(buf, 0, want)
                    if (n < 0) break
                    if (n == 0) continue
                    // buf is reused, so each chunk is copied; relayed MP3 bytes go to the queue
                    // without re-encoding.
                    pushOut(buf.copyOf(n))
                    total += n
                    if (metaint > 0) {
                        left -= n
                        if (left == 0) {
                            // ICY 메타데이터: 길이 바이트 × 16 바이트 블록
                            val lenB = ins.read()
                            if (lenB < 0) break
                            if (lenB > 0) {
                                val block = ByteArray(lenB shl 4)
                                var tn = 0
                                while (tn < block.size) {
                                    val x = ins.read(block, tn, block.size - tn)
                                    if (x < 0) break
                                    tn += x
                                }
                                // Metadata blocks are padded with NUL bytes, which are trimmed
                                // before matching.
                                val meta = decodeTitle(block.copyOf(tn)).trimEnd('\u0000')
                                // The lazy match stops at the first "';", and DOT_MATCHES_ALL lets
                                // a title contain line breaks.
                                val title = Regex("StreamTitle='(.*?)';", RegexOption.DOT_MATCHES_ALL).find(meta)?.groupValues?.get(1)
                                if (!title.isNullOrBlank()) relayTitle = title.trim()
                            }
                            left = metaint
                        }
                    }
                }
                // Zero here means the stream ended or stopped before any audio arrived; callers
                // reset their backoff only when this is positive.
                return total    // EOF 또는 중지
            } finally {
                try { s.close() } catch (_: Exception) {}
                // Identity check: relaySock is cleared only if no other pump has registered its
                // own socket since.
                if (relaySock === s) relaySock = null
            }
        }
    }

    /**
     * Status text for the relay, rewritten on each connect attempt and each failure.
     */
    @Volatile var relayInfo: String = ""
        private set

    @Volatile private var relaySock: Socket? = null

    private fun sendLoop() {
        var backoff = 1000L
        while (running) {
            onState(ST_CONNECTING, "접속 중...")
            // The profile is copied with the last known port, so a port the server moved to is
            // used on reconnect.
            val res = ShoutcastClient.openStream(profile.copy(sendPort = port))
            if (!running) {
                // 접속하는 동안 중지됐으면 열린 소켓을 닫고 끝낸다
                if (res is Auth.Ok) { try { res.socket.close() } catch (_: Exception) {} }
                break
            }
            when (res) {
                is Auth.Ok -> {
                    sock = res.socket
                    if (res.port != port) { port = res.port; onPort(res.port) }
                    // Frames queued while disconnected are dropped, so the stream starts from
                    // current audio.
                    q.clear()
                    onState(ST_LIVE, "방송 중")
                    try {
                        val out = res.socket.getOutputStream()
                        while (running) {
                            // A 1 s timeout makes the loop recheck running even when nothing is
                            // queued.
                            q.poll(1, TimeUnit.SECONDS)?.let { out.write(it) }
                        }
                    } catch (e: IOException) {
                    } catch (e: InterruptedException) {
                    }
                    // 사용자가 종료했으면 묵음 꼬리를 보낸 뒤 닫는다
                    if (!running && graceful) sendTail(res.socket)
                    // Cleared before closing, so the mix loop's overflow check stops counting
                    // against this connection.
                    sock = null
                    try { res.socket.close() } catch (_: Exception) {}
                    if (!running) break
                    // After a live connection drops, the retry waits 1 s; false means the engine
                    // was stopped during the wait.
                    if (!backoff(1000, "연결이 끊겼습니다")) return
                    backoff = 1000L
                }
                is Auth.BadPassword -> {
                    // A wrong password ends the engine at once with no retry.
                    fail("비밀번호가 맞지 않습니다. 방송국 설정을 확인하세요.")
                    return
                }
                is Auth.Unreachable -> {
                    if (!backoff(backoff, res.why)) return
                }
                is Auth.NoResponse -> {
                    if (!backoff(backoff, "서버 응답 없음")) return
                }
                is Auth.Unexpected -> {
                    if (!backoff(backoff, "서버 응답: ${res.text}")) return
                }
            }
            // Failed attempts wait 1, 2, 4, 8, then 10 s; after the reset to 1000 in the Ok
            // branch, this doubling leaves 2000 for the next failed attempt.
            backoff = minOf(backoff * 2, 10000L)
        }
    }

    /**
     * 종료 시 인코딩된 묵음 꼬리를 보낸다. 꼬리가 준비될 때까지 최대 1.5초 기다린다.
     */
    private fun sendTail(s: Socket) {
        // Waits in 20 ms steps, up to 1.5 s, for finishMix; if tailReady never comes, tail is
        // still the empty list and nothing is sent.
        var waited = 0
        while (!tailReady && waited < 1500) {
            try { Thread.sleep(20) } catch (_: InterruptedException) {}
            waited += 20
        }
        try {
            val out = s.getOutputStream()
            // The sc-abort thread closes this socket 3 s after stop, so a write still blocked then
            // ends in an exception that is ignored here.
            for (fr in tail) out.write(fr)
            out.flush()
        } catch (e: Exception) {
        }
    }

    /** ms 동안 기다린다. false = 중지됨 */
    private fun backoff(ms: Long, reason: String): Boolean {
        // Waits in 100 ms steps so a stop cuts the delay short; the return value is running at the
        // end of the wait.
        onState(ST_RETRY, "$reason · ${ms / 1000}초 후 재접속")
        var w = ms
        while (w > 0 && running) {
            try { Thread.sleep(100) } catch (_: InterruptedException) {}
            w -= 100
        }
        return running
    }
}
