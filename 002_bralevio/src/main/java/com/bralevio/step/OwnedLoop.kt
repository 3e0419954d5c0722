/*
 * Holds a boundary loop as an ordered list of edge uses plus optional bound and loop entity ids.
 * It can make a copy with every edge use scaled, or flatten the loop into one polyline of 3D
 * sample points.
 */
package com.bralevio.step

import kotlin.math.PI

data class OwnedLoop(
    val edgeUses: List<OwnedEdgeUse>,
    val isOuter: Boolean,
    val orientation: Boolean = true,
    val provenance: SnapProvenance = SnapProvenance.EMPTY,
    val boundEntityId: Long? = null,
    val boundType: String? = null,
    val loopEntityId: Long? = null,
    val loopType: String? = null,
) {
    /**
     * True only if every edge curve is exact and every pcurve that is present is exact; an empty
     * loop counts as exact.
     */
    val exact: Boolean
        get() = edgeUses.all { edgeUse ->
            edgeUse.curve.exact && (edgeUse.pcurve?.exact ?: true)
        }

    fun scaled(scale: Double, pcurveScaler: (OwnedPcurve) -> OwnedPcurve): OwnedLoop =
        copy(edgeUses = edgeUses.map { use -> use.scaled(scale, pcurveScaler) })

    /**
     * Each edge is sampled and reversed when its use is reversed. The whole list is reversed when
     * the loop's orientation is false.
     */
    fun sampledPoints(maxAngleStep: Double = PI / 48.0): List<Vec3> = buildList<Vec3> {
        for (use in edgeUses) {
            val points = use.curve.samplePoints(maxAngleStep).let { sampled ->
                if (use.orientation) sampled else sampled.asReversed()
            }
            points.forEachIndexed { index, point ->
                // An edge's first point is skipped when it coincides with the previous edge's last point.
                if (index != 0 || lastOrNull()?.distanceTo(point)?.let { it <= 1e-9 } != true) {
                    add(point)
                }
            }
        }
    }.let { points -> if (orientation) points else points.asReversed() }
}
