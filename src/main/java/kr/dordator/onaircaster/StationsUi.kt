/*
 * The station card and its dialogs. The card shows ProfileStore's current station; tapping it
 * (not while live) opens the station list, where a tap makes a station current, a long press offers
 * edit/delete, and the buttons below add a station or run ProfileBackupUi's backup and restore.
 * The editor checks and saves one Profile; its connection test logs in once through
 * ShoutcastClient on a worker thread and only reports, it never saves.
 */
package kr.dordator.onaircaster

import android.graphics.Typeface
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

/** 방송국 카드 — 현재 방송국 표시, 목록(선택·수정·삭제·추가), 편집·접속 테스트, 백업/복원. */
class StationsUi(private val a: MainActivity) {
    private val txtName = a.findViewById<TextView>(R.id.txtStationName)
    private val txtHost = a.findViewById<TextView>(R.id.txtStationHost)
    // 결과 런처를 등록하므로 onCreate 안(이 생성자)에서 만든다
    private val backup = ProfileBackupUi(a, a.store) { n ->
        refresh(); fillList(); Ui.toast(a, "방송국 ${n}개를 불러왔습니다")
    }
    /** 열려 있는 목록 창과 그 줄 묶음, 편집 창 — 방송이 시작되면 닫는다. */
    private var listDlg: AlertDialog? = null
    private var rows: LinearLayout? = null
    private var editDlg: AlertDialog? = null

    private val density = a.resources.displayMetrics.density
    private fun dp(v: Int) = (v * density).toInt()
    private val ink = ContextCompat.getColor(a, R.color.cs_ink)
    private val sub = ContextCompat.getColor(a, R.color.cs_sub)

    init {
        a.findViewById<View>(R.id.stationCard).setOnClickListener {
            if (a.live) Ui.toast(a, "방송 중에는 방송국을 바꿀 수 없습니다") else showList()
        }
        refresh()
    }

    fun onLive(live: Boolean) {
        if (live) { listDlg?.dismiss(); editDlg?.dismiss() }
        refresh()
    }

    /** 카드 — 현재 방송국 이름과 주소:포트, 없으면 추가 안내. */
    private fun refresh() {
        val p = a.store.current()
        txtName.text = "📻 " + (p?.name ?: "방송국을 추가하세요")
        txtHost.text = p?.let { "${it.host}:${it.port}" } ?: "눌러서 서버 주소·포트·비밀번호를 입력합니다"
    }

