/*
 * Drives MainActivity's music player under Robolectric. Every opened file descriptor maps to a
 * fake 48 kHz mono sine track, and the tests pull PCM straight from player.read to check
 * conversion to 44.1 kHz stereo, fade-in, pausing and stop-after-current ending a broadcast.
 * Playlist tests work through the playlist dialog, its search box, its list and Ui.choose pickers.
 * Folder import reads from a small in-test documents provider. waitFor advances the looper clock,
 * because work posted from worker threads only runs when that clock moves.
 */
package kr.dordator.onaircaster

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.media.MediaFormat
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.net.InetAddress
import java.time.Duration
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(AppTestRunner::class)
class MusicTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var a: MainActivity

    @Before fun pauseFrames() = ShadowChoreographer.setPaused(true)
    /**
     * The player is released after stopBroadcast so each test leaves no playback running.
     */
    @After fun end() { if (::a.isInitialized) { a.stopBroadcast(); a.player.release() } }

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { a = it }
    /**
     * Runs only tasks already due, without moving the clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // 작업 스레드가 runOnUiThread 로 올린 일은 시계를 옮겨야 돈다
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); if (cond()) return; Thread.sleep(20) }
        // The failure message dumps player and UI state to help diagnose the timeout.
        throw AssertionError("timed out: $what; playing=${a.player.playing} live=${a.live} size=${a.player.size} err=${a.player.error} play=${text(R.id.btnMusicPlay)} toast=${toast()} stopAfter=${a.player.stopAfterCurrent}")
    }
    private fun click(id: Int) { a.findViewById<View>(id).performClick(); idle() }
    private fun text(id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun toast() = a.findViewById<ViewGroup>(android.R.id.content).findViewWithTag<TextView>("ui_toast")?.text?.toString()
    private fun latest() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    /**
     * First view of type T in the dialog that satisfies ok.
     */
    private inline fun <reified T : View> find(d: AlertDialog, ok: (T) -> Boolean = { true }) = views(d.window!!.decorView).filterIsInstance<T>().first(ok)
    /** Ui.choose 목록에서 label 을 고른다. */
    private fun pick(label: String) {
        val lv = latest().listView
        // Index of the adapter item equal to label; throws if there is none.
        val k = (0 until lv.adapter.count).first { lv.adapter.getItem(it) == label }
        lv.performItemClick(null, k, k.toLong()); idle()
    }
    private fun choices() = latest().listView.adapter.let { ad -> (0 until ad.count).map { ad.getItem(it) } }

    /** 48kHz 모노 16비트 PCM 사인파를 내는 곡 — 모든 fd 를 "song" 으로 맞춘다. */
    private fun track(sec: Int): Uri {
        val n = 48000 * sec
        // Native byte order, because the raw decoder hands the bytes through unchanged.
        val pcm = ByteBuffer.allocate(n * 2).order(ByteOrder.nativeOrder())
        for (i in 0 until n) pcm.putShort((12000 * Math.sin(i * 2 * Math.PI * 440 / 48000)).toInt().toShort())
        val fmt = MediaFormat.createAudioFormat("audio/raw", 48000, 1).apply { setLong(MediaFormat.KEY_DURATION, sec * 1_000_000L) }
        // Any file the player opens resolves to the "song" source, so the Uri's file contents do
        // not matter.
        DataSource.setFileDescriptorTransform { _, _ -> "song" }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("song"), fmt, pcm.array())
        ShadowMediaCodec.addDecoder("audio/raw", ShadowMediaCodec.CodecConfig(4096, 4096) { i, o -> o.put(i) })
        // The 16 bytes only make the file exist so it can be opened.
        return Uri.fromFile(File(app.cacheDir, "song.wav").apply { writeBytes(ByteArray(16)) })
    }
    private fun addThroughCard(u: Uri) {
        click(R.id.btnMusicAdd)
        val req = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(u)); idle()
    }
    /** 재생 중인 플레이어에서 frames 프레임(또는 곡 끝까지)을 읽는다. */
    private fun readAll(frames: Int): ShortArray {
        val out = ShortArray(frames * 2); var got = 0; val buf = ShortArray(2048)
        val end = System.currentTimeMillis() + 10_000
        while (got < frames && System.currentTimeMillis() < end) {
            val n = minOf(a.player.read(buf, 1024), frames - got)
            if (n > 0) { System.arraycopy(buf, 0, out, got * 2, n * 2); got += n }
            else if (!a.player.playing) break else Thread.sleep(5)
        }
        return out.copyOf(got * 2)
    }
    /**
     * Mean absolute left-channel sample over frames [from, to).
     */
    private fun loud(s: ShortArray, from: Int, to: Int) = (from until to).sumOf { Math.abs(s[it * 2].toInt()).toLong() } / (to - from)

    @Test fun pickedTrackPlaysAs441StereoAndShowsTitle() {
        launch(); addThroughCard(track(1))
        assertEquals("song", text(R.id.txtMusicTitle))
        click(R.id.btnRepeat); click(R.id.btnRepeat)   // 전체 → 한곡 → 안함: 한 번만 재생
        assertEquals("반복: 안함", text(R.id.btnRepeat))
        click(R.id.btnMusicPlay)
        val pcm = readAll(100_000)
        // 1 s at 48 kHz should come out near 44100 frames, within 300.
        assertTrue("frames ${pcm.size / 2}", Math.abs(pcm.size / 2 - 44100) < 300)   // 48kHz 1초 → 44.1kHz
        // Both channels are equal because the mono source is copied to left and right.
        assertTrue((0 until pcm.size / 2).all { pcm[it * 2] == pcm[it * 2 + 1] })
        assertTrue(loud(pcm, 0, pcm.size / 2) > 5000)
        waitFor("stopped") { !a.player.playing && text(R.id.btnMusicPlay) == "▶" }
    }

    @Test fun fadeModeStartsQuieterThanTheMiddle() {
        launch(); addThroughCard(track(5))
        click(R.id.btnFade); click(R.id.btnFadeSec); click(R.id.btnFadeSec)   // 페이드, 3 → 5 → 2초
        assertEquals("곡 전환: 페이드", text(R.id.btnFade)); assertEquals("2초", text(R.id.btnFadeSec))
        click(R.id.btnMusicPlay)
        val pcm = readAll(128_000)
        // Compares the first 0.1 s with frames 97000–123000 (about 2.2–2.8 s), which lies after
        // the 2 s fade; the middle must be more than 5 times as loud.
        val first = loud(pcm, 0, 4410); val middle = loud(pcm, 97_000, 123_000)
        assertTrue("first $first middle $middle", middle > 5000 && first * 5 < middle)
    }

    @Test fun stopAfterCurrentEndsTheBroadcast() {
        launch(); addThroughCard(track(1))
        // A one-shot loopback server like MentTest.goLive; it runs on a daemon thread and is
        // closed in finally.
        val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        Thread {
            try { server.accept().use { s ->
                val ins = s.getInputStream()
                while (ins.read().let { it >= 0 && it != '\n'.code }) {}
                s.getOutputStream().apply { write("OK2\r\n".toByteArray()); flush() }
                val b = ByteArray(4096); while (ins.read(b) >= 0) {}
            } } catch (_: Exception) {}
        }.apply { isDaemon = true }.start()
        try {
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
            val p = Profile(name = "t", host = "127.0.0.1", port = 9, password = "pw", sendPort = server.localPort)
            a.store.save(p); a.store.setCurrent(p.id)
            click(R.id.tgStopAfter)
            assertTrue(a.player.stopAfterCurrent)
            a.startBroadcast()
            assertTrue(a.live)
            // With a 1 s track and stop-after set, the broadcast should end by itself.
            waitFor("broadcast stopped") { !a.live }
            assertFalse(a.player.playing)
            idle(); assertEquals("현재 곡이 끝나면 방송 종료", text(R.id.tgStopAfter))
        } finally { server.close() }
    }

    @Test fun urlListFileAddsNewTracksWithTitles() {
        launch()
        val f = File(app.cacheDir, "list.txt")
        // The file holds a comment line, a URL with a title after "|", a percent-encoded URL whose
        // title comes from the decoded file name, and a duplicate of the first URL, which must be
        // skipped.
        f.writeText("# 내 목록\nhttp://h/m/a.mp3|가수 - 노래\nhttps://h/m/%EB%82%B4%EB%85%B8%EB%9E%98.mp3\nhttp://h/m/a.mp3|중복\n")
        click(R.id.btnPlaylist)
        val list = latest()
        find<TextView>(list) { it.text.toString() == "곡 추가" }.performClick(); idle()
        pick("목록 파일에서 불러오기 (폰)")
        val req = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        waitFor("added") { a.player.size == 2 }
        assertEquals(listOf("가수 - 노래", "내노래"), a.player.titles())
        waitFor("toast") { toast() == "2곡을 추가했습니다 (이미 있는 1곡은 건너뜀)" }
        assertEquals("전체 2곡", find<TextView>(list) { it.text.startsWith("전체") }.text.toString())
    }

    @Test fun searchScopesNextToMatchesAndIsKept() {
        launch()
        // Titles 0 "a b 1", 3 "c 4" and 4 "b a 5" match "a b ; c", so the count is 3 and Next from
        // 0 visits 3, 4 and then wraps to 0.
        a.player.addUrls(listOf("a b 1", "a 2", "b 3", "c 4", "b a 5").mapIndexed { i, t -> "http://h/t$i.mp3" to t })
        click(R.id.btnPlaylist)
        find<EditText>(latest()).setText("a b ; c"); idle()
        assertEquals("검색 3곡 / 전체 5곡", find<TextView>(latest()) { it.text.startsWith("검색 ") }.text.toString())
        latest().dismiss()
        a.player.select(0)
        val seen = (1..3).map { click(R.id.btnMusicNext); a.player.index }
        assertEquals(listOf(3, 4, 0), seen)
        click(R.id.btnPlaylist)
        // The search text is still there when the dialog reopens.
        assertEquals("a b ; c", find<EditText>(latest()).text.toString())
    }

    @Test fun moveAndRemoveKeepThePlayingTrack() {
        launch()
        a.player.add(listOf(track(5)))
        a.player.addUrls(listOf("x1", "x2", "x3").map { "http://h/$it.mp3" to it })
        click(R.id.btnMusicPlay)
        assertTrue(a.player.playing)
        click(R.id.btnPlaylist)
        val dlg = latest()
        val lv = find<ListView>(dlg)
        // A long press on a row opens the action chooser for it.
        fun hold(row: Int) { lv.onItemLongClickListener.onItemLongClick(lv, null, row, 0); idle() }
        hold(1); pick("위로")
        assertEquals(listOf("x1", "song", "x2", "x3"), a.player.titles())
        // Moving rows keeps the playing track current.
        assertEquals("song", a.player.current?.title)
        find<EditText>(dlg).setText("x3"); idle()
        hold(0); assertEquals(listOf("삭제"), choices()); pick("삭제")   // 검색 중: 순서 이동 없음, 줄 0 = 4번 곡
        assertEquals(listOf("x1", "song", "x2"), a.player.titles())
        // The index follows the playing track after an earlier row is removed.
        assertEquals(1, a.player.index)
        find<EditText>(dlg).setText(""); idle()
        // Deleting the playing track's row is refused with a toast.
        hold(1); pick("삭제")
        assertEquals(3, a.player.size)
        assertEquals("재생 중인 곡은 지울 수 없습니다", toast())
    }

    @Test fun pausingNearTheEndKeepsTheTrackUntilResumed() {
        launch(); a.player.repeat = MusicPlayer.REPEAT_OFF
        // The second file is only a placeholder for the next track.
        a.player.add(listOf(track(2), Uri.fromFile(File(app.cacheDir, "next.wav").apply { writeBytes(ByteArray(16)) })))
        click(R.id.btnMusicPlay); readAll(44100)
        // Pauses after 1 s has been read from the 2 s track.
        click(R.id.btnMusicPlay)   // 1초에서 멈춤 — 나머지 1초는 링버퍼에 남아 있다
        Thread.sleep(300); idle()
        assertEquals(0, a.player.index); assertEquals(1, a.player.positionSec); assertEquals("song", text(R.id.txtMusicTitle))
        click(R.id.btnMusicPlay); readAll(50_000)   // 남은 1초가 나간 뒤에 다음 곡
        waitFor("next track") { a.player.index == 1 }
    }

    @Test fun purgeDropsOnlyFilesThatCannotBeOpened() {
        launch()
        val files = listOf("keep.mp3", "gone.mp3").map { File(app.cacheDir, it).apply { writeBytes(ByteArray(16)) } }
        // gone.mp3 is deleted after it is added, so it is the only entry that cannot be opened.
        a.player.add(files.map { Uri.fromFile(it) }); files[1].delete()
        click(R.id.btnPlaylist)
        find<TextView>(latest()) { it.text.toString() == "열 수 없는 곡 정리" }.performClick()
        waitFor("purged") { toast() == "열 수 없는 곡 1곡을 목록에서 지웠습니다" }
        assertEquals(listOf("keep"), a.player.titles())
    }

    /** 문서 제공자 노릇: 폴더 root 에 곡·글·하위 폴더 sub, sub 에 곡 하나. */
    class Folders : ContentProvider() {
        /**
         * Rows hold id, display name and MIME type; addRow fills them by position, so they line up
         * only with a three-column projection in that order.
         */
        private val kids = mapOf("root" to listOf(arrayOf("a", "하나.mp3", "audio/mpeg"), arrayOf("t", "메모.txt", "text/plain"),
            arrayOf("sub", "sub", Document.MIME_TYPE_DIR)), "sub" to listOf(arrayOf("b", "둘.flac", "audio/flac")))
        override fun query(u: Uri, p: Array<String>?, s: String?, sa: Array<String>?, o: String?) =
            MatrixCursor(p).apply { kids[DocumentsContract.getDocumentId(u)]?.forEach { addRow(it) } }
        override fun onCreate() = true
        override fun getType(u: Uri): String? = null
        override fun insert(u: Uri, v: ContentValues?): Uri? = null
        override fun delete(u: Uri, s: String?, sa: Array<String>?) = 0
        override fun update(u: Uri, v: ContentValues?, s: String?, sa: Array<String>?) = 0
    }

    @Test fun folderAddWalksSubfoldersForAudio() {
        // Registers the provider under the authority "docs.test" that the tree Uri below uses.
        Robolectric.setupContentProvider(Folders::class.java, "docs.test")
        launch(); click(R.id.btnPlaylist)
        find<TextView>(latest()) { it.text.toString() == "곡 추가" }.performClick(); idle()
        pick("폴더째 추가 (폰)")
        val req = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, req.intent.action)
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(DocumentsContract.buildTreeDocumentUri("docs.test", "root")))
        waitFor("added") { toast() == "2곡을 추가했습니다" }
        // Only audio is added: 메모.txt is skipped and sub is walked, which gives 둘.
        assertEquals(listOf("하나", "둘"), a.player.titles())
    }
}
