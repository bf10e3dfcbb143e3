/*
 * Loads notifications through act=notifications with limit=50 and turns each object in the data
 * array into a NotifyItem. It maps network, parse and server errors to ApiResult.Err the same way
 * as the other app API calls.
 */
package com.midara.gepu.api

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun ApiClient.notifications(): ApiResult<List<NotifyItem>> = withContext(Dispatchers.IO) {
    val json = ApiClient
        .get("/qni_app_api.php", mapOf("act" to "notifications", "limit" to "50"), needAuth = false)
        .second
    if (json.isNullOrBlank()) {
        ApiResult.Err(-1, "网络异常，请检查网络后重试")
    } else {
        try {
            val root = JSONObject(json)
            if (root.optInt("code", -1) == 200) {
                // A 200 reply with no data array yields Ok with an empty list.
                val arr: JSONArray = root.optJSONArray("data") ?: JSONArray()
                val list = ArrayList<NotifyItem>()
                for (i in 0 until arr.length()) {
                    // Entries that are not objects are skipped, so the list can be shorter than
                    // the array.
                    val o = arr.optJSONObject(i) ?: continue
                    // Only is_read equal to 1 marks the item as read, so 0 or 2 both give false.
                    list.add(
                        NotifyItem(
                            id = o.optInt("id", 0),
                            type = o.optString("type", ""),
                            title = o.optString("title", ""),
                            content = o.optString("content", ""),
                            isRead = o.optInt("is_read", 0) == 1,
                            createdAt = o.optString("created_at", "")
                        )
                    )
                }
                ApiResult.Ok(list)
            } else {
                ApiResult.Err(root.optInt("code", 400), root.optString("msg", "加载失败"))
            }
        } catch (e: Exception) {
            Log.w("QniApi", "parse error: ${e.message}")
            ApiResult.Err(-2, "数据解析失败")
        }
    }
}
