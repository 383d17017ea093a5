/*
 * Downloads a chosen video variant over HTTP into the shared Movies/XDownloader location, tracks
 * each task in a StateFlow list that is persisted as JSON, and posts progress, completion and
 * failure notifications. enqueueDownload builds a DOWNLOADING item, puts it at the head of the
 * list, saves, and launches executeDownload on the IO scope; that job reports through
 * updateItemProgress, then updateItemSuccess or updateItemFailed, and always saves again in its
 * finally block. Running jobs are kept in activeJobs by task id so deleteDownload can cancel them.
 * playVideo and shareVideo rebuild a content URI from the stored mediaUri or filePath. A single
 * shared instance comes from getInstance.
 */
package com.example.xdownloader.downloader

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import com.example.xdownloader.model.DownloadItem
import com.example.xdownloader.model.DownloadStatus
import com.example.xdownloader.model.TweetInfo
import com.example.xdownloader.model.VideoVariant
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Core Downloader Manager
 * Provides asynchronous mp4 downloading, local history persistence, download progress notifications, 
 * and complete management actions (play & share).
 */
class XDownloaderManager(val context: Context) {

    /**
     * SupervisorJob keeps one failed download from cancelling the other jobs in this scope; the IO
     * dispatcher suits the blocking network reads and file writes.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * The whole history lives in these preferences as one JSON string under the key
     * "download_history".
     */
    private val prefs = context.getSharedPreferences("xdownloader_prefs", Context.MODE_PRIVATE)
    /**
     * ignoreUnknownKeys lets stored history with extra fields still decode instead of throwing.
     */
    private val json = Json { ignoreUnknownKeys = true }

    // Flow representing current download tasks and history
    private val _downloads = MutableStateFlow<List<DownloadItem>>(emptyList())
    /**
     * Newest items come first. Every change goes through _downloads and is normally followed by
     * saveHistory, so this list and the stored JSON stay in step.
     */
    val downloads: StateFlow<List<DownloadItem>> = _downloads.asStateFlow()
    private val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * Keyed by task id. Entries are removed by deleteDownload or by the finally block of
     * executeDownload, and the map is touched from both the caller's thread and IO workers.
     */
    private val activeJobs = ConcurrentHashMap<String, Job>()

