/*
 * Holds a universe's version, name, optional login and hub URLs, and its product list.
 */
package dev.cyvinex.manager.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization decoding accepts input that omits any
 * field.
 */
@Serializable
data class UniverseManifest(
    val version: Int = 1,
    val name: String = "CyviNex Universe",
    val loginUrl: String? = null,
    val hubUrl: String? = null,
    val products: List<UniverseProduct> = emptyList(),
)
