/*
 * Installs a process-wide handler that writes each uncaught exception's report to a file in the
 * app's files directory and to Logcat, then passes the exception on to whatever handler was set
 * before. The report file is later read by lastCrash, turned into a share chooser by shareIntent,
 * posted to a server by uploadAsync and deleted by clear. All of these depend on appContext, which
 * only install sets, so install must run first or they return early or do nothing.
 */
package com.midara.gepu.util

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.midara.gepu.BuildConfig
import com.midara.gepu.api.Api
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 全局崩溃捕获：未捕获异常时把**完整**调用栈落盘，
 * 之后可读取、分享或后台上报这份日志。
 */
object CrashHandler {

    private const val FILE = "last_crash.txt"

    private const val TAG = "QniCrash"

    // 自动上报端点 + 令牌
    private const val REPORT_URL = "https://reports.example/qni_crash.php"
    private const val REPORT_TOKEN = "YOUR_REPORT_TOKEN"

    /**
     * Set only by install; while appContext is null, save and lastCrash return without doing
     * anything.
     */
    private var installed = false
    private var appContext: Context? = null

    /** 安装全局异常处理器（只装一次） */
    fun install(context: Context) {
        if (installed) return
        appContext = context.applicationContext
        // The previous handler is kept so it still runs after the report is written; runCatching
        // ensures a failing write cannot skip it.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            runCatching { save(e) }      // 落盘完整栈
            previous?.uncaughtException(t, e)   // 仍交给原来的处理器
        }
        installed = true
    }

    private fun file(): File = File(appContext!!.filesDir, FILE)

    private fun save(t: Throwable) {
        if (appContext == null) return
        val sb = StringBuilder()
        sb.appendLine("崩溃时间：" + SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date()))
        sb.appendLine("设备：${Build.MANUFACTURER} ${Build.MODEL}（Android ${Build.VERSION.RELEASE}, API ${Build.VERSION.SDK_INT}）")
        sb.appendLine("版本：${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
        sb.appendLine("异常：${t.javaClass.name}")
        sb.appendLine("信息：${t.message}")
        sb.appendLine("---- 调用栈 ----")
        // The top-level exception gets its full stack, but each cause gets at most 30 frames.
        t.stackTrace.forEach { sb.appendLine("  at $it") }
        var c = t.cause
        var depth = 0
        // At most five causes are written: with a chain of seven causes, only #1 to #5 appear.
        while (c != null && depth < 5) {
            depth++
            sb.appendLine("---- Caused by #$depth: ${c.javaClass.name}: ${c.message} ----")
            c.stackTrace.take(30).forEach { sb.appendLine("  at $it") }
            c = c.cause
        }
        // writeText replaces the file's contents, so only the most recent crash is kept.
        file().writeText(sb.toString())
        Log.e(TAG, sb.toString())
    }

    /** 读取待上报的日志（没有返回空串） */
    fun lastCrash(): String {
        // Returns an empty string when install has not run, the file is missing, or reading it
        // throws.
        if (appContext == null) return ""
        val f = File(appContext!!.filesDir, FILE)
        if (!f.exists()) return ""
        return runCatching { f.readText() }.getOrNull().orEmpty()
    }

    fun clear() {
        runCatching { appContext?.let { File(it.filesDir, FILE).delete() } }
    }

    /** 弹出提示（仅主线程） */
    fun toast(context: Context, msg: String) {
        // Off the main thread nothing is shown and the message is dropped.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        }
    }

    fun shareIntent(context: Context, text: String): Intent =
        Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
        }.let { Intent.createChooser(it, "发送错误信息") }

    /**
     * 把待上报的崩溃日志后台 POST 给服务器（极简 HttpURLConnection，不引入第三方库）。
     * 静默失败即可，只记一条日志。
     */
    fun uploadAsync() {
        val log = lastCrash()
        // A blank or missing log starts no thread.
        if (log.isBlank()) return
        Thread {
            try {
                // Form body whose two fields are each URL-encoded as UTF-8.
                val body = "t=" + URLEncoder.encode(REPORT_TOKEN, "UTF-8") +
                        "&log=" + URLEncoder.encode(log, "UTF-8")
                val conn = (URL(Api.at(REPORT_URL)).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    doOutput = true
                    connectTimeout = 10000
                    readTimeout = 10000
                    setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                }
                try {
                    conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                    // Reading responseCode sends the request; the response body is read and
                    // discarded, and errors while reading it are ignored.
                    val code = conn.responseCode
                    runCatching { conn.inputStream.bufferedReader().use { it.readText() } }
                    Log.d(TAG, "crash reported, http=$code")
                } finally { conn.disconnect() }
            } catch (e: Exception) {
                Log.w(TAG, "crash report failed: ${e.message}")
            }
        }.apply { isDaemon = true }.start()
    }
}
