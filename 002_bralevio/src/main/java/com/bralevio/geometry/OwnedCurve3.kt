/*
 * Models 3D curves as a sealed set of shapes, each carrying a quality tag; OwnedGeometryBoundary
 * takes the lowest tag among its curves and surfaces as its own default quality.
 */
package com.bralevio.geometry

import com.bralevio.step.Vec3

sealed class OwnedCurve3 {
    abstract val quality: OwnedGeometryQuality

    data class Line(val a: Vec3, val b: Vec3, override val quality: OwnedGeometryQuality = OwnedGeometryQuality.OWNED_ANALYTIC) : OwnedCurve3()
    data class Circle(val center: Vec3, val normal: Vec3, val radius: Double, override val quality: OwnedGeometryQuality = OwnedGeometryQuality.OWNED_ANALYTIC) : OwnedCurve3()
    data class Arc(
        val center: Vec3,
        val xAxis: Vec3,
        val yAxis: Vec3,
        val r1: Double,
        val r2: Double,
        val startAngle: Double,
        val sweepAngle: Double,
        override val quality: OwnedGeometryQuality = OwnedGeometryQuality.OWNED_ANALYTIC,
    ) : OwnedCurve3()
    /**
     * Unlike the other variants, Polyline has no default quality, so each caller must state one.
     */
    data class Polyline(val points: List<Vec3>, val closed: Boolean, override val quality: OwnedGeometryQuality) : OwnedCurve3()
}
