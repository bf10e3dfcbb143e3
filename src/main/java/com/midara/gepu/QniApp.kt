/*
 * Runs at process start to set up Session and CookieStore with the application context, install
 * the crash handler, then register the low-importance notification channel that CHANNEL_ID names.
 */
package com.midara.gepu

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import com.midara.gepu.api.CookieStore
import com.midara.gepu.api.Session
import com.midara.gepu.util.CrashHandler

/**
 * 应用全局初始化：通知渠道 + 全局崩溃捕捉 + Session/CookieStore 注入。
 */
class QniApp : Application() {

    override fun onCreate() {
        super.onCreate()
        Session.init(this)
        CookieStore.init(this)
        CrashHandler.install(this)
        createChannel()
    }

    private fun createChannel() {
        val ch = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.noti_channel_name),
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = getString(R.string.noti_channel_desc)
            setShowBadge(false)
        }
        // Repeating this on every launch is harmless: for an existing channel id Android keeps the
        // importance already set and only refreshes the name and description.
        getSystemService(NotificationManager::class.java).createNotificationChannel(ch)
    }

    companion object {
        const val CHANNEL_ID = "qni_floaty"
        const val NOTI_ID = 20261
    }
}
