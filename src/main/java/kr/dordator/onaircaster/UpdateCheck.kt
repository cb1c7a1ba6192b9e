/*
 * Asks a version endpoint, at most once per process, whether a newer build exists, and shows a
 * dialog if one does. The network call and version comparison run on a daemon thread, and the
 * dialog is shown on the UI thread. fetch reads only the first response line. check compares that
 * line with the installed version code. A build below the minimum is forced: it cannot be
 * cancelled, has no "later" button and skips the 12-hour quiet period.
 */
package kr.dordator.onaircaster

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import androidx.core.content.pm.PackageInfoCompat
import java.net.HttpURLConnection
import java.net.URL

/**
 * 업데이트 알림 — 버전을 확인해서, 최신보다 구버전이면 다이얼로그로 안내.
 * 응답 첫 줄 형식: 최신|최저|메시지 (예: 12|8|버그 수정)
 */
internal object UpdateCheck {
    const val URL_VERSION = "https://updates.example/Caster/caster_version.php"
    const val URL_PAGE = "https://updates.example/Caster/caster_update.php"
    private const val ASK_GAP_MS = 43_200_000L      // 일반 업데이트는 12시간에 한 번만 묻기

    /**
     * Set before the worker starts, so later calls return at once; only the forced update button
     * clears it.
     */
    @Volatile
    private var checked = false

    private class Info(val latest: Long, val min: Long, val msg: String)

    @Suppress("DEPRECATION")
    private fun fetch(): Info? {
        val body = try {
            val c = URL(URL_VERSION).openConnection() as HttpURLConnection
            c.connectTimeout = 6000; c.readTimeout = 6000; c.useCaches = false
            c.setRequestProperty("Cache-Control", "no-cache")
            if (c.responseCode != 200) return null
            c.inputStream.bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            return null                              // 오프라인/오류 — 조용히 넘김
        }
        return try {
            val parts = body.trim().lineSequence().firstOrNull()?.split('|') ?: return null
            if (parts.size < 2) return null
            val latest = parts[0].trim().toLongOrNull() ?: return null
            val min = parts[1].trim().toLongOrNull() ?: 0L
            // A missing or non-numeric minimum becomes 0, which never forces an update. Bars
            // inside the message are rejoined, so "12|8|a|b" gives the message "a|b".
            val msg = parts.drop(2).joinToString("|").trim()
            Info(latest, min, msg)
        } catch (e: Exception) {
            null
        }
    }

    /** 프로세스당 1회. 새 버전이면 메인 스레드에서 다이얼로그를 띄운다. */
    fun check(a: Activity) {
        if (checked) return
        checked = true
        Thread({
            val info = fetch() ?: return@Thread
            val current = try {
                PackageInfoCompat.getLongVersionCode(
                    a.packageManager.getPackageInfo(
                        a.packageName,
                        0
                    )
                )
            } catch (e: Exception) {
                return@Thread
            }
            // The dialog appears only when the latest version is strictly newer than the installed
            // one.
            if (info.latest <= current) return@Thread

            // 강제 업데이트(최저선 미만) = 무시 못 함 + 매번 묻기. 일반 신버전 = 12시간에 한 번([ASK_GAP_MS]).
            val forced = current < info.min
            val prefs = a.getSharedPreferences("update", Context.MODE_PRIVATE)
            // A normal update asked 5 hours ago is skipped. With no saved "ask" time, the default
            // 0 lets the first check through.
            if (!forced && System.currentTimeMillis() - prefs.getLong("ask", 0L) < ASK_GAP_MS) return@Thread
            a.runOnUiThread {
                // The activity may have closed while the request was running.
                if (a.isFinishing || a.isDestroyed) return@runOnUiThread
                prefs.edit().putLong("ask", System.currentTimeMillis()).apply()
                AlertDialog.Builder(a)
                    .setTitle(if (forced) "💊 필수 업데이트" else "💡 새 버전이 있습니다")
                    .setMessage(
                        info.msg.ifEmpty { "새 버전이 나왔습니다. 업데이트해 주세요." }
                    )
                    .setCancelable(!forced)
                    .setPositiveButton("업데이트") { _, _ ->
                        try {
                            a.startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("$URL_PAGE?v=${info.latest}")
                                )
                            )
                        } catch (e: Exception) { /* 브라우저 없음 — 무시 */
                        }
                        // Clearing the flag lets the next check() fetch and prompt again.
                        if (forced) checked = false      // 강제: 다음 check() 때 다시 확인
                    }.apply { if (!forced) setNegativeButton("나중에", null) }
                    .showThemed()
            }
        }, "update-check").apply { isDaemon = true }.start()
    }
}
