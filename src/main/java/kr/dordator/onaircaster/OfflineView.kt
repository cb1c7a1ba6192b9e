/*
 * Shows a full-screen offline overlay that swallows touches and offers a retry button. show()
 * makes it visible and starts a one-shot entrance sequence plus several endless loops: particles,
 * pulse rings, an icon bob, a shimmer and button breathing. hide() cancels both and fades the
 * overlay out. A click on the button moves it into the retrying state and then calls the
 * registered listener. onRetryFailed() brings the button back after a minimum on-screen time and
 * shakes the icon box. The flags isShowing, isRetrying and particleRunning are shared between
 * these paths and keep repeated calls harmless.
 */
package kr.dordator.onaircaster

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.Keyframe
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.Context
import android.os.SystemClock
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewOutlineProvider
import android.view.animation.LinearInterpolator
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

/**
 * 오프라인 상태일 때 전면에 덮는 화면.
 *
 * 클릭을 가로채 뒤쪽 뷰로 전달되지 않게 하고, 다시 시도 버튼을 제공한다.
 * 재연결 성공 시엔 [hide] 로 끄면 되고, 실패 시엔 [onRetryFailed] 가
 * 버튼을 다시 활성화하고 아이콘을 좌우로 떨어 실패를 알린다.
 */
