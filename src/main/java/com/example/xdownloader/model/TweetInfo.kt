/*
 * Holds one tweet's metadata and its videos as an immutable, serializable value.
 */
package com.example.xdownloader.model

import kotlinx.serialization.Serializable

/**
 * Because videos has a default, decoding still works when that field is missing; every other
 * property is required.
 */
@Serializable
data class TweetInfo(
    val tweetId: String,
    val url: String,
    val text: String,
    val authorName: String,
    val authorHandle: String,
    val authorAvatar: String,
    val createdAt: String,
    val videos: List<VideoMedia> = emptyList()
)
