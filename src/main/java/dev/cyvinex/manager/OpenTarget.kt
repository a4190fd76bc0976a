/*
 * Names what to open: an installed package by name, or a titled web address.
 */
package dev.cyvinex.manager

sealed class OpenTarget {
    data class Native(val packageName: String) : OpenTarget()
    data class Web(val url: String, val title: String) : OpenTarget()
}
