/*
 * Turns arcs, polylines and NURBS curves, in 3D and in surface UV space, into sampled point lists
 * or single points. Arcs are sampled at even angle steps, and NURBS curves at a count set by their
 * control points. Polylines are evaluated by arc length. NURBS evaluation checks sizes, clamps the
 * parameter, finds the knot span, computes basis values and takes a weighted average.
 */
package com.bralevio.step

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

internal const val SNAP_PROOF_RATIONAL_CIRCULAR_ARC = "rational circular arc proof"

internal fun sampleArc(
    center: Vec3,
    xAxis: Vec3,
    yAxis: Vec3,
    r1: Double,
    r2: Double,
    a0: Double,
    sweep: Double,
    maxAngleStep: Double,
): List<Vec3> {
    // Rounds up so no step exceeds maxAngleStep, with at least one step; the 1e-6 floor avoids
    // dividing by zero. For sweep π/2 and step 0.3, 1.571/0.3 = 5.24 gives 6 steps and 7 points,
    // both ends included. A negative sweep runs backward.
    val steps = max(1, ceil(abs(sweep) / max(maxAngleStep, 1e-6)).toInt())
    return List(steps + 1) { i ->
        val t = i.toDouble() / steps
        evalArc(center, xAxis, yAxis, r1, r2, a0 + sweep * t)
    }
}

/**
 * Gives a point on an ellipse with radius r1 along xAxis and r2 along yAxis.
 */
internal fun evalArc(
    center: Vec3,
    xAxis: Vec3,
    yAxis: Vec3,
    r1: Double,
    r2: Double,
    angle: Double,
): Vec3 = center + xAxis * (r1 * cos(angle)) + yAxis * (r2 * sin(angle))

/**
 * Maps t, clamped to 0..1, to that fraction of total length. A zero-length polyline returns its
 * first point. For (0,0,0),(3,0,0),(3,4,0) and t 0.5, the total is 7 and the target is 3.5. The
 * first segment ends at 3, so the result lies 0.125 along the second segment, at (3,0.5,0).
 */
internal fun evalPolyline(points: List<Vec3>, t: Double): Vec3? {
    if (points.isEmpty()) return null
    if (points.size == 1) return points.first()
    val lengths = points.zipWithNext().sumOf { (a, b) -> a.distanceTo(b) }
    if (lengths <= 1e-12) return points.first()
    var walked = 0.0
    val target = lengths * t.coerceIn(0.0, 1.0)
    for ((a, b) in points.zipWithNext()) {
        val len = a.distanceTo(b)
        // Skipping empty segments keeps the division below off near-zero lengths.
        if (len <= 1e-12) continue
        if (walked + len >= target) {
            val local = ((target - walked) / len).coerceIn(0.0, 1.0)
            return a + (b - a) * local
        }
        walked += len
    }
    return points.last()
}

internal fun samplePcurveArc(
    center: OwnedUv,
    radius: Double,
    a0: Double,
    sweep: Double,
    maxAngleStep: Double,
): List<OwnedUv> {
    val steps = max(1, ceil(abs(sweep) / max(maxAngleStep, 1e-6)).toInt())
    return List(steps + 1) { i ->
        val local = i.toDouble() / steps
        val angle = a0 + sweep * local
        OwnedUv(center.u + radius * cos(angle), center.v + radius * sin(angle))
    }
}

/**
 * Runs the same arc-length walk as evalPolyline, on UV pairs.
 */
internal fun evalUvPolyline(points: List<OwnedUv>, t: Double): OwnedUv? {
    if (points.isEmpty()) return null
    if (points.size == 1) return points.first()
    val lengths = points.zipWithNext().sumOf { (a, b) -> uvDistance(a, b) }
    if (lengths <= 1e-12) return points.first()
    var walked = 0.0
    val target = lengths * t.coerceIn(0.0, 1.0)
    for ((a, b) in points.zipWithNext()) {
        val len = uvDistance(a, b)
        if (len <= 1e-12) continue
        if (walked + len >= target) {
            val local = ((target - walked) / len).coerceIn(0.0, 1.0)
            return OwnedUv(
                u = a.u + (b.u - a.u) * local,
                v = a.v + (b.v - a.v) * local,
            )
        }
        walked += len
    }
    return points.last()
}

private fun uvDistance(a: OwnedUv, b: OwnedUv): Double {
    val du = a.u - b.u
    val dv = a.v - b.v
    return sqrt(du * du + dv * dv)
}

/**
 * An invalid curve falls back to its control polygon. Otherwise the curve is sampled evenly from
 * uStart to uEnd with 12 steps per control segment, clamped to 16..192. For example, 5 points give
 * 48 steps.
 */
internal fun sampleNurbs3D(curve: OwnedCurve.Nurbs3D): List<Vec3> {
    if (!isValidNurbs(curve.degree, curve.controlPoints.size, curve.weights.size, curve.knots.size)) {
        return curve.controlPoints
    }
    val steps = ((curve.controlPoints.size - 1) * 12).coerceIn(16, 192)
    return List(steps + 1) { i ->
        val t = curve.uStart + (curve.uEnd - curve.uStart) * i / steps
        evalNurbs3D(curve, t) ?: curve.controlPoints.first()
    }
}

