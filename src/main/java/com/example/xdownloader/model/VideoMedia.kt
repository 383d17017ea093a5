package com.example.xdownloader.model

import kotlinx.serialization.Serializable

/**
 * One video of a tweet with its downloadable variants, best first.
 */
@Serializable
data class VideoMedia(
    val mediaId: String,
    val thumbnailUrl: String = "",
    val durationSeconds: Double = 0.0,
    val variants: List<VideoVariant> = emptyList()
)
