/*
 * Immutable pairing of an artifact string with a message about it.
 */
package com.bralevio.measure

data class ExactnessArtifactIssue(
    val artifact: String,
    val message: String,
)
