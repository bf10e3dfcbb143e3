package com.midara.gepu.api

/** 聊天状态包：群名、成员数、消息列表与最后一条消息 id。 */
data class ChatBundle(
    val groupName: String,
    val memberCount: Int,
    val messages: List<ChatMessage>,
    val lastId: Int,
)
