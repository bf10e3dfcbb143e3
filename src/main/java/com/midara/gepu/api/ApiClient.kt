/*
 * Wraps the server's HTTP endpoints in one singleton object. The blocking get and post helpers
 * build requests on a shared OkHttp client, send the CookieStore header, pass Set-Cookie values
 * back to CookieStore, and return the status with the raw body. The suspend functions switch to
 * Dispatchers.IO, call get or post, and turn the JSON into ApiResult.Ok or ApiResult.Err: -1 means
 * no body and -2 means unparseable JSON. Community, favourite songs and play responses count as
 * successful only when the integer "code" is 200, while the chat responses use the boolean "ok".
 * Small helpers build avatar URLs and reformat expiry timestamps.
 */
package com.midara.gepu.api

import android.util.Log

import java.io.IOException
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

/** 封装服务端接口，网络请求在 IO 线程执行，返回 ApiResult。 */
object ApiClient {

    private const val TAG = "QniApi"

    /** Shared OkHttp client for the whole API layer, built on first use. */
    internal val client: OkHttpClient by lazy {
        // The default lazy mode builds this client once, even if several threads touch it first.
        // retryOnConnectionFailure lets OkHttp retry some connection failures on its own, inside
        // each attempt of get's loop.
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(25, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .followRedirects(true)
            .retryOnConnectionFailure(true)
            .build()
    }

    /** 不跟随重定向的客户端 */
    internal val noRedirectClient: OkHttpClient by lazy { createNoRedirectClient() }

    /** 每次请求前注入 CookieStore 中的 Cookie header */
    private fun withCookie(req: Request.Builder): Request.Builder {
        // A blank header is skipped, so requests never carry an empty Cookie header.
        val header = CookieStore.header()
        if (header.isNotBlank()) req.header("Cookie", header)
        return req
    }

    /** Requests [path] with [params] as the query string; the second value is the response body, or null on failure. */
    fun get(path: String, params: Map<String, String>, needAuth: Boolean = true): Pair<String, String?> {
        // Example: path "/x", params a="b c" and needAuth true give BASE_URL + "/x?key=<encoded
        // key>&a=b+c", because URLEncoder turns a space into "+". Keys are not encoded, only
        // values.
        var url = "${Api.BASE_URL}$path"
        val query = buildList {
            // When needAuth is true the key is always the first query parameter.
            if (needAuth) add("key=${URLEncoder.encode(Api.API_KEY, "UTF-8")}")
            params.forEach { (k, v) -> add("$k=${URLEncoder.encode(v, "UTF-8")}") }
        }
        // With no params and needAuth false, the URL has no "?" at all.
        if (query.isNotEmpty()) url += "?" + query.joinToString("&")

        var lastUrl = url

        // This makes up to MAX_RETRY + 1 attempts with no delay between them. Only an IOException
        // leads to another attempt. Any HTTP status, 500 included, ends the loop and is returned.
        repeat(Api.MAX_RETRY + 1) {
            try {
                val reqBuilder = withCookie(Request.Builder())
                    .url(lastUrl)
                    .header("User-Agent", Api.UA)
                    .header("Accept", "application/json, text/plain, */*")
                    .header("Cache-Control", "no-cache")
                    .get()
                // repeat is inline, so this return leaves get itself. The body is read inside use,
                // before the response is closed. Set-Cookie is absorbed on every response,
                // whatever its status.
                client.newCall(reqBuilder.build()).execute().use { resp ->
                    CookieStore.absorb(resp.headers("Set-Cookie"))
                    return resp.code.toString() to resp.body?.string()
                }
            } catch (e: IOException) {
                Log.w(TAG, "request failed, retrying: ${e.message}")
            }
        }
        Log.e(TAG, "request exhausted: $path")
        // When every attempt throws, the status is "" and the body is null. Callers only look at
        // the null body and report it as a network error.
        return "" to null
    }

    suspend fun community(mine: Boolean): ApiResult<List<ArticleItem>> = withContext(Dispatchers.IO) {
        // needAuth = false, so no key parameter is sent. "mine" is added only when mine is true.
        val (_, body) = get("/qni_app_api.php", buildMap {
            put("act", "community")
            put("limit", "30")
            if (mine) put("mine", "1")
        }, needAuth = false)
        // Both a null body and a whitespace-only body end here as Err(-1).
        if (body.isNullOrBlank()) return@withContext ApiResult.Err(-1, "网络异常，请检查网络后重试")
        try {
            val json = JSONObject(body)
            // If "code" is missing, the check sees -1 and fails, and the Err then carries 400 from
            // the second default.
            if (json.optInt("code", -1) != 200) {
                ApiResult.Err(json.optInt("code", 400), json.optString("msg", "加载失败"))
            } else {
                // A missing "data" array gives Ok with an empty list, not an error. Entries that
                // are not objects are skipped.
                val arr = json.optJSONArray("data") ?: JSONArray()
                val list = mutableListOf<ArticleItem>()
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    list.add(
                        ArticleItem(
                            id = o.optInt("id", 0),
                            title = o.optString("title", ""),
                            summary = o.optString("summary", ""),
                            cover = o.optString("cover", ""),
                            views = o.optInt("views", 0),
                            likes = o.optInt("likes", 0),
                            featured = o.optInt("is_featured", 0) == 1,
                            nickname = o.optString("nickname", ""),
                            createdAt = o.optString("created_at", ""),
                        )
                    )
                }
                ApiResult.Ok(list)
            }
        } catch (e: Exception) {
            // Any exception from parsing or mapping, including JSONException for a non-object
            // body, becomes Err(-2).
            Log.w(TAG, "parse error: ${e.message}")
            ApiResult.Err(-2, "数据解析失败")
        }
    }

