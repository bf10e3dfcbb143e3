package com.midara.gepu.api

import okhttp3.OkHttpClient

/** 不跟随重定向的客户端（密码登录需读取 Set-Cookie，不跟跳转） */
internal fun createNoRedirectClient(): OkHttpClient = ApiClient.client.newBuilder()
    .followRedirects(false)
    .followSslRedirects(false)
    .build()
