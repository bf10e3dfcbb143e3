package com.midara.gepu

import android.app.NotificationManager
import android.content.Intent
import com.midara.gepu.ui.LoginActivity
import com.midara.gepu.ui.MainActivity
import com.midara.gepu.ui.SplashActivity
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

class StartTest : AppTest() {
    private fun next(): Intent? {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        return shadowOf(splash).nextStartedActivity
    }

    @Test fun freshStartGoesToLogin() {
        assertEquals(LoginActivity::class.java.name, next()?.component?.className)
        val nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        assertEquals("悬浮播放器", nm.getNotificationChannel(QniApp.CHANNEL_ID).name)
    }

    @Test fun loggedInStartGoesToMain() {
        login()
        assertEquals(MainActivity::class.java.name, next()?.component?.className)
    }
}
