/*
 * The announcement part of the music card. 멘트 입력 opens an editor for MentStore's lines, with
 * lines appended from a text file or an address; 녹음 멘트 opens the list of recorded clips
 * (import, send on air, preview, rename, delete). The scheduler runs in tick() and on each track
 * start while live and neither relaying nor in fallback: a due line's PCM (its recorded clip, else
 * its speech) goes to the mixer and the line leaves MentStore; a line whose PCM is not ready stays.
 */
package kr.dordator.onaircaster

import android.net.Uri
import android.os.SystemClock
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import java.util.Calendar

/** 멘트 — 멘트 입력창, 녹음 멘트 화면, 방송 중 멘트 예약 실행. */
class MentUi(private val a: MainActivity) {
    private val ink = ContextCompat.getColor(a, R.color.cs_ink)
    private val sub = ContextCompat.getColor(a, R.color.cs_sub)
    private val density = a.resources.displayMetrics.density
    private fun dp(v: Int) = (v * density).toInt()

    /** 지금 재생 중인 곡 번호 (1부터, 0 = 아직 없음). */
    private var track = 0

    // ---- 멘트 입력창 ----
    private var edit: EditText? = null
    private val pickText = a.registerForActivityResult(ActivityResultContracts.OpenDocument()) { u ->
        if (u != null) MentImport.readFile(a, u)?.let { addLines(it) } ?: Ui.toast(a, "파일을 읽을 수 없습니다")
    }

    // ---- 녹음 멘트 화면 ----
    private var list: LinearLayout? = null
    private var status: TextView? = null
    private var bar: ProgressBar? = null
    private var importing = false
    private var delName: String? = null     // 삭제를 한 번 누른 멘트
    private var delAllAt = 0L               // 모두 삭제를 처음 누른 때 (3초 안에 한 번 더)
    private val pickAudio = a.registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { us ->
        if (us.isNotEmpty()) importAll(us)
    }

    init {
        a.findViewById<View>(R.id.btnMentEdit).setOnClickListener { editor() }
        a.findViewById<View>(R.id.btnRecorded).setOnClickListener { recordedScreen() }
        // 디코더 스레드에서 불린다 — UI 스레드로 넘겨 곡 시작 멘트를 바로 확인
        a.player.onTrackStart = { n -> a.runOnUiThread { track = n; schedule() } }
        prepareSpeech()
    }

    fun tick() { schedule() }

    fun onLive(live: Boolean) { if (!live) track = 0 }

    // ================= 예약 실행 =================

    /** 녹음 멘트 이름이 아닌 줄의 글자를 미리 음성으로 만들어 둔다. */
    private fun prepareSpeech() =
        a.speaker.prepare(a.mentStore.items().map { it.text }.distinct().filterNot { a.recorded.has(it) })

    /** 녹음 멘트가 그 이름이면 녹음, 아니면 합성 음성. 아직 없으면 null. */
    private fun pcmOf(text: String): ShortArray? = a.recorded.get(text) ?: a.speaker.get(text)

