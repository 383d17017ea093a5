package com.example.xdownloader.ui.viewmodel

import android.app.Application
import android.content.ClipDescription
import android.content.ClipboardManager
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.xdownloader.downloader.XDownloaderManager
import com.example.xdownloader.model.DownloadItem
import com.example.xdownloader.model.TweetInfo
import com.example.xdownloader.model.VideoVariant
import com.example.xdownloader.parser.XUrlExtractor
import com.example.xdownloader.parser.XVideoParser
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class XDownloaderViewModel(application: Application) : AndroidViewModel(application) {
    
    private val downloaderManager = XDownloaderManager.getInstance(application)
    
    // Input state
    private val _urlInput = MutableStateFlow("")
    val urlInput: StateFlow<String> = _urlInput.asStateFlow()
    
    // Parsing status
    private val _isParsing = MutableStateFlow(false)
    val isParsing: StateFlow<Boolean> = _isParsing.asStateFlow()
    
    // Error state
    private val _parseError = MutableStateFlow<String?>(null)
    val parseError: StateFlow<String?> = _parseError.asStateFlow()
    
    // Current tweet parsed
    private val _parsedTweet = MutableStateFlow<TweetInfo?>(null)
    val parsedTweet: StateFlow<TweetInfo?> = _parsedTweet.asStateFlow()
    
    // Clipboard suggestion
    private val _clipboardUrl = MutableStateFlow<String?>(null)
    val clipboardUrl: StateFlow<String?> = _clipboardUrl.asStateFlow()
    
    // Selected Tab
    private val _selectedTab = MutableStateFlow(0)
    val selectedTab: StateFlow<Int> = _selectedTab.asStateFlow()
    
    // Active Download items flow
    val downloads: StateFlow<List<DownloadItem>> = downloaderManager.downloads
    
    // Last parsed tweet ID (to avoid re-parsing the same tweet while typing)
    private var lastParsedTweetId: String? = null

    // The running parse; a newer parse or a clear cancels it so its result can't land late
    private var parseJob: Job? = null

    /**
     * Called as user types text
     */
    fun onUrlInputChanged(newText: String) {
        _urlInput.value = newText
        // Any edit clears the previous error message.
        if (_parseError.value != null) {
            _parseError.value = null
        }
        
        // Auto-parse as soon as a URL or ID is discovered
        val extractedId = XUrlExtractor.extractTweetId(newText)
        // Skips parsing when the ID matches the last one, so typing after a valid link doesn't
        // refetch.
        if (extractedId != null && extractedId != lastParsedTweetId) {
            parseUrl(newText)
        }
    }

    /**
     * Resets the search fields
     */
    fun clearInput() {
        _urlInput.value = ""
        _parseError.value = null
        _parsedTweet.value = null
        parseJob?.cancel()
        _isParsing.value = false
        // Reset so the same ID auto-parses again after clearing.
        lastParsedTweetId = null
    }

    /**
     * Updates active tab index
     */
    fun setSelectedTab(tab: Int) {
        _selectedTab.value = tab
    }

    /**
     * Hides the clipboard link suggestion chip
     */
    fun dismissClipboardChip() {
        _clipboardUrl.value = null
    }

    /**
     * Check system clipboard for a valid tweet URL or tweet ID
     */
    fun checkClipboard(clipboardManager: ClipboardManager?) {
        try {
            if (clipboardManager == null || !clipboardManager.hasPrimaryClip()) return
            val clipDescription = clipboardManager.primaryClipDescription ?: return
            val hasText = clipDescription.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) ||
                    clipDescription.hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML)
            if (!hasText) return
            // Only the first clip item is read; missing text becomes an empty string.
            val clipItem = clipboardManager.primaryClip?.getItemAt(0) ?: return
            val clipText = clipItem.text?.toString() ?: ""
            
            // Check if it's a twitter/x URL or simply a numeric tweet ID
            val extractedId = XUrlExtractor.extractTweetId(clipText)
            // No suggestion when the clip already matches the input.
            if (extractedId != null && clipText != _urlInput.value) {
                _clipboardUrl.value = clipText
            }
        } catch (e: Exception) {
            // Any clipboard failure is logged and leaves the suggestion unchanged.
            Log.d("XDownloaderVM", "Clipboard check skipped: ${e.message}")
        }
    }

    /**
     * User taps the clipboard link suggestion chip
     */
    fun useClipboardUrl() {
        val value = _clipboardUrl.value ?: return
        _urlInput.value = value
        // Hide the chip before parsing so it isn't offered again.
        _clipboardUrl.value = null
        parseUrl(value)
    }

    /**
     * Manual Analyze click handler
     */
    fun parseCurrentUrl() {
        // Only the manual path trims; auto-parse passes raw text.
        val query = _urlInput.value.trim()
        if (query.isNotEmpty()) {
            parseUrl(query)
        }
    }

    /**
     * Parses the tweet and populates the parsed state or the error state.
     */
    fun parseUrl(input: String) {
        val extractedId = XUrlExtractor.extractTweetId(input)
        if (extractedId == null && XUrlExtractor.extractTCoUrl(input) == null) {
            _parseError.value = "Please enter a valid X (Twitter) tweet link or tweet ID"
            return
        }
        // Set before the request, so a failed ID is not auto-retried while typing; Analyze still
        // retries it.
        lastParsedTweetId = extractedId
        
        parseJob?.cancel()
        parseJob = viewModelScope.launch {
            _isParsing.value = true
            _parseError.value = null
            // Drop the old tweet so no stale result shows while parsing.
            _parsedTweet.value = null
            
            // Receives the full input, not the extracted ID.
            val parseResult: Result<TweetInfo> = XVideoParser.parseTweet(input)
            
            parseResult
                .onSuccess { tweet ->
                    _parsedTweet.value = tweet
                    _isParsing.value = false
                }
                .onFailure { error ->
                    _parseError.value = error.message ?: "Failed to parse. Please check your network connection or verify the tweet contains a public video."
                    _isParsing.value = false
                }
        }
    }

    fun startDownload(tweet: TweetInfo, variant: VideoVariant) {
        downloaderManager.enqueueDownload(tweet, variant)
    }

    fun deleteDownload(item: DownloadItem) {
        downloaderManager.deleteDownload(item)
    }

    fun clearAllHistory() {
        downloaderManager.clearAllHistory()
    }

    fun playVideo(item: DownloadItem) {
        downloaderManager.playVideo(item)
    }

    fun shareVideo(item: DownloadItem) {
        downloaderManager.shareVideo(item)
    }
}
