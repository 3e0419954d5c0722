/*
 * Holds the outcome of one exactness check as an immutable value: whether it was accepted, its
 * exactness level and a reason, plus optional measurement, unit, graph-count, transform and audit
 * details.
 */
package com.bralevio.measure

/**
 * Only accepted, exactness and reason must be given; every other field defaults to an empty
 * string, empty set, zero or null. Callers therefore set only what applies, and the data class
 * equality compares every field.
 */
data class ExactnessValidationResult(
    val accepted: Boolean,
    val exactness: ExactnessLevel,
    val reason: String,
    val sourceFormatName: String = "",
    val errorMm: Double? = null,
    val measuredValueMm: Double? = null,
    val truthValueMm: Double? = null,
    val unitName: String = "",
    val unitScaleToMillimetres: Double? = null,
    val exactGraphFingerprint: String = "",
    val exactGraphRetainedEntityCount: Int = 0,
    val exactGraphTopologyEntityCount: Int = 0,
    val exactGraphGeometryEntityCount: Int = 0,
    val exactGraphUnitEntityCount: Int = 0,
    val exactGraphPlacementEntityCount: Int = 0,
    val aTransformFingerprint: String = "",
    val bTransformFingerprint: String = "",
    val crossKernelSourceNames: Set<String> = emptySet(),
    val crossKernelArtifactSha256s: Set<String> = emptySet(),
    val crossKernelTruthProofs: Set<String> = emptySet(),
    val productionReadinessFingerprint: String = "",
    val productionReadinessAudit: String = "",
    val manualAppArtifactSha256s: Set<String> = emptySet(),
    val manualAppBindingKeys: Set<String> = emptySet(),
    val manualAppArtifactProofs: Set<String> = emptySet(),
)
