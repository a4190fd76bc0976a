/*
 * Drives the real MainActivity under Robolectric against files that StubServer serves, covering
 * listing, search, refresh, install, open, uninstall, web pages, notifications and scheduled work.
 * HostRule runs first (order 0) to write the served files and register installed packages. Only
 * then does the compose rule (order 1) launch the activity, so the first manifest load already
 * sees them. Tests wait on screen text instead of sleeping and read started intents from the
 * shadow application's queue through nextStarted.
 */
package dev.cyvinex.manager

import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.provider.Settings
import android.webkit.WebView
import android.view.View
import android.view.ViewGroup
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import dev.cyvinex.manager.data.DownloadProgress
import dev.cyvinex.manager.stubs.HostRule
import dev.cyvinex.manager.stubs.StubServer
import dev.cyvinex.manager.ui.ManagerScreen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.security.MessageDigest

@RunWith(AndroidJUnit4::class)
class ManagerJobsTest {
    /**
     * A getter, so each use reads the current test's application.
     */
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * The same 17 bytes are served for every APK and hashed for the manifest. That makes maps the
     * only app whose sha256 matches.
     */
    private val apk = "not really an apk".toByteArray()

    @get:Rule(order = 0)
    val host = HostRule {
        // Installs a test WorkManager with a synchronous executor, so enqueued work can be read
        // back with getWorkInfosForUniqueWork.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // File names follow the manifest's apkUrl pattern of id and versionCode, e.g. notes-2.apk.
        listOf("maps-5", "notes-2", "chat-3").forEach { serve("apks/$it.apk", apk) }
        // notes is served at version 2 while version 1 is installed, which makes it the one
        // UPDATE_AVAILABLE row.
        serveManifest(notesVersion = 2)
        serve(
            "api/universe/manifest.json",
            """{"products": [
              {"id": "hub", "name": "Chat Hub", "url": "https://hub.example/", "delivery": "hybrid", "nativePackage": "dev.example.chat"},
              {"id": "docs", "name": "Docs", "tagline": "Manuals", "url": "https://docs.example/", "delivery": "hybrid", "nativePackage": "dev.example.docs"}]}""",
        )
        // notes gets no launcher, so Open fails for it. chat has a launcher and matches the
        // manifest's code 3, so it is INSTALLED, and maps stays NOT_INSTALLED.
        installPackage("dev.example.notes", 1, launcher = false)
        installPackage("dev.example.chat", 3, launcher = true)
    }

    /**
     * Order 1 means the activity launches only after the host rule has written the files and
     * packages.
     */
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Looks up ManagerViewModel in the activity's ViewModelStore, so repeated calls reach the same
     * instance and its state, refresh and installer.
     */
    private val vm get() = ViewModelProvider(compose.activity)[ManagerViewModel::class.java]

    /**
     * Writes under StubServer.root, so the path is also the served URL path, e.g.
     * downloads/apps-manifest.json.
     */
    private fun serve(path: String, bytes: ByteArray) =
        File(StubServer.root, path).apply { parentFile!!.mkdirs() }.writeBytes(bytes)

    private fun serve(path: String, text: String) = serve(path, text.toByteArray())

    private fun serveManifest(notesVersion: Int) {
        // The hash is built the same way verifySha256 builds it, lowercase hex, so the maps APK
        // passes.
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        // The extra text is spliced in after apkUrl, so it must begin with a comma. chat passes
        // none and so has no sha256 field.
        fun app(id: String, name: String, pkg: String, code: Int, extra: String) =
            """{"id": "$id", "name": "$name", "packageName": "$pkg", "versionCode": $code, "versionName": "$code.0",
               "apkUrl": "https://files.example/apks/$id-$code.apk" $extra}"""
        // notes gets a hash its bytes do not have, which feeds the mismatch test.
        serve(
            "downloads/apps-manifest.json",
            """{"apps": [${app("maps", "Maps", "dev.example.maps", 5, ""","sha256": "$sha", "description": "Offline maps"""")},
              ${app("notes", "Notes", "dev.example.notes", notesVersion, ""","sha256": "${"0".repeat(64)}"""")},
              ${app("chat", "Chat", "dev.example.chat", 3, "")}],
            "sites": [{"id": "blog", "hostname": "blog.example", "url": "https://blog.example/", "summary": "Weekly notes"}],
            "universeManifestUrl": "https://manager.example/api/universe/manifest.json"}""",
        )
    }

