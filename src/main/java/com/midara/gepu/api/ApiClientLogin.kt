/*
 * Signs a user in by posting the username and password as a form to the site login page through
 * ApiClient.noRedirectClient. It copies every Set-Cookie header into CookieStore and counts the
 * login as good only if a front_user_id cookie is then present. After that it asks the app API for
 * a token with act=floaty_token. If no non-blank token comes back, it posts the credentials to the
 * floaty_api login endpoint instead. Whatever fields were parsed go into a LoginResult.
 */
package com.midara.gepu.api

import android.util.Log
import java.io.IOException
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject

internal suspend fun loginWithSite(username: String, password: String): ApiResult<LoginResult> {
    val form = FormBody.Builder()
        .add("username", username)
        .add("password", password)
        .add("login_type", "pwd")
        .build()
    val req = Request.Builder()
        .url(Api.at("https://music-site.example/user/login.php"))
        .header("User-Agent", Api.UA)
        .post(form)
        .build()

    // An IOException leaves the whole function at once with Err(-1), so a failed request never
    // reaches the token lookups.
    val ok: Boolean = try {
        ApiClient.noRedirectClient.newCall(req).execute().use { resp ->
            val cookies = resp.headers("Set-Cookie")
            CookieStore.absorb(cookies)
            // The HTTP status code is never checked, and success rests only on the cookie being in
            // CookieStore after absorb.
            val loggedIn = CookieStore.has("front_user_id")

            Log.d("QniApi", "site login ok=$loggedIn, cookies=${cookies.size}")
            loggedIn
        }
    } catch (e: IOException) {
        Log.w("QniApi", "site login failed: ${e.message}")
        return ApiResult.Err(-1, "网络异常，请检查网络后重试")
    }

    // A missing cookie maps to 401 with a wrong-credentials message.
    if (!ok) return ApiResult.Err(401, "用户名或密码错误")

    // Prefer the app API token if available
    var token = ""
    // These defaults stand whenever neither lookup below fills them.
    var userId = 0
    var avatar = ""
    var memberType = "normal"

    val personal = ApiClient
        .get("/qni_app_api.php", mapOf("act" to "floaty_token"), needAuth = false)
        .second

    var gotToken = false
    if (personal != null) {
        // runCatching swallows malformed JSON, so the defaults stay and gotToken stays false,
        // which sends control to the fallback.
        kotlin.runCatching {
            val root = JSONObject(personal)
            if (root.optInt("code", -1) == 200) {
                val data = root.optJSONObject("data")
                if (data != null) {
                    token = data.optString("token", "")
                    userId = data.optInt("user_id", 0)
                    memberType = data.optString("member_type", "normal")
                    avatar = data.optString("avatar", "")
                    // A blank token counts as not found even when code was 200.
                    gotToken = token.isNotBlank()
                }
            }
        }
    }

    if (!gotToken) {
        // fall back to the floaty_api login endpoint; the password goes in the form body
        val r = ApiClient
            .post(
                "/floaty_api.php?act=login",
                mapOf("key" to Api.API_KEY, "username" to username, "password" to password)
            )
            .second
        // A null body or a non-200 code here is not reported, so the result falls back to the
        // defaults.
        if (r != null) {
            kotlin.runCatching {
                val root = JSONObject(r)
                if (root.optInt("code", -1) == 200) {
                    val data = root.optJSONObject("data")
                    if (data != null) {
                        token = data.optString("token", "")
                        userId = data.optInt("user_id", 0)
                        memberType = data.optString("member_type", "normal")
                        avatar = data.optString("avatar", "")
                    }
                }
            }
        }
    }

    // Ok is returned whenever the cookie check passed, even if both lookups left token empty and
    // userId 0.
    return ApiResult.Ok(
        LoginResult(
            token = token,
            userId = userId,
            username = username,
            avatar = avatar,
            memberType = memberType
        )
    )
}
