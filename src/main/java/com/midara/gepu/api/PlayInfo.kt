/*
 * Immutable value bundling a play URL, song details, start/end values and lyric lines.
 */
package com.midara.gepu.api

data class PlayInfo(
    val playUrl: String,
    val name: String,
    val singer: String,
    val start: Int,
    val end: Int,
    val lyric: List<String>
)
