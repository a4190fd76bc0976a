/*
 * Posts one combined notification for apps with an update that has not been announced yet, then
 * records each one so the same version code is not announced twice. notifyIfNeeded filters the
 * rows, makes sure the channel exists, builds a short title plus one text line per app, and posts
 * the result under a fixed ID. Because the ID never changes, a later post replaces any update
 * notification still on screen.
 */
package dev.cyvinex.manager.data

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import dev.cyvinex.manager.MainActivity
import dev.cyvinex.manager.R

object UpdateNotifier {
  private const val CHANNEL_ID = "tt_manager_updates"
  private const val NOTIFICATION_ID = 4101

  fun notifyIfNeeded(
    context: Context,
    rows: List<AppRow>,
    prefs: UpdatePreferences,
  ) {
    // This returns before any row is marked, so while notifications are disabled nothing is
    // recorded and those updates are still announced once they are enabled.
    if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return

    // The check is keyed by id and versionCode, so an app that was already announced passes again
    // when the server offers a newer version code.
    val needNotify =
      rows.filter { row ->
        row.status == AppStatus.UPDATE_AVAILABLE &&
          !prefs.hasNotified(row.remote.id, row.remote.versionCode)
      }
    if (needNotify.isEmpty()) return

    ensureChannel(context)
    // For example, two pending rows give "2 app updates available".
    val title =
      if (needNotify.size == 1) {
        "Update available: ${needNotify[0].remote.name}"
      } else {
        "${needNotify.size} app updates available"
      }
    // Each line shows the installed version, or "not installed", and then the server's
    // versionName.
    val body =
      needNotify.joinToString("\n") { row ->
        val installed = row.installedVersionName?.let { "v$it" } ?: "not installed"
        "${row.remote.name}: $installed → v${row.remote.versionName}"
      }

    val open = Intent(context, MainActivity::class.java).apply {
      flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
    }
    val pending =
      PendingIntent.getActivity(
        context,
        0,
        open,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )

    val notification =
      NotificationCompat.Builder(context, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_notification_update)
        .setContentTitle(title)
        .setContentText(needNotify.joinToString(", ") { it.remote.name })
        .setStyle(NotificationCompat.BigTextStyle().bigText(body))
        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        .setAutoCancel(true)
        .setContentIntent(pending)
        .build()

    NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
    // Rows are marked only after notify has been called.
    needNotify.forEach { row ->
      prefs.markNotified(row.remote.id, row.remote.versionCode)
    }
  }

  /**
   * Creating a channel whose ID already exists does no harm, so this can run before every post.
   */
  private fun ensureChannel(context: Context) {
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val channel =
      NotificationChannel(
        CHANNEL_ID,
        "App updates",
        NotificationManager.IMPORTANCE_DEFAULT,
      ).apply {
        description = "Notifies when a Brightlane app has a newer APK on the server."
      }
    manager.createNotificationChannel(channel)
  }
}
