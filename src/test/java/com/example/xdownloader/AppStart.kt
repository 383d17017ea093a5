/*
 * Launches the real MainActivity in Robolectric's simulated Android, optionally through a share
 * intent, and waits for background work to settle. It then selects each of the three tabs in turn,
 * printing the visible text and saving a PNG of the window. The qualifiers fix a tall screen 411dp
 * wide, and native graphics mode lets drawing produce real pixels. It makes no assertions; its
 * output is the printout and the images.
 */
package com.example.xdownloader

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (start.sh), not a test: starts the stand-in, launches MainActivity under
 * Robolectric, with -Dshare=<text> shared to it as the share sheet would, lets it run, then prints
 * each tab's text and draws it to target/tab-<n>.png.
 */
@Config(qualifiers = "w411dp-h1600dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class AppStart {

    /**
     * The Test annotation is what lets the Robolectric runner execute this method.
     */
    @Test
    fun run() {
        // Called before the activity is built, so whatever it starts is already running when the
        // activity begins its work.
        startStandIn()
        val shared = System.getProperty("share").orEmpty()
        // The intent carries the action, type and extra that handleShare checks, so the activity
        // takes the share path on launch.
        val controller = if (shared.isEmpty()) Robolectric.buildActivity(MainActivity::class.java)
        else Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, shared))
        val activity = controller.setup().get()
        // Forty rounds of 100ms come to about four seconds. idleFor advances the paused main
        // looper's clock and runs due tasks, while the sleep gives real background threads time to
        // progress.
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
        // The list index becomes the file number, so tab-0.png shows the Download tab.
        listOf("Download", "History", "About").forEachIndexed { index, tab ->
            activity.tap(tab)
            println("== $tab tab ==")
            activity.texts().forEach { println("  $it") }
            val decor = activity.window.decorView
            // The bitmap takes the decor view's measured size, which follows from the screen
            // qualifiers.
            val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            decor.draw(Canvas(bitmap))
            // outputStream throws if the target directory does not exist.
            File("target/tab-$index.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
