/*
 * Wraps the PackageManager lookups and the system intents for opening, uninstalling and allowing
 * installs. Every intent starts through the startFrom extension. An absent package gives null
 * rather than an exception, so isInstalled and resolveAppRows can read null as not installed.
 */
package dev.cyvinex.manager.data

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings

class PackageHelper(context: Context) {
    /**
     * Only the application context is kept, which is why intents started without an activity need
     * the new-task flag that startFrom adds.
     */
    private val context = context.applicationContext
    private val pm = context.packageManager

    fun installedPackage(packageName: String): PackageInfo? =
        try {
            // Flags 0 return the basic PackageInfo, which is enough for versionName and the
            // version code. A package hidden by package visibility rules also ends in
            // NameNotFoundException and so in null.
            pm.getPackageInfo(packageName, 0)
        } catch (_: PackageManager.NameNotFoundException) {
            null
        }

    fun isInstalled(packageName: String): Boolean = installedPackage(packageName) != null

    /**
     * False when the package has no launch intent, so nothing was started.
     */
    fun openApp(packageName: String): Boolean {
        // A package with no MAIN/LAUNCHER activity gives null here, and the caller gets false.
        val intent = pm.getLaunchIntentForPackage(packageName) ?: return false
        context.startFrom(null, intent)
        return true
    }

    fun uninstallApp(packageName: String) {
        // ACTION_DELETE with a package: URI opens the system uninstall confirmation, and removal
        // happens only if the user confirms.
        context.startFrom(null, Intent(Intent.ACTION_DELETE, Uri.parse("package:$packageName")))
    }

    /**
     * Reports whether the user allowed this app to install packages. This call exists from API 26.
     */
    fun canRequestPackageInstalls(): Boolean = pm.canRequestPackageInstalls()

    fun openUnknownSourcesSettings(activity: Activity?) {
        val uri = Uri.parse("package:${context.packageName}")
        // The URI names this app rather than the one being installed, because the unknown-sources
        // permission is granted per requesting app.
        context.startFrom(activity, Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, uri))
    }
}

/**
 * Starts from the activity when there is one, else from this context as a new task.
 */
internal fun Context.startFrom(activity: Activity?, intent: Intent) {
    if (activity != null) {
        activity.startActivity(intent)
    } else {
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, or the
        // platform throws AndroidRuntimeException.
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
