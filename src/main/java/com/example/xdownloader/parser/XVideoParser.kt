/*
 * Turns a tweet link, bare tweet ID or t.co short link into a TweetInfo listing the tweet's
 * directly downloadable video files. parseTweet first resolves an ID, then queries three JSON
 * endpoints in a fixed order (FxTwitter, VxTwitter, the syndication CDN) and stops at the first
 * that yields at least one video. Each engine maps its own response shape onto the same TweetInfo,
 * VideoMedia and VideoVariant model. Only the winning result goes through probeAndEnhanceVariants,
 * which sends HEAD requests in parallel to fill in file size, a resolution label and a
 * best-quality flag. Every request shares one OkHttpClient, and the public non-suspending helpers
 * block the calling thread.
 */
package com.example.xdownloader.parser

import android.util.Log
import com.example.xdownloader.model.DownloadItem
import com.example.xdownloader.model.TweetInfo
import com.example.xdownloader.model.VideoMedia
import com.example.xdownloader.model.VideoVariant
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

object XVideoParser {

    private const val TAG = "XVideoParser"

    /**
     * Shared by every request in this object, with each connect and read limited to 10 seconds.
     * Redirects are followed across http and https, which is what lets resolveTCoRedirect read the
     * final tweet URL from the response.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    // Extracts resolution dimensions from video URLs (eg: /vid/avc1/1920x1080/)
    private val DIMENSION_REGEX = Pattern.compile("/vid(?:/[^/]+)?/(\\d+)x(\\d+)/")

    /**
     * Main parsing entry point. Accepts X / Twitter URLs, tweet IDs or t.co short links.
     * Returns extracted tweet info containing video variants.
     */
    suspend fun parseTweet(input: String): Result<TweetInfo> = withContext(Dispatchers.IO) {
        // Direct extraction comes first, so a network round trip for t.co resolution is spent only
        // when it finds nothing.
        var tweetId = XUrlExtractor.extractTweetId(input)

        // If it's a t.co shortlink and we didn't extract an ID, resolve it via raw redirect
        if (tweetId == null) {
            // Null here covers two cases: the input holds no t.co link, or the redirect chain does
            // not end on a tweet URL. Either one falls into the failure below.
            tweetId = resolveTCoRedirect(input)
        }

        if (tweetId == null) {
            // This failure is returned without any request to the three engines.
            Result.failure(IllegalArgumentException("Invalid X / Twitter link or tweet ID. Please check the URL format."))
        } else {
            Log.d(TAG, "Parsing tweet ID: $tweetId")

            // 1. Try FixTweet API/FXVideo Extraction
            val fixTweetResult = tryFixTweetApi(tweetId)
            // Each try* method already fails when it finds no video, so a success here carries at
            // least one. Size probing runs only for the winning engine, never for discarded ones.
            if (fixTweetResult.isSuccess && fixTweetResult.getOrNull()?.videos?.isNotEmpty() == true) {
                return@withContext Result.success(probeAndEnhanceVariants(fixTweetResult.getOrNull()!!))
            }

            Log.w(TAG, "FixTweet failed or had no video, trying VxTwitter fallback for ID: $tweetId")

            // 2. Try VxTwitter API/VXVideo Fallback
            val vxResult = tryVxTwitterApi(tweetId)
            if (vxResult.isSuccess && vxResult.getOrNull()?.videos?.isNotEmpty() == true) {
                return@withContext Result.success(probeAndEnhanceVariants(vxResult.getOrNull()!!))
            }

            Log.w(TAG, "VxTwitter failed or had no video, trying Twitter Syndication fallback for ID: $tweetId")

            // 3. Try Syndication API Fallback
            val syndicationResult = trySyndicationApi(tweetId)
            // Last engine. If it also fails, the error returned is the first non-null exception in
            // engine order, so a FixTweet error is reported even though VxTwitter and Syndication
            // were also tried.
            if (syndicationResult.isSuccess && syndicationResult.getOrNull()?.videos?.isNotEmpty() == true) {
                return@withContext Result.success(probeAndEnhanceVariants(syndicationResult.getOrNull()!!))
            }

            // If all failed
            Result.failure(
                fixTweetResult.exceptionOrNull() 
                ?: vxResult.exceptionOrNull() 
                ?: syndicationResult.exceptionOrNull() 
                ?: Exception("No downloadable video detected in this tweet, or the tweet is private/deleted.")
            )
        }
    }

