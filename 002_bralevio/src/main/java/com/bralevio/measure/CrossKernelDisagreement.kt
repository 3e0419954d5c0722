/*
 * Holds an error and a tolerance, both in millimetres, as one value.
 */
package com.bralevio.measure

internal data class CrossKernelDisagreement(
    val errorMm: Double,
    val toleranceMm: Double,
)
