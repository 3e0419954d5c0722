package com.bralevio.step

import kotlin.math.*

internal object RenderEdgeFilter {
    // Meshes with at most this many raw segments keep every segment regardless of length; only
    // larger meshes apply the minimum-length cut.
    private const val SPARSE_SEGMENT_LIMIT = 4_096
    // The analytic edge set can replace the raw edges only when the raw segment count is above
    // this limit.
    private const val ANALYTIC_PREFERRED_SEGMENT_LIMIT = 512
    // Hard cap on output segments, applied by both the raw and the analytic paths.
    private const val MAX_VISIBLE_SEGMENTS = 8_000
    private const val MIN_ABSOLUTE_EDGE_MM = 0.08
    private const val MIN_RELATIVE_EDGE = 0.001
    private const val MIN_ANALYTIC_EDGE_MM = 0.02

    // Output uses six floats per segment (start xyz, end xyz). For example, a mesh whose 1,000 raw
    // segments filter down to 900, with 300 analytic segments, gets the analytic set. A mesh with
    // 400 raw segments always gets the filtered raw edges.
    fun visibleEdges(mesh: BaseMesh): FloatArray {
        val diag = mesh.min.distanceTo(mesh.max).coerceAtLeast(1e-9);
        // Grid step for deduplication keys: at least 0.01, and it grows with size, so a diagonal
        // of 5,000 gives 0.05.
        val weldTol = max(0.01, diag * 1e-5)
        val segmentCount = mesh.edges.size / 6
        if (segmentCount == 0) {
            val analytic = analyticVisibleEdges(mesh, diag, weldTol)
            // With no analytic edges, this returns the mesh's own array, which here holds fewer
            // than six floats.
            return if (analytic.isNotEmpty()) analytic else mesh.edges
        }
        // For a diagonal of 200 the minimum is 0.2; for a diagonal of 50 the absolute floor of
        // 0.08 wins.
        val minLength = max(MIN_ABSOLUTE_EDGE_MM, diag * MIN_RELATIVE_EDGE)
        val analytic = analyticVisibleEdges(mesh, diag, weldTol)
        val raw = filteredRawEdges(mesh.edges, segmentCount, minLength, weldTol)
        // The analytic set wins only if it is non-empty, the mesh is dense, and the analytic set
        // has strictly fewer segments than the filtered raw set.
        if (
            analytic.isNotEmpty() &&
            segmentCount > ANALYTIC_PREFERRED_SEGMENT_LIMIT &&
            analytic.size / 6 < raw.size / 6
        ) {
            return analytic
        }
        return raw
    }

    private fun filteredRawEdges(
        edges: FloatArray,
        segmentCount: Int,
        minLength: Double,
        weldTol: Double,
    ): FloatArray {
        // Lengths are cached so the budget sort and the second pass reuse them.
        val lengths = DoubleArray(segmentCount)
        var candidates = 0
        for (i in 0 until segmentCount) {
            val off = i * 6
            val len = length(edges, off)
            lengths[i] = len
            // Counts the segments that would pass the initial threshold, to decide whether the
            // budget is exceeded.
            if (segmentCount <= SPARSE_SEGMENT_LIMIT || len >= minLength) candidates += 1
        }
        var threshold = if (segmentCount <= SPARSE_SEGMENT_LIMIT) 0.0 else minLength
        if (candidates > MAX_VISIBLE_SEGMENTS) {
            // Raise the threshold so that only the longest segments fit into the budget.
            val kept =
                lengths
                    .filter { it >= threshold }
                    .sortedDescending()
            // The new threshold is the length of the 8,000th longest segment. Segments tied at
            // that length can still pass, but the loop below stops at the cap.
            threshold = if (MAX_VISIBLE_SEGMENTS - 1 <= kept.lastIndex) kept[MAX_VISIBLE_SEGMENTS - 1] else threshold
        }
        val seen = HashSet<EdgeKey>(minOf(segmentCount, MAX_VISIBLE_SEGMENTS * 2))
        val out = ArrayList<Float>(minOf(segmentCount, MAX_VISIBLE_SEGMENTS) * 6)
        for (i in 0 until segmentCount) {
            if (lengths[i] < threshold) continue
            val off = i * 6
            // The set rejects a segment whose welded, direction-independent key was already seen,
            // so duplicate shared edges are emitted once.
            if (seen.add(edgeKey(edges, off, weldTol))) {
                repeat(6) { out.add(edges[off + it]) }
                if (out.size / 6 >= MAX_VISIBLE_SEGMENTS) break
            }
        }
        // Equal sizes mean every segment was kept, so the input array is returned instead of a
        // rebuilt one.
        return if (out.size == edges.size) edges else out.toFloatArray()
    }

