/*
 * Finds the model point under a screen cursor for measuring by trying vertices and circle centres
 * first, then edges, then a ray–triangle face hit, and returns the first stage that yields a
 * candidate. Each stage walks the visible nodes cached by rebuild and skips any node whose
 * projected bounding box is far from the cursor. It then moves the mesh's local geometry to world
 * space with the node transform and compares projected screen distances against a pixel radius for
 * each kind of snap. Every Snap records world and local points, the owner node and mesh, and an
 * exactness flag whose reason comes from the source format and from STEP provenance resolved
 * through the exact graph. Arc-centre groups are built once per mesh at construction, while the
 * visible node list is refreshed only when rebuild is called.
 */
package com.bralevio.measure

import com.bralevio.render.Camera
import com.bralevio.step.Node
import com.bralevio.step.SnapEdge
import com.bralevio.step.SnapProvenance
import com.bralevio.step.SourceFormat
import com.bralevio.step.StepModel
import com.bralevio.step.Vec3
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/**
 * Screen-space snap engine: vertices and centres are tried first, then edges
 * (lines, polylines and sampled arcs), then faces.
 */
class SnapIndex(private val model: StepModel) {

    /**
     * A vertex must project within 42 px of the cursor, a centre within 48 px and an edge within
     * 28 px. The 48 px radius is also the culling margin for the vertex/centre pass, so no vertex
     * inside 42 px is culled.
     */
    private val rVertex = 42f   // px
    private val rCenter = 48f   // px
    private val rEdge = 28f
    /**
     * For any non-STEP source every snap is marked inexact and given formatApproximateReason,
     * whatever its own provenance says.
     */
    private val forceApproximate = model.sourceFormat != SourceFormat.STEP
    /**
     * Built once here and reused by every provenance check in reasonForSnap and
     * hasPlanarStepFaceProof.
     */
    private val exactGraphById = ExactnessProvenance.graphById(model.exactGraph)
    private val formatApproximateReason = when (model.sourceFormat) {
        SourceFormat.STL ->
            "STL mesh triangles have no STEP topology"
        SourceFormat.STEP ->
            "At least one endpoint is approximate"
        else ->
            "Non-STEP source lacks retained STEP topology proof"
    }
    /**
     * Only STEP sources can yield exact face snaps.
     */
    private val exactSurfaceSnaps = model.sourceFormat == SourceFormat.STEP
    /**
     * Indexed by mesh position, matching Node.meshIndex. It is computed once at construction, and
     * rebuild does not refresh it.
     */
    private val arcCenterSnapsByMesh = model.meshes.map { mesh -> circularArcCenterSnaps(mesh.snapEdges) }
    /**
     * Holds each visible node with its position in model.nodes, which becomes ownerNodeIndex on
     * every Snap.
     */
    private var activeNodes: List<ActiveNode> = emptyList()

    init {
        // Runs after all the property initializers above, since Kotlin runs them in declaration
        // order, so the caches are ready.
        rebuild()
    }

    /** Re-collects the visible nodes that take part in snapping. */
    fun rebuild() {
        // Hidden nodes are dropped, but the indices still count them, so ownerNodeIndex refers to
        // model.nodes and not to this filtered list.
        activeNodes = model.nodes.mapIndexedNotNull { index, node ->
            ActiveNode(index, node).takeIf { node.visible }
        }
    }

    /**
     * Returns the first non-null result of the vertex/centre, edge and face passes, in that order.
     * A null allowedTypes allows every type.
     */
    fun query(
        sx: Float,
        sy: Float,
        cam: Camera,
        snapOn: Boolean = true,
        allowedTypes: Set<SnapType>? = null,
    ): Snap? {
        // With snapping off, the type filter is ignored and a plain FREE ray hit is returned.
        if (!snapOn) return face(sx, sy, cam, free = true)
        vertexOrCenter(sx, sy, cam, allowedTypes)?.let { return it }
        edge(sx, sy, cam, allowedTypes)?.let { return it }
        // The vertex and edge passes apply the filter themselves, so only the face fallback needs
        // this check.
        if (allowedTypes != null && !allowedTypes.contains(SnapType.FACE)) return null
        return face(sx, sy, cam, free = false)
    }

