/*
 * Draws a field of small dots that drift upward and twinkle. Each dot's start position, speed,
 * size and phase come from a table filled once from a fixed seed, and onDraw computes positions
 * from that table and the last setProgress time only, so the same time always gives the same
 * picture. The owner drives it by calling setProgress every frame.
 */
package kr.dordator.onaircaster

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import kotlin.math.floor
import kotlin.math.sin

/** 떠오르며 반짝이는 빛 입자 배경 (인트로·오프라인 화면). */
class ParticleFieldView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private var sec = 0f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val color = themeColor(R.attr.appAccentLight, 0xFFFFE0A0.toInt())
    private val density = resources.displayMetrics.density

    // 고정 시드 표 — 입자별 시작 위치(0..1), 상승 속도(화면 높이/초), 크기(dp), 위상, 반짝임 속도
    private val x0 = FloatArray(COUNT); private val y0 = FloatArray(COUNT)
    private val speed = FloatArray(COUNT); private val size = FloatArray(COUNT)
    private val phase = FloatArray(COUNT); private val twinkle = FloatArray(COUNT)

    init {
        val r = java.util.Random(SEED)
        for (i in 0 until COUNT) {
            x0[i] = r.nextFloat(); y0[i] = r.nextFloat()
            speed[i] = 0.015f + r.nextFloat() * 0.05f
            size[i] = 1f + r.nextFloat() * 2f
            phase[i] = r.nextFloat() * 6.2832f
            twinkle[i] = 0.8f + r.nextFloat() * 2f
        }
    }

    private fun themeColor(attr: Int, fb: Int): Int {
        val tv = TypedValue()
        return if (context.theme.resolveAttribute(attr, tv, true)) tv.data else fb
    }

    /** 경과 시간(초)을 받아 다시 그림 */
    fun setProgress(sec: Float) { this.sec = sec; invalidate() }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        if (w <= 0f || h <= 0f) return
        val margin = 8f * density      // 위아래 가장자리에서 갑자기 나타나거나 사라지지 않게
        for (i in 0 until COUNT) {
            val t = y0[i] - speed[i] * sec
            val y = (t - floor(t)) * (h + margin * 2) - margin
            val x = x0[i] * w + sin(phase[i] + sec * 0.5f) * 10f * density     // 좌우로 살짝 흔들림
            val a = 0.2f + 0.6f * (0.5f + 0.5f * sin(phase[i] * 2f + sec * twinkle[i]))
            paint.color = color
            paint.alpha = (Color.alpha(color) * a).toInt().coerceIn(0, 255)
            canvas.drawCircle(x, y, size[i] * density, paint)
        }
    }

    private companion object {
        const val COUNT = 40
        const val SEED = 20240601L
    }
}
