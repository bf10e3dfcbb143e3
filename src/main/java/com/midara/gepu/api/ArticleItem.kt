/*
 * Carries one article's listing fields, including view and like counts, the featured flag, author
 * nickname and creation time.
 */
package com.midara.gepu.api

data class ArticleItem(
    val id: Int,
    val title: String,
    val summary: String,
    val cover: String,
    val views: Int,
    val likes: Int,
    val featured: Boolean,
    val nickname: String,
    val createdAt: String,
)
