package com.midara.gepu.api

import android.util.Log

import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

object ApiClient {
    /** Shared OkHttp client for the whole API layer, built on first use. */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(25, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .followRedirects(true)
            .retryOnConnectionFailure(true)
            .build()
    }

    /** Requests [path] with [params] as the query string; the second value is the response body, or null on failure. */
    fun get(path: String, params: Map<String, String>, withKey: Boolean = true): Pair<String, String?> {
        var url = "${Api.BASE_URL}$path"
        val query = buildList {
            // When withKey is true the key is always the first query parameter.
            if (withKey) add("key=${URLEncoder.encode(Api.API_KEY, "UTF-8")}")
            // Only values are URL-encoded; keys go into the query as they are.
            params.forEach { (k, v) -> add("$k=${URLEncoder.encode(v, "UTF-8")}") }
        }
        // With no key and no params, the URL has no "?" at all.
        if (query.isNotEmpty()) url += "?" + query.joinToString("&")

        var lastUrl = url

        // This makes MAX_RETRY + 1 attempts in total; with MAX_RETRY = 2 the request is tried
        // three times, each time against the same URL.
        repeat(Api.MAX_RETRY + 1) {
            try {
                val reqBuilder = Request.Builder()
                    .url(lastUrl)
                    .header("User-Agent", Api.UA)
                    .header("Accept", "application/json, text/plain, */*")
                    .header("Cache-Control", "no-cache")
                    .get()
                // Any HTTP response, including 4xx and 5xx, returns from get at once with its
                // status code and body, so only an IOException leads to another attempt; use
                // closes the response after the body is read.
                client.newCall(reqBuilder.build()).execute().use { resp ->
                    return resp.code.toString() to resp.body?.string()
                }
            } catch (e: IOException) {
                Log.w("QniApi", "request failed, retrying: ${e.message}")
            }
        }
        Log.e("QniApi", "request exhausted: $path")
        // After every attempt fails, the status is an empty string and the body is null, which
        // callers turn into the -1 network error.
        return "" to null
    }

    suspend fun community(mine: Boolean): ApiResult<List<ArticleItem>> = withContext(Dispatchers.IO) {
        val (_, body) = get("/qni_app_api.php", buildMap {
            put("act", "community")
            put("limit", "30")
            if (mine) put("mine", "1")
        }, withKey = false)
        // Error codes follow one scheme here: -1 for no body, -2 for unparseable JSON, otherwise
        // the server's code, or 400 if it sent none.
        if (body.isNullOrBlank()) return@withContext ApiResult.Err(-1, "网络异常，请检查网络后重试")
        try {
            val json = JSONObject(body)
            // A response without "code" reads as -1, so it takes this branch and is reported with
            // code 400.
            if (json.optInt("code", -1) != 200) {
                ApiResult.Err(json.optInt("code", 400), json.optString("msg", "加载失败"))
            } else {
                val arr = json.optJSONArray("data") ?: JSONArray()
                val list = mutableListOf<ArticleItem>()
                for (i in 0 until arr.length()) {
                    // Entries in "data" that are not JSON objects are skipped, not turned into
                    // empty items.
                    val o = arr.optJSONObject(i) ?: continue
                    list.add(
                        ArticleItem(
                            id = o.optInt("id", 0),
                            title = o.optString("title", ""),
                            summary = o.optString("summary", ""),
                            cover = o.optString("cover", ""),
                            views = o.optInt("views", 0),
                            likes = o.optInt("likes", 0),
                            isFeatured = o.optInt("is_featured", 0) == 1,
                            nickname = o.optString("nickname", ""),
                            createdAt = o.optString("created_at", ""),
                        )
                    )
                }
                ApiResult.Ok(list)
            }
        } catch (e: Exception) {
            Log.w("QniApi", "parse error: ${e.message}")
            ApiResult.Err(-2, "数据解析失败")
        }
    }

    suspend fun getPlayUrl(song: Song): ApiResult<PlayInfo> = withContext(Dispatchers.IO) {
        // 主路径：有 mid 时直接拼出音频地址
        // Primary path: build the audio URL straight from mid.
        if (song.mid.isNotBlank()) {
            // This path makes no network call, so it always succeeds; the lyric is the song's own
            // text split on newlines with blank lines dropped.
            val u = "https://media.example/u/audio/${URLEncoder.encode(song.mid, "UTF-8")}.mp3"
            val lines = mutableListOf<String>()
            if (song.lyric.isNotBlank()) {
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
            // sid is sent only when it is non-blank, so the server sees no sid parameter rather
            // than an empty one.
            if (song.sid.isNotBlank()) put("sid", song.sid)
        })
        if (body.isNullOrBlank()) return@withContext ApiResult.Err(-1, "网络异常，请检查网络后重试")
        try {
            val json = JSONObject(body)
            val data = json.optJSONObject("data")
            // Success needs both code 200 and a "data" object; code 200 without "data" goes to the
            // error branch.
            if (json.optInt("code", -1) == 200 && data != null) {
                val linesArr = data.optJSONArray("lyric")
                val lines = mutableListOf<String>()
                linesArr?.let { arr -> for (i in 0 until arr.length()) { val s = arr.optString(i, ""); if (s.isNotBlank()) lines.add(s) } }
                // Lines from the server take priority; the song's own lyric is used only when the
                // server gives no non-blank lines.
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
        } catch (e: Exception) { Log.w("QniApi", "parse error: ${e.message}"); ApiResult.Err(-2, "数据解析失败") }
    }

    suspend fun listFavSongs(): ApiResult<List<Song>> = withContext(Dispatchers.IO) {
        // Fetched without the key, like community.
        val (_, body) = get("/qni_app_api.php", mapOf("act" to "fav_song", "op" to "list"), withKey = false)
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
        } catch (e: Exception) { Log.w("QniApi", "parse error: ${e.message}"); ApiResult.Err(-2, "数据解析失败") }
    }
}
