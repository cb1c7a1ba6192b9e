package kr.dordator.onaircaster

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(AppTestRunner::class)
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    // 화면마다 도는 파티클 루프가 idle() 을 끝없이 돌리지 않도록 프레임은 시계를 옮길 때만
    @Before fun pauseFrames() = ShadowChoreographer.setPaused(true)

    @Test
    fun startsWithOfflineOverlayThatRetryHidesOnceOnline() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("방송 시작", a.findViewById<android.widget.Button>(R.id.btnBroadcast).text.toString())
        val off = a.findViewById<OfflineView>(R.id.offline)
        assertTrue(off.isShowing)
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        off.findViewById<View>(R.id.retryButton).performClick()
        assertFalse(off.isShowing)
    }
}
