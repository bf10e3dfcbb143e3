package com.midara.gepu.api

import android.util.Log
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale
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
    const val BASE = "https://music-api.example"
    private const val APPKEY = "YOUR_APPKEY"

    /** 默认客户端 */
    internal val client: OkHttpClient by lazy { OkHttpClient.Builder().build() }

    /** 不跟随重定向的客户端 */
    internal val noRedirectClient: OkHttpClient by lazy {
        // HTTPS-to-HTTP redirects are disabled too, so 3xx responses reach the caller with their
        // Location header intact.
        OkHttpClient.Builder().followRedirects(false).followSslRedirects(false).build()
    }

    /** 每次请求前注入 CookieStore 中的 Cookie header */
    private fun withCookie(req: Request.Builder): Request.Builder {
        val header = CookieStore.header()
        // A blank header is skipped so no empty Cookie line is sent before login.
        if (header.isNotBlank()) req.header("Cookie", header)
        return req
    }

    // ====== 底层封装（带 cookie 注入与响应吸收） ======

    /** GET，返回 (网络码, 原始 body)；网络失败 code=-1 body=null */
    internal fun get(path: String, params: Map<String, String>, withAppkey: Boolean = true): Pair<Int, String?> {
        val p = params.toMutableMap()
        // The appkey overrides any "appkey" entry the caller passed in params.
        if (withAppkey) p["appkey"] = APPKEY
        // Keys are not URL-encoded, only values, so parameter names must stay plain ASCII.
        // Example: keyword "a b" becomes "?keyword=a+b&appkey=...", because URLEncoder uses form
        // encoding where a space becomes '+'.
        val qs = if (p.isEmpty()) "" else "?" + p.entries.joinToString("&") {
            "${it.key}=${java.net.URLEncoder.encode(it.value, "UTF-8")}"
        }
        val url = "$BASE$path$qs"
        val req = withCookie(Request.Builder()).url(url)
            .header("User-Agent", "QniMusic-Android/1.0").get().build()
        Log.d(TAG, "GET $path")
        return try {
            client.newCall(req).execute().use { resp ->
                CookieStore.absorb(resp.headers("Set-Cookie"))
                // A response with no body yields "" rather than null, so parse reports it as a
                // network error, the same as an IOException.
                resp.code to resp.body?.string().orEmpty()
            }
        } catch (e: IOException) { Log.w(TAG, "GET failed: ${e.message}"); (-1 to null) }
    }

    /** POST form，返回 (网络码, 原始 body)；网络失败 code=-1 body=null */
    internal fun post(path: String, params: Map<String, String>): Pair<Int, String?> {
        var b = FormBody.Builder()
        for ((k, v) in params) b.add(k, v)
        val form = b.build()
        val req = withCookie(Request.Builder()).url("$BASE$path")
            .header("User-Agent", "QniMusic-Android/1.0").post(form).build()
        Log.d(TAG, "POST $path")
        return try {
            client.newCall(req).execute().use { resp ->
                CookieStore.absorb(resp.headers("Set-Cookie"))
                resp.code to resp.body?.string().orEmpty()
            }
        } catch (e: IOException) { Log.w(TAG, "POST failed: ${e.message}"); (-1 to null) }
    }

    // ---------- auth ----------

    /** 验证账号密码，成功后会话 cookie 由 CookieStore 保存 */
    suspend fun login(username: String, password: String): ApiResult<LoginResult> =
        withContext(Dispatchers.IO) {
            val (code, body) = post("/api/login.php", mapOf("username" to username, "password" to password))
            val r = parse(body) { o ->
                if (!o.optBoolean("ok", false)) {
                    ApiResult.Err(o.optInt("code", 400), o.optString("msg", "登录失败"))
                } else {
                    val d = o.optJSONObject("data")
                    // login_until is passed on raw; formatting is left to formatExpire.
                    val luRaw = d?.optString("login_until", "").orEmpty()
                    ApiResult.Ok(LoginResult(d?.optInt("version", 0) ?: 0, luRaw, d?.optString("key_link", "") ?: ""))
                }
            }
            if (r !is ApiResult.Ok) {
                Log.w(TAG, "login failed code=$code")
            }
            r
        }

    /** 获取 me 信息（会员 + 用户） */
    suspend fun me(): ApiResult<MeInfo> = withContext(Dispatchers.IO) {
        val (code, body) = get("/api/me.php", emptyMap(), withAppkey = false)
        parse(body) { o ->
            // 未登录或失败时返回 Err 供前端展示
            if (code == 401 || (!o.optBoolean("ok", false))) {
                return@parse ApiResult.Err(o.optInt("code", 401), o.optString("msg", "登录已过期（请重新登录）"))
            }
            val d = o.optJSONObject("data") ?: return@parse ApiResult.Err(500, "数据异常")
            val m = d.optJSONObject("member")
            val loginUntilRaw = m?.optString("login_until", "").orEmpty()
            val member = MemberInfo(
                level = m?.optInt("level", 0) ?: 0,
                type = m?.optString("type", "") ?: "",
                label = m?.optString("label", "") ?: "",
                loginUntil = loginUntilRaw,
                activated = m?.optBoolean("activated", false) ?: false
            )
            val user = d.optJSONObject("user")
            // Comparison binds tighter than the elvis operator, so this parses as m?.optInt(...)
            // ?: (0 >= 5). With no member object the elvis yields false and isAdmin is 0. Level 5
            // and up maps to 1.
            val isAdmin = if (m?.optInt("level", 0) ?: 0 >= 5) 1 else 0

            ApiResult.Ok(MeInfo(
                ok = true,
                member = member,
                user = if (user != null) com.midara.gepu.api.UserInfo(
                    id = user.optInt("id", 0),
                    username = user.optString("username", ""),
                    isAdmin = isAdmin
                ) else null,
                recentOrders = emptyList()
            ))
        }
    }

    // ---------- search / play ----------

    /** 搜索歌曲：GET /api/tencent_songs.php?keyword=xxx */
    suspend fun search(keyword: String): ApiResult<List<Song>> = withContext(Dispatchers.IO) {
        val (code, body) = get("/api/tencent_songs.php", mapOf("keyword" to keyword))
        parse(body) { o ->
            if (code == 401 || !o.optBoolean("ok", false)) {
                return@parse ApiResult.Err(o.optInt("code", 401), o.optString("msg", "登录已过期"))
            }
            val arr = o.optJSONArray("data") ?: JSONArray()
            val list = (0 until arr.length()).map { i ->
                val s = arr.getJSONObject(i)
                Song(
                    songmid = s.optString("songmid", ""),
                    songName = s.optString("name", s.optString("songName", "")),
                    singer = s.optString("singer_text", s.optString("singer", "")),
                    // qrc = 逐字歌词，lrc = 行级歌词，trans = 翻译
                    qrc = s.optString("qrc", ""),
                    lrc = s.optString("lrc", ""),
                    trans = s.optString("trans", ""),
                    avInfo = s.optJSONObject("avinfo")?.toString().orEmpty()
                )
            }
            ApiResult.Ok(list)
        }
    }

    /** 获取播放 URL：GET /api/song_url.php?songmid=xxx，有 avinfo 时一并发送 */
    suspend fun getPlayUrl(song: Song): ApiResult<PlayInfo> = withContext(Dispatchers.IO) {
        val params = mutableMapOf("songmid" to song.songmid)
        if (song.avInfo.isNotBlank()) params["avinfo"] = song.avInfo
        val (code, body) = get("/api/song_url.php", params)
        parse(body) { o ->
            if (code == 401 || !o.optBoolean("ok", false)) {
                return@parse ApiResult.Err(o.optInt("code", 401), o.optString("msg", "获取失败"))
            }
            // Missing data is treated as success with an empty PlayInfo; callers must check for a
            // blank url rather than rely on Err.
            val d = o.optJSONObject("data") ?: return@parse ApiResult.Ok(
                PlayInfo("", "", "", false, 0, "")
            )
            ApiResult.Ok(
                PlayInfo(
                    url = d.optString("url", ""),
                    extra = d.optString("extra", ""),
                    format = d.optString("format", ""),
                    shortplay = d.optBoolean("shortplay", false),
                    freeExpires = d.optLong("free_expires", 0),
                    ascpath = d.optString("ascpath", "")
                )
            )
        }
    }

    // ---------- notifications & reports ----------

    /** 系统通知：GET /api/notifications.php，列表在 data.notifications */
    suspend fun notifications(): ApiResult<List<NotifyItem>> = withContext(Dispatchers.IO) {
        // The HTTP code and the "ok" flag are both ignored, so any parseable JSON body, even an
        // error reply, yields Ok with an empty list when data.notifications is absent.
        val (_, body) = get("/api/notifications.php", emptyMap())
        parse(body) { o ->
            val arr = o.optJSONObject("data")?.optJSONArray("notifications") ?: JSONArray()
            val list = (0 until arr.length()).map { i ->
                val n = arr.getJSONObject(i)
                NotifyItem(
                    id = n.optInt("id", 0),
                    title = n.optString("title", ""),
                    content = n.optString("content", ""),
                    isRead = n.optInt("is_read", 0) == 1,
                    createdAt = n.optString("created_at", "")
                )
            }
            ApiResult.Ok(list)
        }
    }

    suspend fun markRead(id: Int): ApiResult<Boolean> = withContext(Dispatchers.IO) {
        val (_, body) = post("/api/notifications.php", mapOf("action" to "mark_read", "id" to id.toString()))
        parse(body) { o ->
            if (o.optBoolean("ok", false)) ApiResult.Ok(true)
            else ApiResult.Err(o.optInt("code", 400), o.optString("msg", "标记失败"))
        }
    }

    // ====== 社区 API ======

    /** 社区文章列表（全部 or 我的） */
    suspend fun community(mine: Boolean = false): ApiResult<List<ArticleItem>> =
        withContext(Dispatchers.IO) {
            val params = if (mine) mapOf("act" to "mine") else emptyMap()
            // Unlike the song endpoints, this path sits at the site root and still gets the appkey
            // by default.
            val (_, body) = get("/community_api.php", params)
            parse(body) { o ->
                if (!o.optBoolean("ok", false)) {
                    return@parse ApiResult.Err(o.optInt("code", 401), o.optString("msg", "获取失败"))
                }
                val arr = o.optJSONArray("articles") ?: JSONArray()
                val list = (0 until arr.length()).map { i ->
                    val a = arr.getJSONObject(i)
                    ArticleItem(
                        id = a.optInt("id"),
                        userId = a.optInt("user_id"),
                        nickname = a.optString("nickname", ""),
                        username = a.optString("username", ""),
                        content = a.optString("content", ""),
                        tag = a.optString("tag", ""),
                        isPinned = a.optInt("is_pinned") == 1,
                        likeCount = a.optInt("like_count"),
                        commentCount = a.optInt("comment_count"),
                        createdAt = a.optString("created_at", "")
                    )
                }
                ApiResult.Ok(list)
            }
        }

    // ====== 群聊 API ======

    internal fun parseMessages(o: JSONObject): List<ChatMessage> {
        val arr = o.optJSONArray("messages") ?: JSONArray()
        // Non-object entries are skipped here instead of failing the whole parse, unlike the other
        // list parsers, which use getJSONObject.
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
        val (_, body) = get("/group_api.php", mapOf("act" to "info"), withAppkey = false)
        parse(body) { o ->
            if (!o.optBoolean("ok", false)) {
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
        val (_, body) = get("/group_api.php", mapOf(
            "act" to "messages", "last_id" to lastId.toString()
        ), withAppkey = false)
        parse(body) { o ->
            if (!o.optBoolean("ok", false)) {
                return@parse ApiResult.Err(o.optInt("code", 400), o.optString("msg", "刷新失败"))
            }
            // Group name and member count are blank on incremental pulls; callers should keep the
            // values from chatInfo. lastId is kept when the server omits last_id, so polling does
            // not reset to 0.
            ApiResult.Ok(ChatBundle("", 0, parseMessages(o), o.optInt("last_id", lastId)))
        }
    }

    /** 发送文本消息（POST） */
    suspend fun chatSend(content: String): ApiResult<Boolean> = withContext(Dispatchers.IO) {
        // The act parameter rides in the path because post() only builds form fields; BASE + path
        // is used verbatim, so the query string is kept.
        val (_, body) = post("/group_api.php?act=send", mapOf("content" to content))
        parse(body) { o ->
            if (o.optBoolean("ok", false)) ApiResult.Ok(true)
            else ApiResult.Err(o.optInt("code", 400), o.optString("msg", "发送失败"))
        }
    }

    /** 查询歌曲是否已收藏 */
    suspend fun songFavCheck(songId: Int): ApiResult<Boolean> = withContext(Dispatchers.IO) {
        ApiResult.Ok(false)
    }

    /** 切换歌曲收藏 → 新状态 */
    suspend fun songFavToggle(songId: Int, add: Boolean): ApiResult<Boolean> = withContext(Dispatchers.IO) {
        ApiResult.Ok(false)
    }

    /** 我收藏的歌曲列表 */
    suspend fun listFavSongs(): ApiResult<List<Song>> = withContext(Dispatchers.IO) {
        ApiResult.Ok(emptyList<Song>())
    }

    /** 预热：把当前播放列表的 mid 交给服务端，返回已排队数量 */
    suspend fun warmMids(mids: List<String>): ApiResult<Int> = withContext(Dispatchers.IO) {
        // Returning early avoids a request with an empty mids parameter.
        if (mids.isEmpty()) return@withContext ApiResult.Ok(0)
        // Mids are joined with commas into one query value; URLEncoder turns each comma into %2C.
        val (code, body) = get("/api/warm_mids.php", mapOf("mids" to mids.joinToString(",")))
        parse(body) { o ->
            if (code == 401 || !o.optBoolean("ok", false)) {
                return@parse ApiResult.Err(o.optInt("code", 401), o.optString("msg", "预热失败"))
            }
            ApiResult.Ok(o.optInt("queued", 0))
        }
    }

    // ====== helpers ======

    private fun <T> parse(body: String?, block: (JSONObject) -> ApiResult<T>): ApiResult<T> {
        // A null body (I/O failure, code -1) and an empty or blank body both end here as Err(-1),
        // so callers cannot tell a dropped connection from an empty 200 response. The HTTP code
        // from get/post is never passed in; callers must check it themselves.
        if (body.isNullOrBlank()) return ApiResult.Err(-1, "网络异常，请检查网络后重试")
        return try {
            block(JSONObject(body))
        } catch (e: Exception) {
            Log.w(TAG, "parse error: ${e.message}")
            ApiResult.Err(-2, "数据解析失败")
        }
    }


    /** 头像相对路径 → 绝对 URL */
    fun avatarUrl(path: String?): String {
        if (path.isNullOrBlank()) return ""
        // Any value starting with "http" (https too) is taken as absolute; a relative path is
        // expected to start with "/" because BASE has no trailing slash.
        return if (path.startsWith("http")) path else "$BASE$path"
    }

    /** 将 "yyyy-MM-dd HH:mm:ss" 转成 "yyyy年M月d日"，解析出错时原样返回 */
    fun formatExpire(raw: String?): String {
        if (raw.isNullOrBlank()) return ""
        return try {
            // New formatters are built on every call because SimpleDateFormat is not thread-safe
            // and this may run from any thread. Example: "2025-03-07 12:00:00" becomes
            // "2025年3月7日".
            val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
            val out = SimpleDateFormat("yyyy年M月d日", Locale.CHINA)
            // A null parse result returns "" instead of the raw text, while a parse exception
            // returns raw.
            out.format(fmt.parse(raw) ?: return "")
        } catch (_: Exception) { raw }
    }
}