    /**
     * The channel is created before any notification can be posted, and history is loaded so
     * downloads already holds the stored items once construction returns.
     */
    init {
        createNotificationChannel()
        loadHistory()
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26, so older versions skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "ExampleApp Download Notifications",
                NotificationManager.IMPORTANCE_LOW // Low importance to avoid sounds or vibration while active
            ).apply {
                description = "Shows X/Twitter video download progress and completion notifications"
            }
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * A null or empty stored string leaves the list empty. A decode error is logged and also
     * leaves the list as it was.
     */
    private fun loadHistory() {
        try {
            val savedJson = prefs.getString("download_history", null)
            if (!savedJson.isNullOrEmpty()) {
                val list = json.decodeFromString<List<DownloadItem>>(savedJson)
                _downloads.value = list
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error loading history: ${e.message}")
        }
    }

    /**
     * Synchronized so that saves from the caller and from several download jobs encode one
     * snapshot at a time; apply() then writes to disk asynchronously.
     */
    @Synchronized
    private fun saveHistory() {
        try {
            val jsonStr = json.encodeToString(ListSerializer(DownloadItem.serializer()), _downloads.value)
            prefs.edit().putString("download_history", jsonStr).apply()
        } catch (e: Exception) {
            Log.e(TAG, "Error saving history: ${e.message}")
        }
    }

    /**
     * Enqueues a video download request into active background threads.
     */
    fun enqueueDownload(tweet: TweetInfo, variant: VideoVariant, customTitle: String? = null): String {
        // This id is the item id and the activeJobs key, and its hashCode becomes the notification
        // id.
        val taskId = UUID.randomUUID().toString()
        // Without a custom title, the first 40 characters of the tweet text are used with line
        // breaks turned into spaces, e.g. "Hi\nthere" gives "Hi there". Blank text falls back to
        // "X_Video_" plus the tweet id. A given customTitle is used as it stands.
        val title = customTitle ?: tweet.text.take(40).replace("\n", " ").trim().let { 
            if (it.isEmpty()) "X_Video_${tweet.tweetId}" else it 
        }

        // totalBytes starts as the variant's size estimate and may be replaced by the server's
        // Content-Length or by the final written count.
        val item = DownloadItem(
            id = taskId,
            tweetId = tweet.tweetId,
            title = title,
            authorName = if (tweet.authorName.isNotEmpty()) tweet.authorName else "@${tweet.authorHandle}",
            url = variant.url,
            thumbnailUrl = tweet.videos.firstOrNull()?.thumbnailUrl ?: "",
            resolutionLabel = variant.resolutionLabel,
            totalBytes = variant.fileSizeBytes,
            downloadedBytes = 0L,
            progress = 0f,
            status = DownloadStatus.DOWNLOADING,
            createdAt = System.currentTimeMillis()
        )

        // Put newest items at the top of our download stack
        _downloads.update { listOf(item) + it }
        // Saved before the job starts, so the new entry is already in the stored history while the
        // first bytes are fetched.
        saveHistory()

        // Launch background download job
        val job = scope.launch {
            executeDownload(item, variant)
        }
        activeJobs[taskId] = job

        return taskId
    }

    /**
     * Executes download process using OkHttp, writes to public MediaStore folder.
     */
    private suspend fun executeDownload(item: DownloadItem, variant: VideoVariant) {
        // One id serves progress, completion and failure notifications, so each one replaces the
        // previous one in the status bar.
        val notificationId = item.id.hashCode()
        // Declared outside the try so the catch block can remove a partial file and the finally
        // block can close the response.
        var tempUri: Uri? = null
        var tempFile: File? = null
        var response: Response? = null

        try {
            // Initialize background progress notification
            updateNotification(notificationId, item.title, "Preparing download...", 0, 100, false)

            // Generate filename
            val cleanTitle = item.title.replace(Regex("[^a-zA-Z0-9\\u4e00-\\u9fa5_\\-]"), "_").take(30)
            // Characters outside the regex's allowed set become underscores and the title is cut
            // to 30 characters. The millisecond timestamp keeps repeated downloads of one tweet
            // from sharing a name.
            val fileName = "X_${cleanTitle}_${item.tweetId}_${System.currentTimeMillis()}.mp4"

            // Start HTTP Download connection
            val request = Request.Builder()
                .url(variant.url)
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64)")
                .build()

            // execute() blocks the thread until headers arrive, which the IO dispatcher allows.
            response = httpClient.newCall(request).execute()
            if (!response.isSuccessful) {
                throw Exception("HTTP request failed: ${response.code}")
            }

            val responseBody = response.body ?: throw Exception("Response body is empty")
            // contentLength() is -1 when the server sends no length, so the variant estimate is
            // used. If that is 0 too, progress stays at 0.
            val fileTotalSize = if (responseBody.contentLength() > 0) responseBody.contentLength() else variant.fileSizeBytes

            // Prepare output stream handling for Android 10+ (Android Q) vs legacy devices
            val outputStream: OutputStream
            // From Android 10 the file is written through MediaStore. IS_PENDING=1 keeps the entry
            // hidden from other apps until it is cleared after the copy.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                    put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, "Movies/XDownloader")
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
                tempUri = context.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
                    ?: throw Exception("Unable to create video entry in gallery")
                outputStream = context.contentResolver.openOutputStream(tempUri)
                    ?: throw Exception("Unable to open media output stream")
            } else {
                // Fallback for Android versions before 10
                @Suppress("DEPRECATION")
                val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "XDownloader")
                // Before Android 10 the app writes directly to the public Movies/XDownloader
                // directory, creating it if needed.
                if (!dir.exists()) {
                    dir.mkdirs()
                }
                tempFile = File(dir, fileName)
                // In both branches tempUri's string form is later stored as the item's mediaUri,
                // and it is passed to the completion notification.
                tempUri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", tempFile)
                outputStream = FileOutputStream(tempFile)
            }

            // lastUpdateTime starts at 0, so the first chunk always triggers a progress update.
            var downloadedBytes = 0L
            var lastUpdateTime = 0L
            val buffer = ByteArray(8192)

