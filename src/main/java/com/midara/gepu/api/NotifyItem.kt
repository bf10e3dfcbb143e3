/*
 * Immutable value holding one notification's text, kind, read state and creation time.
 */
package com.midara.gepu.api

data class NotifyItem(
    val id: Int,
    val type: String,
    val title: String,
    val content: String,
    val isRead: Boolean,
    val createdAt: String
)
