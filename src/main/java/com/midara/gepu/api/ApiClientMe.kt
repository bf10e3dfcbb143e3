/*
 * Fetches the profile returned by act=me and maps its data object field by field into MeInfo, with
 * a default for each missing key. Network failure (-1), parse failure (-2) and non-200 server
 * codes each become a separate ApiResult.Err.
 */
package com.midara.gepu.api

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun ApiClient.me(): ApiResult<MeInfo> = withContext(Dispatchers.IO) {
    val json = ApiClient
        .get("/qni_app_api.php", mapOf("act" to "me"), needAuth = false)
        .second
    if (json.isNullOrBlank()) {
        ApiResult.Err(-1, "网络异常，请检查网络后重试")
    } else {
        try {
            val root = JSONObject(json)
            if (root.optInt("code", -1) == 200) {
                // A 200 reply without a data object counts as a parse failure and returns early
                // from withContext.
                val d = root.optJSONObject("data") ?: return@withContext ApiResult.Err(-2, "数据解析失败")
                // expire_at becomes null when blank or equal to the text "null", which is what
                // optString gives for a JSON null. level defaults to 1 and every other number
                // defaults to 0.
                ApiResult.Ok(
                    MeInfo(
                        userId = d.optInt("user_id", 0),
                        username = d.optString("username", ""),
                        nickname = d.optString("nickname", ""),
                        avatar = d.optString("avatar", ""),
                        memberType = d.optString("member_type", "normal"),
                        expireAt = d.optString("expire_at", "").let { if (it.isBlank() || it == "null") null else it },
                        isMember = d.optBoolean("is_member", false),
                        level = d.optInt("level", 1),
                        exp = d.optInt("exp", 0),
                        balance = d.optDouble("balance", 0.0),
                        articles = d.optInt("articles", 0),
                        favorites = d.optInt("favorites", 0),
                        orders = d.optInt("orders", 0),
                        unread = d.optInt("unread", 0)
                    )
                )
            } else {
                ApiResult.Err(root.optInt("code", 400), root.optString("msg", "获取资料失败"))
            }
        } catch (e: Exception) {
            // The constructor's JSONException for a non-JSON body lands here.
            Log.w("QniApi", "parse error: ${e.message}")
            ApiResult.Err(-2, "数据解析失败")
        }
    }
}
