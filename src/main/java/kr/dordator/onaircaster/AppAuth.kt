/*
 * Decides whether the app may go ahead by asking the auth server about the stored code or, when
 * there is none, about a free trial, and drives the dialogs that follow. gate is the UI entry
 * point: it sends a stored code to check and otherwise goes to trial. Both run AuthCore calls on a
 * worker thread, then return through runOnUiThread and do nothing if the activity is finishing or
 * destroyed. Failures open prompt, whose buttons lead back to check or to applyOrClaim. verify is
 * a separate check that returns a Verdict and shows no UI; all persisted state sits in one private
 * preferences file.
 */
package kr.dordator.onaircaster

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.content.Intent

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import java.util.UUID

/**
 * 앱 인증 관리자
 *  - 저장된 인증코드가 있으면 서버에서 검증하고, 없으면 무료 체험(TRIAL)을 요청한다.
 *  - 인증코드 창의 '신청·코드받기'는 서버의 신청 상태를 먼저 확인한 뒤
 *    안내하거나, 코드가 발급됐으면 자동 등록하거나, 신청 화면을 연다.
 */
object AppAuth {

    /**
     * The single "auth" preferences file holds every key used here: code, exp (seconds), lastOk,
     * trialEnd and trialSeen (ms), dev and applied.
     */
    private fun sp(c: Context) = c.getSharedPreferences("auth", Context.MODE_PRIVATE)

    /** 기기 고유 ID. android_id가 정상 값이 아니면 저장된 랜덤 ID를 생성해 사용 */
    internal fun devId(c: Context): String {
        // A missing android_id becomes an empty string, so after AuthCore.cleanDev it fails the
        // length test and falls through to the stored or generated ID.
        val aid = AuthCore.cleanDev(Settings.Secure.getString(c.contentResolver, Settings.Secure.ANDROID_ID) ?: "")
        // Eight characters is the minimum length accepted as a usable platform ID; anything
        // shorter switches to the app's own random ID.
        if (aid.length >= 8) return aid                       // 정상 android_id
        val sp = sp(c)
        val stored = sp.getString("dev", "") ?: ""
        if (stored.isNotEmpty()) return stored
        // A UUID without hyphens gives 32 hex characters, so the generated ID always passes the
        // same length rule as a platform ID.
        val gen = UUID.randomUUID().toString().replace("-", "")
        // apply() writes asynchronously, but the value is returned directly, so the first caller
        // does not depend on the write finishing.
        sp.edit().putString("dev", gen).apply()               // 앱 데이터가 지워지기 전까지 유지
        return gen
    }

    /** 저장된 인증코드가 있는 상태인가 */
    fun hasCode(c: Context) = (sp(c).getString("code", "") ?: "").isNotEmpty()
    /** 결과 종류 */
    enum class Kind { OK, DENIED, UNKNOWN, STOP }
    /**
     * 검증 결과.
     *  deadlineMs: 만료 시각(ms)
     *  lastOkMs  : 마지막 정상 확인 시각(ms)
     */
    class Verdict(val kind: Kind, val deadlineMs: Long, val reason: String, val lastOkMs: Long = 0L)

