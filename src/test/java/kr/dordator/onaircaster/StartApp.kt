/*
 * Boots MainActivity under Robolectric with frames paused and a network that reports internet
 * access. It then advances the main looper past the intro and renders the decor view into an ARGB
 * bitmap, which it saves as a PNG.
 */
package kr.dordator.onaircaster

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.time.Duration

/**
 * 앱 시작 (README 의 시작 명령): Robolectric 을 기기 삼아 런처 화면을 열고,
 * 인트로가 끝난 뒤의 화면을 target/onair-screen.png 로 남긴다. 기본 테스트에는 들지 않는다.
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1400dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        // With frames paused, frame callbacks run only as the looper clock is advanced below.
        ShadowChoreographer.setPaused(true)
        // 기기 몫: 인터넷이 되는 네트워크
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Attaching the capability to the active network is what lets the app find internet
        // access.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // 80 steps of 50 ms move the clock forward 4000 ms.
        repeat(80) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }   // 인트로 4초
        val v = a.window.decorView
        // The qualifiers give 400×1400 dp, and xhdpi scales by 2, so the bitmap comes out at about
        // 800×2800 px.
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        val f = File("target/onair-screen.png").absoluteFile
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("앱 화면을 저장했습니다: $f")
    }
}
