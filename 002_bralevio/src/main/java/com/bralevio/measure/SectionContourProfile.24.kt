package com.bralevio.measure

import com.bralevio.step.OwnedUv
import com.bralevio.step.Vec3

class SectionContourProfile {
    companion object {
    private data class UvSurfaceHit(val uv: OwnedUv, val point: Vec3)

    private data class UvSurfaceSample(
        val uv: OwnedUv,
        val point: Vec3,
        val signedDistance: Double
    )

    private enum class UvCoordinate { U, V }

    /**
     * Long components give exact equals and hashCode, which Double coordinates with rounding noise
     * would not.
     */
    private data class WirePointKey(val u: Long, val v: Long)

    /**
     * Unless a caller sets both flags, a trim counts as inexact and as needing mesh support.
     */
    private data class ReconstructedUvTrim(
        val outer: List<OwnedUv>,
        val holes: List<List<OwnedUv>>,
        val exact: Boolean = false,
        val requiresMeshSupport: Boolean = true
    )

    private data class RetainedTrimUse(
        val canUse: Boolean,
        val exact: Boolean,
        val projectedEdgeOnly: Boolean = false
    )

    private data class TorusTrimDomain(
        val uStart: Double,
        val uEnd: Double,
        val vStart: Double,
        val vEnd: Double
    )
    }
}
