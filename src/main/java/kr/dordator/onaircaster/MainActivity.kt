/*
 * The launcher screen. It creates the app's long-lived parts (station store, music player,
 * announcement store, speech and recorded clips), builds the BroadcastEngine when a broadcast
 * starts and hands it the current mic, mixer, FX and relay settings. One UI ticker (every 50 ms,
 * from onStart until onDestroy, so timers and announcements run with the screen off) feeds the
 * meters, the status texts and the tick() of MusicUi, MentUi and TimerUi.
 */
package kr.dordator.onaircaster

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import android.widget.ToggleButton
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

/** 메인 화면 — 방송 시작/정지, 마이크·믹서·에코, 중계, 청취자 수, 테마, 도움말. */
class MainActivity : AppCompatActivity() {

    /**
     * Created in onCreate before the UI helpers below; MentUi's constructor already reads player,
     * speaker, mentStore and recorded, so these must be assigned first.
     */
    lateinit var store: ProfileStore
    lateinit var player: MusicPlayer
    lateinit var mentStore: MentStore
    lateinit var speaker: MentSpeaker
    lateinit var recorded: RecordedMents
    lateinit var stations: StationsUi
    lateinit var music: MusicUi
    lateinit var ments: MentUi
    lateinit var timers: TimerUi

    /** 방송 중인 엔진. null 이면 정지 상태. */
    var engine: BroadcastEngine? = null
        /**
         * Only this class assigns the engine. It is set in startBroadcast and cleared in
         * stopBroadcast, on an error state and in onDestroy.
         */
        private set
    /**
     * Derived on every read, so the button text, the locks and the helpers' onLive calls all
     * follow the engine reference.
     */
    val live get() = engine != null
    /** 서버 중계 모드 (ui 프리퍼런스에 보관). */
    val relayMode get() = prefs.getBoolean("relayMode", false)

    // ---- 마이크·믹서·에코 설정 (방송 시작 때와 바뀔 때 엔진에 적용) ----
    private var ptt = false
    /**
     * These fields hold the mic, mixer and FX settings while no engine exists. applySettings
     * copies them into each new engine, and copies them again on every change while live.
     */
    private var lock = false
    private var micGain = 1f
    private var monitorOn = false
    private var agcOn = true
    private var duckOn = true
    /**
     * Starts at the second step of DUCK_LEVELS (0.25). The button then cycles it through that
     * list.
     */
    private var duckLevel = DUCK_LEVELS[1]
    private var musicVol = 0.8f
    /** 에코 설정 보관용 — 엔진의 mixer.fx 로 값을 옮긴다. */
    private val fx = VoiceFx()

    /**
     * lazy delays getSharedPreferences until first use. A property initializer runs before the
     * Activity has a Context attached.
     */
    private val prefs by lazy { getSharedPreferences("ui", Context.MODE_PRIVATE) }
    private val ui = Handler(Looper.getMainLooper())
    private var net: NetworkMonitor? = null
    /**
     * 0 means "never fetched", so tick fetches the listener count on the first tick after a start.
     */
    private var lastListenerFetch = 0L

    private lateinit var offline: OfflineView
    private lateinit var btnBroadcast: Button
    private lateinit var txtState: TextView
    private lateinit var txtListeners: TextView
    private lateinit var txtRelay: TextView
    private lateinit var txtMic: TextView
    private lateinit var micMeter: LevelMeterView
    private lateinit var musicMeter: MusicLevelView
    private lateinit var micCard: ViewGroup
    private lateinit var editRelayUrl: EditText
    private lateinit var swFallback: Switch
    private lateinit var btnFallbackSec: Button
    private lateinit var btnDuckLevel: Button

