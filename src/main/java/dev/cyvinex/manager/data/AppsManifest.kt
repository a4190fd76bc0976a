/*
 * Serializable manifest of remote apps and hosted sites; every field has a default, so absent keys
 * decode to null or empty lists.
 */
package dev.cyvinex.manager.data

import kotlinx.serialization.Serializable

@Serializable
data class AppsManifest(
    val updatedAt: String? = null,
    val apps: List<RemoteApp> = emptyList(),
    val sites: List<HostedSite> = emptyList(),
    val universeManifestUrl: String? = null,
)