    private fun vertexOrCenter(
        sx: Float,
        sy: Float,
        cam: Camera,
        allowedTypes: Set<SnapType>?,
    ): Snap? {
        // best and bestScore are shared by vertices and centres across all nodes, so the lowest
        // biased score wins overall. The score is screen distance minus 6 for vertices and minus 8
        // for centres. For example, a vertex at 10 px scores 4 and a centre at 11 px scores 3, so
        // the centre wins.
        var best: Snap? = null
        var bestScore = Float.MAX_VALUE
        val allowVertex = allowedTypes == null || allowedTypes.contains(SnapType.VERTEX)
        val allowCenter = allowedTypes == null || allowedTypes.contains(SnapType.CENTER)
        if (!allowVertex && !allowCenter) return null
        activeNodes.forEach { entry ->
            val nd = entry.node
            // Culls with the larger centre radius so that the margin also covers the vertex
            // radius.
            if (!nodeNearCursor(nd, sx, sy, cam, rCenter)) return@forEach
            val mesh = model.meshes[nd.meshIndex]
            val tf = nd.effectiveTransform()

            // Local helper that closes over tf, best and bestScore. It is used for grouped arc
            // centres and applies the same 48 px radius and 8 px bias as mesh centres.
            fun considerCenter(
                node: Node,
                active: ActiveNode,
                localPos: Vec3,
                radius: Double,
                localAxis: Vec3?,
                depth: Double?,
                provenance: SnapProvenance,
                sourceExact: Boolean = true,
                approximateReason: String =
                    "Tessellated surface pick without analytic face proof",
            ) {
                val w = tf.apply(localPos)
                val p = cam.project(w)
                // Points behind the camera have no usable screen position and are skipped.
                if (p.behind) return
                val d = Math.hypot((p.x - sx).toDouble(), (p.y - sy).toDouble()).toFloat()
                if (d <= rCenter && d - 8f < bestScore) {
                    // The axis is moved to world space and normalized; a near-zero result becomes
                    // null instead of a meaningless direction.
                    val axis = localAxis?.let { tf.applyDir(it).normalized() }?.takeIf { it.length() > 1e-9 }
                    bestScore = d - 8f
                    best = Snap(
                        type = SnapType.CENTER,
                        point = w,
                        screenX = p.x,
                        screenY = p.y,
                        label = "CENTER",
                        exact = sourceExact && !forceApproximate,
                        exactnessReason = reasonForSnap(
                            sourceExact,
                            approximateReason,
                            provenance,
                        ),
                        radius = radius * tf.scale,
                        axis = axis,
                        depth = depth?.times(tf.scale),
                        ownerMeshIndex = node.meshIndex,
                        ownerNodeIndex = active.index,
                        ownerName = node.name,
                        localPoint = localPos,
                        provenance = provenance,
                    )
                }
            }

            val sv = mesh.snapVertices
            if (allowVertex) {
                var i = 0
                // snapVertices is a flat x,y,z array. The loop stops before a trailing incomplete
                // triple, and vertexIndex i/3 looks up that vertex's provenance.
                while (i + 2 < sv.size) {
                    val vertexIndex = i / 3
                    val provenance = mesh.snapVertexProvenanceAt(vertexIndex)
                    val local = Vec3(sv[i], sv[i + 1], sv[i + 2])
                    val w = tf.apply(local)
                    val p = cam.project(w)
                    if (!p.behind) {
                        val d = Math.hypot(
                            (p.x - sx).toDouble(),
                            (p.y - sy).toDouble(),
                        ).toFloat()
                        // The strict less-than keeps the earlier candidate on ties, so among equal
                        // scores the first one visited stays.
                        if (d <= rVertex && d - 6f < bestScore) {
                            bestScore = d - 6f
                            best = Snap(
                                type = SnapType.VERTEX,
                                point = w,
                                screenX = p.x,
                                screenY = p.y,
                                label = "VERTEX",
                                exact = !forceApproximate,
                                exactnessReason = reasonForSnap(
                                    true,
                                    "Tessellated surface pick without analytic face proof",
                                    provenance,
                                ),
                                ownerMeshIndex = nd.meshIndex,
                                ownerNodeIndex = entry.index,
                                ownerName = nd.name,
                                localPoint = local,
                                provenance = provenance,
                            )
                        }
                    }
                    i += 3
                }
            }
            if (allowCenter) {
                // Mesh centres carry their own exactness, radius, axis and depth. Radius and depth
                // are scaled by the node transform's scale.
                mesh.centers.forEach { c ->
                    val w = tf.apply(c.pos)
                    val p = cam.project(w)
                    if (!p.behind) {
                        val d = Math.hypot(
                            (p.x - sx).toDouble(),
                            (p.y - sy).toDouble(),
                        ).toFloat()
                        if (d <= rCenter && d - 8f < bestScore) {
                            val axis = c.axis?.let { tf.applyDir(it).normalized() }?.takeIf { it.length() > 1e-9 }
                            bestScore = d - 8f
                            best = Snap(
                                type = SnapType.CENTER,
                                point = w,
                                screenX = p.x,
                                screenY = p.y,
                                label = "CENTER",
                                exact = c.exact && !forceApproximate,
                                exactnessReason = reasonForSnap(
                                    c.exact,
                                    "Sampled curve or polyline fallback without analytic curve proof",
                                    c.provenance,
                                ),
                                ownerMeshIndex = nd.meshIndex,
                                ownerNodeIndex = entry.index,
                                ownerName = nd.name,
                                radius = c.radius * tf.scale,
                                axis = axis,
                                depth = c.depth?.times(tf.scale),
                                localPoint = c.pos,
                                provenance = c.provenance,
                            )
                        }
                    }
                }
                // Grouped arc centres from circularArcCenterSnaps go through considerCenter with
                // no depth.
                arcCenterSnapsByMesh[nd.meshIndex].forEach { c ->
                    considerCenter(
                        node = nd,
                        active = entry,
                        localPos = c.center,
                        radius = c.radius,
                        localAxis = c.axis,
                        depth = null,
                        provenance = c.provenance,
                        sourceExact = c.exact,
                        approximateReason =
                            "Sampled curve or polyline fallback without analytic curve proof",
                    )
                }
            }
        }
        return best
    }