    /**
     * Re-posts itself after each tick, giving one tick every TICK_MS until onDestroy removes it.
     */
    private val ticker = object : Runnable {
        override fun run() { tick(); ui.postDelayed(this, TICK_MS) }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        Themes.apply(this)
        super.onCreate(savedInstanceState)
        Themes.edge(this)
        setContentView(R.layout.activity_main)

        store = ProfileStore(this)
        player = MusicPlayer(this)
        mentStore = MentStore(this)
        speaker = MentSpeaker(this)
        recorded = RecordedMents(this)

        offline = findViewById(R.id.offline)
        btnBroadcast = findViewById(R.id.btnBroadcast)
        txtState = findViewById(R.id.txtState)
        txtListeners = findViewById(R.id.txtListeners)
        txtRelay = findViewById(R.id.txtRelay)
        txtMic = findViewById(R.id.txtMic)
        micMeter = findViewById(R.id.micMeter)
        musicMeter = findViewById(R.id.musicMeter)
        micCard = findViewById(R.id.micCard)
        editRelayUrl = findViewById(R.id.editRelayUrl)
        swFallback = findViewById(R.id.swFallback)
        btnFallbackSec = findViewById(R.id.btnFallbackSec)
        btnDuckLevel = findViewById(R.id.btnDuckLevel)

        // The overlay is hidden only if the network is up at the moment of the retry. Otherwise
        // OfflineView gets a failure signal.
        offline.setOnRetryListener {
            if (NetworkMonitor.isOnline(this)) offline.hide() else offline.onRetryFailed()
        }
        findViewById<View>(R.id.btnTheme).setOnClickListener {
            Ui.choose(this, "🎨 화면 색상", Themes.NAMES.toList()) { i ->
                prefs.edit().putInt(Themes.PREF, i).apply()
                // recreate() runs onCreate again, so Themes.apply there picks up the index just
                // stored.
                recreate()
            }
        }
        findViewById<View>(R.id.btnHelp).setOnClickListener { Ui.help(this) }
        btnBroadcast.setOnClickListener {
            // Starting goes through AppAuth.gate; stopping is never gated.
            if (live) stopBroadcast() else AppAuth.gate(this) { startBroadcast() }
        }

        // 재생 방식 · 중계 주소 · 무음 자동 전환
        val rbFile = findViewById<RadioButton>(R.id.rbFile)
        val rbRelay = findViewById<RadioButton>(R.id.rbRelay)
        (if (relayMode) rbRelay else rbFile).isChecked = true
        rbFile.setOnClickListener { setRelayMode(false) }
        rbRelay.setOnClickListener { setRelayMode(true) }
        editRelayUrl.setText(prefs.getString("relayUrl", ""))
        swFallback.isChecked = prefs.getBoolean("fallbackOn", false)
        swFallback.setOnCheckedChangeListener { _, on ->
            if (on && relayUrl().isEmpty()) { swFallback.isChecked = false; Ui.toast(this, "중계 주소를 먼저 입력하세요"); return@setOnCheckedChangeListener }
            prefs.edit().putBoolean("fallbackOn", on).apply(); applySettings()
        }
        btnFallbackSec.setOnClickListener {
            // Cycles 15 → 30 → 60 → 15. A stored value outside the list gives indexOf −1, so the
            // next value is FALLBACK_SECS[0] = 15.
            val i = (FALLBACK_SECS.indexOf(fallbackSec()) + 1) % FALLBACK_SECS.size
            prefs.edit().putInt("fallbackSec", FALLBACK_SECS[i]).apply(); refresh(); applySettings()
        }

        // 마이크
        findViewById<View>(R.id.btnPtt).setOnTouchListener { _, ev ->
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> { ptt = true; applySettings() }
                // ACTION_CANCEL also releases talk, so a gesture taken over by a parent cannot
                // leave the mic keyed.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { ptt = false; applySettings() }
            }
            // Returning false lets the button's own touch handling (pressed state, clicks)
            // continue.
            false
        }
        toggle(R.id.tgLock, lock) { lock = it }
        toggle(R.id.tgMonitor, monitorOn) { monitorOn = it }
        toggle(R.id.tgAgc, agcOn) { agcOn = it }
        toggle(R.id.tgDuck, duckOn) { duckOn = it }
        btnDuckLevel.setOnClickListener {
            // Example: 0.25 is at index 1, so the next value is index 2, 0.4; after 0.6 it wraps
            // back to 0.1.
            duckLevel = DUCK_LEVELS[(DUCK_LEVELS.indexOf(duckLevel) + 1) % DUCK_LEVELS.size]
            refresh(); applySettings()
        }
        // Slider progress is divided by 100, so the default gain 1f starts at progress 100 and
        // progress 150 gives gain 1.5.
        slider(R.id.seekMicGain, (micGain * 100).toInt()) { micGain = it / 100f }
        slider(R.id.seekMusicVol, (musicVol * 100).toInt()) { musicVol = it / 100f }
        // The button index doubles as the preset number and as the index into FX_NAMES, so these
        // lists must stay in the same order.
        listOf(R.id.btnFx0, R.id.btnFx1, R.id.btnFx2, R.id.btnFx3).forEachIndexed { i, id ->
            findViewById<View>(id).setOnClickListener { fx.preset(i); applySettings(); Ui.toast(this, "에코: ${FX_NAMES[i]}") }
        }
        findViewById<View>(R.id.btnFxDetail).setOnClickListener { fxDetail() }

