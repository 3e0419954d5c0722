package com.bralevio.step

import kotlin.math.PI

/**
 * App-owned parametric surface model. Each surface describes itself in terms of its
 * [uStart..uEnd] x [vStart..vEnd] parameter space where applicable.
 */
sealed class OwnedSurface {
    /** Optional metadata; defaults to [SnapProvenance.EMPTY]. */
    abstract val provenance: SnapProvenance

    /**
     * Infinite plane.
     */
    data class Plane(
        val origin: Vec3,
        val normal: Vec3,
        override val provenance: SnapProvenance = SnapProvenance.EMPTY,
    ) : OwnedSurface()

    /**
     * Open-ended cylindrical sweep (tube). [vStart]/[vEnd] bound the sweep length along the axis.
     */
    data class Cylinder(
        val origin: Vec3,
        val xAxis: Vec3,
        val yAxis: Vec3,
        val axis: Vec3,
        val radius: Double,
        val uStart: Double = 0.0,
        val uEnd: Double = 2.0 * PI,
        val vStart: Double = 0.0,
        val vEnd: Double = 0.0,
        val fullSweep: Boolean = true,
        override val provenance: SnapProvenance = SnapProvenance.EMPTY,
    ) : OwnedSurface()

    /**
     * Conical surface. [semiAngle] is the cone's half-angle in radians.
     */
    data class Cone(
        val origin: Vec3,
        val xAxis: Vec3,
        val yAxis: Vec3,
        val axis: Vec3,
        val baseRadius: Double,
        val semiAngle: Double,
        val uStart: Double = 0.0,
        val uEnd: Double = 2.0 * PI,
        val vStart: Double = 0.0,
        val vEnd: Double = 0.0,
        val fullSweep: Boolean = true,
        override val provenance: SnapProvenance = SnapProvenance.EMPTY,
    ) : OwnedSurface()

    /**
     * Toroidal surface. [majorRadius] runs from the torus center to the tube centerline; [minorRadius]
     * is the tube radius itself.
     */
    data class Torus(
        val origin: Vec3,
        val xAxis: Vec3,
        val yAxis: Vec3,
        val axis: Vec3,
        val majorRadius: Double,
        val minorRadius: Double,
        val uStart: Double = 0.0,
        val uEnd: Double = 2.0 * PI,
        val vStart: Double = 0.0,
        val vEnd: Double = 2.0 * PI,
        val fullMajorSweep: Boolean = true,
        val fullMinorSweep: Boolean = true,
        override val provenance: SnapProvenance = SnapProvenance.EMPTY,
    ) : OwnedSurface()

    /**
     * Surface formed by translating [profile] along [direction] over [vStart]..[vEnd].
     */
    data class LinearExtrusion(
        val profile: List<Vec3>,
        val direction: Vec3,
        val uStart: Double = 0.0,
        val uEnd: Double = 1.0,
        val vStart: Double = 0.0,
        val vEnd: Double = 0.0,
        val profileCurve: OwnedCurve? = null,
        val profileCurveEntityId: Long? = null,
        val profileCurveBasisEntityId: Long? = null,
        val extrusionVectorEntityId: Long? = null,
        val extrusionDirectionEntityId: Long? = null,
        override val provenance: SnapProvenance = SnapProvenance.EMPTY,
    ) : OwnedSurface()

    /**
     * Tensor-product B-Spline (or NURBS, when weights are non-uniform) freeform surface.
     * [controlPoints] and [weights] are grids stored as lists of rows.
     */
    data class BSpline(
        val uDegree: Int,
        val vDegree: Int,
        val controlPoints: List<List<Vec3>>,
        val weights: List<List<Double>>,
        val uKnots: List<Double>,
        val vKnots: List<Double>,
        val uStart: Double,
        val uEnd: Double,
        val vStart: Double,
        val vEnd: Double,
        override val provenance: SnapProvenance = SnapProvenance.EMPTY,
    ) : OwnedSurface()

    /** Returns a copy with control points and sweep extents scaled. */
    fun scaled(scale: Double): OwnedSurface = when (this) {
        is Plane -> copy(origin = origin * scale)
        is Cylinder -> copy(origin = origin * scale, radius = radius * scale, vStart = vStart * scale, vEnd = vEnd * scale)
        is Cone -> copy(origin = origin * scale, baseRadius = baseRadius * scale, vStart = vStart * scale, vEnd = vEnd * scale)
        is Torus -> copy(origin = origin * scale, majorRadius = majorRadius * scale, minorRadius = minorRadius * scale)
        is LinearExtrusion -> copy(
            profile = profile.map { it * scale },
            vStart = vStart * scale,
            vEnd = vEnd * scale,
            profileCurve = profileCurve?.scaled(scale),
        )
        is BSpline -> copy(controlPoints = controlPoints.map { row -> row.map { it * scale } })
    }
}