    /**
     * Arc centres become snap targets. Only concentric, equal-radius arcs with parallel axes
     * are grouped, and a group needs enough total sweep to expose its centre.
     */
    private fun circularArcCenterSnaps(edges: List<SnapEdge>): List<ArcCenterSnap> {
        if (edges.isEmpty()) return emptyList()
        val groups = mutableListOf<ArcCenterGroup>()
        // Each arc either joins the first matching group or starts a new one. A group keeps the
        // centre, radius and axis of its first arc, while its sweep accumulates and its provenance
        // and exactness are merged.
        edges.forEach { edge ->
            if (edge !is SnapEdge.Arc || abs(edge.sweep) <= 1e-4) return@forEach
            // Elliptical arcs are rejected: r1 and r2 must agree within 0.1% of r1, with a minimum
            // of 1e-6. For example, r1 of 10 allows r2 within 0.01.
            val radiusTolerance = max(1e-6, edge.r1 * 1e-3)
            if (abs(edge.r1 - edge.r2) > radiusTolerance) return@forEach
            // The axis is the normal of the arc's plane. A degenerate basis gives a near-zero
            // cross product, and the arc is skipped.
            val axis = edge.xAxis.cross(edge.yAxis).normalized().takeIf { it.length() > 1e-9 } ?: return@forEach
            val radius = (edge.r1 + edge.r2) * 0.5
            val group = groups.firstOrNull { candidate ->
                val centerTolerance = max(1e-5, max(candidate.radius, radius) * 2e-3)
                candidate.center.distanceTo(edge.center) <= centerTolerance &&
                    abs(candidate.radius - radius) <= centerTolerance &&
                    abs(candidate.axis.dot(axis)) >= 0.998
            }
            if (group != null) {
                group.totalSweep += abs(edge.sweep)
                group.provenance = group.provenance.mergedWith(edge.provenance)
                // One inexact arc makes the whole group inexact.
                group.exact = group.exact && edge.exact
            } else {
                groups += ArcCenterGroup(
                    center = edge.center,
                    radius = radius,
                    axis = axis,
                    totalSweep = abs(edge.sweep),
                    provenance = edge.provenance,
                    exact = edge.exact,
                )
            }
        }
        // A group needs at least 1.45π (about 4.56 rad, or 261 degrees) of total sweep. Two half
        // arcs (2π) pass, a single half arc (π) fails, and three quarter arcs (1.5π) pass.
        return groups
            .filter { it.totalSweep >= PI * 1.45 }
            .map {
                ArcCenterSnap(
                    center = it.center,
                    radius = it.radius,
                    axis = it.axis,
                    provenance = it.provenance,
                    exact = it.exact,
                )
            }
    }

