/*
 * Maps package-copy progress onto the 0.78 to 0.90 band of conversion progress: for example, 50 of
 * 200 bytes gives 0.78 + 0.12 × 0.25 = 0.81, and an unknown total gives a null fraction.
 */
package com.bralevio.converter

import com.bralevio.project.PackageExportProgress
import kotlin.ranges.coerceIn

internal class ExportProgressListener(
    private val onProgress: (ConversionProgress) -> Unit,
) : (PackageExportProgress) -> Unit {
    override fun invoke(progress: PackageExportProgress) {
        val total = progress.packageTotalBytes
        val fraction = if (total > 0L) {
            0.78 + 0.12 * (progress.packageBytesCopied.toDouble() / total.toDouble()).coerceIn(0.0, 1.0)
        } else {
            null
        }
        onProgress(ConversionProgress("Writing .partlens package", progress.entryName, fraction))
    }
}
