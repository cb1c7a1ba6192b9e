/*
 * Builds the app's short-lived UI entirely in code: a bottom toast attached straight into the
 * activity's content view, a generic list chooser, and dialogs for the sleep timer, a 12-hour
 * clock picker, the broadcast reservation notice and the help screen. Every dialog follows the
 * same path: read ink and sub colors from resources and accent colors from theme attributes
 * through themeColor, fill a vertical LinearLayout, create the AlertDialog, show it, and only then
 * set the window background drawable. Button listeners capture a lateinit dialog variable assigned
 * before show, so each tap dismisses first and then runs its callback. sleepPicker's clock option
 * opens clockPicker and hands onClock through as its onPick.
 */
package kr.dordator.onaircaster

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.util.Calendar

/**
 * 앱 전체 UI 유틸. 토스트, 공용 선택창, 종료 타이머 / 시각 선택 / 방송 예약 알림창과
 * 사용 방법(도움말) 다이얼로그.
 */
object Ui {

    /**
     * View tag used to find the toast still on screen, so at most one toast view is attached to
     * the content view at a time.
     */
    private const val TAG = "ui_toast"

    /**
     * Resolves the attribute against the activity theme with references followed and returns the
     * raw data field, which for a literal color attribute is the packed ARGB int. The boolean
     * result of resolveAttribute is not checked, so an attribute missing from the theme is not
     * reported.
     */
    fun themeColor(a: Activity, attr: Int): Int {
        val tv = TypedValue()
        a.theme.resolveAttribute(attr, tv, true)
        return tv.data
    }

    /** 화면 가장 아래에 짧게 떴다 사라지는 알림. 이전 토스트가 남아 있으면 교체해 쌓이지 않게. */
    fun toast(a: Activity, msg: CharSequence) {
        // All view work is posted to the UI thread, so callers on any thread may call this; if the
        // content view cannot be found the call quietly does nothing.
        a.runOnUiThread {
            val content = a.findViewById<ViewGroup>(android.R.id.content) ?: return@runOnUiThread
            val dp = a.resources.displayMetrics.density
            // The previous toast is dropped at once, without its fade; its pending delayed
            // fade-out still fires later, but its end action finds no parent and removes nothing.
            content.findViewWithTag<View>(TAG)?.let { content.removeView(it) }

            val tv = TextView(a).apply {
                tag = TAG
                text = msg
                textSize = 13.5f
                gravity = Gravity.CENTER
                setTextColor(themeColor(a, R.attr.appAccentLight))
                setBackgroundResource(R.drawable.cs_bg_toast)
                // Padding is converted from dp to whole pixels; at density 2.0 this gives 36 px
                // left and right and 24 px top and bottom.
                val ph = (18 * dp).toInt(); val pv = (12 * dp).toInt()
                setPadding(ph, pv, ph, pv)
                elevation = 12f * dp
                // Starts fully transparent so the animation below can fade it in.
                alpha = 0f
            }

            // 시스템 바(내비바) 높이만큼 올려 화면 맨 아래에 띄운다.
            val bottomInset = ViewCompat.getRootWindowInsets(content)
                ?.getInsets(WindowInsetsCompat.Type.systemBars())?.bottom ?: 0
            // The content view of an activity is a FrameLayout, so FrameLayout params let gravity
            // pin the toast to the bottom center.
            val lp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply {
                // The bottom margin stacks the system-bar inset and a fixed 72 dp gap; with a 48
                // px inset at density 2.5 that is 48 + 180 = 228 px above the bottom edge.
                bottomMargin = bottomInset + (72 * dp).toInt()
                rightMargin = (24 * dp).toInt(); leftMargin = (24 * dp).toInt()
            }
            content.addView(tv, lp)

            // Timeline: a 160 ms fade-in, then 2300 ms after posting a 220 ms fade-out, after
            // which the view removes itself; the toast is on screen for roughly 2.5 seconds.
            tv.animate().alpha(1f).setDuration(160).start()
            tv.postDelayed({
                tv.animate().alpha(0f).setDuration(220).withEndAction {
                    (tv.parent as? ViewGroup)?.removeView(tv)
                }.start()
            }, 2300)
        }
    }

    /** 선택지 목록에서 하나 고르는 공용 다이얼로그. */
    fun choose(a: Activity, title: String, labels: List<String>, onPick: (Int) -> Unit) {
        // The accent color is resolved once and reused for every row the adapter draws.
        val accent = themeColor(a, R.attr.appAccent)
        // 항목 글씨를 테마 액센트색으로
        // The adapter position of the tapped row is passed to onPick, so the index matches the
        // position in labels.
        AlertDialog.Builder(a)
            .setTitle(title)
            .setAdapter(ChooseAdapter(a, labels, accent)) { _, which -> onPick(which) }
            .showThemed()
    }

