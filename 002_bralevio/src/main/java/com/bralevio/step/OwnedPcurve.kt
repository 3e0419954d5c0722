/*
 * Models a curve in a surface's UV parameter space as a segment, a circular arc, a rational
 * B-spline or a point list, each with provenance, an exactness flag and a source tag. Callers
 * scale a curve in both coordinates or only in V, then sample it or evaluate it within the range
 * given by parameterStart and parameterEnd.
 */
package com.bralevio.step

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

sealed class OwnedPcurve {
    abstract val provenance: SnapProvenance
    abstract val exact: Boolean
    abstract val source: OwnedPcurveSource

    data class Line2D(
        val a: OwnedUv,
        val b: OwnedUv,
        override val provenance: SnapProvenance = SnapProvenance.EMPTY,
        override val source: OwnedPcurveSource = OwnedPcurveSource.STEP_ENTITY,
    ) : OwnedPcurve() {
        /**
         * Fixed at true; unlike the other variants, the constructor cannot set it.
         */
        override val exact: Boolean
            get() = true
    }

    data class CircleArc2D(
        val center: OwnedUv,
        val radius: Double,
        val a0: Double,
        val sweep: Double,
        override val provenance: SnapProvenance = SnapProvenance.EMPTY,
        override val exact: Boolean = true,
        override val source: OwnedPcurveSource = OwnedPcurveSource.STEP_ENTITY,
    ) : OwnedPcurve()

    data class Nurbs2D(
        val degree: Int,
        val controlPoints: List<OwnedUv>,
        val weights: List<Double>,
        val knots: List<Double>,
        val uStart: Double,
        val uEnd: Double,
        override val provenance: SnapProvenance = SnapProvenance.EMPTY,
        override val exact: Boolean = false,
        override val source: OwnedPcurveSource = OwnedPcurveSource.STEP_ENTITY,
    ) : OwnedPcurve()

    data class Polyline2D(
        val points: List<OwnedUv>,
        override val exact: Boolean = false,
        override val provenance: SnapProvenance = SnapProvenance.EMPTY,
        override val source: OwnedPcurveSource = OwnedPcurveSource.STEP_ENTITY,
    ) : OwnedPcurve()

    /**
     * Scales every geometric point in both coordinates, and the arc radius with them; angles,
     * NURBS weights and knots stay unchanged.
     */
    fun scaledPlanar(scale: Double): OwnedPcurve = when (this) {
        is Line2D -> copy(a = a.scaled(scale), b = b.scaled(scale))
        is CircleArc2D -> copy(center = center.scaled(scale), radius = radius * scale)
        is Nurbs2D -> copy(controlPoints = controlPoints.map { it.scaled(scale) })
        is Polyline2D -> copy(points = points.map { it.scaled(scale) })
    }

    /**
     * Scales only the V coordinate; the arc keeps its radius and angles, and only its centre
     * moves.
     */
    fun scaledCylinderV(scale: Double): OwnedPcurve = when (this) {
        is Line2D -> copy(a = a.scaledV(scale), b = b.scaledV(scale))
        is CircleArc2D -> copy(center = center.scaledV(scale))
        is Nurbs2D -> copy(controlPoints = controlPoints.map { it.scaledV(scale) })
        is Polyline2D -> copy(points = points.map { it.scaledV(scale) })
    }

    /**
     * The segment yields just its ends and the polyline its own list; only the arc sampler
     * receives maxSegmentLength.
     */
    fun samplePoints(maxSegmentLength: Double = PI / 48.0): List<OwnedUv> = when (this) {
        is Line2D -> listOf(a, b)
        is CircleArc2D -> samplePcurveArc(center, radius, a0, sweep, maxSegmentLength)
        is Nurbs2D -> sampleNurbs2D(this)
        is Polyline2D -> points
    }

    fun evaluate(t: Double): OwnedUv? = when (this) {
        is Line2D -> {
            // Out-of-range parameters clamp to the ends, so t = 1.5 returns b.
            val tt = t.coerceIn(0.0, 1.0)
            OwnedUv(
                u = a.u + (b.u - a.u) * tt,
                v = a.v + (b.v - a.v) * tt,
            )
        }
        is CircleArc2D -> {
            val tt = t.coerceIn(0.0, 1.0)
            // With a0 = 0, sweep = PI and t = 0.5, angle is PI/2, the point radius above the
            // centre in V.
            val angle = a0 + sweep * tt
            OwnedUv(
                u = center.u + radius * cos(angle),
                v = center.v + radius * sin(angle),
            )
        }
        is Nurbs2D -> evalNurbs2D(this, t)
        is Polyline2D -> evalUvPolyline(points, t)
    }

    /**
     * Only NURBS curves report their own range; the others use 0 to 1, matching the clamp in
     * evaluate.
     */
    fun parameterStart(): Double = when (this) {
        is Nurbs2D -> uStart
        else -> 0.0
    }

    fun parameterEnd(): Double = when (this) {
        is Nurbs2D -> uEnd
        else -> 1.0
    }
}
