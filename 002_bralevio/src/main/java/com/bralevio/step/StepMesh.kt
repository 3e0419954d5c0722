/*
 * Turns curves into point lists and finds points along them. Circular or elliptic arcs, in 3D and
 * in UV space, are sampled at evenly spaced angles. Polylines are evaluated by a fraction of their
 * total length. Rational B-spline curves are sampled at fixed parameter steps. Each B-spline
 * evaluation runs isValidNurbs, then findSpan, then basisFuns, and then blends the weighted
 * control points; a curve that fails the check yields its raw control points instead. The 3D and
 * 2D variants follow the same steps.
 */
package com.bralevio.step

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

const val SNAP_PROOF_RATIONAL_CIRCULAR_ARC = "rational circular arc proof"

internal fun sampleArc(center: Vec3, xAxis: Vec3, yAxis: Vec3, r1: Double, r2: Double, a0: Double, sweep: Double, maxAngleStep: Double): List<Vec3> {
    // The step count comes from the absolute sweep, so a negative sweep still walks backwards from
    // a0. For example, sweep π with maxAngleStep π/8 gives 8 steps and 9 points, both ends
    // included. The 1e-6 floor stops a division by zero when maxAngleStep is zero or negative, and
    // max(1, …) keeps two points even for a zero sweep.
    val steps = max(1, ceil(abs(sweep) / max(maxAngleStep, 1e-6)).toInt())
    return List(steps + 1) { i ->
        val t = a0 + sweep * (i.toDouble() / steps)
        evalArc(center, xAxis, yAxis, r1, r2, t)
    }
}

/**
 * Gives an ellipse point with radius r1 along xAxis and r2 along yAxis; with r1 == r2 and
 * perpendicular unit axes it is a circle.
 */
internal fun evalArc(center: Vec3, xAxis: Vec3, yAxis: Vec3, r1: Double, r2: Double, angle: Double): Vec3 =
    center + xAxis * (cos(angle) * r1) + yAxis * (sin(angle) * r2)

/**
 * Maps t in [0,1] to the point at that fraction of the total length. Example:
 * (0,0,0),(1,0,0),(1,3,0) has total 4; t=0.5 gives target 2, the first segment brings walked to 1,
 * and the second gives local (2-1)/3, so the result is (1,1,0).
 */
internal fun evalPolyline(points: List<Vec3>, t: Double): Vec3? {
    if (points.isEmpty()) return null
    if (points.size == 1) return points.first()
    var total = 0.0
    points.zipWithNext().forEach { (a, b) -> total += a.distanceTo(b) }
    // All points coincide, so there is no length to divide.
    if (total <= 1e-12) return points.first()
    var walked = 0.0
    val target = total * t.coerceIn(0.0, 1.0)
    for ((a, b) in points.zipWithNext()) {
        val len = a.distanceTo(b)
        // Zero-length segments are skipped so that len never divides as zero.
        if (len <= 1e-12) continue
        if (walked + len >= target) {
            val local = ((target - walked) / len).coerceIn(0.0, 1.0)
            return a + (b - a) * local
        }
        walked += len
    }
    // Reached when skipped tiny segments or rounding leave walked + len just below target.
    return points.last()
}

/**
 * Same angle stepping as sampleArc, but for a circle of one radius in UV space.
 */
internal fun samplePcurveArc(center: OwnedUv, radius: Double, a0: Double, sweep: Double, maxAngleStep: Double): List<OwnedUv> {
    val steps = max(1, ceil(abs(sweep) / max(maxAngleStep, 1e-6)).toInt())
    return List(steps + 1) { i ->
        val angle = a0 + sweep * (i.toDouble() / steps)
        OwnedUv(center.u + cos(angle) * radius, center.v + sin(angle) * radius)
    }
}

/**
 * UV counterpart of evalPolyline, measured with the planar distance defined at the end of the
 * file.
 */
internal fun evalUvPolyline(points: List<OwnedUv>, t: Double): OwnedUv? {
    if (points.isEmpty()) return null
    if (points.size == 1) return points.first()
    var total = 0.0
    points.zipWithNext().forEach { (a, b) -> total += distance(a, b) }
    if (total <= 1e-12) return points.first()
    var walked = 0.0
    val target = total * t.coerceIn(0.0, 1.0)
    for ((a, b) in points.zipWithNext()) {
        val len = distance(a, b)
        if (len <= 1e-12) continue
        if (walked + len >= target) {
            val local = ((target - walked) / len).coerceIn(0.0, 1.0)
            return OwnedUv(a.u + (b.u - a.u) * local, a.v + (b.v - a.v) * local)
        }
        walked += len
    }
    return points.last()
}

internal fun sampleNurbs3D(curve: OwnedCurve.Nurbs3D): List<Vec3> {
    if (!isValidNurbs(curve.degree, curve.controlPoints.size, curve.weights.size, curve.knots.size)) return curve.controlPoints
    // The sample count is 12 per control segment, clamped to [16, 192]. Four control points give
    // 36 samples (37 points), and two give 12, which is raised to 16.
    val samples = (curve.controlPoints.size - 1).times(12).coerceIn(16, 192)
    return List(samples + 1) { i ->
        val t = curve.uStart + (curve.uEnd - curve.uStart) * i / samples
        evalNurbs3D(curve, t) ?: curve.controlPoints.first()
    }
}

