package com.midara.gepu

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.midara.gepu.api.ApiResult
import com.midara.gepu.api.Session
import com.midara.gepu.api.loginWithSite
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.SiteServer

/** Base of the tests: a fresh stand-in server for each test, and the app pointed at it. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: SiteServer

    @Before fun startServer() {
        server = SiteServer.start(0)
        System.setProperty("qni.server", server.origin())
    }

    @After fun stopServer() = server.stop()

    fun login(user: String = "alice", pwd: String = "alice123") =
        Session.save(ok(runBlocking { loginWithSite(user, pwd) }))
}

/** The data of a call that must have succeeded. */
fun <T> ok(r: ApiResult<T>): T = (r as ApiResult.Ok).data

/** Runs the main looper until [cond] holds; network calls answer on their own threads. */
fun waitFor(cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** The text of each visible view under [v]: TextViews, and the hints that TextInputLayouts show. */
fun texts(v: View): List<String> = when {
    v.visibility != View.VISIBLE -> emptyList()
    v is TextInputLayout -> listOfNotNull(v.hint?.toString()) + texts(v.getChildAt(0))
    v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    v is TextView && v.text.isNotEmpty() -> listOf(v.text.toString())
    else -> emptyList()
}
