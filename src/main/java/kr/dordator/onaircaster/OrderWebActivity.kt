/*
 * In-app order screen. It shows one WebView with JavaScript on, loads AppAuth.applyUrl and marks
 * the order as applied when the page is opened, as AppAuth.openWeb does for the browser.
 */
package kr.dordator.onaircaster

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

/** 구매 신청 화면 — 신청 페이지를 앱 안의 WebView로 연다. */
class OrderWebActivity : AppCompatActivity() {
    private var web: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        Themes.apply(this)
        super.onCreate(savedInstanceState)
        val w = WebView(this)
        w.settings.javaScriptEnabled = true
        w.settings.domStorageEnabled = true
        w.webViewClient = WebViewClient()     // 링크도 이 화면 안에서 열기
        setContentView(w)
        web = w
        AppAuth.markApplied(this)             // 신청 화면을 열었으니 이후 신청 상태를 조회
        w.loadUrl(AppAuth.applyUrl(this))
    }

    override fun onDestroy() {
        web?.destroy(); web = null
        super.onDestroy()
    }
}
