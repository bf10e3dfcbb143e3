package com.midara.gepu.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.midara.gepu.R
import com.midara.gepu.api.Session
import com.midara.gepu.floaty.FloatyService

/** 主界面：底部四个标签，各自显示一个 Fragment。 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val nav = findViewById<QniBottomNav>(R.id.bottomNav)
        nav.setItems(listOf(
            QniBottomNav.Item(R.id.nav_home, R.drawable.ic_nav_home, getString(R.string.nav_home)),
            QniBottomNav.Item(R.id.nav_floaty, R.drawable.ic_nav_floaty, getString(R.string.nav_floaty)),
            QniBottomNav.Item(R.id.nav_chat, R.drawable.ic_nav_chat, getString(R.string.nav_chat)),
            QniBottomNav.Item(R.id.nav_notify, R.drawable.ic_nav_notify, getString(R.string.nav_notify)),
        ))
        nav.onSelect = { show(it) }
        nav.select(R.id.nav_home)
    }

    private fun show(id: Int) {
        val f = when (id) {
            R.id.nav_floaty -> FloatFragment()
            R.id.nav_chat -> ChatFragment()
            R.id.nav_notify -> NotifyFragment()
            else -> HomeFragment()
        }
        supportFragmentManager.beginTransaction().replace(R.id.fragmentHost, f).commit()
    }

    /** 登录失效：清空会话，回登录页 */
    fun goLogin() {
        Session.clear()
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    /** 启动悬浮窗服务，App 退到后台 */
    fun startFloatyAndGoBackground() {
        ContextCompat.startForegroundService(this, Intent(this, FloatyService::class.java))
        moveTaskToBack(true)
    }

    fun stopFloaty() {
        stopService(Intent(this, FloatyService::class.java))
    }
}
