/*
 * Holds one remote app's metadata, built by kotlinx.serialization from encoded data.
 */
package dev.cyvinex.manager.data

import kotlinx.serialization.Serializable

/**
 * Fields without defaults are required, so decoding fails when any of them is missing from the
 * input.
 */
@Serializable
data class RemoteApp(
    val id: String,
    val name: String,
    val packageName: String,
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val description: String = "",
    val sha256: String? = null,
    val sizeBytes: Long? = null,
    val minSdk: Int? = null,
    val changelog: String? = null,
)
