/*
 * Renders the Download tab as one LazyColumn whose rows come from the StateFlows of
 * XDownloaderViewModel. Top-level composable lambdas supply the fixed pieces: the header card, the
 * tips, icons and labels. HomeScreen only reads state and sends user actions back. Typing, the IME
 * Go key, clipboard paste (through fillAndParse), the clipboard chip and taps on variants each
 * call into the view model. The view model's flows then decide which optional rows appear.
 */
package com.example.xdownloader.ui.screens

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.xdownloader.ui.viewmodel.XDownloaderViewModel

// LAMBDAS
internal val speedIconLambda: @Composable () -> Unit = {
    Icon(Icons.Default.Speed, null, modifier = Modifier.padding(8.dp).fillMaxSize(), tint = MaterialTheme.colorScheme.onPrimary)
}

/**
 * The ColumnScope receiver matches Card's content parameter, so headerCardItemLambda can pass this
 * val directly. Because it is a top-level val, the lambda is created once and the same instance is
 * reused on every recomposition.
 */
internal val headerCardContentLambda: @Composable ColumnScope.() -> Unit = {
    Column(
        modifier = Modifier.fillMaxWidth().padding(18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Centring vertically lines the 36dp icon circle up with the middle of the two-line title
        // block beside it.
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The primary fill of this circle pairs with the onPrimary tint set inside
            // speedIconLambda.
            Surface(
                modifier = Modifier.size(36.dp),
                shape = CircleShape,
                color = MaterialTheme.colorScheme.primary,
                content = speedIconLambda
            )
            // The 12dp spacer is the only gap between the icon circle and the title block.
            Spacer(modifier = Modifier.width(12.dp))
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The onPrimaryContainer text colour pairs with the primaryContainer fill set in
                // headerCardItemLambda. Change them together to keep contrast.
                Text(
                    text = "X Video Downloader",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.ExtraBold,
                    color = MaterialTheme.colorScheme.onPrimaryContainer
                )
                // At 0.8 alpha the subtitle reads as secondary to the title while keeping the same
                // colour pairing.
                Text(
                    text = "100% Ad-Free · Multi-Resolution & File Sizes",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.8f)
                )
            }
        }
    }
}

/**
 * The LazyItemScope receiver lets HomeScreen hand this val straight to item(content = ...). The
 * container is drawn at 0.7 alpha, so the colour underneath shows through slightly.
 */
internal val headerCardItemLambda: @Composable LazyItemScope.() -> Unit = {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.7f)),
        content = headerCardContentLambda
    )
}

/**
 * The RowScope receiver matches Button's content slot; this val serves as the paste button's
 * label.
 */
internal val pasteButtonTextLambda: @Composable RowScope.() -> Unit = {
    Text("Paste & Parse", fontSize = 12.sp, fontWeight = FontWeight.Bold)
}

/**
 * Placeholder text is shown only while the field is empty.
 */
internal val placeholderTextLambda: @Composable () -> Unit = {
    Text("Paste X / Twitter link to auto-parse...")
}

/**
 * The link icon passes a null content description, so accessibility services treat it as
 * decorative.
 */
internal val linkIconLambda: @Composable () -> Unit = {
    Icon(Icons.Default.Link, null)
}

/**
 * Unlike the link icon, the Clear and Paste icons carry content descriptions because they sit
 * inside clickable IconButtons.
 */
internal val clearIconLambda: @Composable () -> Unit = {
    Icon(Icons.Default.Clear, "Clear")
}

internal val pasteIconLambda: @Composable () -> Unit = {
    Icon(Icons.Default.ContentPaste, "Paste")
}

/**
 * Tips body: a bold heading, a 4dp gap, then the explanatory text.
 */
internal val tipsContentLambda: @Composable () -> Unit = {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text("\uD83D\uDCA1 Quick Tips", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
        Spacer(modifier = Modifier.height(4.dp))
        // With a fixed 18sp line height, the wrapped tip keeps even spacing over several lines.
        Text(
            "When browsing in the X (Twitter) app, tap 'Share' on any video tweet and select 'KodaDock' to automatically open and download to your gallery!",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            lineHeight = 18.sp
        )
    }
}

/**
 * The tips surface uses surfaceVariant at 0.4 alpha. This makes the tips look lighter than the
 * header card.
 */
internal val tipsItemLambda: @Composable LazyItemScope.() -> Unit = {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f),
        content = tipsContentLambda
    )
}

/**
 * Puts pasted or shared text into the field and parses it. onUrlInputChanged already auto-parses a
 * new tweet ID; anything else (a t.co link, the same ID again) goes through the manual parse.
 */
fun XDownloaderViewModel.fillAndParse(text: String) {
    // This updates the input flow first, so that any parse started next works on the new text.
    onUrlInputChanged(text)
    // The isParsing check runs right after onUrlInputChanged returns. It therefore skips the
    // manual parse only if onUrlInputChanged has already set the flag by then.
    if (!isParsing.value) parseCurrentUrl()
}

