/*
 * Fetches the apps manifest from one fixed URL and decodes it into AppsManifest. A failed status
 * or a missing body throws IllegalStateException with a readable message for the caller to show.
 */
package dev.cyvinex.manager.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

class ManifestRepository(
    private val manifestUrl: String,
    private val client: OkHttpClient = OkHttpClient(),
) {
    /**
     * Unknown manifest keys are skipped, as in UniverseRepository.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Callers run on the main thread, so the request runs on the IO dispatcher.
     */
    suspend fun fetch(): AppsManifest = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(manifestUrl).get().build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                // The message carries the status, e.g. "Apps manifest HTTP 404", which the screen
                // shows as its error.
                throw IllegalStateException("Apps manifest HTTP ${response.code}")
            }
            val body = response.body?.string()
                ?: throw IllegalStateException("Empty apps manifest")
            // A malformed body makes decodeFromString throw a SerializationException instead of
            // returning a partial manifest.
            json.decodeFromString(AppsManifest.serializer(), body)
        }
    }
}
