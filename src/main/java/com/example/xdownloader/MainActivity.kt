/*
 * Hosts the app's three-tab Compose UI over one activity-scoped XDownloaderViewModel, which owns
 * the selected tab and every piece of state the screens read. Text shared as plain text is routed
 * to the Download tab and handed to fillAndParse. This happens both when a share launches the
 * activity and when one arrives while it is already running. Each time the activity resumes, the
 * view model is given the clipboard manager to inspect. The top bar title, the navigation bar and
 * the body all derive from the view model's selectedTab, so changing the tab from anywhere redraws
 * all three together.
 */
package com.example.xdownloader

import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.example.xdownloader.ui.screens.HistoryScreen
import com.example.xdownloader.ui.screens.HomeScreen
import com.example.xdownloader.ui.screens.SettingsScreen
import com.example.xdownloader.ui.screens.fillAndParse
import com.example.xdownloader.ui.viewmodel.XDownloaderViewModel

class MainActivity : ComponentActivity() {

    /**
     * viewModels() ties the view model to this activity, so it survives configuration changes and
     * every screen below receives the same instance.
     */
    private val viewModel: XDownloaderViewModel by viewModels()

    // Tab label, screen title and icon, in the order of selectedTab
    private val tabs = listOf(
        Triple(R.string.nav_download, R.string.title_home, Icons.Default.Download),
        Triple(R.string.nav_history, R.string.title_history, Icons.Default.History),
        Triple(R.string.nav_about, R.string.title_about, Icons.Default.Info)
    )

    @OptIn(ExperimentalMaterial3Api::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent, so a share that launched the activity has already set the tab
        // and link state before the first composition reads them.
        handleShare(intent)
        setContent {
            MaterialTheme {
                // This is an index into tabs and must stay within 0 to 2, because the title lookup
                // indexes the list directly.
                val selectedTab by viewModel.selectedTab.collectAsState()
                Scaffold(
                    topBar = { TopAppBar(title = { Text(stringResource(tabs[selectedTab].second)) }) },
                    bottomBar = {
                        NavigationBar {
                            // The destructuring skips the title, since a bar item needs only its
                            // label and icon.
                            tabs.forEachIndexed { index, (label, _, icon) ->
                                NavigationBarItem(
                                    selected = selectedTab == index,
                                    onClick = { viewModel.setSelectedTab(index) },
                                    icon = { Icon(icon, null) },
                                    label = { Text(stringResource(label)) }
                                )
                            }
                        }
                    }
                ) { padding ->
                    val modifier = Modifier.padding(padding)
                    // Any index other than 0 or 1 falls through to the About screen, so this
                    // branch and the tabs list must keep the same order.
                    when (selectedTab) {
                        0 -> HomeScreen(viewModel, modifier)
                        1 -> HistoryScreen(viewModel, modifier)
                        else -> SettingsScreen(modifier)
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleShare(intent)
    }

    override fun onResume() {
        super.onResume()
        // This runs on every return to the foreground, so text copied in another app is seen
        // without restarting the activity.
        viewModel.checkClipboard(getSystemService(ClipboardManager::class.java))
    }

    /**
     * Text shared from another app (the X app's Share) goes into the link field and is parsed.
     */
    private fun handleShare(intent: Intent?) {
        // A null intent fails the action check through the safe call. Only the exact type
        // text/plain is accepted.
        if (intent?.action != Intent.ACTION_SEND || intent.type != "text/plain") return
        // A send that carries no text returns here, before the tab changes.
        val text = intent.getStringExtra(Intent.EXTRA_TEXT) ?: return
        // The tab is switched first so the parsed result appears on the Download screen, whichever
        // tab was open.
        viewModel.setSelectedTab(0)
        viewModel.fillAndParse(text)
    }
}
