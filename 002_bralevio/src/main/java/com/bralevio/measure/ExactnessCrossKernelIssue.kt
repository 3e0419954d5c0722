/*
 * Immutable record of a case, quantity, two references, source names and message.
 */
package com.bralevio.measure

data class ExactnessCrossKernelIssue(
    val caseId: String,
    val quantity: String,
    val aRef: String,
    val bRef: String,
    val sourceNames: Set<String>,
    val message: String,
)
