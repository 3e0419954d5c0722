package com.bralevio.measure

import com.bralevio.step.OwnedFace
import com.bralevio.step.OwnedLoop
import com.bralevio.step.OwnedPcurve
import com.bralevio.step.Transform
import com.bralevio.step.Vec3
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.max

class SectionContourProfile {
    companion object {
        private enum class PointLoopRelation { OUTSIDE, INSIDE, BOUNDARY }

        private fun cylinderTrimDomain(face: OwnedFace): CylinderTrimDomain? {
            val u = ArrayList<Double>()
            val v = ArrayList<Double>()
            var hasFullSweep = false
            fun addPcurve(pcurve: OwnedPcurve) {
                when (pcurve) {
                    is OwnedPcurve.Line -> {
                        u += pcurve.uOrigin
                        v += pcurve.vOrigin
                    }
                    is OwnedPcurve.Circle -> {
                        u += pcurve.uStart
                        u += pcurve.uEnd
                        v += pcurve.v
                        val span = abs(pcurve.uEnd - pcurve.uStart)
                        // A circle that spans nearly a full turn marks the face as fully swept,
                        // even if the other samples do not.
                        if (span >= 0.999 * (2 * PI)) hasFullSweep = true
                    }
                    is OwnedPcurve.PolyLine -> {
                        u += pcurve.uv.map { it.x }
                        v += pcurve.uv.map { it.y }
                    }
                }
            }
            face.outer.edgeUses.forEach { addPcurve(it.pcurve) }
            face.holes.forEach { loop -> loop.edgeUses.forEach { addPcurve(it.pcurve) } }
            // Fewer than two u or v samples cannot give a range, so there is no domain.
            if (u.size < 2 || v.size < 2) return null
            val uRange = periodicAngleRange(u)
            // A u span of a full turn (less 1e-4) counts as a full sweep.
            val fullSweep = hasFullSweep || abs(uRange.second - uRange.first) >= 6.2830853071795865
            return CylinderTrimDomain(
                uStart = uRange.first,
                uEnd = uRange.second,
                vMin = v.min(),
                vMax = v.max(),
                hasFullSweep = fullSweep,
            )
        }

        /**
         * Returns the shortest arc covering every angle: it sorts the angles into [0, 2π) and
         * drops the largest gap between neighbours. For example, 350° and 10° give 10° → 350° as
         * the largest gap, so the range runs from 350° to 370°. The end may exceed 2π, and with no
         * finite input the result is (0, 0).
         */
        private fun periodicAngleRange(values: List<Double>): Pair<Double, Double> {
            val finite = values.filter { it.isFinite() }
            if (finite.isEmpty()) return 0.0 to 0.0
            val unwrappedSpan = finite.max() - finite.min()
            // A span of a full turn (less 1e-4) already covers every angle.
            if (unwrappedSpan >= 6.2830853071795865) return finite.min() to finite.min() + 2 * PI
            val period = 2 * PI
            val normalized = finite.map { angle ->
                var a = angle % period
                if (a < 0.0) a += period
                a
            }.sorted()
            // A single angle yields a zero-width range.
            if (normalized.size == 1) return normalized.first() to normalized.first()
            var bestGap = -1.0
            var bestStartIndex = 0
            for (i in normalized.indices) {
                val a = normalized[i]
                // The last gap wraps from the largest angle to the smallest one plus a full
                // period.
                val b = if (i + 1 < normalized.size) normalized[i + 1] else normalized[0] + period
                if (b - a > bestGap) {
                    bestGap = b - a
                    bestStartIndex = i
                }
            }
            val startIndex = (bestStartIndex + 1) % normalized.size
            val start = normalized[startIndex]
            var end = normalized[bestStartIndex]
            // The arc crosses zero here, so the end is lifted by one period to keep end ≥ start.
            if (end < start) end += period
            return start to end
        }

        private fun clippedOwnedPlaneIntervals(
            candidateIntervals: List<PlaneFaceInterval>,
            splitHits: List<PlaneFaceHit>,
            face: OwnedFace,
            tf: Transform,
            direction: Vec3,
            faceNormal: Vec3,
            axis: Int,
            off: Double,
            tolerance: Double,
            requiresMeshSupport: Boolean,
            exact: Boolean,
            provenance: SectionContourProvenance,
        ): List<SectionContour.Line> {
            if (candidateIntervals.isEmpty()) return emptyList()
            val sideAxis = faceNormal.cross(direction).normalized()
            // Written negated so that a NaN length is rejected too. The length is zero when the
            // face normal is parallel to the direction.
            if (!(sideAxis.length() > 1e-9)) return emptyList()
            val outer = projectedPlaneLoop(face.outer, tf, direction, sideAxis)
            // With a degenerate outer loop nothing can be clipped, so the candidate intervals pass
            // through whole.
            if (outer.points.size < 3) {
                return candidateIntervals.mapNotNull {
                    planeIntervalLine(it, it.sourceLoops, requiresMeshSupport, exact, provenance)
                }
            }
            val holes = face.holes
                .map { projectedPlaneLoop(it, tf, direction, sideAxis) }
                .filter { it.points.size >= 3 }
            val tTolerance = max(tolerance * 4.0, 1e-7)
            val globalSplitT = sortedUniquePlaneTValues(
                candidateIntervals.flatMap { listOf(it.tStart, it.tEnd) } + splitHits.map { it.t },
                tTolerance,
            )
            val out = ArrayList<SectionContour.Line>()
            for (raw in candidateIntervals) {
                val interval = normalizedPlaneInterval(raw)
                if (interval.a.distanceTo(interval.b) <= 1e-5) continue
                // Every interval is cut at each global split value that lies strictly inside it.
                // The pieces can then be kept or dropped one by one.
                val splitT = sortedUniquePlaneTValues(
                    listOf(interval.tStart, interval.tEnd) +
                        globalSplitT.filter { it > interval.tStart + tTolerance && it < interval.tEnd - tTolerance },
                    tTolerance,
                )
                for (i in 0 until splitT.lastIndex) {
                    val t0 = splitT[i]
                    val t1 = splitT[i + 1]
                    if (t1 - t0 <= 1e-5) continue
                    val a = pointOnPlaneInterval(interval, t0, axis, off)
                    val b = pointOnPlaneInterval(interval, t1, axis, off)
                    if (a.distanceTo(b) <= 1e-5) continue
                    // The midpoint is tested, because the piece's end points may sit exactly on a
                    // loop boundary.
                    val mid = pointOnPlaneInterval(interval, (t0 + t1) * 0.5, axis, off)
                    if (ownedPlaneFaceContainsSectionPoint(
                            point = mid,
                            outer = outer,
                            holes = holes,
                            sourceLoops = interval.sourceLoops,
                            direction = direction,
                            sideAxis = sideAxis,
                            tolerance = tTolerance,
                        )
                    ) {
                        // Split hits at either end of the piece add their loops to the provenance,
                        // deduplicated by loop identity.
                        val splitLoops = splitHits
                            .filter { abs(it.t - t0) <= tTolerance || abs(it.t - t1) <= tTolerance }
                            .flatMap { it.sourceLoops }
                        val sourceLoops = (interval.sourceLoops + splitLoops).distinctBy(::loopIdentityKey)
                        out += SectionContour.Line(
                            a = a,
                            b = b,
                            requiresMeshSupport = requiresMeshSupport,
                            exact = exact,
                            provenance = provenance.withTrimLoops(sourceLoops),
                        )
                    }
                }
            }
            return out
        }

        private fun projectedPlaneLoop(
            loop: OwnedLoop,
            tf: Transform,
            direction: Vec3,
            sideAxis: Vec3,
        ): ProjectedPlaneLoop {
            val points = loop.sampledPoints()
                .map(tf::apply)
                .map { projectPlanePoint(it, direction, sideAxis) }
            return ProjectedPlaneLoop(loop, points)
        }

        /**
         * u runs along the section direction and v along the side axis.
         */
        private fun projectPlanePoint(point: Vec3, direction: Vec3, sideAxis: Vec3): PlanePoint2D =
            PlanePoint2D(point.dot(direction), point.dot(sideAxis))

        private fun ownedPlaneFaceContainsSectionPoint(
            point: Vec3,
            outer: ProjectedPlaneLoop,
            holes: List<ProjectedPlaneLoop>,
            sourceLoops: List<OwnedLoop>,
            direction: Vec3,
            sideAxis: Vec3,
            tolerance: Double,
        ): Boolean {
            val projected = projectPlanePoint(point, direction, sideAxis)
            val outerRelation = pointLoopRelation(projected, outer.points, tolerance)
            if (outerRelation == PointLoopRelation.OUTSIDE) return false
            // A point on the outer boundary counts as inside, unless the face has holes and this
            // interval came from the outer loop itself.
            if (outerRelation == PointLoopRelation.BOUNDARY &&
                holes.isNotEmpty() &&
                sourceLoops.containsLoopIdentity(outer.loop)
            ) {
                return false
            }
            for (hole in holes) {
                when (pointLoopRelation(projected, hole.points, tolerance)) {
                    PointLoopRelation.INSIDE -> return false
                    // A point on a hole's boundary is treated as lying outside the face.
                    PointLoopRelation.BOUNDARY -> return false
                    PointLoopRelation.OUTSIDE -> Unit
                }
            }
            return true
        }

        private fun List<OwnedLoop>.containsLoopIdentity(loop: OwnedLoop): Boolean {
            val key = loopIdentityKey(loop)
            return any { loopIdentityKey(it) == key }
        }

        private fun pointLoopRelation(
            point: PlanePoint2D,
            loop: List<PlanePoint2D>,
            tolerance: Double,
        ): PointLoopRelation {
            if (loop.size < 3) return PointLoopRelation.OUTSIDE
            var inside = false
            for (i in loop.indices) {
                val a = loop[i]
                val b = loop[(i + 1) % loop.size]
                // The boundary check runs before the crossing test, so a point near any edge is
                // BOUNDARY whatever the parity says.
                if (pointSegmentDistance(point, a, b) <= tolerance) return PointLoopRelation.BOUNDARY
                // Each edge is half-open in v, so a vertex on the ray's line is counted once, not
                // twice.
                val crosses = (a.v > point.v) != (b.v > point.v)
                if (!crosses) continue
                // The crossing test makes a.v != b.v here, so a horizontal edge never reaches this
                // division.
                val u = a.u + (point.v - a.v) * (b.u - a.u) / (b.v - a.v)
                // The ray goes toward +u; a crossing counts only when it lies more than the
                // tolerance beyond the point.
                if (u > point.u + tolerance) inside = !inside
            }
            return if (inside) PointLoopRelation.INSIDE else PointLoopRelation.OUTSIDE
        }
    }
}
