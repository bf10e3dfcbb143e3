/*
 * Marks a notification as read through act=read and reduces the JSON reply to a Boolean result.
 */
package com.midara.gepu.api

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun ApiClient.markRead(id: Int): ApiResult<Boolean> = withContext(Dispatchers.IO) {
    val params = mutableMapOf("act" to "read")
    // An id of zero or less sends act=read with no id parameter.
    if (id > 0) params["id"] = id.toString()
    val json = ApiClient.get("/qni_app_api.php", params, needAuth = false).second
    // A null or blank body is reported as a network error, -1.
    if (json.isNullOrBlank()) {
        ApiResult.Err(-1, "网络异常，请检查网络后重试")
    } else {
        try {
            val root = JSONObject(json)
            // A non-200 code is passed on with the server msg, and a missing code becomes 400.
            if (root.optInt("code", -1) == 200) ApiResult.Ok(true)
            else ApiResult.Err(root.optInt("code", 400), root.optString("msg", "操作失败"))
        } catch (e: Exception) {
            Log.w("QniApi", "parse error: ${e.message}")
            ApiResult.Err(-2, "数据解析失败")
        }
    }
}
