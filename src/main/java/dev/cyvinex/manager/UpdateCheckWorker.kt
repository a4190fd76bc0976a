/*
 * Runs as a WorkManager job that fetches the remote app manifest, matches its apps against
 * installed packages, and passes the resulting rows and saved preferences to the update notifier.
 */
package dev.cyvinex.manager

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import dev.cyvinex.manager.data.ManifestRepository
import dev.cyvinex.manager.data.PackageHelper
import dev.cyvinex.manager.data.UpdateNotifier
import dev.cyvinex.manager.data.UpdatePreferences
import dev.cyvinex.manager.data.resolveAppRows

class UpdateCheckWorker(
    appContext: Context,
    workerParams: WorkerParameters,
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        return try {
            val repository = ManifestRepository("https://manager-updates.example/downloads/apps-manifest.json")
            val manifest = repository.fetch()
            val packages = PackageHelper(applicationContext)
            val rows = resolveAppRows(manifest.apps, packages)
            UpdateNotifier.notifyIfNeeded(applicationContext, rows, UpdatePreferences(applicationContext))
            Result.success()
        } catch (_: Exception) {
            // Any exception from fetching, resolving or notifying makes WorkManager retry the job
            // later instead of marking it failed.
            Result.retry()
        }
    }
}
