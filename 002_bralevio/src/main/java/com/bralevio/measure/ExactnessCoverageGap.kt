/*
 * Coverage-gap record with four text fields; blocking stays true unless a caller sets false.
 */
package com.bralevio.measure

data class ExactnessCoverageGap(
    val id: String,
    val label: String,
    val reason: String,
    val acceptance: String,
    val blocking: Boolean = true,
)
