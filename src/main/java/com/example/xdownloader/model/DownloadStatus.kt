/*
 * Lists the five states a download can take, serializable through kotlinx.serialization.
 */
package com.example.xdownloader.model

import kotlinx.serialization.Serializable

@Serializable
enum class DownloadStatus {
    IDLE,
    DOWNLOADING,
    COMPLETED,
    FAILED,
    CANCELLED
}
