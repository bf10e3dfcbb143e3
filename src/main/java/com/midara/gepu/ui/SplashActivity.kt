/*
 * A launch screen that starts the crash upload and then waits 900 ms. After the wait it either
 * shows the last stored crash report or goes straight on. goNext opens the main screen when
 * Session reports a login, or the login screen otherwise.
 */
package com.midara.gepu.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.midara.gepu.api.Session
import com.midara.gepu.util.CrashHandler

class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CrashHandler.uploadAsync()
        // The guard skips the delayed work if the activity finished or was destroyed during the
        // wait.
        Handler(Looper.getMainLooper()).postDelayed({
            if (!isFinishing && !isDestroyed) {
                val crash = CrashHandler.lastCrash()
                // A blank string means no crash is stored.
                if (crash.isNotBlank()) showCrashDialog(crash) else goNext()
            }
        }, 900L)
    }

    private fun goNext() {
        val target = if (Session.isLogin()) MainActivity::class.java else LoginActivity::class.java
        startActivity(Intent(this, target))
        finish()
        @Suppress("DEPRECATION")
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    private fun showCrashDialog(crash: String) {
        AlertDialog.Builder(this)
            .setTitle("上次运行出现异常")
            .setMessage(crash.take(2500))
            .setPositiveButton("复制并反馈") { _, _ ->
                goNext()
                // The report is cleared only if the share intent starts, so a failed launch keeps
                // it for the next start.
                runCatching { startActivity(CrashHandler.shareIntent(this, crash)) }
                    .onSuccess { CrashHandler.clear() }
            }
            .setNegativeButton("继续") { _, _ ->
                CrashHandler.clear()
                goNext()
            }
            .setCancelable(false)
            .show()
    }
}
