/*
 * Holds one download's history entry and formats byte counts into the short size labels the
 * screens show.
 */
package com.example.xdownloader.model

import java.util.Locale
import kotlinx.serialization.Serializable

/**
 * One entry of the download history, stored as JSON in SharedPreferences.
 */
@Serializable
data class DownloadItem(
    val id: String,
    val tweetId: String,
    val title: String,
    val authorName: String,
    val url: String,
    val thumbnailUrl: String = "",
    val resolutionLabel: String = "",
    val totalBytes: Long = 0L,
    val downloadedBytes: Long = 0L,
    val progress: Float = 0f,
    val status: DownloadStatus = DownloadStatus.IDLE,
    val createdAt: Long = 0L,
    val filePath: String? = null,
    val mediaUri: String? = null,
    val errorMessage: String? = null
) {
    companion object {
        /**
         * An unknown size (0 or less) gives "", so labels show no size; 4404019 gives "4.2 MB".
         */
        fun formatBytes(bytes: Long): String {
            if (bytes <= 0) return ""
            val units = listOf("B", "KB", "MB", "GB")
            // Divides by 1024 until the value drops below 1024 or the largest unit, GB, is
            // reached. For example, 1536 stops at 1.5 with unit 1, giving 1.5 KB, and 61440 gives
            // 60.0 KB.
            var value = bytes.toDouble()
            var unit = 0
            while (value >= 1024 && unit < units.lastIndex) {
                value /= 1024
                unit++
            }
            // Values under 1024 keep their exact count, so 1023 gives 1023 B. Locale.US keeps the
            // decimal separator a dot whatever the device language.
            return if (unit == 0) "$bytes B" else String.format(Locale.US, "%.1f %s", value, units[unit])
        }
    }
}
