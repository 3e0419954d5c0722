package com.bralevio.measure

import com.bralevio.step.OwnedFace
import com.bralevio.step.OwnedUv
import com.bralevio.step.Vec3
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class SectionContourProfile(
    val contours: List<SectionContour>,
) {
    companion object {
        private fun contoursFromLinearExtrusionUvIntervals(
            face: OwnedFace,
            axis: Int,
            off: Double,
            tolerance: Double,
            localTolerance: Double,
            exact: Boolean,
            provenance: SectionContourProvenance,
            profileAt: (Double) -> Vec3,
            direction: Vec3,
            directionDotPlane: Double,
            scale: Double,
        ): List<SectionContour> {
            // When abs(directionDotPlane) is at most 1e-4, this face yields no contours. The
            // scaled denominator is guarded separately at line 43.
            if (kotlin.math.abs(directionDotPlane) <= 1.0e-4) return emptyList()

            val outer = sampledPcurveLoop(face.outer, localTolerance)
            if (outer.size < 3) return emptyList()
            // Holes that sample to fewer than three points are ignored.
            val holes = face.holes.mapNotNull { loop -> sampledPcurveLoop(loop, localTolerance).takeIf { it.size >= 3 } }
            val loops = listOf(outer) + holes
            val allUv = loops.flatten()
            val uVals = allUv.map { it.u }.filter { it.isFinite() }
            if (uVals.size < 2) return emptyList()
            val uMin = uVals.min()
            val uMax = uVals.max()
            val uSpan = uMax - uMin
            if (!uSpan.isFinite() || uSpan <= 1.0e-7) return emptyList()

            val denominator = directionDotPlane * scale
            if (kotlin.math.abs(denominator) <= 1.0e-12) return emptyList()

            // Sample count is ceil(uSpan * 192), clamped to 16..256. For example, uSpan 0.5 gives
            // 96, uSpan 0.05 gives 10 which becomes 16, and uSpan 2 gives 384 which becomes 256.
            val samples = kotlin.math.ceil(uSpan * 192.0).toInt().coerceIn(16, 256)
            val sampleUvs = ArrayList<OwnedUv>(samples + 1)
            for (i in 0..samples) {
                val u = uMin + uSpan * i / samples
                // A single failed uvAt here drops the whole face, whereas lines 69 and 75 only
                // skip an interval or a point.
                sampleUvs += uvAt(profileAt, off, axis, denominator, u) ?: return emptyList()
            }
            val cuts = ArrayList<Double>()
            cuts += uMin
            cuts += uMax
            // Cuts are the u values where the sampled curve crosses a trim loop. With uMin and
            // uMax added, each interval between consecutive cuts lies wholly inside or wholly
            // outside the trim, so the midpoint test at line 70 classifies the whole interval.
            collectUvCurveLoopCuts(sampleUvs, outer, localTolerance, cuts)
            for (hole in holes) collectUvCurveLoopCuts(sampleUvs, hole, localTolerance, cuts)
            val sorted = cuts.filter { it.isFinite() }.map { it.coerceIn(uMin, uMax) }.sorted()
            // Drop cut values that coincide with the previous one.
            val intervals = ArrayList<Double>()
            for (value in sorted) {
                if (intervals.isEmpty() || kotlin.math.abs(intervals.last() - value) > 1.0e-7) intervals += value
            }
            if (intervals.size < 2) return emptyList()

            val out = ArrayList<SectionContour>()
            for (i in 0 until intervals.lastIndex) {
                val uStart = intervals[i]
                val uEnd = intervals[i + 1]
                if (uEnd - uStart <= 1.0e-7) continue
                val midUv = uvAt(profileAt, off, axis, denominator, (uStart + uEnd) * 0.5) ?: continue
                if (!insideUvTrim(midUv, outer, holes)) continue
                // Each interval gets its share of 96 samples, clamped to 2..64. For example, an
                // interval covering a quarter of uSpan gets 24.
                val intervalSamples = kotlin.math.ceil((uEnd - uStart) / uSpan * 96.0).toInt().coerceIn(2, 64)
                val points = ArrayList<Vec3>(intervalSamples + 1)
                for (j in 0..intervalSamples) {
                    val u = uStart + (uEnd - uStart) * j / intervalSamples
                    val uv = uvAt(profileAt, off, axis, denominator, u) ?: continue
                    val point = pointAt(profileAt, direction, scale, axis, off, uv)
                    // Points within tolerance * 0.1 of the previous kept point are skipped.
                    if (points.lastOrNull()?.distanceTo(point)?.let { it <= tolerance * 0.1 } == true) continue
                    points += point
                }
                if (points.size < 2) continue
                val length = (0 until points.lastIndex).sumOf { points[it].distanceTo(points[it + 1]) }
                if (length <= 1.0e-5) continue
                out += SectionContour.Polyline(
                    points,
                    closed = false,
                    exact = exact,
                    provenance = provenance,
                )
            }
            return out
        }

        private fun collectUvCurveLoopCuts(
            curve: List<OwnedUv>,
            loop: List<OwnedUv>,
            tolerance: Double,
            out: MutableList<Double>,
        ) {
            if (curve.size < 2 || loop.size < 2) return
            // The first point is appended so that the closing edge from the last point back to the
            // first is also tested.
            val closed = loop + listOf(loop.first())
            for ((a, b) in curve.zipWithNext()) {
                if (uvDistance(a, b) <= 1.0e-12) continue
                for ((c, d) in closed.zipWithNext()) {
                    for (param in segmentIntersectionParametersOnFirst(a, b, c, d, tolerance)) {
                        out += a.u + (b.u - a.u) * param.coerceIn(0.0, 1.0)
                    }
                }
            }
        }

        private fun segmentIntersectionParametersOnFirst(
            a: OwnedUv,
            b: OwnedUv,
            c: OwnedUv,
            d: OwnedUv,
            tolerance: Double,
        ): List<Double> {
            val ru = b.u - a.u
            val rv = b.v - a.v
            val su = d.u - c.u
            val sv = d.v - c.v
            val denom = ru * sv - rv * su
            val qpu = c.u - a.u
            val qpv = c.v - a.v
            val eps = max(1.0e-9, tolerance * 1.0e-6)
            if (abs(denom) <= eps) {
                // Parallel segments: only collinear overlaps count, reported by both ends of the shared span.
                if (abs(qpu * rv - qpv * ru) > eps) return emptyList()
                val rLen2 = ru * ru + rv * rv
                if (rLen2 <= 1.0e-18) return emptyList()
                // t0 and t1 are the positions of c and d along a->b, as fractions of a->b. The
                // overlap is then clipped to [0, 1].
                val t0 = parameter(a, ru, rv, rLen2, c)
                val t1 = parameter(a, ru, rv, rLen2, d)
                val lo = max(0.0, min(t0, t1))
                val hi = min(1.0, max(t0, t1))
                // A touching overlap still returns two equal parameters.
                return if (hi < lo - eps) emptyList() else listOf(lo.coerceIn(0.0, 1.0), hi.coerceIn(0.0, 1.0))
            }
            val t = (qpu * sv - qpv * su) / denom
            val u = (qpu * rv - qpv * ru) / denom
            if (!t.isFinite() || !u.isFinite()) return emptyList()
            // The small overshoot keeps crossings that land exactly on a segment joint. The same
            // crossing can then be reported twice, and lines 59-60 merge such repeats.
            val tol = max(1.0e-8, tolerance * 1.0e-6)
            return if (t >= -tol && t <= 1.0 + tol && u >= -tol && u <= 1.0 + tol) {
                listOf(t.coerceIn(0.0, 1.0))
            } else {
                emptyList()
            }
        }

        private fun cutUvSurfaceTriangle(
            a: UvSurfaceSample,
            b: UvSurfaceSample,
            c: UvSurfaceSample,
            axis: Int,
            off: Double,
            tolerance: Double,
            outer: List<OwnedUv>,
            holes: List<List<OwnedUv>>,
            eval: (OwnedUv) -> Vec3,
        ): Pair<Vec3, Vec3>? {
            // A triangle lying entirely within tolerance of the plane produces no segment.
            if (abs(a.signedDistance) <= tolerance && abs(b.signedDistance) <= tolerance && abs(c.signedDistance) <= tolerance) return null
            val hits = ArrayList<UvSurfaceHit>(3)
            addUvSurfaceHit(hits, a, b, axis, off, tolerance, eval)
            addUvSurfaceHit(hits, b, c, axis, off, tolerance, eval)
            addUvSurfaceHit(hits, c, a, axis, off, tolerance, eval)
            if (hits.size < 2) return null
            // Up to three distinct hits are possible. The farthest pair spans the cut chord.
            val pair = farthestUvHitPair(hits)
            val midUv = OwnedUv(
                (pair.first.uv.u + pair.second.uv.u) * 0.5,
                (pair.first.uv.v + pair.second.uv.v) * 0.5,
            )
            // The chord's uv midpoint decides whether the segment lies inside the trim.
            if (!insideUvTrim(midUv, outer, holes)) return null
            val p0 = snapToPlane(pair.first.point, axis, off)
            val p1 = snapToPlane(pair.second.point, axis, off)
            return if (p0.distanceTo(p1) <= 1.0e-5) null else p0 to p1
        }

        private fun addUvSurfaceHit(
            hits: MutableList<UvSurfaceHit>,
            a: UvSurfaceSample,
            b: UvSurfaceSample,
            axis: Int,
            off: Double,
            tolerance: Double,
            eval: (OwnedUv) -> Vec3,
        ) {
            val sa = sign(a.signedDistance, tolerance)
            val sb = sign(b.signedDistance, tolerance)
            // An edge lying in the plane adds nothing; the neighbouring edges report its
            // endpoints.
            if (sa == 0 && sb == 0) return
            if (sa == sb && sa != 0) return
            val uv: OwnedUv = when {
                sa == 0 -> a.uv
                sb == 0 -> b.uv
                else -> {
                    // This is the zero crossing of the linearly interpolated signed distance. For
                    // example, distances 2 and -1 give t = 2/3.
                    val t = a.signedDistance / (a.signedDistance - b.signedDistance)
                    if (!t.isFinite() || t < -1.0e-9 || t > 1.000000001) return
                    OwnedUv(
                        a.uv.u + (b.uv.u - a.uv.u) * t.coerceIn(0.0, 1.0),
                        a.uv.v + (b.uv.v - a.uv.v) * t.coerceIn(0.0, 1.0),
                    )
                }
            }
            val point = snapToPlane(eval(uv), axis, off)
            // A vertex on the plane is reached from two edges, so near-duplicate hits within
            // tolerance * 0.25 are dropped.
            if (hits.any { it.point.distanceTo(point) <= tolerance * 0.25 }) return
            hits += UvSurfaceHit(uv, point)
        }

        private fun farthestUvHitPair(hits: List<UvSurfaceHit>): Pair<UvSurfaceHit, UvSurfaceHit> {
            // The caller guarantees at least two hits.
            var best = hits[0] to hits[1]
            var bestD = -1.0
            for (i in hits.indices) {
                for (j in i + 1 until hits.size) {
                    val d = hits[i].point.distanceTo(hits[j].point)
                    if (d > bestD) {
                        bestD = d
                        best = hits[i] to hits[j]
                    }
                }
            }
            return best
        }

        private fun stitchSurfaceSegments(
            segments: List<Pair<Vec3, Vec3>>,
            axis: Int,
            tolerance: Double,
        ): List<List<Vec3>> {
            val unused = segments.toMutableList()
            val out = ArrayList<List<Vec3>>()
            // For example, tolerance 0.01 gives 0.02, which is clamped to 0.05, and tolerance 0.5
            // is capped at 0.4.
            val joinTol = (tolerance * 2.0).coerceIn(0.05, 0.4)
            while (unused.isNotEmpty()) {
                val seed = unused.removeAt(unused.lastIndex)
                val chain = ArrayList<Vec3>()
                chain += seed.first
                chain += seed.second
                var changed = true
                // Passes repeat because growing the chain can make a segment skipped earlier
                // attachable.
                while (changed) {
                    changed = false
                    var i = 0
                    while (i < unused.size) {
                        val seg = unused[i]
                        val first = chain.first()
                        val last = chain.last()
                        // Matching is greedy: the first segment to touch either end is taken. Tail
                        // joins are tried before head joins.
                        when {
                            seg.first.distanceTo(last) <= joinTol -> {
                                chain += seg.second
                                unused.removeAt(i)
                                changed = true
                            }
                            seg.second.distanceTo(last) <= joinTol -> {
                                chain += seg.first
                                unused.removeAt(i)
                                changed = true
                            }
                            seg.second.distanceTo(first) <= joinTol -> {
                                chain.add(0, seg.first)
                                unused.removeAt(i)
                                changed = true
                            }
                            seg.first.distanceTo(first) <= joinTol -> {
                                chain.add(0, seg.second)
                                unused.removeAt(i)
                                changed = true
                            }
                            else -> i += 1
                        }
                    }
                }
                // Chains are simplified at a quarter of the tolerance. Near-zero-length results
                // are discarded.
                val simplified = simplifySectionPolyline(chain, axis, tolerance * 0.25)
                val length = (0 until simplified.lastIndex).sumOf { simplified[it].distanceTo(simplified[it + 1]) }
                if (length > 1.0e-5) out += simplified
            }
            return out
        }

    }
}
