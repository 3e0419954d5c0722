package com.bralevio.measure

import com.bralevio.step.SnapEdge
import com.bralevio.step.Transform
import com.bralevio.step.Vec3
import kotlin.math.cos
import kotlin.math.roundToLong
import kotlin.math.sin

data class SectionContourProfile(
    val edges: List<SectionEdge>,
    val contours: List<SectionContour>,
    val tolerance: Double,
) {
    companion object {
        private fun rejectOpenClosedShellComponents(
            group: List<IndexedValue<OwnedContourCandidate>>,
            axis: Int,
            tolerance: Double,
            keep: BooleanArray,
        ) {
            // Eight times the contour tolerance, clamped to [0.05, 0.5]: a tolerance of 0.001
            // gives 0.05, 0.02 gives 0.16, and 0.1 gives 0.5.
            val wireTolerance = (tolerance * 8.0).coerceIn(0.05, 0.5)
            val openContours = group.mapNotNull { indexed ->
                openWireContour(
                    candidateIndex = indexed.index,
                    candidate = indexed.value,
                    axis = axis,
                    wireTolerance = wireTolerance,
                    contourKeyTolerance = tolerance,
                )
            }
            if (openContours.isEmpty()) return
            // Each open contour is listed under both of its endpoint keys. If both ends round to
            // the same key, the index appears twice there, so that endpoint never counts as
            // dangling.
            val endpointToContours = LinkedHashMap<WirePointKey, MutableList<Int>>()
            openContours.forEachIndexed { openIndex, open ->
                endpointToContours.getOrPut(open.endpointA) { mutableListOf() }.add(openIndex)
                endpointToContours.getOrPut(open.endpointB) { mutableListOf() }.add(openIndex)
            }
            // This is a depth-first walk over contours that share an endpoint key. Marking a
            // contour when it is pushed keeps it from entering the stack twice.
            val visited = BooleanArray(openContours.size)
            for (start in openContours.indices) {
                if (visited[start]) continue
                val stack = ArrayDeque<Int>()
                val component = mutableListOf<Int>()
                visited[start] = true
                stack.add(start)
                while (stack.isNotEmpty()) {
                    val current = stack.removeLast()
                    component += current
                    val open: OpenWireContour = openContours[current]
                    listOf(open.endpointA, open.endpointB).forEach { endpoint ->
                        endpointToContours[endpoint].orEmpty().forEach { next ->
                            if (!visited[next]) {
                                visited[next] = true
                                stack.add(next)
                            }
                        }
                    }
                }
                val endpoints = linkedSetOf<WirePointKey>()
                val uniqueOpenCurves = linkedSetOf<String>()
                component.forEach { index ->
                    val open = openContours[index]
                    endpoints += open.endpointA
                    endpoints += open.endpointB
                    uniqueOpenCurves += open.uniqueKey
                }
                // An endpoint is dangling when only one entry in the whole group touches it.
                val hasDanglingEndpoint = endpoints.any { endpointToContours[it].orEmpty().size <= 1 }
                // A lone open contour also meets this, so it is dropped unless one of the keep
                // flags applies.
                val onlyCoincidentDuplicates = uniqueOpenCurves.size <= 1
                // Each length is the straight distance between endpoints, so an arc adds its
                // chord, not its arc length.
                val componentLength = component.sumOf { openContours[it].length }
                // Short dangling components are dropped; long dangling ones made only of exact
                // contours are kept.
                val shortDanglingFragment = hasDanglingEndpoint && componentLength <= 12.0
                val longExactOpenFragment = hasDanglingEndpoint && componentLength > 12.0 && component.all { openContours[it].exact }
                // One flagged member protects the whole connected component.
                val topologyBackedOpenFragment = component.any { openContours[it].keepIsolatedOpenContour }
                if (
                    !topologyBackedOpenFragment &&
                    !longExactOpenFragment &&
                    (shortDanglingFragment || onlyCoincidentDuplicates)
                ) {
                    // This writes through the stored group index, because contours that yield no
                    // open wire are absent from openContours and positions differ.
                    component.forEach { candidateIndex -> keep[openContours[candidateIndex].candidateIndex] = false }
                }
            }
        }

        private fun openWireContour(
            candidateIndex: Int,
            candidate: OwnedContourCandidate,
            axis: Int,
            wireTolerance: Double,
            contourKeyTolerance: Double,
        ): OpenWireContour? = when (val contour = candidate.contour) {
            is SectionContour.Line -> openWireContour(candidateIndex, contour.a, contour.b, axis, wireTolerance, contourKey(contour, axis, contourKeyTolerance), contour.exact, candidate.keepIsolatedOpenContour)
            is SectionContour.Arc -> {
                // An arc whose absolute sweep reaches this limit yields no open wire.
                if (kotlin.math.abs(contour.sweep) >= 6.2830853071795865) {
                    null
                } else {
                    // The endpoints come from center + xAxis·r1·cos(t) + yAxis·r2·sin(t) at t = a0
                    // and t = a0 + sweep.
                    val a = contour.center + contour.xAxis * (contour.r1 * cos(contour.a0)) + contour.yAxis * (contour.r2 * sin(contour.a0))
                    val endAngle = contour.a0 + contour.sweep
                    val b = contour.center + contour.xAxis * (contour.r1 * cos(endAngle)) + contour.yAxis * (contour.r2 * sin(endAngle))
                    openWireContour(candidateIndex, a, b, axis, wireTolerance, contourKey(contour, axis, contourKeyTolerance), contour.exact, candidate.keepIsolatedOpenContour)
                }
            }
            is SectionContour.Polyline -> {
                if (!contour.closed && contour.points.size >= 2) {
                    openWireContour(candidateIndex, contour.points.first(), contour.points.last(), axis, wireTolerance, contourKey(contour, axis, contourKeyTolerance), contour.exact, candidate.keepIsolatedOpenContour)
                } else {
                    null
                }
            }
            is SectionContour.Circle -> null
        }

        private fun openWireContour(
            candidateIndex: Int,
            a: Vec3,
            b: Vec3,
            axis: Int,
            wireTolerance: Double,
            uniqueKey: String,
            exact: Boolean,
            keepIsolatedOpenContour: Boolean,
        ): OpenWireContour? {
            // Endpoints within 1e-5 of each other are treated as a closed curve and never join a
            // wire.
            if (a.distanceTo(b) <= 1e-5) return null
            val keyA = wirePointKey(a, axis, wireTolerance)
            val keyB = wirePointKey(b, axis, wireTolerance)
            return OpenWireContour(
                candidateIndex = candidateIndex,
                endpointA = keyA,
                endpointB = keyB,
                uniqueKey = uniqueKey,
                length = a.distanceTo(b),
                exact = exact,
                keepIsolatedOpenContour = keepIsolatedOpenContour,
            )
        }

        /**
         * The coordinate along the section axis is dropped, and the other two are rounded to a
         * grid of size tolerance. For example, u = 1.23 with a tolerance of 0.05 gives key 25.
         */
        private fun wirePointKey(p: Vec3, axis: Int, tolerance: Double): WirePointKey {
            val (u, v) = when (axis) {
                0 -> p.y to p.z
                1 -> p.x to p.z
                else -> p.x to p.y
            }
            // This floor keeps a zero or negative tolerance from dividing by zero.
            val scale = tolerance.coerceAtLeast(1e-9)
            return WirePointKey(
                u = (u / scale).roundToLong(),
                v = (v / scale).roundToLong(),
            )
        }

        private fun contourFromCoplanarEdge(
            edge: SnapEdge,
            tf: Transform,
            axis: Int,
            off: Double,
            tolerance: Double,
            provenance: SectionContourProvenance,
        ): SectionContour? = when (edge) {
            is SnapEdge.Line -> {
                val a = tf.apply(edge.a)
                val b = tf.apply(edge.b)
                if (!onPlane(a, axis, off, tolerance) || !onPlane(b, axis, off, tolerance)) {
                    null
                } else if (a.distanceTo(b) <= 1e-5) {
                    null
                } else {
                    SectionContour.Line(a = snapToPlane(a, axis, off), b = snapToPlane(b, axis, off), exact = edge.exact, provenance = provenance)
                }
            }
            is SnapEdge.Arc -> {
                val center = tf.apply(edge.center)
                val xAxis = tf.applyDir(edge.xAxis).normalized()
                val yAxis = tf.applyDir(edge.yAxis).normalized()
                if (!onPlane(center, axis, off, tolerance)) {
                    null
                } else if (kotlin.math.abs(axisVal(xAxis, axis)) > 1e-4 || kotlin.math.abs(axisVal(yAxis, axis)) > 1e-4) {
                    null
                } else {
                    SectionContour.Arc(
                        center = snapToPlane(center, axis, off),
                        xAxis = xAxis,
                        yAxis = yAxis,
                        r1 = edge.r1 * tf.scale,
                        r2 = edge.r2 * tf.scale,
                        a0 = edge.a0,
                        sweep = edge.sweep,
                        exact = edge.exact,
                        provenance = provenance,
                    )
                }
            }
            is SnapEdge.Poly -> {
                if (edge.pts.size < 2) {
                    null
                } else {
                    val points = edge.pts.map { tf.apply(it) }
                    if (points.any { !onPlane(it, axis, off, tolerance) }) {
                        null
                    } else {
                        SectionContour.Polyline(
                            points = points.map { snapToPlane(it, axis, off) },
                            closed = points.first().distanceTo(points.last()) <= tolerance,
                            exact = edge.exact,
                            provenance = provenance,
                        )
                    }
                }
            }
        }

    }
}