    /**
     * 이 기기의 인증 상태를 서버 요청으로 판정.
     * 인증코드가 없으면 무료 체험을 요청하고 체험 마감 시각을 돌려준다.
     */
    fun verify(c: Context): Verdict {
        /**
         * verify calls AuthCore.request on the caller's thread, unlike gate, which moves every
         * request onto a worker thread.
         */
        val sp = sp(c); val aid = devId(c); val now = System.currentTimeMillis()
        val code = sp.getString("code", "") ?: ""
        if (code.isNotEmpty()) {
            AuthCore.request(code, aid).let { r ->
                when (r.status) {
                    AuthCore.Status.OK -> {
                        // exp is kept in seconds, as the server sent it; the returned deadline
                        // converts it, so exp 1700000000 becomes 1700000000000 ms, and 0 means no
                        // deadline.
                        sp.edit().putLong("lastOk", now).putLong("exp", r.exp).apply()
                        return Verdict(Kind.OK, if (r.exp > 0) r.exp * 1000 else 0, "")
                    }
                    // Removing an unknown code means hasCode turns false and the next gate or
                    // verify falls into the trial branch.
                    AuthCore.Status.BAD    -> { sp.edit().remove("code").apply()
                        return Verdict(Kind.DENIED, 0, "등록되지 않은 인증코드입니다") }
                    AuthCore.Status.OFF    -> return Verdict(Kind.DENIED, 0, "사용이 중지된 인증코드입니다")
                    AuthCore.Status.EXPIRED-> return Verdict(Kind.DENIED, 0, "인증코드 사용 기간이 끝났습니다")
                    AuthCore.Status.DEVICE -> return Verdict(Kind.DENIED, 0, "다른 기기에 등록된 인증코드입니다")
                    AuthCore.Status.STOP   -> return Verdict(Kind.STOP, 0, r.msg)
                    else -> {  // NETWORK 등 — 저장된 만료 시각과 마지막 정상 확인 시각만 전달
                        // Offline, the verdict is built from the last stored expiry and lastOk,
                        // and the caller decides whether those are recent enough.
                        val exp = sp.getLong("exp", 0)
                        return Verdict(Kind.UNKNOWN, if (exp > 0) exp * 1000 else 0, "", sp.getLong("lastOk", 0))
                    }
                }
            }
        }
        // 인증코드 없음 → 무료 체험 요청
        AuthCore.request("TRIAL", aid, "http://auth.example/trial.php").let { r ->
            when (r.status) {
                AuthCore.Status.OK -> {
                    // For a trial, r.exp is a remaining duration rather than a timestamp: exp 3600
                    // at now=T stores trialEnd T+3600000.
                    sp.edit().putLong("trialEnd", now + r.exp * 1000).putLong("trialSeen", now).apply()
                    return Verdict(Kind.OK, now + r.exp * 1000, "")
                }
                AuthCore.Status.BAD, AuthCore.Status.OFF, AuthCore.Status.EXPIRED ->
                    return Verdict(Kind.DENIED, 0, "무료 체험 기간이 끝났습니다")
                AuthCore.Status.STOP -> return Verdict(Kind.STOP, 0, r.msg)
                else -> {
                    // 서버 응답 없음 등 → 저장된 체험 마감/마지막 확인 시각만 전달
                    return Verdict(Kind.UNKNOWN, sp.getLong("trialEnd", 0), "", sp.getLong("trialSeen", 0))
                }
            }
        }
    }

    /** 네트워크 오류 시 마지막 정상 확인 후 허용하는 유예 시간(6시간) */
    private const val GRACE_MS = 6 * 3600_000L

    /**
     * 인증 문.
     * - 인증코드가 있으면: 서버 검증 → OK면 수행, 아니면 인증코드창.
     * - 인증코드가 없으면: 무료 체험 요청.
     *   - 체험 중이거나 새로 부여 → onOk() 진행 + '체험 남은 시간' 안내
     *   - 체험 만료 → 인증코드창 안내
     */
    fun gate(a: Activity, onOk: () -> Unit) {
        val code = sp(a).getString("code", "") ?: ""
        // An empty code skips verification and goes to the trial flow, which also checks any
        // pending order.
        if (code.isEmpty()) { trial(a, onOk); return }
        Ui.toast(a, "인증 확인 중…")
        // check stores the code only after the server accepts it, so a rejected code never
        // replaces the stored one.
        check(a, code, onOk)        // 결과에 따라 수행 / 인증코드창 / 중지 안내
    }

