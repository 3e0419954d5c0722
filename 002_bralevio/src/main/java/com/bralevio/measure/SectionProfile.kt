/*
 * Slices the visible triangle meshes of a StepModel with an axis-aligned plane and turns the cut
 * into 2D outline segments, then reconciles those segments with analytic section contours for
 * display. compute moves each triangle into world space, cuts it, and gathers the outline edges of
 * triangles lying in the plane, grouped by provenance. The raw segments are snapped to a tolerance
 * grid per provenance, stitched into chains and thinned of collinear points.
 * supportedSectionContours then drops contours that the mesh segments do not back, and
 * suppressMeshSegmentsCoveredByContours removes mesh segments that analytic contours replace or
 * overlap before pruning spurs and short fragments. Every tolerance scales with a model or section
 * diagonal and is clamped, and both inputs are compared in the 2D coordinates of the same axis.
 */
package com.bralevio.measure

import com.bralevio.step.Node
import com.bralevio.step.OwnedSurface
import com.bralevio.step.SnapProvenance
import com.bralevio.step.StepModel
import com.bralevio.step.Vec3
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong
import kotlin.math.sqrt

/**
 * 剖面轮廓计算：沿一个轴取一个平面，把所有可见三角面在该平面上的截线汇总成一组 2D 线段。
 *
 * 对每个三角面求它与平面的交线段：全在平面一侧或全在平面上则无截线；否则由落在平面上的顶点或跨过平面
 * 的边求交点。共面三角面会提供 coplanar 轮廓边，单点过切不生成几何。计算时会把重复点和冗余共线点合并。
 * 计算支持协作取消，取消时返回空结果。
 */
