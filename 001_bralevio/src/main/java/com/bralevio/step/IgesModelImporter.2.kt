package com.bralevio.step

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong

class IgesModelImporter : ModelImporter {

    // Interpretation 1: x,y pairs sharing one z; 2: x,y,z triples; 3: x,y,z plus three extra values per point.
    private fun copiousDataPoints(values: List<Double>, transform: (Double, Double, Double) -> Vec3): List<Vec3> {
        if (values.size < 3) return emptyList()
        // Any other interpretation value yields an empty list.
        val interpretation = values[0].roundToLong().toInt()
        val points = mutableListOf<Vec3>()
        when (interpretation) {
            1 -> {
                val z = values[1]
                var i = 2
                // An odd trailing value is ignored.
                while (i + 1 < values.size) {
                    points.add(transform(values[i], values[i + 1], z))
                    i += 2
                }
            }
            2 -> {
                val start = tupleStart(values, stride = 3, defaultStart = 1)
                var i = start
                while (i + 2 < values.size) {
                    points.add(transform(values[i], values[i + 1], values[i + 2]))
                    i += 3
                }
            }
            3 -> {
                val start = tupleStart(values, stride = 6, defaultStart = 1)
                var i = start
                while (i + 5 < values.size) {
                    points.add(transform(values[i], values[i + 1], values[i + 2]))
                    i += 6
                }
            }
        }
        // Non-finite points are removed after the transform.
        return points.filter { it.x.isFinite() && it.y.isFinite() && it.z.isFinite() }
    }

    // Tuples start at index 2 when index 1 holds a count that matches the remaining values.
    private fun tupleStart(values: List<Double>, stride: Int, defaultStart: Int): Int {
        val count = values.getOrNull(1)?.roundToLong()?.toInt()
        // Example: stride 3 and values [2, 2, x, y, z, x, y, z]: 8 − 2 = 6 = 2 × 3, so tuples
        // start at index 2. Otherwise index 1 is read as the first coordinate.
        return if (count != null && count >= 0 && values.size - 2 == count * stride) 2 else defaultStart
    }

    private data class IgesBsplineCurve(
        val degree: Int,
        val knots: List<Double>,
        val weights: List<Double>,
        val controls: List<Vec3>,
        val start: Double,
        val end: Double,
    )

    private data class IgesBsplineSurface(
        val degreeU: Int,
        val degreeV: Int,
        val knotsU: List<Double>,
        val knotsV: List<Double>,
        val weights: DoubleArray,
        val controls: List<Vec3>,
        val countU: Int,
        val countV: Int,
        val u0: Double,
        val u1: Double,
        val v0: Double,
        val v1: Double,
    )

    private fun parseBsplineCurve(values: List<Double>): IgesBsplineCurve? {
        if (values.size < 12) return null
        val upper = values[0].roundToLong().toInt()
        val degree = values[1].roundToLong().toInt()
        val controlCount = upper + 1
        val knotCount = upper + degree + 2
        if (controlCount < 2 || degree < 1 || knotCount <= degree + 1) return null
        var offset = 6
        /**
         * Long arithmetic keeps huge counts from overflowing Int. Example: upper 3, degree 3 gives
         * 4 controls and 8 knots, so 6 + 8 + 4 + 12 + 2 = 32 values are needed, including the
         * trailing start and end.
         */
        if (values.size < offset.toLong() + knotCount + controlCount + controlCount.toLong() * 3 + 2) return null
        val knots = values.subList(offset, offset + knotCount)
        offset += knotCount
        /**
         * Zero or non-finite weights become 1.0 so they cannot cancel the rational denominator.
         */
        val weights = values.subList(offset, offset + controlCount).map { weight ->
            if (weight.isFinite() && abs(weight) > 1e-12) weight else 1.0
        }
        offset += controlCount
        val controls = ArrayList<Vec3>(controlCount)
        repeat(controlCount) {
            controls.add(Vec3(values[offset], values[offset + 1], values[offset + 2]))
            offset += 3
        }
        /**
         * The usable range is knots[degree]..knots[size - degree - 1]. Example: a cubic with 8
         * knots uses knots[3]..knots[4].
         */
        val naturalStart = knots.getOrNull(degree) ?: knots.first()
        val naturalEnd = knots.getOrNull(knots.size - degree - 1) ?: knots.last()
        var start = values.getOrNull(offset) ?: naturalStart
        var end = values.getOrNull(offset + 1) ?: naturalEnd
        val lo = min(naturalStart, naturalEnd)
        val hi = max(naturalStart, naturalEnd)
        /**
         * Requested limits are clamped into that range; if they collapse to one point, the full
         * range is used instead.
         */
        start = start.coerceIn(lo, hi)
        end = end.coerceIn(lo, hi)
        if (abs(end - start) < 1e-12) {
            start = naturalStart
            end = naturalEnd
        }
        return IgesBsplineCurve(degree, knots, weights, controls, start, end)
    }