/**
 * The Download tab: header, link field, clipboard suggestion, parse state, the parsed tweet's
 * variants (a tap downloads one) and the tips.
 */
@Composable
fun HomeScreen(viewModel: XDownloaderViewModel, modifier: Modifier = Modifier) {
    // Each collectAsState call subscribes this composable to one flow, so a change in any of them
    // rebuilds the list below. Called without an initial value, they read the current StateFlow
    // value.
    val urlInput by viewModel.urlInput.collectAsState()
    val isParsing by viewModel.isParsing.collectAsState()
    val parseError by viewModel.parseError.collectAsState()
    val parsedTweet by viewModel.parsedTweet.collectAsState()
    val clipboardUrl by viewModel.clipboardUrl.collectAsState()
    val context = LocalContext.current
    // If the clipboard has no clip, or its first item has no text, nothing happens. The trailing
    // Unit makes the lambda's type () -> Unit rather than () -> Unit?. That lets both the
    // IconButton and the Button accept it as onClick.
    val pasteAndParse = {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.primaryClip?.getItemAt(0)?.text?.toString()?.let { viewModel.fillAndParse(it) }
        Unit
    }

    // Rows appear in a fixed order: header, field, paste button, optional chip, progress, error
    // and tweet rows, then the tips always last.
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item(content = headerCardItemLambda)
        item {
            // The field is controlled: it shows urlInput, and every keystroke goes to
            // onUrlInputChanged. Pressing Go calls parseCurrentUrl directly, without the isParsing
            // guard in fillAndParse.
            OutlinedTextField(
                value = urlInput,
                onValueChange = viewModel::onUrlInputChanged,
                modifier = Modifier.fillMaxWidth(),
                placeholder = placeholderTextLambda,
                leadingIcon = linkIconLambda,
                trailingIcon = {
                    if (urlInput.isNotEmpty()) {
                        // When the field has text, the trailing icon clears it. Once the field is
                        // empty again, the icon switches to paste.
                        IconButton(onClick = viewModel::clearInput, content = clearIconLambda)
                    } else {
                        // The paste icon appears only on an empty field and runs the same
                        // pasteAndParse as the button below.
                        IconButton(onClick = pasteAndParse, content = pasteIconLambda)
                    }
                },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
                keyboardActions = KeyboardActions(onGo = { viewModel.parseCurrentUrl() })
            )
        }
        item {
            // This button is always visible. Pasting here replaces any typed text, because
            // fillAndParse goes through onUrlInputChanged.
            Button(onClick = pasteAndParse, content = pasteButtonTextLambda)
        }
        // The chip row exists only while clipboardUrl is non-null. Tapping the chip body calls
        // useClipboardUrl, while the close icon has its own click handler that dismisses the chip.
        clipboardUrl?.let { url ->
            item {
                // With maxLines = 1, a long clipboard URL is cut to one line in the label.
                AssistChip(
                    onClick = viewModel::useClipboardUrl,
                    label = { Text("Link in clipboard: $url", maxLines = 1) },
                    trailingIcon = {
                        Icon(Icons.Default.Close, "Dismiss", Modifier.clickable(onClick = viewModel::dismissClipboardChip))
                    }
                )
            }
        }
        // The progress, error and tweet rows are checked independently, so several can show at
        // once if the view model sets them together.
        if (isParsing) {
            item { LinearProgressIndicator(modifier = Modifier.fillMaxWidth()) }
        }
        parseError?.let { error ->
            item { Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium) }
        }
        // The author block comes first, then a heading and variant cards for each video.
        parsedTweet?.let { tweet ->
            item {
                Column {
                    Text(tweet.authorName, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    Text("@${tweet.authorHandle}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(tweet.text, style = MaterialTheme.typography.bodyMedium)
                }
            }
            // The heading number is the index plus one, so the video at index 0 is labelled "Video
            // 1". A tweet with two videos of three variants each adds eight rows.
            tweet.videos.forEachIndexed { index, media ->
                item {
                    Text("Video ${index + 1}", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                }
                media.variants.forEach { variant ->
                    item {
                        // Tapping anywhere on the card starts a download of this variant, passing
                        // the whole tweet along with it.
                        Card(
                            modifier = Modifier.fillMaxWidth().clickable { viewModel.startDownload(tweet, variant) },
                            shape = RoundedCornerShape(14.dp)
                        ) {
                            Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                                // The weight of 1f gives the label all the leftover width. This
                                // pushes the badge and the download icon to the right edge.
                                Text(variant.displayLabel, modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                                // The badge and its 8dp spacer appear only for variants flagged
                                // isBestQuality. Other cards go straight from the label to the
                                // icon.
                                if (variant.isBestQuality) {
                                    Text("Recommended", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
                                    Spacer(modifier = Modifier.width(8.dp))
                                }
                                Icon(Icons.Default.Download, "Download")
                            }
                        }
                    }
                }
            }
        }
        // The tips row is added after all tweet rows, so it always ends the list.
        item(content = tipsItemLambda)
    }
}
