package com.midara.gepu.floaty

import android.app.Notification
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.midara.gepu.AppTest
import com.midara.gepu.QniApp
import com.midara.gepu.R
import com.midara.gepu.api.ApiClient
import com.midara.gepu.api.songFavCheck
import com.midara.gepu.api.songFavToggle
import com.midara.gepu.api.warmMids
import com.midara.gepu.ui.MainActivity
import com.midara.gepu.ok
import com.midara.gepu.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadows.util.DataSource

class FloatyServiceTest : AppTest() {
    private val controller by lazy { Robolectric.buildService(FloatyService::class.java).create() }
    private val windows get() = Shadow.extract<ShadowWindowManagerImpl>(
        controller.get().getSystemService(WindowManager::class.java)).views
    private val root by lazy { windows.single() }
    private val adapter get() = root.findViewById<RecyclerView>(R.id.rvSongs).adapter as SongAdapter

    private fun click(id: Int) = root.findViewById<View>(id).performClick()
    private fun text(id: Int) = root.findViewById<TextView>(id).text.toString()

    /** Row [pos] of the song list, bound as the list binds it. */
    private fun row(pos: Int): SongAdapter.VH {
        val rv = root.findViewById<RecyclerView>(R.id.rvSongs)
        return adapter.createViewHolder(rv, 0).also { adapter.bindViewHolder(it, pos) }
    }

    private fun search(keyword: String) {
        root.findViewById<EditText>(R.id.etSearch).setText(keyword)
        click(R.id.btnSearch)
    }

    @Before fun loginFirst() = login()

    /** The service's state is static: no test leaves it running for the next. */
    @After fun destroyService() {
        if (FloatyService.isRunning()) controller.destroy()
    }

    @Test fun notificationBallPanelAndClose() {
        val s = shadowOf(controller.get())
        assertTrue(FloatyService.isRunning())
        assertEquals(QniApp.NOTI_ID, s.lastForegroundNotificationId)
        val n = s.lastForegroundNotification
        assertEquals(QniApp.CHANNEL_ID to "悬浮球运行中", n.channelId to n.extras.getCharSequence(Notification.EXTRA_TITLE))
        assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component?.className)
        click(R.id.ballRoot)
        assertEquals(View.VISIBLE to View.GONE, root.findViewById<View>(R.id.panelRoot).visibility to root.findViewById<View>(R.id.ballRoot).visibility)
        click(R.id.btnBackApp)
        assertEquals(MainActivity::class.java.name, shadowOf(controller.get()).nextStartedActivity.component?.className)
        click(R.id.btnCollapse)
        assertEquals(View.GONE, root.findViewById<View>(R.id.panelRoot).visibility)
        click(R.id.btnClose)
        assertTrue(s.isStoppedBySelf)
        controller.destroy()
        assertFalse(FloatyService.isRunning())
        assertTrue(windows.isEmpty())
    }

    @Test fun searchListsSongsWithHeartsAndWarmsTheirMids() = runBlocking {
        ok(songFavToggle(true, 2))
        search("林一")
        waitFor { adapter.itemCount == 2 && adapter.isFaved(2) }
        assertFalse(adapter.isFaved(1))
        assertEquals("共 2 首", text(R.id.tvTip))
        assertEquals(0, ok(warmMids(listOf("m001haibian", "m002yehang"))))
        row(0).ivFav.performClick()
        waitFor { adapter.isFaved(1) }
        assertTrue(ok(songFavCheck(1)))
    }

    @Test fun tapPlaysAndTheButtonToggles() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://media.example/u/audio/m001haibian.mp3"),
            ShadowMediaPlayer.MediaInfo(200_000, 0))
        search("海边")
        waitFor { adapter.itemCount == 1 }
        row(0).itemView.performClick()
        waitFor { MusicPlayer.isPlaying() }
        assertEquals(listOf("海边的风 - 林一", "海边的风吹过", "暂停"), listOf(text(R.id.tvPlaying), text(R.id.tvLyric), text(R.id.btnPlay)))
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.playingDot).visibility)
        click(R.id.btnPlay)
        assertFalse(MusicPlayer.isPlaying())
        assertEquals("播放", text(R.id.btnPlay))
        controller.destroy()
        assertFalse(MusicPlayer.hasSource)
    }

    @Test fun favTabDropsAnUnfavedSong() = runBlocking {
        ok(songFavToggle(true, 2))
        ok(songFavToggle(true, 4))
        click(R.id.btnTabFav)
        waitFor { adapter.itemCount == 2 }
        row(0).ivFav.performClick()
        waitFor { adapter.itemCount == 1 }
        assertEquals(listOf(4), ok(ApiClient.listFavSongs()).map { it.id })
    }

    @Test fun emptyResultsAndErrorsShowInTheTip() {
        search("不存在的歌")
        waitFor { text(R.id.tvTip) == "没有找到相关歌曲" }
        server.stop()
        search("林一")
        waitFor { text(R.id.tvTip) == "网络异常，请检查网络后重试" }
    }
}