    /**
     * Mutable accumulator for arcs that share a centre, radius and axis.
     */
    private data class ArcCenterGroup(
        val center: Vec3,
        val radius: Double,
        val axis: Vec3,
        var totalSweep: Double,
        var provenance: SnapProvenance,
        var exact: Boolean,
    )

    /**
     * Immutable result for each qualifying group, in the arcs' local mesh coordinates.
     */
    private data class ArcCenterSnap(
        val center: Vec3,
        val radius: Double,
        val axis: Vec3,
        val provenance: SnapProvenance,
        val exact: Boolean,
    )

    /**
     * Tracks one best edge snap across all nodes. eDist starts at the 28 px radius and shrinks to
     * each accepted distance, so later candidates must be strictly closer.
     */
    private fun edge(sx: Float, sy: Float, cam: Camera, allowedTypes: Set<SnapType>?): Snap? {
        var eBest: Snap? = null
        var eDist = rEdge
        /**
         * The edge pass runs if any of EDGE, MID or QUARTER is allowed; consider then filters each
         * result by its own type.
         */
        val allowEdges = allowedTypes == null ||
            allowedTypes.contains(SnapType.EDGE) ||
            allowedTypes.contains(SnapType.MID) ||
            allowedTypes.contains(SnapType.QUARTER)
        if (!allowEdges) return null

        /**
         * The type filter runs before the distance check, so a disallowed type never shrinks
         * eDist. The distance kept is the cursor's distance to the nearest point, not to the mid
         * or quarter point the snap was moved to.
         */
        fun consider(
            wp: Vec3,
            localPoint: Vec3,
            screenD: Float,
            type: SnapType,
            exact: Boolean,
            dir: Vec3,
            active: ActiveNode,
            linearEdge: Boolean,
            segA: Vec3? = null,
            segB: Vec3? = null,
            provenance: SnapProvenance = SnapProvenance.EMPTY,
        ) {
            if (allowedTypes != null && !allowedTypes.contains(type)) return
            if (screenD >= eDist) return
            eDist = screenD
            val ss = cam.project(wp)
            val nd = active.node
            eBest = Snap(
                type = type, point = wp, screenX = ss.x, screenY = ss.y, label = type.name,
                exact = exact && !forceApproximate,
                exactnessReason = reasonForSnap(
                    exact,
                    "Sampled curve or polyline fallback without analytic curve proof",
                    provenance,
                ),
                dir = dir.normalized(), segA = segA, segB = segB,
                ownerMeshIndex = nd.meshIndex, ownerNodeIndex = active.index, ownerName = nd.name,
                localPoint = localPoint,
                linearEdge = linearEdge,
                provenance = provenance
            )
        }

        /**
         * Projects a local segment, finds the closest point on its clipped screen image and maps
         * that parameter back to the full segment before classifying it.
         */
        fun considerSeg(al: Vec3, bl: Vec3, active: ActiveNode, exact: Boolean, provenance: SnapProvenance) {
            val tf = active.node.effectiveTransform()
            val aw = tf.apply(al); val bw = tf.apply(bl)
            // A segment that lies fully behind the camera yields no candidate.
            val cs = clipSeg(aw, bw, cam) ?: return
            val ax = cs.ax; val ay = cs.ay; val bx = cs.bx; val by = cs.by
            val dx = bx - ax; val dy = by - ay
            val len2 = dx * dx + dy * dy
            // Projects the cursor onto the segment in screen space and clamps the result to its
            // ends. A zero-length segment uses its start point.
            var t = if (len2 > 0f) (((sx - ax) * dx + (sy - ay) * dy) / len2) else 0f
            t = t.coerceIn(0f, 1f)
            val cxS = ax + t * dx; val cyS = ay + t * dy
            val d = Math.hypot((sx - cxS).toDouble(), (sy - cyS).toDouble()).toFloat()
            if (d >= eDist) return
            // Converts the parameter on the clipped screen segment to a parameter along the whole
            // segment. For example, with a clip at 0.4 and A visible, screen t of 0.5 gives 0.2.
            val st = cs.tA + t * (cs.tB - cs.tA)
            val (tt, type) = classifyT(st.toFloat())
            val td = tt.toDouble()
            // Interpolates in local space so that localPoint and the world point agree for the
            // snapped parameter.
            val local = Vec3(al.x + td * (bl.x - al.x), al.y + td * (bl.y - al.y), al.z + td * (bl.z - al.z))
            // The direction is the world segment vector, and segA and segB are the unclipped world
            // endpoints.
            consider(tf.apply(local), local, d, type, exact, bw - aw, active, true, aw, bw, provenance)
        }

        activeNodes.forEach { active ->
            val nd = active.node
            if (!nodeNearCursor(nd, sx, sy, cam, rEdge)) return@forEach
            val mesh = model.meshes[nd.meshIndex]
            val tf = nd.effectiveTransform()
            mesh.snapEdges.forEach { se ->
                when (se) {
                    is SnapEdge.Line -> {
                        // Line edges are always passed as exact; only their provenance can change
                        // the reason text.
                        considerSeg(se.a, se.b, active, true, se.provenance)
                    }
                    is SnapEdge.Arc -> {
                        // closest point on sampled projected arc
                        val c = tf.apply(se.center)
                        val xa = tf.applyDir(se.xAxis)
                        val ya = tf.applyDir(se.yAxis)
                        // Samples every 0.12 rad with at least 16 intervals. A full circle gets 52
                        // intervals (53 points) and a quarter arc gets 16.
                        val n = maxOf(16, (abs(se.sweep) / 0.12).toInt())
                        // bd starts at the current best edge distance, so bf stays -1 unless some
                        // sample beats it.
                        var bd = eDist; var bf = -1.0
                        for (i in 0..n) {
                            val f = i.toDouble() / n
                            val ang = se.a0 + se.sweep * f
                            val pw = arcPt(c, xa, ya, se.r1, se.r2, ang)
                            val p = cam.project(pw)
                            if (p.behind) continue
                            val d = Math.hypot((p.x - sx).toDouble(), (p.y - sy).toDouble()).toFloat()
                            if (d < bd) { bd = d; bf = f }
                        }
                        if (bf >= 0 && bd < eDist) {
                            // The nearest sample fraction may be moved to 0.25, 0.5 or 0.75 of the
                            // sweep. The point is then recomputed at that angle in both world and
                            // local space.
                            val (ff, type) = classifyT(bf.toFloat())
                            val ang = se.a0 + se.sweep * ff
                            val pt = arcPt(c, xa, ya, se.r1, se.r2, ang)
                            val local = arcPt(se.center, se.xAxis, se.yAxis, se.r1, se.r2, ang)
                            // Derivative of arcPt with respect to the angle, using the world axes.
                            val tangent = xa * (-se.r1 * sin(ang)) + ya * (se.r2 * cos(ang))
                            consider(pt, local, bd, type, se.exact, tangent, active, false, provenance = se.provenance)
                        }
                    }
                    is SnapEdge.Poly -> {
                        var k = 0
                        // Each consecutive pair of points is a segment; with fewer than two points
                        // nothing is tested.
                        while (k < se.pts.size - 1) {
                            considerSeg(se.pts[k], se.pts[k + 1], active, se.exact, se.provenance)
                            k++
                        }
                    }
                }
            }
        }
        return eBest
    }

