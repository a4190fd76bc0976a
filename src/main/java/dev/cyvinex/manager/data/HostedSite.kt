/*
 * Serializable hosted-site entry; none of its four fields has a default, so decoding needs every
 * one.
 */
package dev.cyvinex.manager.data

import kotlinx.serialization.Serializable

@Serializable
data class HostedSite(
    val id: String,
    val hostname: String,
    val url: String,
    val summary: String,
)