    /**
     * Resolves a t.co short URL to its final tweet ID by following its redirects with a HEAD request.
     */
    fun resolveTCoRedirect(input: String): String? {
        // Returns null at once, without any request, when the input contains no t.co link.
        val tCoUrl = XUrlExtractor.extractTCoUrl(input) ?: return null

        return try {
            val request = Request.Builder()
                .url(tCoUrl)
                .head() // Only fetch headers
                .header("User-Agent", "Mozilla/5.0 (Android; Mobile)")
                .build()

            // HEAD keeps the body off the wire, and the shared client follows the whole redirect
            // chain before this returns.
            val response = httpClient.newCall(request).execute()
            // response.request is the last request of the redirect chain, not the one built above.
            // use closes the response before the URL is parsed.
            val finalUrl = response.use { it.request.url.toString() }
            // A redirect ending on a status URL yields that status's ID; a redirect ending on any
            // other page gives null.
            XUrlExtractor.extractTweetId(finalUrl)
        } catch (e: Exception) {
            // Network and URL errors are logged and mapped to null, which parseTweet reports as an
            // invalid link.
            Log.e(TAG, "Failed to resolve t.co redirect: ${e.message}")
            null
        }
    }

    // ─────────────────────────────────────────────────────────────
    // API 1: FxTwitter (api.fxtwitter.com)
    // ─────────────────────────────────────────────────────────────