    /** 인증코드 없음 → 무료 체험 */
    private fun trial(a: Activity, onOk: () -> Unit) {
        Ui.toast(a, "인증 확인 중…")
        val aid = devId(a)
        Thread {
            // 신청한 적이 있으면 신청 상태를 먼저 확인 — 코드가 발급됐으면 자동 등록,
            // 접수 중이면 체험 만료 안내 대신 '입금 확인 중' 안내에 쓰임
            var pendingOrder = false
            // The order status is fetched only after openWeb or markApplied set the applied flag;
            // otherwise ac stays null and only the trial is requested.
            val ac = if (sp(a).getBoolean("applied", false)) AuthCore.claim(aid) else null
            if (ac != null) {
                when (ac.kind) {
                    AuthCore.ClaimKind.CODE -> {
                        // The activity may have closed while the network call ran, so UI work is
                        // dropped in that case.
                        a.runOnUiThread { if (!a.isFinishing && !a.isDestroyed) {
                            Ui.toast(a, "🎉 신청이 승인되어 인증코드를 자동으로 등록합니다")
                            // The issued code in ac.info goes through the normal check, which
                            // saves it and clears applied on success.
                            check(a, ac.info, onOk)
                        }}
                        return@Thread
                    }
                    AuthCore.ClaimKind.WAIT -> pendingOrder = true
                    else -> {}
                }
            }
            // 거절 사유(체험이 만료됐을 때 사유와 함께 안내용)
            val rejectedInfo = if (ac != null && ac.kind == AuthCore.ClaimKind.REJECTED) ac.info else null
            // The trial request is made even when the order status is WAIT or REJECTED, because
            // those only change the message shown after expiry.
            val r = AuthCore.request("TRIAL", aid, "http://auth.example/trial.php")
            a.runOnUiThread { if (!a.isFinishing && !a.isDestroyed) {
                val now = System.currentTimeMillis()
                when (r.status) {
                    AuthCore.Status.OK -> {
                        sp(a).edit().putLong("trialEnd", now + r.exp * 1000).putLong("trialSeen", now).apply()
                        onOk()
                        // r.exp is the remaining trial time in seconds; showTrialLeft expects ms.
                        showTrialLeft(a, r.exp * 1000, pendingOrder)
                    }
                    AuthCore.Status.EXPIRED -> {
                        val msg = when {
                            pendingOrder -> "무료 체험이 끝났습니다. 신청이 접수되어 입금 확인 중입니다. 승인되면 아래 '신청·코드받기'를 눌러 주세요"
                            rejectedInfo != null -> "무료 체험이 끝났습니다. 지난 신청이 거절되었습니다" +
                                (if (rejectedInfo.isNotEmpty()) " (사유: $rejectedInfo)" else "") +
                                ". 다시 신청하거나 인증코드를 입력하세요"
                            else -> "무료 체험 기간이 끝났습니다. 아래 '신청·코드받기'로 신청하거나 받은 인증코드를 입력하세요"
                        }
                        // Passing true after a rejection makes the prompt's neutral button open
                        // the order screen directly instead of showing the rejection again.
                        prompt(a, msg, onOk, rejectedInfo != null)
                    }
                    AuthCore.Status.STOP -> stopDialog(a, r.msg)
                    AuthCore.Status.NETWORK -> {
                        // 저장된 체험 기간 안이고 시계가 마지막 확인 이전으로 돌아가지 않았으면 계속 진행
                        val end = sp(a).getLong("trialEnd", 0)
                        // trialSeen <= now rejects a clock set back before the last check, and now
                        // <= end rejects an ended trial; e.g. seen=100, end=500, now=300 proceeds
                        // and moves seen to 300.
                        if (sp(a).getLong("trialSeen", 0) <= now && now <= end) {
                            sp(a).edit().putLong("trialSeen", now).apply()
                            // The return skips the connection-error toast below.
                            onOk(); showTrialLeft(a, end - now, pendingOrder); return@runOnUiThread
                        }
                        Ui.toast(a, "인증 서버에 연결할 수 없습니다. 인터넷을 확인하세요")
                    }
                    // A response rejected as invalid only shows a toast; no dialog is opened and
                    // onOk is not called.
                    AuthCore.Status.FAKE -> Ui.toast(a, "인증 응답이 올바르지 않습니다")
                    else -> prompt(a, null, onOk)   // BAD/OFF/DEVICE 등
                }
            }}
        }.start()
    }