            // The nested use blocks close the output stream and then the input stream, even when a
            // write fails or the job is cancelled.
            responseBody.byteStream().use { inputStream ->
                outputStream.use { out ->
                    var bytesRead: Int
                    while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                        // Stops here once deleteDownload cancels the job.
                        coroutineContext.ensureActive()
                        // Only bytesRead bytes are written, because the last read usually fills
                        // just part of the 8192-byte buffer.
                        out.write(buffer, 0, bytesRead)
                        downloadedBytes += bytesRead

                        // Update progress at most every 250ms, and once the total size is reached
                        val now = System.currentTimeMillis()
                        // Updates run when more than 250 ms have passed, or exactly when the count
                        // reaches a known total. For example, 4,000,000 of 4,000,000 bytes forces
                        // a final 100% update even if the last one was 100 ms ago.
                        if (now - lastUpdateTime > 250 || (fileTotalSize > 0 && downloadedBytes == fileTotalSize)) {
                            lastUpdateTime = now
                            // coerceIn caps the ratio at 1, since an estimated total can be
                            // smaller than the bytes actually received.
                            val currentProgress = if (fileTotalSize > 0) {
                                (downloadedBytes.toFloat() / fileTotalSize.toFloat()).coerceIn(0f, 1f)
                            } else {
                                0f
                            }

                            // Notify UI
                            updateItemProgress(item.id, downloadedBytes, fileTotalSize, currentProgress)

                            // Refresh status bar notification
                            val progressPercent = (currentProgress * 100).toInt()
                            // The text reads like "2.5 MB / 10 MB (25%)", with the formatting done
                            // by DownloadItem.formatBytes; the progress bar runs from 0 to 100.
                            updateNotification(
                                notificationId,
                                item.title,
                                "${DownloadItem.formatBytes(downloadedBytes)} / ${DownloadItem.formatBytes(fileTotalSize)} (${progressPercent}%)",
                                progressPercent,
                                100,
                                false
                            )
                        }
                    }
                    // Flushing before the stream closes makes sure all buffered bytes reach the
                    // file or MediaStore entry.
                    out.flush()
                }
            }

            // Finalize download success
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && tempUri != null) {
                // Setting IS_PENDING to 0 publishes the finished video to the gallery and other
                // apps.
                val updateValues = ContentValues().apply {
                    put(MediaStore.MediaColumns.IS_PENDING, 0)
                }
                context.contentResolver.update(tempUri, updateValues, null, null)
            } else if (tempFile != null) {
                // Scan for MediaStore indexing
                MediaScannerConnection.scanFile(context, arrayOf(tempFile.absolutePath), arrayOf("video/mp4"), null)
            }

            // Finalize item state
            updateItemSuccess(item.id, tempUri?.toString(), tempFile?.absolutePath, downloadedBytes)
            showCompletionNotification(notificationId, item.title, tempUri)

        } catch (e: Exception) {
            // This also catches the CancellationException from ensureActive, because Kotlin's
            // CancellationException is a subclass of IllegalStateException.
            Log.e(TAG, "Download failed: ${e.message}", e)
            // Remove partial file if failed
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && tempUri != null) {
                try {
                    // Removes the pending MediaStore row and its data. Errors here are swallowed
                    // so the failure handling below still runs.
                    context.contentResolver.delete(tempUri, null, null)
                } catch (ex: Exception) { }
            } else if (tempFile != null && tempFile.exists()) {
                tempFile.delete()
            }
            // A job cancelled by deleteDownload leaves no failure behind, only its notification goes.
            if (e is CancellationException) {
                // The return skips the failed state and failure notification; the finally block
                // still runs.
                notificationManager.cancel(notificationId)
                return
            }
            // The item keeps its last downloadedBytes and progress, and only its status and
            // message change.
            updateItemFailed(item.id, e.message ?: "An error occurred during download")
            showFailedNotification(notificationId, item.title, e.message ?: "Download failed")
        } finally {
            // Closing the response covers errors thrown before the body stream was opened and
            // closed by use.
            response?.close()
            activeJobs.remove(item.id)
            // Persists the final COMPLETED or FAILED state. After a cancel, deleteDownload has
            // already removed the item, so the list is saved without it.
            saveHistory()
        }
    }

    private fun updateItemProgress(id: String, downloaded: Long, total: Long, progress: Float) {
        // The whole list is mapped and only the matching id is copied with new values. An id that
        // is no longer present, such as a deleted item, leaves the list unchanged.
        _downloads.update { list -> list.map {
            if (it.id == id) {
                it.copy(
                    totalBytes = if (total > 0) total else it.totalBytes,
                    downloadedBytes = downloaded,
                    progress = progress,
                    status = DownloadStatus.DOWNLOADING
                )
            } else {
                it
            }
        } }
    }

    /**
     * Downloaded and total bytes are both set to the bytes actually written.
     */
    private fun updateItemSuccess(id: String, uriString: String?, filePath: String?, total: Long) {
        // For example, an estimate of 10,000,000 bytes with 9,800,000 actually written leaves both
        // fields at 9,800,000.
        _downloads.update { list -> list.map {
            if (it.id == id) {
                it.copy(
                    totalBytes = total,
                    downloadedBytes = total,
                    progress = 1.0f,
                    status = DownloadStatus.COMPLETED,
                    filePath = filePath,
                    mediaUri = uriString
                )
            } else {
                it
            }
        } }
    }

    private fun updateItemFailed(id: String, error: String) {
        _downloads.update { list -> list.map {
            if (it.id == id) {
                it.copy(
                    status = DownloadStatus.FAILED,
                    errorMessage = error
                )
            } else {
                it
            }
        } }
    }

    /**
     * Deletes download item from history and deletes physical file from disk.
     */
    fun deleteDownload(item: DownloadItem) {
        // Cancel job if active
        activeJobs[item.id]?.cancel()
        // Cancel is cooperative: the job stops at its next ensureActive check, and its catch block
        // then deletes the partial output.
        activeJobs.remove(item.id)

        // Delete physical file
        scope.launch {
            try {
                if (!item.mediaUri.isNullOrEmpty()) {
                    val uri = Uri.parse(item.mediaUri)
                    context.contentResolver.delete(uri, null, null)
                } else if (!item.filePath.isNullOrEmpty()) {
                    File(item.filePath).delete()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to delete physical file: ${e.message}")
            }
        }

        // Update StateFlow
        _downloads.update { list -> list.filter { it.id != item.id } }
        saveHistory()
    }

    /**
     * Clears complete download history list.
     */
    fun clearAllHistory() {
        // Only the list and its stored JSON are cleared. Files already saved stay on disk, and no
        // running job is cancelled.
        _downloads.value = emptyList()
        saveHistory()
    }

    /**
     * Plays video natively via external system player.
     */
    fun playVideo(item: DownloadItem) {
        try {
            // mediaUri is tried before filePath. An item with neither returns without doing
            // anything.
            val uri = if (!item.mediaUri.isNullOrEmpty()) {
                Uri.parse(item.mediaUri)
            } else if (!item.filePath.isNullOrEmpty()) {
                FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.fileprovider",
                    File(item.filePath)
                )
            } else {
                return
            }

            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "video/mp4")
                // NEW_TASK is needed because the context can be the application context, as
                // getInstance supplies. The grant flag lets the player read the content URI.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to play video: ${e.message}")
        }
    }

    /**
     * Shares the downloaded file with other apps.
     */
    fun shareVideo(item: DownloadItem) {
        try {
            val uri = if (!item.mediaUri.isNullOrEmpty()) {
                Uri.parse(item.mediaUri)
            } else if (!item.filePath.isNullOrEmpty()) {
                FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.fileprovider",
                    File(item.filePath)
                )
            } else {
                return
            }

            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "video/mp4"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, item.title)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // The chooser also gets NEW_TASK, because it too is started from a context that may
            // not be an Activity.
            context.startActivity(Intent.createChooser(shareIntent, "Share video via").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            Log.e(TAG, "Failed to share video: ${e.message}")
        }
    }

    // --- Notification utilities ---

    private fun updateNotification(id: Int, title: String, content: String, progress: Int, max: Int, indeterminate: Boolean) {
        // setOngoing keeps the progress notification from being swiped away while the download
        // runs. Any error while building or posting it is swallowed.
        try {
            val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(title)
                .setContentText(content)
                .setProgress(max, progress, indeterminate)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build()
            notificationManager.notify(id, notification)
        } catch (e: Exception) {
            // Notification errors are ignored
        }
    }

    /**
     * The notification id doubles as the PendingIntent request code, so each finished download
     * gets its own tap action.
     */
    private fun showCompletionNotification(id: Int, title: String, uri: Uri?) {
        try {
            val playIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "video/mp4")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
            // FLAG_UPDATE_CURRENT replaces the data of a matching earlier intent.
            val pendingIntent = PendingIntent.getActivity(
                context, id, playIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("Download completed")
                .setContentText(title)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .build()
            notificationManager.notify(id, notification)
        } catch (e: Exception) { }
    }

    private fun showFailedNotification(id: Int, title: String, reason: String) {
        try {
            val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentTitle("Download failed")
                .setContentText("$title: $reason")
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .build()
            notificationManager.notify(id, notification)
        } catch (e: Exception) { }
    }

    companion object {
        private const val TAG = "XDownloaderManager"
        private const val CHANNEL_ID = "xdownloader_channel"
        
        /**
         * Volatile plus the second null check inside synchronized makes sure only one instance is
         * created and that other threads see it once it is assigned.
         */
        @Volatile
        private var instance: XDownloaderManager? = null

        fun getInstance(context: Context): XDownloaderManager {
            return instance ?: synchronized(this) {
                // The application context is used so the singleton never holds on to an Activity.
                instance ?: XDownloaderManager(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }
}
