/*
 * Drives MainActivity's station list and editor dialogs under Robolectric by finding TextViews by
 * their text and clicking them, then checks ProfileStore and the main card. Local ServerSocket
 * fakes give one canned reply per connection. Backups pass through a registered output stream and
 * a stubbed picker result. Every wait moves the paused main looper forward in 20 ms steps.
 */
package kr.dordator.onaircaster

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.time.Duration
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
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
import org.robolectric.shadows.ShadowToast

@RunWith(AppTestRunner::class)
class StationsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    // 시계를 조금씩 옮긴다 — 멈춘 프레임이 남긴 동기화 장벽이 풀려야 창 버튼·runOnUiThread 가 돈다
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    @Before fun pauseFrames() = ShadowChoreographer.setPaused(true)

    /**
     * setup() takes the activity through create, start and resume, so its views and store exist on
     * return.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun dlg() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Depth-first walk that lists each group before its children, so first() finds the earliest
     * match in layout order.
     */
    private fun views(v: View): List<View> =
        if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOf(v)
    private fun texts(d: AlertDialog) = views(d.window!!.decorView).filterIsInstance<TextView>()
    private fun tap(d: AlertDialog, label: String) { texts(d).first { it.text.toString() == label }.performClick(); idle() }
    private fun press(d: AlertDialog, which: Int) { d.getButton(which).performClick(); idle() }
    /**
     * Clicks row i of the latest dialog's item list, passing i as both position and id.
     */
    private fun pick(i: Int) { dlg().listView.performItemClick(null, i, i.toLong()); idle() }
    /**
     * EditTexts are skipped so that typed input can't satisfy a check for a shown message.
     */
    private fun shows(d: AlertDialog, part: String) = texts(d).any { it !is EditText && it.text.contains(part) }
    /** 편집 창의 칸 — 이름표 바로 다음 EditText */
    private fun field(d: AlertDialog, label: String): EditText {
        // The label must match exactly, and the field is taken to be its next sibling in the same
        // parent; any other layout fails the cast.
        val l = texts(d).first { it !is EditText && it.text.toString() == label }
        val p = l.parent as ViewGroup
        return p.getChildAt(p.indexOfChild(l) + 1) as EditText
    }
    private fun hinted(hint: String) = views(dlg().window!!.decorView).first { it is EditText && it.hint == hint } as EditText
    /**
     * Polls for up to 10 s of wall time, idling and sleeping 20 ms per round so worker threads can
     * finish, then asserts the condition once more.
     */
    private fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond() && System.currentTimeMillis() < end) { idle(); Thread.sleep(20) }
        assertTrue(cond())
    }
    private fun openList(a: MainActivity): AlertDialog { a.findViewById<View>(R.id.stationCard).performClick(); idle(); return dlg() }
    /**
     * Reads the in-app toast, a TextView tagged ui_toast in the content view; if there is none,
     * the result is the string "null".
     */
    private fun uiToast(a: MainActivity) =
        a.findViewById<ViewGroup>(android.R.id.content).findViewWithTag<TextView>("ui_toast")?.text.toString()

    /** 송출 포트 흉내 — 접속마다 비밀번호 줄을 읽고 답한 뒤 끊길 때까지 읽어 버린다. */
    private fun server(vararg replies: String) = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")).also { ss ->
        thread(isDaemon = true) {
            // Each reply serves exactly one connection, in order. runCatching swallows accept
            // failures after close, so the thread runs out once the replies are used up.
            for (r in replies) runCatching {
                ss.accept().use { s ->
                    val ins = s.getInputStream().bufferedReader(); ins.readLine()
                    s.getOutputStream().write("$r\r\n".toByteArray()); s.getOutputStream().flush()
                    // Draining to end of stream holds the socket open until the client hangs up.
                    while (ins.read() >= 0) {}
                }
            }
        }
    }

    /**
     * The first OK with empty fields must save nothing and show the missing-field message. The
     * host is typed with spaces to check trimming, and row 3 of the bitrate list is expected to
     * give 192.
     */
    @Test
    fun addingThroughEditorStoresStationAndMakesItCurrent() {
        val a = launch()
        tap(openList(a), "＋ 추가")
        val ed = dlg()
        press(ed, AlertDialog.BUTTON_POSITIVE)
        assertTrue(a.store.all().isEmpty())
        assertTrue(shows(ed, "입력하세요: 이름, 서버 주소, 포트"))
        field(ed, "이름").setText("우리 방송"); field(ed, "서버 주소").setText(" radio.example.com ")
        field(ed, "포트").setText("8000"); field(ed, "비밀번호").setText("pw")
        tap(ed, "비트레이트 128 kbps"); pick(3)
        press(ed, AlertDialog.BUTTON_POSITIVE)
        val p = a.store.all().single()
        assertEquals(Profile(p.id, "우리 방송", "radio.example.com", 8000, "pw", bitrate = 192), p)
        assertEquals(p.id, a.store.currentId())
        assertFalse(ed.isShowing)
        assertEquals("📻 우리 방송", a.findViewById<TextView>(R.id.txtStationName).text.toString())
        assertEquals("radio.example.com:8000", a.findViewById<TextView>(R.id.txtStationHost).text.toString())
    }

    /**
     * The first edit changes only the name and keeps sendPort 8010. Changing the port must reset
     * sendPort to 0 while the id s1 stays the same.
     */
    @Test
    fun editKeepsIdAndResetsSendPortOnlyWhenAddressChanges() {
        ProfileStore(app).save(Profile("s1", "A", "h", 8000, "pw", sendPort = 8010))
        val a = launch()
        fun editTo(label: String, value: String) {
            val list = openList(a)
            // The row text starts with A before the first edit and with B after it; a long press
            // opens a menu whose row 0 opens the editor.
            texts(list).first { it.text.startsWith("A") || it.text.startsWith("B") }.performLongClick(); idle()
            pick(0)
            val ed = dlg(); field(ed, label).setText(value); press(ed, AlertDialog.BUTTON_POSITIVE)
            list.dismiss(); idle()
        }
        editTo("이름", "B")
        assertEquals(Profile("s1", "B", "h", 8000, "pw", sendPort = 8010), a.store.all().single())
        editTo("포트", "8002")
        assertEquals(Profile("s1", "B", "h", 8002, "pw", sendPort = 0), a.store.all().single())
    }

    @Test
    fun connectionTestTellsSuccessAndWrongPasswordWithoutSaving() {
        // The first connection gets OK2 and the second gets the wrong-password reply.
        val srv = server("OK2", "invalid password")
        val a = launch()
        tap(openList(a), "＋ 추가")
        val ed = dlg()
        // The fake listens one port above the entered one, so success can only appear if the test
        // connects to port + 1.
        field(ed, "서버 주소").setText("127.0.0.1"); field(ed, "포트").setText("${srv.localPort - 1}")
        field(ed, "비밀번호").setText("pw")
        press(ed, AlertDialog.BUTTON_NEUTRAL)
        until { shows(ed, "✅ 접속 성공") }
        press(ed, AlertDialog.BUTTON_NEUTRAL)
        until { shows(ed, "❌ 비밀번호가 틀렸습니다") }
        assertTrue(ed.isShowing)
        assertTrue(a.store.all().isEmpty())
        srv.close()
    }

    /**
     * Two stations with non-default fields are saved with s2 current, backed up under a password,
     * wiped and restored; a wrong password must leave the store empty.
     */
    @Test
    fun backupWithPasswordRestoresSameStationsAndWrongPasswordChangesNothing() {
        val s1 = Profile(name = "A", host = "a.example", port = 8000, password = "p1", genre = "pop", sendPort = 8010)
        val s2 = Profile(name = "B", host = "b.example", port = 9000, password = "p2", bitrate = 320)
        ProfileStore(app).apply { save(s1); save(s2); setCurrent(s2.id) }
        val a = launch()
        val sa = shadowOf(a)
        val file = File(app.cacheDir, "backup.txt")
        val uri = Uri.fromFile(file)
        // 쓰기는 등록한 스트림으로 (file:// 의 ParcelFileDescriptor 는 Java 17 에서 닫을 때 막힌다), 읽기는 파일 그대로
        shadowOf(a.contentResolver).registerOutputStream(uri, file.outputStream())
        // Answers the pending document picker with the backup uri and RESULT_OK, as a real picker
        // would.
        fun answerPicker() { sa.receiveResult(sa.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri)); idle() }
        val list = openList(a)
        tap(list, "💾 백업 저장")
        hinted("백업 암호").setText("secret"); hinted("암호 확인").setText("secret")
        press(dlg(), AlertDialog.BUTTON_POSITIVE)
        answerPicker()
        assertEquals("백업 완료 (2개)", ShadowToast.getTextOfLatestToast())
        assertTrue(file.readText().startsWith("ONAIRBK1:"))

        for (p in a.store.all()) a.store.remove(p.id)
        fun restore(pass: String) {
            tap(list, "📂 백업에서 불러오기"); answerPicker()
            hinted("백업 암호").setText(pass); press(dlg(), AlertDialog.BUTTON_POSITIVE)
        }
        restore("wrong")
        assertTrue(a.store.all().isEmpty())
        assertEquals("암호가 틀리거나 백업 파일이 아닙니다", ShadowToast.getTextOfLatestToast())
        restore("secret")
        // Data-class equality means the ids and every field come back in the saved order.
        assertEquals(listOf(s1, s2), a.store.all())
        assertEquals(s2.id, a.store.currentId())
        assertEquals("📻 B", a.findViewById<TextView>(R.id.txtStationName).text.toString())
        assertEquals("방송국 2개를 불러왔습니다", uiToast(a))
    }

    /**
     * The save picker's result is delivered to a recreated activity, so the password typed before
     * recreation must survive in the saved state.
     */
    @Test
    fun backupPasswordOutlivesRecreationWhileTheSavePickerIsOpen() {
        ProfileStore(app).save(Profile(name = "A", host = "a.example", port = 8000, password = "p1"))
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        tap(openList(c.get()), "💾 백업 저장")
        hinted("백업 암호").setText("secret"); hinted("암호 확인").setText("secret")
        press(dlg(), AlertDialog.BUTTON_POSITIVE)
        val code = shadowOf(c.get()).nextStartedActivityForResult.requestCode
        val state = Bundle(); c.pause().stop().saveInstanceState(state).destroy()   // 저장기가 열린 사이 화면 회전
        val b = Robolectric.buildActivity(MainActivity::class.java).setup(state).get()
        val file = File(app.cacheDir, "turned.txt"); val uri = Uri.fromFile(file)
        shadowOf(b.contentResolver).registerOutputStream(uri, file.outputStream())
        // The result is dispatched by its original request code to the new activity's registry.
        b.activityResultRegistry.dispatchResult(code, Activity.RESULT_OK, Intent().setData(uri)); idle()
        // Decrypting with the same password must yield a list that holds only A.
        assertEquals(listOf("A"), ProfileBackup.import(file.readText(), "secret")?.list?.map { it.name })
    }

    /**
     * Starting a broadcast must close an open station list, and a later tap on the card must open
     * no new dialog and show a refusal.
     */
    @Test
    fun whileLiveTheListClosesAndCannotOpen() {
        val srv = server("OK2")
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Setting sendPort explicitly points the broadcast at the fake server instead of port + 1.
        ProfileStore(app).apply { save(Profile("s1", "t", "127.0.0.1", 9, "pw", sendPort = srv.localPort)); setCurrent("s1") }
        val a = launch()
        val list = openList(a)
        a.startBroadcast(); idle()
        assertFalse(list.isShowing)
        a.findViewById<View>(R.id.stationCard).performClick(); idle()
        // The latest dialog is still the closed list, so no new dialog was shown.
        assertTrue(dlg() === list)
        assertEquals("방송 중에는 방송국을 바꿀 수 없습니다", uiToast(a))
        a.stopBroadcast(); srv.close()
    }
}