    /**
     * Checks mid first, then the quarters; the windows are 0.4–0.6, 0.17–0.33 and 0.67–0.83. For
     * example, 0.43 becomes MID 0.5, 0.30 becomes QUARTER 0.25, and 0.36 stays EDGE 0.36.
     */
    private fun classifyT(t: Float): Pair<Float, SnapType> = when {
        abs(t - 0.5f) < 0.10f -> 0.5f to SnapType.MID
        abs(t - 0.25f) < 0.08f -> 0.25f to SnapType.QUARTER
        abs(t - 0.75f) < 0.08f -> 0.75f to SnapType.QUARTER
        else -> t to SnapType.EDGE
    }

    /**
     * Casts the cursor ray against every triangle of nearby visible nodes and keeps the hit with
     * the smallest ray parameter. free selects a FREE snap without a normal; otherwise the result
     * is a FACE snap with one.
     */
    private fun face(sx: Float, sy: Float, cam: Camera, free: Boolean): Snap? {
        val (ro, rd) = cam.screenRay(sx, sy)
        var bestT = Double.MAX_VALUE; var hit: Vec3? = null; var hitLocal: Vec3? = null
        var hitOwner: ActiveNode? = null
        var hitNorm = Vec3(0.0, 0.0, 1.0)
        var hitProvenance = SnapProvenance.EMPTY
        var planar = false
        activeNodes.forEach { active ->
            val nd = active.node
            if (!nodeNearCursor(nd, sx, sy, cam, rEdge)) return@forEach
            val mesh = model.meshes[nd.meshIndex]
            val tf = nd.effectiveTransform()
            val inv = tf.inverse()
            // The ray is moved into node-local space so triangles can be tested without
            // transforming every vertex.
            val lo = inv.apply(ro); val ld = inv.applyDir(rd)
            val pos = mesh.positions; val idx = mesh.indices; val nrm = mesh.normals
            var k = 0
            while (k + 2 < idx.size) {
                // Indices are vertex numbers; multiplying by 3 gives offsets into the flat
                // position and normal arrays.
                val i0 = idx[k] * 3; val i1 = idx[k + 1] * 3; val i2 = idx[k + 2] * 3
                val v0 = Vec3(pos[i0].toDouble(), pos[i0 + 1].toDouble(), pos[i0 + 2].toDouble())
                val v1 = Vec3(pos[i1].toDouble(), pos[i1 + 1].toDouble(), pos[i1 + 2].toDouble())
                val v2 = Vec3(pos[i2].toDouble(), pos[i2 + 1].toDouble(), pos[i2 + 2].toDouble())
                val t = rayTri(lo, ld, v0, v1, v2)
                if (t != null && t < bestT) {
                    bestT = t
                    val lo2 = Vec3(lo.x + ld.x * t, lo.y + ld.y * t, lo.z + ld.z * t)
                    hitLocal = lo2
                    hitOwner = active
                    hit = tf.apply(lo2)
                    // The normal comes from the triangle's winding order, not from the stored
                    // vertex normals.
                    hitNorm = tf.applyDir((v1 - v0).cross(v2 - v0)).normalized()
                    // k / 3 is the triangle number used for the provenance lookup.
                    hitProvenance = mesh.triangleProvenanceAt(k / 3)
                    // planar if all three vertex normals agree
                    val n0 = Vec3(nrm[i0].toDouble(), nrm[i0 + 1].toDouble(), nrm[i0 + 2].toDouble())
                    val n1 = Vec3(nrm[i1].toDouble(), nrm[i1 + 1].toDouble(), nrm[i1 + 2].toDouble())
                    val n2v = Vec3(nrm[i2].toDouble(), nrm[i2 + 1].toDouble(), nrm[i2 + 2].toDouble())
                    // The hit counts as planar when the first vertex normal is within about 0.8
                    // degrees of the other two (dot above 0.9999). The flag describes only the
                    // nearest hit found so far.
                    planar = n0.dot(n1) > 0.9999 && n0.dot(n2v) > 0.9999
                }
                k += 3
            }
        }
        // No hit on any triangle means no snap.
        val h = hit ?: return null
        val sp = cam.project(h)
        val owner = hitOwner
        // An exact result needs a planar hit, a STEP source and provenance that proves a planar
        // STEP face.
        val exact = planar && exactSurfaceSnaps && hasPlanarStepFaceProof(hitProvenance)
        val exactReason = faceExactnessReason(
            planar = planar,
            provenance = hitProvenance,
        )
        // Both branches share the point, owner and exactness; only FACE carries the normal.
        return if (free) {
            Snap(
                type = SnapType.FREE,
                point = h,
                screenX = sp.x,
                screenY = sp.y,
                label = "FREE",
                exact = exact,
                exactnessReason = exactReason,
                ownerMeshIndex = owner?.node?.meshIndex,
                ownerNodeIndex = owner?.index,
                ownerName = owner?.node?.name,
                localPoint = hitLocal,
                provenance = hitProvenance,
            )
        } else {
            Snap(
                type = SnapType.FACE,
                point = h,
                screenX = sp.x,
                screenY = sp.y,
                label = "FACE",
                exact = exact,
                exactnessReason = exactReason,
                normal = hitNorm,
                ownerMeshIndex = owner?.node?.meshIndex,
                ownerNodeIndex = owner?.index,
                ownerName = owner?.node?.name,
                localPoint = hitLocal,
                provenance = hitProvenance,
            )
        }
    }