    private fun tryFixTweetApi(tweetId: String): Result<TweetInfo> {
        // Only the top-level tweet object is required. Author, media and text fields fall back to
        // defaults when absent.
        val apiUrl = "https://api.fxtwitter.com/status/$tweetId"
        return try {
            val request = Request.Builder()
                .url(apiUrl)
                .header("User-Agent", "XDownloader/1.0 (Android)")
                .header("Accept", "application/json")
                .build()

            val response = httpClient.newCall(request).execute()
            // A non-2xx status fails this engine, so parseTweet moves on to VxTwitter.
            if (!response.isSuccessful) {
                response.close()
                return Result.failure(IOException("FixTweet HTTP ${response.code}"))
            }

            val body = response.body?.string() ?: return Result.failure(IOException("Empty response body"))
            // A body that is not a JSON object throws here and becomes a failure in the catch
            // below.
            val json = JSONObject(body)
            val tweetObj = json.optJSONObject("tweet") ?: return Result.failure(IOException("Tweet not found in FixTweet response"))

            val text = tweetObj.optString("text", "")
            val url = tweetObj.optString("url", "https://x.com/i/status/$tweetId")
            val createdAt = tweetObj.optString("created_at", "")

            val authorObj = tweetObj.optJSONObject("author")
            val authorName = authorObj?.optString("name", "X User") ?: "X User"
            val authorHandle = authorObj?.optString("screen_name", "") ?: ""
            val authorAvatar = authorObj?.optString("avatar_url", "") ?: ""

            val mediaObj = tweetObj.optJSONObject("media")
            // Prefers media.videos and falls back to media.all. An absent media object yields an
            // empty array and so ends in the no-video failure. The type check below keeps only
            // video and gif entries from either list.
            val mediaVideos = mediaObj?.optJSONArray("videos") ?: mediaObj?.optJSONArray("all") ?: JSONArray()

            val videos = mutableListOf<VideoMedia>()
            for (i in 0 until mediaVideos.length()) {
                val vObj = mediaVideos.getJSONObject(i)
                val vType = vObj.optString("type", "")
                
                // Only process videos and gifs
                if (vType == "video" || vType == "gif") {
                    // A missing id falls back to the tweet ID, so several media without ids would
                    // share one.
                    val mediaId = vObj.optString("id", tweetId)
                    val thumbnailUrl = vObj.optString("thumbnail_url", "")
                    val duration = vObj.optDouble("duration", 0.0)
                    
                    // Reads variants first, then formats. Entries with no url, or pointing at an
                    // .m3u8 playlist, are skipped so that only direct files remain.
                    val variantsArray = vObj.optJSONArray("variants") ?: vObj.optJSONArray("formats") ?: JSONArray()
                    val variants = mutableListOf<VideoVariant>()

                    for (j in 0 until variantsArray.length()) {
                        val varObj = variantsArray.getJSONObject(j)
                        val vUrl = varObj.optString("url", "")
                        if (vUrl.isEmpty() || vUrl.contains(".m3u8")) continue // Skip HLS and empty

                        // A missing bitrate becomes 0. Such a variant sorts last, and its size
                        // cannot be estimated when the HEAD probe fails.
                        val bitrate = varObj.optLong("bitrate", 0L)
                        val contentType = varObj.optString("content_type", "video/mp4")
                        
                        // Start from the media's dimensions; dimensions found in the URL take precedence
                        var width = vObj.optInt("width", 0)
                        var height = vObj.optInt("height", 0)
                        
                        // Example: a URL containing /vid/avc1/720x1280/ sets width 720 and height
                        // 1280, even if the media object says 1080x1920. A URL without that
                        // segment keeps the media-level values.
                        val matcher = DIMENSION_REGEX.matcher(vUrl)
                        if (matcher.find()) {
                            // toIntOrNull turns a digit run too long for Int into null, which
                            // keeps the earlier value.
                            width = matcher.group(1)?.toIntOrNull() ?: width
                            height = matcher.group(2)?.toIntOrNull() ?: height
                        }

                        variants.add(VideoVariant(vUrl, bitrate, width, height, contentType))
                    }

                    // A video whose variants were all filtered out is dropped. Kept variants are
                    // sorted by descending bitrate, and probeAndEnhanceVariants relies on that
                    // order when it marks index 0 as best quality.
                    if (variants.isNotEmpty()) {
                        // Sort from highest quality to lowest
                        variants.sortByDescending { it.bitrate }
                        videos.add(VideoMedia(mediaId, thumbnailUrl, duration, variants))
                    }
                }
            }

            // Fails when no video or gif survived, so a tweet without video falls through to the
            // next engine.
            if (videos.isEmpty()) {
                return Result.failure(IllegalStateException("No downloadable video found in this tweet."))
            }

            Result.success(
                TweetInfo(
                    tweetId = tweetId,
                    url = url,
                    text = text,
                    authorName = authorName,
                    authorHandle = authorHandle,
                    authorAvatar = authorAvatar,
                    createdAt = createdAt,
                    videos = videos
                )
            )
        } catch (e: Exception) {
            // Parse and network errors are caught alike. The exception is kept so parseTweet can
            // return it if every engine fails.
            Log.e(TAG, "FixTweet API error: ${e.message}", e)
            Result.failure(e)
        }
    }

    // ─────────────────────────────────────────────────────────────
    // API 2: VxTwitter (api.vxtwitter.com)
    // ─────────────────────────────────────────────────────────────

