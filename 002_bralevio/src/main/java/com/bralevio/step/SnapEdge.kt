/*
 * Models snap edges as a sealed set of line, arc and polyline shapes, each with provenance and an
 * exactness flag, and scales any of them by one factor.
 */
package com.bralevio.step

sealed class SnapEdge {
    /**
     * Line fixes this to true; Arc defaults to true and Poly to false, though both accept an
     * override.
     */
    abstract val exact: Boolean
    abstract val provenance: SnapProvenance

    class Line(val a: Vec3, val b: Vec3, override val provenance: SnapProvenance = SnapProvenance.EMPTY) : SnapEdge() {
        override val exact: Boolean
            get() = true
    }

    class Arc(
        val center: Vec3,
        val xAxis: Vec3,
        val yAxis: Vec3,
        val r1: Double,
        val r2: Double,
        val a0: Double,
        val sweep: Double,
        override val provenance: SnapProvenance = SnapProvenance.EMPTY,
        override val exact: Boolean = true,
    ) : SnapEdge()

    class Poly(
        val pts: List<Vec3>,
        override val exact: Boolean = false,
        override val provenance: SnapProvenance = SnapProvenance.EMPTY,
    ) : SnapEdge()

    /**
     * Multiplies positions, points and the arc's r1 and r2 by scale, while arc axes, a0 and sweep
     * are kept unchanged; provenance and exact carry over to the new edge.
     */
    fun scaled(scale: Double): SnapEdge = when (this) {
        is Line -> Line(a * scale, b * scale, provenance)
        is Arc -> Arc(center * scale, xAxis, yAxis, r1 * scale, r2 * scale, a0, sweep, provenance, exact)
        is Poly -> Poly(pts.map { it * scale }, exact, provenance)
    }
}