    /** A planar face proof needs a non-triangulated face entity whose provenance reaches a PLANE. */
    private fun hasPlanarStepFaceProof(provenance: SnapProvenance): Boolean =
        provenance.entities.any { entity ->
            entity.role == "face" && entity.type != "TRIANGULATED_FACE"
        } && ExactnessProvenance.reachesAnyType(
            provenance,
            exactGraphById,
            PLANAR_FACE_PROOF_TYPES,
        )

    /** True when any provenance entity is a TRIANGULATED_FACE. */
    private fun hasTriangulatedFaceProvenance(
        provenance: SnapProvenance,
    ): Boolean = provenance.entities.any { it.type == "TRIANGULATED_FACE" }

    /**
     * Conditions are checked in order: the forced format reason first, then triangulated
     * provenance, then the planar STEP proof. Non-planar hits on STEP sources get the tessellated
     * reason.
     */
    private fun faceExactnessReason(
        planar: Boolean,
        provenance: SnapProvenance,
    ): String = when {
        forceApproximate -> formatApproximateReason
        planar && hasTriangulatedFaceProvenance(provenance) ->
            "Tessellated surface pick without analytic face proof"
        planar && exactSurfaceSnaps && hasPlanarStepFaceProof(provenance) ->
            "STEP analytic geometry has provenance but no trusted reference validation"
        planar && exactSurfaceSnaps -> "STEP-derived geometry has incomplete topology provenance or validation"
        else -> "Tessellated surface pick without analytic face proof"
    }