    private fun analyticVisibleEdges(mesh: BaseMesh, diag: Double, weldTol: Double): FloatArray {
        if (mesh.snapEdges.isEmpty()) return FloatArray(0)
        val seen = HashSet<EdgeKey>(mesh.snapEdges.size * 2)
        val out = ArrayList<Float>(minOf(mesh.snapEdges.size * 6, MAX_VISIBLE_SEGMENTS * 6))
        // Simplification tolerance for non-exact polylines: at least 0.05, otherwise 0.0005 of the
        // diagonal.
        val polyTolerance = max(0.05, diag * 0.0005)

        // Checks the cap, the minimum length and the duplicate key in that order before appending.
        fun add(a: Vec3, b: Vec3) {
            if (out.size / 6 >= MAX_VISIBLE_SEGMENTS) return
            if (a.distanceTo(b) < MIN_ANALYTIC_EDGE_MM) return
            if (!seen.add(edgeKey(a, b, weldTol))) return
            out += a.x.toFloat()
            out += a.y.toFloat()
            out += a.z.toFloat()
            out += b.x.toFloat()
            out += b.y.toFloat()
            out += b.z.toFloat()
        }

        for (edge in mesh.snapEdges) {
            when (edge) {
                is SnapEdge.Line -> add(edge.a, edge.b)
                is SnapEdge.Arc -> {
                    // One segment per PI/8 of sweep, between 1 and 16 segments.
                    val segments = ceil(abs(edge.sweep) / 0.39269908169872414).toInt().coerceIn(1, 16)
                    var prev: Vec3? = null
                    // Samples segments + 1 points to make segments chords; a sweep of PI gives 8
                    // chords from 9 points.
                    for (i in 0..segments) {
                        val a = edge.a0 + edge.sweep * (i.toDouble() / segments)
                        // Points on an ellipse in the plane of xAxis and yAxis, with radius r1
                        // along xAxis and r2 along yAxis.
                        val p = edge.center + edge.xAxis * (edge.r1 * cos(a)) + edge.yAxis * (edge.r2 * sin(a))
                        prev?.let { add(it, p) }
                        prev = p
                    }
                }
                is SnapEdge.Poly -> {
                    // Exact polylines keep every vertex; the others are simplified first.
                    val pts = if (edge.exact) edge.pts else simplifyPolyline(edge.pts, polyTolerance)
                    for (i in 0 until pts.lastIndex) add(pts[i], pts[i + 1])
                }
                else -> Unit
            }
            if (out.size / 6 >= MAX_VISIBLE_SEGMENTS) break
        }
        return out.toFloatArray()
    }

    // Keeps both endpoints, then recursively keeps the interior point farthest from the current
    // chord whenever it lies beyond the tolerance. Points within the tolerance are dropped.
    private fun simplifyPolyline(points: List<Vec3>, tolerance: Double): List<Vec3> {
        if (points.size <= 2) return points
        val keep = BooleanArray(points.size).also {
            it[0] = true
            it[points.lastIndex] = true
        }
        fun mark(start: Int, end: Int) {
            if (end <= start + 1) return
            var bestIndex = -1
            var bestDistance = 0.0
            for (i in start + 1 until end) {
                val distance = distanceToSegment(points[i], points[start], points[end])
                if (distance > bestDistance) {
                    bestDistance = distance
                    bestIndex = i
                }
            }
            // bestIndex stays -1 only when every interior point lies exactly on the chord.
            if (bestIndex >= 0 && bestDistance > tolerance) {
                keep[bestIndex] = true
                mark(start, bestIndex)
                mark(bestIndex, end)
            }
        }
        mark(0, points.lastIndex)
        return points.filterIndexed { index, _ -> keep[index] }
    }

    private fun distanceToSegment(p: Vec3, a: Vec3, b: Vec3): Double {
        val ab = b - a
        val len2 = ab.dot(ab)
        // A zero-length chord is treated as a point.
        if (len2 < 1e-18) return p.distanceTo(a)
        // Projects p onto the line and clamps to the segment, so the nearest point lies between a
        // and b.
        val t = ((p - a).dot(ab) / len2).coerceIn(0.0, 1.0)
        return p.distanceTo(a + ab * t)
    }

    private fun length(values: FloatArray, off: Int): Double {
        val dx = values[off + 3] - values[off]
        val dy = values[off + 4] - values[off + 1]
        val dz = values[off + 5] - values[off + 2]
        return sqrt((dx * dx + dy * dy + dz * dz).toDouble())
    }

    // Endpoints are stored in sorted order, so A→B and B→A produce equal keys.
    private data class EdgeKey(val a: QPoint, val b: QPoint)

    private data class QPoint(val x: Long, val y: Long, val z: Long) : Comparable<QPoint> {
        /**
         * Rounds each coordinate to the tolerance grid; with tol 0.01, x = 1.234 becomes 123.
         */
        constructor(x: Float, y: Float, z: Float, tol: Double) : this(
            (x / tol).roundToLong(),
            (y / tol).roundToLong(),
            (z / tol).roundToLong(),
        )
        constructor(x: Double, y: Double, z: Double, tol: Double) : this(
            (x / tol).roundToLong(),
            (y / tol).roundToLong(),
            (z / tol).roundToLong(),
        )
        /**
         * Orders points by x, then y, then z, giving edgeKey a fixed endpoint order.
         */
        override fun compareTo(other: QPoint): Int = compareValuesBy(this, other, QPoint::x, QPoint::y, QPoint::z)
    }

    private fun edgeKey(values: FloatArray, off: Int, tol: Double): EdgeKey {
        val a = QPoint(values[off], values[off + 1], values[off + 2], tol)
        val b = QPoint(values[off + 3], values[off + 4], values[off + 5], tol)
        return if (a <= b) EdgeKey(a, b) else EdgeKey(b, a)
    }

    private fun edgeKey(a: Vec3, b: Vec3, tol: Double): EdgeKey {
        val qa = QPoint(a.x, a.y, a.z, tol)
        val qb = QPoint(b.x, b.y, b.z, tol)
        return if (qa <= qb) EdgeKey(qa, qb) else EdgeKey(qb, qa)
    }
}
