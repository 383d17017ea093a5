/*
 * Exercises XDownloaderManager in two ways. Some tests go through MainActivity by sharing a link
 * and tapping a variant label; others call its enqueue, delete, clear, play and share methods
 * directly. Local HttpServer hosts serve the video data, and Robolectric shadows expose the
 * notifications, started activities and deleted MediaStore URIs the tests check. Because the
 * manager is a singleton, a reflective reset before each test and a getter that looks it up again
 * each time keep one test's downloads out of the next. Asynchronous results are awaited with
 * waitUntil instead of fixed delays.
 */
package com.example.xdownloader

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Environment
import com.example.xdownloader.downloader.XDownloaderManager
import com.example.xdownloader.model.DownloadItem
import com.example.xdownloader.model.DownloadStatus
import com.example.xdownloader.model.TweetInfo
import com.example.xdownloader.model.VideoVariant
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Downloads through the stand-in's video host into MediaStore, and the history around them. */
@Config(qualifiers = "w411dp-h1600dp")
@RunWith(RobolectricTestRunner::class)
class DownloadTest {

    companion object {
        /**
         * JvmStatic exposes this as the static method JUnit requires for BeforeClass, so it runs
         * once for the whole class.
         */
        @BeforeClass @JvmStatic fun standIn() = startStandIn()
    }

    /**
     * This is a getter, so every use calls getInstance again and picks up the instance created
     * after newManager cleared the old one.
     */
    private val manager get() = XDownloaderManager.getInstance(RuntimeEnvironment.getApplication())

    /** The manager's context: under Robolectric, applicationContext may be an earlier test's. */
    private val app get() = manager.context as Application

    /** The manager is a process-wide singleton; each test runs in a new application. */
    @Before
    fun newManager() {
        // Sets the private static field instance to null by reflection, so these tests depend on
        // that field keeping its name.
        XDownloaderManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * android.title is the extras key under which a notification keeps its title.
     */
    private fun notificationTitles() = shadowOf(app.getSystemService(NotificationManager::class.java))
        .allNotifications.map { it.extras.getString("android.title") }

    /** A video host that sends the first 8 KiB of each 16 KiB file, then waits for [release]. */
    private fun heldHost(release: CountDownLatch): String {
        // Port 0 lets the system choose a free port, which is read back below to build the URL.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            exchange.sendResponseHeaders(200, 16384)
            // Flushing sends the first half to the client before the handler blocks, so
            // downloadedBytes rises above 0 while the transfer is held.
            exchange.responseBody.apply { write(ByteArray(8192)); flush() }
            // Every request blocks here until the latch opens, and one countDown frees all of
            // them.
            release.await()
            exchange.responseBody.write(ByteArray(8192))
            exchange.close()
        }
        // A cached pool gives each held request its own thread. Without an executor the server
        // handles exchanges on a single thread, so the first await would stall all the others.
        server.executor = Executors.newCachedThreadPool()
        server.start()
        // Each call starts a new server on its own port.
        return "http://127.0.0.1:${server.address.port}/clip.mp4"
    }

    private val tweet = TweetInfo("1870000000000000001", "", "Clip", "Ada", "ada", "", "")

