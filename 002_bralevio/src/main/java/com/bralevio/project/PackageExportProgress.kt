/*
 * Reports bytes copied for the current entry and for the whole package; the entry's total may be
 * null when unknown.
 */
package com.bralevio.project

data class PackageExportProgress(
    val entryName: String,
    val entryBytesCopied: Long,
    val entryTotalBytes: Long?,
    val packageBytesCopied: Long,
    val packageTotalBytes: Long,
)