    private fun tryVxTwitterApi(tweetId: String): Result<TweetInfo> {
        val apiUrl = "https://api.vxtwitter.com/status/$tweetId"
        return try {
            val request = Request.Builder()
                .url(apiUrl)
                .header("User-Agent", "Mozilla/5.0 (Android; Mobile)")
                .build()

            val response = httpClient.newCall(request).execute()
            if (!response.isSuccessful) {
                response.close()
                return Result.failure(IOException("VxTwitter HTTP ${response.code}"))
            }

            val body = response.body?.string() ?: return Result.failure(IOException("Empty response"))
            val json = JSONObject(body)

            // VxTwitter's response is a flat tweet object
            val text = json.optString("text", "")
            val authorName = json.optString("user_name", "X User")
            val authorHandle = json.optString("user_screen_name", "")
            val authorAvatar = json.optString("user_profile_image_url", "")
            val createdAt = json.optString("date", "")
            val tweetUrl = json.optString("tweetURL", "https://x.com/i/status/$tweetId")

            // Each media_extended entry gives a single direct URL rather than a variant list, so
            // every video from this engine has exactly one variant.
            val mediaExtended = json.optJSONArray("media_extended") ?: JSONArray()
            val videos = mutableListOf<VideoMedia>()

            for (i in 0 until mediaExtended.length()) {
                val mObj = mediaExtended.getJSONObject(i)
                val mType = mObj.optString("type", "")
                if (mType == "video" || mType == "gif") {
                    val url = mObj.optString("url", "")
                    if (url.isEmpty()) continue

                    val thumb = mObj.optString("thumbnail_url", "")
                    // duration_millis is converted to seconds: 15500 becomes 15.5.
                    val duration = mObj.optDouble("duration_millis", 0.0) / 1000.0

                    // VxTwitter gives width/height info in 'size' object
                    val size = mObj.optJSONObject("size")
                    // A missing size object leaves both dimensions at 0 unless the URL supplies
                    // them.
                    var width = size?.optInt("width", 0) ?: 0
                    var height = size?.optInt("height", 0) ?: 0

                    // Dimensions found in the URL take precedence
                    val matcher = DIMENSION_REGEX.matcher(url)
                    if (matcher.find()) {
                        width = matcher.group(1)?.toIntOrNull() ?: width
                        height = matcher.group(2)?.toIntOrNull() ?: height
                    }

                    // The bitrate is fixed at 1,500,000 because none is read from this response.
                    // With no dimensions, formatResolutionLabel labels it 720p HD. For a 20-second
                    // clip whose HEAD probe fails, the size is estimated at 1,500,000 × 20 / 8 =
                    // 3,750,000 bytes.
                    val variant = VideoVariant(url, 1_500_000L, width, height, "video/mp4")
                    // The media ID is the tweet ID for every entry, so several videos from one
                    // tweet share it.
                    videos.add(VideoMedia(tweetId, thumb, duration, listOf(variant)))
                }
            }

            if (videos.isEmpty()) {
                return Result.failure(IllegalStateException("No video found from VxTwitter engine."))
            }

            Result.success(
                TweetInfo(
                    tweetId = tweetId,
                    url = tweetUrl,
                    text = text,
                    authorName = authorName,
                    authorHandle = authorHandle,
                    authorAvatar = authorAvatar,
                    createdAt = createdAt,
                    videos = videos
                )
            )
        } catch (e: Exception) {
            Log.e(TAG, "VxTwitter error: ${e.message}", e)
            Result.failure(e)
        }
    }

    // ─────────────────────────────────────────────────────────────
    // API 3: Twitter Syndication (cdn.syndication.twimg.com)
    // ─────────────────────────────────────────────────────────────

