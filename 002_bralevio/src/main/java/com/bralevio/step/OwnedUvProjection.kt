/*
 * Immutable record of counts, a curve length and back-projection error distances from one
 * projection.
 */
package com.bralevio.step

data class OwnedUvProjection(
    val surfaceType: String,
    val source: OwnedPcurveSource,
    val sampleCount: Int,
    val pcurvePointCount: Int,
    val failedProjectionCount: Int,
    val curveLength: Double,
    val maxBackProjectionError: Double,
    val meanBackProjectionError: Double,
    val exactSurfaceInverse: Boolean
) {
    /**
     * Scales only the length-valued fields, so a scale of 2 turns length 5.0 into 10.0; counts and
     * flags are copied unchanged.
     */
    fun scaled(scale: Double): OwnedUvProjection = copy(
        curveLength = curveLength * scale,
        maxBackProjectionError = maxBackProjectionError * scale,
        meanBackProjectionError = meanBackProjectionError * scale
    )
}
