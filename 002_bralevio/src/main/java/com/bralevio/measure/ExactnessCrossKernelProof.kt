/*
 * Immutable record linking a case, quantity and two references to SHA-256 and truth-proof sets.
 */
package com.bralevio.measure

data class ExactnessCrossKernelProof(
    val caseId: String,
    val quantity: String,
    val aRef: String,
    val bRef: String,
    val sourceNames: Set<String>,
    val artifactSha256s: Set<String>,
    val truthProofs: Set<String>,
)