    /** 인증코드 만료 임박 알림 — 만료 7일 전부터 */
    private fun warnExpiry(a: Activity, expSec: Long) {
        // An expiry of 0 or less means no deadline, so no warning is shown.
        if (expSec <= 0) return
        val msLeft = expSec * 1000 - System.currentTimeMillis()
        // A warning is shown only within the last 7 days; a past expiry or one further away shows
        // nothing.
        if (msLeft <= 0 || msLeft > 7 * 24 * 3600_000L) return
        // The division rounds up: 1 day plus 1 ms left gives 2, and exactly 3 days gives 3.
        val d = (msLeft + 24 * 3600_000L - 1) / (24 * 3600_000L)     // 남은 일수(올림)
        // The 1.5 s delay lets the warning appear after whatever onOk opened; the activity is
        // checked again when it fires.
        Handler(Looper.getMainLooper()).postDelayed({
            if (!a.isFinishing && !a.isDestroyed)
                Ui.toast(a, "🔑 인증 기간이 ${d}일 남았습니다 · ? 도움말에서 기간 연장을 신청할 수 있어요")
        }, 1500)
    }

    /** 체험 남은 시간 안내 — ms: 남은 시간 */
    private fun showTrialLeft(a: Activity, ms: Long, pendingOrder: Boolean = false) {
        // Under one minute still shows 1 minute, e.g. 30000 ms → mins 1.
        val mins = (ms / 60000).coerceAtLeast(1)
        val t = when {
            // 1500 minutes → "1일 1시간"; minutes are dropped once a day or more is left.
            mins >= 1440 -> "${mins / 1440}일 ${mins % 1440 / 60}시간"
            mins >= 60   -> "${mins / 60}시간 ${mins % 60}분"
            else         -> "${mins}분"
        }
        val tail = when {
            pendingOrder -> " · 구매 신청 접수됨(입금 확인 중)"
            // Under 3 hours left the reminder is added, unless a pending order message takes its
            // place.
            mins < 180   -> " · 곧 끝납니다. 인증코드를 준비하세요"
            else         -> ""
        }
        Handler(Looper.getMainLooper()).postDelayed({
            if (!a.isFinishing && !a.isDestroyed)
                Ui.toast(a, "🎁 무료 체험 중 · 남은 시간 $t$tail")
        }, 1500)
    }

    /**
     * Checks a code on a worker thread and applies the result on the UI thread. It is used for
     * stored codes, typed codes and codes issued by the server.
     */
    private fun check(a: Activity, code: String, onOk: () -> Unit) {
        val aid = devId(a)
        Thread {
            val r = AuthCore.request(code, aid)
            a.runOnUiThread { if (a.isFinishing || a.isDestroyed) return@runOnUiThread
                when (r.status) {
                    AuthCore.Status.OK -> {
                        // applied is cleared because a working code ends the pending order; exp is
                        // saved for verify's offline path and warnExpiry.
                        sp(a).edit().putString("code", code).remove("applied")
                            .putLong("lastOk", System.currentTimeMillis()).putLong("exp", r.exp).apply()
                        warnExpiry(a, r.exp)
                        onOk()       // 인증 성공은 토스트 없이 진행
                    }
                    AuthCore.Status.BAD    -> { sp(a).edit().remove("code").apply()
                        prompt(a, "등록되지 않은 인증코드입니다", onOk) }
                    AuthCore.Status.OFF    -> prompt(a, "사용이 중지된 코드입니다. 관리자에게 문의하세요", onOk)
                    AuthCore.Status.EXPIRED-> prompt(a, "사용 기간이 끝난 코드입니다. 새 코드를 입력하세요", onOk)
                    AuthCore.Status.DEVICE -> prompt(a, "이미 다른 기기에 등록된 코드입니다", onOk)
                    AuthCore.Status.STOP   -> stopDialog(a, r.msg)
                    AuthCore.Status.NETWORK -> {
                        val lastOk = sp(a).getLong("lastOk", 0)
                        // The grace applies only when the checked code is the one already stored;
                        // a newly typed code never gets it. The range excludes a negative
                        // difference from a clock set back: e.g. a lastOk 5 hours ago proceeds, 7
                        // hours ago shows the toast.
                        if (sp(a).getString("code", "") == code && (System.currentTimeMillis() - lastOk) in 0..GRACE_MS) {
                            onOk(); return@runOnUiThread   // 유예 시간 안이면 조용히 진행
                        }
                        Ui.toast(a, "인증 서버에 연결할 수 없습니다. 인터넷을 확인하세요")
                    }
                    AuthCore.Status.FAKE -> Ui.toast(a, "인증 응답이 올바르지 않습니다")
                }
            }
        }.start()
    }