    private fun sampleBsplineCurve(
        curve: IgesBsplineCurve,
        steps: Int,
        transform: (Double, Double, Double) -> Vec3,
    ): List<Vec3> {
        val points = ArrayList<Vec3>(steps + 1)
        // At least two intervals, so at least three parameter values are tried.
        val count = max(2, steps)
        for (i in 0..count) {
            val t = i.toDouble() / count
            val u = curve.start + (curve.end - curve.start) * t
            // Parameters with a vanishing denominator are skipped, and near-duplicate consecutive
            // points are dropped, so fewer than count + 1 points, even none, may come back.
            val p = evaluateRationalBspline(curve.degree, curve.knots, curve.weights, curve.controls, u) ?: continue
            val placed = transform(p.x, p.y, p.z)
            if (points.isEmpty() || points.last().distanceTo(placed) > 1e-9) {
                points.add(placed)
            }
        }
        return points
    }

    private fun parseBsplineSurface(values: List<Double>): IgesBsplineSurface? {
        if (values.size < 24) return null
        val upperV = values[0].roundToLong().toInt()
        val upperU = values[1].roundToLong().toInt()
        val degreeU = values[2].roundToLong().toInt()
        val degreeV = values[3].roundToLong().toInt()
        val countU = upperU + 1
        val countV = upperV + 1
        if (countU < 2 || countV < 2 || degreeU < 1 || degreeV < 1) return null
        val knotsUCount = upperU + degreeU + 2
        val knotsVCount = upperV + degreeV + 2
        val pointCountLong = countU.toLong() * countV
        var offset = 9
        // Long arithmetic for the same reason. Example: upperU 3, degreeU 3, upperV 2, degreeV 2
        // gives 8 + 6 knots and 12 points, so 9 + 14 + 12 + 36 + 4 = 75.
        val required = offset.toLong() + (upperU.toLong() + degreeU + 2) + (upperV.toLong() + degreeV + 2) +
            pointCountLong + pointCountLong * 3 + 4
        if (values.size < required) return null
        // This cannot overflow, because required, which is at least 4 × pointCount, already fits
        // within values.size.
        val pointCount = pointCountLong.toInt()
        val knotsU = values.subList(offset, offset + knotsUCount)
        offset += knotsUCount
        val knotsV = values.subList(offset, offset + knotsVCount)
        offset += knotsVCount
        val weights = DoubleArray(pointCount) { i ->
            val weight = values[offset + i]
            if (weight.isFinite() && abs(weight) > 1e-12) weight else 1.0
        }
        offset += pointCount
        val controls = ArrayList<Vec3>(pointCount)
        repeat(pointCount) {
            controls.add(Vec3(values[offset], values[offset + 1], values[offset + 2]))
            offset += 3
        }
        val naturalU0 = knotsU.getOrNull(degreeU) ?: knotsU.first()
        val naturalU1 = knotsU.getOrNull(knotsU.size - degreeU - 1) ?: knotsU.last()
        val naturalV0 = knotsV.getOrNull(degreeV) ?: knotsV.first()
        val naturalV1 = knotsV.getOrNull(knotsV.size - degreeV - 1) ?: knotsV.last()
        val uLo = min(naturalU0, naturalU1)
        val uHi = max(naturalU0, naturalU1)
        val vLo = min(naturalV0, naturalV1)
        val vHi = max(naturalV0, naturalV1)
        var u0 = values[offset].coerceIn(uLo, uHi)
        var u1 = values[offset + 1].coerceIn(uLo, uHi)
        var v0 = values[offset + 2].coerceIn(vLo, vHi)
        var v1 = values[offset + 3].coerceIn(vLo, vHi)
        if (abs(u1 - u0) < 1e-12) {
            u0 = naturalU0
            u1 = naturalU1
        }
        if (abs(v1 - v0) < 1e-12) {
            v0 = naturalV0
            v1 = naturalV1
        }
        return IgesBsplineSurface(
            degreeU, degreeV, knotsU, knotsV, weights, controls,
            countU, countV, u0, u1, v0, v1
        )
    }

    /**
     * Moving the control points before evaluation gives the same result as moving the sampled
     * points only when the transform is affine.
     */
    private fun placeBsplineSurface(
        surface: IgesBsplineSurface,
        transform: (Double, Double, Double) -> Vec3,
    ): IgesBsplineSurface =
        surface.copy(controls = surface.controls.map { transform(it.x, it.y, it.z) })

    private data class IgesSurfaceGrid(
        val points: List<Vec3>,
        val uSteps: Int,
        val vSteps: Int,
    )

