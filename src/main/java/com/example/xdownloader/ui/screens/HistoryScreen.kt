/*
 * Renders the download history as a lazy list of cards read from the view model's downloads flow,
 * recomposing whenever that list changes. A header row always comes first: a placeholder message
 * when there is nothing, otherwise a button that clears every entry. Each card shows the title,
 * author, resolution and status, then progress while running, the byte counts, and an error when
 * the download failed. Every button calls back into the view model, which owns all changes, so the
 * screen itself keeps no state.
 */
package com.example.xdownloader.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.xdownloader.model.DownloadItem
import com.example.xdownloader.model.DownloadStatus
import com.example.xdownloader.ui.viewmodel.XDownloaderViewModel

/**
 * The History tab: every download, newest first, with play and share once completed.
 */
@Composable
fun HistoryScreen(viewModel: XDownloaderViewModel, modifier: Modifier = Modifier) {
    val downloads by viewModel.downloads.collectAsState()

    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The header is its own item ahead of the entries, so an empty history still shows one
        // row.
        if (downloads.isEmpty()) {
            item { Text("No downloads yet", color = MaterialTheme.colorScheme.onSurfaceVariant) }
        } else {
            item {
                TextButton(onClick = viewModel::clearAllHistory) { Text("Clear all") }
            }
        }
        // Keying by id keeps each card's position and state when entries are added or removed. Ids
        // must be unique, because the lazy list rejects duplicate keys.
        items(downloads, key = { it.id }) { item ->
            Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp)) {
                Column(modifier = Modifier.padding(14.dp)) {
                    Text(item.title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                    // Status prints as its enum name, so a finished entry ends in COMPLETED; the
                    // tests match this exact line.
                    Text(
                        "${item.authorName} · ${item.resolutionLabel} · ${item.status}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                    if (item.status == DownloadStatus.DOWNLOADING) {
                        // progress is a fraction from 0 to 1 and is drawn only while the entry is
                        // downloading.
                        LinearProgressIndicator(progress = { item.progress }, modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp))
                    }
                    // formatBytes returns an empty string for 0 or less, so an entry whose sizes
                    // are unknown shows only the slash.
                    Text(
                        "${DownloadItem.formatBytes(item.downloadedBytes)} / ${DownloadItem.formatBytes(item.totalBytes)}",
                        style = MaterialTheme.typography.bodySmall
                    )
                    if (item.status == DownloadStatus.FAILED) {
                        // A null message shows as an empty line rather than the text null.
                        Text(item.errorMessage.orEmpty(), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    }
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                        // Play and share appear only once the entry is completed.
                        if (item.status == DownloadStatus.COMPLETED) {
                            IconButton(onClick = { viewModel.playVideo(item) }) { Icon(Icons.Default.PlayArrow, "Play") }
                            IconButton(onClick = { viewModel.shareVideo(item) }) { Icon(Icons.Default.Share, "Share") }
                        }
                        // Delete is offered in every status, including a download that is still
                        // running.
                        IconButton(onClick = { viewModel.deleteDownload(item) }) { Icon(Icons.Default.Delete, "Delete") }
                    }
                }
            }
        }
    }
}
