package com.bralevio.step

/**
 * Sum type for edge geometry owned and evaluated here: lines, arcs, polylines and
 * NURBS curves, each with scaling, sampling and point evaluation.
 */
sealed class OwnedCurve {
    /** Where this curve's snap data came from; defaults to [SnapProvenance.EMPTY]. */
    abstract val provenance: SnapProvenance

    /**
     * Whether the curve is stored exactly rather than approximated. Always `true` for
     * [Line]; defaults to `true` for [Arc] and `false` for [Polyline] and [Nurbs3D].
     */
    abstract val exact: Boolean

    /**
     * Straight segment from [a] to [b] — parameterization: linear between [a] (t=0) and
     * [b] (t=1).
     */
    data class Line(val a: Vec3, val b: Vec3, override val provenance: SnapProvenance = SnapProvenance.EMPTY) : OwnedCurve() {
        /**
         * Declared in the body rather than the constructor, so `copy()` cannot set it and the data
         * class leaves it out of `equals`, `hashCode` and `toString`. Two endpoints fully define a
         * straight segment, so no `Line` is ever marked approximate. By contrast, `exact` on
         * `Arc`, `Polyline` and `Nurbs3D` is a constructor property and does take part in
         * equality.
         */
        override val exact: Boolean get() = true
    }

    /**
     * A (possibly elliptical when [r1] != [r2], circular when equal) arc of
     * angle [sweep] starting at angle [a0] from the center. Parameterization:
     * `center + r1*cos(a)*xAxis + r2*sin(a)*yAxis` for `a = a0 + sweep*t, t∈[0,1]`.
     */
    data class Arc(
        val center: Vec3, val xAxis: Vec3, val yAxis: Vec3,
        val r1: Double, val r2: Double, val a0: Double, val sweep: Double,
        override val provenance: SnapProvenance = SnapProvenance.EMPTY,
        override val exact: Boolean = true,
    ) : OwnedCurve()

    /**
     * Ordered polyline: linear segments between consecutive [points]; t=0
     * corresponds to [points].first(), t=1 to [points].last().
     */
    data class Polyline(val points: List<Vec3>, override val exact: Boolean = false, override val provenance: SnapProvenance = SnapProvenance.EMPTY) : OwnedCurve()

    /**
     * NURBS curve of the given [degree] with [controlPoints], [weights] and [knots],
     * evaluated over the domain [uStart]..[uEnd].
     */
    data class Nurbs3D(
        val degree: Int,
        val controlPoints: List<Vec3>,
        val weights: List<Double>,
        val knots: List<Double>,
        val uStart: Double,
        val uEnd: Double,
        override val provenance: SnapProvenance = SnapProvenance.EMPTY,
        override val exact: Boolean = false,
    ) : OwnedCurve()

    /**
     * Returns a new curve with every position and radius multiplied by [scale].
     * Axis directions, angles ([Arc.a0]/[Arc.sweep]), weights and knots are unchanged.
     */
    fun scaled(scale: Double): OwnedCurve = when (this) {
        is Line -> copy(a = a * scale, b = b * scale)
        is Arc -> copy(center = center * scale, r1 = r1 * scale, r2 = r2 * scale)
        is Polyline -> copy(points = points.map { it * scale })
        is Nurbs3D -> copy(controlPoints = controlPoints.map { it * scale })
    }

    /**
     * Samples points along the curve. A [Line] yields its two endpoints, a [Polyline]
     * its own points; an [Arc] is sampled with at most [maxAngleStep] radians between
     * samples.
     */
    fun samplePoints(maxAngleStep: Double = Math.PI / 48.0): List<Vec3> = when (this) {
        is Line -> listOf(a, b)
        is Arc -> sampleArc(center, xAxis, yAxis, r1, r2, a0, sweep, maxAngleStep)
        is Polyline -> points
        is Nurbs3D -> sampleNurbs3D(this)
    }

    /**
     * Evaluates the curve at parameter [t]. [Line] and [Arc] clamp [t] to [0, 1];
     * may return null when the point cannot be evaluated.
     */
    fun evaluate(t: Double): Vec3? = when (this) {
        is Line -> a + (b - a) * t.coerceIn(0.0, 1.0)
        is Arc -> evalArc(center, xAxis, yAxis, r1, r2, a0 + sweep * t.coerceIn(0.0, 1.0))
        is Polyline -> evalPolyline(points, t)
        is Nurbs3D -> evalNurbs3D(this, t)
    }
}
