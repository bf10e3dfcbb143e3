package com.midara.gepu.ui

import android.content.DialogInterface
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputLayout
import com.midara.gepu.AppTest
import com.midara.gepu.R
import com.midara.gepu.api.Session
import com.midara.gepu.texts
import com.midara.gepu.util.CrashHandler
import com.midara.gepu.waitFor
import androidx.appcompat.app.AlertDialog
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

class LoginMainTest : AppTest() {
    private fun loginWith(user: String, pwd: String): LoginActivity {
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        a.findViewById<EditText>(R.id.etUser).setText(user)
        a.findViewById<EditText>(R.id.etPwd).setText(pwd)
        a.findViewById<Button>(R.id.btnLogin).performClick()
        return a
    }

    @Test fun loginOpensMain() {
        val a = loginWith("alice", "alice123")
        waitFor { shadowOf(a).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        assertTrue(Session.isLogin())
        assertEquals("alice", Session.username)
    }

    @Test fun wrongPasswordShowsTheServersMessage() {
        val a = loginWith("alice", "bad")
        waitFor { "用户名或密码错误" in texts(a.window.decorView) }
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test fun blankFieldShowsErrorAndSendsNothing() {
        server.stop()
        val a = loginWith("alice", "")
        assertEquals("请输入密码", a.findViewById<TextInputLayout>(R.id.tilPwd).error)
        assertNull(a.findViewById<TextInputLayout>(R.id.tilUser).error)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertTrue(a.findViewById<Button>(R.id.btnLogin).isEnabled)
        assertFalse(Session.isLogin())
    }

    @Test fun eachTabShowsItsFragment() {
        login()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val nav = main.findViewById<QniBottomNav>(R.id.bottomNav)
        val shown = (0 until nav.childCount).map {
            nav.getChildAt(it).performClick()
            shadowOf(main.mainLooper).idle()
            main.supportFragmentManager.findFragmentById(R.id.fragmentHost)!!.javaClass
        }
        assertEquals(listOf<Class<out Fragment>>(HomeFragment::class.java, FloatFragment::class.java,
            ChatFragment::class.java, NotifyFragment::class.java), shown)
        assertEquals(listOf("曲库", "悬浮窗", "群聊", "消息"), texts(nav))
    }

    @Test fun goLoginEndsTheSession() {
        login()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.goLogin()
        assertFalse(Session.isLogin())
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        assertTrue(main.isFinishing)
    }

    private fun crashDialog(): Pair<SplashActivity, AlertDialog> {
        Thread { throw IllegalStateException("boom") }.apply { start(); join() }
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        waitFor { server.crashReports().size == 1 }
        assertTrue(server.crashReports()[0].contains("java.lang.IllegalStateException"))
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        return splash to ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test fun savedCrashIsReportedAndShown() {
        val (splash, dialog) = crashDialog()
        assertTrue(texts(dialog.window!!.decorView).any { "信息：boom" in it })
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(splash.mainLooper).idle()
        assertEquals("", CrashHandler.lastCrash())
        assertEquals(LoginActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
    }

    @Test fun crashCanBeShared() {
        val (splash, dialog) = crashDialog()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(splash.mainLooper).idle()
        assertEquals("", CrashHandler.lastCrash())
        // The newest first: the share chooser opens over the login screen.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(splash).nextStartedActivity.action)
        assertEquals(LoginActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
    }

    @Test fun crashIsKeptWhenSharingFails() {
        val (splash, dialog) = crashDialog()
        // No app here takes the share.
        shadowOf(splash.application).checkActivities(true)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(splash.mainLooper).idle()
        assertTrue(CrashHandler.lastCrash().contains("信息：boom"))
        assertEquals(LoginActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
    }
}