    /** 종료 타이머 선택 다이얼로그. onMinutes(0) 이면 타이머 끄기, onClock 은 실제 시각 지정. */
    fun sleepPicker(
        a: Activity,
        activeLabel: String?,
        onMinutes: (Int) -> Unit,
        onClock: (Int, Int) -> Unit
    ) {
        // Local helper turning dp into pixels, truncating toward zero; 52 dp at density 2.75
        // becomes 143 px.
        val dp = a.resources.displayMetrics.density
        fun dp(v: Int) = (v * dp).toInt()
        val ctx: Context = a
        val ink = ContextCompat.getColor(ctx, R.color.cs_ink)
        val sub = ContextCompat.getColor(ctx, R.color.cs_sub)
        val accent = themeColor(a, R.attr.appAccent)
        val onAccent = themeColor(a, R.attr.appOnAccent)

        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(20), dp(18), dp(16))
        }
        root.addView(TextView(ctx).apply {
            text = "🕓 종료 타이머"; textSize = 18f; setTypeface(typeface, Typeface.BOLD)
            setTextColor(ink)
        })
        root.addView(TextView(ctx).apply {
            // A non-null activeLabel means a timer is already set; it changes both this subtitle
            // and the bottom button's label and action.
            text = if (activeLabel != null) "지금 설정: $activeLabel" else "정한 시간이 되면 방송이 자동으로 종료됩니다"
            textSize = 12.5f; setTextColor(sub); setPadding(0, dp(4), 0, dp(14))
        })

        // Declared before the chips so their listeners can capture it; it is assigned before show,
        // so no chip can be tapped while it is still uninitialized.
        lateinit var dlg: AlertDialog
        // Builds a bold, centered, clickable chip that dismisses this dialog before running its
        // action, so a follow-up dialog such as the clock picker appears after this one closes.
        fun chip(label: String, bg: Int, fg: Int, onClick: () -> Unit) = TextView(ctx).apply {
            text = label; textSize = 15f; setTypeface(typeface, Typeface.BOLD)
            gravity = Gravity.CENTER; setTextColor(fg); setBackgroundResource(bg)
            isClickable = true; isFocusable = true
            setOnClickListener { dlg.dismiss(); onClick() }
        }

        // 분 단위 줄
        for (row in listOf(listOf(15, 30, 45), listOf(60, 90, 120))) {
            root.addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                for ((i, m) in row.withIndex()) {
                    // The tapped chip reports its minute value unchanged, for example
                    // onMinutes(90).
                    addView(chip("${m}분", R.drawable.cs_btn_sub, ink) { onMinutes(m) }, LinearLayout.LayoutParams(
                        0, dp(52), 1f).apply { if (i > 0) marginStart = dp(8) })
                }
            }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(8) })
        }
        // Opens clockPicker with its default title and OK label and passes onClock through, so the
        // caller receives a 24-hour hour and a minute.
        root.addView(chip("시각 지정  (예: 오후 11:30)", R.drawable.cs_btn_main, onAccent) {
            clockPicker(a, onPick = onClock)
        }, LinearLayout.LayoutParams(-1, dp(52)).apply { topMargin = dp(4) })

        // With a timer set, this chip calls onMinutes(0) to turn it off; with none, its action is
        // empty and the tap only dismisses the dialog.
        root.addView(chip(if (activeLabel != null) "타이머 끄기" else "닫기",
            R.drawable.cs_btn_stop, accent) { if (activeLabel != null) onMinutes(0) },
            LinearLayout.LayoutParams(-1, dp(46)).apply { topMargin = dp(10) })

        // The dialog is created, shown, and only after that given its background drawable through
        // its window.
        dlg = AlertDialog.Builder(ctx).setView(root).create()
        dlg.show()
        dlg.window?.setBackgroundDrawableResource(R.drawable.cs_bg_dialog)
    }

    /**
     * "오전/오후 + 시 + 분(5분 단위)" 시계 선택 다이얼로그 — 종료/예약 시각 공용.
     * 처음에는 지금부터 60분 뒤 시각(분은 5분 단위로 내림)이 선택돼 있다.
     * onPick(hour24, minute) — 24시간제 시·분으로 돌려준다.
     */
    fun clockPicker(a: Activity, title: String = "🕓 종료 시각 지정", okLabel: String = "이 시각에 종료",
                    onPick: (hour24: Int, minute: Int) -> Unit) {
        val dp = a.resources.displayMetrics.density
        fun dp(v: Int) = (v * dp).toInt()
        val ctx: Context = a
        val ink = ContextCompat.getColor(ctx, R.color.cs_ink)
        val sub = ContextCompat.getColor(ctx, R.color.cs_sub)
        val accent = themeColor(a, R.attr.appAccent)
        val onAccent = themeColor(a, R.attr.appOnAccent)

        // The default selection is one hour from now; at 22:47 it becomes 23:47, giving pm true,
        // h12 11 and minute 45 after flooring to five minutes.
        val def = Calendar.getInstance().apply { add(Calendar.MINUTE, 60) }
        var pm = def.get(Calendar.HOUR_OF_DAY) >= 12
        var h12 = def.get(Calendar.HOUR_OF_DAY) % 12
        // Hour 0 or 12 leaves a remainder of 0 on the 12-hour face and is shown as 12; at 23:30
        // the default 00:30 becomes AM, 12, 30.
        if (h12 == 0) h12 = 12
        var minute = (def.get(Calendar.MINUTE) / 5) * 5

        // Converts back to 24-hour time: 12 AM gives 0, 12 PM gives 12, 11 PM gives 23.
        fun hour24() = h12 % 12 + if (pm) 12 else 0

        val root = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(18), dp(20), dp(18), dp(16)) }
        root.addView(TextView(ctx).apply { text = title; textSize = 18f; setTypeface(typeface, Typeface.BOLD); setTextColor(ink) })
        val result = TextView(ctx).apply { textSize = 30f; setTypeface(typeface, Typeface.BOLD); setTextColor(accent); gravity = Gravity.CENTER
            setPadding(0, dp(10), 0, dp(12)) }
        root.addView(result)

        // Every selectable cell is recorded with a predicate that reports whether it matches the
        // current choice, so refresh can restyle the whole grid.
        val cells = ArrayList<Triple<TextView, () -> Boolean, Int>>()
        // Rewrites the big readout, for example "오후 11:05" with the minute padded to two digits,
        // and colors each cell as selected or not; it runs once before showing and after every
        // tap.
        fun refresh() {
            result.text = "${if (pm) "오후 " else "오전 "}${h12}:${minute.toString().padStart(2, '0')}"
            for ((cv, sel, _) in cells) {
                val s = sel()
                cv.setBackgroundResource(if (s) R.drawable.cs_btn_main else R.drawable.cs_btn_sub)
                cv.setTextColor(if (s) onAccent else ink)
            }
        }
        // A tap first runs onSel, which changes the captured pm, h12 or minute, and then calls
        // refresh, so the readout and highlights always follow the latest choice.
        fun cell(label: String, isSel: () -> Boolean, onSel: () -> Unit): TextView {
            val t = TextView(ctx).apply {
                text = label; textSize = 15f; setTypeface(typeface, Typeface.BOLD); gravity = Gravity.CENTER
                isClickable = true; isFocusable = true
                setOnClickListener { onSel(); refresh() }
            }
            cells.add(Triple(t, isSel, 0))
            return t
        }

        fun section(t: String) { root.addView(TextView(ctx).apply { text = t; textSize = 12f; setTextColor(sub); setPadding(0, dp(10), 0, dp(6)) }) }
        // Lays items out in rows of cols equal-weight cells; twelve hours with six columns give
        // rows starting at index 0 and 6, and the break stops a last row that would run past the
        // list.
        fun grid(items: List<String>, cols: Int, render: (i: Int, item: String) -> TextView) {
            for (r in items.indices step cols) {
                val row = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
                for (c in 0 until cols) {
                    val i = r + c
                    if (i >= items.size) break
                    row.addView(render(i, items[i]), LinearLayout.LayoutParams(0, dp(44), 1f)
                        .apply { if (c > 0) marginStart = dp(6); bottomMargin = dp(6) })
                }
                root.addView(row)
            }
        }

        section("오전 / 오후")
        // Index 0 is AM and index 1 is PM, so the selection test compares pm with whether the
        // index is 1.
        grid(listOf("오전", "오후"), 2) { i, lab -> cell(lab, { pm == (i == 1) }) { pm = (i == 1) } }

        section("시")
        // Cell index i stands for hour i + 1, so the labels run 1 to 12 and h12 always stays
        // within that range.
        grid((1..12).map { it.toString() }, 6) { i, lab -> cell(lab, { h12 == i + 1 }) { h12 = i + 1 } }

        section("분")
        // Twelve minute cells, 00 through 55; index i stands for minute i * 5, and because the
        // default minute was floored to a multiple of five exactly one cell starts selected.
        grid((0..55 step 5).map { it.toString().padStart(2, '0') }, 6) { i, lab ->
            cell(lab, { minute == i * 5 }) { minute = i * 5 }
        }

        lateinit var dlg: AlertDialog
        root.addView(TextView(ctx).apply {
            text = okLabel; textSize = 15f; setTypeface(typeface, Typeface.BOLD); gravity = Gravity.CENTER
            setTextColor(onAccent); setBackgroundResource(R.drawable.cs_btn_main)
            isClickable = true; isFocusable = true
            // Dismisses and hands back the 24-hour hour and the minute only; which day that time
            // falls on is left to the caller.
            setOnClickListener { dlg.dismiss(); onPick(hour24(), minute) }
        }, LinearLayout.LayoutParams(-1, dp(52)).apply { topMargin = dp(12) })

        root.addView(TextView(ctx).apply {
            text = "취소"; textSize = 14f; gravity = Gravity.CENTER; setTextColor(accent)
            setBackgroundResource(R.drawable.cs_btn_stop); isClickable = true; isFocusable = true
            // Cancel only dismisses; onPick is never called on this path.
            setOnClickListener { dlg.dismiss() }
        }, LinearLayout.LayoutParams(-1, dp(44)).apply { topMargin = dp(8) })

        refresh()
        // The root is wrapped in a ScrollView so the full grid and both buttons stay reachable on
        // short screens.
        dlg = AlertDialog.Builder(ctx).setView(ScrollView(ctx).apply { addView(root) }).create()
        dlg.show(); dlg.window?.setBackgroundDrawableResource(R.drawable.cs_bg_dialog)
    }

    /** 방송 예약 알림창 — "방송이 시작될 시각"을 띄운다.
     *  버튼 : [시각 바꾸기](onChange) / [예약 취소](onCancel) / [닫기]. */
    fun schedPicker(a: Activity, label: String, onChange: () -> Unit, onCancel: () -> Unit) {
        // Local helper that multiplies by display density and truncates, giving pixels exactly as
        // the dp helpers in the other dialogs do.
        val dp = a.resources.displayMetrics.density
        fun dp(v: Int) = (v * dp).toInt()
        val ctx: Context = a
        val ink = ContextCompat.getColor(ctx, R.color.cs_ink)
        val sub = ContextCompat.getColor(ctx, R.color.cs_sub)
        val accent = themeColor(a, R.attr.appAccent)
        val onAccent = themeColor(a, R.attr.appOnAccent)

        val root = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(18), dp(22), dp(18), dp(16)) }
        root.addView(TextView(ctx).apply { text = "🕓 방송 예약"; textSize = 18f; setTypeface(typeface, Typeface.BOLD); setTextColor(ink) })
        root.addView(TextView(ctx).apply {
            // The label is shown exactly as the caller formats it, large and in the accent color.
            text = label; textSize = 34f; setTypeface(typeface, Typeface.BOLD); setTextColor(accent)
            gravity = Gravity.CENTER; setPadding(0, dp(14), 0, dp(2))
        })
        root.addView(TextView(ctx).apply {
            text = "이 시각에 방송이 자동으로 시작됩니다"; textSize = 13f; setTextColor(sub); gravity = Gravity.CENTER
            setPadding(0, 0, 0, dp(18))
        })

        lateinit var dlg: AlertDialog
        // Every button dismisses this dialog before its callback, so onChange can open a new time
        // picker without two dialogs stacked.
        fun btn(text: String, bg: Int, fg: Int, h: Int, onClick: () -> Unit) = TextView(ctx).apply {
            this.text = text; textSize = 15.5f; setTypeface(typeface, Typeface.BOLD); gravity = Gravity.CENTER
            setTextColor(fg); setBackgroundResource(bg); isClickable = true; isFocusable = true
            setOnClickListener { dlg.dismiss(); onClick() }
        }

        root.addView(btn("시각 바꾸기", R.drawable.cs_btn_main, onAccent, 54) { onChange() },
            LinearLayout.LayoutParams(-1, dp(54)).apply { topMargin = dp(10) })
        root.addView(btn("예약 취소", R.drawable.cs_btn_stop, accent, 54) { onCancel() },
            LinearLayout.LayoutParams(-1, dp(54)).apply { topMargin = dp(10) })
        // The close button passes an empty action, so it only dismisses.
        root.addView(btn("닫기", R.drawable.cs_btn_sub, ink, 46) { },
            LinearLayout.LayoutParams(-1, dp(46)).apply { topMargin = dp(10) })

        dlg = AlertDialog.Builder(ctx).setView(root).create()
        dlg.show()
        dlg.window?.setBackgroundDrawableResource(R.drawable.cs_bg_dialog)
    }

    /**
     * 사용 방법 안내. 번호 붙은 카드 단위로 묶었다.
     * 인증코드가 있으면 맨 위에 인증코드 · 기간 연장 신청 버튼을 띄운다.
     */
    fun help(a: Activity) {
        // Local helper turning dp into whole pixels for this dialog.
        val dp = a.resources.displayMetrics.density
        fun dp(v: Int) = (v * dp).toInt()
        val ctx: Context = a
        val ink = ContextCompat.getColor(ctx, R.color.cs_ink)
        val sub = ContextCompat.getColor(ctx, R.color.cs_sub)
        val accent = themeColor(a, R.attr.appAccent)
        val accentLight = themeColor(a, R.attr.appAccentLight)
        val onAccent = themeColor(a, R.attr.appOnAccent)

        // LinearLayout 레이아웃 파라미터를 한 줄로 만드는 도우미
        fun lp(vararg mods: (LinearLayout.LayoutParams) -> Unit) =
            LinearLayout.LayoutParams(-1, -2).apply { mods.forEach { it(this) } }
        // A new drawable is made on every call, so badges and bullet dots never share one drawable
        // instance.
        fun oval(color: Int) = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(color) }
        // "**굵은 강조**" → 굵고 색 입힌 글씨
        fun rich(color: Int, text: String) = SpannableStringBuilder().apply {
            // Splitting on the double-asterisk marker puts emphasized text at odd indexes: "A
            // **B** C" splits into "A ", "B", " C", and only "B" is made bold and colored. An
            // unmatched marker, as in "x **y", makes everything after it emphasized.
            text.split("**").forEachIndexed { i, part ->
                val start = length; append(part)
                if (i % 2 == 1) {
                    setSpan(StyleSpan(Typeface.BOLD), start, length, 0)
                    setSpan(ForegroundColorSpan(color), start, length, 0)
                }
            }
        }
        // 번호·제목·단계 항목으로 이루어진 안내 카드 한 장을 root 에 붙인다.
        fun card(root: LinearLayout, num: Int, title: String, items: List<String>) {
            // Each card is its own vertical box with the card background, added to the given root
            // with a 12 dp gap above it.
            val box = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundResource(R.drawable.cs_bg_card)
                setPadding(dp(16), dp(15), dp(16), dp(16))
            }
            // 번호 배지 + 제목
            box.addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                addView(TextView(ctx).apply {
                    text = num.toString(); textSize = 13.5f; setTypeface(typeface, Typeface.BOLD)
                    gravity = Gravity.CENTER; setTextColor(onAccent); background = oval(accent)
                }, lp({ it.width = dp(28); it.height = dp(28) }))
                addView(TextView(ctx).apply {
                    text = title; textSize = 17f; setTypeface(typeface, Typeface.BOLD); setTextColor(ink)
                }, lp({ it.width = -2; it.height = -2 }, { it.marginStart = dp(11) }))
            })
            // 항목 줄 — 액센트색 점 + "**굵은 강조**"를 밝은 액센트 글씨로 강조
            for (item in items) {
                box.addView(LinearLayout(ctx).apply {
                    orientation = LinearLayout.HORIZONTAL
                    // A 6 dp dot pushed down 10 dp so it lines up with the first line of the item
                    // text beside it.
                    addView(View(ctx).apply { background = oval(accent) },
                        lp({ it.width = dp(6); it.height = dp(6) }, { it.topMargin = dp(10) },
                           { it.marginStart = dp(3) }, { it.marginEnd = dp(11) }))
                    addView(TextView(ctx).apply {
                        text = rich(accentLight, item); textSize = 14.5f; setTextColor(ink)
                        setLineSpacing(0f, 1.35f)
                    }, lp({ it.width = 0; it.weight = 1f }))
                }, lp({ it.width = -1; it.height = -2 }, { it.topMargin = dp(9) }))
            }
            root.addView(box, lp({ it.width = -1; it.height = -2 }, { it.topMargin = dp(12) }))
        }

        // 인증코드 버튼은 다이얼로그가 뜬 뒤에만 닫을 수 있도록 따로 잡아 둔다.
        var openDlg: AlertDialog? = null
        // Root column holding the title, the optional code button, ten cards and the close button,
        // in that order.
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(22), dp(16), dp(16))
        }

        // 제목 + 안내
        root.addView(TextView(ctx).apply {
            text = "💡 사용 방법"; textSize = 22f; setTypeface(typeface, Typeface.BOLD)
            setTextColor(ink); setPadding(dp(4), 0, dp(4), 0)
        })
        root.addView(TextView(ctx).apply {
            text = "처음 쓰시는 분을 위한 안내입니다"; textSize = 13f; setTextColor(sub)
            setPadding(dp(4), dp(3), dp(4), dp(4))
        })

        // 인증코드가 이미 있을 때만 기간 연장 신청 버튼을 띄운다.
        if (AppAuth.hasCode(ctx)) {
            // This button appears only when AppAuth.hasCode reports a stored code for this
            // context.
            root.addView(TextView(ctx).apply {
                text = "🔑  인증코드 · 기간 연장 신청"; textSize = 15f; setTypeface(typeface, Typeface.BOLD)
                gravity = Gravity.CENTER; setTextColor(accent)
                minHeight = dp(48); setPadding(dp(14), dp(8), dp(14), dp(8))
                // An outlined pill with no fill; the 24 dp radius is half the 48 dp minimum
                // height, so the ends are fully rounded at that height.
                background = GradientDrawable().apply {
                    cornerRadius = dp(24).toFloat(); setStroke(dp(2), accent)
                }
                isClickable = true; isFocusable = true
                // openDlg is filled in only after the dialog is shown, so the null-safe call
                // dismisses the help dialog when there is one and then hands the activity to
                // AppAuth.openOrder.
                setOnClickListener { openDlg?.dismiss(); AppAuth.openOrder(a) }
            }, lp({ it.width = -1; it.height = -2 }, { it.topMargin = dp(8) }))
        }

        // The card numbers are passed in by hand and shown on the badges; card 3's text sends
        // readers to card 7 by number, so reordering cards means updating that text too.
        card(root, 1, "처음 시작", listOf(
            "**방송국 카드**를 눌러 서버 주소·포트·비밀번호를 입력하고 **접속 테스트**로 확인한 뒤 저장합니다.",
            "메인 화면에서 **방송 시작**을 누르면 방송이 시작되고, 다시 누르면 정지합니다.",
            "방송국을 여러 개 등록해 두고 선택할수 있습니다. 방송 중에는 바꿀 수 없습니다.",
            "방송국 목록 화면 아래의 **백업 저장**으로 방송국 정보를 파일에 보관해 두면, 앱을 새로 설치했을 때 **백업에서 불러오기**로 그대로 되살릴 수 있습니다. 백업할 때 정한 암호를 꼭 기억해 두세요."))
        card(root, 2, "마이크", listOf(
            "**누르고 말하기**는 누르고 있는 동안만 마이크가 켜집니다.",
            "**고정**을 켜면 손을 떼도 마이크가 계속 켜져 있습니다.",
            "말하는 동안 음악이 **자동으로 줄었다가** 말이 끝나면 원상복구 됩니다. 줄이는 정도는 단계 버튼으로 선택합니다.",
            "마이크 볼륨 크기는 슬라이더로 조절하고, 가운데가 원래 소리입니다.",
            "**에코**는 노래방처럼 목소리에 메아리와 울림을 더합니다. 끔·약·보통·강을 고르고, **세부 조절**에서 에코 크기·간격·반복, 울림 크기·길이, 소리 톤을 직접 맞출 수 있습니다."))
        card(root, 3, "음악 재생", listOf(
            "**곡 추가**로 음악 파일을 선택하거나, **재생목록** 화면에서 폴더째 추가합니다.",
            "폰에 파일이 없어도 **인터넷 주소의 음악**을 목록으로 불러와 방송할 수 있습니다. 자세한 방법은 아래 **7번**을 보세요.",
            "방송을 시작하면 선택된 곡이 **자동으로 재생**됩니다.",
            "이전·다음, **셔플**, **반복**(전체·한곡·안함)을 선택할수 있습니다.",
            "**진행바**를 누르거나 끌면 그 위치로 이동합니다.",
            "**곡 전환**: 페이드는 앞 곡이 줄어 조용해진 뒤 다음 곡이 커지고, 겹치기는 앞 곡 끝과 다음 곡 시작이 동시에 섞이며 넘어갑니다. 길이는 2·3·5초 중에서 고릅니다.",
            "**현재 곡이 끝나면 방송 종료**를 켜면 그 곡이 끝난 뒤 방송이 멈춥니다.",
            "재생목록에서 곡 제목을**길게 눌러 아래 위로 끌면** 순서가 바뀌고, **옆으로 밀면** 삭제됩니다."))
        card(root, 4, "서버 중계", listOf(
            "**서버 중계**를 선택하고 다른 방송국 주소를 넣으면, 그 방송을 그대로 내 방송국으로 송출합니다.",
            "중계 중에는 **마이크와 음악을 쓸 수 없고** 흐리게 표시됩니다.",
            "방송 중에는 모드를 바꿀 수 없으니 먼저 방송을 멈추세요.",
            "**무음이 이어지면 서버 중계로 자동 전환**: 중계 주소가 등록되어 있을때 버턴을 켜면, 지정한 시간(15·30·60초) 동안 소리가 없을 때 그 방송을 대신 내보내고 소리가 다시 나오면 자동으로 돌아옵니다."))
        card(root, 5, "종료 타이머 · 방송 예약", listOf(
            "**종료 타이머**: 방송 중에 눌러서 **15·30·45·60·90·120분** 중 고르면 그 시간이 지난 뒤 방송이 자동으로 꺼집니다.",
            "**시각 지정**을 누르면 오전/오후, 시, 분(5분 단위)을 골라 **원하는 시각에 종료**할 수 있습니다.",
            "**방송 예약**: 방송을 시작하기 전에 시각을 지정해 두면 그 시각에 방송이 자동으로 시작됩니다. 선택해 둔 방송국과 재생 방식(파일 재생·서버 중계)으로 시작됩니다.",
            "**지금보다 이전 시각을 고르면 내일 그 시각으로 지정됩니다.** 예를 들어 밤 11시에 오전 1시를 고르면 내일 오전 1시입니다. 종료 타이머와 방송 예약 모두 같습니다.",
            "내일로 지정된 경우 버튼과 안내 문구에 **내일 01:00**처럼 표시됩니다. 오늘 시각이면 시각만 표시됩니다.",
            "지금 시각과 거의 같은 시각(30초 이내)을 고르면 이미 지난 것으로 보고 내일로 지정합니다.",
            "예약 대기 중에는 알림바에 시작 시각이 표시되고, 거기서 **예약 취소**를 할 수 있습니다. 예약 버튼을 다시 누르면 **시각 바꾸기 / 예약 취소**를 고를 수 있습니다.",
            "방송 중에는 예약할 수 없고, 예약 방송은 화면이 꺼져 있으면 마이크가 잠겨 있다가 앱 화면을 열면 쓸 수 있습니다."))
        card(root, 6, "알아두세요", listOf(
            "화면을 꺼도 방송은 계속됩니다. 알림창에서 **마이크 켜기/끄기**, **방송 정지**를 할 수 있습니다.",
            "인터넷이 끊기면 자동으로 다시 접속을 시도합니다.",
            "오래 방송하려면 **배터리 사용 제한**을 해제해 두세요.",
            "우측 위 **팔레트 버튼**으로 화면 색상을 바꿀 수 있습니다.",
            "처음 방송할 때 관리자에게 받은 **인증코드**를 입력해야 합니다. 사용 기간을 늘리려면 이 화면 위쪽의 **인증코드 · 기간 연장 신청**을 누르세요."))
        card(root, 7, "인터넷 주소로 음악 추가", listOf(
            "내 폰에 음악 파일이 없어도, 인터넷에 올려 둔 **음악 주소**를 목록으로 만들어 한꺼번에 추가할 수 있습니다.",
            "**1단계** 메모장 에서 한 줄에 한 곡씩 **주소|제목** 형태로 적습니다. 주소와 제목 사이는 세로 막대( | )로 나눕니다.",
            "예) http://서버주소/a.mp3|가수 - 노래제목",
            "제목은 생략해도 됩니다. 생략하면 주소 끝의 **파일 이름**(확장자 제외)이 곡 제목으로 표시됩니다. 예) http://서버주소/내노래.mp3 → 내노래",
            "목록은 **txt 파일**로 저장하세요.",
            "**2단계** 재생목록 화면에서 **곡 추가**를 누르고, 폰에 저장한 파일이면 **목록 파일에서 불러오기 (폰)** 을 선택해 그 파일을 고릅니다.",
            "인터넷에 올려 둔 목록 파일이면 **목록 주소에서 불러오기 (서버)** 를 선택하고 파일 주소를 입력합니다. 입력한 주소는 기억해 두어서, 다음에는 바로 불러올 수 있습니다.",
            "이미 목록에 있는 주소는 건너뛰고 새로운 곡만 추가됩니다. 목록을 처음부터 다시 만들려면 **모두 비우기**를 한 뒤 불러오세요.",
            "주소 곡도 일반 곡처럼 **셔플·반복·곡 전환 효과·끝나면 방송 종료**를 그대로 쓸 수 있습니다. 다만 곡 길이를 알 수 없는 경우에는 **진행바 이동**이 안 될 수 있습니다.",
            "주소 곡은 **인터넷으로 받으면서 재생**하므로 데이터가 사용됩니다. 인터넷이 불안하면 소리가 끊기거나 다음 곡으로 넘어갈 수 있으니, 가능하면 **와이파이**에서 사용하세요.",
            "**열 수 없는 곡 정리**는 폰에 저장된 파일만 확인합니다. 인터넷 주소 곡은 지워지지 않습니다."))
        card(root, 8, "곡 검색과 검색 범위", listOf(
            "재생목록 화면 위쪽의 **검색창**에 글자를 입력하면 곡 **제목**과 **파일 이름**에서 찾아 줍니다. 폴더 이름은 검색에 포함되지 않습니다. 영문 대소문자는 구분하지 않습니다.",
            "**띄어쓰기**로 나눈 낱말은 **모두** 들어간 곡만 찾습니다. 예) 메들리 리듬파티 → 두 낱말이 다 들어간 곡",
            "**세미콜론( ; )**으로 나누면 복수검색을 할수 있습니다. **하나라도** 맞는 곡을 모두 찾습니다. 예) 메들리 리듬파티 ; 강박사 → '메들리'와 '리듬파티'가 모두 들어간 곡 + '강박사'가 들어간 곡",
            "검색 중에는 화면 위에 **검색 N곡 / 전체 M곡**으로 결과 수가 표시됩니다. 검색 결과에서 곡을 탭하면 바로 재생되고(방송 시작 전이면 곡만 선택), 휴지통이나 옆으로 밀기로 지울 수도 있습니다.",
            "**검색 범위**: 검색어가 입력되어 있는 동안에는 **다음 곡·이전 곡·셔플·자동 다음 곡**이 검색된 곡 안에서만 움직입니다. 지금 곡이 검색 결과에 없어도 다음 곡은 검색된 곡 중에서 고릅니다.",
            "검색어를 **지우면** 다시 전체 목록에서 재생됩니다. 검색 결과가 하나도 없을 때는 범위가 적용되지 않고 전체 목록에서 재생됩니다.",
            "검색어는 재생목록 화면을 나갔다 들어와도 **그대로 유지**되어 범위도 계속 적용됩니다. 전체 곡을 다시 재생하려면 검색창을 꼭 비우세요.",
            "검색 중에는 곡 **순서 이동(길게 눌러 끌기)**이 되지 않습니다. 순서를 바꾸려면 검색어를 지운 뒤 하세요."))
        card(root, 9, "정해 둔 멘트가 알아서 나갑니다", listOf(
            "멘트를 미리 적어 두면 곡의 **시작·중간·끝** 또는 **정한 시각**에 음성으로 읽어 방송에 넣어 줍니다. 멘트가 나가는 동안 음악은 자동으로 줄었다가 돌아옵니다.",
            "음악 카드의 **멘트 입력** 버튼을 누르고, 한 줄에 하나씩 **멘트#조건** 형태로 적습니다. 멘트와 조건 사이는 샵( # )으로 나눕니다.",
            "조건이 숫자이면 **재생목록 번호**, 14:21처럼 적으면 **시각(24시간제)**입니다. 번호 뒤에 **중간** 또는 **끝**을 붙이면 곡의 어느 지점에서 나갈지 고를 수 있고, 아무것도 붙이지 않으면 곡이 시작될 때 나갑니다. **중간·끝은 곡번호에만** 쓸 수 있고 시각에는 쓸 수 없습니다.",
            "**입력 예제**",
            "**안녕하세요 즐거운 음악방송입니다#1** → 1번 곡이 시작될 때",
            "**이 노래 정말 좋죠#3중간** → 3번 곡의 중간쯤",
            "**다음 곡은 신청곡입니다#3끝** → 3번 곡이 끝날 때",
            "**오늘도 함께해 주셔서 감사합니다#14:21** → 14시 21분에",
            "멘트가 많으면 텍스트 파일(txt)에 한 줄씩 적어 두고, 입력 창의 **파일에서 (폰)** 또는 **주소에서 (서버)** 버턴을 클릭해서 한꺼번에 불러오세요. 이미 있는 줄은 건너뛰며, 불러온 뒤 저장을 누르면 적용됩니다. 등록해 둔 멘트를 모두 지우려면 **삭제** 버튼을 누르세요(실수 방지를 위해 한 번 더 누르면 삭제됩니다).",
            "멘트가 나가는 동안 **말할 때 음악 줄이기** 설정대로 음악이 줄었다가, 멘트가 끝나면 부드럽게 원래 크기로 돌아옵니다.",
            "여러 줄을 적어 둘 수 있고, 같은 순간에 겹치면 **차례대로** 나갑니다. 방송 중에도 저장하면 바로 새 멘트가 준비됩니다.",
            "**서버 중계**나 **무음 자동 중계**로 다른 방송을 내보내는 동안에는 멘트가 나가지 않습니다.",
            "끝 멘트는 멘트 **길이 + 1초** 전에 시작해서 곡이 끝날 때 멘트도 같이 끝납니다. 멘트가 곡의 남은 시간보다 길면 곡이 시작된 직후에 나가고, 곡 전환 효과를 **겹치기**로 쓰면 전환 시간만큼 더 일찍 시작합니다.",
            "곡 길이를 알 수 없는 곡은 중간·끝 지점을 알 수 없어 나가지 않고 목록에 남습니다. 이런 곡에는 **번호만 적는 시작 멘트**를 쓰세요.",
            "멘트는 폰의 음성 **합성(TTS)**으로 읽습니다. 폰에 한국어 음성이 설치되어 있어야 합니다. 한국어가 기본 설정된 스마트폰 에는 한국어 음성 인식(음성 입력 및 음성 비서) 기능이 기본으로 포함되어 있습니다."))
        card(root, 10, "녹음해 둔 멘트 내보내기", listOf(
            "글자 멘트 대신 **폰이나 웹에서 녹음해 둔 파일**(mp3·m4a·wav·ogg·aac)을 멘트로 방송에 내보낼 수 있습니다. 내 목소리 그대로 나가고, 나가는 동안 음악이 자동으로 줄었다가 돌아옵니다.",
            "**준비**: 음악 카드의 **🎤 녹음 멘트** 버튼을 누르고 **파일 불러오기**로 녹음 파일을 고릅니다. 여러 개를 한꺼번에 고를 수 있습니다. 불러올 때 방송용으로 변환해 앱에 보관하므로 **원본 파일을 지워도 계속 쓸 수 있습니다.**",
            "파일 하나는 **5분 이하**만 가능합니다. 이름은 파일 이름(확장자 제외)이 되고, 같은 이름이 있으면 (2)가 붙습니다.",
            "여러 개를 불러오면 목록 위에 **몇 번째 파일을 변환 중인지**와 진행 막대가 표시되고, 끝나면 'N개를 추가했습니다'로 알려 줍니다. 변환하는 동안에는 새로 불러오기를 할 수 없습니다.",
            "웹에서 받은 파일이나 다른 녹음 앱으로 만든 파일도 **폰에 저장**만 되어 있으면 불러올 수 있습니다.",
            "**직접 내보내기**: 방송 중에 목록의 **이름을 누르면** 바로 나갑니다. 멘트가 이미 나가는 중이면 **대기열**에 들어가 차례대로 이어서 나갑니다. 방송 중이 아니거나 서버 중계 중에는 나가지 않습니다.",
            "**듣기**를 누르면 폰 스피커로 미리 들어 볼 수 있습니다(방송에는 나가지 않습니다). **삭제**는 한 번 더 눌러야 지워지고, **이름을 길게 누르면** 이름을 바꿀 수 있습니다. 전부 지우려면 **모두 삭제**를 누르고 3초 안에 **한 번 더** 누르세요.",
            "**자동 예약**: 🎙\uFE0F **멘트 입력**에서 글자 대신 **녹음 이름**을 적으면 정한 때에 그 녹음이 나갑니다. 형식은 글자 멘트와 같습니다.",
            "**인사#1** → 1번 곡이 시작될 때",
            "**인사#3중간** → 3번 곡의 중간쯤",
            "**인사#3끝** → 3번 곡이 끝날 때 (녹음 길이만큼 앞당겨 곡 끝과 같이 끝납니다)",
            "**인사#14:21** → 14시 21분에",
            "이름은 **정확히 같게** 적어야 하고, 영문 대소문자는 구분하지 않습니다. 같은 이름의 녹음이 없으면 그 글자를 음성(TTS)으로 읽습니다. 이름을 바꾸면 예약 줄의 이름도 함께 고쳐 주세요.",
            "글자 멘트와 녹음 멘트가 같은 순간에 겹치면 **차례대로** 나갑니다. 예약된 녹음은 글자 멘트처럼 한 번 나가면 목록에서 지워집니다.",
            "조용하게 녹음한 파일은 **자동으로 알맞은 크기로** 키워서 나갑니다. 너무 크게 녹음한 파일은 그대로 나가니 녹음할 때 적당한 크기로 해 주세요."))

        // 닫기
        lateinit var dlg: AlertDialog
        // Closing uses the same lateinit pattern as the other dialogs; dlg is assigned before
        // show, so the listener always has a dialog to dismiss.
        root.addView(TextView(ctx).apply {
            text = "닫기"; textSize = 16f; setTypeface(typeface, Typeface.BOLD)
            gravity = Gravity.CENTER; setTextColor(onAccent)
            setBackgroundResource(R.drawable.cs_btn_main); isClickable = true; isFocusable = true
            setOnClickListener { dlg.dismiss() }
        }, lp({ it.width = -1; it.height = dp(52) }, { it.topMargin = dp(18) }))

        // The long card list is wrapped in a ScrollView so it can scroll inside the dialog.
        dlg = AlertDialog.Builder(ctx).setView(ScrollView(ctx).apply { addView(root) }).create()
        dlg.show(); dlg.window?.setBackgroundDrawableResource(R.drawable.cs_bg_dialog)
        // Publishes the shown dialog to the code button's listener; until this line runs that
        // listener's dismiss call does nothing.
        openDlg = dlg
    }
}

/**
 * UI 유틸 — AlertDialog 에 앱의 배경·글자색·강조색을 적용한다.
 */

// ===== 다이얼로그 — 배경 + 글자 색상 적용 =====
internal fun AlertDialog.Builder.showThemed(): AlertDialog {
    val d = create()
    d.show()
    d.window?.setBackgroundDrawableResource(R.drawable.cs_bg_dialog)
    val accent = TypedValue().also {
        d.context.theme.resolveAttribute(
            R.attr.appAccent,
            it,
            true
        )
    }.data
    val ink = ContextCompat.getColor(d.context, R.color.cs_ink)
    d.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.setTextColor(ink)
    d.findViewById<TextView>(android.R.id.message)?.setTextColor(ink)
    listOf(
        AlertDialog.BUTTON_POSITIVE,
        AlertDialog.BUTTON_NEGATIVE,
        AlertDialog.BUTTON_NEUTRAL
    ).forEach { w ->
        d.getButton(w)
            ?.setTextColor(accent)
    }
    return d
}
