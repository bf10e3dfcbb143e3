package com.midara.gepu.api

import java.net.URI

/** 接口常量。设置 JVM 属性 qni.server（如 http://127.0.0.1:8765）时，所有服务端地址都指向它。 */
object Api {
    /** 接口根地址，无结尾斜杠 */
    val BASE_URL: String get() = at("https://music-api.example")
    const val API_KEY = "YOUR_APPKEY"
    /** 网络失败后的重试次数，共 MAX_RETRY + 1 次 */
    const val MAX_RETRY = 2
    const val UA = "QniMusic-Android/1.0"

    /** [url] 换成 qni.server 的源（协议、主机、端口），路径不变；未设置时原样返回 */
    fun at(url: String): String = System.getProperty("qni.server")?.let { it + URI(url).rawPath } ?: url
}
