/*
 * Hosts the Compose manager screen, passing its callbacks to a ManagerViewModel, and schedules
 * background update checks. On creation it registers itself as the view model's installActivity,
 * requests notification permission on Android 13 and up, and then enqueues the checks. The checks
 * are enqueued whether or not permission is granted, because the permission callback schedules
 * them regardless of the result. Opening a product or free link resolves to an OpenTarget, which
 * either launches a native package or opens WebViewActivity.
 */
package dev.cyvinex.manager

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import dev.cyvinex.manager.ui.ManagerScreen
import dev.cyvinex.manager.ui.ManagerTheme
import java.util.concurrent.TimeUnit

class MainActivity : ComponentActivity() {
    private val vm: ManagerViewModel by viewModels()
    /**
     * registerForActivityResult must run before the activity is started, so it is a property
     * initializer; the callback ignores the granted flag and schedules checks either way.
     */
    private val notificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { scheduleUpdateChecks() }

    override fun onDestroy() {
        // Only clear if we are the registered activity.
        if (vm.installActivity === this) vm.installActivity = null
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        vm.installActivity = this
        enableEdgeToEdge()
        requestNotificationPermissionIfNeeded()
        setContent {
            ManagerTheme {
                val state by vm.state.collectAsState()
                // Re-check install state each time the app is resumed.
                val lifecycleOwner = LocalLifecycleOwner.current
                // Keyed on lifecycleOwner, so a new owner removes the old observer and adds a
                // fresh one; onDispose removes it when the composition leaves.
                DisposableEffect(lifecycleOwner) {
                    val observer = LifecycleEventObserver { _, event ->
                        if (event == Lifecycle.Event.ON_RESUME) vm.onResumeRefreshInstalled()
                    }
                    lifecycleOwner.lifecycle.addObserver(observer)
                    onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
                }
                // The filtered lists are computed during composition, so they are recalculated on
                // each recomposition, such as when state emits a new value.
                ManagerScreen(
                    state = state,
                    apps = vm.filteredApps(),
                    universeProducts = vm.filteredUniverseProducts(),
                    sites = vm.filteredSites(),
                    onQuery = vm::setQuery,
                    onRefresh = vm::refresh,
                    onOpen = vm::open,
                    onUninstall = vm::uninstall,
                    onInstall = vm::installOrUpdate,
                    onOpenProduct = { product -> openTarget(vm.resolveOpenTarget(product)) },
                    onOpenFreeLink = { url -> openTarget(vm.resolveSiteOpen(url)) }
                )
            }
        }
    }

    private fun openTarget(target: OpenTarget) {
        // The when covers both OpenTarget cases, and the resolve functions on the view model
        // decide which case applies.
        when (target) {
            is OpenTarget.Native -> vm.open(target.packageName)
            is OpenTarget.Web -> openInWebView(target.url, target.title)
        }
    }

    private fun openInWebView(url: String, title: String = "") {
        // Passes url and title as string extras under those keys; title is empty when the caller
        // omits it.
        startActivity(Intent(this, WebViewActivity::class.java).apply {
            putExtra("url", url)
            putExtra("title", title)
        })
    }

    private fun requestNotificationPermissionIfNeeded() {
        // Below API 33, posting notifications needs no runtime permission, so checks are scheduled
        // at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            scheduleUpdateChecks()
            return
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            scheduleUpdateChecks()
        } else {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    private fun scheduleUpdateChecks() {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        // KEEP leaves an existing 12-hour schedule untouched, so repeated launches do not restart
        // its period.
        val periodic = PeriodicWorkRequestBuilder<UpdateCheckWorker>(12, TimeUnit.HOURS)
            .setConstraints(constraints)
            .build()
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "tt-manager-update-check",
            ExistingPeriodicWorkPolicy.KEEP,
            periodic
        )

        // REPLACE cancels any pending immediate check and enqueues this one, so each call yields
        // one fresh check that runs once a network is connected.
        val immediate = OneTimeWorkRequestBuilder<UpdateCheckWorker>()
            .setConstraints(constraints)
            .build()
        WorkManager.getInstance(this).enqueueUniqueWork(
            "tt-manager-update-check-now",
            ExistingWorkPolicy.REPLACE,
            immediate
        )
    }
}
