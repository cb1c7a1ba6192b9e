/*
 * Checks that AppAuth.openOrder starts OrderWebActivity, that its WebView loads AppAuth.applyUrl,
 * and that the "applied" flag in the "auth" preferences ends up true.
 */
package kr.dordator.onaircaster

import android.content.Context
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class OrderWebActivityTest {
    @Test fun openOrderLoadsApplyUrlAndSetsApplied() {
        val launcher = Robolectric.buildActivity(OrderWebActivity::class.java).setup().get()
        val sp = launcher.getSharedPreferences("auth", Context.MODE_PRIVATE)
        // commit writes synchronously, so the flag is known to be cleared before openOrder runs.
        sp.edit().remove("applied").commit()
        assertFalse(sp.getBoolean("applied", false))
        AppAuth.openOrder(launcher)
        val intent = shadowOf(launcher).nextStartedActivity
        assertEquals(OrderWebActivity::class.java.name, intent.component?.className)
        val a = Robolectric.buildActivity(OrderWebActivity::class.java, intent).setup().get()
        // The WebView is the first child of the content view.
        val web = a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals(AppAuth.applyUrl(a), shadowOf(web).lastLoadedUrl)
        assertTrue(sp.getBoolean("applied", false))
    }
}