class SectionProfile(
    /** 切面轴：0=X、1=Y、2=Z。 */
    val axis: Int,
    /** 该轴上的世界坐标偏移。 */
    val offset: Double,
    /** 2D 剖面线段，每条 = 世界 3D 端点对（在该轴上各自坐标即偏移）。 */
    val segments: List<Pair<Vec3, Vec3>>,
    val segmentProvenance: List<SnapProvenance> = List(segments.size) { SnapProvenance.EMPTY },
) {
    /** 剖面线段连同各自的来源。 */
    fun segmentRecords(): List<SectionProfileSegment> =
        segments.mapIndexed { index, (a, b) -> SectionProfileSegment(a, b, segmentProvenance.getOrElse(index) { SnapProvenance.EMPTY }) }

    val isEmpty: Boolean get() = segments.isEmpty()

    /** 把世界 3D 按丢弃第 [axis] 分量投到 2D（即该剖面平面内的坐标）。 */
    fun planar(p: Vec3): Pair<Double, Double> = when (axis) {
        0 -> p.y to p.z   // 切 X → 看 YZ
        1 -> p.x to p.z   // 切 Y → 看 XZ
        else -> p.x to p.y // 切 Z → 看 XY
    }

    /** 各截线段包围盒的包围盒（2D）：[minU, minV, maxU, maxV]；空剖面返回 null。 */
    fun bounds(): DoubleArray? {
        if (segments.isEmpty()) return null
        var minU = Double.MAX_VALUE; var minV = Double.MAX_VALUE
        var maxU = -Double.MAX_VALUE; var maxV = -Double.MAX_VALUE
        // Both endpoints of every segment are visited, so the first endpoint always replaces the
        // ±MAX_VALUE seeds.
        for ((a, b) in segments) for (p in arrayOf(a, b)) {
            val (u, v) = planar(p)
            if (u < minU) minU = u; if (u > maxU) maxU = u
            if (v < minV) minV = v; if (v > maxV) maxV = v
        }
        return doubleArrayOf(minU, minV, maxU, maxV)
    }

    companion object {
        private const val EPS = 1e-7
        /**
         * pointTolerance is diagonal × 0.00005 clamped to [0.005, 0.075]: a 200 diagonal gives
         * 0.01, and a 2000 diagonal gives 0.1, which clamps to 0.075.
         */
        private const val MIN_POINT_TOLERANCE = 0.005
        private const val MAX_POINT_TOLERANCE = 0.075
        private const val POINT_TOLERANCE_OF_DIAGONAL = 0.00005
        /**
         * planeTolerance is diagonal × 0.00002 capped at 0.02 and floored at EPS: a 500 diagonal
         * gives 0.01.
         */
        private const val MAX_PLANE_TOLERANCE = 0.02
        private const val PLANE_TOLERANCE_OF_DIAGONAL = 0.00002

        /**
         * 对 [model] 做 [axis] 轴上 [offset] 的剖面。
         *
         * 只处理 [Node.visible] 为真的节点；[cancelled] 返回 true 时提前结束并返回空结果。
         */
        fun compute(model: StepModel, axis: Int, offset: Float, cancelled: () -> Boolean = { false }): SectionProfile {
            val off = offset.toDouble()
            val segs = ArrayList<SectionProfileSegment>()
            // The diagonal is floored at 1.0, so both tolerances stay positive even for tiny or
            // degenerate model bounds.
            val diagonal = modelDiagonal(model)
            val pointTolerance = pointTolerance(diagonal)
            val planeTolerance = planeTolerance(diagonal)
            var visitedNodes = 0
            for (n in model.nodes) {
                // The callback is polled only when the counter is a multiple of 128. After a break
                // here, the check after the loop returns an empty profile if cancelled() still
                // reports true.
                visitedNodes++
                if (visitedNodes and 127 == 0 && cancelled()) break
                if (!n.visible) continue
                // 世界包围盒不跨过剖面平面的节点直接跳过。
                if (off < axisVal(n.effectiveWorldMin(), axis) - planeTolerance || off > axisVal(n.effectiveWorldMax(), axis) + planeTolerance) continue
                // A node whose meshIndex falls outside model.meshes is skipped rather than
                // failing.
                val mesh = model.meshes.getOrNull(n.meshIndex) ?: continue
                val tf = n.effectiveTransform()
                val pos = mesh.positions
                val idx = mesh.indices
                // One builder per provenance key within this node. Triangles with absent
                // provenance all share the "unknown" key, so their coplanar edges merge into one
                // outline. Insertion order fixes the order of the output segments.
                val coplanarBoundaries = LinkedHashMap<String, CoplanarBoundaryBuilder>()
                // Face entity ids of owned faces whose surface is a plane. Coplanar triangles
                // tagged with one of these ids add no boundary edges.
                val ownedPlanarFaceIds = mesh.ownedFaces
                    .mapNotNull { face -> face.owner.faceEntityId.takeIf { face.surface is OwnedSurface.Plane } }
                    .toHashSet()
                // Only whole triangles are read. For 9 indices k takes 0, 3 and 6, and any
                // trailing one or two indices are ignored.
                for (k in 0 until idx.size - 2 step 3) {
                    val triangleIndex = k / 3
                    // This polls every 4096 triangles, including triangle 0 of every mesh, and
                    // returns an empty profile at once instead of a partial one.
                    if (triangleIndex and 4095 == 0 && cancelled()) return SectionProfile(axis, off, emptyList())
                    val provenance = mesh.triangleProvenance.getOrElse(triangleIndex) { SnapProvenance.EMPTY }
                    // 把局部顶点经世界变换到装配坐标、轴分量，再与平面相交。
                    val pa = tf.apply(vert(pos, idx[k])); val pb = tf.apply(vert(pos, idx[k + 1])); val pc = tf.apply(vert(pos, idx[k + 2]))
                    // cut returns null both when there is no crossing and when all three vertices
                    // are within planeTolerance, so the coplanar test only decides between those
                    // two cases.
                    val seg = cut(pa, pb, pc, axis, off, planeTolerance)
                    if (seg != null) {
                        segs.add(SectionProfileSegment(seg.first, seg.second, provenance))
                    } else if (isCoplanarTriangle(pa, pb, pc, axis, off, planeTolerance)) {
                        // 已归属到平面面的三角面不再生成共面边界。
                        if (provenance.stepFaceEntityId() !in ownedPlanarFaceIds) {
                            // The builder is created on first use. Every coplanar triangle with
                            // the same provenance key, even across different faces, feeds the same
                            // edge counts.
                            val acc = coplanarBoundaries.getOrPut(provenanceKey(provenance)) { CoplanarBoundaryBuilder(axis, off, pointTolerance, provenance) }
                            acc.add(pa, pb, pc)
                        }
                    }
                }
                // This check runs after each node's triangles, before its coplanar outlines are
                // resolved.
                if (cancelled()) return SectionProfile(axis, off, emptyList())
                // Coplanar outline segments are appended after all cut segments of the same node.
                for (acc in coplanarBoundaries.values) {
                    for ((a, b) in acc.boundarySegments()) segs.add(SectionProfileSegment(a, b, acc.provenance))
                }
            }
            if (cancelled()) return SectionProfile(axis, off, emptyList())
            // Cleaning may merge, split or drop segments, so the output count need not match segs.
            val clean = cleanSegments(axis, off, segs, pointTolerance)
            // The two lists are built from the same cleaned records, so segment i and provenance i
            // always correspond.
            return SectionProfile(axis, off, clean.map { it.a to it.b }, clean.map { it.provenance })
        }

        /**
         * Vertex i occupies three consecutive floats: i = 2 reads positions[6], [7] and [8].
         */
        private fun vert(pos: FloatArray, i: Int): Vec3 {
            val o = i * 3
            return Vec3(pos[o].toDouble(), pos[o + 1].toDouble(), pos[o + 2].toDouble())
        }

        private fun axisVal(v: Vec3, a: Int): Double = when (a) { 0 -> v.x; 1 -> v.y; else -> v.z }

        private fun isCoplanarTriangle(
            a: Vec3,
            b: Vec3,
            c: Vec3,
            axis: Int,
            off: Double,
            planeTolerance: Double,
        ): Boolean =
            abs(axisVal(a, axis) - off) <= planeTolerance &&
                abs(axisVal(b, axis) - off) <= planeTolerance &&
                abs(axisVal(c, axis) - off) <= planeTolerance

        /** 三角面与 (axis=off) 平面的截线段；不相交/共面退化返回 null，单点过切也返回 null。 */
        private fun cut(a: Vec3, b: Vec3, c: Vec3, axis: Int, off: Double, planeTolerance: Double): Pair<Vec3, Vec3>? {
            // These are signed distances of the vertices from the plane along the cut axis. Their
            // signs, judged with planeTolerance, drive edgeCross.
            val fa = axisVal(a, axis) - off
            val fb = axisVal(b, axis) - off
            val fc = axisVal(c, axis) - off
            if (abs(fa) <= planeTolerance && abs(fb) <= planeTolerance && abs(fc) <= planeTolerance) return null  // 全在平面上：共面面，无“截线段”
            val pts = ArrayList<Vec3>(3)
            // A vertex on the plane is returned by both of its edges. Deduplication keeps it once.
            // With a on the plane, b above and c below, edges ab and ca both yield a and bc yields
            // its crossing, so two points remain.
            addDistinctPoint(pts, edgeCross(a, fa, b, fb, axis, off, planeTolerance), planeTolerance)
            addDistinctPoint(pts, edgeCross(b, fb, c, fc, axis, off, planeTolerance), planeTolerance)
            addDistinctPoint(pts, edgeCross(c, fc, a, fa, axis, off, planeTolerance), planeTolerance)
            // Zero or one point means no crossing or a touch at a single vertex.
            if (pts.size < 2) return null
            // If more than two distinct points survive, the two farthest apart form the segment.
            val (p, q) = farthestPair(pts)
            // With planeTolerance 0.01, any segment shorter than 0.0025 is discarded as
            // degenerate.
            if (p.distanceTo(q) < max(EPS, planeTolerance * 0.25)) return null
            return p to q
        }

        /** 线段 p0→p1 与平面 (axis=off) 的交点；两端同侧返回 null。 */
        private fun edgeCross(p0: Vec3, f0: Double, p1: Vec3, f1: Double, axis: Int, off: Double, planeTolerance: Double): Vec3? {
            // Each endpoint is classed above (1), below (−1) or on (0) the plane within the
            // tolerance band.
            val side0 = sign(f0, planeTolerance)
            val side1 = sign(f1, planeTolerance)
            // An edge lying wholly in the plane yields no single crossing point.
            if (side0 == 0 && side1 == 0) return null
            if (side0 == side1 && side0 != 0) return null      // 两顶点在平面同侧
            // The on-plane vertex is returned with its axis coordinate set exactly to off.
            if (side0 == 0) return onPlane(p0, axis, off)      // 恰好一个顶点落在面上
            if (side1 == 0) return onPlane(p1, axis, off)
            // Linear interpolation of the signed distances: f0 = 2 and f1 = −6 give t = 2/8 =
            // 0.25.
            val t = f0 / (f0 - f1)
            if (t < 0.0 || t > 1.0) return null
            // The axis component is overwritten with off, so rounding in the interpolation cannot
            // move the point off the plane.
            return onPlane(p0 + (p1 - p0) * t, axis, off)
        }

        private fun sign(v: Double, planeTolerance: Double): Int =
            when {
                v > planeTolerance -> 1
                v < -planeTolerance -> -1
                else -> 0
            }

        /**
         * The first point wins. A later point within tolerance of any kept point is ignored, and a
         * null point is ignored.
         */
        private fun addDistinctPoint(points: MutableList<Vec3>, point: Vec3?, tolerance: Double) {
            if (point == null) return
            if (points.any { it.distanceTo(point) <= tolerance }) return
            points += point
        }

        /**
         * This needs at least two points. The −1 start lets the first pair replace the seed even
         * when its distance is 0.
         */
        private fun farthestPair(points: List<Vec3>): Pair<Vec3, Vec3> {
            var best = points[0] to points[1]
            var bestDistance = -1.0
            for (i in points.indices) {
                for (j in i + 1 until points.size) {
                    val distance = points[i].distanceTo(points[j])
                    if (distance > bestDistance) {
                        bestDistance = distance
                        best = points[i] to points[j]
                    }
                }
            }
            return best
        }

        /**
         * Replaces only the cut-axis component with off and leaves the other two unchanged.
         */
        private fun onPlane(p: Vec3, axis: Int, off: Double): Vec3 = when (axis) {
            0 -> Vec3(off, p.y, p.z)
            1 -> Vec3(p.x, off, p.z)
            else -> Vec3(p.x, p.y, off)
        }

        private fun modelDiagonal(model: StepModel): Double = (model.max - model.min).length().coerceAtLeast(1.0)

        private fun pointTolerance(diagonal: Double): Double =
            (diagonal * POINT_TOLERANCE_OF_DIAGONAL).coerceIn(MIN_POINT_TOLERANCE, MAX_POINT_TOLERANCE)

        private fun planeTolerance(diagonal: Double): Double =
            max(EPS, min(MAX_PLANE_TOLERANCE, diagonal * PLANE_TOLERANCE_OF_DIAGONAL))

        /**
         * Segments are grouped by provenance key, so snapping and stitching never join segments
         * from different sources. Groups keep their first-seen order. Fewer than two segments are
         * returned untouched.
         */
        private fun cleanSegments(axis: Int, off: Double, raw: List<SectionProfileSegment>, tolerance: Double): List<SectionProfileSegment> {
            if (raw.size < 2) return raw
            val grouped = LinkedHashMap<String, MutableList<SectionProfileSegment>>()
            raw.forEach { segment ->
                grouped.getOrPut(provenanceKey(segment.provenance)) { mutableListOf() }.add(segment)
            }
            return grouped.values.flatMap { cleanSegmentsForProvenance(axis, off, it, tolerance) }
        }

        /**
         * Within one provenance group, endpoints are projected to 2D, snapped to grid cells of
         * size tolerance, and the resulting unique edges are stitched into chains and simplified.
         */
        private fun cleanSegmentsForProvenance(axis: Int, off: Double, raw: List<SectionProfileSegment>, tolerance: Double): List<SectionProfileSegment> {
            if (raw.size < 2) return raw
            // Every segment in the group shares this provenance key, so the first segment's
            // provenance is written onto all output segments.
            val provenance = raw.firstOrNull()?.provenance ?: SnapProvenance.EMPTY
            val pointAccumulators = LinkedHashMap<PointKey, PointAccumulator>()
            val keptEdges = LinkedHashSet<EdgeKey>()
            for ((a, b) in raw) {
                val pa = planar(axis, a)
                val pb = planar(axis, b)
                // Segments shorter than a quarter of the tolerance are dropped before snapping.
                if (pa.distanceTo(pb) <= tolerance * 0.25) continue
                // With tolerance 0.02, u = 1.009 maps to cell 50 and u = 1.011 maps to cell 51.
                // Two nearby points can therefore still fall into different cells.
                val ka = pointKey(pa, tolerance)
                val kb = pointKey(pb, tolerance)
                // A segment whose two ends fall into the same cell would collapse to a point, so
                // it is skipped.
                if (ka == kb) continue
                // Every endpoint that lands in a cell is collected, and point() later yields the
                // single position used for that cell.
                pointAccumulators.getOrPut(ka) { PointAccumulator() }.add(pa)
                pointAccumulators.getOrPut(kb) { PointAccumulator() }.add(pb)
                // edgeKey is order-independent, so a→b, b→a and exact repeats all become one edge.
                keptEdges += edgeKey(ka, kb)
            }
            if (keptEdges.isEmpty()) return emptyList()
            val points = pointAccumulators.mapValues { it.value.point() }
            // Stitching works on cell keys. Resolved cell positions are attached only when chains
            // are emitted.
            val cleanPlanar = stitchAndSimplify(keptEdges, points, tolerance)
            return cleanPlanar.map { (a, b) -> SectionProfileSegment(world(axis, off, a), world(axis, off, b), provenance) }
        }

        /**
         * Points whose degree is not 2 are open ends or junctions. Chains are walked from those
         * points first, so each chain stops at a junction. Any edges still unvisited afterwards
         * belong to closed loops where every point has degree 2.
         */
        private fun stitchAndSimplify(
            edges: Set<EdgeKey>,
            points: Map<PointKey, PlanarPoint>,
            tolerance: Double,
        ): List<Pair<PlanarPoint, PlanarPoint>> {
            val neighbors = LinkedHashMap<PointKey, MutableSet<PointKey>>()
            for (edge in edges) {
                neighbors.getOrPut(edge.a) { linkedSetOf() }.add(edge.b)
                neighbors.getOrPut(edge.b) { linkedSetOf() }.add(edge.a)
            }
            val visited = HashSet<EdgeKey>()
            val out = ArrayList<Pair<PlanarPoint, PlanarPoint>>()
            val endpoints = neighbors.keys.filter { neighbors.getValue(it).size != 2 }
            for (endpoint in endpoints) {
                for (neighbor in neighbors.getValue(endpoint)) {
                    val edge = edgeKey(endpoint, neighbor)
                    // The edge was already consumed by a chain walked from its other end.
                    if (edge in visited) continue
                    appendChain(walkChain(endpoint, neighbor, neighbors, visited), points, tolerance, out)
                }
            }
            // For a loop, the chain starts at an arbitrary edge of the loop and ends back at the
            // same point.
            for (edge in edges) {
                if (edge !in visited) appendChain(walkChain(edge.a, edge.b, neighbors, visited), points, tolerance, out)
            }
            return out
        }

        /**
         * Marks edges visited as it goes. It stops when an edge was already taken, when the walk
         * returns to start, or when the current point has zero or more than one unvisited
         * continuation. For A–B–C started at A toward B, the result is [A, B, C].
         */
        private fun walkChain(
            start: PointKey,
            next: PointKey,
            neighbors: Map<PointKey, Set<PointKey>>,
            visited: MutableSet<EdgeKey>,
        ): List<PointKey> {
            val chain = ArrayList<PointKey>()
            var prev = start
            var cur = next
            chain += start
            while (visited.add(edgeKey(prev, cur))) {
                chain += cur
                // Closing a loop leaves start at both ends of the chain, so appendChain emits the
                // closing segment.
                if (cur == start) break
                val candidates = neighbors[cur].orEmpty().filter { it != prev && edgeKey(cur, it) !in visited }
                if (candidates.size != 1) break
                prev = cur
                cur = candidates[0]
            }
            return chain
        }

        /**
         * Keys with no resolved point are skipped, and the chain is thinned with 1.5 × tolerance.
         * Consecutive pairs are emitted only if they are longer than a quarter of the tolerance.
         */
        private fun appendChain(
            chainKeys: List<PointKey>,
            points: Map<PointKey, PlanarPoint>,
            tolerance: Double,
            out: MutableList<Pair<PlanarPoint, PlanarPoint>>,
        ) {
            if (chainKeys.size < 2) return
            val chain = chainKeys.mapNotNull(points::get)
            if (chain.size < 2) return
            val simplified = simplifyCollinear(chain, tolerance * 1.5)
            for (i in 0 until simplified.lastIndex) {
                val a = simplified[i]
                val b = simplified[i + 1]
                if (a.distanceTo(b) > tolerance * 0.25) out += a to b
            }
        }

        /**
         * Works like a stack: each new point is pushed, then the middle of the last three points
         * is removed for as long as canDropMiddle allows. The first point and the most recent
         * point are never removed.
         */
        private fun simplifyCollinear(points: List<PlanarPoint>, tolerance: Double): List<PlanarPoint> {
            if (points.size <= 2) return points
            val out = ArrayList<PlanarPoint>()
            for (p in points) {
                out += p
                while (out.size >= 3) {
                    val a = out[out.lastIndex - 2]
                    val b = out[out.lastIndex - 1]
                    val c = out[out.lastIndex]
                    if (!canDropMiddle(a, b, c, tolerance)) break
                    out.removeAt(out.lastIndex - 1)
                }
            }
            return out
        }

        /**
         * When a and c lie within tolerance of each other, b is dropped whatever its position.
         * Otherwise b's distance from line ac must be within tolerance, and ab·bc must not be
         * meaningfully negative, which keeps points where the chain doubles back.
         */
        private fun canDropMiddle(a: PlanarPoint, b: PlanarPoint, c: PlanarPoint, tolerance: Double): Boolean {
            val acU = c.u - a.u
            val acV = c.v - a.v
            val acLen = sqrt(acU * acU + acV * acV)
            if (acLen <= tolerance) return true
            val abU = b.u - a.u
            val abV = b.v - a.v
            val bcU = c.u - b.u
            val bcV = c.v - b.v
            // The cross product divided by |ac| gives b's distance from line ac. For a = (0,0), b
            // = (1,0.01), c = (2,0) this is |0 − 0.02| / 2 = 0.01.
            val perpendicular = abs(abU * acV - abV * acU) / acLen
            // For a = (0,0), b = (2,0), c = (1,0), ab·bc = −2, so b is kept even though it lies on
            // line ac.
            val sameDirection = abU * bcU + abV * bcV >= -(tolerance * tolerance)
            return perpendicular <= tolerance && sameDirection
        }

        private fun planar(axis: Int, p: Vec3): PlanarPoint = when (axis) {
            0 -> PlanarPoint(p.y, p.z)
            1 -> PlanarPoint(p.x, p.z)
            else -> PlanarPoint(p.x, p.y)
        }

        /**
         * The inverse of planar: the two in-plane coordinates go back and off is reinserted on the
         * cut axis.
         */
        private fun world(axis: Int, off: Double, p: PlanarPoint): Vec3 = when (axis) {
            0 -> Vec3(off, p.u, p.v)
            1 -> Vec3(p.u, off, p.v)
            else -> Vec3(p.u, p.v, off)
        }

        /**
         * Rounds each coordinate to the nearest multiple of tolerance. roundToLong throws on NaN.
         */
        private fun pointKey(p: PlanarPoint, tolerance: Double): PointKey =
            PointKey((p.u / tolerance).roundToLong(), (p.v / tolerance).roundToLong())

        /**
         * Entities are joined in list order followed by the note, so the same entities in a
         * different order give a different key.
         */
        private fun provenanceKey(provenance: SnapProvenance): String {
            if (!provenance.isPresent) return "unknown"
            return buildString {
                append(provenance.entities.joinToString("|") { "${it.role}:${it.id}:${it.type}" })
                append("|")
                append(provenance.note)
            }
        }

        /**
         * Orders the two endpoints lexicographically by (u, v), so both directions of an edge
         * produce an equal EdgeKey.
         */
        private fun edgeKey(a: PointKey, b: PointKey): EdgeKey =
            if (compareKeys(a, b) <= 0) EdgeKey(a, b) else EdgeKey(b, a)

        private fun compareKeys(a: PointKey, b: PointKey): Int =
            a.u.compareTo(b.u).takeIf { it != 0 } ?: a.v.compareTo(b.v)

        /**
         * Counts how often each snapped edge occurs among the coplanar triangles of one
         * provenance. An edge shared by two triangles is interior. For a square made of two
         * triangles, the diagonal counts 2 and the four sides count 1, so only the sides are
         * returned.
         */
        private class CoplanarBoundaryBuilder(
            private val axis: Int,
            private val off: Double,
            private val tolerance: Double,
            val provenance: SnapProvenance,
        ) {
            // Maps each grid cell to the raw points snapped into it, resolved to one position per
            // cell when the outline is built.
            private val points = LinkedHashMap<PointKey, PointAccumulator>()
            // Stores occurrence counts per canonical edge. Only a count of exactly 1 is treated as
            // outline, so edges seen three or more times are also dropped.
            private val counts = LinkedHashMap<EdgeKey, Int>()

            fun add(a: Vec3, b: Vec3, c: Vec3) {
                addEdge(planar(axis, a), planar(axis, b))
                addEdge(planar(axis, b), planar(axis, c))
                addEdge(planar(axis, c), planar(axis, a))
            }

            fun boundarySegments(): List<Pair<Vec3, Vec3>> {
                if (counts.isEmpty()) return emptyList()
                val resolved = points.mapValues { it.value.point() }
                return counts.entries
                    .filter { it.value == 1 }
                    .mapNotNull { (edge, _) ->
                        val a = resolved[edge.a] ?: return@mapNotNull null
                        val b = resolved[edge.b] ?: return@mapNotNull null
                        if (a.distanceTo(b) <= tolerance * 0.25) return@mapNotNull null
                        world(axis, off, a) to world(axis, off, b)
                    }
            }

            // Uses the same quarter-tolerance length filter and grid snapping as the final
            // cleaning pass, so outline points line up with cut points of the same provenance.
            private fun addEdge(a: PlanarPoint, b: PlanarPoint) {
                if (a.distanceTo(b) <= tolerance * 0.25) return
                val ka = pointKey(a, tolerance)
                val kb = pointKey(b, tolerance)
                if (ka == kb) return
                points.getOrPut(ka) { PointAccumulator() }.add(a)
                points.getOrPut(kb) { PointAccumulator() }.add(b)
                val key = edgeKey(ka, kb)
                counts[key] = (counts[key] ?: 0) + 1
            }
        }
    }
}

