/*
 * Robolectric tests that drive MainActivity end to end against servers on the loopback address.
 * Source plays the SHOUTcast send port, station() plays an ICY station to relay, and http() serves
 * listener stats and the update check. A typical test calls online(), then launch(), then
 * goLive(), which saves a Profile aimed at the local Source and starts the broadcast. It then
 * polls with idleUntil while background threads move the bytes. Tests that replace the microphone
 * through ShadowAudioRecord clear it again at the end.
 */
package kr.dordator.onaircaster

import android.Manifest
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.time.Duration
import kotlin.math.sin

/**
 * The runner shares one Mp3Encoder class across sandboxes, so the native encoder is loaded once
 * per JVM.
 */
@RunWith(AppTestRunner::class)
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    // 화면마다 도는 파티클 루프가 idle() 을 끝없이 돌리지 않도록 프레임은 시계를 옮길 때만
    @Before fun pauseFrames() = ShadowChoreographer.setPaused(true)

    /**
     * Gives the active network the internet capability through the shadows, so the app's
     * connectivity checks treat it as online.
     */
    private fun online() {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /**
     * setup() takes the activity through create, start and resume.
     */
    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Fails with IllegalStateException after 15 s of real time. Each round moves the main looper
     * 50 ms of virtual time, then sleeps 20 ms so the socket and encoder threads can make
     * progress.
     */
    private fun idleUntil(what: String, cond: () -> Boolean) {
        val end = System.nanoTime() + 15_000_000_000L
        while (!cond()) {
            check(System.nanoTime() < end) { "timed out: $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(20)
        }
    }

    private fun text(a: MainActivity, id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * The toast is found by its view tag, and the result is an empty string when none is showing.
     */
    private fun toast(a: MainActivity) =
        a.findViewById<ViewGroup>(android.R.id.content).findViewWithTag<TextView>("ui_toast")?.text?.toString() ?: ""

    /** SHOUTcast 송출 포트 역할: 비밀번호 줄을 읽고 [reply] 로 답한 뒤 끊길 때까지 받는다. */
    private class Source(reply: String) {
        /**
         * Port 0 picks a free ephemeral port, which goLive passes as sendPort.
         */
        val server = ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))
        val got = ByteArrayOutputStream()
        /**
         * Written by the server thread and read by the test thread.
         */
        @Volatile var closed = false
        init {
            Thread {
                server.accept().use { s ->
                    val ins = s.getInputStream()
                    // Reads the password line byte by byte up to '\n', which is not stored, so a
                    // trailing '\r' stays in the captured bytes.
                    while (true) { val c = ins.read(); if (c < 0 || c == '\n'.code) break; synchronized(got) { got.write(c) } }
                    s.getOutputStream().write("$reply\r\n".toByteArray())
                    val buf = ByteArray(4096)
                    // Keeps everything until end of stream or a read error. closed is set only
                    // after use has closed the socket.
                    while (true) { val n = try { ins.read(buf) } catch (_: Exception) { -1 }; if (n < 0) break; synchronized(got) { got.write(buf, 0, n) } }
                }
                closed = true
            }.apply { isDaemon = true }.start()
        }
        fun bytes() = synchronized(got) { got.toByteArray() }
        /**
         * ISO-8859-1 maps each byte to one char, so character indices in text() are also byte
         * offsets into bytes().
         */
        fun text() = String(bytes(), Charsets.ISO_8859_1)
    }

    /**
     * Calls startBroadcast directly. The broadcast button goes through the licence gate instead,
     * as the gate test shows. port is the profile's listener-stats port, and the stats test passes
     * its HTTP server here.
     */
    private fun goLive(a: MainActivity, src: Source, port: Int = 9) {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val p = Profile(name = "테스트", host = "127.0.0.1", port = port, password = "pw", sendPort = src.server.localPort)
        a.store.save(p); a.store.setCurrent(p.id)
        a.startBroadcast()
    }

    @Test
    fun startsWithOfflineOverlayThatRetryHidesOnceOnline() {
        val a = launch()
        assertEquals("방송 시작", text(a, R.id.btnBroadcast))
        val off = a.findViewById<OfflineView>(R.id.offline)
        assertTrue(off.isShowing)
        online()
        off.findViewById<View>(R.id.retryButton).performClick()
        assertFalse(off.isShowing)
    }

    @Test
    fun overlayIsGoneWhenTheNetworkCameBackWhileAway() {
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        val off = c.get().findViewById<OfflineView>(R.id.offline)
        assertTrue(off.isShowing)
        // The network comes back while the activity is stopped, and resuming alone must hide the
        // overlay.
        c.pause().stop(); online(); c.restart().resume()
        assertFalse(off.isShowing)
    }

    @Test
    fun startButtonGoesThroughTheLicenceGateWhichRefusesHere() {
        online()
        val a = launch()
        a.findViewById<View>(R.id.btnBroadcast).performClick()
        idleUntil("gate toast") { toast(a).startsWith("인증 서버에 연결할 수 없습니다") }
        // A refused gate must leave no engine behind.
        assertNull(a.engine)
    }

    @Test
    fun broadcastSendsPasswordHeadersAndMp3UntilStopped() {
        online()
        val a = launch()
        val src = Source("OK2")
        goLive(a, src)
        idleUntil("mp3 frames") { src.bytes().size > 20000 }
        val t = src.text()
        // The password line comes first, and its '\r' was kept by Source.
        assertTrue(t.startsWith("pw\r"))
        assertTrue(t.contains("icy-br:128\r\n") && t.contains("content-type:audio/mpeg"))
        // The body starts after the blank line that ends the headers. The text index is valid in
        // bytes because of ISO-8859-1.
        val body = src.bytes().drop(t.indexOf("\r\n\r\n") + 4)
        // Looks for an MPEG audio frame header in the first 2000 body bytes. 0xFF plus the top
        // three bits of the next byte form the sync word, and masking with 0xE6 also requires
        // layer bits 01, meaning Layer III, for any version.
        assertTrue((0 until 2000).any { (body[it].toInt() and 0xFF) == 0xFF && (body[it + 1].toInt() and 0xE6) == 0xE2 })
        assertEquals("방송 중", text(a, R.id.txtState))
        a.findViewById<View>(R.id.btnBroadcast).performClick()
        assertFalse(a.live)
        // Stopping must make the engine close the socket, which Source reports through closed.
        idleUntil("stream closed") { src.closed }
    }

    @Test
    fun wrongPasswordEndsInTheErrorState() {
        online()
        val a = launch()
        goLive(a, Source("invalid password"))
        idleUntil("error state") { !a.live }
        assertTrue(text(a, R.id.txtState).startsWith("비밀번호가 맞지 않습니다"))
        assertEquals("방송 시작", text(a, R.id.btnBroadcast))
    }

    @Test
    fun pushToTalkOpensTheMicMeterDucksMusicAndEchoPresetsChangeTheMix() {
        var t = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(b: ShortArray, off: Int, n: Int, blocking: Boolean): Int {
                for (i in 0 until n) b[off + i] = (sin(t++ * 0.0627) * 8000).toInt().toShort()   // 약 440 Hz
                return n
            }
        })
        online()
        val a = launch()
        val src = Source("OK2")
        goLive(a, src)
        val e = a.engine!!
        val ptt = a.findViewById<View>(R.id.btnPtt)
        // A touch down, not a click: the mic stays open only while the button is held.
        ptt.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        val meter = a.findViewById<LevelMeterView>(R.id.micMeter)
        idleUntil("mic open") { e.micLevel > 0.1f && e.mixer.ducking && meter.bands?.any { it > 0.3f } == true }
        ptt.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1f, 1f, 0))
        // Releasing must bring the level back to exactly 0.
        idleUntil("mic closed") { e.micLevel == 0f }

        // 에코 '강' 이 방송 중인 믹서에 바로 들어가고, 같은 입력에서 '끔' 과 다른 소리를 낸다
        a.findViewById<View>(R.id.btnFx3).performClick()
        assertEquals(0.60f, e.mixer.fx.echoMix, 1e-6f)
        val tone = ShortArray(1152) { (sin(it * 0.0627) * 8000).toInt().toShort() }
        // Renders 40 blocks of the same tone through separate Mixers with presets 0 and 3 and
        // keeps the last output of each, so only the preset differs between the two results.
        val mixes = listOf(0, 3).map { level ->
            Mixer().run { fx.preset(level); val out = ShortArray(2304); repeat(40) { process(tone, ShortArray(2304), true, false, 1f, out) }; out }
        }
        assertFalse(mixes[0].contentEquals(mixes[1]))
        a.stopBroadcast()
        ShadowAudioRecord.clearSource()
    }

    /** 중계할 방송국: ICY 200 OK, metaint 1000, 블록마다 StreamTitle. */
    private fun station(): ServerSocket {
        val station = ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))
        Thread {
            while (true) station.accept().use { s ->
                val r = s.getInputStream().bufferedReader()
                while (r.readLine()?.isNotEmpty() == true) {}
                val o = s.getOutputStream()
                o.write("ICY 200 OK\r\nicy-metaint:1000\r\n\r\n".toByteArray())
                // copyOf(48) zero-pads the UTF-8 title to exactly the 48 bytes announced by the
                // length byte.
                val meta = "StreamTitle='테스트 곡';".toByteArray().copyOf(48)
                // A write error means the client went away, and the loop goes back to accept.
                try { repeat(500) { o.write(ByteArray(1000) { 0x55 }); o.write(3); o.write(meta); o.flush(); Thread.sleep(20) } } catch (_: Exception) {}
            }
        }.apply { isDaemon = true }.start()
        return station
    }

    @Test
    fun relayModeForwardsTheStationAndShowsItsTitle() {
        val station = station()
        online()
        val a = launch()
        a.findViewById<View>(R.id.rbRelay).performClick()
        a.findViewById<EditText>(R.id.editRelayUrl).setText("http://127.0.0.1:${station.localPort}/")
        val src = Source("OK2")
        goLive(a, src)
        idleUntil("relayed title") { text(a, R.id.txtRelay).contains("테스트 곡") }
        // At least 3000 bytes of 0x55 means at least three station blocks' worth of audio reached
        // the send socket.
        idleUntil("relayed bytes") { src.bytes().count { it == 0x55.toByte() } >= 3000 }
        // Push-to-talk is disabled while relaying.
        assertFalse(a.findViewById<View>(R.id.btnPtt).isEnabled)
        a.stopBroadcast()
    }

    @Test
    fun silenceFallsBackToTheRelayAndSoundComesBack() {
        val station = station()
        var loud = false
        var t = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(b: ShortArray, off: Int, n: Int, blocking: Boolean): Int {
                // Starts silent, so the fallback timer can run out.
                for (i in 0 until n) b[off + i] = if (loud) (sin(t++ * 0.0627) * 8000).toInt().toShort() else 0
                return n
            }
        })
        online()
        val a = launch()
        a.findViewById<EditText>(R.id.editRelayUrl).setText("http://127.0.0.1:${station.localPort}/")
        a.findViewById<android.widget.Switch>(R.id.swFallback).isChecked = true
        repeat(2) { a.findViewById<View>(R.id.btnFallbackSec).performClick() }   // 30 → 60 → 15초
        assertEquals("15초", text(a, R.id.btnFallbackSec))
        val src = Source("OK2")
        goLive(a, src)
        val e = a.engine!!
        // With a silent mic and a 15 s limit, the engine must switch to the relay and show the
        // station's title.
        idleUntil("fallback") { e.fallbackActive && text(a, R.id.txtRelay).contains("테스트 곡") }
        idleUntil("relayed bytes") { src.bytes().count { it == 0x55.toByte() } >= 3000 }
        loud = true
        a.findViewById<View>(R.id.tgLock).performClick()
        idleUntil("back from fallback") { !e.fallbackActive }
        a.stopBroadcast()
        ShadowAudioRecord.clearSource()
    }

    /** [path] 에 [body] 로 답하는 이 기계의 HTTP 서버. */
    private fun http(path: String, body: String) = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext(path) { x -> val b = body.toByteArray(); x.sendResponseHeaders(200, b.size.toLong()); x.responseBody.use { it.write(b) } }
        start()
    }

    @Test
    fun listenerCountsShowWhileLive() {
        // The fields expected in the display are the first, third and fifth: 12 listeners, peak
        // 40, unique 25.
        val http = http("/7.html", "<html><body>12,1,40,100,25,128,x</body></html>")
        online()
        val a = launch()
        goLive(a, Source("OK2"), http.address.port)
        idleUntil("listeners") { text(a, R.id.txtListeners).contains("12명") }
        assertTrue(text(a, R.id.txtListeners).contains("최고 40") && text(a, R.id.txtListeners).contains("고유 25"))
        a.stopBroadcast()
        http.stop(0)
    }

    @Test
    fun themeChoiceIsStoredAndAppliedOnRecreate() {
        val a = launch()
        a.findViewById<View>(R.id.btnTheme).performClick()
        val list = (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView
        // Clicks the second entry, index 1, in the theme dialog's list.
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, app.getSharedPreferences("ui", Context.MODE_PRIVATE).getInt(Themes.PREF, 0))
        // A new activity must read the stored choice and apply its accent colour.
        val b = launch()
        assertEquals(0xFF29B6F6.toInt(), Ui.themeColor(b, R.attr.appAccent))
    }

    @Test
    fun helpButtonOpensTheHelpDialog() {
        val a = launch()
        a.findViewById<View>(R.id.btnHelp).performClick()
        val root = ShadowDialog.getLatestDialog().window!!.decorView
        assertTrue(texts(root).contains("💡 사용 방법"))
    }

    /**
     * Collects the text of every TextView under v, depth first.
     */
    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else listOfNotNull((v as? TextView)?.text?.toString())

    @Test
    fun updateCheckShowsANewerVersion() {
        val http = http("/", "5|0|버그 수정")
        // updates.example 을 이 기계의 서버로 돌린다 (URL 상수는 그대로)
        val plain = URL("http://127.0.0.1/"); val secure = URL("https://127.0.0.1/")
        // The factory can be installed only once per JVM. Returning null for every protocol other
        // than https leaves those protocols on their default handlers.
        URL.setURLStreamHandlerFactory { p ->
            if (p != "https") null else object : URLStreamHandler() {
                override fun openConnection(u: URL): URLConnection =
                    if (u.host == "updates.example") URL(plain, "http://127.0.0.1:${http.address.port}${u.file}").openConnection()
                    else URL(secure, u.toString()).openConnection()
            }
        }
        // Clears the private checked flag on the UpdateCheck object by reflection, so the launch
        // below performs the check again.
        UpdateCheck::class.java.getDeclaredField("checked").apply { isAccessible = true }.setBoolean(UpdateCheck, false)
        launch()
        // Uses an empty View while no dialog exists, so polling does not fail before the dialog
        // appears.
        idleUntil("update dialog") { texts(ShadowDialog.getLatestDialog()?.window?.decorView ?: View(app)).contains("버그 수정") }
        http.stop(0)
    }
}