    private fun installPackage(pkg: String, code: Int, launcher: Boolean) {
        val packages = shadowOf(app.packageManager)
        // Registers the package with the shadow PackageManager so getPackageInfo finds it.
        // getLongVersionCode reads longVersionCode.
        packages.installPackage(PackageInfo().apply {
            packageName = pkg
            versionName = "$code.0"
            longVersionCode = code.toLong()
        })
        // Only an activity with a MAIN/LAUNCHER filter makes getLaunchIntentForPackage return an
        // intent, and openApp depends on that.
        if (launcher) {
            val main = ComponentName(pkg, "$pkg.Main")
            packages.addActivityIfNotPresent(main)
            packages.addIntentFilterForActivity(
                main,
                IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
            )
        }
    }

    /**
     * Waits up to 20 seconds for any node containing the text, since loading runs off the main
     * thread.
     */
    private fun waitForText(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * index picks among nodes with the same text in screen order. performScrollTo runs first
     * because the column scrolls.
     */
    private fun click(text: String, index: Int = 0) =
        compose.onAllNodesWithText(text)[index].performScrollTo().performClick()

    /** The next intent that the app started, past the system's permission request. */
    private fun nextStarted(): Intent? = generateSequence { shadowOf(app).nextStartedActivity }
        .firstOrNull { it.action != "android.content.pm.action.REQUEST_PERMISSIONS" }

    @Test
    fun startListsEachAppWithItsStatusAndActions() {
        // The counts match the seeded files: 3 apps, 2 products and 1 site.
        waitForText("Updated 3 apps · 2 universe · 1 sites")
        listOf("Not installed · v5.0", "Update available: v1.0 → v2.0", "Installed v3.0", "Chat Hub", "Weekly notes")
            .forEach { compose.onNodeWithText(it).assertExists() }
        // Install is for maps, Update for notes, and Open and Uninstall for both notes and chat.
        mapOf("Install" to 1, "Update" to 1, "Open" to 2, "Uninstall" to 2).forEach { (action, count) ->
            assertEquals(action, count, compose.onAllNodesWithText(action).fetchSemanticsNodes().size)
        }
    }

    @Test
    fun searchFiltersAppsProductsAndSites() {
        waitForText("Updated")
        // The spaces and capitals are deliberate. Only Maps has "Offline maps" in its description,
        // so the test expects trimming, case-insensitive matching and searching descriptions.
        compose.onNodeWithText("Search").performTextInput("  OFFLINE ")
        compose.onNodeWithText("Maps").assertExists()
        listOf("Notes", "Chat", "Docs", "blog.example").forEach { compose.onNodeWithText(it).assertDoesNotExist() }
    }

    @Test
    fun refreshRefetchesAndFailedFetchesShowOrEmpty() {
        waitForText("Updated 3 apps · 2 universe")
        // Deleting the universe file makes that fetch fail. The test expects the apps to load
        // anyway, with 0 universe products.
        File(StubServer.root, "api/universe/manifest.json").delete()
        compose.runOnUiThread {
            // Checked on the UI thread right after the call: a manual refresh sets refreshing but
            // not showLoading.
            vm.refresh()
            assertTrue(vm.state.value.refreshing && !vm.state.value.showLoading)
        }
        waitForText("Updated 3 apps · 0 universe · 1 sites")
        compose.onNodeWithText("Chat Hub").assertDoesNotExist()
        // Once the apps manifest is gone, the error appears while Maps stays listed from the
        // previous load.
        File(StubServer.root, "downloads/apps-manifest.json").delete()
        click("Refresh")
        waitForText("Apps manifest HTTP 404")
        compose.onNodeWithText("Maps").assertExists()
    }

    @Test
    fun installWithoutPermissionSendsToSettings() {
        waitForText("Updated")
        // This test leaves canRequestPackageInstalls unset, so Install is expected to send the
        // user to the unknown-sources settings for this app.
        click("Install")
        waitForText("Allow install from this app in Settings")
        val settings = nextStarted()!!
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:dev.cyvinex.manager", settings.dataString)
    }

    @Test
    fun installDownloadsChecksHashAndHandsApkToInstaller() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        waitForText("Updated")
        click("Install")
        // The first Install button belongs to maps, the only app whose hash matches.
        waitForText("Tap Install on the system dialog")
        val install = nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The test expects the provider to map cache/apks to the apks path segment of the content
        // URI.
        assertEquals("content://dev.cyvinex.manager.fileprovider/apks/maps-5.apk", install.dataString)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(apk, File(app.cacheDir, "apks/maps-5.apk").readBytes())
        val reports = mutableListOf<Pair<Long, Long?>>()
        // Calls download again directly to record progress: a 0 report before the copy and one
        // after the single read of 17 bytes.
        runBlocking { vm.installer.download("https://files.example/apks/maps-5.apk", "again.apk") { read, total -> reports += read to total } }
        assertEquals(listOf(0L to apk.size.toLong(), apk.size.toLong() to apk.size.toLong()), reports)
    }

