package com.midara.gepu.ui

import android.content.Intent
import android.provider.Settings
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.midara.gepu.AppTest
import com.midara.gepu.R
import com.midara.gepu.api.ApiClient
import com.midara.gepu.api.ApiResult
import com.midara.gepu.api.CookieStore
import com.midara.gepu.api.Session
import com.midara.gepu.api.notifications
import com.midara.gepu.floaty.FloatyService
import com.midara.gepu.texts
import com.midara.gepu.waitFor
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings

class ScreensTest : AppTest() {
    /** The main screen on tab [index], as the user reaches it. */
    private fun tab(index: Int): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<QniBottomNav>(R.id.bottomNav).getChildAt(index).performClick()
        shadowOf(main.mainLooper).idle()
        return main
    }

    @Test fun homeCardsOpenTheWebPages() {
        login()
        val main = tab(0)
        val opened = listOf(R.id.cardSearch, R.id.cardFav, R.id.cardMine, R.id.cardMember, R.id.cardShop).map {
            main.findViewById<View>(it).performClick()
            val i = shadowOf(main).nextStartedActivity
            assertEquals(WebActivity::class.java.name, i.component?.className)
            i.getStringExtra("url") to i.getStringExtra("title")
        }
        assertEquals(listOf(WebActivity.URL_SEARCH to "曲库搜歌", WebActivity.URL_FAV to "我的收藏",
            WebActivity.URL_MY_SONGS to "我的曲库", WebActivity.URL_MEMBER to "开通会员", WebActivity.URL_SHOP to "商城"), opened)
    }

    private fun web(url: String?) = Robolectric.buildActivity(WebActivity::class.java,
        Intent().putExtra(WebActivity.EXTRA_URL, url).putExtra(WebActivity.EXTRA_TITLE, "我的收藏")).setup().get()

    @Test fun webPageLoadsWithTheSessionCookies() {
        login()
        val a = web(WebActivity.URL_FAV)
        val wv = shadowOf(a.findViewById<WebView>(R.id.webView))
        assertEquals(WebActivity.URL_FAV, wv.lastLoadedUrl)
        assertEquals("我的收藏", a.findViewById<TextView>(R.id.tvTitle).text)
        assertTrue(CookieManager.getInstance().getCookie(WebActivity.URL_FAV).contains("front_user_id=1"))
        a.findViewById<View>(R.id.btnRefresh).performClick()
        assertEquals(1, wv.reloadInvocations)
        wv.setCanGoBack(true)
        a.onBackPressed()
        assertEquals(1, wv.goBackInvocations)
        assertFalse(a.isFinishing)
        wv.setCanGoBack(false)
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test fun webForeignLinksLeaveAndPageCookiesComeBack() {
        val a = web(WebActivity.URL_SHOP)
        val view = a.findViewById<WebView>(R.id.webView)
        val client = shadowOf(view).webViewClient
        assertFalse(client.shouldOverrideUrlLoading(view, "https://m.tunemirror.example/song/1"))
        assertTrue(client.shouldOverrideUrlLoading(view, "https://elsewhere.example/"))
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).nextStartedActivity.action)
        CookieManager.getInstance().setCookie(WebActivity.URL_SHOP, "cart=7")
        client.onPageFinished(view, WebActivity.URL_SHOP)
        assertEquals("7", CookieStore.get("cart"))
        assertTrue(web(null).isFinishing)
    }

    @Test fun floatCentreAsksAnUnpaidUserForMembership() {
        login()
        val main = tab(1)
        val perm = main.findViewById<TextView>(R.id.btnPerm)
        perm.performClick()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(main).nextStartedActivity.action)
        ShadowSettings.setCanDrawOverlays(true)
        waitFor { main.findViewById<View>(R.id.btnMember).isEnabled }
        (main.supportFragmentManager.findFragmentById(R.id.fragmentHost) as FloatFragment).refreshState()
        assertEquals("悬浮窗权限已开启", perm.text)
        assertEquals("需要开通会员", main.findViewById<TextView>(R.id.tvMemberTitle).text)
        assertFalse(main.findViewById<View>(R.id.btnLaunch).isEnabled)
        assertEquals("爱丽丝", Session.nickname)
    }

    @Test fun floatCentreLaunchesForAMember() {
        server.grantMembership("alice", "yearly", "2027-01-31 00:00:00")
        ShadowSettings.setCanDrawOverlays(true)
        login()
        val main = tab(1)
        waitFor { main.findViewById<View>(R.id.btnMember).isEnabled }
        assertEquals("年度会员", main.findViewById<TextView>(R.id.tvMemberTitle).text)
        assertEquals("会员有效期至 2027年1月31日", main.findViewById<TextView>(R.id.tvMemberDesc).text)
        main.findViewById<View>(R.id.btnLaunch).performClick()
        assertEquals(FloatyService::class.java.name, shadowOf(main).nextStartedService.component?.className)
        // While it runs, the same button stops it.
        val service = Robolectric.buildService(FloatyService::class.java).create()
        main.findViewById<View>(R.id.btnLaunch).performClick()
        assertEquals(FloatyService::class.java.name, shadowOf(main).nextStoppedService.component?.className)
        service.destroy()
    }

    @Test fun floatCentreSendsAnExpiredSessionToLogin() {
        CookieStore.absorb(listOf("front_user_id=1"))
        val main = tab(1)
        waitFor { shadowOf(main).peekNextStartedActivity() != null }
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        assertFalse(Session.isLogin())
    }

    @Test fun chatShowsPollsAndSends() {
        login()
        val main = tab(2)
        val rv = main.findViewById<RecyclerView>(R.id.rvChat)
        waitFor { main.findViewById<TextView>(R.id.tvTitle).text == "Qni 音乐交流群" }
        assertTrue("大家好，新人报到" in texts(rv))
        server.say("carol", "新歌来了")
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        waitFor { "新歌来了" in texts(rv) }
        main.findViewById<EditText>(R.id.etInput).setText("我也来听")
        main.findViewById<View>(R.id.btnSend).performClick()
        waitFor { "我也来听" in texts(rv) }
        // A send whose fetch meets the poll's fetch from the same lastId: each message shows once.
        server.say("carol", "好听")
        main.findViewById<EditText>(R.id.etInput).setText("再来一首")
        val send = main.findViewById<View>(R.id.btnSend).apply { performClick() }
        while (shadowOf(main.mainLooper).isIdle) Thread.sleep(10)
        synchronized(server) { ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS) }
        waitFor { send.isEnabled && ApiClient.client.dispatcher.runningCallsCount() == 0 }
        Thread.sleep(200)
        waitFor { true }
        assertEquals(6, rv.adapter!!.itemCount)
    }

    @Test fun chatPollsAGroupWithNoMessagesYet() {
        server.clearChat()
        login()
        val main = tab(2)
        waitFor { main.findViewById<TextView>(R.id.tvTitle).text == "Qni 音乐交流群" }
        server.say("carol", "第一条")
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        waitFor { "第一条" in texts(main.findViewById<RecyclerView>(R.id.rvChat)) }
    }

    @Test fun notificationsListMarkReadAndRefresh() {
        login()
        val main = tab(3)
        val rv = main.findViewById<RecyclerView>(R.id.rvList)
        waitFor { rv.childCount == 3 }
        assertEquals(2, Session.unread)
        assertTrue("通知" in texts(rv))
        rv.getChildAt(0).performClick()
        waitFor { runBlocking { (ApiClient.notifications() as ApiResult.Ok).data[0].isRead } }
        // A pull calls the listener that the fragment set: the list reloads, now with one unread.
        val refresh = main.findViewById<SwipeRefreshLayout>(R.id.refresh)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitFor { Session.unread == 1 }
    }

    @Test fun notificationsErrorOffersRetry() {
        CookieStore.absorb(listOf("front_user_id=1"))
        val main = tab(3)
        waitFor { main.findViewById<TextView>(R.id.tvEmpty).text == "请先登录" }
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.emptyView).visibility)
        login()
        main.findViewById<View>(R.id.btnRetry).performClick()
        val rv = main.findViewById<RecyclerView>(R.id.rvList)
        waitFor { rv.childCount == 3 }
    }
}
