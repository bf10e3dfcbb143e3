/*
 * Hosts a WebView for the portal pages and keeps its cookies in step with the app's CookieStore.
 * onCreate reads the URL and title extras, writes the stored cookies into CookieManager through
 * syncCookies, configures the WebView, installs the clients and only then loads the page. After
 * each page on an own host finishes, the cookies are copied back into CookieStore, and links to
 * other hosts go to the system browser. The binding b is set at the start of onCreate and is used
 * by every callback that follows.
 */
package com.midara.gepu.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.midara.gepu.api.CookieStore
import com.midara.gepu.databinding.ActivityWebBinding

/**
 * 内嵌 WebView：点播音乐 (gq.php) / 等级会员 (user/pay.php) / 收藏夹 (favorites.php) / 我的歌曲 (user/my_songs.php) …
 *
 * - 与登录后的 Cookie 同步（打开前写入 WebView，页面加载完成后收回 CookieStore）
 * - 进度条 + 刷新/返回、顶部标题
 * - 外链跳系统浏览器
 */
class WebActivity : AppCompatActivity() {

    /**
     * Callers put the target address under EXTRA_URL and may add a heading under EXTRA_TITLE; the
     * URL_ constants are ready-made values for EXTRA_URL.
     */
    companion object {
        const val EXTRA_URL   = "url"
        const val EXTRA_TITLE = "title"

        // 已知常用地址便捷入口
        const val URL_SEARCH     = "https://portal.tunebox.example/gq.php"
        const val URL_MEMBER     = "https://portal.tunebox.example/user/pay.php"
        const val URL_FAV        = "https://portal.tunebox.example/favorites.php"
        const val URL_MY_SONGS   = "https://portal.tunebox.example/user/my_songs.php"
        const val URL_SHOP       = "https://portal.tunebox.example/shop.php"
    }

    private lateinit var b: ActivityWebBinding

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityWebBinding.inflate(layoutInflater)
        setContentView(b.root)

        val url   = intent.getStringExtra(EXTRA_URL).orEmpty()
        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        // A blank URL closes the screen before any WebView setup. Because b is already inflated,
        // onDestroy still tears down the view.
        if (url.isBlank()) { finish(); return }

        b.tvTitle.text = title.ifBlank { "曲库" }
        b.btnBack.setOnClickListener { finish() }
        b.btnRefresh.setOnClickListener { b.webView.reload() }

        // ── Cookie 同步 ────────────────────────────────────────────────
        syncCookies(url)

        // ── WebView 设置 ───────────────────────────────────────────────
        val s = b.webView.settings
        s.javaScriptEnabled    = true
        s.domStorageEnabled    = true
        s.databaseEnabled      = true
        s.loadWithOverviewMode = true
        s.useWideViewPort      = true
        s.builtInZoomControls  = false
        s.displayZoomControls  = false
        s.cacheMode            = WebSettings.LOAD_DEFAULT
        s.mixedContentMode     = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        // Appends a marker to the device's default agent string instead of replacing it.
        s.userAgentString      = s.userAgentString + " QniMusicApp/1.0"

        b.webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                b.progress.visibility = View.VISIBLE
                b.progress.progress = 0
            }
            override fun onPageFinished(view: WebView?, url: String?) {
                b.progress.visibility = View.GONE
                // 抓取新 Cookie 进 App 保险柜
                val all = if (isOwnHost(url)) CookieManager.getInstance().getCookie(url) ?: "" else ""
                if (all.isNotBlank()) {
                    val pairs = all.split(";").map { it.trim() }
                    CookieStore.absorb(pairs)
                }
                // 把页面标题自动显示出来，没有则用传入的标题
                b.tvTitle.text = view?.title?.takeIf { it.isNotBlank() } ?: title
            }
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // A null URL is left to the WebView to handle.
                val u = url ?: return false
                if (isOwnHost(u)) return false
                // Failures such as a missing browser are swallowed. True is still returned, so the
                // WebView never loads the outside link itself.
                runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(u))) }
                return true
            }
        }
        b.webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                b.progress.progress = newProgress
                // Hides the bar at 100 even if onPageFinished has not yet been called.
                if (newProgress >= 100) b.progress.visibility = View.GONE
            }
        }

        b.webView.loadUrl(url)
    }

    /** 把 CookieStore 里的字段写入 WebView 内部 cookie 存储（针对 portal.tunebox.example） */
    private fun syncCookies(url: String) {
        val cm = CookieManager.getInstance()
        cm.setAcceptCookie(true)
        // Cookie acceptance is enabled for every URL, but stored cookies are written only for own
        // hosts.
        if (!isOwnHost(url)) return
        val header = CookieStore.header()
        if (header.isBlank()) return
        // 拆成 key=value 写入 portal.tunebox.example 域
        header.split(";")
            .map { it.trim() }
            .filter { it.contains("=") }
            .forEach { p ->
                val eq = p.indexOf('=')
                // The split is made at the first '=', so "tok=a=b" gives the name tok and the
                // value a=b.
                val name  = p.substring(0, eq).trim()
                val value = p.substring(eq + 1).trim()
                cm.setCookie(url, "$name=$value; Domain=portal.tunebox.example; Path=/")
            }
        // Flushes the written cookies to persistent storage before loadUrl runs.
        cm.flush()
    }

    private fun isOwnHost(u: String?): Boolean {
        val host = u?.let { runCatching { Uri.parse(it).host }.getOrNull() }?.lowercase() ?: return false
        // Matches the bare domain or any subdomain. "portal.tunebox.example" passes, but
        // "eviltunebox.example" fails because the leading dot is required. Hosts that cannot be
        // parsed count as foreign.
        return listOf("tunebox.example", "tunemirror.example").any { host == it || host.endsWith(".$it") }
    }

    override fun onBackPressed() {
        // The back key walks through the page history first and closes the screen only when there
        // is none.
        if (b.webView.canGoBack()) b.webView.goBack() else super.onBackPressed()
    }

    override fun onDestroy() {
        // The guard covers the case where the activity is destroyed before onCreate assigns b.
        if (::b.isInitialized) {
            b.webView.stopLoading()
            b.webView.destroy()
        }
        super.onDestroy()
    }
}