    private fun downloadThroughScreen(label: String): DownloadItem {
        val share = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "https://x.com/ada/status/1870000000000000001")
        // Building with the share intent sends the link through MainActivity's share handling at
        // launch.
        val activity = Robolectric.buildActivity(MainActivity::class.java, share).setup().get()
        // The label appears only once parsing has listed that variant together with its size.
        waitUntil { activity.texts().contains(label) }
        activity.tap(label)
        // Waits for either end state, so a failed download still returns an item for the caller to
        // check.
        waitUntil { manager.downloads.value.firstOrNull()?.status.let { it == DownloadStatus.COMPLETED || it == DownloadStatus.FAILED } }
        // Index 0 is this download, the only one in the freshly reset manager.
        val item = manager.downloads.value[0]
        activity.tap("History")
        // The screen text is the failure message, so a mismatch prints everything that was shown.
        assertTrue(activity.texts().toString(), activity.texts().contains("Ada Lovelace · ${item.resolutionLabel} · ${item.status}"))
        return item
    }

    @Test
    fun tappedVariantIsDownloadedIntoMediaStore() {
        // 60.0 KB is formatBytes of 61440, the same total asserted below.
        val item = downloadThroughScreen("720p HD · 60.0 KB")
        assertEquals(DownloadStatus.COMPLETED, item.status)
        assertEquals(61440L, item.totalBytes)
        assertEquals(61440L, item.downloadedBytes)
        assertEquals(1f, item.progress)
        val written = app.contentResolver.openInputStream(Uri.parse(item.mediaUri))!!.use { it.readBytes() }
        // The bytes written to MediaStore must equal the file the host serves for this variant.
        assertArrayEquals(File("stubs/videos/engine_hd.mp4").readBytes(), written)
        assertTrue(notificationTitles().contains("Download completed"))
    }

    @Test
    fun httpErrorEndsFailed() {
        // the stand-in has no file for this variant and answers 404
        val item = downloadThroughScreen("320p Fast · 250.0 KB")
        assertEquals(DownloadStatus.FAILED, item.status)
        // The stored error is a fixed prefix followed by the status code.
        assertEquals("HTTP request failed: 404", item.errorMessage)
        assertTrue(notificationTitles().contains("Download failed"))
    }

    @Test
    fun concurrentDownloadsAllComplete() {
        val release = CountDownLatch(1)
        val host = heldHost(release)
        // forty at once, so that their list updates overlap
        repeat(40) { manager.enqueueDownload(tweet, VideoVariant("$host?$it")) }
        // All forty must have received their first 8 KiB before the release, so every transfer is
        // open at the same time.
        waitUntil { manager.downloads.value.all { it.downloadedBytes > 0 } }
        release.countDown()
        waitUntil { manager.downloads.value.all { it.status == DownloadStatus.COMPLETED } }
        // Forty entries confirm that no overlapping list update dropped one.
        assertEquals(40, manager.downloads.value.size)
    }

    @Test
    fun deletingARunningDownloadStopsIt() {
        val release = CountDownLatch(1)
        manager.enqueueDownload(tweet, VideoVariant(heldHost(release)))
        waitUntil { manager.downloads.value[0].downloadedBytes > 0 }
        manager.deleteDownload(manager.downloads.value[0])
        // The release comes after the delete, so the transfer resumes into an entry that has
        // already been removed.
        release.countDown()
        // its partial entry goes, and no notification is left behind
        waitUntil { notificationTitles().isEmpty() }
        // Exactly one MediaStore URI is removed: the partial file of the deleted download.
        assertEquals(1, shadowOf(app.contentResolver).deletedUris.size)
    }

    @Test
    fun historySurvivesRestartAndIsDeletedOrCleared() {
        val item = downloadThroughScreen("360p Fast · 20.0 KB")
        // the final state is saved just after it is shown
        waitUntil { XDownloaderManager(app).downloads.value.firstOrNull() == item }
        val reloaded = XDownloaderManager(app)

        reloaded.deleteDownload(item)
        assertFalse(item in reloaded.downloads.value)
        // A further fresh manager confirms the deletion was saved, not just made in memory.
        assertFalse(item in XDownloaderManager(app).downloads.value)
        // The media file is removed asynchronously, so this waits until opening its URI fails.
        waitUntil { runCatching { app.contentResolver.openInputStream(Uri.parse(item.mediaUri))!!.close() }.isFailure }

        reloaded.clearAllHistory()
        // One more fresh manager shows that the cleared list was saved empty.
        assertTrue(XDownloaderManager(app).downloads.value.isEmpty())
    }

    @Test
    fun playAndShareStartIntents() {
        // The item is built directly with a content URI, so no download runs in this test.
        val stored = DownloadItem("1", "1870000000000000001", "Clip", "Ada", "https://video.twimg.com/a.mp4",
            status = DownloadStatus.COMPLETED, mediaUri = "content://media/external/video/media/7")
        manager.playVideo(stored)
        val play = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, play.action)
        assertEquals("video/mp4", play.type)
        assertEquals(Uri.parse(stored.mediaUri), play.data)

        // Movies/XDownloader on external storage, where the manager writes before Android 10
        val file = File(Environment.getExternalStorageDirectory(), "Movies/XDownloader/clip.mp4")
        // With no mediaUri the file path is used instead, and the shared stream must still be a
        // content URI rather than the raw path.
        manager.shareVideo(stored.copy(mediaUri = null, filePath = file.path))
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        @Suppress("DEPRECATION")
        val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The expected URI combines the provider authority, a movies segment and the file name for
        // a file kept under Movies/XDownloader.
        assertEquals("content://com.example.xdownloader.fileprovider/movies/clip.mp4", stream.toString())
    }
}
