package com.bralevio.measure

/** Source issue reported for one truth case. */
data class ExactnessSourceIssue(
    val caseId: String,
    val source: String,
    val message: String
)