    private fun sampleBsplineSurface(
        surface: IgesBsplineSurface,
        uStepsIn: Int,
        vStepsIn: Int,
        transform: (Double, Double, Double) -> Vec3,
    ): IgesSurfaceGrid? {
        // At least one step each way, so both parameter ends are always sampled.
        val uSteps = max(1, uStepsIn)
        val vSteps = max(1, vStepsIn)
        val points = ArrayList<Vec3>((uSteps + 1) * (vSteps + 1))
        for (ui in 0..uSteps) {
            val u = surface.u0 + (surface.u1 - surface.u0) * (ui.toDouble() / uSteps)
            for (vi in 0..vSteps) {
                val v = surface.v0 + (surface.v1 - surface.v0) * (vi.toDouble() / vSteps)
                // A single failed sample drops the whole grid, so a returned grid always holds
                // (uSteps + 1) × (vSteps + 1) points, ordered u-major.
                val p = evaluateRationalBsplineSurface(surface, u, v) ?: return null
                points.add(transform(p.x, p.y, p.z))
            }
        }
        return IgesSurfaceGrid(points, uSteps, vSteps)
    }

    private fun evaluateRationalBspline(
        degree: Int,
        knots: List<Double>,
        weights: List<Double>,
        controls: List<Vec3>,
        u: Double,
    ): Vec3? {
        if (controls.isEmpty()) return null
        var denom = 0.0
        var x = 0.0
        var y = 0.0
        var z = 0.0
        for (i in controls.indices) {
            val basis = bsplineBasis(i, degree, u, knots, controls.size) * weights[i]
            denom += basis
            x += controls[i].x * basis
            y += controls[i].y * basis
            z += controls[i].z * basis
        }
        // Null when the weighted basis sum is near zero, which happens outside the knot range or
        // with cancelling weights.
        if (abs(denom) < 1e-12) return null
        return Vec3(x / denom, y / denom, z / denom)
    }

    private fun evaluateRationalBsplineSurface(surface: IgesBsplineSurface, u: Double, v: Double): Vec3? {
        var denom = 0.0
        var x = 0.0
        var y = 0.0
        var z = 0.0
        for (i in 0 until surface.countU) {
            val basisU = bsplineBasis(i, surface.degreeU, u, surface.knotsU, surface.countU)
            // Terms with negligible basis are skipped, which also avoids the inner loop for most
            // rows.
            if (abs(basisU) < 1e-12) continue
            for (j in 0 until surface.countV) {
                val basisV = bsplineBasis(j, surface.degreeV, v, surface.knotsV, surface.countV)
                if (abs(basisV) < 1e-12) continue
                // Controls are laid out with v varying fastest. Example: with countV 3, (i 1, j 2)
                // maps to k 5.
                val k = i * surface.countV + j
                val basis = basisU * basisV * surface.weights[k]
                val c = surface.controls[k]
                denom += basis
                x += c.x * basis
                y += c.y * basis
                z += c.z * basis
            }
        }
        if (abs(denom) < 1e-12) return null
        return Vec3(x / denom, y / denom, z / denom)
    }

    private fun bsplineBasis(i: Int, degree: Int, u: Double, knots: List<Double>, controlCount: Int): Double {
        // Returns zero when the deepest knot read by the recursion, knots[i + degree + 1], would
        // be out of range, so short knot lists never index past their end.
        if (i < 0 || i + degree + 1 >= knots.size) return 0.0
        val n = DoubleArray(degree + 1) { k ->
            val j = i + k
            val inSpan = u >= knots[j] && u < knots[j + 1]
            // Spans are half-open, so at u equal to the last knot every basis would be zero;
            // closing the last control's span makes the curve end reach its final control point.
            val atEnd = j == controlCount - 1 && u >= knots[j] && u <= knots[j + 1]
            if (inSpan || atEnd) 1.0 else 0.0
        }
        // Cox–de Boor, done in place: with k ascending, n[k + 1] still holds the previous degree's
        // value when n[k] is overwritten.
        for (d in 1..degree) {
            for (k in 0..degree - d) {
                val j = i + k
                var left = 0.0
                var right = 0.0
                val leftDen = knots[j + d] - knots[j]
                // A zero-length knot interval adds nothing (0/0 is taken as 0), which handles
                // repeated knots.
                if (abs(leftDen) > 1e-12) {
                    left = (u - knots[j]) / leftDen * n[k]
                }
                val rightDen = knots[j + d + 1] - knots[j + 1]
                if (abs(rightDen) > 1e-12) {
                    right = (knots[j + d + 1] - u) / rightDen * n[k + 1]
                }
                n[k] = left + right
            }
        }
        return n[0]
    }
}
