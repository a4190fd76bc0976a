/*
 * Downloads the universe manifest over HTTP with OkHttp and decodes it into a UniverseManifest,
 * throwing IllegalStateException on a non-success status or a missing body.
 */
package dev.cyvinex.manager.data

import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

class UniverseRepository(
    private val manifestUrl: String = DEFAULT_MANIFEST_URL,
    private val client: OkHttpClient = OkHttpClient(),
) {
    /**
     * Unknown keys are skipped, so extra fields sent by the server don't make decoding fail.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun fetch(): UniverseManifest {
        val request = Request.Builder().url(manifestUrl).get().build()
        // execute() blocks the calling thread, and use closes the response whether decoding
        // returns or throws.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IllegalStateException("Universe manifest HTTP ${response.code}")
            }
            val body = response.body?.string()
                ?: throw IllegalStateException("Empty universe manifest")
            return json.decodeFromString(UniverseManifest.serializer(), body)
        }
    }

    companion object {
        const val DEFAULT_MANIFEST_URL =
            "https://manifest-host.example/api/universe/manifest.json"
    }
}
