/*
 * Draws 24 vertical segmented bars from bands, each smoothed with fast attack and slow release and
 * topped by a peak-hold cap. onSizeChanged fixes the row count and per-row colors, tick advances
 * the smoothing once and requests a redraw, and onDraw only reads that state, so the owner must
 * call tick repeatedly.
 */
package kr.dordator.onaircaster

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import androidx.core.content.ContextCompat
import kotlin.math.ceil
import kotlin.math.roundToInt

/** 24개 세로바 + 캡 피크 홀드 VU. */
class LevelMeterView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    /**
     * Only the first 24 entries are read; a null or shorter array counts as 0 for the missing
     * bands.
     */
    var bands: FloatArray? = null  // 0..1, 길이 n
    var level: Float = 0f

    private val n = 24
    private val raw = FloatArray(n)
    private val lv = FloatArray(n)              // 스무딩(어택/릴리즈) 레벨
    private val peak = FloatArray(n)            // 캡(피크 홀드)
    private val hold = IntArray(n)              // 피크 홀드 남은 틱

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()

    // 아래(colorBottom) → 위(colorTop) 그라데이션: 줄(row) 위치를 제곱해 위쪽에서 빠르게 변하도록 함.
    private val colorTop = themeColor(R.attr.appEqHot, 0xFFFF0000.toInt())
    private val colorBottom = themeColor(R.attr.appAccent, 0xFFFFFF00.toInt())
    private var rowColors = IntArray(0)
    private var rows = 0
    private val density = resources.displayMetrics.density
    private val colorPeak = ContextCompat.getColor(context, R.color.cs_bad)

    private fun themeColor(attr: Int, fallback: Int): Int {
        val tv = TypedValue()
        return if (context.theme.resolveAttribute(attr, tv, true)) tv.data else fallback
    }

    init { setLayerType(LAYER_TYPE_SOFTWARE, null) }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        // Rows are the segment-plus-gap pitches that fit the height, never fewer than 4, which
        // also keeps rows - 1 above zero below; at density 2 a 120px view gives (120 + 3.2) / 9.2
        // = 13 rows.
        rows = maxOf(4, ((h + SEG_GAP * density) / (SEG_H * density + SEG_GAP * density)).toInt())
        rowColors = IntArray(rows)
        for (i in 0 until rows) {
            val p = i.toFloat() / (rows - 1)
            // Squaring keeps lower rows near the bottom color: with 13 rows the middle row (p =
            // 0.5) moves only a quarter of the way.
            rowColors[i] = lerp(colorBottom, colorTop, p * p)
        }
    }

    private fun lerp(a: Int, b: Int, t: Float): Int {
        return Color.argb(
            255,
            (Color.red(a) + (Color.red(b) - Color.red(a)) * t).toInt(),
            (Color.green(a) + (Color.green(b) - Color.green(a)) * t).toInt(),
            (Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t).toInt()
        )
    }

    /** 어택 빠름 / 릴리즈 느림 + 캡 피크 홀드(홀드 후 천천히 낙하). */
    fun tick() {
        val b = bands
        for (i in 0 until n) {
            raw[i] = if (b != null && i < b.size) b[i] else 0f
            // With ATTACK 0.55 a jump from 0 to 1 reaches 0.55 in one tick, while RELEASE 0.14
            // lets a drop from 1 fall only to 0.86.
            lv[i] += (raw[i] - lv[i]) * (if (raw[i] > lv[i]) ATTACK else RELEASE)
            // A new high resets the cap and its 28-tick hold; afterwards it falls 0.014 per tick,
            // so a cap at 1.0 needs about 72 more ticks to reach 0.
            if (lv[i] >= peak[i]) { peak[i] = lv[i]; hold[i] = PEAK_HOLD }
            else if (hold[i] > 0) hold[i]-- else peak[i] = maxOf(0f, peak[i] - PEAK_FALL)
        }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (rows == 0) return
        val w = width.toFloat(); val h = height.toFloat()
        val colW = w / n
        val segWpx = colW * 0.62f
        val segGap = SEG_GAP * density
        val segH = (h - segGap * (rows - 1)) / rows
        val radius = 1f * density

        for (i in 0 until n) {
            val x = i * colW + (colW - segWpx) / 2f
            // The 0.05 offset keeps near-zero levels dark: at 13 rows a level of 0.003 lights 0
            // segments, while 0.5 lights 7.
            val lvRows = ceil(lv[i] * rows - 0.05).toInt().coerceIn(0, rows)
            val peakRow = (peak[i] * rows).roundToInt() - 1   // 0-based 캡 row

            for (row in 0 until rows) {
                val y = h - row * (segH + segGap)
                rect.set(x, y - segH, x + segWpx, y)
                when {
                    row < lvRows -> { paint.color = rowColors[row]; paint.alpha = 255 }
                    // The cap shows only above the lit segments; inside them the lit color wins.
                    row == peakRow && row >= lvRows -> { paint.color = colorPeak; paint.alpha = 235 }
                    else -> { paint.color = rowColors[row]; paint.alpha = 26 }   // 꺼진 세그먼트는 흐리게
                }
                canvas.drawRoundRect(rect, radius, radius, paint)
            }
        }
    }

    private companion object {
        const val SEG_H = 3f        // 세그먼트 높이
        const val SEG_GAP = 1.6f
        const val ATTACK = 0.55f
        const val RELEASE = 0.14f
        const val PEAK_HOLD = 28    // tick 수
        const val PEAK_FALL = 0.014f
    }
}
