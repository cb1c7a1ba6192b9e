package kr.dordator.onaircaster

import android.util.TypedValue
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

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
    val ink = androidx.core.content.ContextCompat.getColor(d.context, R.color.cs_ink)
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
