/*
 * Immutable song record; unset optional fields default empty.
 */
package com.midara.gepu.api

data class Song(
    val id: Int,
    val name: String,
    val singer: String,
    val start: Int = 0,
    val end: Int = 0,
    val sid: String = "",
    val lyric: String = "",
    val mid: String = ""
) {
    /**
     * A blank or whitespace-only singer shows a placeholder.
     */
    val displaySinger: String get() = if (singer.isBlank()) "未知歌手" else singer
}