/**
 * When a section has more than this many approximate projected-cylinder contours, every one of
 * them is dropped.
 */
private const val MAX_APPROX_PROJECTED_CYLINDER_CONTOURS_PER_SECTION = 20

/**
 * Returns the union of the two 2D boxes in the [minU, minV, maxU, maxV] layout. Null or empty
 * inputs are ignored, and the result is null only when neither box is available.
 */
fun combinedSectionBounds(contours: SectionContourProfile?, profile: SectionProfile?): DoubleArray? {
    val contourBounds = contours?.takeIf { !it.isEmpty }?.bounds()
    val profileBounds = profile?.takeIf { !it.isEmpty }?.bounds()
    return when {
        contourBounds == null -> profileBounds
        profileBounds == null -> contourBounds
        else -> doubleArrayOf(
            min(contourBounds[0], profileBounds[0]),
            min(contourBounds[1], profileBounds[1]),
            max(contourBounds[2], profileBounds[2]),
            max(contourBounds[3], profileBounds[3])
        )
    }
}

/**
 * Drops contours that the section mesh does not support. Owned cylinder contours that
 * don't require mesh support are kept without a mesh check.
 */
fun supportedSectionContours(
    profile: SectionProfile?,
    contours: SectionContourProfile?,
    toleranceMm: Double = sectionContourSuppressionTolerance(profile, contours)
): SectionContourProfile? {
    // A null contour profile gives null. With no mesh to check against, the contours are returned
    // unchanged.
    if (contours == null) return null
    if (contours.isEmpty) return contours
    if (profile == null || profile.isEmpty) return contours
    // Mesh segments are projected with the profile's axis. Contour points are projected with the
    // contours' axis, so both are assumed to share one axis.
    val meshSegments = profile.segments.map { (a, b) ->
        PlanarSegment(a.planar(profile.axis), b.planar(profile.axis))
    }.filter { it.length() > 1e-9 }
    if (meshSegments.isEmpty()) return contours

    val approximateProjectedCylinderContours = contours.contours.count { it.isApproxProjectedCylinderContour() }
    // A flag for sections flooded with approximate cylinder contours.
    val noisyProjectedCylinderField = approximateProjectedCylinderContours > MAX_APPROX_PROJECTED_CYLINDER_CONTOURS_PER_SECTION
    val supported = contours.contours.filter { contour ->
        if (noisyProjectedCylinderField && contour.isApproxProjectedCylinderContour()) return@filter false
        // This reads as (a && !b) || c. Circles and arcs skip the mesh check only for owned
        // cylinder topology that does not require support. Lines and polylines skip it whenever
        // they do not require support.
        when (contour) {
            is SectionContour.Circle -> contour.isOwnedTopologyContour() && !contour.requiresMeshSupport || circleHasMeshSupport(contour, contours.axis, meshSegments, toleranceMm)
            is SectionContour.Arc -> contour.isOwnedTopologyContour() && !contour.requiresMeshSupport || arcHasMeshSupport(contour, contours.axis, meshSegments, toleranceMm)
            is SectionContour.Line -> !contour.requiresMeshSupport || lineHasMeshSupport(contour, contours.axis, meshSegments, toleranceMm)
            is SectionContour.Polyline -> !contour.requiresMeshSupport || polylineHasMeshSupport(contour, contours.axis, meshSegments, toleranceMm)
        }
    }
    // When nothing was dropped, the original instance is returned.
    if (supported.size == contours.contours.size) return contours
    // The suppressed mesh face ids are carried over unchanged to the filtered profile.
    return SectionContourProfile(contours.axis, contours.offset, supported, contours.topologySuppressedMeshFaceIds)
}

