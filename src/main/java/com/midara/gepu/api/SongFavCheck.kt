/*
 * Asks the server whether a song is in the current user's favourites and reports it as a Boolean,
 * using the same -1, -2 and server-code error mapping as the search call.
 */
package com.midara.gepu.api

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 检查歌曲是否已被当前用户收藏。 */
suspend fun songFavCheck(songId: Int): ApiResult<Boolean> = withContext(Dispatchers.IO) {
    val (_, body) = ApiClient.get(
        "/qni_app_api.php",
        mapOf("act" to "fav_song", "op" to "check", "song_id" to songId.toString()),
        false,
    )
    if (body.isNullOrBlank()) return@withContext ApiResult.Err(-1, "网络异常，请检查网络后重试")
    try {
        val json = JSONObject(body)
        if (json.optInt("code", -1) != 200) {
            ApiResult.Err(json.optInt("code", 400), json.optString("msg", "操作失败"))
        } else {
            // A missing data object or faved key reads as not favourited.
            ApiResult.Ok(json.optJSONObject("data")?.optBoolean("faved", false) ?: false)
        }
    } catch (e: Exception) {
        Log.w("QniApi", "parse error: ${e.message}")
        ApiResult.Err(-2, "数据解析失败")
    }
}
