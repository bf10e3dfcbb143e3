/*
 * Runs a song search on the IO dispatcher and turns the JSON reply into a list of Song values.
 * Failures come back as ApiResult.Err: -1 when the body is null or blank, the server's code
 * otherwise, and -2 when parsing throws.
 */
package com.midara.gepu.api

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** 搜索歌曲。空关键词直接返回空列表（不发请求）；已登录时附带 token。 */
suspend fun search(keyword: String): ApiResult<List<Song>> = withContext(Dispatchers.IO) {
    if (keyword.isBlank()) return@withContext ApiResult.Ok(emptyList())
    val params = mutableMapOf("act" to "search", "keyword" to keyword.trim())
    if (Session.token.isNotBlank()) params["token"] = Session.token
    val (_, body) = ApiClient.get("/floaty_api.php", params)
    if (body.isNullOrBlank()) return@withContext ApiResult.Err(-1, "网络异常，请检查网络后重试")
    try {
        val json = JSONObject(body)
        // A missing code reads as -1 in the test but 400 in the Err, so a reply without a code
        // field yields Err(400).
        if (json.optInt("code", -1) != 200) {
            ApiResult.Err(json.optInt("code", 400), json.optString("msg", "搜索失败"))
        } else {
            val arr = json.optJSONArray("data") ?: JSONArray()
            val list = ArrayList<Song>()
            for (i in 0 until arr.length()) {
                // Non-object entries are skipped instead of failing the whole list; missing fields
                // fall back to 0 or an empty string.
                val o = arr.optJSONObject(i) ?: continue
                list.add(Song(
                    id = o.optInt("id", 0),
                    name = o.optString("name", ""),
                    singer = o.optString("singer", ""),
                    start = o.optInt("start", 0),
                    end = o.optInt("end", 0),
                    sid = o.optString("sid", ""),
                    lyric = o.optString("lyric", ""),
                    mid = o.optString("mid", ""),
                ))
            }
            ApiResult.Ok(list)
        }
    } catch (e: Exception) {
        Log.w("QniApi", "parse error: ${e.message}")
        ApiResult.Err(-2, "数据解析失败")
    }
}
