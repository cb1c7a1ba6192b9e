/*
 * Drives MainActivity under Robolectric to check how announcement lines ("ments") are edited,
 * synthesized, queued into the broadcast mixer and dropped from the store once aired. It also
 * covers recorded-clip import, renaming and deletion, and an import guard for endless URLs. The
 * speech engine is played by hand: ttsReady fires the init callback, and speak answers one
 * synthesis request with a short WAV, so speak calls must follow the order in which lines were
 * saved. goLive starts a loopback socket that takes the password line, replies OK2 and swallows
 * the stream, which lets startBroadcast go live. A fake microphone paces reads at real time and
 * blocks while hold is set, which freezes the mix thread so pending counts can be read.
 */
package kr.dordator.onaircaster

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.Calendar
import java.util.SimpleTimeZone
import java.util.TimeZone
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@RunWith(AppTestRunner::class)
class MentTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var a: MainActivity
    private var server: ServerSocket? = null
    private val tz = TimeZone.getDefault()
    /**
     * Volatile because the microphone-reading thread polls it while the test thread sets it; end()
     * clears it so a blocked reader is released.
     */
    @Volatile private var hold = false   // true 이면 마이크 읽기(곧 믹스 스레드)가 멈춘다

    @Before fun pauseFrames() {
        // With frames paused, the UI only advances when the test idles the main looper.
        ShadowChoreographer.setPaused(true)
        // 마이크를 실제 시간 속도로 읽게 해서 믹서가 멘트를 곧바로 다 써 버리지 않게
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Sleeps n/44100 seconds before reporting all n frames as read, so 4410 frames take
            // 100 ms; the buffer contents are left untouched.
            override fun readInShortArray(b: ShortArray, off: Int, n: Int, blocking: Boolean): Int {
                while (hold) Thread.sleep(5)
                Thread.sleep(n * 1000L / 44100); return n
            }
        })
        // The decoder copies each input buffer to output unchanged, so an "audio/raw" track
        // decodes to exactly the bytes handed to ShadowMediaExtractor.
        ShadowMediaCodec.addDecoder("audio/raw", ShadowMediaCodec.CodecConfig(4096, 4096) { i, o -> o.put(i) })
    }

    /**
     * hold is cleared before stopBroadcast so a blocked reader can return, and the default time
     * zone is restored because setClock replaces it process-wide.
     */
    @After fun end() { hold = false; if (::a.isInitialized) a.stopBroadcast(); server?.close(); TimeZone.setDefault(tz) }

    /**
     * Moves the main looper clock forward by ms (default 50) and runs every task that falls due in
     * that span.
     */
    private fun idle(ms: Long = 50) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun waitFor(what: String, cond: () -> Boolean) {
        // Up to 400 rounds of 50 ms looper time plus 20 ms real sleep, about 8 s of real time,
        // before failing with the given label.
        repeat(400) { if (cond()) return; idle(); Thread.sleep(20) }
        fail("기다리다 끝남: $what")
    }
    /**
     * Depth-first list of the view and all its descendants, root first.
     */
    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun field(d: AlertDialog) = views(d.window!!.decorView).filterIsInstance<EditText>().first()
    /**
     * Picks the first non-editable TextView whose text starts with s, and throws if there is none.
     */
    private fun view(d: AlertDialog, s: String) = views(d.window!!.decorView).filterIsInstance<TextView>().first { it !is EditText && it.text.startsWith(s) }
    /**
     * Reads the in-app toast view tagged "ui_toast"; when it is missing, the safe call gives null
     * and toString turns that into "null".
     */
    private fun toast() = a.findViewById<ViewGroup>(android.R.id.content).findViewWithTag<TextView>("ui_toast")?.text.toString()
    /**
     * Answers the activity's latest startActivityForResult with RESULT_OK and the given data, as
     * if the user had picked something.
     */
    private fun pick(result: Intent) {
        val sa = shadowOf(a)
        sa.receiveResult(sa.nextStartedActivityForResult.intent, Activity.RESULT_OK, result); idle()
    }
    /**
     * n mono 16-bit little-endian samples of a sine at amplitude 8000, advancing 0.06 rad per
     * sample, for 2n bytes in all.
     */
    private fun tone(n: Int) = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN)
        .apply { for (i in 0 until n) putShort((8000 * Math.sin(i * 0.06)).toInt().toShort()) }.array()
    /**
     * Canonical 44-byte header for mono 16-bit PCM: RIFF size 36 + data, a 16-byte fmt chunk,
     * format 1, one channel, byte rate rate×2, block align 2. For example, wav(22050, tone(4410))
     * is 0.2 s of sound.
     */
    private fun wav(rate: Int, pcm: ByteArray) = ByteBuffer.allocate(44 + pcm.size).order(ByteOrder.LITTLE_ENDIAN).apply {
        put("RIFF".toByteArray()); putInt(36 + pcm.size); put("WAVEfmt ".toByteArray()); putInt(16)
        putShort(1); putShort(1); putInt(rate); putInt(rate * 2); putShort(2); putShort(16)
        put("data".toByteArray()); putInt(pcm.size); put(pcm)
    }.array()

    /** 멘트 입력창에 글을 적고 저장. */
    private fun saveLines(text: String) {
        a.findViewById<View>(R.id.btnMentEdit).performClick()
        val d = dialog(); field(d).setText(text); d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
    }

    // 음성 엔진 노릇: 초기화 성공을 알리고, 합성 요청마다 작은 WAV 를 써 준 뒤 onDone
    private val tts get() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
    private fun ttsReady() { tts.onInitListener.onInit(TextToSpeech.SUCCESS); idle() }
    private fun speak(text: String) {
        assertEquals(text, tts.lastSynthesizeToFileText)
        tts.lastSynthesizeToFile.writeBytes(wav(22050, tone(4410)))
        tts.utteranceProgressListener.onDone("ment"); idle()
    }

    /** 시계(기본 시간대)를 지금이 hh:mm:05 가 되게 맞추고 그 분(시×60+분)을 돌려준다. */
    private fun setClock(): Int {
        // The zone offset is 5000 − (now mod 60000) ms, so local seconds read 05. For example, if
        // now mod 60000 is 42000, the offset is −37000 and 42 − 37 = 5 s.
        TimeZone.setDefault(SimpleTimeZone((5000 - System.currentTimeMillis() % 60000).toInt(), "T"))
        val c = Calendar.getInstance(); return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)
    }
    /**
     * Formats minutes of the day as H:MM and wraps past midnight: 61 → "1:01", 1440 → "0:00".
     */
    private fun hm(x: Int) = "%d:%02d".format(x % 1440 / 60, x % 60)

    /** 인증 문을 통과한 뒤처럼 방송 시작 (서버 노릇은 이 테스트의 소켓). */
    private fun goLive() {
        // The microphone permission must be granted before startBroadcast can open recording.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Uses an ephemeral loopback port and stores the socket in server so end() closes it.
        val s = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")).also { server = it }
        Thread {
            try { s.accept().use { c ->
                val inp = c.getInputStream()
                // Consumes the password line byte by byte up to the newline, then answers OK2 and
                // discards everything else until the connection closes.
                while (inp.read().let { it >= 0 && it != '\n'.code }) {}
                c.getOutputStream().write("OK2\r\n".toByteArray()); inp.copyTo(OutputStream.nullOutputStream())
            } } catch (_: Exception) {}
        }.start()
        // port 9 is a dummy; the connection goes to sendPort, just as the client tests show that a
        // nonzero sendPort is dialled directly.
        val p = Profile(name = "t", host = "127.0.0.1", port = 9, password = "pw", sendPort = s.localPort)
        a.store.save(p); a.store.setCurrent(p.id)
        a.startBroadcast()
        // live must already be true when startBroadcast returns.
        assertTrue(a.live)
    }

    @Test fun linesPlayAtTrackStartNearItsEndAndAtTheirMinute() {
        val song = "http://t/1.mp3"   // 3초짜리 곡
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(song),
            MediaFormat.createAudioFormat("audio/raw", 44100, 2).apply { setLong(MediaFormat.KEY_DURATION, 3_000_000L) }, tone(3 * 44100 * 2))
        a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.player.addUrls(listOf(song to "one")); a.player.repeat = MusicPlayer.REPEAT_OFF

        // 파일에서 불러오면 이미 적힌 줄은 건너뛴다
        a.findViewById<View>(R.id.btnMentEdit).performClick()
        val d = dialog(); val ed = field(d)
        ed.setText("hello#1")
        // The file repeats the typed line and adds one new line, so the import should append only
        // "bye#1끝".
        val f = File(app.cacheDir, "ments.txt").apply { writeText("hello#1\nbye#1끝\n") }
        view(d, "파일에서").performClick()
        pick(Intent().setData(Uri.fromFile(f)))
        assertEquals("hello#1\nbye#1끝", ed.text.toString())
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        // Each speak checks that the pending synthesis request is for that text before completing
        // it, so hello and bye are handled in save order.
        ttsReady(); speak("hello"); speak("bye")

        goLive()
        val mixer = a.engine!!.mixer
        // A line leaves mentStore.raw once it is queued to the mixer; the start line queues as the
        // track begins, leaving one pending.
        waitFor("곡 시작 멘트") { "hello" !in a.mentStore.raw }
        assertEquals(1, mixer.pendingMents())
        assertEquals("bye#1끝", a.mentStore.raw)
        // 끝 멘트: 3초 곡 − (0초 멘트 + 1초) = 2초에
        waitFor("곡 끝 멘트") { a.mentStore.raw.isEmpty() }
        assertEquals(1, mixer.pendingMents())
        // The end line queued at 2 s, which shows the 1 s margin before the 3 s end.
        assertEquals(2, a.player.positionSec)

        // 시계를 hh:mm:05 로 맞추면 그 분의 줄만 나간다 (방송 중 저장도 바로 준비)
        val m = setClock()
        // One line for the current minute and one for the next minute.
        saveLines("now#${hm(m)}\nlater#${hm(m + 1)}")
        assertEquals("now#${hm(m)}\nlater#${hm(m + 1)}", a.mentStore.raw)   // 준비 전에는 남는다
        speak("now"); speak("later")
        waitFor("시각 멘트") { "now" !in a.mentStore.raw }
        // The clock sits at :05, so the next minute is about 55 s away; 500 ms more must not air
        // the later line.
        idle(500)
        assertEquals("later#${hm(m + 1)}", a.mentStore.raw)
    }

    @Test fun savingTheEditorKeepsAiredLinesOutAndStartLinesWaitForTheTrackStart() {
        val song = "http://t/8.mp3"   // 8초짜리 곡
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(song),
            MediaFormat.createAudioFormat("audio/raw", 44100, 2).apply { setLong(MediaFormat.KEY_DURATION, 8_000_000L) }, tone(8 * 44100 * 2))
        a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.player.addUrls(listOf(song to "eight"))
        // "중간" marks the middle line; with an 8 s track, it is due at 4 s.
        saveLines("hi#1\nmid#1중간"); ttsReady(); speak("hi"); speak("mid")
        a.findViewById<View>(R.id.btnMentEdit).performClick()
        val open = dialog()   // 방송 전에 열어 둔 멘트 입력창
        goLive()
        waitFor("중간 멘트") { a.mentStore.raw.isEmpty() }
        hold = true; Thread.sleep(100)   // 믹서와 곡 위치(4초 넘음)를 세워 둔다
        // Snapshot of the queue while the mixer is frozen, for comparison after the saves.
        val queued = a.engine!!.mixer.pendingMents()
        // Saving an editor opened before broadcast must not bring back lines that have already
        // aired, so raw stays empty.
        open.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle(300)
        assertEquals("", a.mentStore.raw)
        // 곡 중간에 저장한 시작 멘트는 나가지 않는다
        saveLines("late#1"); speak("late"); idle(300)
        assertEquals("late#1", a.mentStore.raw)
        // An unchanged queue shows that the start line saved mid-track was not queued.
        assertEquals(queued, a.engine!!.mixer.pendingMents())
    }

    @Test fun addressImportGivesUpOnAnEndlessBody() {
        val s = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")).also { server = it }
        Thread {   // 생방송 주소처럼 끝없이 이어지는 본문
            try { s.accept().use { c -> c.getOutputStream().run {
                // The server sends a bare 200 header and then 64 KiB zero chunks until the socket
                // is closed in end().
                write("HTTP/1.0 200 OK\r\n\r\n".toByteArray()); while (!s.isClosed) { write(ByteArray(65536)); Thread.sleep(1) }
            } } } catch (_: Exception) {}
        }.start()
        // Runs on its own thread so get's 10 s timeout bounds the wait; readUrl must give up and
        // return null within that time.
        val got = Executors.newSingleThreadExecutor().submit<String?> { MentImport.readUrl("http://127.0.0.1:${s.localPort}/live") }
        assertNull(got.get(10, TimeUnit.SECONDS))
    }

    @Test fun recordedMentsImportPlayOnAirRenameAndDeleteAll() {
        DataSource.setFileDescriptorTransform { _, _ -> "rec" }   // 어느 파일이든 이 1.5초 소리로 풀린다
        // 66150 mono samples at 44100 Hz are 1.5 s.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("rec"), MediaFormat.createAudioFormat("audio/raw", 44100, 1), tone(66150))
        a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val files = listOf("인사.wav", "끝인사.wav").map { Uri.fromFile(File(app.cacheDir, it).apply { writeBytes(wav(44100, tone(66150))) }) }

        a.findViewById<View>(R.id.btnRecorded).performClick()
        val d = dialog()
        view(d, "파일 불러오기").performClick()
        pick(Intent().apply { clipData = ClipData.newRawUri("", files[0]).apply { addItem(ClipData.Item(files[1])) } })
        // Conversion runs off the main thread and reports through the toast.
        waitFor("변환") { toast() == "2개를 추가했습니다" }
        assertEquals(listOf("끝인사", "인사"), a.recorded.names())
        assertEquals("인사 (2초)", view(d, "인사 (").text.toString())   // 1.5초 + 앞뒤 0.25초

        view(d, "인사 (").performClick()
        // Before going live, tapping a clip only shows a notice.
        assertTrue(toast().contains("방송 중에만"))
        goLive()
        val mixer = a.engine!!.mixer
        hold = true   // 대기열을 세는 동안 믹서를 세워 둔다
        // While live, a tap queues the clip; hold keeps the mixer from taking it, so the count is
        // 1.
        view(d, "인사 (").performClick()
        assertEquals(1, mixer.pendingMents())
        // 녹음 이름을 적은 줄은 합성하지 않고 그 녹음이 나간다 (앞의 것 뒤에 대기)
        saveLines("인사#${hm(setClock())}"); ttsReady()
        assertNull(tts.lastSynthesizeToFileText)
        assertEquals("", a.mentStore.raw)
        assertEquals(2, mixer.pendingMents())
        hold = false

        // 이름 바꾸기: 겹치는 이름·빈 이름은 그대로 두고 알린다
        fun rename(to: String) {
            // A long press opens the rename dialog for that clip.
            view(d, "인사 (").performLongClick()
            val r = dialog(); field(r).setText(to); r.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        }
        rename("끝인사"); assertTrue(toast().contains("그대로"))
        rename(" "); assertTrue(toast().contains("그대로"))
        assertEquals(listOf("끝인사", "인사"), a.recorded.names())
        rename("환영")
        assertEquals(listOf("끝인사", "환영"), a.recorded.names())

        // 모두 삭제: 3초 안에 두 번 눌러야 지워진다
        val all = view(d, "모두 삭제")
        // The first tap arms deletion; 3.5 s of looper time passes the 3 s window, so the next tap
        // only arms again and the third tap within the window deletes.
        all.performClick(); idle(3500)
        all.performClick()
        assertEquals(2, a.recorded.names().size)
        all.performClick()
        assertTrue(a.recorded.names().isEmpty())
    }
}
