/*
 * Immutable record of a case, truth, mutation, and the exactness level and reason expected.
 */
package com.bralevio.measure

data class ExactnessDemotionCase(
    val id: String,
    val caseId: String,
    val truthId: String,
    val mutation: String,
    val expectedExactness: ExactnessLevel,
    val expectedReason: String,
)