internal fun sampleNurbs2D(curve: OwnedPcurve.Nurbs2D): List<OwnedUv> {
    if (!isValidNurbs(curve.degree, curve.controlPoints.size, curve.weights.size, curve.knots.size)) return curve.controlPoints
    val samples = (curve.controlPoints.size - 1).times(12).coerceIn(16, 192)
    return List(samples + 1) { i ->
        val t = curve.uStart + (curve.uEnd - curve.uStart) * i / samples
        evalNurbs2D(curve, t) ?: curve.controlPoints.first()
    }
}

internal fun evalNurbs3D(curve: OwnedCurve.Nurbs3D, parameter: Double): Vec3? {
    val n = curve.controlPoints.size
    if (!isValidNurbs(curve.degree, n, curve.weights.size, curve.knots.size)) return null
    // The valid domain runs from knots[degree] to knots[n]; min/max keeps coerceIn from failing if
    // those knots are in descending order.
    val u0 = curve.knots[curve.degree]
    val u1 = curve.knots[n]
    val u = parameter.coerceIn(min(u0, u1), max(u0, u1))
    val span = findSpan(n - 1, curve.degree, u, curve.knots)
    val basis = basisFuns(span, u, curve.degree, curve.knots)
    var x = 0.0; var y = 0.0; var z = 0.0; var wSum = 0.0
    for (j in 0..curve.degree) {
        // The degree+1 basis values belong to control points span-degree through span.
        val ci = span - curve.degree + j
        val w = curve.weights[ci] * basis[j]
        val p = curve.controlPoints[ci]
        x += p.x * w; y += p.y * w; z += p.z * w; wSum += w
    }
    // A zero weighted sum cannot be divided, so the first control point of the span is returned.
    if (abs(wSum) <= 1e-12) return curve.controlPoints[(span - curve.degree).coerceIn(0, n - 1)]
    return Vec3(x / wSum, y / wSum, z / wSum)
}

internal fun evalNurbs2D(curve: OwnedPcurve.Nurbs2D, parameter: Double): OwnedUv? {
    val n = curve.controlPoints.size
    if (!isValidNurbs(curve.degree, n, curve.weights.size, curve.knots.size)) return null
    val u0 = curve.knots[curve.degree]
    val u1 = curve.knots[n]
    val u = parameter.coerceIn(min(u0, u1), max(u0, u1))
    val span = findSpan(n - 1, curve.degree, u, curve.knots)
    val basis = basisFuns(span, u, curve.degree, curve.knots)
    var uu = 0.0; var vv = 0.0; var wSum = 0.0
    for (j in 0..curve.degree) {
        val ci = span - curve.degree + j
        val w = curve.weights[ci] * basis[j]
        val p = curve.controlPoints[ci]
        uu += p.u * w; vv += p.v * w; wSum += w
    }
    if (abs(wSum) <= 1e-12) return curve.controlPoints[(span - curve.degree).coerceIn(0, n - 1)]
    return OwnedUv(uu / wSum, vv / wSum)
}

/**
 * The knot count must equal control count + degree + 1; for example, degree 3 with 4 control
 * points needs 8 knots.
 */
private fun isValidNurbs(degree: Int, controlCount: Int, weightCount: Int, knotCount: Int): Boolean =
    degree >= 1 && controlCount > degree && weightCount == controlCount && knotCount == controlCount + degree + 1

// Binary search for the knot span containing u.
private fun findSpan(n: Int, degree: Int, u: Double, knots: List<Double>): Int {
    // With n+degree+2 knots, knots[n+1] is the domain end, so u at or past it maps to the last
    // span. The search keeps knots[low] <= u < knots[high]. Example: degree 2, knots
    // [0,0,0,1,2,2,2], n=3, u=1.5 gives mid=3, since knots[3]=1 <= 1.5 < knots[4]=2.
    if (u >= knots[n + 1]) return n
    if (u <= knots[degree]) return degree
    var low = degree
    var high = n + 1
    var mid = (low + high).ushr(1)
    while (u < knots[mid] || u >= knots[mid + 1]) {
        if (u < knots[mid]) high = mid else low = mid
        mid = (low + high).ushr(1)
    }
    return mid
}

// Non-zero B-spline basis values at u for the given span; zero denominators contribute nothing.
private fun basisFuns(span: Int, u: Double, degree: Int, knots: List<Double>): DoubleArray {
    val n = DoubleArray(degree + 1)
    val left = DoubleArray(degree + 1)
    val right = DoubleArray(degree + 1)
    n[0] = 1.0
    for (j in 1..degree) {
        left[j] = u - knots[span + 1 - j]
        right[j] = knots[span + j] - u
        var saved = 0.0
        for (r in 0 until j) {
            val denom = right[r + 1] + left[j - r]
            // Repeated knots make both terms zero; skipping them keeps NaN out, though the values
            // may then sum to less than 1.
            val temp = if (abs(denom) <= 1e-12) 0.0 else n[r] / denom
            n[r] = saved + right[r + 1] * temp
            saved = left[j - r] * temp
        }
        n[j] = saved
    }
    return n
}

private fun distance(a: OwnedUv, b: OwnedUv): Double {
    val du = a.u - b.u
    val dv = a.v - b.v
    return sqrt(du * du + dv * dv)
}
