/*
 * Builds a full-screen intro overlay that plays a staged reveal of about 2.5 seconds and then
 * removes itself. play attaches a new instance on top of the activity content and calls start,
 * which launches a per-frame particle loop plus delayed animators that all begin together and
 * differ only in start delay. Every animator that must be stoppable is kept in running, and the
 * particle loop checks particleRunning, so stopAll ends both. finish can come from a tap, the
 * timeout or the zero-animation-scale check; it acts once, fades the view, and only then calls
 * stopAll and detaches it.
 */
package kr.dordator.onaircaster

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Property
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.animation.Interpolator
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

/**
 * 인트로 오버레이 (총 ~2.5초).
 *
 *  - 배경: R.drawable.cs_bg_screen + 파티클 레이어
 *  - 연출 순서:
 *      빛망울 팽창 → 아이콘 뱃지 등장 → 펄스 링 → 빛 스윕
 *      → 타이틀 → 서브 → 액센트 라인 → 램프 점등
 *  - 화면 터치 / 타임아웃 2.5s → finish() (페이드 아웃 후 제거)
 *  - 애니메이션 OFF(animator_duration_scale == 0)면 즉시 종료
 */
class IntroView(ctx: Context) : FrameLayout(ctx) {

    companion object {
        /**
         * Timeout after which finish runs. The lamp blink starts at 1450 ms and makes two 520 ms
         * passes, so it ends at 2490 ms, just inside this limit. The last pulse ring starts at
         * 1100 ms and makes two 1300 ms passes, so it is still running here and is cut off by
         * stopAll.
         */
        private const val TOTAL_MS = 2500L

        /** 액티비티 루트(android.R.id.content)에 오버레이로 부착하고 재생한다. */
        fun play(a: Activity) {
            // Without a content root the intro is skipped silently; added last with MATCH_PARENT,
            // the overlay draws above and covers all existing content.
            val root = a.findViewById<ViewGroup>(android.R.id.content) ?: return
            val v = IntroView(a)
            root.addView(v, LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            v.start()
        }
    }

    // --- 자식 뷰 ----------------------------------------------------------
    private val particles = ParticleFieldView(ctx)
    private val glow = View(ctx)
    private val rings = List(3) { View(ctx) }
    private val badge = FrameLayout(ctx)
    private val icon = ImageView(ctx)
    private val shine = View(ctx)
    private val title = TextView(ctx)
    private val sub = TextView(ctx)
    private val line = View(ctx)
    private val lamp = TextView(ctx)

    /**
     * Main-thread handler used only for the timeout, so removeCallbacksAndMessages(null) clears
     * exactly that pending finish.
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Guards finish so that a tap, the timeout and the zero-scale path together still trigger only
     * one fade-out.
     */
    private var finished = false
    /**
     * Checked by the particle ticker on every frame; setting it false ends the postOnAnimation
     * loop.
     */
    private var particleRunning = false
    /**
     * Holds what stopAll cancels: each pulse ring, the main AnimatorSet and the lamp blink.
     */
    private val running = mutableListOf<Animator>()

    // 전환 곡선
    private val snapOut = PathInterpolator(0.16f, 1f, 0.3f, 1f)
    private val fastOutSlowIn = PathInterpolator(0.4f, 0f, 0.2f, 1f)

    private fun dp(v: Float) = v * resources.displayMetrics.density
    /**
     * Truncates toward zero, so at density 2.625, dpi(3) gives 7.875 → 7 px.
     */
    private fun dpi(v: Int) = (v * resources.displayMetrics.density).toInt()

    /** 테마 속성에서 색상 값을 읽는다 */
    private fun themed(attr: Int): Int {
        // Returns the raw data field, so the attribute must hold a color literal for the result to
        // be a usable color.
        val tv = TypedValue()
        context.theme.resolveAttribute(attr, tv, true)
        return tv.data
    }

    init {
        // 배경
        setBackgroundResource(R.drawable.cs_bg_screen)
        // Lets the glow and scaled rings draw beyond their parents; the scene, the column and this
        // view all turn off clipping for that.
        clipChildren = false
        // Being clickable with a listener, the overlay consumes taps so nothing beneath reacts,
        // and any tap ends the intro.
        isClickable = true
        setOnClickListener { finish() }

        // --- 풀스크린 파티클 레이어 ---
        addView(particles, LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        // --- 중앙 컬럼 (세로 중앙 정렬) -----------------------------------
        val col = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            clipChildren = false
            clipToPadding = false
            setPadding(dpi(24), dpi(24), dpi(24), dpi(24))
        }
        addView(col, LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))

        // 아이콘 씬: 빛망울 → 링 → 뱃지 → 스윕
        val scene = FrameLayout(ctx).apply {
            clipChildren = false
            clipToPadding = false
        }
        col.addView(scene, LinearLayout.LayoutParams(dpi(220), dpi(220)))

        // 빛망울
        glow.background = createGlowDrawable(ctx)
        // The 260 dp glow is larger than its 220 dp scene and spills past it because the scene
        // does not clip.
        scene.addView(glow, LayoutParams(dpi(260), dpi(260), Gravity.CENTER))

        // 펄스 링 3개
        for (r in rings) {
            r.setBackgroundResource(R.drawable.offline_pulse_ring)
            r.alpha = 0f
            scene.addView(r, LayoutParams(dpi(150), dpi(150), Gravity.CENTER))
        }

        // 아이콘 뱃지: 배경 외곽선으로 클리핑 + 스윕
        badge.setBackgroundResource(R.drawable.bg_offline_badge)
        // Clipping to the background outline keeps the rotated, sliding shine inside the badge
        // shape.
        badge.outlineProvider = ViewOutlineProvider.BACKGROUND
        badge.clipToOutline = true
        icon.setImageResource(R.drawable.ic_cast)
        icon.setColorFilter(themed(R.attr.appAccentLight))
        icon.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        badge.addView(icon, LayoutParams(dpi(58), dpi(58), Gravity.CENTER))

        shine.setBackgroundResource(R.drawable.offline_shine)
        shine.rotation = 22f
        shine.alpha = 0f
        // Tall, narrow strip rotated 22 degrees; start slides it from −90 dp to +90 dp across the
        // 120 dp badge.
        badge.addView(shine, LayoutParams(dpi(40), dpi(200), Gravity.CENTER))
        scene.addView(badge, LayoutParams(dpi(120), dpi(120), Gravity.CENTER))

        // --- 타이포 -------------------------------------------------------
        title.setText(R.string.intro_title)
        title.textSize = 28f
        title.setTextColor(themed(R.attr.appAccentLight))
        title.letterSpacing = 0.04f
        title.gravity = Gravity.CENTER
        // R.font.tenada, 로드 실패 시 시스템 Bold로 폴백.
        title.typeface = try {
            // getFont can return null as well as throw, so both paths fall back to the bold
            // default.
            ResourcesCompat.getFont(ctx, R.font.tenada) ?: Typeface.DEFAULT_BOLD
        } catch (e: Exception) {
            Typeface.DEFAULT_BOLD
        }
        col.addView(title, LinearLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dpi(6) })