    @Test
    fun installRefusesWrongOrMissingHash() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        waitForText("Updated")
        // Update belongs to notes, whose served hash differs from its bytes.
        click("Update")
        waitForText("SHA-256 mismatch for notes-2.apk")
        // chat is installed and current, so it has no Update button, and the call goes through the
        // view model directly. With no sha256, the test expects refusal.
        compose.runOnUiThread { vm.installOrUpdate(vm.state.value.apps.single { it.remote.id == "chat" }) }
        waitForText("Manifest is missing sha256 for chat; refusing install")
        // Neither refused install may have started the installer.
        assertEquals(null, nextStarted())
    }

    @Test
    fun openStartsLaunchIntentOrSaysCannotOpen() {
        waitForText("Updated")
        // Index 1 is chat, which has a launcher. Index 0 is notes, which has none.
        click("Open", 1)
        assertEquals(ComponentName("dev.example.chat", "dev.example.chat.Main"), nextStarted()!!.component)
        click("Open", 0)
        waitForText("Cannot open dev.example.notes")
    }

    @Test
    fun uninstallOpensSystemUninstallScreen() {
        waitForText("Updated")
        // Index 1 is chat, because the Uninstall button for notes comes first.
        click("Uninstall", 1)
        val uninstall = nextStarted()!!
        assertEquals(Intent.ACTION_DELETE, uninstall.action)
        assertEquals("package:dev.example.chat", uninstall.dataString)
    }

    @Test
    fun productOpensNativeAppWhenHybridAndInstalledElseWebView() {
        waitForText("Updated")
        // Chat Hub is hybrid and dev.example.chat is installed, so the native app is expected. The
        // package for Docs is absent, so it falls back to WebViewActivity with url and title
        // extras.
        click("Chat Hub")
        assertEquals("dev.example.chat", nextStarted()!!.component!!.packageName)
        click("Docs")
        val web = nextStarted()!!
        assertEquals(WebViewActivity::class.java.name, web.component!!.className)
        assertEquals("https://docs.example/", web.getStringExtra("url"))
        assertEquals("Docs", web.getStringExtra("title"))
    }

    @Test
    fun siteOpensInWebViewActivity() {
        waitForText("Updated")
        click("blog.example")
        val web = nextStarted()!!
        assertEquals("https://blog.example/", web.getStringExtra("url"))
        // The title extra is added here because the site's intent was only checked for url.
        ActivityScenario.launch<WebViewActivity>(web.putExtra("title", "Blog page")).use { scenario ->
            compose.onNodeWithText("Blog page").assertExists()
            // find walks the view tree depth first and returns the first WebView under the decor
            // view.
            scenario.onActivity { activity ->
                fun find(view: View): WebView? = view as? WebView
                    ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
                // lastLoadedUrl shows that the activity loaded the url extra.
                assertEquals("https://blog.example/", shadowOf(find(activity.window.decorView)).lastLoadedUrl)
            }
        }
    }

    @Test
    fun launchAsksForNotificationsThenSchedulesUpdateChecks() {
        val work = WorkManager.getInstance(app)
        // No periodic work exists before the permission answer.
        assertTrue(work.getWorkInfosForUniqueWork("tt-manager-update-check").get().isEmpty())
        val request = shadowOf(compose.activity).lastRequestedPermission
        assertArrayEquals(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions)
        // Even a denial is expected to schedule both the periodic check and a one-off "-now" run.
        compose.activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED),
        )
        assertEquals(WorkInfo.State.ENQUEUED, work.getWorkInfosForUniqueWork("tt-manager-update-check").get().single().state)
        assertEquals(1, work.getWorkInfosForUniqueWork("tt-manager-update-check-now").get().size)
    }

    @Test
    fun updateNotificationPostsOncePerVersionCodeAndOpensApp() {
        val manager = app.getSystemService(NotificationManager::class.java)!!
        val notifications = shadowOf(manager)
        waitForText("Updated")
        // The notes update found at launch posts exactly one notification.
        val posted = notifications.allNotifications.single()
        assertEquals("Update available: Notes", posted.extras.getString("android.title"))
        // savedIntent is the intent inside the PendingIntent, which must reopen MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(posted.contentIntent).savedIntent.component!!.className)
        manager.cancelAll()
        val worker = TestListenableWorkerBuilder<UpdateCheckWorker>(app).build()
        // With notes still at version 2, a second check posts nothing, since that versionCode was
        // already notified.
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })
        assertEquals(0, notifications.allNotifications.size)
        // Version code 3 counts as new and posts again, with the versions in the big text.
        serveManifest(notesVersion = 3)
        runBlocking { worker.doWork() }
        assertEquals("Notes: v1.0 → v3.0", notifications.allNotifications.single().extras.getString("android.bigText"))
        File(StubServer.root, "downloads/apps-manifest.json").delete()
        // A failed manifest fetch returns retry, so WorkManager runs the work again after backoff.
        assertEquals(ListenableWorker.Result.retry(), runBlocking { worker.doWork() })
    }

    @Test
    fun resumeRecomputesInstalledState() {
        waitForText("Not installed · v5.0")
        // maps is installed after the first load, so only a recompute on resume can change its
        // row.
        installPackage("dev.example.maps", 5, launcher = false)
        // Moving back to STARTED pauses the activity, so the next move to RESUMED runs onResume.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        waitForText("Installed v5.0")
    }

    @Test
    fun downloadProgressShowsPercentOrBytes() {
        // setContent replaces the activity's UI with just the screen and a fixed state, so only
        // DownloadLine's output is checked.
        fun show(progress: DownloadProgress) = compose.runOnUiThread {
            compose.activity.setContent {
                ManagerScreen(ManagerUiState(progress = progress), emptyList(), emptyList(), emptyList(),
                    {}, {}, {}, {}, {}, {}, {})
            }
        }
        // 50 of 200 bytes gives 25%. With no total, only "50 bytes" shows.
        show(DownloadProgress("p", 50L, 200L))
        compose.onNodeWithText("25%").assertExists()
        show(DownloadProgress("p", 50L, null))
        compose.onNodeWithText("50 bytes").assertExists()
    }
}
