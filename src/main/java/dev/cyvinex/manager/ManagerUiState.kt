/*
 * Holds one immutable snapshot of UI state: loading and refresh flags, the app, site and product
 * lists, the search query, and optional error, status and download progress.
 */
package dev.cyvinex.manager

import dev.cyvinex.manager.data.AppRow
import dev.cyvinex.manager.data.DownloadProgress
import dev.cyvinex.manager.data.HostedSite
import dev.cyvinex.manager.data.UniverseProduct

/**
 * Every field has a default, so a bare constructor gives an idle, empty state.
 */
data class ManagerUiState(
    val showLoading: Boolean = false,
    val refreshing: Boolean = false,
    val apps: List<AppRow> = emptyList(),
    val sites: List<HostedSite> = emptyList(),
    val universeProducts: List<UniverseProduct> = emptyList(),
    val query: String = "",
    val error: String? = null,
    val status: String? = null,
    val progress: DownloadProgress? = null,
)
