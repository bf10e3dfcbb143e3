package com.midara.gepu

import android.app.Activity
import com.midara.gepu.ui.SplashActivity
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/**
 * The README's start command: the launcher activity under Robolectric, against the stand-in
 * server that -Dqni.server names; prints the texts of the screen that the start reaches.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test fun start() {
        checkNotNull(System.getProperty("qni.server")) { "start stubs/standin/SiteServer.java and pass -Dqni.server" }
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val next = shadowOf(splash).nextStartedActivity
        val screen = if (next == null) ShadowDialog.getLatestDialog().window!!.decorView else {
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(next.component!!.className) as Class<Activity>
            Robolectric.buildActivity(cls, next).setup().get().window.decorView
        }
        waitFor { true }
        println("== " + (next?.component?.shortClassName ?: "crash dialog") + " ==")
        texts(screen).forEach(::println)
    }
}
