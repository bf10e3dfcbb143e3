/*
 * Singleton that plays one direct audio URL at a time through MediaPlayer and reports every state
 * change through onStateChanged. play releases any previous player, stores the song, info and URL,
 * and prepares asynchronously. Playback begins only in the prepared callback. toggle, pause and
 * resume act on whichever player is current. release drops the player and clears the URL, which is
 * what hasSource reads.
 */
package com.midara.gepu.floaty

import android.media.AudioAttributes
import android.media.MediaPlayer
import android.util.Log
import com.midara.gepu.api.PlayInfo
import com.midara.gepu.api.Song

/**
 * 悬浮窗播放器。
 * 用原生 [MediaPlayer] 直接播直链；支持 seek 到起点。
 */
object MusicPlayer {

    private const val TAG = "QniPlayer"

    private var player: MediaPlayer? = null
    private var currentSong: Song? = null
    private var currentInfo: PlayInfo? = null
    private var currentUrl: String = ""

    var onStateChanged: (() -> Unit)? = null

    val hasSource: Boolean get() = currentUrl.isNotBlank()
    fun getCurrentSong(): Song? = currentSong
    fun getCurrentInfo(): PlayInfo? = currentInfo
    /**
     * MediaPlayer.isPlaying can throw IllegalStateException in some player states, so any failure
     * is reported as not playing.
     */
    fun isPlaying(): Boolean = runCatching { player?.isPlaying == true }.getOrDefault(false)

    fun play(song: Song, info: PlayInfo, onError: (String) -> Unit) {
        val url = info.playUrl
        if (url.isBlank()) { onError("该歌曲暂无可用播放地址"); return }
        // Release must run before the new fields are stored, because release clears currentUrl. In
        // the other order, hasSource would read false right after play.
        release()
        currentSong = song; currentInfo = info; currentUrl = url
        try {
            MediaPlayer().also { player = it }.apply {
                setAudioAttributes(AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build())
                setDataSource(url)
                setOnPreparedListener { p ->
                    val startMs = info.start * 1000   // start 单位是秒
                    // start is in seconds, so a start of 30 seeks to 30000 ms. A start of 0, or
                    // one at or past the track length, plays from the beginning.
                    if (startMs > 0 && startMs < p.duration) p.seekTo(startMs)
                    p.start()
                    onStateChanged?.invoke()
                }
                setOnErrorListener { _, what, extra ->
                    Log.w(TAG, "MediaPlayer error what=$what extra=$extra")
                    // Returning true marks the error as handled, so MediaPlayer does not also fire
                    // the completion listener.
                    onError("播放失败，请重试"); onStateChanged?.invoke(); true
                }
                setOnCompletionListener { onStateChanged?.invoke() }
                prepareAsync()
            }
            // Listeners are first notified right after the async prepare begins, while isPlaying
            // is still false. The prepared callback notifies them again once playback starts.
            onStateChanged?.invoke()
        } catch (e: Exception) {
            Log.w(TAG, "play failed: ${e.message}")
            // If setup throws, for example because setDataSource rejects the URL, release clears
            // the player and URL. currentSong and currentInfo keep the new values.
            release()
            onError("播放异常：${e.message ?: "未知错误"}")
        }
    }

    fun toggle(): Boolean {
        val mp = player ?: return false
        return try {
            if (mp.isPlaying) mp.pause() else mp.start()
            onStateChanged?.invoke()
            // Returns the state after the switch: true means playback is now running.
            mp.isPlaying
        } catch (e: Exception) {
            Log.w(TAG, "toggle failed: ${e.message}")
            false
        }
    }

    fun pause() { runCatching { if (player?.isPlaying == true) player?.pause() }; onStateChanged?.invoke() }
    /**
     * Starts only when a player exists, is paused and a URL is set. Listeners are notified either
     * way.
     */
    fun resume() { runCatching { if (player != null && player?.isPlaying == false && hasSource) player?.start() }; onStateChanged?.invoke() }
    fun release() {
        // stop and isPlaying can throw in error states. The fields below are cleared even then.
        runCatching { player?.apply { if (isPlaying) stop(); release() } }
        player = null; currentUrl = ""
    }
}
