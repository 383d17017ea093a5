package com.example.xdownloader.ui.screens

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// LAMBDAS
internal val speedIconLambda: @Composable () -> Unit = {
    Icon(Icons.Default.Speed, null, modifier = Modifier.padding(8.dp).fillMaxSize(), tint = MaterialTheme.colorScheme.onPrimary)
}

/**
 * The receiver is ColumnScope because Card takes its content as ColumnScope.() -> Unit, so this
 * value is passed straight in as the Card's content.
 */
internal val cardContentLambda: @Composable ColumnScope.() -> Unit = {
    Column(
        modifier = Modifier.fillMaxWidth().padding(18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The 36dp circle holds speedIconLambda, whose 8dp padding leaves a 20dp icon (36 − 2
            // × 8). Change the two together to keep even margins. The icon's onPrimary tint pairs
            // with this primary fill.
            Surface(
                modifier = Modifier.size(36.dp),
                shape = CircleShape,
                color = MaterialTheme.colorScheme.primary,
                content = speedIconLambda
            )
            Spacer(modifier = Modifier.width(12.dp))
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The onPrimaryContainer text colour pairs with the primaryContainer fill set in
                // cardItemLambda. Change them together to keep contrast.
                Text(
                    text = "X Video Downloader",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.ExtraBold,
                    color = MaterialTheme.colorScheme.onPrimaryContainer
                )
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
 * The LazyItemScope receiver lets this value be passed directly as a lazy list item's content. The
 * 0.7 alpha lets the background show through the card.
 */
internal val cardItemLambda: @Composable LazyItemScope.() -> Unit = {
    val bestShape = RoundedCornerShape(20.dp)
    val bestColors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.7f))
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = bestShape,
        colors = bestColors,
        content = cardContentLambda
    )
}

/**
 * The RowScope receiver matches the Material 3 Button content slot, which lays its children out in
 * a Row.
 */
internal val pasteButtonTextLambda: @Composable RowScope.() -> Unit = {
    Text("Paste & Parse", fontSize = 12.sp, fontWeight = FontWeight.Bold)
}

internal val placeholderTextLambda: @Composable () -> Unit = {
    Text("Paste X / Twitter link to auto-parse...")
}

/**
 * A null content description marks the link icon as decorative. The clear and paste icons below
 * carry labels for screen readers.
 */
internal val linkIconLambda: @Composable () -> Unit = {
    Icon(Icons.Default.Link, null)
}

internal val clearIconLambda: @Composable () -> Unit = {
    Icon(Icons.Default.Clear, "Clear")
}

internal val pasteIconLambda: @Composable () -> Unit = {
    Icon(Icons.Default.ContentPaste, "Paste")
}

/**
 * There is no receiver here because Surface takes plain () -> Unit content, unlike Card.
 */
internal val tipsContentLambda: @Composable () -> Unit = {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text("\uD83D\uDCA1 Quick Tips", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            "When browsing in the X (Twitter) app, tap 'Share' on any video tweet and select 'KodaDock' to automatically open and download to your gallery!",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            lineHeight = 18.sp
        )
    }
}

internal val tipsItemLambda: @Composable LazyItemScope.() -> Unit = {
    val bestShape = RoundedCornerShape(14.dp)
    val bestSurfaceColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f)
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = bestShape,
        color = bestSurfaceColor,
        content = tipsContentLambda
    )
}
