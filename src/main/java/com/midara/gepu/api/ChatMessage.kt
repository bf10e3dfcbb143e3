package com.midara.gepu.api

/** 一条聊天消息。 */
data class ChatMessage(
    val id: Int,
    val userId: Int,
    val nickname: String,
    val content: String,
    val type: String,
    val createdAt: String,
    val memberLabel: String = "",
    val memberType: String = "normal",
)
