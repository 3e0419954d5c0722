/*
 * A key of five strings whose equality and hashing compare every field.
 */
package com.bralevio.measure

internal data class CrossKernelTruthKey(
    val caseId: String,
    val sourceSha256: String,
    val quantity: String,
    val aRef: String,
    val bRef: String,
)
