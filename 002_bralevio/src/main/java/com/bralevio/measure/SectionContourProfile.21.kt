package com.bralevio.measure

import com.bralevio.step.OwnedCurve
import com.bralevio.step.OwnedLoop
import com.bralevio.step.OwnedSurface
import com.bralevio.step.OwnedUv
import com.bralevio.step.StepModel
import com.bralevio.step.Transform
import com.bralevio.step.Vec3
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt

data class SectionContourProfile(val contours: List<SectionContour>) {

    companion object {

        private fun pointSegmentDistance(
            point: PlanePoint2D,
            a: PlanePoint2D,
            b: PlanePoint2D,
        ): Double {
            val du = b.u - a.u
            val dv = b.v - a.v
            val lenSq = du * du + dv * dv
            // A segment with squared length at most 1e-18 (length about 1e-9) is treated as a
            // single point, so the division below never runs on a near-zero denominator.
            if (lenSq <= 1e-18) {
                val pu = point.u - a.u
                val pv = point.v - a.v
                return sqrt(pu * pu + pv * pv)
            }
            // The projection parameter is clamped to [0,1] so the nearest point stays on the
            // segment. For a=(0,0), b=(2,0) and point (3,1), t=1.5 becomes 1 and the distance is
            // 1.
            val t = (((point.u - a.u) * du + (point.v - a.v) * dv) / lenSq).coerceIn(0.0, 1.0)
            val closestU = a.u + du * t
            val closestV = a.v + dv * t
            val pu = point.u - closestU
            val pv = point.v - closestV
            return sqrt(pu * pu + pv * pv)
        }

        /**
         * The endpoints are swapped together with their t values, so a always stays paired with
         * tStart.
         */
        private fun normalizedPlaneInterval(interval: PlaneFaceInterval): PlaneFaceInterval =
            if (interval.tStart <= interval.tEnd) interval
            else interval.copy(tStart = interval.tEnd, tEnd = interval.tStart, a = interval.b, b = interval.a)

        private fun sortedUniquePlaneTValues(values: List<Double>, tolerance: Double): List<Double> {
            val result = mutableListOf<Double>()
            // Non-finite values are dropped before sorting. Each value is compared with the last
            // kept value, so with tolerance 1 the values 0, 0.6 and 1.2 keep 0 and 1.2.
            for (value in values.filter { it.isFinite() }.sorted()) {
                if (result.isEmpty() || abs(value - result.last()) > tolerance) {
                    result.add(value)
                }
            }
            return result
        }

        private fun pointOnPlaneInterval(
            interval: PlaneFaceInterval,
            t: Double,
            axis: Int,
            off: Double,
        ): Vec3 {
            val span = interval.tEnd - interval.tStart
            // A zero-length span returns the start point instead of dividing by zero.
            if (abs(span) <= 1e-12) return interval.a.snapToPlane(axis, off)
            // The fraction is clamped, so a t outside the interval gives the nearer endpoint.
            val fraction = ((t - interval.tStart) / span).coerceIn(0.0, 1.0)
            return interval.a
                .plus(interval.b.minus(interval.a).times(fraction))
                .snapToPlane(axis, off)
        }

        private fun planeIntervalLine(
            interval: PlaneFaceInterval,
            sourceLoops: List<OwnedLoop>,
            requiresMeshSupport: Boolean,
            exact: Boolean,
            provenance: SectionContourProvenance,
        ): SectionContour.Line? {
            val normalized = normalizedPlaneInterval(interval)
            // A line shorter than 1e-5 yields null rather than a degenerate contour.
            return normalized.takeIf { it.a.distanceTo(it.b) > 1e-5 }?.let {
                SectionContour.Line(
                    it.a,
                    it.b,
                    requiresMeshSupport,
                    exact = exact,
                    provenance = provenance.withTrimLoops(sourceLoops),
                )
            }
        }

        private fun collectPlaneLoopIntersections(
            loop: List<Vec3>,
            axis: Int,
            off: Double,
            tolerance: Double,
            direction: Vec3,
            hits: MutableList<PlaneFaceHit>,
            coplanarSegments: MutableList<PlaneFaceInterval>,
            sourceLoop: OwnedLoop? = null  ,
        ) {
            // Fewer than two points form no edge. The modulo below closes the loop from the last
            // point back to the first.
            if (loop.size < 2) return
            for (i in loop.indices) {
                val a = loop[i]
                val b = loop[(i + 1) % loop.size]
                val da = a.axisVal(axis) - off
                val db = b.axisVal(axis) - off
                val aOn = abs(da) <= tolerance
                val bOn = abs(db) <= tolerance
                // An edge lying in the plane is recorded as an interval, not as hits. Its t values
                // are projections onto direction.
                if (aOn && bOn) {
                    val pa = a.snapToPlane(axis, off)
                    val pb = b.snapToPlane(axis, off)
                    if (pa.distanceTo(pb) > 1e-5) {
                        coplanarSegments.add(
                            PlaneFaceInterval(
                                pa.dot(direction),
                                pb.dot(direction),
                                pa,
                                pb,
                                listOfNotNull(sourceLoop),
                            )
                        )
                    }
                    continue
                }
                // A vertex on the plane is reported by both edges that share it. addPlaneFaceHit
                // merges the duplicate.
                if (aOn) {
                    addPlaneFaceHit(hits, a.snapToPlane(axis, off), direction, tolerance, sourceLoop)
                    continue
                }
                if (bOn) {
                    addPlaneFaceHit(hits, b.snapToPlane(axis, off), direction, tolerance, sourceLoop)
                    continue
                }
                // Only a strict sign change counts. Two ends off the plane on the same side give
                // nothing.
                if ((da < 0.0 && db > 0.0) || (da > 0.0 && db < 0.0)) {
                    // This is where the linear offset reaches zero. With da=-1 and db=3, t=0.25.
                    // The small slack absorbs rounding before the clamp.
                    val t = da / (da - db)
                    if (t.isFinite() && t >= -1e-9 && t <= 1.0 + 1e-9) {
                        val point = a.plus(b.minus(a).times(t.coerceIn(0.0, 1.0))).snapToPlane(axis, off)
                        addPlaneFaceHit(hits, point, direction, tolerance, sourceLoop)
                    }
                }
            }
        }

        private fun addPlaneFaceHit(
            hits: MutableList<PlaneFaceHit>,
            point: Vec3,
            direction: Vec3,
            tolerance: Double,
            sourceLoop: OwnedLoop? = null  ,
        ) {
            // A hit within 1.5x tolerance of an existing one is merged into it; only the
            // new source loop is recorded on the existing hit.
            val existingIndex = hits.indexOfFirst { it.point.distanceTo(point) <= tolerance * 1.5 }
            if (existingIndex >= 0) {
                // A duplicate hit with no source loop leaves the existing hit unchanged.
                if (sourceLoop == null) return
                val existing = hits[existingIndex]
                hits[existingIndex] = existing.copy(
                    sourceLoops = (existing.sourceLoops + sourceLoop)
                        .distinctBy(::loopIdentityKey),
                )
                return
            }
            hits.add(PlaneFaceHit(point.dot(direction), point, listOfNotNull(sourceLoop)))
        }

        private fun angleInSweep(angle: Double, start: Double, end: Double, tolerance: Double): Boolean {
            val span = end - start
            // Just under a full turn counts as the whole circle.
            if (abs(span) >= 6.2830853071795865) return true
            // A zero or non-finite sweep matches no angle.
            if (abs(span) < 1e-12 || !span.isFinite()) return false
            // These steps shift the angle by whole turns into the window starting at start, then
            // test it with an angular slack of at least 1e-4.
            var a = angle
            while (a < start) a += 2.0 * PI
            while (a > end) a -= 2.0 * PI
            if (a < start) a += 2.0 * PI
            val eps = max(1e-4, tolerance)
            return a >= start - eps && a <= end + eps
        }

        private fun addUnique(
            contours: MutableList<SectionContour>,
            seen: MutableSet<String>,
            contour: SectionContour,
            axis: Int,
            tolerance: Double,
        ) {
            val key = contourKey(contour, axis, tolerance)
            // The first contour with a given key is kept, and later ones that quantize the same
            // are dropped.
            if (seen.add(key)) contours.add(contour)
        }

        private fun contourKey(contour: SectionContour, axis: Int, tolerance: Double): String = when (contour) {
            is SectionContour.Line -> {
                val a = pointKey(contour.a, axis, tolerance)
                val b = pointKey(contour.b, axis, tolerance)
                val support = if (contour.requiresMeshSupport) ":S" else ""
                // Endpoints are ordered so a reversed line gives the same key. The support flag is
                // part of the key, so lines differing only in that flag are both kept.
                if (a <= b) "L$support:$a:$b" else "L$support:$b:$a"
            }

            is SectionContour.Circle ->
                "C:${pointKey(contour.center, axis, tolerance)}:${scalarKey(contour.radius, tolerance)}"

            is SectionContour.Arc ->
                "A:${pointKey(contour.center, axis, tolerance)}:${scalarKey(contour.r1, tolerance)}:" +
                    "${scalarKey(contour.r2, tolerance)}:${scalarKey(contour.a0, 1e-4)}:" +
                    scalarKey(contour.sweep, 1e-4)

            is SectionContour.Polyline ->
                "P:" + contour.points.joinToString("|") {
                    pointKey(it, axis, tolerance)
                } + ":${contour.closed}:${contour.exact}"
        }

        fun pointKey(point: Vec3, axis: Int, tolerance: Double): String {
            // The coordinate along the section axis is left out, so the key uses only the two
            // in-plane coordinates.
            val (u, v) = when (axis) {
                0 -> point.y to point.z
                1 -> point.x to point.z
                else -> point.x to point.y
            }
            return "${scalarKey(u, tolerance)},${scalarKey(v, tolerance)}"
        }

        /**
         * The value is quantized to tolerance steps: with tolerance 0.01, 1.234 becomes 123.
         * Values on either side of a rounding boundary get different keys even when they lie
         * within tolerance. The 1e-9 floor prevents division by zero.
         */
        private fun scalarKey(value: Double, tolerance: Double): Long =
            (value / tolerance.coerceAtLeast(1e-9)).roundToLong()

        private fun toleranceFor(model: StepModel): Double {
            // The diagonal is floored at 1. A diagonal of 1000 gives 0.02, 100 gives 0.002 which
            // is raised to 0.005, and 5000 gives 0.1 which is capped at 0.05.
            val diagonal = model.max.minus(model.min).length().coerceAtLeast(1.0)
            return (diagonal * 2e-5).coerceIn(0.005, 0.05)
        }

        /** Torus point at parameter (u, v): u runs around the axis, v around the tube;
         *  R = majorRadius, r = minorRadius. */
        fun torusPoint(
            xAxis: Vec3,
            yAxis: Vec3,
            origin: Vec3,
            majorRadius: Double,
            minorRadius: Double,
            axisDir: Vec3,
            uv: OwnedUv,
        ): Vec3 {
            // At v=0 the point lies at distance R+r from origin along this radial direction.
            val radial = xAxis.times(cos(uv.u)).plus(yAxis.times(sin(uv.u)))
            return origin
                .plus(radial.times(majorRadius + minorRadius * cos(uv.v)))
                .plus(axisDir.times(minorRadius * sin(uv.v)))
        }

        private fun addTorusAnchor(anchors: ArrayList<OwnedUv>, uv: OwnedUv) {
            if (!uv.u.isFinite() || !uv.v.isFinite()) return
            // Anchors closer than 1e-5 in periodic uv distance count as duplicates.
            if (anchors.any { uvDistance(it, uv, periodicU = true, periodicV = true) <= 1e-5 }) return
            anchors.add(uv)
        }

        private fun uvAtGrid(
            uMin: Double,
            uSpan: Double,
            uSteps: Int,
            vMin: Double,
            vSpan: Double,
            vSteps: Int,
            ui: Int,
            vi: Int,
        ): OwnedUv = OwnedUv(
            uMin + uSpan * (ui.toDouble() / uSteps),
            vMin + vSpan * (vi.toDouble() / vSteps),
        )

        private fun sampleUvSurface(
            eval: (OwnedUv) -> Vec3,
            axis: Int,
            off: Double,
            uMin: Double,
            uSpan: Double,
            uSteps: Int,
            vMin: Double,
            vSpan: Double,
            vSteps: Int,
            ui: Int,
            vi: Int,
        ): UvSurfaceSample {
            val uv = uvAtGrid(uMin, uSpan, uSteps, vMin, vSpan, vSteps, ui, vi)
            val point = eval(uv)
            // sideSign is the signed offset from the plane. A sign change between neighbouring
            // samples marks a crossing.
            return UvSurfaceSample(uv = uv, point = point, sideSign = point.axisVal(axis) - off)
        }

        private fun linearUvAt(
            profileAt: (Double) -> Vec3,
            off: Double,
            axis: Int,
            denominator: Double,
            u: Double,
        ): OwnedUv? {
            if (!u.isFinite()) return null
            val base = profileAt(u)
            // A zero denominator makes v infinite or NaN, and the method then returns null.
            val v = (off - base.axisVal(axis)) / denominator
            return if (v.isFinite()) OwnedUv(u = u, v = v) else null
        }

        private fun linearPointAt(
            profileAt: (Double) -> Vec3,
            direction: Vec3,
            scale: Double,
            axis: Int,
            off: Double,
            uv: OwnedUv,
        ): Vec3 = profileAt(uv.u)
            .plus(direction.times(uv.v * scale))
            .snapToPlane(axis, off)

        /**
         * The result is not clamped, and a zero rLenSq makes it non-finite.
         */
        private fun segmentParameter(
            a: OwnedUv,
            ru: Double,
            rv: Double,
            rLenSq: Double,
            point: OwnedUv,
        ): Double = ((point.u - a.u) * ru + (point.v - a.v) * rv) / rLenSq

        /** Point on a straight-line extruded surface at parameter u ∈[0,1] of the profile.
         *  Evaluated on the owned profile curve when there is one, otherwise by arc length
         *  along the polyline profile. */
        fun extrusionProfileAt(
            surface: OwnedSurface.LinearExtrusion,
            totalLen: Double,
            profile: List<Vec3>,
            tf: Transform,
            u: Double,
        ): Vec3 {
            // For NURBS, u is mapped onto [uStart, uEnd]. Other curves take u directly. If
            // evaluate returns null, the polyline walk below is used instead.
            surface.profileCurve?.let { curve ->
                val t = when (curve) {
                    is OwnedCurve.Nurbs3D ->
                        curve.uStart + (curve.uEnd - curve.uStart) * u.coerceIn(0.0, 1.0)
                    else -> u.coerceIn(0.0, 1.0)
                }
                curve.evaluate(t)?.let { return tf.apply(it) }
            }
            // For segment lengths 3 and 1, u=0.5 gives a target of 2, which lands two thirds of
            // the way along the first segment.
            val target = u.coerceIn(0.0, 1.0) * totalLen
            var walked = 0.0
            for ((a, b) in profile.zipWithNext()) {
                val len = a.distanceTo(b)
                // The negated test also skips NaN lengths.
                if (!(len > 1e-9)) continue
                if (walked + len >= target) {
                    val t = ((target - walked) / len).coerceIn(0.0, 1.0)
                    return a.plus(b.minus(a).times(t))
                }
                walked += len
            }
            // An empty profile makes last() throw.
            return profile.last()
        }

        /** Point at cumulative [targetDistance] along a piecewise-linear profile. */
        private fun atDistance(points: List<Vec3>, targetDistance: Double): Vec3 {
            var walked = 0.0
            for ((a, b) in points.zipWithNext()) {
                val len = a.distanceTo(b)
                if (!(len > 1e-9)) continue
                if (walked + len >= targetDistance) {
                    val t = ((targetDistance - walked) / len).coerceIn(0.0, 1.0)
                    return a.plus(b.minus(a).times(t))
                }
                walked += len
            }
            return points.last()
        }

        /** Evaluate a B-spline patch and map the point through [tf]. */
        fun bSplineEval(tf: Transform, s: OwnedSurface.BSpline, uv: OwnedUv): Vec3 =
            tf.apply(s.pointAt(uv))

        private fun sampledUvAt(
            uMin: Double,
            uMax: Double,
            uSteps: Int,
            vMin: Double,
            vMax: Double,
            vSteps: Int,
            ui: Int,
            vi: Int,
        ): OwnedUv = OwnedUv(
            u = uMin + (uMax - uMin) * ui.toDouble() / uSteps,
            v = vMin + (vMax - vMin) * vi.toDouble() / vSteps,
        )
    }
}
