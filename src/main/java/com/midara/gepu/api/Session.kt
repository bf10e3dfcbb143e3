/*
 * Keeps the login state in one private SharedPreferences file, so it survives a cold start. init
 * must run before any property is used, because prefs is lateinit and reading it earlier throws.
 * Each getter reads straight from prefs. Each setter makes its own asynchronous apply() edit. save
 * fills fields from a LoginResult, apply overwrites them from a MeInfo, and clear wipes both the
 * preferences and CookieStore.
 */
package com.midara.gepu.api

import android.content.Context
import android.content.SharedPreferences

/**
 * 登录态本地缓存（SP）。冷启动从 SP 恢复。
 */
object Session {

    private const val PREF = "qni_session"
    private const val K_TOKEN = "token"
    private const val K_UID = "user_id"
    private const val K_USERNAME = "username"
    private const val K_NICKNAME = "nickname"
    private const val K_AVATAR = "avatar"
    private const val K_MEMBER_TYPE = "member_type"
    private const val K_EXPIRE_AT = "expire_at"
    private const val K_BALANCE = "balance"
    private const val K_UNREAD = "unread"
    private const val K_IS_MEMBER = "is_member"
    private const val K_LEVEL = "level"

    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
    }

    var token: String
        get() = prefs.getString(K_TOKEN, "") ?: ""
        set(v) { prefs.edit().putString(K_TOKEN, v).apply() }

    var userId: Int
        get() = prefs.getInt(K_UID, 0)
        set(v) { prefs.edit().putInt(K_UID, v).apply() }

    var username: String
        get() = prefs.getString(K_USERNAME, "") ?: ""
        set(v) { prefs.edit().putString(K_USERNAME, v).apply() }

    var nickname: String
        get() = prefs.getString(K_NICKNAME, "") ?: ""
        set(v) { prefs.edit().putString(K_NICKNAME, v).apply() }

    var avatar: String
        get() = prefs.getString(K_AVATAR, "") ?: ""
        set(v) { prefs.edit().putString(K_AVATAR, v).apply() }

    /**
     * Defaults to "normal", so an empty store maps to the normal-user label.
     */
    var memberType: String
        get() = prefs.getString(K_MEMBER_TYPE, "normal") ?: "normal"
        set(v) { prefs.edit().putString(K_MEMBER_TYPE, v).apply() }

    /**
     * Writing null through putString removes the key, so the getter returns null again.
     */
    var expireAt: String?
        get() = prefs.getString(K_EXPIRE_AT, null)
        set(v) { prefs.edit().putString(K_EXPIRE_AT, v).apply() }

    var balance: Float
        get() = prefs.getFloat(K_BALANCE, 0f)
        set(v) { prefs.edit().putFloat(K_BALANCE, v).apply() }

    var unread: Int
        get() = prefs.getInt(K_UNREAD, 0)
        set(v) { prefs.edit().putInt(K_UNREAD, v).apply() }

    var isMember: Boolean
        get() = prefs.getBoolean(K_IS_MEMBER, false)
        set(v) { prefs.edit().putBoolean(K_IS_MEMBER, v).apply() }

    /**
     * Level defaults to 1 rather than 0 when never stored.
     */
    var level: Int
        get() = prefs.getInt(K_LEVEL, 1)
        set(v) { prefs.edit().putInt(K_LEVEL, v).apply() }

    /**
     * Either a "front_user_id" cookie or a non-blank token with a positive userId counts as logged
     * in. For example, a blank token with userId 5 and no cookie gives false.
     */
    fun isLogin(): Boolean {
        return CookieStore.has("front_user_id") || (token.isNotBlank() && userId > 0)
    }

    /**
     * The nickname is seeded with the username, and isMember and expireAt are reset until
     * apply(MeInfo) supplies them. Balance, unread and level keep their earlier values.
     */
    fun save(login: LoginResult) {
        token = login.token
        userId = login.userId
        username = login.username
        nickname = login.username
        avatar = login.avatar
        memberType = login.memberType
        isMember = false
        expireAt = null
    }

    /**
     * Overwrites every stored field except token.
     */
    fun apply(me: MeInfo) {
        userId = me.userId
        username = me.username
        nickname = me.nickname
        avatar = me.avatar
        memberType = me.memberType
        expireAt = me.expireAt
        isMember = me.isMember
        balance = me.balance.toFloat()
        unread = me.unread
        level = me.level
    }

    /**
     * After this, every getter returns its default and isLogin returns false.
     */
    fun clear() {
        prefs.edit().clear().apply()
        CookieStore.clear()
    }

    fun getMemberLabel(): String {
        return MEMBER_LABEL[memberType] ?: "普通用户"
    }
}
