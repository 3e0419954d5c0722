/*
 * Immutable record of a case id, truth id and message text.
 */
package com.bralevio.measure

data class ExactnessManifestIssue(
    val caseId: String,
    val truthId: String,
    val message: String,
)
