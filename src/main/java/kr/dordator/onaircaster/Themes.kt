/*
 * Chooses one of five app themes from the stored "ui" preference index, and sets up transparent
 * dark system bars.
 */
package kr.dordator.onaircaster

import android.app.Activity
import android.content.Context
import android.graphics.Color
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge

/** 배경 테마 색 5종 — ui 프리퍼런스의 theme 값으로 선택. */
object Themes {
    const val PREF = "theme"
    /**
     * NAMES and STYLES are parallel by index, so NAMES[i] labels STYLES[i].
     */
    val NAMES = arrayOf("앰버", "오션", "에메랄드", "아메시스트", "로즈")
    val STYLES = intArrayOf(
        R.style.Theme_RadioApp,
        R.style.Theme_RadioApp_Ocean,
        R.style.Theme_RadioApp_Emerald,
        R.style.Theme_RadioApp_Amethyst,
        R.style.Theme_RadioApp_Rose
    )

    fun apply(a: Activity) {
        val i = a.getSharedPreferences("ui", Context.MODE_PRIVATE).getInt(PREF, 0)
        // A stored index outside the range is clamped rather than rejected: 9 becomes 4 and -1
        // becomes 0.
        a.setTheme(STYLES[i.coerceIn(0, STYLES.lastIndex)])
    }

    /** 엣지-투-엣지: 상태바·내비게이션바를 투명한 어두운 스타일로. */
    fun edge(a: ComponentActivity) {
        a.enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT)
        )
    }
}
