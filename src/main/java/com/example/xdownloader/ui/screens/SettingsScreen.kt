/*
 * Lays out the About tab as a lazy list of three cards, whose content is held in
 * SettingsScreenCards. It also supplies the two row styles those cards repeat. GuideStepItem and
 * FeatureItem each put a small leading mark beside a title and description, and both use ItemText
 * for the text so the two kinds of row style it alike. Nothing here reads state; every value comes
 * from parameters or the Material theme.
 */
package com.example.xdownloader.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The About screen: the header, the share-sheet guide and the key features cards.
 */
@Composable
fun SettingsScreen(modifier: Modifier = Modifier) {
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Passing the stored lambdas hands the same function objects to the list on every
        // recomposition instead of building new ones each time.
        item(content = SettingsScreenCards.headerCardItemLambda)
        item(content = SettingsScreenCards.guideCardItemLambda)
        item(content = SettingsScreenCards.featuresCardItemLambda)
    }
}

/**
 * One numbered step of the share-sheet guide: the number in a small primary circle, then its
 * title and description.
 */
@Composable
internal fun GuideStepItem(step: String, title: String, description: String) {
    // Top alignment keeps the circle level with the title when the description wraps onto more
    // lines.
    Row(verticalAlignment = Alignment.Top) {
        Surface(
            modifier = Modifier.size(24.dp),
            shape = CircleShape,
            color = MaterialTheme.colorScheme.primary
        ) {
            // The Box fills the 24dp circle and centres the step text inside it.
            Box(contentAlignment = Alignment.Center) {
                Text(
                    text = step,
                    color = MaterialTheme.colorScheme.onPrimary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelMedium
                )
            }
        }
        // This 10dp gap is the same one FeatureItem leaves between its icon and text.
        Spacer(modifier = Modifier.width(10.dp))
        ItemText(title, description)
    }
}

/**
 * One key feature: a primary-tinted icon beside its title and description.
 */
@Composable
internal fun FeatureItem(icon: ImageVector, title: String, description: String) {
    Row(verticalAlignment = Alignment.Top) {
        // A null description makes accessibility services skip the icon, leaving the title to
        // speak for the row.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = MaterialTheme.colorScheme.primary
        )
        Spacer(modifier = Modifier.width(10.dp))
        ItemText(title, description)
    }
}

/**
 * Puts the title above the description, which uses the muted onSurfaceVariant colour. Changing
 * this restyles both guide steps and feature rows.
 */
@Composable
private fun ItemText(title: String, description: String) {
    Column {
        Text(text = title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
        Text(
            text = description,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