    /**
     * The format reason overrides everything, and an inexact source then uses the caller's reason.
     * Otherwise the text depends on whether the exact graph resolves a topology anchor and reaches
     * measurement-safe analytic geometry.
     */
    private fun reasonForSnap(
        sourceExact: Boolean,
        approximateReason: String,
        provenance: SnapProvenance = SnapProvenance.EMPTY,
    ): String = when {
        forceApproximate -> formatApproximateReason
        !sourceExact -> approximateReason
        ExactnessProvenance.hasResolvedTopologyAnchor(provenance, exactGraphById) &&
            ExactnessProvenance.reachesMeasurementSafeAnalyticGeometry(
                provenance,
                exactGraphById,
            ) -> "STEP analytic geometry has provenance but no trusted reference validation"
        provenance.isPresent -> "STEP-derived geometry has incomplete topology provenance or validation"
        else -> "STEP-derived geometry has incomplete topology provenance or validation"
    }

    private companion object {
        /**
         * The only geometry type accepted as proof of a planar face.
         */
        val PLANAR_FACE_PROOF_TYPES = setOf("PLANE")
    }

    /**
     * Ray–triangle intersection in the Möller–Trumbore form; returns the ray parameter t, or null
     * when there is no hit.
     */
    private fun rayTri(o: Vec3, d: Vec3, v0: Vec3, v1: Vec3, v2: Vec3): Double? {
        val e1 = v1 - v0; val e2 = v2 - v0; val pv = d.cross(e2)
        // A near-zero determinant means the ray is parallel to the triangle's plane.
        val det = e1.dot(pv); if (abs(det) < 1e-12) return null
        val inv = 1.0 / det; val tv = o - v0
        // The barycentric bounds are widened by 1e-9 so that hits on shared edges are not lost
        // between neighbouring triangles.
        val u = tv.dot(pv) * inv; if (u < -1e-9 || u > 1 + 1e-9) return null
        val qv = tv.cross(e1); val v = d.dot(qv) * inv
        if (v < -1e-9 || u + v > 1 + 1e-9) return null
        // Hits at or behind the ray origin (t of 1e-6 or less) are rejected.
        val t = e2.dot(qv) * inv; return if (t > 1e-6) t else null
    }