private fun SectionContour.isOwnedTopologyContour(): Boolean =
    source == SectionContourSource.OWNED_ANALYTIC && provenance.kind == "owned_cylinder_face"

/**
 * Only circles and arcs from owned cylinder faces that are not exact and that require mesh support
 * count. Lines and polylines never count.
 */
private fun SectionContour.isApproxProjectedCylinderContour(): Boolean =
    source == SectionContourSource.OWNED_ANALYTIC &&
        provenance.kind == "owned_cylinder_face" &&
        !exact &&
        when (this) {
            is SectionContour.Circle -> requiresMeshSupport
            is SectionContour.Arc -> requiresMeshSupport
            else -> false
        }

/**
 * Returns the mesh display segments, without segments of faces replaced by analytic
 * contours and without segments covered by primary analytic contours; dangling spurs
 * and short open fragments are removed as well.
 */
fun suppressMeshSegmentsCoveredByContours(
    profile: SectionProfile?,
    contours: SectionContourProfile?,
    toleranceMm: Double = sectionContourSuppressionTolerance(profile, contours)
): List<Pair<Vec3, Vec3>> {
    // A null profile gives an empty list.
    if (profile == null) return emptyList()
    // With the default tolerance, which is at least 0.25, this minimum is 0.25 to 0.5.
    val minDisplaySegmentMm = toleranceMm.coerceIn(0.05, 0.5)
    // Without contours, spur removal keeps dangling diagonal segments shorter than its minimum
    // chord of 12 to 24.
    val preserveSmallCurvedDetails = contours == null || contours.isEmpty
    val topologyReplacementFaceIds = contourFaceReplacementIds(contours, profile.axis)
    // The order is: drop tiny segments, drop faces replaced by contours, dedupe, remove spurs,
    // then remove short open fragments.
    val meshSegments = profile.segmentRecords()
        .filter { record -> record.a.distanceTo(record.b) > minDisplaySegmentMm }
        .filterNot { record -> record.provenance.stepFaceEntityId() in topologyReplacementFaceIds }
        .map { it.a to it.b }
        .let { segments -> deduplicateCoincidentDisplaySegments(profile.axis, segments, toleranceMm) }
        .let { segments -> removeDanglingSectionSpurs(profile.axis, segments, toleranceMm, preserveSmallCurvedDetails) }
        .let { segments -> removeShortOpenFragments(profile.axis, segments, toleranceMm) }
    if (contours == null || contours.isEmpty) return meshSegments
    if (meshSegments.isEmpty()) return meshSegments

    // Each primary contour is sampled and turned into consecutive 2D segments used as coverage
    // targets.
    val contourSegments = contours.contours
        .filter { it.isPrimaryTopologyForMeshSuppression() }
        .flatMap { contour -> contour.samplePoints(contours.axis).zipWithNext() }
        .map { (a, b) -> PlanarSegment(a.planar(contours.axis), b.planar(contours.axis)) }
        .filter { it.length() > 1e-9 }
    if (contourSegments.isEmpty()) return meshSegments

    val tol = toleranceMm.coerceAtLeast(1e-6)
    return meshSegments
        .filterNot { (a, b) ->
            val pa = a.planar(profile.axis)
            val pb = b.planar(profile.axis)
            val mid = PlanarPoint((pa.u + pb.u) * 0.5, (pa.v + pb.v) * 0.5)
            val meshSegment = PlanarSegment(pa, pb)
            if (meshSegmentCoveredByContours(meshSegment, contourSegments, tol)) {
                true
            } else {
                isCoveredByContour(pa, contourSegments, tol) &&
                isCoveredByContour(pb, contourSegments, tol) &&
                isCoveredByContour(mid, contourSegments, tol)
            }
        }
        .let { segments -> removeDanglingSectionSpurs(profile.axis, segments, toleranceMm, preserveSmallCurvedDetails) }
        .let { segments -> removeShortOpenFragments(profile.axis, segments, toleranceMm) }
}

