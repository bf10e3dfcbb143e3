/*
 * Adds or removes a song favourite through op=add or op=del and returns the favourite state the
 * server reports, with the same error mapping as the search and check calls.
 */
package com.midara.gepu.api

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 添加或取消歌曲收藏，返回操作后的收藏状态。 */
suspend fun songFavToggle(add: Boolean, songId: Int): ApiResult<Boolean> = withContext(Dispatchers.IO) {
    val op = if (add) "add" else "del"
    val (_, body) = ApiClient.get(
        "/qni_app_api.php",
        mapOf("act" to "fav_song", "op" to op, "song_id" to songId.toString()),
        false,
    )
    if (body.isNullOrBlank()) return@withContext ApiResult.Err(-1, "网络异常，请检查网络后重试")
    try {
        val json = JSONObject(body)
        if (json.optInt("code", -1) != 200) {
            ApiResult.Err(json.optInt("code", 400), json.optString("msg", "操作失败"))
        } else {
            // If the reply lacks data or faved, the requested state is assumed, so add=true yields
            // Ok(true).
            ApiResult.Ok(json.optJSONObject("data")?.optBoolean("faved", add) ?: add)
        }
    } catch (e: Exception) {
        Log.w("QniApi", "parse error: ${e.message}")
        ApiResult.Err(-2, "数据解析失败")
    }
}
