/*
 * Holds one observation as immutable values: strings plus an ExactnessLevel.
 */
package com.bralevio.measure

data class ExactnessManualObservation(
    val id: String,
    val sourceFile: String,
    val measuredEntities: String,
    val exactness: ExactnessLevel,
    val visibleReason: String,
    val artifactRef: String,
    val caseId: String = "",
    val truthId: String = "",
    val sourceSha256: String = "",
)
