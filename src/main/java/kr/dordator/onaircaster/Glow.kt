/*
 * Builds the soft glow drawn behind the app icon on the intro and offline screens: a radial
 * gradient from the theme accent at half alpha in the centre to fully transparent at the edge.
 * The radius follows the bounds, so the glow fills whatever view it is the background of.
 */
package kr.dordator.onaircaster

import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue

/** 아이콘 뒤 빛망울 — 테마 강조색(반투명) → 투명 방사형 그라데이션. */
fun createGlowDrawable(ctx: Context): Drawable {
    val tv = TypedValue()
    val accent = if (ctx.theme.resolveAttribute(R.attr.appAccent, tv, true)) tv.data else 0xFFFFB300.toInt()
    val rgb = accent and 0x00FFFFFF
    // 끝 색도 같은 색의 알파 0 — 회색 띠 없이 사라지도록
    return GlowDrawable(intArrayOf((0x80 shl 24) or rgb, rgb))
}

/** 반경을 뷰 크기에 맞추는 방사형 GradientDrawable */
private class GlowDrawable(colors: IntArray) : GradientDrawable(Orientation.TOP_BOTTOM, colors) {
    init {
        setGradientType(RADIAL_GRADIENT)
        setGradientCenter(0.5f, 0.5f)
        setGradientRadius(1f)
    }

    override fun onBoundsChange(r: Rect) {
        super.onBoundsChange(r)
        setGradientRadius(maxOf(1, minOf(r.width(), r.height())) / 2f)
    }
}