    /**
     * Returns the point at angle ang on an ellipse around centre c, with semi-axis r1 along x and
     * r2 along y; when r1 equals r2 it is a circle.
     */
    private fun arcPt(c: Vec3, x: Vec3, y: Vec3, r1: Double, r2: Double, ang: Double): Vec3 {
        val ca = cos(ang); val sa = sin(ang)
        return Vec3(
            c.x + x.x * r1 * ca + y.x * r2 * sa,
            c.y + x.y * r1 * ca + y.y * r2 * sa,
            c.z + x.z * r1 * ca + y.z * r2 * sa
        )
    }

    /**
     * Screen endpoints of the visible part, plus the fractions tA..tB of the original segment that
     * they cover.
     */
    private class ClipSeg(val ax: Float, val ay: Float, val bx: Float, val by: Float, val tA: Double, val tB: Double)
    private data class ActiveNode(val index: Int, val node: com.bralevio.step.Node)

    /** Clips the segment where its depth reaches 0.0001 so points behind the camera are not projected. */
    private fun clipSeg(aw: Vec3, bw: Vec3, cam: Camera): ClipSeg? {
        /**
         * A fully visible segment keeps its whole range 0..1, and a fully hidden one returns null.
         */
        val a = cam.project(aw); val b = cam.project(bw)
        if (!a.behind && !b.behind) return ClipSeg(a.x, a.y, b.x, b.y, 0.0, 1.0)
        if (a.behind && b.behind) return null
        // segment parameter where the projected depth crosses 0.0001
        val dA = a.depth; val dB = b.depth
        /**
         * Interpolates depth linearly to the 0.0001 threshold; equal depths fall back to 0.5 to
         * avoid dividing by zero. For example, depths of 2 and -2 give tc ≈ 0.499975.
         */
        val tc = if (abs(dB - dA) < 1e-12) 0.5 else (0.0001 - dA) / (dB - dA)
        val tcl = tc.coerceIn(0.0, 1.0)
        val cp = cam.project(aw + (bw - aw) * tcl)   // visible clip point
        /**
         * Keeps the part on the visible end: a visible A gives 0..tcl, and a visible B gives
         * tcl..1.
         */
        return if (!a.behind) ClipSeg(a.x, a.y, cp.x, cp.y, 0.0, tcl)
        else ClipSeg(cp.x, cp.y, b.x, b.y, tcl, 1.0)
    }

    /**
     * Quick cull: true when the cursor lies within radius pixels of the screen rectangle that
     * encloses the node's projected world bounding box.
     */
    private fun nodeNearCursor(
        node: com.bralevio.step.Node,
        sx: Float,
        sy: Float,
        cam: Camera,
        radius: Float,
    ): Boolean {
        val mn = node.effectiveWorldMin(); val mx = node.effectiveWorldMax()
        var minX = Float.MAX_VALUE
        var minY = Float.MAX_VALUE
        var maxX = -Float.MAX_VALUE
        var maxY = -Float.MAX_VALUE
        // Bits 0, 1 and 2 of code choose min or max for x, y and z, giving all eight corners of
        // the box.
        repeat(8) { code ->
            val x = if ((code and 1) == 0) mn.x else mx.x
            val y = if ((code and 2) == 0) mn.y else mx.y
            val z = if ((code and 4) == 0) mn.z else mx.z
            val p = cam.project(x.toFloat(), y.toFloat(), z.toFloat())
            // If any corner is behind the camera the screen rectangle cannot be bounded, so the
            // node is kept.
            if (p.behind) return true
            if (p.x < minX) minX = p.x
            if (p.x > maxX) maxX = p.x
            if (p.y < minY) minY = p.y
            if (p.y > maxY) maxY = p.y
        }
        // For example, corners spanning x from 100 to 200 with a radius of 28 accept sx from 72 to
        // 228.
        return sx in (minX - radius)..(maxX + radius) && sy in (minY - radius)..(maxY + radius)
    }
}
