/*
 * Sends a batch of mids to the server's warm action and returns how many it queued.
 */
package com.midara.gepu.api

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 预热入队（act=warm）。返回本次入队数量。上限 80 条/批。 */
suspend fun warmMids(mids: List<String>): ApiResult<Int> = withContext(Dispatchers.IO) {
    // Blank mids are dropped before the cap, so 100 entries with 30 blank still send all 70
    // non-blank ones.
    val joined = mids.filter { it.isNotBlank() }.take(80).joinToString(",")
    // An empty or all-blank list returns Ok(0) without sending a request.
    if (joined.isEmpty()) return@withContext ApiResult.Ok(0)
    val (_, body) = ApiClient.get(
        "/qni_app_api.php",
        mapOf("act" to "warm", "mids" to joined),
        false,
    )
    if (body.isNullOrBlank()) return@withContext ApiResult.Err(-1, "网络异常，请检查网络后重试")
    try {
        val json = JSONObject(body)
        if (json.optInt("code", -1) != 200) {
            ApiResult.Err(json.optInt("code", 400), json.optString("msg", "预热失败"))
        } else {
            ApiResult.Ok(json.optJSONObject("data")?.optInt("queued", 0) ?: 0)
        }
    } catch (e: Exception) {
        Log.w("QniApi", "parse error: ${e.message}")
        ApiResult.Err(-2, "数据解析失败")
    }
}
