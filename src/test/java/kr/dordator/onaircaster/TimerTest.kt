/*
 * Runs MainActivity with the audio permission granted and a current station aimed at a local fake
 * server, then checks the sleep timer and the scheduled start by moving the Robolectric clock. The
 * fake accepts any number of connections, answers each password line with OK2 and discards the
 * rest. Dialog cells are tapped by their text, and tearDown stops any broadcast and closes the
 * server.
 */
package kr.dordator.onaircaster

import android.Manifest
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.Calendar

/** 앱 패키지를 계측해 앱 코드의 System.currentTimeMillis 가 Robolectric 시계(SystemClock)를 따르게 한다. */
@RunWith(AppTestRunner::class)
@Config(instrumentedPackages = ["kr.dordator.onaircaster"])
class TimerTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val main get() = shadowOf(Looper.getMainLooper())
    private lateinit var a: MainActivity
    private lateinit var ctl: ActivityController<MainActivity>
    /**
     * Bound to an ephemeral loopback port for each test instance; setUp points the station's
     * sendPort at it.
     */
    private val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))

    @Before fun setUp() {
        ShadowChoreographer.setPaused(true)
        // 가짜 SHOUTcast 송출 포트: 비밀번호 줄 → OK2 → 나머지는 버린다
        Thread {
            // Each client gets its own thread, so a reconnect is served while an earlier
            // connection is still draining. Closing the server ends the accept loop through
            // runCatching.
            runCatching { while (true) { val c = server.accept(); Thread { runCatching { c.use {
                val ins = it.getInputStream()
                // Reads byte by byte up to the first newline, which ends the password line.
                while (ins.read().let { b -> b >= 0 && b != '\n'.code }) {}
                it.getOutputStream().write("OK2\r\n".toByteArray()); it.getOutputStream().flush()
                val buf = ByteArray(4096); while (ins.read(buf) >= 0) {}
            } } }.start() } }
        }.start()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ctl = Robolectric.buildActivity(MainActivity::class.java).setup(); a = ctl.get()
        val p = Profile(name = "t", host = "127.0.0.1", port = 9, password = "pw", sendPort = server.localPort)
        // The profile is saved after setup, so the activity is already running when the profile
        // becomes current.
        a.store.save(p); a.store.setCurrent(p.id)
    }

    @After fun tearDown() { a.stopBroadcast(); server.close() }

    /** 계측된 System.currentTimeMillis 가 돌려주는 시계 — SystemClock 으로 앞으로 옮긴다. */
    private fun now() = SystemClock.uptimeMillis()
    /**
     * Moving the clock forward and then idling lets the looper run whatever became due, such as
     * timer callbacks.
     */
    private fun moveTo(t: Long) { SystemClock.setCurrentTimeMillis(t); main.idle() }

    private fun all(v: View, t: String): List<View> = when {
        v is TextView && v.text.toString() == t -> listOf(v)
        v is ViewGroup -> (0 until v.childCount).flatMap { all(v.getChildAt(it), t) }
        else -> emptyList()
    }
    /** 최근 다이얼로그에서 글자가 t 인 칸을 누른다 (시 "10" 과 분 "10" 처럼 겹치면 last 로 뒤의 것). */
    private fun tap(t: String, last: Boolean = false) {
        val vs = all(ShadowDialog.getLatestDialog().window!!.decorView, t)
        assertTrue("$t 없음", vs.isNotEmpty()); (if (last) vs.last() else vs.first()).performClick(); main.idle()
    }
    private fun click(id: Int) { a.findViewById<View>(id).performClick(); main.idle() }
    /**
     * Formats the local 24-hour time, e.g. 21:05 for 9:05 pm.
     */
    private fun hm(t: Long) = Calendar.getInstance().apply { timeInMillis = t }.let { "%02d:%02d".format(it.get(Calendar.HOUR_OF_DAY), it.get(Calendar.MINUTE)) }

    /** clockPicker 의 칸을 눌러 t 의 시·분을 고른다 (분은 5분 단위). */
    private fun pickClock(t: Long, ok: String) {
        // Hours map to a 12-hour face: hour 0 taps 오전 and 12, hour 13 taps 오후 and 1, and minute 5
        // is tapped as 05.
        val c = Calendar.getInstance().apply { timeInMillis = t }
        val h = c.get(Calendar.HOUR_OF_DAY)
        tap(if (h >= 12) "오후" else "오전"); tap((if (h % 12 == 0) 12 else h % 12).toString())
        tap(c.get(Calendar.MINUTE).toString().padStart(2, '0'), last = true); tap(ok)
    }
    /** 다음 5분 경계 */
    private fun nextFive() = (now() / 300_000L + 1) * 300_000L

    /** 작업 스레드 기다리기 — 화면 갱신이 건 동기 장벽은 멈춘 Choreographer 가 시계가 움직일 때만 풀어 준다. */
    private fun step() { main.idleFor(Duration.ofMillis(20)); Thread.sleep(20) }
    /**
     * Returns an empty string when no in-app toast is shown.
     */
    private fun toast() = a.findViewById<ViewGroup>(android.R.id.content).findViewWithTag<TextView>("ui_toast")?.text?.toString() ?: ""

    /**
     * The button label shows the end time, and pausing and stopping the activity leaves the timer
     * running. The broadcast stops only after the 15-minute mark.
     */
    @Test
    fun sleepTimer15MinutesStopsBroadcastWithTheScreenOff() {
        a.startBroadcast(); assertTrue(a.live)
        val t0 = now()
        click(R.id.btnSleep); tap("15분")
        assertEquals("종료 ${hm(t0 + 15 * 60_000L)}", a.findViewById<Button>(R.id.btnSleep).text.toString())
        ctl.pause().stop()   // 화면이 꺼져도 타이머는 돈다
        moveTo(t0 + 14 * 60_000L); assertTrue(a.live)
        moveTo(t0 + 15 * 60_000L + 100); assertFalse(a.live)
        assertEquals("종료 타이머", a.findViewById<Button>(R.id.btnSleep).text.toString())
    }

    /**
     * A time picked 5 s ahead must be read as tomorrow, so one minute past it the broadcast is
     * still live.
     */
    @Test
    fun clockTimeWithin30sIsTomorrow() {
        val at = nextFive(); moveTo(at - 5_000L)
        a.startBroadcast()
        click(R.id.btnSleep); tap("시각 지정  (예: 오후 11:30)"); pickClock(at, "이 시각에 종료")
        assertEquals("종료 내일 ${hm(at)}", a.findViewById<Button>(R.id.btnSleep).text.toString())
        moveTo(at + 60_000L); assertTrue(a.live)
    }

    /**
     * Schedules a start one minute ahead. At that time verification fails, so nothing starts and
     * the label hides. A second reservation, five minutes past the next boundary, is then
     * cancelled and must not fire.
     */
    @Test
    fun reservationAsksVerifyRefusedDoesNotStartAndCancelClears() {
        val at = nextFive(); moveTo(at - 60_000L)
        val txt = a.findViewById<TextView>(R.id.txtTimer)
        click(R.id.btnReserve); pickClock(at, "이 시각에 시작")
        assertEquals(View.VISIBLE, txt.visibility); assertTrue(txt.text.toString(), txt.text.contains(hm(at)))
        assertFalse(txt.text.contains("내일"))
        // 시각이 되면 verify — 여기선 인증 서버에 닿지 못해 거절
        moveTo(at + 100)
        // Waits up to 10 s, stepping the looper and sleeping, for the worker thread's refusal
        // toast.
        val end = System.nanoTime() + 10_000_000_000L
        while (!toast().contains("인증") && System.nanoTime() < end) step()
        assertEquals("인증을 확인할 수 없어 예약 방송을 시작하지 못했습니다", toast())
        assertFalse(a.live); assertEquals(View.GONE, txt.visibility)
        // 다시 예약하고 schedPicker 에서 취소
        val at2 = nextFive() + 300_000L
        click(R.id.btnReserve); pickClock(at2, "이 시각에 시작"); assertEquals(View.VISIBLE, txt.visibility)
        click(R.id.btnReserve); tap("예약 취소")
        assertEquals(View.GONE, txt.visibility); assertEquals("방송 예약", a.findViewById<Button>(R.id.btnReserve).text.toString())
        // About 1 s of real sleep after passing at2 gives a cancelled reservation time to show up
        // if it still fired.
        moveTo(at2 + 100); repeat(50) { step() }
        assertFalse(toast().contains("인증")); assertFalse(a.live)
    }
}