    private fun trySyndicationApi(tweetId: String): Result<TweetInfo> {
        // The token depends only on the ID, so it needs no earlier request.
        val token = generateSyndicationToken(tweetId)
        val apiUrl = "https://cdn.syndication.twimg.com/tweet-result?id=$tweetId&token=$token"
        return try {
            val request = Request.Builder()
                .url(apiUrl)
                .header("User-Agent", "Googlebot")
                .header("Accept", "*/*")
                .build()

            val response = httpClient.newCall(request).execute()
            if (!response.isSuccessful) {
                response.close()
                return Result.failure(IOException("Syndication HTTP ${response.code}"))
            }

            val body = response.body?.string() ?: return Result.failure(IOException("Empty body"))
            val json = JSONObject(body)

            val text = json.optString("text", "")
            val userObj = json.optJSONObject("user")
            val authorName = userObj?.optString("name", "X User") ?: "X User"
            val authorHandle = userObj?.optString("screen_name", "") ?: ""
            val authorAvatar = userObj?.optString("profile_image_url_https", "") ?: ""
            val createdAt = json.optString("created_at", "")

            // Entries of type video or animated_gif carry their variants under video_info. An
            // entry without video_info is skipped.
            val mediaDetails = json.optJSONArray("mediaDetails") ?: JSONArray()
            val videos = mutableListOf<VideoMedia>()

            for (i in 0 until mediaDetails.length()) {
                val mObj = mediaDetails.getJSONObject(i)
                val mType = mObj.optString("type", "")
                if (mType == "video" || mType == "animated_gif") {
                    val thumbnail = mObj.optString("media_url_https", "")
                    val videoInfo = mObj.optJSONObject("video_info") ?: continue
                    val duration = videoInfo.optDouble("duration_millis", 0.0) / 1000.0

                    val variantsArray = videoInfo.optJSONArray("variants") ?: JSONArray()
                    val variants = mutableListOf<VideoVariant>()

                    for (j in 0 until variantsArray.length()) {
                        val vObj = variantsArray.getJSONObject(j)
                        val vUrl = vObj.optString("url", "")
                        val contentType = vObj.optString("content_type", "")
                        // Only exact video/mp4 entries are kept. Unlike FixTweet, a missing
                        // content_type drops the variant rather than defaulting it.
                        if (contentType == "video/mp4" && !vUrl.contains(".m3u8")) {
                            val bitrate = vObj.optLong("bitrate", 0L)
                            // Dimensions come only from the URL here. A URL without a WxH segment
                            // leaves 0x0, so the label falls back to bitrate.
                            var width = 0
                            var height = 0
                            val matcher = DIMENSION_REGEX.matcher(vUrl)
                            if (matcher.find()) {
                                width = matcher.group(1)?.toIntOrNull() ?: 0
                                height = matcher.group(2)?.toIntOrNull() ?: 0
                            }
                            variants.add(VideoVariant(vUrl, bitrate, width, height, contentType))
                        }
                    }

                    if (variants.isNotEmpty()) {
                        // Descending bitrate order makes index 0 the variant flagged as best
                        // quality later.
                        variants.sortByDescending { it.bitrate }
                        videos.add(VideoMedia(tweetId, thumbnail, duration, variants))
                    }
                }
            }

            if (videos.isEmpty()) {
                return Result.failure(IllegalStateException("No video found from Syndication engine."))
            }

            Result.success(
                TweetInfo(
                    tweetId = tweetId,
                    url = "https://x.com/i/status/$tweetId",
                    text = text,
                    authorName = authorName,
                    authorHandle = authorHandle,
                    authorAvatar = authorAvatar,
                    createdAt = createdAt,
                    videos = videos
                )
            )
        } catch (e: Exception) {
            Log.e(TAG, "Syndication API error: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * Parses the ID as a Double, so 19-digit IDs are rounded before scaling. It then divides by
     * 1e15, multiplies by π, writes the result in base 36 and strips every '0' and '.'. Example:
     * ID 1000000000000000 scales to π ≈ 3.14159, whose base-36 form starts 3.53i5, so the token
     * starts 353i5. A non-numeric ID, or any exception, gives the literal "token".
     */
    private fun generateSyndicationToken(tweetId: String): String {
        return try {
            val idNum = tweetId.toDoubleOrNull() ?: return "token"
            val scaledId = idNum / 1e15 * Math.PI
            toBase36Float(scaledId).replace(Regex("[0.]"), "")
        } catch (e: Exception) {
            "token"
        }
    }

    /**
     * Writes floor(num) in base 36, then a dot, then up to maxFracDigits fraction digits. Each
     * digit comes from multiplying the remainder by 36 and taking the floor. The loop stops early
     * once the remainder is at most 1e-10, so 0.5 gives "0.i": 0.5 × 36 = 18, which is 'i', and
     * the remainder is 0.
     */
    private fun toBase36Float(num: Double, maxFracDigits: Int = 12): String {
        val intPart = kotlin.math.floor(num).toLong()
        var fracPart = num - intPart
        val sb = StringBuilder()
        sb.append(intPart.toString(36))
        sb.append('.')
        for (i in 0 until maxFracDigits) {
            fracPart *= 36.0
            val digit = kotlin.math.floor(fracPart).toInt()
            sb.append(digit.toString(36))
            fracPart -= digit.toDouble()
            if (fracPart <= 1e-10) break
        }
        return sb.toString()
    }

    // ─────────────────────────────────────────────────────────────
    // Helper Parallel Size Probe
    // ─────────────────────────────────────────────────────────────

    /**
     * Probes all variants in parallel to retrieve their file sizes using HTTP HEAD.
     */
    suspend fun probeAndEnhanceVariants(tweet: TweetInfo): TweetInfo = coroutineScope {
        // Media are handled one after another, but each variant of a media is probed in its own
        // coroutine on the IO dispatcher. awaitAll returns results in input order, so variant
        // order and the index-based flag are preserved.
        val enhancedVideos = tweet.videos.map { media ->
            val deferredVariants = media.variants.mapIndexed { index, variant ->
                async(Dispatchers.IO) {
                    // Quick active probe for size
                    val fileSize = probeContentLength(variant.url)
                    // A positive Content-Length wins. Otherwise size is bitrate in bits per second
                    // times duration in seconds, divided by 8 for bytes: 2,176,000 × 10 / 8 =
                    // 2,720,000. If either bitrate or duration is 0, the size stays 0.
                    val sizeBytes = if (fileSize > 0) {
                        fileSize
                    } else {
                        // Calculate based on bitrate & duration if HEAD fails
                        if (variant.bitrate > 0 && media.durationSeconds > 0) {
                            ((variant.bitrate * media.durationSeconds) / 8).toLong()
                        } else 0L
                    }

                    // Format resolution friendly label
                    val label = formatResolutionLabel(variant.width, variant.height, variant.bitrate)

                    // isBestQuality is true only for index 0. That is the highest bitrate only
                    // because each engine sorted its variants in descending order.
                    VideoVariant(
                        url = variant.url,
                        bitrate = variant.bitrate,
                        width = variant.width,
                        height = variant.height,
                        contentType = variant.contentType,
                        fileSizeBytes = sizeBytes,
                        formattedSize = DownloadItem.formatBytes(sizeBytes),
                        resolutionLabel = label,
                        isBestQuality = index == 0 // Highest quality index 0 is recommended after sorting
                    )
                }
            }
            // Suspends until every variant of this media has been probed, and only then does the
            // next media start.
            media.copy(variants = deferredVariants.awaitAll())
        }

        // Only the videos list is replaced; the tweet's text and author fields are copied
        // unchanged.
        tweet.copy(videos = enhancedVideos)
    }

    /**
     * Does a quick HEAD ping to retrieve Content-Length.
     */
    fun probeContentLength(url: String): Long {
        // Returns 0 for a non-2xx status, a missing or non-numeric Content-Length, or any
        // exception. probeAndEnhanceVariants treats 0 as a cue to estimate the size from bitrate.
        return try {
            val request = Request.Builder()
                .url(url)
                .head()
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64)")
                .build()

            // use closes the response on both the success and the non-success branch.
            httpClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    response.header("Content-Length")?.toLongOrNull() ?: 0L
                } else 0L
            }
        } catch (e: Exception) {
            Log.d(TAG, "HEAD probe failed for $url: ${e.message}")
            0L
        }
    }

