package com.midara.gepu.api

import com.midara.gepu.AppTest
import com.midara.gepu.ok
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ApiClientTest : AppTest() {
    private fun err(r: ApiResult<*>): ApiResult.Err = r as ApiResult.Err

    @Test fun siteLoginThenTokenWithItsCookie() = runBlocking {
        val r = ok(loginWithSite("alice", "alice123"))
        assertEquals(LoginResult(r.token, 1, "alice", "/avatar/1.png", "normal"), r)
        assertTrue(r.token.isNotBlank() && CookieStore.has("front_user_id"))
    }

    @Test fun tokenFallsBackToFloatyLogin() = runBlocking {
        server.breakAct("floaty_token")
        val r = ok(loginWithSite("bob", "bob123"))
        assertEquals(2, r.userId)
        assertTrue(r.token.isNotBlank())
        // The password goes in a form body, never into a URL that logs keep.
        assertTrue(server.requests().none { "bob123" in it })
    }

    @Test fun wrongPasswordIsRefused() = runBlocking {
        val e = err(loginWithSite("alice", "nope"))
        assertEquals(401 to "用户名或密码错误", e.code to e.msg)
        assertFalse(CookieStore.has("front_user_id"))
    }

    @Test fun meNeedsLoginThenGivesTheUser() = runBlocking {
        assertTrue(err(ApiClient.me()).needLogin)
        login()
        val me = ok(ApiClient.me())
        assertEquals(listOf("alice", "爱丽丝", "normal"), listOf(me.username, me.nickname, me.memberType))
        assertEquals(null, me.expireAt)
        assertFalse(me.isMember)
        assertEquals(2, me.unread)
    }

    @Test fun notificationsAndMarkRead() = runBlocking {
        login()
        assertEquals(listOf(false, false, true), ok(ApiClient.notifications()).map { it.isRead })
        ok(ApiClient.markRead(1))
        assertEquals(listOf(true, false, true), ok(ApiClient.notifications()).map { it.isRead })
        ok(ApiClient.markRead(0))
        assertTrue(ok(ApiClient.notifications()).all { it.isRead })
    }

    @Test fun communityAllAndMine() = runBlocking {
        login("bob", "bob123")
        val all = ok(ApiClient.community(false))
        assertEquals(listOf(true, false, false), all.map { it.featured })
        assertEquals("爱丽丝", all[0].nickname)
        assertEquals(listOf("悬浮窗使用心得"), ok(ApiClient.community(true)).map { it.title })
    }

    @Test fun searchAndPlayUrl() = runBlocking {
        val songs = ok(search("苏晴"))
        assertEquals(listOf(3, 4), songs.map { it.id })
        // With a mid the URL is built here; without one the server gives it.
        val byMid = ok(ApiClient.getPlayUrl(songs[1]))
        assertEquals("https://media.example/u/audio/m004xinghe.mp3", byMid.playUrl)
        assertEquals(listOf("抬头看星河"), byMid.lyric)
        val byServer = ok(ApiClient.getPlayUrl(songs[0]))
        assertEquals(server.origin() + "/media/3.mp3", byServer.playUrl)
        assertEquals(listOf("雨停了", "街灯亮了"), byServer.lyric)
        server.stop()
        assertEquals(emptyList<Song>(), ok(search("  ")))
    }

    @Test fun favouriteCheckAddListDelete() = runBlocking {
        login()
        assertFalse(ok(songFavCheck(5)))
        assertTrue(ok(songFavToggle(true, 5)))
        assertTrue(ok(songFavCheck(5)))
        assertEquals(listOf("Morning Light"), ok(ApiClient.listFavSongs()).map { it.name })
        assertFalse(ok(songFavToggle(false, 5)))
        assertEquals(emptyList<Song>(), ok(ApiClient.listFavSongs()))
    }

    @Test fun warmDropsBlanksAndSendsAtMost80() = runBlocking {
        val mids = (1..90).flatMap { listOf("m$it", " ") }
        assertEquals(80, ok(warmMids(mids)))
    }

    @Test fun chatInfoMessagesAndSend() = runBlocking {
        assertEquals(401, err(ApiClient.chatSend("hi")).code)
        login()
        val info = ok(ApiClient.chatInfo())
        assertEquals("Qni 音乐交流群" to 2, info.groupName to info.lastId)
        server.say("bob", "有人吗")
        ok(ApiClient.chatSend("我在"))
        val next = ok(ApiClient.chatMessages(info.lastId))
        assertEquals(listOf("阿博" to "有人吗", "爱丽丝" to "我在"), next.messages.map { it.nickname to it.content })
        assertEquals(4, next.lastId)
    }

    @Test fun serverDownAndBodyNotJson() = runBlocking {
        login()
        server.breakAct("me")
        assertEquals(-2, err(ApiClient.me()).code)
        server.stop()
        assertEquals(-1, err(ApiClient.notifications()).code)
        assertEquals(-1, err(ApiClient.chatInfo()).code)
    }

    @Test fun avatarUrlAndFormatExpire() {
        assertEquals(server.origin() + "/avatar/1.png", ApiClient.avatarUrl("/avatar/1.png"))
        assertEquals("https://cdn.example/a.png", ApiClient.avatarUrl("https://cdn.example/a.png"))
        assertEquals("2025年3月7日", ApiClient.formatExpire("2025-03-07 12:00:00"))
        assertEquals("永久", ApiClient.formatExpire("永久"))
    }
}