    suspend fun getPlayUrl(song: Song): ApiResult<PlayInfo> = withContext(Dispatchers.IO) {
        // 主路径：有 mid 时直接拼出音频地址
        // Primary path: build the audio URL straight from mid.
        if (song.mid.isNotBlank()) {
            val u = "https://media.example/u/audio/${URLEncoder.encode(song.mid, "UTF-8")}.mp3"
            val lines = mutableListOf<String>()
            if (song.lyric.isNotBlank()) {
                // The lyric is split on "\n" and blank lines are dropped. This path makes no
                // network call.
                song.lyric.split("\n").forEach { if (it.isNotBlank()) lines.add(it) }
            }
            return@withContext ApiResult.Ok(PlayInfo(u, song.name, song.singer, song.start, song.end, lines))
        }
        // 兜底：mid 为空时走原接口
        // Fallback: use the original API when mid is empty.
        val (_, body) = get("/floaty_api.php", buildMap {
            put("act", "play")
            put("name", song.name)
            put("singer", song.singer)
            put("id", song.id.toString())
            if (song.sid.isNotBlank()) put("sid", song.sid)
        })
        if (body.isNullOrBlank()) return@withContext ApiResult.Err(-1, "网络异常，请检查网络后重试")
        try {
            val json = JSONObject(body)
            val data = json.optJSONObject("data")
            // Both checks must pass: a 200 code with no "data" object still falls to the Err
            // branch.
            if (json.optInt("code", -1) == 200 && data != null) {
                val linesArr = data.optJSONArray("lyric")
                val lines = mutableListOf<String>()
                linesArr?.let { arr -> for (i in 0 until arr.length()) { val s = arr.optString(i, ""); if (s.isNotBlank()) lines.add(s) } }
                // The song's own lyric is used only when the server's "lyric" array is missing or
                // has no non-blank entries.
                if (lines.isEmpty() && song.lyric.isNotBlank()) {
                    song.lyric.split("\n").forEach { if (it.isNotBlank()) lines.add(it) }
                }
                ApiResult.Ok(
                    PlayInfo(
                        playUrl = data.optString("play_url", ""),
                        name = data.optString("name", song.name),
                        singer = data.optString("singer", song.singer),
                        start = data.optInt("start", song.start),
                        end = data.optInt("end", song.end),
                        lyric = lines,
                    )
                )
            } else {
                ApiResult.Err(json.optInt("code", 400), json.optString("msg", "未获取到播放地址"))
            }
        } catch (e: Exception) { Log.w(TAG, "parse error: ${e.message}"); ApiResult.Err(-2, "数据解析失败") }
    }

