package com.example.xdownloader

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The app as a user starts it: MainActivity, its tabs, the share sheet and the clipboard. */
// A tall phone, so that the lazy lists compose every item
@Config(qualifiers = "w411dp-h1600dp")
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    companion object {
        @BeforeClass @JvmStatic fun standIn() = startStandIn()
    }

    private fun launch(intent: Intent? = null) =
        (if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
        else Robolectric.buildActivity(MainActivity::class.java, intent)).setup().get()

    @Test
    fun startsOnDownloadTabAndSwitchesTabs() {
        val activity = launch()
        assertEquals("XDownloader", activity.getString(R.string.app_name))
        assertEquals(R.style.Theme_XDownloader, activity.applicationInfo.theme)
        val texts = activity.texts()
        assertTrue(texts.toString(), texts.containsAll(listOf("Download", "History", "About", "X Video Downloader", "Paste & Parse")))
        activity.tap("History")
        assertTrue(activity.texts().contains("Download History"))
        activity.tap("About")
        assertTrue(activity.texts().contains("KodaDock X"))
    }

    @Test
    fun sharedLinkIsParsedIntoVariants() {
        val share = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "Watch this https://x.com/ada/status/1870000000000000001?s=20")
        val activity = launch(share)
        waitUntil { activity.texts().contains("720p HD · 60.0 KB") }
        assertTrue(activity.texts().containsAll(listOf("Ada Lovelace", "Two clips from the engine room", "Recommended")))
    }

    @Test
    fun clipboardLinkShowsChipThatParses() {
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)!!
        clipboard.setPrimaryClip(ClipData.newPlainText("tweet", "https://twitter.com/amazing_grace/status/1870000000000000003"))
        val activity = launch()
        val chip = "Link in clipboard: https://twitter.com/amazing_grace/status/1870000000000000003"
        assertTrue(activity.texts().contains(chip))
        activity.tap(chip)
        waitUntil { activity.texts().contains("1080p Full HD · 80.0 KB") }
        assertFalse(activity.texts().contains(chip))
    }

    @Test
    fun aboutShowsTheThreeCards() {
        val activity = launch()
        activity.tap("About")
        val texts = activity.texts()
        assertTrue(texts.toString(), texts.containsAll(listOf("Version 1.0.0 (Ad-Free Edition)", "Find video on X (Twitter)", "Auto-Parse & Save", "Key Features", "Auto-Sync to Gallery")))
    }
}
