/*
 * Draws the whole manager as one scrolling column from a state snapshot and three lists. It holds
 * no state of its own and sends every user action back through its callbacks. The header's refresh
 * button and the search field feed onRefresh and onQuery. Loading, error, status and download
 * lines appear only when their state values are set. Each app card's buttons follow its AppStatus,
 * while product and site cards are clickable as a whole. No filtering by the query happens here,
 * and the lists are drawn as given.
 */
package dev.cyvinex.manager.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.cyvinex.manager.ManagerUiState
import dev.cyvinex.manager.data.AppRow
import dev.cyvinex.manager.data.AppStatus
import dev.cyvinex.manager.data.DownloadProgress
import dev.cyvinex.manager.data.HostedSite
import dev.cyvinex.manager.data.UniverseProduct

@Composable
fun ManagerScreen(
    state: ManagerUiState,
    apps: List<AppRow>,
    universeProducts: List<UniverseProduct>,
    sites: List<HostedSite>,
    onQuery: (String) -> Unit,
    onRefresh: () -> Unit,
    onOpen: (String) -> Unit,
    onUninstall: (String) -> Unit,
    onInstall: (AppRow) -> Unit,
    onOpenProduct: (UniverseProduct) -> Unit,
    onOpenFreeLink: (String) -> Unit,
) {
    // verticalScroll comes before padding, so the 16dp padding scrolls with the content.
    // systemBarsPadding keeps the content clear of the status and navigation bars.
    Column(
        Modifier.fillMaxSize().background(ManagerColors.ink).systemBarsPadding()
            .verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "CyviNex Manager",
                Modifier.weight(1f),
                color = ManagerColors.mint,
                style = MaterialTheme.typography.headlineSmall,
            )
            // The button is disabled while a refresh runs, so repeated taps cannot start
            // overlapping refreshes from the screen.
            TextButton(onClick = onRefresh, enabled = !state.refreshing) {
                Text(if (state.refreshing) "Refreshing…" else "Refresh")
            }
        }
        OutlinedTextField(
            value = state.query,
            onValueChange = onQuery,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Search") },
            singleLine = true,
        )
        // showLoading and refreshing are separate flags. The tests expect a manual refresh to set
        // only refreshing, so the list stays up with no loading line.
        if (state.showLoading) Text("Loading apps…", color = ManagerColors.muted)
        // Error, status and progress can all show at once, in this order, each only when non-null.
        state.error?.let { Text(it, color = ManagerColors.red) }
        state.status?.let { Text(it, color = ManagerColors.muted) }
        state.progress?.let { DownloadLine(it) }
        apps.forEach { row ->
            Entry(row.remote.name, versionsText(row)) {
                Row {
                    // NOT_INSTALLED offers only Install. UPDATE_AVAILABLE offers Update, Open and
                    // Uninstall, and INSTALLED offers Open and Uninstall. Install and Update both
                    // call onInstall with the whole row.
                    when (row.status) {
                        AppStatus.NOT_INSTALLED -> Action("Install") { onInstall(row) }
                        AppStatus.UPDATE_AVAILABLE -> Action("Update") { onInstall(row) }
                        AppStatus.INSTALLED -> Unit
                    }
                    if (row.status != AppStatus.NOT_INSTALLED) {
                        Action("Open") { onOpen(row.remote.packageName) }
                        Action("Uninstall") { onUninstall(row.remote.packageName) }
                    }
                }
            }
        }
        // Product cards have no buttons, since the click goes to the card. An empty tagline hides
        // the subtitle through Entry.
        universeProducts.forEach { product ->
            Entry(product.name, product.tagline, Modifier.clickable { onOpenProduct(product) })
        }
        // A site card passes only its URL to the callback, while a product card passes the whole
        // product.
        sites.forEach { site ->
            Entry(site.hostname, site.summary, Modifier.clickable { onOpenFreeLink(site.url) })
        }
    }
}

/**
 * Installed 1.0 against manifest 2.0 gives "Update available: v1.0 → v2.0", and an app not
 * installed shows only the manifest's version.
 */
private fun versionsText(row: AppRow): String = when (row.status) {
    AppStatus.NOT_INSTALLED -> "Not installed · v${row.remote.versionName}"
    AppStatus.INSTALLED -> "Installed v${row.installedVersionName}"
    AppStatus.UPDATE_AVAILABLE ->
        "Update available: v${row.installedVersionName} → v${row.remote.versionName}"
}

/**
 * A percentage when the total is known, else the bytes so far.
 */
@Composable
private fun DownloadLine(progress: DownloadProgress) {
    val total = progress.totalBytes
    // Checking total > 0 prevents division by zero when the server reports an empty body. Such
    // downloads fall through to the raw byte count.
    if (total != null && total > 0L) {
        // Progress is given as a lambda, so the indicator reads it when drawing rather than when
        // composing.
        LinearProgressIndicator(
            progress = { progress.bytesRead.toFloat() / total },
            modifier = Modifier.fillMaxWidth(),
            color = ManagerColors.green,
        )
        // Integer division truncates, so 50 of 200 bytes gives 5000 / 200 = 25%, and 199 of 200
        // shows 99%.
        Text("${progress.bytesRead * 100 / total}%", color = ManagerColors.paper)
    } else {
        Text("${progress.bytesRead} bytes", color = ManagerColors.paper)
    }
}

@Composable
private fun Entry(
    title: String,
    subtitle: String,
    modifier: Modifier = Modifier,
    actions: @Composable () -> Unit = {},
) {
    // The caller's modifier comes first so a clickable covers the whole card, with fillMaxWidth
    // added after it.
    Card(
        modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = ManagerColors.card),
    ) {
        Column(Modifier.padding(12.dp)) {
            Text(title, color = ManagerColors.paper, style = MaterialTheme.typography.titleMedium)
            if (subtitle.isNotEmpty()) Text(subtitle, color = ManagerColors.accent)
            // actions defaults to an empty lambda, so product and site cards end after the
            // subtitle.
            actions()
        }
    }
}

@Composable
private fun Action(label: String, onClick: () -> Unit) {
    TextButton(onClick = onClick) { Text(label, color = ManagerColors.mint) }
}