        // MentUi's init hooks player.onTrackStart and prepares speech from mentStore and recorded,
        // so it needs the stores above.
        stations = StationsUi(this)
        music = MusicUi(this)
        ments = MentUi(this)
        timers = TimerUi(this)
        refresh()

        // Plays the intro only on a fresh launch, not after recreate() from a theme change.
        if (savedInstanceState == null) IntroView.play(this)
        UpdateCheck.check(this)
    }

    override fun onStart() {
        super.onStart()
        // Sets the overlay from the current state first, then follows changes reported by
        // NetworkMonitor until onStop.
        if (NetworkMonitor.isOnline(this)) offline.hide() else offline.show()
        net = NetworkMonitor(this) { online -> if (online) offline.hide() else offline.show() }.also { it.start() }
        // Removing before posting keeps a repeated onStart without onDestroy from starting a
        // second ticker chain.
        ui.removeCallbacks(ticker)
        ui.post(ticker)
    }

    override fun onStop() {
        // Called only for its side effect of saving the typed URL.
        relayUrl()   // 입력한 중계 주소를 보관
        net?.stop(); net = null
        super.onStop()
    }

    override fun onDestroy() {
        ui.removeCallbacks(ticker)   // 화면이 꺼져도 타이머·멘트가 돌도록 onStop 에서는 멈추지 않는다
        engine?.stop(); engine = null
        player.release()
        speaker.release()
        recorded.stopPreview()
        super.onDestroy()
    }

    // ---- 방송 ----

    /** 방송 시작. 인증 문(AppAuth.gate)을 통과한 뒤에 불린다. */
    fun startBroadcast() {
        if (live) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // Stops here; onRequestPermissionsResult calls startBroadcast again once the
            // permission is granted.
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQ_MIC)
            return
        }
        val p = store.current() ?: run { Ui.toast(this, "먼저 방송국 카드를 눌러 방송국을 추가하세요"); return }
        // In relay mode an empty URL aborts the start: the return inside ifEmpty leaves
        // startBroadcast.
        val relay = if (relayMode) relayUrl().ifEmpty { Ui.toast(this, "중계할 방송 주소를 입력하세요"); return } else null
        // lateinit lets the state callback capture the engine it belongs to. onEngineState can
        // then ignore callbacks from an engine that is no longer current.
        lateinit var e: BroadcastEngine
        e = BroadcastEngine(p, { AudioRecordMic() },
            { st, msg -> runOnUiThread { onEngineState(e, st, msg) } },
            { port -> store.save(p.copy(sendPort = port)) },
            relay)
        // engine must be set before applySettings, which returns at once when engine is null.
        engine = e
        applySettings()
        // Music is attached only in file mode and before start(); in relay mode the engine gets no
        // player.
        if (relay == null) e.music = player
        e.start()
        if (relay == null) player.play()
        // Forces a listener fetch on the first tick of this broadcast.
        lastListenerFetch = 0L
        txtListeners.text = ""
        refresh()
        onLive(true)
    }

    /** 방송 정지 — 엔진이 묵음 꼬리를 보낸 뒤 끝낸다. */
    fun stopBroadcast() {
        val e = engine ?: return
        // Clearing first makes later state callbacks from this engine fail the identity check in
        // onEngineState.
        engine = null
        e.stop()
        txtState.text = "방송을 마쳤습니다"
        onLive(false)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQ_MIC) {
            // A cancelled request gives an empty grantResults; firstOrNull then returns null and
            // the toast is shown.
            if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) startBroadcast()
            else Ui.toast(this, "마이크 권한이 있어야 방송할 수 있습니다")
        }
    }

    private fun onEngineState(e: BroadcastEngine, st: Int, msg: String) {
        // Compares by reference: messages from a stopped or replaced engine are dropped.
        if (engine !== e) return
        txtState.text = msg
        // Only ST_ERROR ends the live state here; every other state just updates the message.
        if (st == BroadcastEngine.ST_ERROR) { engine = null; onLive(false) }
    }

    private fun onLive(on: Boolean) {
        // Halts music whenever the broadcast ends, by the stop button or by an error.
        if (!on) { player.halt(); txtListeners.text = "" }
        refresh()
        stations.onLive(on); music.onLive(on); ments.onLive(on); timers.onLive(on)
    }

    /** 현재 설정을 엔진에 옮긴다 (방송 중이면 바로 적용). */
    private fun applySettings() {
        val e = engine ?: return
        e.ptt = ptt; e.lock = lock; e.micGain = micGain; e.monitorOn = monitorOn
        val m = e.mixer
        m.agcOn = agcOn; m.duckOn = duckOn; m.duckLevel = duckLevel; m.musicVol = musicVol
        m.fx.echoMix = fx.echoMix; m.fx.echoMs = fx.echoMs; m.fx.echoFb = fx.echoFb
        m.fx.reverbMix = fx.reverbMix; m.fx.reverbSize = fx.reverbSize; m.fx.tone = fx.tone
        // Fallback needs file mode, the switch on and a non-empty URL; otherwise the engine gets
        // null.
        e.fallbackUrl = if (!relayMode && swFallback.isChecked) relayUrl().ifEmpty { null } else null
        e.fallbackSec = fallbackSec()
    }

    /**
     * Trims the field and writes it to prefs only when it differs from the stored value.
     */
    private fun relayUrl() = editRelayUrl.text.toString().trim().also {
        if (it != prefs.getString("relayUrl", "")) prefs.edit().putString("relayUrl", it).apply()
    }
    private fun fallbackSec() = prefs.getInt("fallbackSec", 30)

    private fun setRelayMode(on: Boolean) {
        prefs.edit().putBoolean("relayMode", on).apply()
        refresh()
    }

    /** 상태에 따라 버튼 글자·활성 상태를 다시 그린다. */
    private fun refresh() {
        btnBroadcast.text = if (live) "방송 정지" else "방송 시작"
        if (!live) txtRelay.text = ""
        // Mode and relay URL cannot be changed while live; the engine keeps the ones it started
        // with.
        for (id in intArrayOf(R.id.rbFile, R.id.rbRelay)) findViewById<View>(id).isEnabled = !live
        editRelayUrl.isEnabled = !live
        btnFallbackSec.text = "${fallbackSec()}초"
        btnDuckLevel.text = "줄임 ${(duckLevel * 100).toInt()}%"
        // 중계 중에는 마이크와 음악을 쓸 수 없다 — 흐리게
        val usable = !relayMode
        for (card in listOf<View>(micCard, findViewById(R.id.musicCard))) { setEnabledDeep(card, usable); card.alpha = if (usable) 1f else 0.4f }
    }

    /**
     * Walks the whole view tree, because disabling a ViewGroup does not disable its children.
     */
    private fun setEnabledDeep(v: View, on: Boolean) {
        v.isEnabled = on
        if (v is ViewGroup) for (i in 0 until v.childCount) setEnabledDeep(v.getChildAt(i), on)
    }

    private fun tick() {
        val e = engine
        // With no engine the meters get null bands and 0 levels, so they fall back to silence.
        micMeter.bands = e?.mixer?.bands
        micMeter.level = e?.micLevel ?: 0f
        micMeter.tick()
        musicMeter.levelL = e?.mixer?.musicLevelL ?: 0f
        musicMeter.levelR = e?.mixer?.musicLevelR ?: 0f
        musicMeter.tick()
        if (e != null) {
            val m = e.mixer
            txtMic.text = buildString {
                append(if (m.ducking) "음악 줄임 중" else "음악 원래 크기")
                if (m.agcOn) append(" · 자동 음량 ×%.1f".format(m.agcGain))
                val n = m.pendingMents(); if (n > 0) append(" · 멘트 대기 $n")
            }
            // Relay info shows in relay mode or while the file broadcast has switched to its
            // fallback stream.
            txtRelay.text = if (relayMode || e.fallbackActive)
                e.relayInfo + (e.relayTitle?.let { "\n♪ $it" } ?: "") else ""
            val now = SystemClock.uptimeMillis()
            // Fetches at most once per LISTENER_MS (10 s), measured on uptime so wall-clock
            // changes do not matter.
            if (lastListenerFetch == 0L || now - lastListenerFetch >= LISTENER_MS) { lastListenerFetch = now; fetchListeners() }
        }
        music.tick(); ments.tick(); timers.tick()
    }

    /** 청취자 수 — 작업 스레드에서 /7.html 을 읽는다. */
    private fun fetchListeners() {
        val p = store.current() ?: return
        Thread {
            val info = ListenerInfo.fetch(p.host, p.port)
            runOnUiThread {
                // Checks live again, because the broadcast may have stopped while the request ran.
                // A null result clears the text.
                if (live) txtListeners.text = info?.let { "👥 청취자 ${it.current}명 · 최고 ${it.peak} · 고유 ${it.unique}" } ?: ""
            }
        }.start()
    }

    // ---- 에코 세부 조절 ----
    private fun fxDetail() {
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(48, 16, 48, 0) }
        // Maps value to 0–100 linearly. Example for the echo delay (80–600 ms): 340 ms gives (260
        // / 520) × 100 = 50, and progress 50 gives 80 + 520 × 0.5 = 340 ms.
        fun row(label: String, value: Float, min: Float, max: Float, set: (Float) -> Unit) {
            box.addView(TextView(this).apply { text = label; setTextColor(ContextCompat.getColor(context, R.color.cs_sub)) })
            box.addView(SeekBar(this).apply {
                this.max = 100
                progress = ((value - min) / (max - min) * 100).toInt()
                // Each change updates fx and then applySettings, so a live engine hears it at
                // once.
                setOnSeekBarChangeListener(seekListener { p -> set(min + (max - min) * p / 100f); applySettings() })
            })
        }
        row("에코 크기", fx.echoMix, 0f, 1f) { fx.echoMix = it }
        row("에코 간격 (80–600ms)", fx.echoMs, 80f, 600f) { fx.echoMs = it }
        row("에코 반복", fx.echoFb, 0f, 0.85f) { fx.echoFb = it }
        row("울림 크기", fx.reverbMix, 0f, 1f) { fx.reverbMix = it }
        row("울림 길이", fx.reverbSize, 0f, 1f) { fx.reverbSize = it }
        row("소리 톤", fx.tone, 0f, 1f) { fx.tone = it }
        AlertDialog.Builder(this).setTitle("🎚️ 에코 세부 조절").setView(box)
            .setPositiveButton("닫기", null).showThemed()
    }

    // ---- 작은 도우미 ----
    private fun toggle(id: Int, initial: Boolean, set: (Boolean) -> Unit) {
        findViewById<ToggleButton>(id).apply {
            isChecked = initial
            setOnCheckedChangeListener { _, on -> set(on); applySettings() }
        }
    }

    private fun slider(id: Int, initial: Int, set: (Int) -> Unit) {
        findViewById<SeekBar>(id).apply {
            progress = initial
            setOnSeekBarChangeListener(seekListener { set(it); applySettings() })
        }
    }

    private fun seekListener(onChange: (Int) -> Unit) = object : SeekBar.OnSeekBarChangeListener {
        // Ignores non-user changes, such as the initial progress set in slider and row.
        override fun onProgressChanged(s: SeekBar, p: Int, fromUser: Boolean) { if (fromUser) onChange(p) }
        override fun onStartTrackingTouch(s: SeekBar) {}
        override fun onStopTrackingTouch(s: SeekBar) {}
    }

    companion object {
        /**
         * Request code matched in onRequestPermissionsResult.
         */
        private const val REQ_MIC = 7
        private const val TICK_MS = 50L
        private const val LISTENER_MS = 10_000L
        /**
         * Kept as a List so indexOf can find the current level when the button cycles.
         */
        private val DUCK_LEVELS = floatArrayOf(0.1f, 0.25f, 0.4f, 0.6f).toList()
        private val FALLBACK_SECS = listOf(15, 30, 60)
        private val FX_NAMES = listOf("끔", "약", "보통", "강")
    }
}
