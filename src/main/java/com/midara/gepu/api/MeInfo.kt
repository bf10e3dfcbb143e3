package com.midara.gepu.api

/** 当前用户信息。 */
data class MeInfo(
    val userId: Int,
    val username: String,
    val nickname: String,
    val avatar: String,
    val memberType: String,
    val expireAt: String?,
    val isMember: Boolean,
    val level: Int,
    val exp: Int,
    val balance: Double = 0.0,
    val articles: Int = 0,
    val favorites: Int = 0,
    val orders: Int = 0,
    val unread: Int = 0,
)
