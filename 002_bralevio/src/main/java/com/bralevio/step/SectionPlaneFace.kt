/*
 * Describes a planar face by an origin, a normal, one outer loop and any hole loops, and can scale
 * its geometry uniformly.
 */
package com.bralevio.step

data class SectionPlaneFace(
    val origin: Vec3,
    val normal: Vec3,
    val outer: List<Vec3>,
    val holes: List<List<Vec3>> = emptyList(),
    val provenance: SnapProvenance = SnapProvenance.EMPTY,
) {
    /**
     * Scales the origin and every loop point, holes included; the normal is carried over as is,
     * since it is a direction rather than a position.
     */
    fun scaled(scale: Double): SectionPlaneFace = copy(
        origin = origin * scale,
        outer = outer.map { it * scale },
        holes = holes.map { loop -> loop.map { it * scale } },
    )
}
