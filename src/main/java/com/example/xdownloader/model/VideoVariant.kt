/*
 * Holds one downloadable video rendition with its URL, bitrate, size and labels, serializable for
 * storage or transfer.
 */
package com.example.xdownloader.model

import kotlinx.serialization.Serializable

@Serializable
data class VideoVariant(
    val url: String,
    val bitrate: Long = 0L,
    val width: Int = 0,
    val height: Int = 0,
    val contentType: String = "video/mp4",
    val fileSizeBytes: Long = 0L,
    val formattedSize: String = "",
    val resolutionLabel: String = "",
    val isBestQuality: Boolean = false
) {
    /**
     * With formattedSize "4.2 MB" and resolutionLabel "720p" this gives "720p · 4.2 MB"; an empty
     * size leaves just "720p".
     */
    val displayLabel: String
        get() = if (formattedSize.isNotEmpty()) "$resolutionLabel · $formattedSize" else resolutionLabel
}