        sub.setText(R.string.intro_sub)
        sub.textSize = 14f
        sub.setTextColor(themed(R.attr.appAccentDark))
        sub.gravity = Gravity.CENTER
        col.addView(sub, LinearLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dpi(10) })

        line.setBackgroundResource(R.drawable.offline_accent_line)
        col.addView(line, LinearLayout.LayoutParams(dpi(52), dpi(3)).apply {
            topMargin = dpi(18)
        })

        // 램프 (appEqHot 색 글자 + 테두리)
        val hot = themed(R.attr.appEqHot)
        lamp.setText(R.string.intro_lamp)
        lamp.textSize = 13f
        lamp.setTypeface(lamp.typeface, Typeface.BOLD)
        lamp.letterSpacing = 0.12f
        lamp.setTextColor(hot)
        lamp.gravity = Gravity.CENTER
        lamp.minHeight = dpi(32)
        lamp.setPadding(dpi(16), dpi(4), dpi(16), dpi(4))
        // Stroke and text share the appEqHot color, so the lamp reads as a single lit outline.
        lamp.background = GradientDrawable().apply {
            cornerRadius = dp(18f)
            setStroke(dpi(2), hot)
        }
        col.addView(lamp, LinearLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dpi(22) })

        // 초기 상태
        glow.alpha = 0f
        badge.alpha = 0f
        badge.scaleX = 0.6f
        badge.scaleY = 0.6f
        icon.alpha = 0f
        title.alpha = 0f
        sub.alpha = 0f
        line.alpha = 0f
        line.scaleX = 0f
        lamp.alpha = 0f
    }

    // -----------------------------------------------------------------
    // 재생
    // -----------------------------------------------------------------
    fun start() {
        // 애니메이션 OFF면 연출 생략 → 즉시 종료
        val scale = try {
            // A failed read falls back to 1, which plays the intro normally.
            Settings.Global.getFloat(context.contentResolver,
                Settings.Global.ANIMATOR_DURATION_SCALE, 1f)
        } catch (e: Exception) {
            1f
        }
        // A zero duration scale skips the particles and the timeline entirely and goes straight to
        // finish.
        if (scale == 0f) {
            finish()
            return
        }

        // 파티클: 매 프레임 시작 후 경과 초를 전달
        particleRunning = true
        // Reference time for the ticker; progress is seconds since this point, e.g. 1,500,000,000
        // ns elapsed → 1.5.
        val particleStartNs = System.nanoTime()
        val ticker = object : Runnable {
            override fun run() {
                if (!particleRunning) return
                // Reposts itself for the next frame, so it runs once per frame until
                // particleRunning is false.
                particles.setProgress((System.nanoTime() - particleStartNs) / 1_000_000_000f)
                particles.postOnAnimation(this)
            }
        }
        particles.postOnAnimation(ticker)

        // --- 타임라인: 각 애니메이터의 지연 + 동시 재생 --------------
        val anims = mutableListOf<Animator>()

        // 0.08s 빛망울 팽창
        fun add(view: View, prop: Property<View, Float>, from: Float, to: Float,
                delayMs: Long, durMs: Long, interp: Interpolator? = null) {
            // Only builds the animator; nothing starts until the AnimatorSet starts them all at
            // once, giving every delay the same zero point.
            anims.add(ObjectAnimator.ofFloat(view, prop, from, to).apply {
                startDelay = delayMs
                duration = durMs
                if (interp != null) interpolator = interp
            })
        }
        add(glow, View.ALPHA, 0f, 1f, 80, 420)
        add(glow, View.SCALE_X, 0.7f, 1f, 80, 520, fastOutSlowIn)
        add(glow, View.SCALE_Y, 0.7f, 1f, 80, 520, fastOutSlowIn)

        // 0.14s 아이콘 뱃지 등장 (탄성 스케일 + 페이드)
        add(badge, View.ALPHA, 0f, 1f, 140, 200)
        // Overshoot tension 1.6 lets the badge pass scale 1.0 before settling, while its fade
        // finishes in 200 ms, long before the 560 ms scale.
        add(badge, View.SCALE_X, 0.6f, 1f, 140, 560, OvershootInterpolator(1.6f))
        add(badge, View.SCALE_Y, 0.6f, 1f, 140, 560, OvershootInterpolator(1.6f))
        add(icon, View.ALPHA, 0f, 1f, 240, 240)
        add(icon, View.SCALE_X, 1.5f, 1f, 240, 420, snapOut)
        add(icon, View.SCALE_Y, 1.5f, 1f, 240, 420, snapOut)

        // 0.38s 펄스 링 3개 (360ms 간격)
        rings.forEachIndexed { i, r ->
            val ring = ObjectAnimator.ofPropertyValuesHolder(r,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 0.8f, 2f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.8f, 2f),
                PropertyValuesHolder.ofFloat(View.ALPHA, 0.8f, 0f)).apply {
                duration = 1300
                // Ring i starts at 380, 740 and 1100 ms.
                startDelay = 380L + i * 360L
                interpolator = fastOutSlowIn
                // One repeat gives each ring two passes, 2600 ms in all, and each pass restarts
                // from scale 0.8 at alpha 0.8.
                repeatCount = 1
                start()
            }
            running.add(ring)
        }

        // 0.7s 빛 스윕 한 번
        anims.add(ObjectAnimator.ofPropertyValuesHolder(shine,
            PropertyValuesHolder.ofFloat(View.TRANSLATION_X, -dp(90f), dp(90f)),
            PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f, 0f)).apply {
            // With alpha going 0→1→0 over a linear 700 ms slide, the shine is brightest when it
            // crosses the badge center, at 1050 ms.
            startDelay = 700
            duration = 700
            interpolator = LinearInterpolator()
        })

        // 0.56s 타이틀 → 서브 → 라인 등장
        add(title, View.ALPHA, 0f, 1f, 560, 300)
        add(title, View.TRANSLATION_Y, dp(18f), 0f, 560, 420, snapOut)
        add(sub, View.ALPHA, 0f, 1f, 760, 300)
        add(sub, View.TRANSLATION_Y, dp(12f), 0f, 760, 380, snapOut)
        add(line, View.ALPHA, 0f, 1f, 900, 160)
        add(line, View.SCALE_X, 0f, 1f, 900, 360, snapOut)

        // 1.05s 램프 점등 + 탄성
        add(lamp, View.ALPHA, 0f, 1f, 1050, 200)
        add(lamp, View.SCALE_X, 0.85f, 1f, 1050, 320, OvershootInterpolator(2f))
        add(lamp, View.SCALE_Y, 0.85f, 1f, 1050, 320, OvershootInterpolator(2f))

        // The set is started once and tracked so that stopAll can cancel any part still pending.
        val set = AnimatorSet()
        set.playTogether(anims)
        set.start()
        running.add(set)

        // 램프 점멸 (1.45s~)
        running.add(ObjectAnimator.ofFloat(lamp, View.ALPHA, 1f, 0.35f, 1f).apply {
            // Dips the lamp alpha to 0.35 and back, twice, after its 200 ms fade-in from 1050 ms
            // has already finished.
            startDelay = 1450
            duration = 520
            repeatCount = 1
            start()
        })

        // 타임아웃 후 종료
        ui.postDelayed({ finish() }, TOTAL_MS)
    }

    /**
     * 인트로를 끝낸다. 한 번만 동작하며, 페이드 아웃이 끝나면
     * 애니메이션을 멈추고 부모에서 뷰를 제거한다.
     */
    fun finish() {
        // finished is set before anything else, so a repeat call during the fade returns at once.
        if (finished) return
        finished = true
        // Drops the pending timeout so it cannot reach finish again.
        ui.removeCallbacksAndMessages(null)
        // Stops the overlay from handling taps as clicks while it fades.
        isClickable = false
        // 진행 중인 뷰 속성 애니메이션 취소
        animate().cancel()
        // 페이드 아웃 후 부모에서 제거
        animate()
            .alpha(0f).scaleX(1.06f).scaleY(1.06f)
            .setDuration(320)
            .withEndAction {
                // The animators and the particle loop keep running through the 320 ms fade and are
                // stopped only here, just before the view leaves its parent.
                stopAll()
                (parent as? ViewGroup)?.removeView(this)
            }
            .start()
    }

    private fun stopAll() {
        particleRunning = false
        running.forEach { it.cancel() }
        running.clear()
    }

    override fun onDetachedFromWindow() {
        // Covers removal by any other path: the timeout is dropped, and every animator and the
        // ticker stop even if finish never ran.
        ui.removeCallbacksAndMessages(null)
        stopAll()
        super.onDetachedFromWindow()
    }
}
