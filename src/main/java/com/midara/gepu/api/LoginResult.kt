package com.midara.gepu.api

/** 登录结果。 */
data class LoginResult(
    val token: String,
    val userId: Int,
    val username: String,
    val avatar: String,
    val memberType: String,
)
