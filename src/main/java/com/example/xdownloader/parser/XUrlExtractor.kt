/*
 * Pulls a tweet ID or a short link out of free text with regular expressions, trying a full status
 * link before falling back to a bare number.
 */
package com.example.xdownloader.parser

/**
 * Finds tweet IDs and t.co short links in pasted or shared text.
 */
object XUrlExtractor {

    // x.com / twitter.com status links, with or without scheme, www. or mobile., e.g.
    // https://x.com/user/status/123?s=20 or twitter.com/i/status/123
    private val STATUS_REGEX = Regex(
        "(?:https?://)?(?:www\\.|mobile\\.)?(?:x|twitter)\\.com/[A-Za-z0-9_]+/status(?:es)?/(\\d+)",
        RegexOption.IGNORE_CASE
    )

    /**
     * This is used with matches rather than find, so the whole trimmed text must be digits.
     */
    private val BARE_ID_REGEX = Regex("\\d+")

    /**
     * The word boundary before t keeps a t.co that sits inside a longer word from matching.
     */
    private val TCO_REGEX = Regex("(?:https?://)?\\bt\\.co/([A-Za-z0-9]+)", RegexOption.IGNORE_CASE)

    /**
     * The tweet ID of the first status link in the text, or the text itself when it is a bare
     * numeric ID; null otherwise.
     */
    fun extractTweetId(text: String): String? {
        // The first status link wins even when the text holds several.
        STATUS_REGEX.find(text)?.let { return it.groupValues[1] }
        val trimmed = text.trim()
        // Text such as a number followed by other words gives null, and so does empty or blank
        // text.
        return if (BARE_ID_REGEX.matches(trimmed)) trimmed else null
    }

    /**
     * The first t.co short link in the text as an https URL, or null.
     */
    fun extractTCoUrl(text: String): String? =
        TCO_REGEX.find(text)?.let { "https://t.co/${it.groupValues[1]}" }
}
