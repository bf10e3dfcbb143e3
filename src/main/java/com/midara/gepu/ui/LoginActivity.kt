package com.midara.gepu.ui

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout
import com.midara.gepu.R
import com.midara.gepu.api.ApiResult
import com.midara.gepu.api.Session
import com.midara.gepu.api.loginWithSite
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 账号密码登录，成功后保存会话进入主界面。 */
class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        val tilUser = findViewById<TextInputLayout>(R.id.tilUser)
        val tilPwd = findViewById<TextInputLayout>(R.id.tilPwd)
        val etUser = findViewById<EditText>(R.id.etUser)
        val etPwd = findViewById<EditText>(R.id.etPwd)
        val btnLogin = findViewById<Button>(R.id.btnLogin)

        btnLogin.setOnClickListener {
            val user = etUser.text.toString().trim()
            val pwd = etPwd.text.toString()
            tilUser.error = if (user.isEmpty()) "请输入用户名" else null
            tilPwd.error = if (pwd.isEmpty()) "请输入密码" else null
            if (user.isEmpty() || pwd.isEmpty()) return@setOnClickListener
            btnLogin.isEnabled = false
            lifecycleScope.launch {
                val r = withContext(Dispatchers.IO) { loginWithSite(user, pwd) }
                btnLogin.isEnabled = true
                when (r) {
                    is ApiResult.Ok -> {
                        Session.save(r.data)
                        startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                        finish()
                    }
                    is ApiResult.Err -> Snackbar.make(btnLogin, r.msg, Snackbar.LENGTH_LONG).show()
                }
            }
        }
    }
}
