/*
 * Drives a screen that lists remote apps, hosted sites and universe products, all held in one
 * StateFlow. refresh fetches a manifest, then an optional universe list, and merges the remote
 * apps with local package state into rows. The UI reads state and calls the filtered functions,
 * which match the current query against the latest snapshot. installOrUpdate downloads an APK with
 * throttled progress, checks its SHA-256 against the manifest and hands it to the system
 * installer. The UI sets installActivity for the settings screen and the install dialog, and the
 * cached remotes let resume recompute rows without a network call.
 */
package dev.cyvinex.manager

import android.app.Activity
import android.app.Application
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.cyvinex.manager.data.ApkInstaller
import dev.cyvinex.manager.data.AppRow
import dev.cyvinex.manager.data.DownloadProgress
import dev.cyvinex.manager.data.HostedSite
import dev.cyvinex.manager.data.ManifestRepository
import dev.cyvinex.manager.data.PackageHelper
import dev.cyvinex.manager.data.RemoteApp
import dev.cyvinex.manager.data.UniverseProduct
import dev.cyvinex.manager.data.UniverseRepository
import dev.cyvinex.manager.data.UpdateNotifier
import dev.cyvinex.manager.data.UpdatePreferences
import dev.cyvinex.manager.data.resolveAppRows
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class ManagerViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Passed to the unknown-sources settings call and to the installer; if the UI never sets it,
     * both calls receive null.
     */
    var installActivity: Activity? = null

    private val packages = PackageHelper(app)

    internal val installer = ApkInstaller(app)
    private val repo = ManifestRepository("https://resume.manager.example/downloads/apps-manifest.json")

    private val _state = MutableStateFlow(ManagerUiState())
    val state: StateFlow<ManagerUiState> = _state.asStateFlow()

    /** Download progress callbacks post their state updates to the main looper. */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Holds the apps from the last successful manifest; it stays empty until then, and
     * onResumeRefreshInstalled relies on that to know nothing has loaded.
     */
    private var remotes: List<RemoteApp> = emptyList()
    private var hostedSites: List<HostedSite> = emptyList()

    init {
        // Loading starts as soon as the view model is created, with no call needed from the UI.
        refresh()
    }

    fun setQuery(q: String) = _state.update { it.copy(query = q) }

    fun refresh() {
        // Each call launches a new coroutine in viewModelScope; overlapping refreshes are not
        // merged, and the last one to finish writes state last.
        viewModelScope.launch {
            // The full-screen loader shows only while no rows exist yet, so later refreshes keep
            // the list visible and only set refreshing; earlier error and status are cleared.
            _state.update {
                it.copy(
                    showLoading = it.apps.isEmpty(),
                    refreshing = true,
                    error = null,
                    status = null,
                )
            }
            try {
                val manifest = repo.fetch()
                remotes = manifest.apps
                hostedSites = manifest.sites
                val universeUrl = manifest.universeManifestUrl
                    ?: "https://manager.example/api/universe/manifest.json"
                // A universe failure becomes an empty list so apps and sites still load; only a
                // manifest failure reaches the outer catch.
                val universeProducts = try {
                    withContext(Dispatchers.IO) { UniverseRepository(universeUrl).fetch().products }
                } catch (e: Exception) {
                    emptyList()
                }
                recomputeLocal()
                _state.update {
                    it.copy(
                        showLoading = false,
                        refreshing = false,
                        status = "Updated ${remotes.size} apps · ${universeProducts.size} universe · ${hostedSites.size} sites",
                        sites = hostedSites,
                        universeProducts = universeProducts,
                    )
                }
            } catch (e: Exception) {
                // On manifest failure, apps, sites and universe products keep their previous
                // values; only the flags and the error message change.
                _state.update {
                    it.copy(
                        showLoading = false,
                        refreshing = false,
                        error = e.message ?: "Failed to load manifest",
                    )
                }
            }
        }
    }

    fun onResumeRefreshInstalled() {
        // Returns early before the first manifest loads, so a resume at that point neither
        // publishes an empty row list nor calls the notifier.
        if (remotes.isEmpty()) return
        recomputeLocal()
    }

    private fun recomputeLocal() {
        // Every recompute, including each resume, rebuilds rows from cached remotes and current
        // package state, then passes them to UpdateNotifier with freshly built preferences.
        val rows = resolveAppRows(remotes, packages)
        _state.update { it.copy(apps = rows) }
        UpdateNotifier.notifyIfNeeded(getApplication(), rows, UpdatePreferences(getApplication()))
    }

    fun open(packageName: String) {
        // The error is set only when openApp returns false.
        if (!packages.openApp(packageName)) {
            _state.update { it.copy(error = "Cannot open $packageName") }
        }
    }

    fun uninstall(packageName: String) {
        // The result is not checked here; installed state changes reach the rows on the next
        // resume recompute.
        packages.uninstallApp(packageName)
    }

    fun installOrUpdate(row: AppRow) {
        viewModelScope.launch {
            // Without install permission the user is sent to settings and no download starts; they
            // must tap install again after granting it.
            if (!packages.canRequestPackageInstalls()) {
                _state.update {
                    it.copy(error = "Allow install from this app in Settings, then try again.")
                }
                packages.openUnknownSourcesSettings(installActivity)
                return@launch
            }
            val remote = row.remote
            _state.update {
                it.copy(
                    error = null,
                    status = "Downloading ${remote.name}…",
                    progress = DownloadProgress(remote.packageName, 0L, null),
                )
            }
            try {
                // These locals are captured by the progress lambda and record the last published
                // byte count and time.
                var lastUiUpdateAt = 0L
                var lastUiBytes = 0L
                val apk = installer.download(
                    url = remote.apkUrl,
                    fileName = "${remote.id}-${remote.versionCode}.apk",
                ) { read, total ->
                    val now = SystemClock.elapsedRealtime()
                    // An update is skipped only if both less than 200 ms and less than 262,144
                    // bytes have passed since the last publish. For example, after a publish at
                    // 100,000 bytes, a callback 150 ms later at 300,000 bytes is skipped, but one
                    // at 400,000 bytes is published. The first callback with read 0 and one where
                    // read reaches total are never skipped.
                    val throttled = read > 0L &&
                        (total == null || read < total) &&
                        now - lastUiUpdateAt < 200L &&
                        read - lastUiBytes < 256 * 1024
                    if (!throttled) {
                        lastUiUpdateAt = now
                        lastUiBytes = read
                        val progress = DownloadProgress(
                            packageName = remote.packageName,
                            bytesRead = read,
                            totalBytes = total,
                        )
                        mainHandler.post {
                            _state.update { it.copy(progress = progress) }
                        }
                    }
                }
                // A null or blank hash fails this check, and the resulting exception lands in the
                // catch below as the error text, so the installer is never reached.
                val expectedSha = remote.sha256?.trim().orEmpty()
                check(expectedSha.isNotEmpty()) {
                    "Manifest is missing sha256 for ${remote.id}; refusing install"
                }
                installer.verifySha256(apk, expectedSha)
                _state.update {
                    it.copy(
                        status = "Tap Install on the system dialog to finish…",
                        progress = null,
                    )
                }
                // Hand the APK to the system installer on the main thread.
                withContext(Dispatchers.Main.immediate) {
                    installer.install(apk, installActivity)
                }
            } catch (e: Exception) {
                _state.update {
                    it.copy(
                        error = e.message ?: "Install failed",
                        status = null,
                        progress = null,
                    )
                }
            }
        }
    }

    /**
     * The trimmed, lowercased query is substring-matched against lowercased name, package name or
     * description; a blank query returns the full row list.
     */
    fun filteredApps(): List<AppRow> {
        val q = _state.value.query.trim().lowercase()
        val apps = _state.value.apps
        if (q.isEmpty()) return apps
        return apps.filter {
            it.remote.name.lowercase().contains(q) ||
                it.remote.packageName.lowercase().contains(q) ||
                it.remote.description.lowercase().contains(q)
        }
    }

    /**
     * Uses the same matching as filteredApps, applied to hostname, summary and url.
     */
    fun filteredSites(): List<HostedSite> {
        val q = _state.value.query.trim().lowercase()
        val sites = _state.value.sites
        if (q.isEmpty()) return sites
        return sites.filter {
            it.hostname.lowercase().contains(q) ||
                it.summary.lowercase().contains(q) ||
                it.url.lowercase().contains(q)
        }
    }

    /**
     * Uses the same matching, applied to name, tagline and url.
     */
    fun filteredUniverseProducts(): List<UniverseProduct> {
        val q = _state.value.query.trim().lowercase()
        val products = _state.value.universeProducts
        if (q.isEmpty()) return products
        return products.filter {
            it.name.lowercase().contains(q) ||
                it.tagline.lowercase().contains(q) ||
                it.url.lowercase().contains(q)
        }
    }

    /**
     * Opens natively only when delivery is exactly "hybrid", the trimmed package name is non-blank
     * and that package is installed; every other case opens the product url as web, titled with
     * its name.
     */
    fun resolveOpenTarget(product: UniverseProduct): OpenTarget {
        val pkg = product.nativePackage?.trim().orEmpty()
        if (product.delivery == "hybrid" && pkg.isNotEmpty() && packages.isInstalled(pkg)) {
            return OpenTarget.Native(pkg)
        }
        return OpenTarget.Web(product.url, product.name)
    }

    /**
     * Sites always open as web; title defaults to an empty string.
     */
    fun resolveSiteOpen(url: String, title: String = ""): OpenTarget = OpenTarget.Web(url, title)
}
