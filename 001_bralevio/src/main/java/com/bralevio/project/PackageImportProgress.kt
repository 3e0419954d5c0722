/*
 * Reports the bytes copied for one package entry, where a null total means unknown.
 */
package com.bralevio.project

data class PackageImportProgress(
    val entryName: String,
    val entryBytesCopied: Long,
    val entryTotalBytes: Long?
)
