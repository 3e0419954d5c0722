/*
 * Models analytic surfaces as a sealed hierarchy, so a when over Plane and Cylinder is exhaustive;
 * each variant carries a quality that defaults to OWNED_ANALYTIC.
 */
package com.bralevio.geometry

import com.bralevio.step.Vec3

sealed class OwnedSurface3 {
    abstract val quality: OwnedGeometryQuality

    data class Plane(
        val origin: Vec3,
        val normal: Vec3,
        override val quality: OwnedGeometryQuality = OwnedGeometryQuality.OWNED_ANALYTIC,
    ) : OwnedSurface3()

    /**
     * The axis is an origin plus a direction; depth and fullSweep are nullable, so readers must
     * handle null.
     */
    data class Cylinder(
        val axisOrigin: Vec3,
        val axisDirection: Vec3,
        val radius: Double,
        val depth: Double?,
        val fullSweep: Boolean?,
        override val quality: OwnedGeometryQuality = OwnedGeometryQuality.OWNED_ANALYTIC,
    ) : OwnedSurface3()
}