    suspend fun listFavSongs(): ApiResult<List<Song>> = withContext(Dispatchers.IO) {
        // This builds a Song list the same way community builds articles: 200 check, empty list
        // when "data" is missing, non-object entries skipped.
        val (_, body) = get("/qni_app_api.php", mapOf("act" to "fav_song", "op" to "list"), needAuth = false)
        if (body.isNullOrBlank()) return@withContext ApiResult.Err(-1, "网络异常，请检查网络后重试")
        try {
            val json = JSONObject(body)
            if (json.optInt("code", -1) != 200) {
                ApiResult.Err(json.optInt("code", 400), json.optString("msg", "加载失败"))
            } else {
                val arr = json.optJSONArray("data") ?: JSONArray()
                val list = mutableListOf<Song>()
                for (i in 0 until arr.length()) {
                    val o = arr.optJSONObject(i) ?: continue
                    list.add(
                        Song(
                            id = o.optInt("id", 0),
                            name = o.optString("name", ""),
                            singer = o.optString("singer", ""),
                            start = o.optInt("start", 0),
                            end = o.optInt("end", 0),
                            sid = o.optString("sid", ""),
                            lyric = o.optString("lyric", ""),
                            mid = o.optString("mid", ""),
                        )
                    )
                }
                ApiResult.Ok(list)
            }
        } catch (e: Exception) { Log.w(TAG, "parse error: ${e.message}"); ApiResult.Err(-2, "数据解析失败") }
    }

    /** POST form，返回 (网络码, 原始 body)；网络失败 code=-1 body=null */
    internal fun post(path: String, params: Map<String, String>): Pair<Int, String?> {
        // The form is URL-encoded by FormBody. Parameters are added in the map's iteration order.
        val b = FormBody.Builder()
        for ((k, v) in params) b.add(k, v)
        val form = b.build()
        val req = withCookie(Request.Builder()).url("${Api.BASE_URL}$path")
            .header("User-Agent", Api.UA).post(form).build()
        Log.d(TAG, "POST $path")
        return try {
            client.newCall(req).execute().use { resp ->
                CookieStore.absorb(resp.headers("Set-Cookie"))
                // A response with no body becomes "", which parse then treats as a network error
                // (-1), just like the null body returned on IOException. Unlike get, there is a
                // single attempt.
                resp.code to resp.body?.string().orEmpty()
            }
        } catch (e: IOException) { Log.w(TAG, "POST failed: ${e.message}"); (-1 to null) }
    }

    // ====== 群聊 API ======

    internal fun parseMessages(o: JSONObject): List<ChatMessage> {
        // A missing "messages" array gives an empty list.
        val arr = o.optJSONArray("messages") ?: JSONArray()
        // Non-object entries are skipped here instead of failing the whole parse.
        return (0 until arr.length()).mapNotNull { i ->
            val m = arr.optJSONObject(i) ?: return@mapNotNull null
            ChatMessage(
                id = m.optInt("id", 0),
                userId = m.optInt("user_id", 0),
                nickname = m.optString("nickname", "").ifBlank { m.optString("username", "") },
                content = m.optString("content", ""),
                type = m.optString("type", "text"),
                createdAt = m.optString("created_at", ""),
                memberLabel = m.optString("member_label", ""),
                memberType = m.optString("member_type", "normal")
            )
        }
    }