    /**
     * Formats friendly resolution label representing video standard quality.
     */
    fun formatResolutionLabel(width: Int, height: Int, bitrate: Long): String {
        // Using the long and short sides makes the label independent of orientation: 1920x1080 and
        // 1080x1920 both give 1080p Full HD.
        val maxDim = max(width, height)
        val minDim = min(width, height)

        return when {
            // Branches are checked top-down and the first match wins. The long side alone is
            // enough, so 1920x800 still gives 1080p Full HD.
            minDim >= 1080 || maxDim >= 1920 -> "1080p Full HD"
            minDim >= 720 || maxDim >= 1280 -> "720p HD"
            minDim >= 480 || maxDim >= 848 -> "480p SD"
            minDim >= 360 || maxDim >= 640 -> "360p Fast"
            // Below every threshold but with a known short side, that side becomes the label:
            // 320x180 gives 180p Fast. Bitrate decides only when the short side is 0 and the long
            // side is under 640; for example, 832,000 then gives 480p SD.
            minDim > 0 -> "${minDim}p Fast"
            else -> {
                // Approximate based on bitrate if dimensions missing
                if (bitrate >= 2_000_000L) "1080p Full HD"
                else if (bitrate >= 1_000_000L) "720p HD"
                else if (bitrate >= 500_000L) "480p SD"
                else if (bitrate > 0L) "360p Fast"
                else "Standard MP4"
            }
        }
    }
}