/**
 * Reads the requiresMeshSupport property of each contour subtype through one call.
 */
private fun SectionContour.requiresMeshSupport(): Boolean =
    when (this) {
        is SectionContour.Line -> requiresMeshSupport
        is SectionContour.Circle -> requiresMeshSupport
        is SectionContour.Arc -> requiresMeshSupport
        is SectionContour.Polyline -> requiresMeshSupport
    }

private fun SectionContour.isPrimaryTopologyForMeshSuppression(): Boolean {
    if (source != SectionContourSource.OWNED_ANALYTIC) return false
    // Approximate linear-extrusion contours that need no mesh support never suppress mesh
    // segments.
    if (provenance.kind == "owned_linear_extrusion_face" && !exact && !requiresMeshSupport()) {
        return false
    }
    return provenance.kind.startsWith("owned_") ||
        exact ||
        requiresMeshSupport()
}

/**
 * Returns the id of the first entity whose role is "face", or null if there is none.
 */
internal fun SnapProvenance.stepFaceEntityId(): Long? =
    entities.firstOrNull { it.role == "face" }?.id

/**
 * Starts from the profile's suppressed face ids, even when the contour list is empty. It then adds
 * the face of each qualifying bspline, torus or exact plane contour whose sampled length is at
 * least 4.0. A contour sampled 0 → 1.5 → 3.0 has length 3 and adds nothing.
 */
