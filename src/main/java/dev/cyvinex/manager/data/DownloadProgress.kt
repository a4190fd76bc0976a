/*
 * Records the bytes read so far for one package's download, with a nullable total.
 */
package dev.cyvinex.manager.data

data class DownloadProgress(
    val packageName: String,
    val bytesRead: Long,
    val totalBytes: Long?,
)