    /**
     * Builds the code entry dialog in code. msg null shows the default instruction in the muted
     * colour, and reapply is passed on to applyOrClaim.
     */
    private fun prompt(a: Activity, msg: String?, onOk: () -> Unit, reapply: Boolean = false) {
        val d = a.resources.displayMetrics.density
        // Converts dp to px using the screen density, truncating, e.g. 22 dp at density 2.75 → 60
        // px.
        fun dp(v: Int) = (v * d).toInt()
        val ink = ContextCompat.getColor(a, R.color.cs_ink)
        val sub = ContextCompat.getColor(a, R.color.cs_sub)
        val box = LinearLayout(a); box.orientation = LinearLayout.VERTICAL
        box.setPadding(dp(22), dp(8), dp(22), 0)
        val tv = TextView(a)
        tv.text = msg ?: "관리자에게 받은 인증코드를 입력하세요"
        tv.textSize = 13.5f; tv.setTextColor(if (msg != null) ink else sub)
        box.addView(tv)
        val et = EditText(a).apply {
            hint = "XXXXX-XXXXX"; setHintTextColor(sub); setTextColor(ink); textSize = 18f
            inputType = InputType.TYPE_CLASS_TEXT or
                        InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            // The length filter runs before the watcher, so a pasted string is cut to 16
            // characters before being reformatted.
            filters = arrayOf(InputFilter.LengthFilter(16))   // 영숫자10 + 하이픈1 + 여유
            backgroundTintList = ColorStateList.valueOf(Ui.themeColor(a, R.attr.appAccent))
            // 입력 중 자동 서식: normalize 후 formatCode(XXXXX-XXXXX)로 다시 씀
            addTextChangedListener(object : TextWatcher {
                // replace() fires afterTextChanged again; busy stops that nested call from
                // reformatting the text it is writing.
                private var busy = false
                override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, a2: Int) {}
                override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {}
                override fun afterTextChanged(e: Editable?) {
                    if (busy || e == null) return
                    val fmt = AuthCore.formatCode(AuthCore.normalize(e.toString()))
                    // Text is replaced only when it differs from its formatted form, which also
                    // ends the cycle once the text is stable.
                    if (fmt != e.toString()) { busy = true; e.replace(0, e.length, fmt); busy = false }
                }
            })
        }
        box.addView(et, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(10) })
        val dlg = AlertDialog.Builder(a)
            .setTitle("🔑 인증코드").setView(box)
            .setPositiveButton("인증") { _, _ ->
                val code = AuthCore.normalize(et.text.toString())
                // Codes shorter than 6 characters after normalize open a new prompt with an error,
                // keeping the same onOk.
                if (code.length < 6) { prompt(a, "인증코드를 정확히 입력하세요", onOk); return@setPositiveButton }
                Ui.toast(a, "인증 확인 중…"); check(a, code, onOk)
            }
            .setNeutralButton("신청·코드받기") { _, _ -> applyOrClaim(a, onOk, reapply) }
            .setNegativeButton("취소", null)
        // Every dialog here is shown through showThemed rather than dlg.show().
        dlg.showThemed()
    }

    /** 신청 페이지 URL.
     *  인증코드가 있으면 &code= 를 붙여 연장(#extend)으로, 없으면 신규 신청(#order)으로 연다 */
    internal fun applyUrl(c: Context): String {
        val code = sp(c).getString("code", "") ?: ""
        // The device ID is always included, so the page can find this device's order.
        val base = "https://apply.example/app/?d=" + devId(c)
        // The stored code is reformatted to the display form before it is appended; the fragment
        // selects the extension or new-order section.
        return if (code.isNotEmpty()) base + "&code=" + AuthCore.formatCode(code) + "#extend" else base + "#order"
    }

    /** 서버에 저장된 신청 상태를 먼저 확인.
     *  - 코드 발급됨     → 성공 토스트 + 자동 검증
     *  - 접수 중/거절    → 인증코드 창에서 안내 (거절=사유+재신청)
     *  - 연장 승인       → 다시 인증 확인
     *  - 신청 이력 없음  → 신청 화면 열기
     *  - 네트워크/응답 오류 → 토스트 */
    private fun applyOrClaim(a: Activity, onOk: () -> Unit, reapply: Boolean = false) {
        // The claim call takes a round trip, so a toast is shown first; the result arrives on the
        // UI thread.
        Ui.toast(a, "신청 상태 확인 중…")
        val aid = devId(a)
        Thread {
            val cl = AuthCore.claim(aid)
            a.runOnUiThread { if (a.isFinishing || a.isDestroyed) return@runOnUiThread
                when (cl.kind) {
                    AuthCore.ClaimKind.CODE -> {
                        Ui.toast(a, "🎉 신청이 승인되어 인증코드를 자동으로 등록합니다")
                        check(a, cl.info, onOk)
                    }
                    AuthCore.ClaimKind.REJECTED -> {
                        // 재신청이면 거절 안내 없이 바로 신청 화면을 연다
                        if (reapply) { openApply(a); return@runOnUiThread }
                        prompt(a, "신청이 거절되었습니다" +
                            (if (cl.info.isNotEmpty()) " (사유: ${cl.info})" else "") +
                            ". 다시 신청하려면 '신청·코드받기'를 누르세요", onOk, true)
                    }
                    // No reapply flag here, so pressing the button again checks the status again.
                    AuthCore.ClaimKind.WAIT -> prompt(a, "신청이 접수되어 입금 확인 중입니다. 승인되면 '신청·코드받기'를 다시 눌러 주세요", onOk)
                    AuthCore.ClaimKind.EXTENDED -> {   // 연장 승인 → 다시 인증 확인
                        Ui.toast(a, "연장이 승인되었습니다. 다시 확인합니다")
                        // gate is run again from the start, which checks the stored code and
                        // stores its new exp on success.
                        gate(a, onOk)
                    }
                    AuthCore.ClaimKind.NETWORK -> Ui.toast(a, "인증 서버에 연결할 수 없습니다. 인터넷을 확인하세요")
                    AuthCore.ClaimKind.FAKE -> Ui.toast(a, "인증 응답이 올바르지 않습니다")
                    // With no order on record, the in-app order screen opens; the applied flag is
                    // not set here.
                    AuthCore.ClaimKind.NONE -> openApply(a)   // 이력 없음 → 신청 화면
                }
            }
        }.start()
    }

    /** 서비스 일시 중지 안내 */
    private fun stopDialog(a: Activity, msg: String) {
        // The message comes from the server's STOP response; the dialog only closes, and onOk is
        // not called.
        val dlg = AlertDialog.Builder(a)
            .setTitle("서비스 일시 중지").setMessage(msg)
            .setPositiveButton("확인", null)
        dlg.showThemed()
    }

    /** 구매 신청 화면(OrderWebActivity)을 연다 */
    fun openOrder(a: Activity) = openApply(a)

    /**
     * Shared by openOrder and applyOrClaim; this path does not touch the applied flag, unlike
     * openWeb.
     */
    private fun openApply(a: Activity) {
        // 인앱 신청 화면
        a.startActivity(Intent(a, OrderWebActivity::class.java))
    }

    /** 신청 페이지를 브라우저로 열기 — applied 플래그를 세운 뒤 연다 */
    fun openWeb(a: Activity) {
        // The flag is set before the launch attempt, so it stays set even when no browser can open
        // the page.
        sp(a).edit().putBoolean("applied", true).apply()
        try {
            // 연장/신규 구분은 applyUrl의 해시(#extend / #order)
            a.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(applyUrl(a))))
        } catch (e: Exception) { Ui.toast(a, "브라우저를 열 수 없습니다") }
    }

    /** 신청 완료 표시(applied 플래그) */
    fun markApplied(c: Context) { sp(c).edit().putBoolean("applied", true).apply() }
}