class OfflineView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    /**
     * Child views from the inflated layout, bound once in init; every animation below drives their
     * alpha and transform properties directly.
     */
    private val particleField: ParticleFieldView
    private val glowView: View
    private val ring1: View
    private val ring2: View
    private val iconBox: View
    private val iconImage: ImageView
    private val shineView: View
    private val titleText: TextView
    private val subText: TextView
    private val accentLine: View
    private val retryButton: TextView
    private val flashSweep: View

    /**
     * Curve that rises steeply and then eases into the final value, used for pop-in and slide
     * motions; fastOutSlowIn is the gentler one used for the flash, glow and rings.
     */
    private val snapOut = PathInterpolator(0.16f, 1f, 0.3f, 1f)
    private val fastOutSlowIn = PathInterpolator(0.4f, 0f, 0.2f, 1f)

    /**
     * Stays null until setOnRetryListener is called; a click still switches the button to the
     * retrying state when it is null.
     */
    private var onRetry: (() -> Unit)? = null
    /**
     * Uptime in milliseconds when retrying last began; onRetryFailed measures the elapsed time
     * against it.
     */
    private var retryStartedAt: Long = 0L
    /**
     * Kept so playEntrance, hide and onDetachedFromWindow can cancel a sequence that is still
     * running.
     */
    private var entranceSet: AnimatorSet? = null
    /**
     * Endless animators that run only while showing; stopLoops is the one place that cancels and
     * clears them.
     */
    private val loops = mutableListOf<Animator>()
    /**
     * Read by the per-frame particle runnable on every frame; clearing it ends that chain.
     */
    private var particleRunning = false
    /** The chain started last; an older runnable still posted ends at its next frame. */
    private var particleRunner: Runnable? = null

    /**
     * Guard that makes repeated show() or hide() calls no-ops.
     */
    var isShowing: Boolean = false
        private set

    /** 재연결 시도 중일 때 true. 재시도 표시 피드백을 켜는 데 쓰인다. */
    var isRetrying: Boolean = false
        private set

    init {
        setBackgroundResource(R.drawable.cs_bg_screen)
        clipChildren = false
        // 가운데 영역을 클릭해도 뒤로 전달되지 않게 — 전체에 막힌 느낌.
        isClickable = true
        // Inflated with attachToRoot true, so the findViewById lookups below resolve against this
        // view's own children.
        LayoutInflater.from(context).inflate(R.layout.view_offline, this, true)
        particleField = findViewById(R.id.offParticles)
        glowView = findViewById(R.id.offGlow)
        ring1 = findViewById(R.id.offRing1)
        ring2 = findViewById(R.id.offRing2)
        iconBox = findViewById(R.id.offIconBox)
        iconImage = findViewById(R.id.offIcon)
        shineView = findViewById(R.id.offShine)
        titleText = findViewById(R.id.offTitle)
        subText = findViewById(R.id.offSub)
        accentLine = findViewById(R.id.offAccent)
        retryButton = findViewById(R.id.retryButton)
        flashSweep = findViewById(R.id.offFlash)
        visibility = GONE
        glowView.background = createGlowDrawable(context)
        // Clips the icon and the shine to the box's background outline, so the shine sweeping
        // ±90dp shows only inside the box.
        iconBox.outlineProvider = ViewOutlineProvider.BACKGROUND
        iconBox.clipToOutline = true
        retryButton.setOnClickListener {
            // 이미 재시도 중이면 중복 호출하지 않는다.
            if (isRetrying) return@setOnClickListener
            setRetrying(true)
            // setRetrying runs first, so retryStartedAt is already set even if the listener calls
            // onRetryFailed synchronously.
            onRetry?.invoke()
        }
    }

    fun setOnRetryListener(listener: () -> Unit) {
        onRetry = listener
    }

    fun show() {
        if (isShowing) return
        isShowing = true
        // Cancels a hide fade that may still be running; its end action does not run, and alpha is
        // restored just below.
        animate().cancel()
        // Every new showing starts with the button enabled and the idle label.
        setRetrying(false)
        alpha = 1f
        visibility = VISIBLE
        // 한 번: 등장 시퀀스. 반복: 파티클 / 펄스 / 시머 / 버튼 숨쉬기.
        playEntrance()
        startLoops()
    }

    fun hide() {
        if (!isShowing) return
        isShowing = false
        isRetrying = false
        // 진입 중이어도 잘리지 않게 잔여 시퀀스를 즉시 정지한 뒤 페이드 아웃.
        entranceSet?.cancel()
        stopLoops()
        animate().cancel()
        // Fades over 220ms; visibility becomes GONE only at the end, so the overlay keeps blocking
        // clicks until then.
        animate()
            .alpha(0f)
            .setDuration(220)
            .withEndAction {
                // If show() ran before the end action fired, the view stays visible.
                if (!isShowing) {
                    visibility = GONE
                    alpha = 1f
                }
            }
            .start()
    }

    /** 버튼 라벨 / enabled 상태를 동기화하고 재시도 시작 시각을 기록한다. */
    fun setRetrying(retrying: Boolean) {
        isRetrying = retrying
        retryButton.isEnabled = !retrying
        retryButton.setText(
            if (retrying) R.string.offline_retrying else R.string.offline_retry,
        )
        // Only the start of a retry is timed; clearing the state leaves the old timestamp in
        // place.
        if (retrying) retryStartedAt = SystemClock.uptimeMillis()
    }

    /**
     * 재연결 시도가 실패했을 때 호출된다. 최소 재시도 시간(MIN_RETRYING_MS)을
     * 보장한 뒤 버튼을 다시 활성화하고 아이콘을 좌우로 떤다.
     */
    fun onRetryFailed() {
        // Example: a retry starts at 1000 and fails at 1300, so elapsed is 300 and the delay is
        // 400. If it fails at 2000, elapsed is 1000 and the delay is coerced to 0.
        val elapsed = SystemClock.uptimeMillis() - retryStartedAt
        val delay = (MIN_RETRYING_MS - elapsed).coerceAtLeast(0L)
        postDelayed({
            // The posted action is not removed by hide(), so it checks here and does nothing once
            // the overlay is hidden.
            if (!isShowing) return@postDelayed
            setRetrying(false)
            // 시각적 '실패 알림' — 아이콘 박스를 좌우로 점점 좁게 흔든다.
            ObjectAnimator.ofFloat(
                iconBox, View.TRANSLATION_X,
                0f, -dp(14f), dp(14f), -dp(10f), dp(10f), -dp(5f), dp(5f), 0f,
            ).apply {
                // Eight values spread over 480ms give seven segments of about 69ms each, with the
                // swing shrinking from 14dp to 5dp.
                duration = 480
                start()
            }
        }, delay)
    }

    // ─── 애니메이션 ───────────────────────────────────────────

    private fun dp(v: Float): Float = v * resources.displayMetrics.density

    /**
     * Plays every part together and uses each part's startDelay to stagger them. The longest part
     * is the button slide, 500 + 340 = 840ms, so the whole entrance lasts 840ms.
     */
    private fun playEntrance() {
        entranceSet?.cancel()
        // The full display width moves the flash from fully off-screen left to fully off-screen
        // right.
        val screenW = resources.displayMetrics.widthPixels.toFloat()

        // 시작 상태 정리 — 이전 재생의 산물을 모두 초기화.
        iconBox.alpha = 0f
        // Start values are set here because a delayed animator does not apply its first value
        // until its delay ends; without this, views would appear at full strength for up to 500ms.
        iconBox.scaleX = 0.7f
        iconBox.scaleY = 0.7f
        iconBox.translationX = 0f
        iconImage.alpha = 0f
        iconImage.scaleX = 1.4f
        iconImage.scaleY = 1.4f
        glowView.alpha = 0f
        titleText.alpha = 0f
        titleText.translationX = -dp(26f)
        subText.alpha = 0f
        subText.translationY = dp(14f)
        accentLine.alpha = 0f
        accentLine.scaleX = 0f
        retryButton.alpha = 0f
        retryButton.translationY = dp(28f)
        // Resets scale in case the breathing loop left the button enlarged.
        retryButton.scaleX = 1f
        retryButton.scaleY = 1f
        flashSweep.translationX = -screenW

        val parts = mutableListOf<Animator>()
        // 가로 섬광 — 화면을 좌 → 우로 한 번 가로지른다. 0ms 시작.
        parts += ObjectAnimator.ofFloat(flashSweep, View.ALPHA, 0f, 1f, 0f).apply {
            duration = 300
        }
        parts += ObjectAnimator.ofFloat(flashSweep, View.TRANSLATION_X, -screenW, screenW).apply {
            duration = 300
            interpolator = fastOutSlowIn
        }
        // 글로우 — 페이드 인하며 살짝 커진다.
        parts += ObjectAnimator.ofFloat(glowView, View.ALPHA, 0f, 1f).apply {
            duration = 300
        }
        parts += ObjectAnimator.ofFloat(glowView, View.SCALE_X, 0.75f, 1f).apply {
            duration = 360
            interpolator = fastOutSlowIn
        }
        parts += ObjectAnimator.ofFloat(glowView, View.SCALE_Y, 0.75f, 1f).apply {
            duration = 360
            interpolator = fastOutSlowIn
        }
        // 아이콘 박스 — 빠른 팝 인. 60ms 후 시작.
        parts += ObjectAnimator.ofFloat(iconBox, View.ALPHA, 0f, 1f).apply {
            startDelay = 60
            duration = 180
        }
        parts += ObjectAnimator.ofFloat(iconBox, View.SCALE_X, 0.7f, 1f).apply {
            startDelay = 60
            duration = 420
            interpolator = snapOut
        }
        parts += ObjectAnimator.ofFloat(iconBox, View.SCALE_Y, 0.7f, 1f).apply {
            startDelay = 60
            duration = 420
            interpolator = snapOut
        }
        // 아이콘 자체 — 박스보다 살짝 늦게, 크게서 줄어들며 페이드 인.
        parts += ObjectAnimator.ofFloat(iconImage, View.ALPHA, 0f, 1f).apply {
            startDelay = 120
            duration = 160
        }
        parts += ObjectAnimator.ofFloat(iconImage, View.SCALE_X, 1.4f, 1f).apply {
            startDelay = 120
            duration = 320
            interpolator = snapOut
        }
        parts += ObjectAnimator.ofFloat(iconImage, View.SCALE_Y, 1.4f, 1f).apply {
            startDelay = 120
            duration = 320
            interpolator = snapOut
        }
        // 타이틀 — 좌측에서 미끄러지며 등장.
        parts += ObjectAnimator.ofFloat(titleText, View.ALPHA, 0f, 1f).apply {
            startDelay = 260
            duration = 200
        }
        parts += ObjectAnimator.ofFloat(titleText, View.TRANSLATION_X, -dp(26f), 0f).apply {
            startDelay = 260
            duration = 260
            interpolator = snapOut
        }
        // 서브텍스트 — 아래에서 슬라이드.
        parts += ObjectAnimator.ofFloat(subText, View.ALPHA, 0f, 1f).apply {
            startDelay = 340
            duration = 240
        }
        parts += ObjectAnimator.ofFloat(subText, View.TRANSLATION_Y, dp(14f), 0f).apply {
            startDelay = 340
            duration = 280
            interpolator = snapOut
        }
        // 액센트 라인 — 가로로 펼쳐진다 (scaleX 0 → 1).
        parts += ObjectAnimator.ofFloat(accentLine, View.ALPHA, 0f, 1f).apply {
            startDelay = 420
            duration = 140
        }
        parts += ObjectAnimator.ofFloat(accentLine, View.SCALE_X, 0f, 1f).apply {
            startDelay = 420
            duration = 280
            interpolator = snapOut
        }
        // 버튼 — 아래에서 슬라이드.
        parts += ObjectAnimator.ofFloat(retryButton, View.ALPHA, 0f, 1f).apply {
            startDelay = 500
            duration = 260
        }
        parts += ObjectAnimator.ofFloat(retryButton, View.TRANSLATION_Y, dp(28f), 0f).apply {
            startDelay = 500
            duration = 340
            interpolator = snapOut
        }

        // playTogether starts all parts at once; only their own startDelays create the cascade.
        entranceSet = AnimatorSet().apply {
            playTogether(parts)
            start()
        }
    }

    private fun startLoops() {
        // Clears any running loops first, so a second call never stacks duplicate animators.
        stopLoops()
        // 파티클 — 매 프레임 System.nanoTime() 의 경과(초)로 progress 를 직접 계산한다.
        particleRunning = true
        // Taken on every start, so particle progress restarts from zero each time the overlay is
        // shown.
        val origin = System.nanoTime()
        val runner = object : Runnable {
            override fun run() {
                if (!particleRunning || particleRunner !== this) return
                // Example: 1,500,000,000 ns elapsed gives 1.5f seconds.
                val sec = (System.nanoTime() - origin) / 1_000_000_000f
                particleField.setProgress(sec)
                // Reposts itself on every frame; stopping works only by the checks above
                // returning before this repost.
                particleField.postOnAnimation(this)
            }
        }
        particleRunner = runner
        particleField.postOnAnimation(runner)

        // 두 개의 펄스 링 — 800ms 어긋나게 시작.
        loops += pulseRing(ring1, 0L)
        // With an 1800ms cycle, the 800ms offset keeps the two rings out of phase so one expands
        // while the other is partway out.
        loops += pulseRing(ring2, 800L)

        // 아이콘 박스의 살짝 위/아래.
        loops += ObjectAnimator.ofFloat(iconBox, View.TRANSLATION_Y, -dp(5f), dp(5f)).apply {
            // Each direction takes 2200ms, so one full bob up and down is 4400ms across a 10dp
            // range.
            duration = 2200
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
            start()
        }

        // 시머 — 3.6초 주기 중 앞부분에 좌→우 한 번 sweep. 등장 후 1.2초 대기.
        loops += ObjectAnimator.ofPropertyValuesHolder(
            shineView,
            PropertyValuesHolder.ofKeyframe(
                View.TRANSLATION_X,
                Keyframe.ofFloat(0f, -dp(90f)),
                Keyframe.ofFloat(0.22f, dp(90f)),
                Keyframe.ofFloat(1f, dp(90f)),
            ),
            PropertyValuesHolder.ofKeyframe(
                View.ALPHA,
                Keyframe.ofFloat(0f, 0f),
                Keyframe.ofFloat(0.08f, 1f),
                Keyframe.ofFloat(0.22f, 0f),
                Keyframe.ofFloat(1f, 0f),
            ),
        ).apply {
            // The sweep takes the first 22% of the cycle, about 792ms, and its alpha peaks at 8%,
            // about 288ms; the icon then stays dark for the remaining 2808ms. The 1200ms delay
            // applies only before the first cycle.
            duration = 3600
            interpolator = LinearInterpolator()
            repeatCount = ValueAnimator.INFINITE
            startDelay = 1200
            start()
        }

        // 다시 시도 버튼 — 미세한 숨쉬기.
        loops += ObjectAnimator.ofPropertyValuesHolder(
            retryButton,
            PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.04f),
            PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.04f),
        ).apply {
            // Grows to 1.04 over 1100ms and shrinks back, a 2200ms breath, starting 1000ms after
            // the loops begin.
            duration = 1100
            startDelay = 1000
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
            start()
        }
    }

    /** 시작 지연 후 무한 반복 — 펄스 링이 중심에서 바깥으로 퍼지며 사라진다. */
    private fun pulseRing(ring: View, startDelay: Long): Animator {
        // Each 1800ms cycle grows the ring from 0.8 to 1.9 while alpha drops from 0.75 to 0, then
        // restarts from the small, visible state.
        return ObjectAnimator.ofPropertyValuesHolder(
            ring,
            PropertyValuesHolder.ofFloat(View.SCALE_X, 0.80f, 1.9f),
            PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.80f, 1.9f),
            PropertyValuesHolder.ofFloat(View.ALPHA, 0.75f, 0f),
        ).apply {
            duration = 1800
            this.startDelay = startDelay
            interpolator = fastOutSlowIn
            repeatCount = ValueAnimator.INFINITE
            start()
        }
    }

    /**
     * Cancelling leaves properties at whatever value they had mid-cycle, which is why the values
     * touched by the loops are reset below.
     */
    private fun stopLoops() {
        particleRunning = false
        loops.forEach { it.cancel() }
        loops.clear()
        // hide 후 다시 show 됐을 때 잔여 alpha/transform 이 옮겨지지 않도록 초기화.
        ring1.alpha = 0f
        ring2.alpha = 0f
        shineView.alpha = 0f
        iconBox.translationY = 0f
        retryButton.scaleX = 1f
        retryButton.scaleY = 1f
    }

    /**
     * Stops the self-posting frame runnable and the endless animators when the view leaves the
     * window, before the superclass detaches it.
     */
    override fun onDetachedFromWindow() {
        entranceSet?.cancel()
        stopLoops()
        super.onDetachedFromWindow()
    }

    /**
     * MIN_RETRYING_MS keeps the retrying label visible for at least 700ms, even when a retry fails
     * immediately.
     */
    private companion object {
        /** 재시도 버튼 피드백("재시도 중" 라벨)의 최소 노출 시간. */
        const val MIN_RETRYING_MS = 700L
    }
}
