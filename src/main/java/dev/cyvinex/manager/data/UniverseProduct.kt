/*
 * Serializable catalogue entry where only id, name and url lack defaults, so JSON without the
 * other keys still decodes.
 */
package dev.cyvinex.manager.data

import kotlinx.serialization.Serializable

@Serializable
data class UniverseProduct(
    val id: String,
    val name: String,
    val tagline: String = "",
    val url: String,
    val category: String = "",
    val delivery: String = "web",
    val nativePackage: String? = null,
    val accessible: Boolean = true,
    val locked: Boolean? = null,
)