private fun contourFaceReplacementIds(contours: SectionContourProfile?, axis: Int): Set<Long> {
    if (contours == null) return emptySet()
    val replacementIds = mutableSetOf<Long>()
    replacementIds.addAll(contours.topologySuppressedMeshFaceIds)
    if (contours.isEmpty) return replacementIds
    for (contour in contours.contours) {
        val faceId = contour.provenance.faceEntityId ?: continue
        val replacesMeshFallback = when (contour.provenance.kind) {
            "owned_bspline_face" -> !contour.requiresMeshSupport()
            "owned_torus_face" -> !contour.requiresMeshSupport()
            "owned_plane_face" -> contour.exact
            else -> false
        }
        if (!replacesMeshFallback) continue
        val contourLength = contour.samplePoints(axis)
            .zipWithNext()
            .sumOf { (a, b) -> a.distanceTo(b) }
        if (contourLength >= 4.0) replacementIds.add(faceId)
    }
    return replacementIds
}

/**
 * Returns 0.1% of the combined section diagonal, clamped to [0.25, 2.0]. A 300 × 400 box gives a
 * diagonal of 500 and a tolerance of 0.5. With no bounds the value is 0.35.
 */
private fun sectionContourSuppressionTolerance(profile: SectionProfile?, contours: SectionContourProfile?): Double {
    val bounds = combinedSectionBounds(contours, profile) ?: return 0.35
    val du = bounds[2] - bounds[0]
    val dv = bounds[3] - bounds[1]
    val diagonal = sqrt(du * du + dv * dv)
    return (diagonal * 0.001).coerceIn(0.25, 2.0)
}

private fun isCoveredByContour(
    point: PlanarPoint,
    contours: List<PlanarSegment>,
    tolerance: Double
): Boolean {
    return contours.any { it.distanceTo(point) <= tolerance }
}

/**
 * Samples the mesh segment evenly and counts the samples that lie near a direction-aligned contour
 * segment. For length 100: 8 samples, at least 6 must be supported, and at most 2 unsupported
 * samples may be consecutive.
 */
private fun meshSegmentCoveredByContours(
    segment: PlanarSegment,
    contours: List<PlanarSegment>,
    tolerance: Double
): Boolean {
    val length = segment.length()
    // A zero-length segment counts as covered.
    if (length <= 1e-9) return true
    // The support tolerance is the larger of 1.35 × tolerance and 0.25% of the length, clamped to
    // [0.45, 2.5].
    val supportTolerance = max(tolerance * 1.35, length * 0.0025).coerceIn(0.45, 2.5)
    val samples = (ceil(length / 16.0).toInt() + 1).coerceIn(5, 33)
    var supported = 0
    var maxUnsupportedRun = 0
    var unsupportedRun = 0
    repeat(samples) { i ->
        val t = if (samples == 1) 0.0 else i.toDouble() / (samples - 1).toDouble()
        val point = segment.pointAt(t)
        val hasSupport = contours.any { contour ->
            contour.directionAlignedWith(segment) && contour.distanceTo(point) <= supportTolerance
        }
        if (hasSupport) {
            supported++
            unsupportedRun = 0
        } else {
            unsupportedRun++
            maxUnsupportedRun = max(maxUnsupportedRun, unsupportedRun)
        }
    }
    val required = max(4, ceil(samples * 0.72).toInt())
    val allowedGap = max(2, samples / 5)
    return supported >= required && maxUnsupportedRun <= allowedGap
}

/**
 * A segment is touched only if one of its snapped ends has degree 1. It is then dropped only if it
 * is not nearly axis-aligned and its length lies between the two limits. With toleranceMm 0.5 and
 * preservation on, the limits are 12 and 160, so a 20-long dangling diagonal goes while 5 and 200
 * stay.
 */
private fun removeDanglingSectionSpurs(
    axis: Int,
    segments: List<Pair<Vec3, Vec3>>,
    toleranceMm: Double,
    preserveSmallCurvedDetails: Boolean
): List<Pair<Vec3, Vec3>> {
    if (segments.size < 3) return segments
    val keyTolerance = toleranceMm.coerceIn(0.1, 0.5)
    val segmentKeys = segments.map { (a, b) ->
        displayPointKey(a.planar(axis), keyTolerance) to displayPointKey(b.planar(axis), keyTolerance)
    }
    val degree = mutableMapOf<PointKey, Int>()
    for ((a, b) in segmentKeys) {
        degree[a] = (degree[a] ?: 0) + 1
        degree[b] = (degree[b] ?: 0) + 1
    }
    val minDiagonalChordMm = if (preserveSmallCurvedDetails) {
        (toleranceMm * 12.0).coerceIn(12.0, 24.0)
    } else {
        // Without preservation, every dangling diagonal up to the long limit is dropped.
        0.0
    }
    val longDiagonalSpurMm = (toleranceMm * 120.0).coerceIn(160.0, 260.0)
    return segments.filterIndexed { index, segment ->
        val keys = segmentKeys[index]
        val openEnd = (degree[keys.first] ?: 0) <= 1 || (degree[keys.second] ?: 0) <= 1
        if (!openEnd) return@filterIndexed true

        val a = segment.first.planar(axis)
        val b = segment.second.planar(axis)
        val length = a.distanceTo(b)
        val axisAligned = isNearlyAxisAligned(a, b)
        val shortDiagonalCurveSpur = !axisAligned && length >= minDiagonalChordMm
        val longDiagonalSpur = !axisAligned && length <= longDiagonalSpurMm
        !(shortDiagonalCurveSpur && longDiagonalSpur)
    }
}

