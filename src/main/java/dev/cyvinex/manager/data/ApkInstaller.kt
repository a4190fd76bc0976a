/*
 * Downloads an APK into the app cache, checks its SHA-256 against an expected hex string, and
 * opens the system installer on it through a content URI. Callers go download, then verifySha256
 * on the returned file, then install. download overwrites any cached file of the same name.
 * verifySha256 returns nothing and signals a mismatch by throwing IllegalStateException from
 * check.
 */
package dev.cyvinex.manager.data

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.security.MessageDigest

class ApkInstaller(
    context: Context,
    private val client: OkHttpClient = OkHttpClient(),
) {
    /**
     * Only the application context is kept, so the installer holds no activity and install takes
     * one per call instead.
     */
    private val context = context.applicationContext

    /**
     * Streams the APK into cache/apks (res/xml/file_paths.xml) on the IO dispatcher. onProgress gets
     * the bytes so far and the total, null when the server sends no length.
     */
    suspend fun download(
        url: String,
        fileName: String,
        onProgress: (Long, Long?) -> Unit,
    ): File = withContext(Dispatchers.IO) {
        // The file lands at cacheDir/apks/fileName, e.g. apks/maps-5.apk, which is where install
        // expects to find it for the FileProvider. mkdirs is harmless when the folder already
        // exists.
        val file = File(File(context.cacheDir, "apks").apply { mkdirs() }, fileName)
        val request = Request.Builder().url(url).get().build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                // A non-2xx status throws before the output file is opened, and the message
                // carries the code, e.g. "Download HTTP 404".
                throw IllegalStateException("Download HTTP ${response.code}")
            }
            val body = response.body ?: throw IllegalStateException("Empty download")
            // contentLength is -1 when the length is unknown, and that becomes null so the screen
            // shows bytes instead of a percentage.
            val total = body.contentLength().takeIf { it >= 0L }
            var read = 0L
            // The zero report comes before the first chunk. A 17-byte body that arrives in one
            // read gives (0, 17) then (17, 17).
            onProgress(read, total)
            body.byteStream().use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val n = input.read(buffer)
                        // read returns -1 only at end of stream, which is the single way out of
                        // the loop.
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        read += n
                        onProgress(read, total)
                    }
                }
            }
        }
        file
    }

    fun verifySha256(file: File, expected: String) {
        val digest = MessageDigest.getInstance("SHA-256")
        // forEachBlock feeds the digest chunk by chunk, so the whole file is never held in memory.
        // Each byte then becomes two lowercase hex digits, 64 characters in all.
        file.forEachBlock { buffer, bytesRead -> digest.update(buffer, 0, bytesRead) }
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        // Case is ignored, so an uppercase manifest hash still matches. On a mismatch, check
        // throws IllegalStateException naming both values.
        check(actual.equals(expected, ignoreCase = true)) {
            "SHA-256 mismatch for ${file.name}: expected $expected, got $actual"
        }
    }

    /**
     * Hands the APK to the system installer through the FileProvider, with read permission granted.
     */
    fun install(apk: File, activity: Activity?) {
        // The authority must equal the provider declared as packageName plus ".fileprovider", and
        // apk must sit under a path that provider exposes, or getUriForFile throws
        // IllegalArgumentException.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apk)
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // With a null activity, startFrom adds FLAG_ACTIVITY_NEW_TASK because the intent starts
        // from the application context.
        context.startFrom(activity, intent)
    }
}
