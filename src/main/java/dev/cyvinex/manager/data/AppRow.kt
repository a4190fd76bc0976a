/*
 * Pairs each manifest app with its install state on this device by asking PackageHelper for the
 * installed package and comparing version codes.
 */
package dev.cyvinex.manager.data

import androidx.core.content.pm.PackageInfoCompat

/**
 * resolveAppRows picks one per row, and the screen's buttons and version text follow it.
 */
enum class AppStatus { NOT_INSTALLED, INSTALLED, UPDATE_AVAILABLE }

/**
 * A manifest entry with what the device has of it; installedVersionName is null when not installed.
 */
data class AppRow(
    val remote: RemoteApp,
    val status: AppStatus,
    val installedVersionName: String? = null,
)

/**
 * An update is available only when the installed versionCode is lower than the manifest's.
 */
fun resolveAppRows(remotes: List<RemoteApp>, packages: PackageHelper): List<AppRow> =
    remotes.map { remote ->
        val installed = packages.installedPackage(remote.packageName)
            ?: return@map AppRow(remote, AppStatus.NOT_INSTALLED)
        /**
         * Installed 1 against manifest 2 gives UPDATE_AVAILABLE. An installed code equal to or
         * above the manifest's counts as INSTALLED, so downgrades are never offered.
         */
        val status = if (PackageInfoCompat.getLongVersionCode(installed) < remote.versionCode) {
            AppStatus.UPDATE_AVAILABLE
        } else {
            AppStatus.INSTALLED
        }
        AppRow(remote, status, installed.versionName)
    }
