/*
 * Holds one reference measurement in millimetres with its tolerance and source; hasAuditableSource
 * checks the trimmed, lowercased hash against SHA256_HEX.
 */
package com.bralevio.measure

import java.util.Locale

data class MeasurementTruth(
    val id: String,
    val valueMm: Double,
    val toleranceMm: Double,
    val source: MeasurementTruthSource,
    val quantity: String = "direct",
    val label: String = id,
    val aRef: String = "",
    val bRef: String = "",
    val sourceSha256: String = "",
    val hasDeclaredTolerance: Boolean = true,
) {
    val sourceSha256Normalized: String get() = sourceSha256.trim().lowercase(Locale.US)
    val hasAuditableSource: Boolean get() = SHA256_HEX.matches(sourceSha256Normalized)
}
