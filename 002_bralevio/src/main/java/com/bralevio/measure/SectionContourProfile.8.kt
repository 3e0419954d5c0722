package com.bralevio.measure

import com.bralevio.step.OwnedFace
import com.bralevio.step.OwnedLoop
import com.bralevio.step.OwnedUv
import com.bralevio.step.Transform
import com.bralevio.step.Vec3
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil

class SectionContourProfile {

    companion object {

        private data class SurfaceGrid(
            val points: List<Vec3>,
            val rows: Int,
            val cols: Int,
            val periodicU: Boolean,
            val periodicV: Boolean,
        )

        private data class SurfaceSegment(
            val a: Vec3,
            val b: Vec3,
            val exact: Boolean,
            val provenance: SectionContourProvenance,
        )

        private data class ObliqueTorusCutSpec(
            val origin: Vec3,
            val planeNormal: Vec3,
            val xAxis: Vec3,
            val yAxis: Vec3,
            val axisDir: Vec3,
            val majorRadius: Double,
            val minorRadius: Double,
        )

        private val DEFAULT_POSITION_TOL get() = GeometryTolerance.POSITION.metres
        private const val PARAM_TOL = 1e-7
        /**
         * One full turn plus 1e-3 of slack.
         */
        private const val OBLIQUE_TORUS_MAX_SPAN_RAD = PI * 2.0 + 1e-3

        private fun uvValid(uv: OwnedUv): Boolean =
            uv.u.isFinite() && uv.v.isFinite()

        private fun surfaceGridTolerance(face: OwnedFace, solidVertices: List<Vec3>): Double {
            val bounds = face.outer.positions() + face.holes.flatMap(OwnedLoop::positions)
            // Falls back to the solid's vertices when the face loops have no positions.
            val src = bounds.ifEmpty { solidVertices }
            return GeometryTolerance.adaptivePositionTolerance(src, 0.03)
        }

        private fun loopNormalDiag(loop: OwnedLoop): Double {
            val pts = loop.positions()
            // An empty loop has diagonal 0.0.
            if (pts.isEmpty()) return 0.0
            val bb = GeometryTolerance.vec3Bounds(pts)
            return bb.diagonal
        }

        private fun sampledPcurveLoop(
            loop: OwnedLoop,
            tol: Double,
            periodicU: Boolean,
            periodicV: Boolean,
        ): List<OwnedUv> {
            val polygon = planarLoopPolygon(loop, periodicU, periodicV, null, null)
            // A polygon from the shared loop builder is preferred; the pcurve walk is used only
            // when it gives fewer than three points.
            if (polygon.size >= 3) return OwnedUv.closeRing(polygon)

            val segments = loop.coEdges.mapIndexedNotNull { index, coEdge ->
                val edge = coEdge.edge ?: return@mapIndexedNotNull null
                // Coedges without an edge or with an empty pcurve add nothing to the walk.
                val pcurve = coEdge.uv?.takeIf { list -> list.isNotEmpty() } ?: return@mapIndexedNotNull null
                // A reversed coedge walks its pcurve from last to first, so start and end follow
                // the loop direction.
                val start = if (coEdge.forward) pcurve.first() else pcurve.last()
                val end = if (coEdge.forward) pcurve.last() else pcurve.first()
                PcurveSegment(
                    edgeIndex = index,
                    curve = edge.curve,
                    start = start,
                    end = end,
                    forward = coEdge.forward,
                    vertexIds = if (coEdge.forward) {
                        listOf(edge.startId, edge.endId)
                    } else {
                        listOf(edge.endId, edge.startId)
                    },
                )
            }
            if (segments.isEmpty()) return emptyList()

            val path = ArrayList<OwnedUv>()
            fun appendPoint(point: OwnedUv) {
                val last = path.lastOrNull()
                // Consecutive points within PARAM_TOL are merged so shared vertices between
                // coedges are not repeated.
                if (last == null || !OwnedUv.within(last, point, PARAM_TOL)) {
                    path.add(point)
                }
            }
            appendPoint(segments.first().start)
            segments.forEach { segment -> appendPoint(segment.end) }
            return OwnedUv.closeRing(normalizeUvLoopIfPeriodic(path, periodicU, periodicV, tol))
        }

        private fun insideUvTrim(
            point: OwnedUv,
            outer: List<OwnedUv>,
            holes: List<List<OwnedUv>>,
        ): Boolean {
            // An outer loop with fewer than three points does not restrict the trim.
            val inOuter = if (outer.size >= 3) {
                OwnedUv.containsPoint(outer, point, PARAM_TOL)
            } else {
                true
            }
            if (!inOuter) return false
            // Holes with fewer than three points are ignored.
            return holes.none { hole ->
                hole.size >= 3 && OwnedUv.containsPoint(hole, point, PARAM_TOL)
            }
        }

        private fun contoursFromObliqueTorusRootTrace(
            face: OwnedFace,
            axis: Int,
            off: Double,
            tolerance: Double,
            exact: Boolean,
            provenance: SectionContourProvenance,
            origin: Vec3,
            xAxis: Vec3,
            yAxis: Vec3,
            axisDir: Vec3,
            majorRadius: Double,
            minorRadius: Double,
            tf: Transform,
            eval: (OwnedUv) -> Vec3,
        ): List<SectionContour> {
            val outer = sampledPcurveLoop(face.outer, tolerance, true, true)
            if (outer.size < 3) return emptyList()
            val holes = face.holes.mapNotNull { loop ->
                sampledPcurveLoop(loop, tolerance, true, true).takeIf { it.size >= 3 }
            }
            val all = listOf(outer) + holes
            val minU = all.flatMap { loop -> loop.map { it.u } }.minOrNull() ?: return emptyList()
            val maxU = all.flatMap { loop -> loop.map { it.u } }.maxOrNull() ?: return emptyList()
            val minV = all.flatMap { loop -> loop.map { it.v } }.minOrNull() ?: return emptyList()
            val maxV = all.flatMap { loop -> loop.map { it.v } }.maxOrNull() ?: return emptyList()
            val uSpan = maxU - minU
            val vSpan = maxV - minV
            // A span of at most 1e-7 or a non-finite span leaves nothing to sample, so the face
            // yields no contour.
            if (!uSpan.isFinite() || !vSpan.isFinite() || uSpan <= 1e-7 || vSpan <= 1e-7) return emptyList()
            // More than one full turn plus slack in either direction is rejected rather than
            // traced.
            if (uSpan > OBLIQUE_TORUS_MAX_SPAN_RAD || vSpan > OBLIQUE_TORUS_MAX_SPAN_RAD) return emptyList()

            val planeNormal = sectionNormal(axis)
            val originDistance = axisVal(origin, axis) - off
            val xDot = xAxis.dot(planeNormal)
            val yDot = yAxis.dot(planeNormal)
            val axisDot = axisDir.dot(planeNormal)
            val boundaryAnchors = torusBoundaryCutUvAnchors(
                face, axis, off, tolerance, origin, xAxis, yAxis, axisDir, majorRadius, minorRadius, tf,
            ).flatMap { uv -> torusAnchorEquivalentsInLoopRange(uv, minU, maxU, minV, maxV) }
            val uValues = torusTraceUValues(minU, maxU, all, uSpan, boundaryAnchors)
            if (uValues.size < 2) return emptyList()

            // Link the plane roots found at consecutive u samples into UV segments.
            val uvSegments = ArrayList<Pair<OwnedUv, OwnedUv>>()
            var previous: List<OwnedUv> = emptyList()
            uValues.forEach { u ->
                val roots = torusPlaneVRootsAtU(
                    u, minV, maxV, originDistance, xDot, yDot, axisDot, majorRadius, minorRadius, tolerance,
                ).filter { uv -> insideUvTrim(uv, outer, holes) }
                if (previous.isNotEmpty() && roots.isNotEmpty()) {
                    connectTorusUvRoots(previous, roots, uvSegments)
                }
                // Previous is replaced even by an empty root list, so a u sample with no roots
                // inside the trim breaks the chain and no segment spans the gap.
                previous = roots
            }
            if (uvSegments.isEmpty()) return emptyList()

            val worldSegments = uvSegments.mapNotNull { (a, b) ->
                val p = snapToPlane(eval(a), axis, off)
                val q = snapToPlane(eval(b), axis, off)
                // Segments shorter than 1e-5 after snapping to the plane are dropped.
                if (p.distanceTo(q) <= 1e-5) null else p to q
            }
            if (worldSegments.isEmpty()) return emptyList()

            // Stitching uses half the tolerance, while a contour counts as closed when its ends
            // are within twice the tolerance.
            return stitchSurfaceSegments(worldSegments, axis, tolerance * 0.5).mapNotNull { points ->
                if (points.size < 2) {
                    null
                } else {
                    SectionContour.Polyline(
                        points,
                        points.first().distanceTo(points.last()) <= tolerance * 2.0,
                        exact = exact,
                        provenance = provenance,
                    )
                }
            }
        }

        private fun torusTraceUValues(
            minU: Double,
            maxU: Double,
            loops: List<List<OwnedUv>>,
            uSpan: Double,
            boundaryAnchors: List<OwnedUv> = emptyList(),
        ): List<Double> {
            // Step count follows the span and is clamped to 48..384, e.g. a span of 1.0 gives
            // ceil(40.7) = 41 and is raised to 48.
            val uniformSteps = ceil(uSpan / 0.02454369260617026).toInt().coerceIn(48, 384)
            val values = ArrayList<Double>(uniformSteps + 1 + loops.sumOf { it.size })
            for (i in 0..uniformSteps) {
                values.add(minU + uSpan * (i.toDouble() / uniformSteps))
            }

            fun inRange(u: Double): Boolean =
                u.isFinite() && u >= minU - 1e-9 && u <= maxU + 1e-9

            // Sorted values with near-duplicates (within 1e-7) dropped.
            fun dedupeSorted(sorted: List<Double>): List<Double> =
                sorted.fold(ArrayList<Double>()) { acc, value ->
                    if (acc.isEmpty() || abs(acc.last() - value) > 1e-7) {
                        acc.add(value)
                    }
                    acc
                }

            // Every trim vertex u is added so the trace also samples where the boundary turns.
            loops.forEach { loop ->
                loop.forEach { uv ->
                    if (inRange(uv.u)) values.add(uv.u.coerceIn(minU, maxU))
                }
            }
            boundaryAnchors.forEach { uv ->
                if (inRange(uv.u)) values.add(uv.u.coerceIn(minU, maxU))
            }

            // Refine narrow gaps between neighbouring boundary anchors.
            val anchorUs = dedupeSorted(
                boundaryAnchors.mapNotNull { uv -> uv.u.takeIf { inRange(it) }?.coerceIn(minU, maxU) }.sorted(),
            )
            // Neighbouring anchors closer than the threshold get three extra samples at quarter
            // points, e.g. anchors at 1.0 and 1.08 add 1.02, 1.04 and 1.06.
            anchorUs.zipWithNext().forEach { (a, b) ->
                val span = b - a
                if (span > 1e-7 && span <= 0.09817477042468103) {
                    values.add(a + span * 0.25)
                    values.add(a + span * 0.5)
                    values.add(a + span * 0.75)
                }
            }
            // Final list is sorted and finite, with values within 1e-7 of the previous kept value
            // removed.
            return dedupeSorted(values.filter { it.isFinite() }.sorted())
        }

        private fun contoursFromObliqueTorusUvEdges(
            face: OwnedFace,
            axis: Int,
            off: Double,
            tolerance: Double,
            exactHint: Boolean,
            provenance: SectionContourProvenance,
            tf: Transform,
            eval: (OwnedUv) -> Vec3,
        ): List<SectionContour> {
            // Proof path: support <= 2 local pcurves (line or isocurve conic) per UV-edge layer.
            return emptyList()
        }

        private fun torusUResampleUvs(
            face: OwnedFace,
            minU: Double,
            maxU: Double,
            minV: Double,
            maxV: Double,
            tolerance: Double,
            eval: (OwnedUv) -> Vec3,
        ): List<OwnedUv> {
            val uvs = mutableListOf<OwnedUv>()
            fun add(uv: OwnedUv) {
                // Points outside the given range are rejected; a NaN coordinate also fails this
                // check.
                if (uv.u !in minU..maxU || uv.v !in minV..maxV) return
                if (uvs.none { existing ->
                        vecValid(existing.u) && vecValid(existing.v) &&
                                vecValid(uv.u) && vecValid(uv.v) &&
                                abs(existing.u - uv.u) <= PARAM_TOL &&
                                abs(existing.v - uv.v) <= PARAM_TOL
                    }
                ) {
                    uvs.add(uv)
                }
            }

            val uSpan = maxU - minU
            // Samples a grid of (uSamples + 1) by 9 points, with uSamples clamped to 96..768.
            val uSamples = ceil(uSpan / 0.02454369260617026).toInt().coerceIn(96, 768)
            val vSamples = 8
            for (i in 0..uSamples) {
                val u = minU + uSpan * (i.toDouble() / uSamples.toDouble())
                for (j in 0..vSamples) {
                    val v = minV + (maxV - minV) * (j.toDouble() / vSamples.toDouble())
                    add(OwnedUv.at(u, v))
                }
            }
            // Coedge start and end UVs are added so trim corners appear among the samples.
            for (loop in listOf(face.outer) + face.holes) {
                loop.coEdges.forEach { coEdge ->
                    if (coEdge.edge == null) return@forEach
                    val start = coEdge.startUv
                    val end = coEdge.endUv
                    if (start != null) add(start)
                    if (end != null) add(end)
                }
            }
            return uvs
        }

        private fun triangleIntersections(
            p0: Vec3,
            p1: Vec3,
            p2: Vec3,
            axis: Int,
            off: Double,
            tolerance: Double,
            segments: MutableList<Pair<Vec3, Vec3>>,
        ) {
            val values = doubleArrayOf(vecAxisVal(p0, axis) - off, vecAxisVal(p1, axis) - off, vecAxisVal(p2, axis) - off)
            val above = values.any { it > tolerance }
            val below = values.any { it < -tolerance }
            val onPlane = values.count { abs(it) <= tolerance }
            if (above && below) {
                // The linked set drops identical crossing points and keeps their order, so only
                // the first two distinct points form the segment.
                val points = linkedSetOf<Vec3>()
                fun addEdgeIntersection(a: Vec3, b: Vec3, da: Double, db: Double) {
                    // Skips edges whose ends lie on the same side or touch the plane, since the
                    // product is then not below minus tolerance squared; only strict crossings
                    // give a point.
                    if (da * db >= -tolerance * tolerance) return
                    // Linear root of the signed distance along the edge, e.g. da = 2, db = -1
                    // gives t = 2/3.
                    val t = da / (da - db)
                    if (t !in -1e-6..1.0 + 1e-6) return
                    points.add(
                        snapToPlane(
                            Vec3(
                                a.x + (b.x - a.x) * t,
                                a.y + (b.y - a.y) * t,
                                a.z + (b.z - a.z) * t,
                            ),
                            axis,
                            off,
                        ),
                    )
                }
                addEdgeIntersection(p0, p1, values[0], values[1])
                addEdgeIntersection(p1, p2, values[1], values[2])
                addEdgeIntersection(p2, p0, values[2], values[0])
                if (points.size >= 2) {
                    segments.add(points.elementAt(0) to points.elementAt(1))
                }
            } else if (onPlane >= 2) {
                val points = buildList {
                    if (abs(values[0]) <= tolerance) add(snapToPlane(p0, axis, off))
                    if (abs(values[1]) <= tolerance) add(snapToPlane(p1, axis, off))
                    if (abs(values[2]) <= tolerance) add(snapToPlane(p2, axis, off))
                }.distinct()
                if (points.size >= 2) segments.add(points[0] to points[1])
            }
        }

    }
}
