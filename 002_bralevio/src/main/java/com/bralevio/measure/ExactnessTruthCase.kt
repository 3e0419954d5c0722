/*
 * Describes one reference-truth case and derives from it audit facts about its source. The hash is
 * normalised and checked as hex, and the provenance kind is read from the prefix on `file`. The
 * artifact path is that prefix removed.
 */
package com.bralevio.measure

import com.bralevio.step.SourceFormat
import java.util.Locale

data class ExactnessTruthCase(
    val id: String,
    /** Source provenance, prefixed with `generated:`, `resource:` or `external:`. */
    val file: String,
    val sourceSha256: String,
    val format: SourceFormat,
    val source: MeasurementTruthSource,
    val measurements: List<MeasurementTruth>,
    val coverage: Set<String> = emptySet()
) {
    /**
     * Lowercased with `Locale.US` so that a hash in upper or mixed case compares equal whatever
     * the device locale.
     */
    val sourceSha256Normalized: String
        get() = sourceSha256.trim().lowercase(Locale.US)

    val hasAuditableSource: Boolean
        get() = sourceSha256Normalized.matches(SHA256_HEX)

    /**
     * The prefix match is case-sensitive; any other prefix, or none, counts as UNKNOWN.
     */
    val sourceKind: ExactnessSourceKind
        get() = when {
            file.startsWith("generated:") -> ExactnessSourceKind.GENERATED
            file.startsWith("resource:") -> ExactnessSourceKind.RESOURCE
            file.startsWith("external:") -> ExactnessSourceKind.EXTERNAL
            else -> ExactnessSourceKind.UNKNOWN
        }

    /**
     * For example, "resource:parts/a.step" gives "parts/a.step". GENERATED and UNKNOWN sources
     * have no artifact, so they give an empty string.
     */
    val sourceArtifact: String
        get() = when (sourceKind) {
            ExactnessSourceKind.RESOURCE -> file.removePrefix("resource:")
            ExactnessSourceKind.EXTERNAL -> file.removePrefix("external:")
            ExactnessSourceKind.GENERATED -> ""
            ExactnessSourceKind.UNKNOWN -> ""
        }
}
