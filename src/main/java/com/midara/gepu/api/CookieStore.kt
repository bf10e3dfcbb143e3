/*
 * Holds cookies in an insertion-ordered in-memory map that is mirrored as one JSON string in
 * private SharedPreferences. init must run before any other call, because it sets prefs and
 * reloads the saved map. absorb merges response cookies and saves only on change, and header joins
 * the map into a request header.
 */
package com.midara.gepu.api

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * 极简 Cookie 罐 —— 把服务端 Set-Cookie 里的 key=value 持久化到 SharedPreferences。
 */
object CookieStore {
    private const val PREF = "qni_cookie"
    private const val K_MAP = "cookies"
    /**
     * Replacing an existing key keeps its original position, so header order follows when each key
     * was first set.
     */
    private val jar = LinkedHashMap<String, String>()
    private lateinit var prefs: SharedPreferences

    fun init(ctx: Context) {
        prefs = ctx.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        load()
    }

    private fun load() {
        jar.clear()
        val raw = prefs.getString(K_MAP, null) ?: return
        // Unparseable saved JSON is ignored, leaving the jar empty or partly filled.
        runCatching {
            val o = JSONObject(raw)
            val it = o.keys()
            while (it.hasNext()) {
                val k = it.next(); jar[k] = o.optString(k)
            }
        }
    }

    private fun persist() {
        val o = JSONObject()
        for ((k, v) in jar) o.put(k, v)
        prefs.edit().putString(K_MAP, o.toString()).apply()
    }

    /** 把一组 Set-Cookie 头并入 cookie 罐（只取首段 key=value）。 */
    fun absorb(setCookies: List<String>) {
        var changed = false
        for (sc in setCookies) {
            val head = sc.split(";").firstOrNull()?.trim() ?: continue
            val idx = head.indexOf('=')
            // Skips heads with no '=' or that begin with '='.
            if (idx <= 0) continue
            val k = head.substring(0, idx).trim()
            val v = head.substring(idx + 1).trim()
            if (k.isEmpty()) continue
            // For example, "sid=; Path=/" removes sid.
            if (v.isEmpty()) {          // 删除类 Set-Cookie
                if (jar.remove(k) != null) changed = true
            } else {
                if (jar[k] != v) changed = true
                jar[k] = v
            }
        }
        if (changed) persist()
    }

    /** 拼出 Cookie 请求头。 */
    fun header(): String = jar.entries.joinToString("; ") { "${it.key}=${it.value}" }

    fun has(key: String): Boolean = jar.containsKey(key)
    fun get(key: String): String? = jar[key]

    fun clear() { jar.clear(); persist() }
}
