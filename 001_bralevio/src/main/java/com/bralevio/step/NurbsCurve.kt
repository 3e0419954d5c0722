/*
 * Reads a rational B-spline curve from STEP records, evaluates points on it, and maps 3D or 2D
 * endpoints back to curve parameters. fromStep builds the degree, control points, weights and
 * expanded knot vector, and checks that the knot count matches. point finds the knot span with
 * findSpan, gets the span's basis values from basisFuns, and takes the weighted average.
 * ownedCurve3D and ownedPcurve2D choose trim parameters from the curve ends, or with invert, which
 * samples point. circularArcProof splits a degree-2 curve into quadratic Bezier pieces and accepts
 * it only if every piece is an exact arc of one shared circle.
 */
package com.bralevio.step

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sqrt

/**
 * NURBS curve from ISO 10303-21 B_SPLINE_CURVE(_WITH_KNOTS) +
 * optional RATIONAL_B_SPLINE_CURVE weights. Points are evaluated from the
 * B-spline basis functions with rational weights.
 */
class NurbsCurve(
    private val deg: Int,
    private val ctrl: Array<Vec3>,
    private val weight: DoubleArray,
    private val knot: DoubleArray, // full, expanded
) {
    /**
     * fromStep makes the knot vector n + deg + 1 long, so the valid domain runs from knot[deg] to
     * knot[n].
     */
    private val n = ctrl.size // number of control points
    // Bounded parameter domain of the curve.
    val uMin: Double get() = knot[deg]
    /**
     * With 3 control points, degree 2 and knots [0,0,0,1,1,1], uMin is knot[2] = 0 and uMax is
     * knot[3] = 1.
     */
    val uMax: Double get() = knot[n]

    /**
     * Evaluates the curve at [u], clamped to `[uMin, uMax]`.
     */
    fun point(u: Double): Vec3 {
        val uu = u.coerceIn(uMin, uMax)
        // Passing n - 1 keeps the span in deg..n-1, so the index span - deg + i below stays within
        // 0..n-1.
        val span = findSpan(n - 1, deg, uu, knot)
        val nb = basisFuns(span, uu, deg, knot)
        var ax = 0.0; var ay = 0.0; var az = 0.0; var aw = 0.0
        for (i in 0..deg) {
            val ci = span - deg + i
            // This sums each control point times its weight and basis value, and separately sums
            // the weights; dividing the two gives the rational point.
            val w = weight[ci] * nb[i]
            ax += ctrl[ci].x * w; ay += ctrl[ci].y * w; az += ctrl[ci].z * w; aw += w
        }
        // When the weighted basis sum is near zero, the span's first control point is returned
        // instead of dividing.
        if (abs(aw) < 1e-12) return ctrl[span - deg]
        return Vec3(ax / aw, ay / aw, az / aw)
    }

    /**
     * Returns an owned NURBS 3D curve built from this curve's control points,
     * weights and knots, trimmed to the parameters of [start] and [end], or
     * null if those parameters are not finite or coincide.
     */
    fun ownedCurve3D(
        start: Vec3,
        end: Vec3,
        provenance: SnapProvenance,
    ): OwnedCurve.Nurbs3D? {
        val pMin = point(uMin)
        val pMax = point(uMax)
        // The tolerance grows with the distance between the curve's ends and between the requested
        // points, with a floor of 1e-7; ends 10 apart give 1e-4.
        val tol = max(1e-7, max(pMin.distanceTo(pMax) * 1e-5, start.distanceTo(end) * 1e-5))
        val closed = pMin.distanceTo(pMax) <= tol
        // The cases are tried in order: a closed curve with coincident endpoints takes the whole
        // domain, then a forward end match, then a reversed one, and otherwise each endpoint is
        // inverted separately.
        val (uA, uB) = when {
            start.distanceTo(end) <= tol && closed -> Pair(uMin, uMax)
            pMin.distanceTo(start) <= tol && pMax.distanceTo(end) <= tol -> Pair(uMin, uMax)
            // A reversed match returns uA greater than uB, so the trimmed curve runs backwards.
            pMin.distanceTo(end) <= tol && pMax.distanceTo(start) <= tol -> Pair(uMax, uMin)
            else -> Pair(invert(start), invert(end))
        }
        // Rejects parameters that are NaN or infinite, and trims of zero length.
        if (!uA.isFinite() || !uB.isFinite() || abs(uB - uA) <= 1e-12) return null
        return OwnedCurve.Nurbs3D(
            deg,
            ctrl.toList(),
            weight.toList(),
            knot.toList(),
            uA,
            uB,
            provenance,
            false,
        )
    }

    /**
     * Works like ownedCurve3D but treats the curve as lying in the uv plane: endpoints get z = 0
     * for distance checks, and each control point's z is dropped in the result. Returns null when
     * either endpoint is missing.
     */
    fun ownedPcurve2D(
        start: OwnedUv?,
        end: OwnedUv?,
        provenance: SnapProvenance,
    ): OwnedPcurve.Nurbs2D? {
        if (start == null || end == null) return null

        val pMin = point(uMin)
        val pMax = point(uMax)
        val start3 = Vec3(start.u, start.v, 0.0)
        val end3 = Vec3(end.u, end.v, 0.0)
        val tol = max(1e-7, max(pMin.distanceTo(pMax) * 1e-5, start3.distanceTo(end3) * 1e-5))
        val closed = pMin.distanceTo(pMax) <= tol
        val (uA, uB) = when {
            start3.distanceTo(end3) <= tol && closed -> Pair(uMin, uMax)
            pMin.distanceTo(start3) <= tol && pMax.distanceTo(end3) <= tol -> Pair(uMin, uMax)
            pMin.distanceTo(end3) <= tol && pMax.distanceTo(start3) <= tol -> Pair(uMax, uMin)
            else -> Pair(invert(start3), invert(end3))
        }
        if (!uA.isFinite() || !uB.isFinite() || abs(uB - uA) <= 1e-12) return null
        return OwnedPcurve.Nurbs2D(
            deg,
            ctrl.map { OwnedUv(it.x, it.y) },
            weight.toList(),
            knot.toList(),
            uA,
            uB,
            provenance,
            false,
        )
    }

    // Coarse sampling for the closest parameter, refined by ternary search.
    fun invert(target: Vec3): Double {
        // Samples parameters 0..64 over the domain, 65 points including both ends.
        val samples = 64
        var bestU = uMin
        var bestD = Double.MAX_VALUE
        val span = uMax - uMin
        // A domain of zero length has only one parameter to return.
        if (span <= 1e-12) return uMin

        for (k in 0..samples) {
            val u = uMin + span * k / samples
            val d = point(u).distanceTo(target)
            if (d < bestD) {
                bestD = d
                bestU = u
            }
        }

        // The search bracket is one sample step on each side of the best sample, clamped to the
        // domain; the ternary search assumes distance has a single minimum inside it.
        var lo = (bestU - span / samples).coerceAtLeast(uMin)
        var hi = (bestU + span / samples).coerceAtMost(uMax)
        // Each pass keeps two thirds of the bracket, so 24 passes shrink it by about (2/3)^24 ≈
        // 6e-5.
        repeat(24) {
            val m1 = lo + (hi - lo) / 3
            val m2 = hi - (hi - lo) / 3
            val d1 = point(m1).distanceTo(target)
            val d2 = point(m2).distanceTo(target)
            if (d1 <= d2) hi = m2 else lo = m1
        }
        return (lo + hi) / 2
    }

    /**
     * Accepts only degree 2 with an odd number of control points and positive finite weights. Both
     * end knots must appear three times and each inner knot twice, so each control triple i, i+1,
     * i+2 forms its own rational quadratic Bezier piece. For example, 5 points need runs
     * [(0,3),(a,2),(1,3)], which is 8 knots and 2 pieces.
     */
    internal fun circularArcProof(start: Vec3, end: Vec3): NurbsCircularArcProof? {
        if (deg != 2 || ctrl.size < 3 || ctrl.size % 2 == 0) return null
        if (weight.any { !it.isFinite() || it <= 0.0 }) return null
        val runs = knotRuns() ?: return null
        val segmentCount = (ctrl.size - 1) / 2
        if (runs.size != segmentCount + 1) return null
        if (runs.first().second != 3 || runs.last().second != 3) return null
        if (runs.drop(1).dropLast(1).any { it.second != 2 }) return null

        val segments = ArrayList<BezierCircleSegment>(segmentCount)
        for (segmentIndex in 0 until segmentCount) {
            val i = segmentIndex * 2
            val segment = bezierCircleSegment(
                start = ctrl[i],
                mid = ctrl[i + 1],
                end = ctrl[i + 2],
                w0 = weight[i],
                w1 = weight[i + 1],
                w2 = weight[i + 2],
            ) ?: return null
            segments += segment
        }

        // Every piece must match the first piece's center and radius within tol, and its normal
        // must be nearly parallel (dot at least 0.9999).
        val first = segments.first()
        val center = first.center
        val radius = first.radius
        val normal = first.normal
        val tol = max(1e-6, radius * 1e-5)
        var totalSweep = 0.0
        for (segment in segments) {
            if (segment.center.distanceTo(center) > tol) return null
            if (abs(segment.radius - radius) > tol) return null
            if (segment.normal.dot(normal) < 0.9999) return null
            totalSweep += segment.sweep
        }
        // Signed sweeps are summed, and a total of about zero is rejected.
        if (abs(totalSweep) <= 1e-6) return null

        val curveStart = segments.first().start
        val curveEnd = segments.last().end
        val closed = curveStart.distanceTo(curveEnd) <= tol
        // If start matches the curve start, the sweep is kept; if it matches the curve end, the
        // sweep is negated. On a closed curve, end may equal either endpoint.
        return when {
            start.distanceTo(curveStart) <= tol &&
                (end.distanceTo(curveEnd) <= tol || (closed && end.distanceTo(curveStart) <= tol)) ->
                proofFrom(center, radius, normal, start, totalSweep)
            start.distanceTo(curveEnd) <= tol &&
                (end.distanceTo(curveStart) <= tol || (closed && end.distanceTo(curveEnd) <= tol)) ->
                proofFrom(center, radius, normal, start, -totalSweep)
            else -> null
        }
    }

    private data class BezierCircleSegment(
        val start: Vec3,
        val end: Vec3,
        val center: Vec3,
        val normal: Vec3,
        val radius: Double,
        val sweep: Double,
    )

    /**
     * Groups knots that lie within 1e-10 of the first value in their run into (value, count)
     * pairs; [0,0,0,0.5,0.5,1,1,1] gives [(0,3),(0.5,2),(1,3)]. Returns null for an empty vector.
     */
    private fun knotRuns(): List<Pair<Double, Int>>? {
        if (knot.isEmpty()) return null
        val out = mutableListOf<Pair<Double, Int>>()
        var current = knot.first()
        var count = 1
        for (i in 1 until knot.size) {
            val value = knot[i]
            if (abs(value - current) <= 1e-10) {
                count += 1
            } else {
                // A value lower than the current run makes the vector decreasing, and the whole
                // grouping is rejected.
                if (value <= current) return null
                out.add(Pair(current, count))
                current = value
                count = 1
            }
        }
        out.add(Pair(current, count))
        return out
    }

    private fun bezierCircleSegment(
        start: Vec3,
        mid: Vec3,
        end: Vec3,
        w0: Double,
        w1: Double,
        w2: Double,
    ): BezierCircleSegment? {
        // Here a circular piece needs equal end weights and a normalized middle weight
        // w1/sqrt(w0*w2) equal to cos(half the sweep).
        val endpointWeight = sqrt(w0 * w2)
        if (endpointWeight <= 0.0) return null
        if (abs(w0 - w2) > max(1e-8, endpointWeight * 1e-6)) return null
        val weightRatio = w1 / endpointWeight
        // The ratio must lie strictly between 0 and 1; at 1 or above, the conic is a parabola or
        // hyperbola, not a circle.
        if (weightRatio <= 1e-8 || weightRatio >= 0.99999999) return null

        // The control polygon legs are the end tangents, and their cross product gives the plane
        // normal.
        val tangent0 = mid - start
        val tangent1 = end - mid
        if (tangent0.length() <= 1e-9 || tangent1.length() <= 1e-9) return null
        val normal = tangent0.cross(tangent1).normalized()
        if (!(normal.length() > 1e-9)) return null

        // The radial lines through start and end are perpendicular to the tangents in the plane,
        // and the center is where they meet.
        val radial0 = normal.cross(tangent0).normalized()
        if (!(radial0.length() > 1e-9)) return null
        val radial1 = normal.cross(tangent1).normalized()
        if (!(radial1.length() > 1e-9)) return null
        val center = lineIntersectionInPlane(start, radial0, end, radial1, normal) ?: return null

        val r0 = start - center
        val r2 = end - center
        val radius = r0.length()
        if (radius <= 1e-7) return null
        val tol = max(1e-6, radius * 1e-5)
        // The end must be at the same radius, the middle point must lie in the circle's plane, and
        // both radii must be perpendicular to their tangents.
        if (abs(r2.length() - radius) > tol) return null
        if (abs((mid - center).dot(normal)) > tol) return null
        if (abs(r0.dot(tangent0.normalized())) > tol) return null
        if (abs(r2.dot(tangent1.normalized())) > tol) return null

        // The signed angle from the start radius to the end radius about normal lies within (-π,
        // π].
        val sweep = atan2(r0.cross(r2).dot(normal), r0.dot(r2))
        val absSweep = abs(sweep)
        // Near-zero sweeps and sweeps close to a half turn are rejected.
        if (absSweep <= 1e-7 || absSweep >= 3.141591653589793) return null
        // A quarter arc, sweep π/2, needs a weight ratio of cos(π/4) ≈ 0.7071.
        val expectedMiddleWeight = cos(absSweep * 0.5)
        if (abs(weightRatio - expectedMiddleWeight) > max(1e-6, expectedMiddleWeight * 1e-5)) return null
        return BezierCircleSegment(start, end, center, normal, radius, sweep)
    }

    private fun lineIntersectionInPlane(
        a: Vec3,
        u: Vec3,
        b: Vec3,
        v: Vec3,
        normal: Vec3,
    ): Vec3? {
        // Solves a + u s = b + v t in the plane: crossing with v and dotting with normal removes
        // t. A zero denom means the lines are parallel.
        val denom = u.cross(v).dot(normal)
        if (abs(denom) <= 1e-12) return null
        val s = (b - a).cross(v).dot(normal) / denom
        if (!s.isFinite()) return null
        return a + u * s
    }

    private fun proofFrom(
        center: Vec3,
        radius: Double,
        normal: Vec3,
        start: Vec3,
        sweep: Double,
    ): NurbsCircularArcProof? {
        // xAxis points toward start; for a negative sweep the normal is flipped, so the arc always
        // runs a positive angle from xAxis toward yAxis.
        val xAxis = (start - center).normalized()
        if (!(xAxis.length() > 1e-9)) return null
        val cleanNormal = if (sweep >= 0.0) normal else normal * -1.0
        val yAxis = cleanNormal.cross(xAxis).normalized()
        if (!(yAxis.length() > 1e-9)) return null
        return NurbsCircularArcProof(center, xAxis, yAxis, radius, abs(sweep))
    }

    /**
     * Binary search for the span where knots[mid] <= u < knots[mid+1]. A u at or past knots[nn +
     * 1] returns nn, so the end of the domain still gets a valid span.
     */
    private fun findSpan(
        nn: Int, p: Int, u: Double, knots: DoubleArray,
    ): Int {
        if (u >= knots[nn + 1]) return nn
        if (u <= knots[p]) return p
        var low = p
        var high = nn + 1
        var mid = (low + high) / 2
        while (u < knots[mid] || u >= knots[mid + 1]) {
            if (u < knots[mid]) high = mid else low = mid
            mid = (low + high) / 2
        }
        return mid
    }

    /**
     * Computes the p + 1 basis values that are nonzero at u on span i with the triangular Cox–de
     * Boor recurrence. A zero denominator from repeated knots contributes 0.
     */
    private fun basisFuns(i: Int, u: Double, p: Int, knots: DoubleArray): DoubleArray {
        val n = DoubleArray(p + 1)
        n[0] = 1.0
        val left = DoubleArray(p + 1)
        val right = DoubleArray(p + 1)
        for (j in 1..p) {
            left[j] = u - knots[i + 1 - j]
            right[j] = knots[i + j] - u
            var saved = 0.0
            for (r in 0 until j) {
                val denom = right[r + 1] + left[j - r]
                val temp = if (kotlin.math.abs(denom) < 1e-12) 0.0 else n[r] / denom
                n[r] = saved + right[r + 1] * temp
                saved = left[j - r] * temp
            }
            n[j] = saved
        }
        return n
    }

    companion object {
        /**
         * A missing or non-numeric value gives 0, and fractional numbers are truncated.
         */
        private fun numI(v: V?): Int = ((v as? V.Num)?.v ?: 0.0).toInt()

        /**
         * Follows a reference, using the instance's cartesianPoint if it has one, otherwise the
         * first list parameter of its CARTESIAN_POINT record. A missing z or a non-numeric
         * coordinate becomes 0.
         */
        private fun pt(v: V, file: StepFile): Vec3? {
            val inst = (v as? V.Ref)?.let { file.get(it.id) } ?: return null
            inst.cartesianPoint?.let { return it }
            val rec = inst.record("CARTESIAN_POINT") ?: return null
            val c = rec.params.firstOrNull { it is V.Lst } as? V.Lst ?: return null
            if (c.items.size < 2) return null
            return Vec3(
                (c.items[0] as? V.Num)?.v ?: 0.0,
                (c.items[1] as? V.Num)?.v ?: 0.0,
                (c.items.getOrNull(2) as? V.Num)?.v ?: 0.0,
            )
        }

        /**
         * Repeats each knot by its multiplicity, so knots (0,1) with multiplicities (3,3) give
         * [0,0,0,1,1,1]. Any non-numeric entry, or lists of different sizes, gives null.
         */
        private fun expand(knots: V.Lst, mults: V.Lst): DoubleArray? {
            val kv = knots.items.map { (it as? V.Num)?.v ?: return null }
            val mv = mults.items.map { (it as? V.Num)?.v?.toInt() ?: return null }
            if (kv.size != mv.size) return null
            val out = mutableListOf<Double>()
            for (i in kv.indices) repeat(mv[i]) { out.add(kv[i]) }
            return out.toDoubleArray()
        }

        /**
         * With a separate B_SPLINE_CURVE record, degree and control points come from it, and
         * multiplicities and knots are the first two knot-record parameters. Otherwise the single
         * knot record carries degree at index 1, points at 2, multiplicities at 6 and knots at 7.
         */
        fun fromStep(curve: Instance, file: StepFile): NurbsCurve? {
            val crec = curve.record("B_SPLINE_CURVE")
            val krec = curve.record("B_SPLINE_CURVE_WITH_KNOTS") ?: return null
            val rrec = curve.record("RATIONAL_B_SPLINE_CURVE")
            val deg: Int
            val ctrlV: V.Lst
            val multV: V.Lst
            val knotV: V.Lst
            if (crec != null) {
                deg = numI(crec.params.getOrNull(0))
                ctrlV = crec.params.getOrNull(1) as? V.Lst ?: return null
                multV = krec.params.getOrNull(0) as? V.Lst ?: return null
                knotV = krec.params.getOrNull(1) as? V.Lst ?: return null
            } else {
                deg = numI(krec.params.getOrNull(1))
                ctrlV = krec.params.getOrNull(2) as? V.Lst ?: return null
                multV = krec.params.getOrNull(6) as? V.Lst ?: return null
                knotV = krec.params.getOrNull(7) as? V.Lst ?: return null
            }
            val ctrl = ctrlV.items.map { pt(it, file) ?: return null }
            // The degree must be below the control point count, so each span has deg + 1 points.
            if (ctrl.size < 2 || deg < 1 || deg >= ctrl.size) return null
            // Weights default to 1; weights past the control count are ignored, and a short list
            // leaves the rest at 1.
            val weights = DoubleArray(ctrl.size) { 1.0 }
            if (rrec != null) {
                (rrec.params.getOrNull(0) as? V.Lst)?.items?.forEachIndexed { i, w ->
                    if (i < weights.size) weights[i] = (w as? V.Num)?.v ?: 1.0
                }
            }
            // A curve with 4 control points and degree 3 needs 8 knots; negative or non-numeric
            // multiplicities count as 0 in this sum.
            val knotCount = ctrl.size + deg + 1
            val multTotal = multV.items.sumOf {
                ((it as? V.Num)?.v?.toInt() ?: 0).coerceAtLeast(0).toLong()
            }
            if (multTotal != knotCount.toLong()) return null
            val uKnots = expand(knotV, multV) ?: return null
            // Checked again after expansion, since expand drops nothing but may differ when
            // multiplicities were not whole numbers.
            if (uKnots.size != knotCount) return null
            return NurbsCurve(deg, ctrl.toTypedArray(), weights, uKnots)
        }
    }
}
