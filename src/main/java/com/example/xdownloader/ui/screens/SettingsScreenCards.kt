/*
 * Builds the three About cards from composable lambdas stored as properties of one object. Each
 * card is an item lambda that wraps a content lambda in a Card with the surface colour and 2dp
 * elevation. SettingsScreen passes the item lambdas to its lazy list. The header content in turn
 * nests appIconLambda and featureTagLambda inside Surfaces, so a change to any inner lambda shows
 * everywhere it is referenced. The lambdas read only the Material theme and fixed text, so they
 * hold no state and the same instances can be shared across compositions. Rows inside the guide
 * and features cards come from GuideStepItem and FeatureItem.
 */
package com.example.xdownloader.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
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
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.FolderSpecial
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Tune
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

// Shared, state-free composable content for the settings screen cards.
internal object SettingsScreenCards {
  /**
   * The glyph gets the 64dp circle minus 16dp padding on each side, so it draws at 32dp. It is
   * tinted onPrimary to contrast with the primary-coloured Surface that hosts it. The description
   * is null because the app title below carries the meaning.
   */
  internal val appIconLambda: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Speed,
        contentDescription = null,
        modifier = Modifier.padding(16.dp).fillMaxSize(),
        tint = MaterialTheme.colorScheme.onPrimary
    )
  }

  /**
   * The text colour is set to onSecondaryContainer to match the secondaryContainer capsule that
   * wraps it.
   */
  internal val featureTagLambda: @Composable () -> Unit = {
    Text(
        text = "Zero Ads · Lossless Quality · Custom Size · Saved to Gallery",
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
        color = MaterialTheme.colorScheme.onSecondaryContainer,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelSmall
    )
  }

  /**
   * The ColumnScope receiver lets this be passed as Card content. The inner Column adds the 20dp
   * padding and centres everything horizontally.
   */
  internal val headerCardContentLambda: @Composable ColumnScope.() -> Unit = {
    Column(
        modifier = Modifier.fillMaxWidth().padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
      // CircleShape gives a true circle only because size() makes width and height equal.
      Surface(
          modifier = Modifier.size(64.dp),
          shape = CircleShape,
          color = MaterialTheme.colorScheme.primary,
          content = appIconLambda
      )
      // 12dp separates the icon circle from the app title.
      Spacer(modifier = Modifier.height(12.dp))
      // The title is literal text rather than a string resource, unlike the tab labels and titles
      // in MainActivity.
      Text(
          text = "KodaDock X",
          style = MaterialTheme.typography.titleLarge,
          fontWeight = FontWeight.Bold
      )
      // This is literal text, so it has to be edited by hand whenever the shown version should
      // change.
      Text(
          text = "Version 1.0.0 (Ad-Free Edition)",
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          style = MaterialTheme.typography.bodySmall
      )
      // A smaller 8dp gap sets the tag capsule apart from the version line.
      Spacer(modifier = Modifier.height(8.dp))
      // With no size modifier the Surface wraps its content, so the capsule is only as wide as the
      // tag text plus 10dp on each side. The Column then centres it.
      Surface(
          shape = RoundedCornerShape(8.dp),
          color = MaterialTheme.colorScheme.secondaryContainer,
          content = featureTagLambda
      )
    }
  }

  /**
   * The LazyItemScope receiver means this is emitted as a lazy list item. fillMaxWidth then takes
   * the item's width.
   */
  internal val headerCardItemLambda: @Composable LazyItemScope.() -> Unit = {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
        content = headerCardContentLambda
    )
  }

  /**
   * The header Row, the 12dp gap and the three steps separated by 8dp all sit inside one padded
   * Column, so changing that padding moves the whole guide.
   */
  internal val guideCardContentLambda: @Composable ColumnScope.() -> Unit = {
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
      // Centring vertically keeps the 22dp icon level with the middle of the heading text.
      Row(verticalAlignment = Alignment.CenterVertically) {
        // The icon has no description because the heading beside it states the same thing.
        Icon(
            imageVector = Icons.Default.Share,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = MaterialTheme.colorScheme.primary
        )
        // 8dp here is slightly tighter than the 10dp left between a step's circle and its text.
        Spacer(modifier = Modifier.width(8.dp))
        // This is bold titleMedium, the same heading style the Key Features card uses.
        Text(
            text = "How to Download via X Share Sheet",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold
        )
      }
      // This is the same 12dp gap the features card leaves under its heading.
      Spacer(modifier = Modifier.height(12.dp))
      // The step number is passed as text, so it is shown as-is and never computed.
      GuideStepItem(
          step = "1",
          title = "Find video on X (Twitter)",
          description = "Browse to any video or GIF tweet in the official X app."
      )
      // Steps are 8dp apart. The last step has no spacer after it, so the Column's 16dp padding
      // gives the bottom space.
      Spacer(modifier = Modifier.height(8.dp))
      // This step describes choosing this app from the share sheet, which arrives as the
      // plain-text send that MainActivity handles.
      GuideStepItem(
          step = "2",
          title = "Tap 'Share' on the tweet",
          description = "Select 'KodaDock' from the system share sheet."
      )
      Spacer(modifier = Modifier.height(8.dp))
      // The long description wraps within the text column of the row, and the Top alignment keeps
      // the circle beside the first line.
      GuideStepItem(
          step = "3",
          title = "Auto-Parse & Save",
          description = "The app instantly detects available resolutions and exact file sizes. Tap any quality to save directly to your gallery!"
      )
    }
  }

  /**
   * This card uses the same surface colour and 2dp elevation as the other cards, but a 16dp corner
   * instead of the header card's 20dp.
   */
  internal val guideCardItemLambda: @Composable LazyItemScope.() -> Unit = {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
        content = guideCardContentLambda
    )
  }

  /**
   * The feature rows are spaced 10dp apart, slightly looser than the 8dp between guide steps.
   */
  internal val featuresCardContentLambda: @Composable ColumnScope.() -> Unit = {
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
      // This uses the same heading style as the guide card, so the two cards read alike.
      Text(
          text = "Key Features",
          style = MaterialTheme.typography.titleMedium,
          fontWeight = FontWeight.Bold
      )
      Spacer(modifier = Modifier.height(12.dp))
      // Every feature row gets its icon through FeatureItem, which sizes it to 22dp and tints it
      // primary.
      FeatureItem(
          icon = Icons.Default.Block,
          title = "100% Ad-Free",
          description = "No Google AdMob, popups, or interstitial ads. Pure, lightweight, and native."
      )
      Spacer(modifier = Modifier.height(10.dp))
      // Speed is also the glyph drawn in the header's app circle, so the two places share one
      // icon.
      FeatureItem(
          icon = Icons.Default.Speed,
          title = "Multi-Tier Fast CDN Engine",
          description = "FixTweet, VxTwitter, and official Twitter CDN backup engines prevent broken links."
      )
      Spacer(modifier = Modifier.height(10.dp))
      // The description speaks of sizes in MB, which is the unit formatBytes gives for files from
      // 1 MiB up to 1 GiB.
      FeatureItem(
          icon = Icons.Default.Tune,
          title = "Accurate File Size Selection",
          description = "HTTP HEAD probes inspect exact video sizes (MB), giving you full control over storage and data."
      )
      Spacer(modifier = Modifier.height(10.dp))
      // This is the last row and has no spacer after it, so the card's bottom edge is set by the
      // Column's 16dp padding.
      FeatureItem(
          icon = Icons.Default.FolderSpecial,
          title = "Auto-Sync to Gallery",
          description = "Built on Android MediaStore standards. Videos appear immediately in Photos & Google Photos."
      )
    }
  }

  /**
   * This wraps the features column the same way the guide card wraps its steps.
   */
  internal val featuresCardItemLambda: @Composable LazyItemScope.() -> Unit = {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
        content = featuresCardContentLambda
    )
  }
}