    /** 首次进入：info → 群名/成员数 + 最新消息 */
    suspend fun chatInfo(): ApiResult<ChatBundle> = withContext(Dispatchers.IO) {
        // The "group" object is optional. Without it the name defaults to "群聊" and the member
        // count to 0, while the messages and last_id are still read.
        val (_, body) = get("/group_api.php", mapOf("act" to "info"), needAuth = false)
        parse(body) { o ->
            if (!o.optBoolean("ok", false)) {
                // The HTTP status is ignored; only the JSON "ok" flag decides success.
                return@parse ApiResult.Err(o.optInt("code", 400), o.optString("msg", "加载群聊失败"))
            }
            val g = o.optJSONObject("group")
            ApiResult.Ok(
                ChatBundle(
                    groupName = g?.optString("name", "群聊") ?: "群聊",
                    memberCount = g?.optInt("member_count", 0) ?: 0,
                    messages = parseMessages(o),
                    lastId = o.optInt("last_id", 0)
                )
            )
        }
    }

    /** 增量刷新：拉取 lastId 之后的消息 */
    suspend fun chatMessages(lastId: Int): ApiResult<ChatBundle> = withContext(Dispatchers.IO) {
        // This is the incremental fetch that follows chatInfo: the caller passes back the lastId
        // from the previous bundle.
        val (_, body) = get("/group_api.php", mapOf(
            "act" to "messages", "last_id" to lastId.toString()
        ), needAuth = false)
        parse(body) { o ->
            if (!o.optBoolean("ok", false)) {
                return@parse ApiResult.Err(o.optInt("code", 400), o.optString("msg", "刷新失败"))
            }
            // If "last_id" is missing, the passed lastId is kept, so the cursor never falls back
            // to 0. Example: passing 120 with no last_id in the reply returns 120. The group name
            // and count are left empty because this call only fetches messages.
            ApiResult.Ok(ChatBundle("", 0, parseMessages(o), o.optInt("last_id", lastId)))
        }
    }

    /** 发送文本消息（POST） */
    suspend fun chatSend(content: String): ApiResult<Boolean> = withContext(Dispatchers.IO) {
        // The act parameter rides in the path because post() only builds form fields; Api.BASE_URL + path
        // is used verbatim, so the query string is kept.
        val (_, body) = post("/group_api.php?act=send", mapOf("content" to content))
        // The result is Ok(true) only when "ok" is true. The HTTP status from post is discarded.
        parse(body) { o ->
            if (o.optBoolean("ok", false)) ApiResult.Ok(true)
            else ApiResult.Err(o.optInt("code", 400), o.optString("msg", "发送失败"))
        }
    }

    // ====== helpers ======

    private fun <T> parse(body: String?, block: (JSONObject) -> ApiResult<T>): ApiResult<T> {
        // A null or blank body means the request produced nothing, so block is never run.
        if (body.isNullOrBlank()) return ApiResult.Err(-1, "网络异常，请检查网络后重试")
        return try {
            // block may return early with return@parse. Exceptions thrown inside block are caught
            // here as well, not only those from the JSONObject constructor.
            block(JSONObject(body))
        } catch (e: Exception) {
            Log.w(TAG, "parse error: ${e.message}")
            ApiResult.Err(-2, "数据解析失败")
        }
    }


    /** 头像相对路径 → 绝对 URL */
    fun avatarUrl(path: String?): String {
        // A null or blank path gives "" rather than a bare BASE_URL.
        if (path.isNullOrBlank()) return ""
        // Any value starting with "http" (https too) is taken as absolute; a relative path is
        // expected to start with "/" because Api.BASE_URL has no trailing slash.
        return if (path.startsWith("http")) path else "${Api.BASE_URL}$path"
    }

    /** 将 "yyyy-MM-dd HH:mm:ss" 转成 "yyyy年M月d日"，解析出错时原样返回 */
    fun formatExpire(raw: String?): String {
        // Null or blank input gives "" rather than the raw value.
        if (raw.isNullOrBlank()) return ""
        return try {
            // New formatters are made on each call, so no formatter instance is shared between
            // calls. parse reads from the start of the string, so text after the seconds is
            // ignored.
            val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
            // The "M" and "d" patterns drop leading zeros: month 03 and day 05 print as "3月5日".
            val out = SimpleDateFormat("yyyy年M月d日", Locale.CHINA)
            // If parse returns null, the result is ""; a ParseException returns the raw input
            // instead.
            out.format(fmt.parse(raw) ?: return "")
        } catch (_: Exception) { raw }
    }
}