/**
 * Keeps the first segment of each set whose snapped endpoints match in either order. Segments that
 * collapse into one cell are also deduplicated among themselves.
 */
private fun deduplicateCoincidentDisplaySegments(
    axis: Int,
    segments: List<Pair<Vec3, Vec3>>,
    toleranceMm: Double
): List<Pair<Vec3, Vec3>> {
    if (segments.size < 2) return segments
    val keyTolerance = toleranceMm.coerceIn(0.1, 0.5)
    val seen = LinkedHashSet<EdgeKey>()
    return segments.filter { (a, b) ->
        seen.add(displayEdgeKey(a.planar(axis), b.planar(axis), keyTolerance))
    }
}

/**
 * About 32 evenly strided samples are checked, and the final sample is not. Each supported sample
 * marks one of 16 sectors. For 65 samples, stride 2 gives 32 checks: 22 must be supported, 12
 * sectors must be covered, and gaps may be at most 6.
 */
private fun circleHasMeshSupport(
    circle: SectionContour.Circle,
    axis: Int,
    meshSegments: List<PlanarSegment>,
    toleranceMm: Double
): Boolean {
    val supportTolerance = max(toleranceMm * 1.25, circle.radius * 0.035).coerceIn(0.6, 2.5)
    val samples = circle.samplePoints(axis)
    // Circles with fewer than 8 samples are accepted without a check.
    if (samples.size < 8) return true

    var supported = 0
    var checked = 0
    var unsupportedRun = 0
    var maxUnsupportedRun = 0
    val stride = max(1, samples.size / 32)
    val sectors = 16
    val sectorSupported = BooleanArray(sectors)
    for (index in 0 until samples.lastIndex step stride) {
        val point = samples[index].planar(axis)
        val hasSupport = meshSegments.any { it.distanceTo(point) <= supportTolerance }
        checked++
        if (hasSupport) {
            supported++
            sectorSupported[(index * sectors / samples.lastIndex).coerceIn(0, sectors - 1)] = true
            unsupportedRun = 0
        } else {
            unsupportedRun++
            maxUnsupportedRun = max(maxUnsupportedRun, unsupportedRun)
        }
    }

    val supportedSectors = sectorSupported.count { it }
    val requiredSamples = max(8, ceil(checked * 0.68).toInt())
    val requiredSectors = max(10, ceil(sectors * 0.70).toInt())
    val maxAllowedGap = max(3, checked / 5)
    return supported >= requiredSamples &&
        supportedSectors >= requiredSectors &&
        maxUnsupportedRun <= maxAllowedGap
}

/**
 * The radius used is the larger of r1 and r2. Unlike the circle check, the last sample is
 * included. Acceptance needs at least 62% of the checked samples, 4 of 8 sectors, and a gap of at
 * most max(2, checked/3).
 */
private fun arcHasMeshSupport(
    arc: SectionContour.Arc,
    axis: Int,
    meshSegments: List<PlanarSegment>,
    toleranceMm: Double
): Boolean {
    val radius = max(arc.r1, arc.r2)
    val supportTolerance = max(toleranceMm * 1.25, radius * 0.035).coerceIn(0.6, 2.5)
    val samples = arc.samplePoints(axis)
    // Arcs with fewer than 4 samples are accepted without a check.
    if (samples.size < 4) return true

    var supported = 0
    var checked = 0
    var unsupportedRun = 0
    var maxUnsupportedRun = 0
    val stride = max(1, samples.size / 32)
    val sectors = 8
    val sectorSupported = BooleanArray(sectors)
    samples.indices.step(stride).forEach { index ->
        val point = samples[index].planar(axis)
        val hasSupport = meshSegments.any { it.distanceTo(point) <= supportTolerance }
        checked++
        if (hasSupport) {
            supported++
            sectorSupported[(index * sectors / samples.lastIndex.coerceAtLeast(1)).coerceIn(0, sectors - 1)] = true
            unsupportedRun = 0
        } else {
            unsupportedRun++
            maxUnsupportedRun = max(maxUnsupportedRun, unsupportedRun)
        }
    }

    val requiredSamples = max(3, ceil(checked * 0.62).toInt())
    val requiredSectors = max(2, ceil(sectors * 0.45).toInt())
    val maxAllowedGap = max(2, checked / 3)
    return supported >= requiredSamples &&
        sectorSupported.count { it } >= requiredSectors &&
        maxUnsupportedRun <= maxAllowedGap
}

/**
 * Each piece is sampled with both ends included, so shared vertices are checked twice. An
 * unsupported run carries across piece boundaries.
 */
private fun polylineHasMeshSupport(
    polyline: SectionContour.Polyline,
    axis: Int,
    meshSegments: List<PlanarSegment>,
    toleranceMm: Double
): Boolean {
    val contourSegments = polyline.points.zipWithNext()
        .map { (a, b) -> PlanarSegment(a.planar(axis), b.planar(axis)) }
        .filter { it.length() > 1e-6 }
    // A polyline with no non-degenerate piece is reported as unsupported.
    if (contourSegments.isEmpty()) return false

    val length = contourSegments.sumOf { it.length() }
    // The tolerance is the larger of 1.25 × tolerance and 0.15% of the total length, clamped to
    // [0.45, 2.5].
    val supportTolerance = max(toleranceMm * 1.25, length * 0.0015).coerceIn(0.45, 2.5)
    var supported = 0
    var checked = 0
    var unsupportedRun = 0
    var maxUnsupportedRun = 0
    for (segment in contourSegments) {
        val samples = (ceil(segment.length() / 8.0).toInt() + 1).coerceIn(3, 25)
        repeat(samples) { i ->
            val t = if (samples == 1) 0.0 else i.toDouble() / (samples - 1).toDouble()
            val point = segment.pointAt(t)
            val hasSupport = meshSegments.any { it.distanceTo(point) <= supportTolerance }
            checked++
            if (hasSupport) {
                supported++
                unsupportedRun = 0
            } else {
                unsupportedRun++
                maxUnsupportedRun = max(maxUnsupportedRun, unsupportedRun)
            }
        }
    }
    if (checked == 0) return false
    val requiredSamples = max(3, ceil(checked * 0.62).toInt())
    val maxAllowedGap = max(2, checked / 3)
    return supported >= requiredSamples && maxUnsupportedRun <= maxAllowedGap
}

/**
 * Only direction-aligned mesh segments count as support. For length 40 there are ceil(5) + 1 = 6
 * samples, clamped to 9: at least 6 must be supported, 5 of 8 sectors covered, and gaps may be at
 * most 2.
 */
