package com.example.xdownloader

import com.example.xdownloader.model.DownloadItem
import com.example.xdownloader.parser.XUrlExtractor
import com.example.xdownloader.parser.XVideoParser
import com.example.xdownloader.ui.viewmodel.XDownloaderViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Parsing through the stand-in (stubs/tweets.txt), as the app calls it. */
@RunWith(RobolectricTestRunner::class)
class ParserTest {

    companion object {
        @BeforeClass @JvmStatic fun standIn() = startStandIn()
    }

    private fun parse(input: String) = runBlocking { XVideoParser.parseTweet(input) }

    @Test
    fun fxTwitterTweetIsSortedSizedAndLabelled() {
        val tweet = parse("https://x.com/ada/status/1870000000000000001?s=20").getOrThrow()
        assertEquals("Ada Lovelace", tweet.authorName)
        assertEquals("1870000000000000001", tweet.tweetId)
        assertEquals(2, tweet.videos.size)
        // HLS dropped, best bitrate first and recommended, sizes from HEAD
        val first = tweet.videos[0].variants
        assertEquals(listOf("720p HD · 60.0 KB", "360p Fast · 20.0 KB"), first.map { it.displayLabel })
        assertEquals(listOf(61440L, 20480L), first.map { it.fileSizeBytes })
        assertEquals(listOf(true, false), first.map { it.isBestQuality })
        // no dimensions in the URL: the media's; a missing file: bitrate x duration / 8
        val second = tweet.videos[1].variants
        assertEquals(listOf("720p HD · 29.3 KB", "320p Fast · 250.0 KB"), second.map { it.displayLabel })
        assertEquals(256000L, second[1].fileSizeBytes)
    }

    @Test
    fun fallsBackToVxTwitterThenSyndication() {
        val vx = parse("1870000000000000002").getOrThrow()
        assertEquals("Charles Babbage", vx.authorName)
        assertEquals(listOf("360p Fast · 24.0 KB"), vx.videos.single().variants.map { it.displayLabel })

        val syndication = parse("twitter.com/amazing_grace/status/1870000000000000003").getOrThrow()
        assertEquals("amazing_grace", syndication.authorHandle)
        val variants = syndication.videos.single().variants
        assertEquals(listOf(5_000_000L, 288_000L), variants.map { it.bitrate })
        assertTrue(variants.none { it.url.contains(".m3u8") })
        assertEquals("1080p Full HD · 80.0 KB", variants[0].displayLabel)
    }

    @Test
    fun shortLinkResolvesAndTweetWithoutVideoFails() {
        assertEquals("1870000000000000003", parse("see https://t.co/hopper3").getOrThrow().tweetId)
        assertEquals("No downloadable video found in this tweet.", parse("1870000000000000004").exceptionOrNull()?.message)
        assertTrue(parse("https://t.co/unknown").isFailure)
    }

    @Test
    fun viewModelSetsParsedTweetOrError() {
        val viewModel = XDownloaderViewModel(RuntimeEnvironment.getApplication())
        viewModel.parseUrl("no link here")
        assertEquals("Please enter a valid X (Twitter) tweet link or tweet ID", viewModel.parseError.value)

        viewModel.parseUrl("https://t.co/xVid1")
        waitUntil { !viewModel.isParsing.value && viewModel.parsedTweet.value != null }
        assertNull(viewModel.parseError.value)
        assertEquals("Two clips from the engine room", viewModel.parsedTweet.value?.text)

        viewModel.parseUrl("https://x.com/alan/status/1870000000000000004")
        waitUntil { !viewModel.isParsing.value && viewModel.parseError.value != null }
        assertEquals("No downloadable video found in this tweet.", viewModel.parseError.value)

        // a request still running when the field is cleared leaves nothing behind
        viewModel.onUrlInputChanged("1870000000000000001")
        viewModel.clearInput()
        val settled = System.currentTimeMillis() + 3000
        waitUntil { System.currentTimeMillis() > settled }
        assertNull(viewModel.parsedTweet.value)
        assertFalse(viewModel.isParsing.value)
    }

    @Test
    fun urlRulesAndSizes() {
        assertEquals("123", XUrlExtractor.extractTweetId("Look https://mobile.twitter.com/a_b/status/123?s=20 wow"))
        assertEquals("456", XUrlExtractor.extractTweetId("www.x.com/i/status/456"))
        assertEquals("789", XUrlExtractor.extractTweetId(" 789 "))
        assertNull(XUrlExtractor.extractTweetId("https://x.com/ada"))
        assertNull(XUrlExtractor.extractTweetId("https://example.com/status/123"))
        assertEquals("https://t.co/AbC9", XUrlExtractor.extractTCoUrl("shared t.co/AbC9 here"))
        assertNull(XUrlExtractor.extractTCoUrl("https://bit.co/AbC9"))
        assertEquals("", DownloadItem.formatBytes(0))
        assertEquals("512 B", DownloadItem.formatBytes(512))
        assertEquals("4.2 MB", DownloadItem.formatBytes(4_404_019))
    }
}