    // ---- 방송국 목록 ----
    private fun showList() {
        val accent = Ui.themeColor(a, R.attr.appAccent)
        val onAccent = Ui.themeColor(a, R.attr.appOnAccent)
        val root = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(18), dp(22), dp(18), dp(16)) }
        root.addView(TextView(a).apply { text = "📻 방송국"; textSize = 18f; setTypeface(typeface, Typeface.BOLD); setTextColor(ink) })
        root.addView(TextView(a).apply {
            text = "눌러서 선택 · 길게 눌러 수정/삭제"; textSize = 12.5f; setTextColor(sub); setPadding(0, dp(4), 0, dp(4))
        })
        val box = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        root.addView(box)

        lateinit var dlg: AlertDialog
        fun btn(text: String, bg: Int, fg: Int, h: Int, onClick: () -> Unit) = root.addView(TextView(a).apply {
            this.text = text; textSize = 15f; setTypeface(typeface, Typeface.BOLD); gravity = Gravity.CENTER
            setTextColor(fg); setBackgroundResource(bg); isClickable = true; isFocusable = true
            setOnClickListener { onClick() }
        }, LinearLayout.LayoutParams(-1, dp(h)).apply { topMargin = dp(10) })
        btn("＋ 추가", R.drawable.cs_btn_main, onAccent, 52) { edit(null) }
        btn("💾 백업 저장", R.drawable.cs_btn_sub, accent, 46) { backup.backup() }
        btn("📂 백업에서 불러오기", R.drawable.cs_btn_sub, accent, 46) { backup.restore() }
        btn("닫기", R.drawable.cs_btn_sub, ink, 46) { dlg.dismiss() }

        dlg = AlertDialog.Builder(a).setView(ScrollView(a).apply { addView(root) }).create()
        dlg.setOnDismissListener { if (listDlg === dlg) { listDlg = null; rows = null } }
        listDlg = dlg; rows = box
        fillList()
        dlg.show()
        dlg.window?.setBackgroundDrawableResource(R.drawable.cs_bg_dialog)
    }

    /** 목록 줄을 저장소 내용대로 다시 채운다 (목록 창이 열려 있을 때만). */
    private fun fillList() {
        val box = rows ?: return
        box.removeAllViews()
        val list = a.store.all()
        val cur = a.store.currentId()
        if (list.isEmpty()) box.addView(TextView(a).apply {
            text = "등록된 방송국이 없습니다"; textSize = 14f; setTextColor(sub); setPadding(0, dp(12), 0, dp(4))
        })
        for (p in list) box.addView(TextView(a).apply {
            text = (if (p.id == cur) "✓ " else "") + p.name + "\n${p.host}:${p.port}"
            textSize = 15f; setTextColor(if (p.id == cur) Ui.themeColor(a, R.attr.appAccent) else ink)
            if (p.id == cur) setTypeface(typeface, Typeface.BOLD)
            setBackgroundResource(R.drawable.cs_bg_card); setPadding(dp(14), dp(10), dp(14), dp(10))
            setOnClickListener {
                a.store.setCurrent(p.id); refresh(); listDlg?.dismiss()
                Ui.toast(a, "${p.name} 방송국을 선택했습니다")
            }
            setOnLongClickListener { menu(p); true }
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
    }

    /** 길게 누름 — 수정 / 삭제. */
    private fun menu(p: Profile) {
        Ui.choose(a, p.name, listOf("✏️ 수정", "🗑 삭제")) { i ->
            if (i == 0) edit(p)
            else { a.store.remove(p.id); refresh(); fillList(); Ui.toast(a, "${p.name} 방송국을 지웠습니다") }
        }
    }

    // ---- 방송국 편집 ----
    /** old 가 null 이면 새 방송국. 수정은 id 를 지키고, 주소나 포트가 바뀌면 송출 포트를 다시 찾게 0 으로. */
    private fun edit(old: Profile?) {
        val root = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(4), dp(20), 0) }
        fun field(label: String, value: String, type: Int) = EditText(a).apply {
            setText(value); setSingleLine(); inputType = type; setTextColor(ink)
        }.also {
            root.addView(TextView(a).apply { text = label; textSize = 12.5f; setTextColor(sub); setPadding(0, dp(8), 0, 0) })
            root.addView(it)
        }
        val plain = InputType.TYPE_CLASS_TEXT
        val uri = plain or InputType.TYPE_TEXT_VARIATION_URI
        val eName = field("이름", old?.name ?: "", plain)
        val eHost = field("서버 주소", old?.host ?: "", uri)
        val ePort = field("포트", old?.port?.toString() ?: "", InputType.TYPE_CLASS_NUMBER)
        val ePass = field("비밀번호", old?.password ?: "", plain or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        val eStation = field("방송 이름 (비우면 이름)", old?.station ?: "", plain)
        val eGenre = field("장르", old?.genre ?: "", plain)
        val eUrl = field("홈페이지 주소", old?.url ?: "", uri)
        var bitrate = old?.bitrate ?: 128
        root.addView(Button(a).apply {
            fun show() { this.text = "비트레이트 $bitrate kbps" }
            show(); isAllCaps = false; setTextColor(ink); setBackgroundResource(R.drawable.cs_btn_sub)
            setOnClickListener {
                Ui.choose(a, "비트레이트", BITRATES.map { "$it kbps" }) { i -> bitrate = BITRATES[i]; show() }
            }
        }, LinearLayout.LayoutParams(-1, dp(46)).apply { topMargin = dp(12) })
        // 빠진 입력·접속 테스트 결과는 창 안에 적는다 (창이 열린 채로 고쳐서 저장할 수 있게)
        val status = TextView(a).apply {
            textSize = 13.5f; setTextColor(Ui.themeColor(a, R.attr.appAccent)); setPadding(0, dp(10), 0, dp(4))
        }
        root.addView(status)

        // 입력값 → 프로필. 빠진 것이 있으면 알리고 null (접속 테스트에는 이름이 없어도 된다)
        fun build(save: Boolean): Profile? {
            val host = eHost.text.toString().trim()
            val port = ePort.text.toString().trim().toIntOrNull() ?: 0
            val missing = listOfNotNull("이름".takeIf { save && eName.text.isBlank() },
                "서버 주소".takeIf { host.isEmpty() }, "포트(1~65535)".takeIf { port !in 1..65535 })
            if (missing.isNotEmpty()) { status.text = "입력하세요: " + missing.joinToString(", "); return null }
            val base = old ?: Profile(name = "", host = "", port = 0, password = "")
            return base.copy(name = eName.text.toString().trim(), host = host, port = port,
                password = ePass.text.toString(), station = eStation.text.toString().trim(),
                genre = eGenre.text.toString().trim(), url = eUrl.text.toString().trim(), bitrate = bitrate,
                sendPort = if (old != null && old.host == host && old.port == port) old.sendPort else 0)
        }

        val d = AlertDialog.Builder(a)
            .setTitle(if (old == null) "방송국 추가" else "방송국 수정")
            .setView(ScrollView(a).apply { addView(root) })
            .setPositiveButton("저장", null)
            .setNeutralButton("접속 테스트", null)
            .setNegativeButton("취소", null)
            .showThemed()
        editDlg = d
        // 버튼 누름이 창을 닫지 않게 show 뒤에 직접 건다
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val p = build(true) ?: return@setOnClickListener
            a.store.save(p)
            if (old == null) a.store.setCurrent(p.id)   // 새로 추가한 방송국은 바로 선택
            d.dismiss(); refresh(); fillList()
            Ui.toast(a, "${p.name} 방송국을 저장했습니다")
        }
        val btnTest = d.getButton(AlertDialog.BUTTON_NEUTRAL)
        btnTest.setOnClickListener {
            val p = build(false) ?: return@setOnClickListener
            btnTest.isEnabled = false
            status.text = "접속 확인 중…"
            Thread {
                val r = ShoutcastClient.openStream(p)
                if (r is Auth.Ok) try { r.socket.close() } catch (_: Exception) {}   // 확인만 하고 바로 끊음
                a.runOnUiThread { btnTest.isEnabled = true; status.text = say(r) }
            }.start()
        }
    }

    /** 접속 결과를 말로. */
    private fun say(r: Auth) = when (r) {
        is Auth.Ok -> "✅ 접속 성공 — 방송할 수 있습니다 (송출 포트 ${r.port})"
        Auth.BadPassword -> "❌ 비밀번호가 틀렸습니다"
        Auth.NoResponse -> "❌ 서버가 응답하지 않습니다"
        is Auth.Unreachable -> "❌ ${r.why}"
        is Auth.Unexpected -> "❌ 서버가 뜻밖의 답을 보냈습니다: ${r.text}"
    }

    companion object {
        val BITRATES = listOf(64, 96, 128, 192, 256, 320)
    }
}