private fun lineHasMeshSupport(
    line: SectionContour.Line,
    axis: Int,
    meshSegments: List<PlanarSegment>,
    toleranceMm: Double
): Boolean {
    val segment = PlanarSegment(line.a.planar(axis), line.b.planar(axis))
    val length = segment.length()
    // A zero-length line is reported as unsupported.
    if (length <= 1e-6) return false
    val supportTolerance = max(toleranceMm * 1.25, length * 0.004).coerceIn(0.45, 2.5)
    val samples = (ceil(length / 8.0).toInt() + 1).coerceIn(9, 49)
    val sectors = 8
    val sectorSupported = BooleanArray(sectors)
    var supported = 0
    var unsupportedRun = 0
    var maxUnsupportedRun = 0
    repeat(samples) { i ->
        val t = if (samples == 1) 0.0 else i.toDouble() / (samples - 1).toDouble()
        val point = segment.pointAt(t)
        val hasSupport = meshSegments.any { meshSegment ->
            meshSegment.directionAlignedWith(segment) && meshSegment.distanceTo(point) <= supportTolerance
        }
        if (hasSupport) {
            supported++
            sectorSupported[(i * sectors / samples).coerceIn(0, sectors - 1)] = true
            unsupportedRun = 0
        } else {
            unsupportedRun++
            maxUnsupportedRun = max(maxUnsupportedRun, unsupportedRun)
        }
    }
    val requiredSamples = max(6, ceil(samples * 0.62).toInt())
    val requiredSectors = max(5, ceil(sectors * 0.62).toInt())
    val maxAllowedGap = max(2, samples / 4)
    return supported >= requiredSamples &&
        sectorSupported.count { it } >= requiredSectors &&
        maxUnsupportedRun <= maxAllowedGap
}

/**
 * Segments that share a snapped endpoint are grouped into connected components by a stack-based
 * search. A component is dropped as a whole when isShortOpenFragment holds. The limit is 4 ×
 * tolerance clamped to [2, 5].
 */
private fun removeShortOpenFragments(
    axis: Int,
    segments: List<Pair<Vec3, Vec3>>,
    toleranceMm: Double
): List<Pair<Vec3, Vec3>> {
    if (segments.size < 2) return segments
    val keyTolerance = toleranceMm.coerceIn(0.1, 0.5)
    val shortOpenFragmentMm = (toleranceMm * 4.0).coerceIn(2.0, 5.0)
    val segmentKeys = segments.map { (a, b) ->
        displayPointKey(a.planar(axis), keyTolerance) to displayPointKey(b.planar(axis), keyTolerance)
    }
    val segmentsByPoint = mutableMapOf<PointKey, MutableList<Int>>()
    segmentKeys.forEachIndexed { index, keys ->
        segmentsByPoint.getOrPut(keys.first) { ArrayList() }.add(index)
        segmentsByPoint.getOrPut(keys.second) { ArrayList() }.add(index)
    }
    val visited = BooleanArray(segments.size)
    val keep = BooleanArray(segments.size)
    for (start in segments.indices) {
        if (visited[start]) continue
        val component = ArrayList<Int>()
        val stack = ArrayDeque<Int>()
        stack.add(start)
        visited[start] = true
        while (stack.isNotEmpty()) {
            val index = stack.removeLast()
            component.add(index)
            val keys = segmentKeys[index]
            listOf(keys.first, keys.second).forEach { key ->
                segmentsByPoint[key].orEmpty().forEach { next ->
                    if (!visited[next]) {
                        visited[next] = true
                        stack.add(next)
                    }
                }
            }
        }
        if (!isShortOpenFragment(axis, segments, segmentKeys, component, shortOpenFragmentMm)) {
            component.forEach { keep[it] = true }
        }
    }
    return segments.filterIndexed { index, _ -> keep[index] }
}

/**
 * A component is a short open fragment when some snapped point has degree 1, and both its total
 * length and its bounding-box diagonal are within the limit. A component with no degree-1 point is
 * always kept.
 */
private fun isShortOpenFragment(
    axis: Int,
    segments: List<Pair<Vec3, Vec3>>,
    segmentKeys: List<Pair<PointKey, PointKey>>,
    component: List<Int>,
    maxFragmentMm: Double
): Boolean {
    var total = 0.0
    var minU = Double.MAX_VALUE
    var minV = Double.MAX_VALUE
    var maxU = -Double.MAX_VALUE
    var maxV = -Double.MAX_VALUE
    val degree = mutableMapOf<PointKey, Int>()
    for (index in component) {
        val (a, b) = segments[index]
        total += a.distanceTo(b)
        listOf(a.planar(axis), b.planar(axis)).forEach { p ->
            minU = min(minU, p.u)
            minV = min(minV, p.v)
            maxU = max(maxU, p.u)
            maxV = max(maxV, p.v)
        }
        val keys = segmentKeys[index]
        degree[keys.first] = (degree[keys.first] ?: 0) + 1
        degree[keys.second] = (degree[keys.second] ?: 0) + 1
    }
    val open = degree.values.any { it == 1 }
    if (!open || total > maxFragmentMm) return false
    val du = maxU - minU
    val dv = maxV - minV
    return sqrt(du * du + dv * dv) <= maxFragmentMm
}

/**
 * Counts as aligned when the smaller axis delta is at most 8% of the larger one. A zero-length
 * segment counts as aligned.
 */
private fun isNearlyAxisAligned(a: PlanarPoint, b: PlanarPoint): Boolean {
    val du = abs(a.u - b.u)
    val dv = abs(a.v - b.v)
    val longest = max(du, dv)
    if (longest <= 1e-9) return true
    return min(du, dv) / longest <= 0.08
}

/**
 * Uses the same axis mapping as SectionProfile.planar, so display filtering and profile bounds
 * agree.
 */
private fun Vec3.planar(axis: Int): PlanarPoint =
    when (axis) {
        0 -> PlanarPoint(y, z)
        1 -> PlanarPoint(x, z)
        else -> PlanarPoint(x, y)
    }

/**
 * Uses the same rounding grid as pointKey, applied with the display key tolerance of 0.1 to 0.5.
 */
private fun displayPointKey(point: PlanarPoint, tolerance: Double): PointKey =
    PointKey((point.u / tolerance).roundToLong(), (point.v / tolerance).roundToLong())

/**
 * Returns an order-independent edge key built from two display point keys.
 */
private fun displayEdgeKey(a: PlanarPoint, b: PlanarPoint, tolerance: Double): EdgeKey {
    val ak = displayPointKey(a, tolerance)
    val bk = displayPointKey(b, tolerance)
    return if (compareDisplayKeys(ak, bk) <= 0) EdgeKey(ak, bk) else EdgeKey(bk, ak)
}

private fun compareDisplayKeys(a: PointKey, b: PointKey): Int {
    val u = a.u.compareTo(b.u)
    return if (u != 0) u else a.v.compareTo(b.v)
}
