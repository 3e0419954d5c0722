package com.bralevio.step

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Manufacturing-feature detector.
 *
 * Profile cutouts come from STEP profile polylines and analytic closed edge loops; round holes
 * that match an already known hole are not reported again.
 */
class ManufacturingFeatureDetector(
    private val model: StepModel,
    private val scopeNodes: List<Node>,
    private val scopeMin: Vec3,
    private val scopeMax: Vec3,
    private val scopeDiag: Double,
) {
    // Barycentric test with a tolerance scaled by the longest triangle edge.
    private fun pointInTriangle(point: Vec3, a: Vec3, b: Vec3, c: Vec3, tol: Double): Boolean {
        val v0 = c - a
        val v1 = b - a
        val v2 = point - a
        val dot00 = v0.dot(v0)
        val dot01 = v0.dot(v1)
        val dot02 = v0.dot(v2)
        val dot11 = v1.dot(v1)
        val dot12 = v1.dot(v2)
        val denom = dot00 * dot11 - dot01 * dot01
        // A degenerate (collinear) triangle has no barycentric frame, so nothing is reported
        // inside it.
        if (kotlin.math.abs(denom) < 1e-12) return false
        val u = (dot11 * dot02 - dot01 * dot12) / denom
        val v = (dot00 * dot12 - dot01 * dot02) / denom
        val edgeScale = max(max(v0.length(), v1.length()), (b - c).length()).coerceAtLeast(1.0)
        // For example, tol 0.5 with a longest edge of 20 gives 0.025. The cap of 0.08 bounds slack
        // on tiny triangles, where edgeScale is held at 1.
        val baryTol = min(0.08, tol / edgeScale)
        return u >= -baryTol && v >= -baryTol && u + v <= 1.0 + baryTol
    }

    // Samples 24 points on the circle and checks each against the scope bounds.
    private fun circleFitsInsideModelBounds(center: Vec3, axis: Vec3, radius: Double): Boolean {
        val frame = Frame.from(center, axis, null)
        // For example, radius 2 and scopeDiag 100 give min(0.24, 0.15) = 0.15, which is above the
        // 0.08 floor.
        val tol = max(0.08, min(radius * 0.12, scopeDiag * 0.0015))
        repeat(24) { i ->
            val a = 2.0 * Math.PI * i / 24.0
            val p = center + frame.xAxis * (radius * cos(a)) + frame.yAxis * (radius * sin(a))
            if (p.x < scopeMin.x - tol || p.y < scopeMin.y - tol || p.z < scopeMin.z - tol) return false
            if (p.x > scopeMax.x + tol || p.y > scopeMax.y + tol || p.z > scopeMax.z + tol) return false
        }
        return true
    }

    private fun findOppositeRoundEnd(raw: List<RoundCandidate>, used: BooleanArray, index: Int): Int {
        val a = raw[index]
        val radiusTol = max(0.01, a.radius * 0.01)
        val depthTol = max(0.01, a.depth * 0.01)
        val spatialTol = max(0.05, max(a.radius, a.depth) * 0.015)
        // Only later, unused entries are searched, so each pair is checked once. Returns -1 when
        // no partner exists.
        for (j in index + 1 until raw.size) {
            if (used[j]) continue
            val b = raw[j]
            if (abs(b.radius - a.radius) > radiusTol) continue
            if (abs(b.depth - a.depth) > depthTol) continue
            if (abs(a.axis.dot(b.axis.normalized())) < 0.999) continue
            val delta = b.center - a.center
            val along = delta.dot(a.axis)
            val radial = (delta - a.axis * along).length()
            // A match is the opposite end of the same cylinder: offset by about depth along the
            // axis, with almost no radial offset.
            if (abs(abs(along) - a.depth) <= spatialTol && radial <= spatialTol) return j
        }
        return -1
    }

    private fun profileCutoutFeatures(existingHoles: List<ManufacturingFeature> = emptyList()): List<ManufacturingFeature> {
        val out = ArrayList<ManufacturingFeature>()
        val diag = scopeDiag
        // The 0.02 floor holds until scopeDiag exceeds 2000.
        val closeTol = max(0.02, diag * 1.0e-5)
        for (node in scopeNodes) {
            val mesh = model.meshes.getOrNull(node.meshIndex) ?: continue
            val tf = node.effectiveTransform()
            for (edge in mesh.snapEdges) {
                val poly = edge as? SnapEdge.Poly ?: continue
                val pts = poly.pts.map { tf.apply(it) }
                val loop = cleanClosedLoop(pts, closeTol) ?: continue
                val feature = classifyProfileLoop(loop, poly.exact) ?: continue
                // A round hole already present in existingHoles is not reported again.
                if (feature.kind == ManufacturingFeatureKind.ROUND_HOLE && existingHoles.any { sameProfileRoundHole(it, feature) }) continue
                // The first feature found is kept, and later equivalent ones are dropped.
                if (out.none { sameProfileFeature(it, feature) }) out += feature
            }
            for (loop in analyticClosedProfileLoops(mesh.snapEdges, tf, closeTol)) {
                val feature = classifyProfileLoop(loop.points, loop.exact) ?: continue
                if (feature.kind == ManufacturingFeatureKind.ROUND_HOLE && existingHoles.any { sameProfileRoundHole(it, feature) }) continue
                if (out.none { sameProfileFeature(it, feature) }) out += feature
            }
        }
        for (feature in rectangularSlotsFromCornerCenters()) {
            if (out.none { sameProfileFeature(it, feature) }) out += feature
        }
        // Partial-arc slots are only considered when no oblong or elliptical slot was found.
        if (out.none { it.kind == ManufacturingFeatureKind.OBLONG_SLOT || it.kind == ManufacturingFeatureKind.ELLIPTICAL_SLOT }) {
            for (feature in partialArcSlotFeatures(existingHoles)) {
                if (out.none { sameProfileFeature(it, feature) }) out += feature
            }
        }
        return out
    }

    private fun rectangularSlotsFromCornerCenters(): List<ManufacturingFeature> {
        val modelDiag = scopeDiag
        val candidates = ArrayList<SlotCornerCandidate>()
        for (node in scopeNodes) {
            val mesh = model.meshes.getOrNull(node.meshIndex) ?: continue
            val tf = node.effectiveTransform()
            val scale = tf.scale
            for (center in mesh.centers) {
                val radius = center.radius * scale
                val depth = (center.depth ?: continue) * scale
                val axis = center.axis ?: continue
                val worldAxis = tf.applyDir(axis).normalized()
                if (worldAxis.length() <= 1.0e-9) continue
                if (radius !in 0.05..1.25) continue
                if (depth > max(4.0, radius * 8.0)) continue
                candidates += SlotCornerCandidate(tf.apply(center.pos), radius, worldAxis)
            }
        }
        // A rectangle needs four corner centres, so fewer candidates cannot form a slot.
        if (candidates.size < 4) return emptyList()

        val axisGroups = ArrayList<MutableList<Int>>()
        for (i in candidates.indices) {
            // Greedy grouping compares each candidate only with the first member of each group.
            // abs() puts opposite-facing axes into the same group.
            val group = axisGroups.firstOrNull { group -> abs(candidates[group.first()].axis.dot(candidates[i].axis)) >= 0.98 }
            if (group != null) group += i else axisGroups += mutableListOf(i)
        }

        val detections = ArrayList<RectangularSlotDetection>()
        // For example, with scopeDiag 100 this gives maxSlotLength 28 and maxDiagonal 40.6.
        val maxSlotLength = min(45.0, modelDiag * 0.28)
        val minDiagonal = 4.0
        val maxDiagonal = maxSlotLength * 1.45
        val midpointTol = max(0.12, modelDiag * 0.001)

        // Two disjoint corner diagonals with a shared midpoint and equal length span a rectangle.
        for (axisGroup in axisGroups) {
            if (axisGroup.size < 4) continue
            val diagonalsByMidpoint = HashMap<String, MutableList<SlotCornerDiagonal>>()
            for (aPos in 0 until axisGroup.size - 1) {
                val a = axisGroup[aPos]
                for (bPos in aPos + 1 until axisGroup.size) {
                    val b = axisGroup[bPos]
                    val length = candidates[a].center.distanceTo(candidates[b].center)
                    if (length !in minDiagonal..maxDiagonal) continue
                    val midpoint = (candidates[a].center + candidates[b].center) * 0.5
                    val diagonal = SlotCornerDiagonal(a, b, midpoint, length)

                    // Search the 27 surrounding buckets because two midpoints within midpointTol
                    // can fall on either side of a bucket boundary.
                    for (dx in -1..1) for (dy in -1..1) for (dz in -1..1) {
                        val bucket = midpointBucketKey(midpoint, midpointTol, dx, dy, dz)
                        diagonalsByMidpoint[bucket].orEmpty().forEach { other ->
                            if (other.a == a || other.a == b || other.b == a || other.b == b) return@forEach
                            if (other.midpoint.distanceTo(midpoint) > midpointTol) return@forEach
                            val lengthTol = max(0.18, min(other.length, length) * 0.025)
                            if (abs(other.length - length) > lengthTol) return@forEach
                            rectangularSlotFromCorners(maxSlotLength, candidates, listOf(a, b, other.a, other.b))?.let { detections += it }
                        }
                    }

                    // Inserting only after the search means each pair of diagonals is tested once,
                    // and a diagonal is never matched against itself.
                    diagonalsByMidpoint.getOrPut(midpointBucketKey(midpoint, midpointTol, 0, 0, 0)) { mutableListOf() }.add(diagonal)
                }
            }
        }

        val out = ArrayList<ManufacturingFeature>()
        val usedCorners = HashSet<Int>()
        detections
            .sortedWith(
                compareBy<RectangularSlotDetection>({ (it.feature.depth ?: 9e9) > 0.45 })
                    .thenBy { it.feature.radiusA }
                    .thenBy { it.feature.confidence }
                    .thenBy { it.feature.radiusB },
            )
            .forEach { detection ->
                if (detection.indices.any { it in usedCorners }) return@forEach
                usedCorners.addAll(detection.indices)
                if (out.none { samePhysicalRectangularSlot(it, detection.feature) }) {
                    out += detection.feature
                }
            }
        return out
    }
}
