/*
 * Draws a two-row level meter for left and right audio levels in the range 0 to 1. Callers write
 * levelL and levelR, then call tick on a regular beat. tick smooths each level, updates a held
 * peak for each channel and invalidates the view. onSizeChanged sets the column count and the
 * colour of each column, which onDraw needs before it paints anything.
 */
package kr.dordator.onaircaster

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import androidx.core.content.ContextCompat
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * 오디오 재생 레벨미터 —
 * 2행(L/R) 세그먼트, 왼→오 colorLeft→colorRight 그라데이션, 피크 세그먼트는 빨강으로 표시.
 */
class MusicLevelView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : View(context, attrs) {

    /** 0~1 */
    var levelL: Float = 0f
    var levelR: Float = 0f

    /**
     * Smoothed level per channel, where index 0 is L and index 1 is R. tick moves it toward levelL
     * or levelR.
     */
    private val lv = FloatArray(2)
    private val peak = FloatArray(2)
    /**
     * Ticks left before the held peak starts falling. It resets to PEAK_HOLD whenever the level
     * reaches the peak.
     */
    private val hold = IntArray(2)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()

    private val density = resources.displayMetrics.density
    private val labelW = LABEL_W * density
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // 행명 글씨 (9sp)
        color = ContextCompat.getColor(context, R.color.cs_sub)
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, LABEL_SIZE, resources.displayMetrics)
        typeface = Typeface.DEFAULT_BOLD
    }

    private val colorLeft = themeColor(R.attr.appAccent, 0xFFFFFF00.toInt()) // 좌측(낮은 레벨) 색
    private val colorRight = themeColor(R.attr.appEqHot, 0xFFFF0000.toInt()) // 우측(높은 레벨) 색
    private var colColors = IntArray(0)
    private var cols = 0

    private fun themeColor(attr: Int, fallback: Int): Int {
        val tv = TypedValue()
        return if (context.theme.resolveAttribute(attr, tv, true)) tv.data else fallback
    }

    init {
        setLayerType(LAYER_TYPE_SOFTWARE, null) // 소프트웨어 렌더링
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        val segGap = SEG_GAP * density
        // Fits as many segment-plus-gap slots as the width after the label allows, and never fewer
        // than 8. For example, with density 2 and a width of 200px: (200-20+4)/(10+4) gives 13
        // columns.
        cols = maxOf(8, ((w - labelW + segGap) / (SEG_W * density + segGap)).toInt())
        // Squaring t keeps the columns near colorLeft for longer, so the middle column gets only a
        // quarter of the way to colorRight.
        colColors = IntArray(cols) { c ->
            val t = c.toFloat() / (cols - 1)
            lerp(colorLeft, colorRight, t * t)
        }
    }

    /**
     * Blends each RGB channel linearly and always gives full alpha, ignoring the alpha of a and b.
     */
    private fun lerp(a: Int, b: Int, t: Float): Int =
        Color.argb(255,
            (Color.red(a) + (Color.red(b) - Color.red(a)) * t).toInt(),
            (Color.green(a) + (Color.green(b) - Color.green(a)) * t).toInt(),
            (Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t).toInt())

    fun tick() {
        for (ch in 0..1) {
            val t = if (ch == 0) levelL else levelR
            // Closes 55% of the remaining gap per tick when rising and 14% when falling. For
            // example, a level going from 0 to 1 reaches 0.55 after one tick.
            lv[ch] += (t - lv[ch]) * if (t > lv[ch]) ATTACK else RELEASE
            if (lv[ch] >= peak[ch]) {
                peak[ch] = lv[ch]
                hold[ch] = PEAK_HOLD
            } else if (hold[ch] > 0) {
                hold[ch]--
            } else {
                // After the hold ends, the peak drops 0.014 per tick, so falling from 1 to 0 takes
                // about 72 ticks.
                peak[ch] = maxOf(0f, peak[ch] - PEAK_FALL)
            }
        }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // Draws nothing until onSizeChanged has set the columns.
        if (cols == 0) return
        // The row gap is 10dp but never more than 30% of the height, so short views still have
        // room for both rows.
        val gap = minOf(ROW_GAP * density, height * 0.30f) // 행 간격: 높이의 최대 30%
        val rowH = (height - gap) / 2f
        val segGap = SEG_GAP * density
        val segW = (width - labelW - (cols - 1) * segGap) / cols
        val r = 0f
        for (ch in 0..1) {
            val y = ch * (rowH + gap)
            val fm = textPaint.fontMetrics
            // Subtracting half of ascent plus descent centres the label's glyphs vertically in the
            // row.
            canvas.drawText(if (ch == 0) "L" else "R", 0f, y + rowH / 2f - (fm.ascent + fm.descent) / 2f, textPaint)
            // The 0.05 slack stops a barely crossed boundary from lighting an extra segment. With
            // 13 columns, lv*cols of 6.03 fills 6 segments, while 6.5 fills 7.
            val filled = (ceil(lv[ch] * cols - 0.05)).toInt().coerceIn(0, cols)
            // Zero-based peak column. For example, a peak of 0.5 with 13 columns gives column 6,
            // while a peak of 0 gives -1, which matches no column.
            val peakCol = (peak[ch] * cols).roundToInt() - 1
            for (i in 0 until cols) {
                val x = labelW + i * (segW + segGap)
                rect.set(x, y, x + segW, y + rowH)
                // Filled segments are checked first, so the red peak segment only shows when it
                // lies beyond the lit bar.
                if (i < filled) {
                    paint.color = colColors[i]; paint.alpha = 0xFF
                } else if (i == peakCol) {
                    paint.color = Color.parseColor("#FF0000"); paint.alpha = 0xEB
                } else {
                    paint.color = colColors[i]; paint.alpha = 0x1A
                }
                canvas.drawRoundRect(rect, r, r, paint)
            }
        }
    }

    private companion object {
        const val SEG_W = 5 // dp
        const val SEG_GAP = 2f // dp
        const val LABEL_W = 10f // dp
        const val LABEL_SIZE = 9f // sp
        const val ATTACK = 0.55f
        const val RELEASE = 0.14f
        const val PEAK_HOLD = 28
        const val PEAK_FALL = 0.014f
        const val ROW_GAP = 10f // dp
    }
}
