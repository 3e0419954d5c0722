package com.bralevio.measure

import com.bralevio.step.OwnedFace
import com.bralevio.step.OwnedSurface
import com.bralevio.step.OwnedUv
import com.bralevio.step.Transform
import com.bralevio.step.Vec3
import kotlin.math.abs

internal class SectionContourProfile(
    private val context: Context,
    private val plane: SectionPlane,
    tolerance: Double,
    orientedPointNormal: (OrientedEntity, Transform) -> PointNormal?
) {
    companion object {
        private fun contoursFromOwnedPlaneFace(
            face: OwnedFace,
            surface: OwnedSurface.Plane,
            tf: Transform,
            axis: Int,
            off: Double,
            tolerance: Double,
            provenance: SectionContourProvenance
        ): List<SectionContour> {
            // Tolerance is in world units but the pcurves are in the face's local units, so it is
            // divided by the transform scale. For example, 0.01 at scale 10 gives 0.001. The 1e-9
            // floor keeps a zero or negative scale from dividing by zero or flipping the sign.
            val localTolerance = tolerance / tf.scale.coerceAtLeast(1e-9)
            val uDir = tf.direction(surface.uDirection).takeIf { it.isFinite() }?.let(Vec3::normalized)
                ?: return emptyList()
            val vDir = tf.direction(surface.vDirection).takeIf { it.isFinite() }?.let(Vec3::normalized)
                ?: return emptyList()
            val origin = tf.point(surface.origin).takeIf { it.isFinite() } ?: return emptyList()
            fun eval(uv: OwnedUv): Vec3 = origin + uDir * uv.u + vDir * uv.v
            val outer = sampledPcurveLoop(face.outer, localTolerance, periodicU = false, periodicV = false)
                .ifEmpty { face.outer.vertices }
            val holes = face.holes.map { loop ->
                sampledPcurveLoop(loop, localTolerance, periodicU = false, periodicV = false)
                    .ifEmpty { loop.vertices }
            }
            if (outer.size < 3) return emptyList()
            val allLoops = listOf(outer) + holes
            // If every trim sample lies on the section plane, the face is coplanar. The grid march
            // below would skip every cell edge, because both ends would be within tolerance. So
            // the face's own boundary edges are emitted as open polylines instead.
            if (allLoops.all { loop -> loop.all { onPlane(eval(it), axis, off, tolerance) } }) {
                val boundaryEdges = (listOf(face.outer) + face.holes).flatMap { loop ->
                    loop.edgeUses.flatMap { edgeUse ->
                        val sampled = samplePcurve(edgeUse.pcurve).let { pts ->
                            if (edgeUse.orientation) pts else pts.asReversed()
                        }
                        // Edges with fewer than two points, or whose points all lie within 1e-5 of
                        // each other, are dropped as degenerate.
                        sampled.map { eval(it).snapToPlane(axis, off) }
                            .takeIf { it.size >= 2 && it.zipWithNext().any { (a, b) -> a.distanceTo(b) > 1e-5 } }
                            ?.let { listOf(SectionContour.Polyline(it, closed = false, isManufacturedGeometry = false, exact = true, provenance = provenance)) }
                            ?: emptyList()
                    }
                }
                return boundaryEdges
            }
            val uvPoints = allLoops.flatten().filter { it.u.isFinite() && it.v.isFinite() }
            if (uvPoints.size < 3) return emptyList()
            val uMin = uvPoints.minOf { it.u }
            val uMax = uvPoints.maxOf { it.u }
            val vMin = uvPoints.minOf { it.v }
            val vMax = uvPoints.maxOf { it.v }
            if (uMax <= uMin || vMax <= vMin) return emptyList()
            val segments = mutableListOf<Pair<Vec3, Vec3>>()
            repeat(PlaneSurfaceGrid) { i ->
                repeat(PlaneSurfaceGrid) { j ->
                    fun uvAt(ui: Int, vi: Int): OwnedUv {
                        val u = uMin + (uMax - uMin) * ui / PlaneSurfaceGrid.toDouble()
                        val v = vMin + (vMax - vMin) * vi / PlaneSurfaceGrid.toDouble()
                        return OwnedUv(u, v)
                    }
                    val cell = listOf(uvAt(i, j), uvAt(i + 1, j), uvAt(i + 1, j + 1), uvAt(i, j + 1))
                    val center = OwnedUv(cell.sumOf { it.u } / 4.0, cell.sumOf { it.v } / 4.0)
                    // A cell is kept or rejected by its center alone. Cells that straddle the trim
                    // boundary can add or lose a segment near the edge.
                    if (!insideUvTrim(center, outer, holes)) return@repeat
                    val points = cell.map(::eval)
                    val distances = points.map { it.axisVal(axis) - off }
                    val hits = mutableListOf<Vec3>()
                    for (k in 0 until 4) {
                        val next = (k + 1) % 4
                        val da = distances[k]
                        val db = distances[next]
                        val pa = points[k]
                        val pb = points[next]
                        // An edge lying in the plane gives no hit here. Its on-plane corners are
                        // still picked up through the two neighbouring edges.
                        if (abs(da) <= tolerance && abs(db) <= tolerance) continue
                        if (abs(da) <= tolerance) hits += pa.snapToPlane(axis, off)
                        else if (abs(db) <= tolerance) hits += pb.snapToPlane(axis, off)
                        else if ((da < 0 && db > 0) || (da > 0 && db < 0)) {
                            // This is linear interpolation by signed distance. For example, da =
                            // -1 and db = 3 give t = 0.25, a quarter of the way from pa to pb.
                            val t = da / (da - db)
                            if (!t.isFinite()) continue
                            hits += (pa + (pb - pa) * t.coerceIn(0.0, 1.0)).snapToPlane(axis, off)
                        }
                    }
                    // An on-plane corner is reported by both edges that meet at it, so hits within
                    // tolerance of an earlier hit are merged.
                    val unique = hits.fold(mutableListOf<Vec3>()) { acc, point ->
                        if (acc.none { it.distanceTo(point) <= tolerance }) acc += point
                        acc
                    }
                    // Only the first two distinct hits make a segment. A cell crossed four times
                    // contributes a single segment.
                    if (unique.size >= 2 && unique[0].distanceTo(unique[1]) > 1e-5) {
                        segments += unique[0] to unique[1]
                    }
                }
            }
            // A chain counts as closed when its ends are within twice the tolerance.
            return stitchSurfaceSegments(segments, axis, tolerance).map { points ->
                SectionContour.Polyline(points, points.first().distanceTo(points.last()) <= tolerance * 2.0, isManufacturedGeometry = false, exact = true, provenance = provenance)
            }
        }

        /**
         * Segments are chained greedily by endpoint proximity. Each unused seed grows at both ends
         * until no unused segment touches either end. A segment's direction is ignored, since
         * either endpoint may join.
         */
        private fun stitchSurfaceSegments(segments: List<Pair<Vec3, Vec3>>, axis: Int, tolerance: Double): List<List<Vec3>> {
            if (segments.isEmpty()) return emptyList()
            val used = BooleanArray(segments.size)
            fun endpoint(index: Int, atStart: Boolean): Vec3 = if (atStart) segments[index].first else segments[index].second
            return buildList {
                for (seed in segments.indices) {
                    if (used[seed]) continue
                    used[seed] = true
                    val points = mutableListOf(segments[seed].first, segments[seed].second)
                    var extended = true
                    while (extended) {
                        extended = false
                        for (index in segments.indices) {
                            if (used[index]) continue
                            val a = endpoint(index, true)
                            val b = endpoint(index, false)
                            val last = points.last()
                            val first = points.first()
                            when {
                                a.distanceTo(last) <= tolerance -> { points += b; used[index] = true; extended = true }
                                b.distanceTo(last) <= tolerance -> { points += a; used[index] = true; extended = true }
                                b.distanceTo(first) <= tolerance -> { points.add(0, a); used[index] = true; extended = true }
                                a.distanceTo(first) <= tolerance -> { points.add(0, b); used[index] = true; extended = true }
                            }
                            // The scan restarts after each join so that first and last reflect the
                            // grown chain.
                            if (extended) break
                        }
                    }
                    // Every point is moved to the chain's mean coordinate on the axis. The whole
                    // polyline then sits on one plane value despite per-point snapping error.
                    add(points.map { it.snapToPlane(axis, points.map { p -> p.axisVal(axis) }.average()) })
                }
            }
        }

        // Evaluates the rational B-spline surface at the given (clamped) parameter.
        private fun OwnedSurface.BSpline.pointAt(uv: OwnedUv): Vec3 {
            // This needs a non-empty control grid. The shown caller checks isValidBSplineSurface
            // before evaluating.
            val uCount = controlPoints.size
            val vCount = controlPoints.first().size
            val u = uv.u.coerceIn(uStart, uEnd)
            val v = uv.v.coerceIn(vStart, vEnd)
            var numerator = Vec3(0.0, 0.0, 0.0)
            var denominator = 0.0
            for (i in 0 until uCount) {
                val bu = bsplineBasis(i, uDegree, u, uKnots, uCount)
                // Terms with a negligible basis value are skipped; they would add nothing to
                // either sum.
                if (abs(bu) <= 1e-12) continue
                for (j in 0 until vCount) {
                    val bv = bsplineBasis(j, vDegree, v, vKnots, vCount)
                    if (abs(bv) <= 1e-12) continue
                    val weight = weights[i][j]
                    val b = bu * bv * weight
                    numerator = numerator + controlPoints[i][j] * b
                    denominator += b
                }
            }
            // With a zero weight sum there is no defined point, so the first control point is
            // returned instead of dividing by zero.
            return if (abs(denominator) <= 1e-12) controlPoints.first().first() else numerator * (1.0 / denominator)
        }

        // Cox-de Boor recursion; the last basis function is closed at the end knot.
        private fun bsplineBasis(i: Int, degree: Int, t: Double, knots: List<Double>, controlCount: Int): Double {
            if (degree == 0) {
                // Spans are half-open. Without the end-knot rule, t equal to the last knot would
                // make every degree-0 basis zero, and the surface would collapse to its fallback
                // point at uEnd and vEnd.
                val inSpan = t >= knots[i] && t < knots[i + 1]
                val atEnd = i == controlCount - 1 && abs(t - knots.last()) <= 1e-12
                return if (!inSpan && !atEnd) 0.0 else 1.0
            }
            val leftDenom = knots[i + degree] - knots[i]
            val rightDenom = knots[i + degree + 1] - knots[i + 1]
            // A zero-length knot span, from a repeated knot, contributes 0 by the 0/0 := 0
            // convention.
            val left = if (abs(leftDenom) <= 1e-12) 0.0
            else (t - knots[i]) / leftDenom * bsplineBasis(i, degree - 1, t, knots, controlCount)
            val right = if (abs(rightDenom) <= 1e-12) 0.0
            else (knots[i + degree + 1] - t) / rightDenom * bsplineBasis(i + 1, degree - 1, t, knots, controlCount)
            return left + right
        }

        private fun contoursFromOwnedBSplineFace(
            face: OwnedFace,
            surface: OwnedSurface.BSpline,
            tf: Transform,
            axis: Int,
            off: Double,
            tolerance: Double,
            requestedUSteps: Int,
            requestedVSteps: Int,
            promoteProjectedTraces: Boolean,
            provenance: SectionContourProvenance
        ): List<SectionContour> {
            if (!surface.isValidBSplineSurface()) return emptyList()
            val localTolerance = tolerance / tf.scale.coerceAtLeast(1e-9)
            // Without a closed UV projection of the trim loops, cells cannot be classified as
            // inside or outside, so no contour is produced.
            if (!faceHasClosedProjectedBSplineUvProjectionProof(
                    face,
                    localTolerance
                )
            ) {
                return emptyList()
            }
            // Step counts are clamped so one face costs at most 64 × 192 cells. A request of 4
            // becomes 8.
            val uSteps = requestedUSteps.coerceIn(8, 64)
            val vSteps = requestedVSteps.coerceIn(8, 192)
            return contoursFromSampledUvSurface(
                face = face,
                axis = axis,
                off = off,
                tolerance = tolerance,
                exact = false,
                provenance = provenance,
                periodicU = false,
                periodicV = false,
                uSteps = uSteps,
                vSteps = vSteps,
                requiresMeshSupport = !promoteProjectedTraces,
                eval = { uv -> tf.point(surface.pointAt(uv)) }
            )
        }

        /**
         * This marches a uSteps × vSteps grid over the trim loops' UV bounding box. It collects
         * plane crossings per cell and stitches them into polylines. Coplanar faces instead return
         * their boundary edges.
         */
        private fun contoursFromSampledUvSurface(
            face: OwnedFace,
            axis: Int,
            off: Double,
            tolerance: Double,
            exact: Boolean,
            provenance: SectionContourProvenance,
            periodicU: Boolean,
            periodicV: Boolean,
            uSteps: Int,
            vSteps: Int,
            requiresMeshSupport: Boolean,
            eval: (OwnedUv) -> Vec3
        ): List<SectionContour> {
            val outer = sampledPcurveLoop(face.outer, tolerance, periodicU, periodicV)
            val holes = face.holes.map { loop -> sampledPcurveLoop(loop, tolerance, periodicU, periodicV) }
            if (outer.size < 3) return emptyList()
            val allLoops = listOf(outer) + holes
            // The whole trimmed face lies in the section plane: return its boundary edges.
            if (allLoops.all { loop -> loop.all { onPlane(eval(it), axis, off, tolerance) } }) {
                val boundaryEdges = (listOf(face.outer) + face.holes).flatMap { loop ->
                    loop.edgeUses.flatMap { edgeUse ->
                        val sampled = samplePcurve(edgeUse.pcurve).let { pts ->
                            if (edgeUse.orientation) pts else pts.asReversed()
                        }
                        sampled.map { eval(it).snapToPlane(axis, off) }
                            .takeIf { it.size >= 2 && it.zipWithNext().any { (a, b) -> a.distanceTo(b) > 1e-5 } }
                            ?.let { listOf(SectionContour.Polyline(it, closed = false, isManufacturedGeometry = requiresMeshSupport, exact = exact, provenance = provenance)) }
                            ?: emptyList()
                    }
                }
                return boundaryEdges
            }
            val uvPoints = allLoops.flatten().filter { it.u.isFinite() && it.v.isFinite() }
            if (uvPoints.size < 3) return emptyList()
            val uMin = uvPoints.minOf { it.u }
            val uMax = uvPoints.maxOf { it.u }
            val vMin = uvPoints.minOf { it.v }
            val vMax = uvPoints.maxOf { it.v }
            // A zero-width or zero-height UV box has no cells to march.
            if (uMax <= uMin || vMax <= vMin) return emptyList()
            val segments = mutableListOf<Pair<Vec3, Vec3>>()
            repeat(uSteps) { i ->
                repeat(vSteps) { j ->
                    fun uvAt(ui: Int, vi: Int): OwnedUv {
                        val u = uMin + (uMax - uMin) * ui / uSteps.toDouble()
                        val v = vMin + (vMax - vMin) * vi / vSteps.toDouble()
                        return OwnedUv(u, v)
                    }

                    val cell =
                        listOf(uvAt(i, j), uvAt(i + 1, j), uvAt(i + 1, j + 1), uvAt(i, j + 1))
                    val center = OwnedUv(cell.sumOf { it.u } / 4.0, cell.sumOf { it.v } / 4.0)
                    if (!insideUvTrim(center, outer, holes)) return@repeat
                    val points = cell.map(eval)
                    val distances = points.map { it.axisVal(axis) - off }
                    val hits = mutableListOf<Vec3>()
                    for (k in 0 until 4) {
                        val next = (k + 1) % 4
                        val da = distances[k]
                        val db = distances[next]
                        val pa = points[k]
                        val pb = points[next]
                        // Same edge rules as the planar version: on-plane edges are skipped, and
                        // on-plane corners are snapped.
                        if (abs(da) <= tolerance && abs(db) <= tolerance) continue
                        if (abs(da) <= tolerance) hits += pa.snapToPlane(axis, off)
                        else if (abs(db) <= tolerance) hits += pb.snapToPlane(axis, off)
                        else if ((da < 0 && db > 0) || (da > 0 && db < 0)) {
                            val t = da / (da - db)
                            if (!t.isFinite()) continue
                            hits += (pa + (pb - pa) * t.coerceIn(0.0, 1.0)).snapToPlane(axis, off)
                        }
                    }
                    // Adjacent edges report a shared on-plane corner twice; those duplicates are
                    // merged here.
                    val unique = hits.fold(mutableListOf<Vec3>()) { acc, point ->
                        if (acc.none { it.distanceTo(point) <= tolerance }) acc += point
                        acc
                    }
                    if (unique.size >= 2 && unique[0].distanceTo(unique[1]) > 1e-5) {
                        segments += unique[0] to unique[1]
                    }
                }
            }
            return stitchSurfaceSegments(segments, axis, tolerance).map { points ->
                SectionContour.Polyline(
                    points = points,
                    closed = points.first().distanceTo(points.last()) <= tolerance * 2.0,
                    isManufacturedGeometry = requiresMeshSupport,
                    exact = exact,
                    provenance = provenance
                )
            }
        }
        /**
         * This clips the segment start + t·(end − start) to [lo, hi] and returns the surviving t
         * range within [0, 1], or null. For example, start 0, end 10, lo 2, hi 5 gives (0.2, 0.5).
         */
        private fun clipScalarRange(start: Double, end: Double, lo: Double, hi: Double): Pair<Double, Double>? {
            if (!start.isFinite() || !end.isFinite()) return null
            // A zero-length segment is either entirely inside or entirely outside the range.
            if (abs(end - start) <= 1e-12) return if (start in lo..hi) 0.0 to 1.0 else null
            var t0 = 0.0
            var t1 = 1.0
            fun clip(bound: Double, lower: Boolean): Boolean {
                val d = end - start
                val p = if (lower) -d else d
                val q = if (lower) start - bound else bound - start
                // For a bound parallel to the segment, it is kept only if the start is already on
                // the allowed side.
                if (abs(p) <= 1e-12) return q >= 0.0
                val r = q / p
                if (p < 0) {
                    if (r > t1) return false
                    if (r > t0) t0 = r
                } else {
                    if (r < t0) return false
                    if (r < t1) t1 = r
                }
                return true
            }
            if (!clip(lo, lower = true)) return null
            if (!clip(hi, lower = false)) return null
            t0 = t0.coerceIn(0.0, 1.0)
            t1 = t1.coerceIn(0.0, 1.0)
            // A surviving interval of 1e-9 or less is treated as no overlap.
            return if (t1 - t0 <= 1e-9) null else t0 to t1
        }
    }
}