    /** 때가 된 멘트를 차례대로 믹서에 넣고 목록에서 지운다. */
    private fun schedule() {
        val e = a.engine ?: return
        if (a.relayMode || e.fallbackActive) return
        val p = a.player
        val c = Calendar.getInstance()
        val now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)
        val done = HashSet<String>()
        for (it in a.mentStore.items()) {
            if (it.line in done) continue
            if (it.min >= 0) { if (it.min != now) continue }
            else if (it.track != track || !p.playing || (it.at > 0 && p.durationSec <= 0)) continue   // 중간·끝은 곡 길이를 알아야
            if (it.min < 0 && it.at == 0 && p.positionSec >= 1) continue   // 시작 멘트는 곡이 시작할 때만
            if (it.at == 1 && p.positionSec < p.durationSec / 2) continue
            val pcm = pcmOf(it.text) ?: continue
            if (it.at == 2) {
                // 멘트 길이 + 1초 전에 시작 (겹치기면 전환 시간만큼 더 일찍), 곡보다 길면 시작 직후
                val lead = pcm.size / BroadcastEngine.RATE + 1 + (if (p.fadeMode == MusicPlayer.FADE_OVERLAP) p.fadeSec else 0)
                if (p.positionSec < p.durationSec - lead) continue
            }
            e.mixer.playMent(pcm)
            a.mentStore.remove(it)
            done += it.line
        }
    }

    // ================= 멘트 입력 =================

    private fun editor() {
        val box = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), 0) }
        box.addView(TextView(a).apply {
            text = "한 줄에 하나씩 멘트#조건\n예) 안녕하세요#1 · 좋은 노래죠#3중간 · 다음 곡입니다#3끝 · 감사합니다#14:21"
            textSize = 12.5f; setTextColor(sub)
        })
        var opened = a.mentStore.raw.lines().map { it.trim() }.toSet()   // 연 때 저장돼 있던 줄
        val ed = EditText(a).apply {
            setText(a.mentStore.raw); setTextColor(ink); gravity = Gravity.TOP; minLines = 6
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        }
        edit = ed
        box.addView(ed)
        val row = LinearLayout(a)
        row.addView(btn("파일에서 (폰)") { pickText.launch(arrayOf("text/*")) }, weight(0))
        row.addView(btn("주소에서 (서버)") { askUrl() }, weight(6))
        var armed = false
        row.addView(btn("삭제") { b ->
            if (!armed) { armed = true; b.text = "한 번 더 누르면 삭제"; return@btn }
            armed = false; b.text = "삭제"
            ed.setText(""); a.mentStore.raw = ""; opened = emptySet()
            Ui.toast(a, "멘트를 모두 지웠습니다")
        }, weight(6))
        box.addView(row)
        AlertDialog.Builder(a).setTitle("🎙️ 멘트 입력").setView(ScrollView(a).apply { addView(box) })
            .setPositiveButton("저장") { _, _ ->
                // 연 뒤에 방송에 나가 목록에서 빠진 줄은 다시 넣지 않는다
                val gone = opened - a.mentStore.raw.lines().map { it.trim() }.toSet()
                a.mentStore.raw = ed.text.lines().filterNot { it.trim() in gone }.joinToString("\n")
                prepareSpeech()   // 방송 중에도 바로 새 멘트 준비
                Ui.toast(a, "저장했습니다 · 멘트 ${a.mentStore.items().size}개")
            }
            .setNegativeButton("닫기", null).showThemed()
            .setOnDismissListener { if (edit === ed) edit = null }
    }

    private fun askUrl() {
        val ed = EditText(a).apply {
            hint = "http://…/ments.txt"; setTextColor(ink); setSingleLine()
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
        }
        val box = LinearLayout(a).apply { setPadding(dp(20), dp(8), dp(20), 0); addView(ed, LinearLayout.LayoutParams(-1, -2)) }
        AlertDialog.Builder(a).setTitle("멘트 주소에서 불러오기").setView(box)
            .setPositiveButton("불러오기") { _, _ ->
                val url = ed.text.toString().trim()
                if (url.isEmpty()) { Ui.toast(a, "주소를 입력하세요"); return@setPositiveButton }
                Ui.toast(a, "불러오는 중…")
                Thread {
                    val t = MentImport.readUrl(url)
                    a.runOnUiThread { if (t == null) Ui.toast(a, "주소에서 읽지 못했습니다") else addLines(t) }
                }.start()
            }
            .setNegativeButton("취소", null).showThemed()
    }

    /** 불러온 글에서 입력창에 아직 없는 줄만 덧붙인다. */
    private fun addLines(text: String) {
        val ed = edit ?: return
        val have = ed.text.lines().map { it.trim() }.toMutableSet()
        val fresh = text.lines().map { it.replace("\uFEFF", "").trim() }.filter { it.isNotEmpty() && have.add(it) }
        if (fresh.isNotEmpty()) {
            val old = ed.text.toString().trimEnd()
            ed.setText((if (old.isEmpty()) "" else old + "\n") + fresh.joinToString("\n"))
        }
        Ui.toast(a, if (fresh.isEmpty()) "새로 추가할 줄이 없습니다" else "${fresh.size}줄을 불러왔습니다 · 저장을 누르면 적용됩니다")
    }

    // ================= 녹음 멘트 =================

    private fun recordedScreen() {
        val box = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), 0) }
        box.addView(btn("파일 불러오기") {
            if (importing) Ui.toast(a, "변환 중에는 불러올 수 없습니다") else pickAudio.launch(arrayOf("audio/*"))
        }, LinearLayout.LayoutParams(-1, dp(44)))
        val st = TextView(a).apply { textSize = 12.5f; setTextColor(sub); setPadding(0, dp(6), 0, dp(4)) }
        val pb = ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal).apply { visibility = View.GONE }
        val lst = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        box.addView(st); box.addView(pb, LinearLayout.LayoutParams(-1, -2)); box.addView(lst)
        box.addView(btn("모두 삭제") { b ->
            val now = SystemClock.uptimeMillis()
            if (delAllAt > 0 && now - delAllAt <= 3000) {
                delAllAt = 0; b.text = "모두 삭제"
                a.recorded.stopPreview()
                Ui.toast(a, "${a.recorded.removeAll()}개를 지웠습니다")
                prepareSpeech(); fill()
            } else {
                delAllAt = now; b.text = "3초 안에 한 번 더 누르면 모두 삭제"
                b.postDelayed({ if (delAllAt == now) { delAllAt = 0; b.text = "모두 삭제" } }, 3000)
            }
        }, LinearLayout.LayoutParams(-1, dp(44)).apply { topMargin = dp(10) })
        list = lst; status = st; bar = pb
        delName = null; delAllAt = 0
        fill()
        AlertDialog.Builder(a).setTitle("🎤 녹음 멘트").setView(ScrollView(a).apply { addView(box) })
            .setNegativeButton("닫기", null).showThemed()
            .setOnDismissListener { a.recorded.stopPreview(); if (list === lst) { list = null; status = null; bar = null } }
    }

    /** 목록을 다시 그린다: 이름(초) · 듣기/정지 · 삭제. */
    private fun fill() {
        val lst = list ?: return
        lst.removeAllViews()
        val names = a.recorded.names()
        if (!importing) status?.text = if (names.isEmpty()) "녹음 멘트가 없습니다 — 파일 불러오기로 추가하세요"
            else "${names.size}개 · 이름을 누르면 방송에 나갑니다 · 길게 누르면 이름 바꾸기"
        for (n in names) {
            val row = LinearLayout(a).apply { gravity = Gravity.CENTER_VERTICAL }
            row.addView(TextView(a).apply {
                text = "$n (${a.recorded.seconds(n)}초)"; textSize = 15f; setTextColor(ink); setPadding(0, dp(12), 0, dp(12))
                setOnClickListener { onAir(n) }
                setOnLongClickListener { rename(n); true }
            }, LinearLayout.LayoutParams(0, -2, 1f))
            row.addView(btn(if (a.recorded.previewName == n) "정지" else "듣기") { listen(n) }, LinearLayout.LayoutParams(-2, dp(40)))
            row.addView(btn(if (delName == n) "한 번 더" else "삭제") {
                if (delName == n) { delName = null; if (a.recorded.previewName == n) a.recorded.stopPreview(); a.recorded.remove(n); prepareSpeech(); Ui.toast(a, "'$n'을 지웠습니다") }
                else delName = n
                fill()
            }, LinearLayout.LayoutParams(-2, dp(40)).apply { marginStart = dp(6) })
            lst.addView(row)
        }
    }

    /** 방송 중이면 믹서 대기열에 넣는다 (이미 나가는 멘트가 있으면 그 뒤에). */
    private fun onAir(n: String) {
        val e = a.engine
        if (e == null || a.relayMode) { Ui.toast(a, "녹음 멘트는 방송 중에만 나갑니다 (서버 중계 중에는 안 됩니다)"); return }
        val pcm = a.recorded.get(n) ?: run { Ui.toast(a, "'$n'을 읽지 못했습니다"); return }
        val waiting = e.mixer.pendingMents() > 0
        e.mixer.playMent(pcm)
        Ui.toast(a, if (waiting) "대기열에 넣었습니다: $n" else "방송에 내보냅니다: $n")
    }

    /** 폰 스피커로 미리 듣기 (방송에는 나가지 않는다). */
    private fun listen(n: String) {
        if (a.recorded.previewName == n) a.recorded.stopPreview()
        else a.recorded.get(n)?.let { a.recorded.preview(n, it) { fill() } }
        fill()
    }

    private fun rename(n: String) {
        val ed = EditText(a).apply { setText(n); setTextColor(ink); setSingleLine() }
        val box = LinearLayout(a).apply { setPadding(dp(20), dp(8), dp(20), 0); addView(ed, LinearLayout.LayoutParams(-1, -2)) }
        AlertDialog.Builder(a).setTitle("이름 바꾸기").setView(box)
            .setPositiveButton("바꾸기") { _, _ ->
                val w = ed.text.toString().trim()
                val r = if (w.isEmpty()) null else a.recorded.rename(n, w)
                Ui.toast(a, if (r == null) "같은 이름이 있거나 이름이 비어 있어 '$n' 그대로 둡니다" else "이름을 '$r'(으)로 바꿨습니다")
                prepareSpeech(); fill()
            }
            .setNegativeButton("취소", null).showThemed()
    }

    /** 고른 파일들을 작업 스레드에서 차례로 변환해 저장한다. 변환 중에는 새로 불러올 수 없다. */
    private fun importAll(us: List<Uri>) {
        if (importing) { Ui.toast(a, "변환 중에는 불러올 수 없습니다"); return }
        importing = true
        Thread {
            var added = 0
            var err: String? = null
            us.forEachIndexed { i, u ->
                a.runOnUiThread {
                    status?.text = "${i + 1} / ${us.size} 변환 중"
                    bar?.apply { visibility = View.VISIBLE; max = us.size; progress = i }
                }
                if (a.recorded.import_(u) != null) added++ else err = a.recorded.lastError
            }
            a.runOnUiThread {
                importing = false
                bar?.visibility = View.GONE
                fill()
                Ui.toast(a, when {
                    err == null -> "${added}개를 추가했습니다"
                    added > 0 -> "${added}개를 추가했습니다 · $err"
                    else -> err!!
                })
            }
        }.start()
    }

    // ---- 작은 도우미 ----
    private fun btn(label: String, onClick: (Button) -> Unit) = Button(a).apply {
        text = label; isAllCaps = false; textSize = 13f; minWidth = 0; minimumWidth = 0
        setTextColor(ink); setBackgroundResource(R.drawable.cs_btn_sub); setPadding(dp(10), 0, dp(10), 0)
        setOnClickListener { onClick(this) }
    }

    private fun weight(start: Int) = LinearLayout.LayoutParams(0, dp(44), 1f).apply { marginStart = dp(start); topMargin = dp(6) }
}