internal fun sampleNurbs2D(curve: OwnedPcurve.Nurbs2D): List<OwnedUv> {
    if (!isValidNurbs(curve.degree, curve.controlPoints.size, curve.weights.size, curve.knots.size)) {
        return curve.controlPoints
    }
    val steps = ((curve.controlPoints.size - 1) * 12).coerceIn(16, 192)
    return List(steps + 1) { i ->
        val t = curve.uStart + (curve.uEnd - curve.uStart) * i / steps
        evalNurbs2D(curve, t) ?: curve.controlPoints.first()
    }
}

internal fun evalNurbs3D(curve: OwnedCurve.Nurbs3D, parameter: Double): Vec3? {
    val count = curve.controlPoints.size
    if (!isValidNurbs(curve.degree, count, curve.weights.size, curve.knots.size)) return null
    // Clamps the parameter between knots[degree] and knots[count]; min and max keep the bounds
    // ordered.
    val u = parameter.coerceIn(
        min(curve.knots[curve.degree], curve.knots[count]),
        max(curve.knots[curve.degree], curve.knots[count]),
    )
    val span = findSpan(count - 1, curve.degree, u, curve.knots)
    val basis = basisFuns(span, u, curve.degree, curve.knots)
    var x = 0.0
    var y = 0.0
    var z = 0.0
    var weightSum = 0.0
    // Only the degree+1 points from span-degree to span have nonzero basis values.
    for (i in 0..curve.degree) {
        val controlIndex = span - curve.degree + i
        val weightedBasis = curve.weights[controlIndex] * basis[i]
        val p = curve.controlPoints[controlIndex]
        x += p.x * weightedBasis
        y += p.y * weightedBasis
        z += p.z * weightedBasis
        weightSum += weightedBasis
    }
    // A near-zero weight sum returns the span's first control point instead of dividing.
    return if (abs(weightSum) <= 1e-12) curve.controlPoints[(span - curve.degree).coerceIn(0, count - 1)]
    else Vec3(x / weightSum, y / weightSum, z / weightSum)
}

internal fun evalNurbs2D(curve: OwnedPcurve.Nurbs2D, parameter: Double): OwnedUv? {
    val count = curve.controlPoints.size
    if (!isValidNurbs(curve.degree, count, curve.weights.size, curve.knots.size)) return null
    val u = parameter.coerceIn(
        min(curve.knots[curve.degree], curve.knots[count]),
        max(curve.knots[curve.degree], curve.knots[count]),
    )
    val span = findSpan(count - 1, curve.degree, u, curve.knots)
    val basis = basisFuns(span, u, curve.degree, curve.knots)
    var uu = 0.0
    var vv = 0.0
    var weightSum = 0.0
    for (i in 0..curve.degree) {
        val controlIndex = span - curve.degree + i
        val weightedBasis = curve.weights[controlIndex] * basis[i]
        val p = curve.controlPoints[controlIndex]
        uu += p.u * weightedBasis
        vv += p.v * weightedBasis
        weightSum += weightedBasis
    }
    return if (abs(weightSum) <= 1e-12) curve.controlPoints[(span - curve.degree).coerceIn(0, count - 1)]
    else OwnedUv(uu / weightSum, vv / weightSum)
}

private fun isValidNurbs(degree: Int, controlCount: Int, weightCount: Int, knotCount: Int): Boolean {
    // A cubic with 4 points needs 8 knots.
    if (degree < 1 || controlCount <= degree || weightCount != controlCount) return false
    return knotCount == controlCount + degree + 1
}

/**
 * Binary search for knots[span] <= u < knots[span+1]. A value at or past knots[n+1] maps to span
 * n, so the curve's end stays inside the last span.
 */
private fun findSpan(n: Int, degree: Int, u: Double, knots: List<Double>): Int {
    if (u >= knots[n + 1]) return n
    if (u <= knots[degree]) return degree
    var low = degree
    var high = n + 1
    var mid = (low + high) / 2
    while (u < knots[mid] || u >= knots[mid + 1]) {
        if (u < knots[mid]) high = mid else low = mid
        mid = (low + high) / 2
    }
    return mid
}

/**
 * Raises the degree one step at a time from distances between u and nearby knots; a zero
 * denominator from repeated knots adds nothing.
 */
private fun basisFuns(span: Int, u: Double, degree: Int, knots: List<Double>): DoubleArray {
    val basis = DoubleArray(degree + 1)
    val left = DoubleArray(degree + 1)
    val right = DoubleArray(degree + 1)
    basis[0] = 1.0
    for (j in 1..degree) {
        left[j] = u - knots[span + 1 - j]
        right[j] = knots[span + j] - u
        var saved = 0.0
        for (r in 0 until j) {
            val denominator = right[r + 1] + left[j - r]
            val temp = if (abs(denominator) <= 1e-12) 0.0 else basis[r] / denominator
            basis[r] = saved + right[r + 1] * temp
            saved = left[j - r] * temp
        }
        basis[j] = saved
    }
    return basis
}
