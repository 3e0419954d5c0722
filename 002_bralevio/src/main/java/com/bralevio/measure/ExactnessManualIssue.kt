/*
 * Holds one problem as the name of a field and its message text.
 */
package com.bralevio.measure

data class ExactnessManualIssue(
    val field: String,
    val message: String,
)
