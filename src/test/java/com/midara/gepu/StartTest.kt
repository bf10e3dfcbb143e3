package com.midara.gepu

import android.content.Intent
import com.midara.gepu.ui.LoginActivity
import com.midara.gepu.ui.MainActivity
import com.midara.gepu.ui.SplashActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

class StartTest : AppTest() {
    private fun next(): Intent? {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        return shadowOf(splash).nextStartedActivity
    }

    @Test fun freshStartGoesToLogin() {
        assertEquals(LoginActivity::class.java.name, next()?.component?.className)
    }

    @Test fun loggedInStartGoesToMain() {
        login()
        assertEquals(MainActivity::class.java.name, next()?.component?.className)
    }
}
