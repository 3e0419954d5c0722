package com.bralevio.step

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

class ManufacturingFeatureDetector(
    private val model: StepModel,
) {
    private val scopeNodes = model.nodes.filter { model.meshes.getOrNull(it.meshIndex)?.positions?.isNotEmpty() == true }
    private val scopeBounds = scopeNodes.combinedBounds()
    private val scopeDiag = scopeBounds.diagonal
    private val scopeTriangles = scopeNodes.sumOf { model.meshes.getOrNull(it.meshIndex)?.triangleCount ?: 0 }

    private fun partialArcSlotFeatures(holeFeatures: List<ManufacturingFeature>): List<ManufacturingFeature> {
        val diag = scopeDiag
        val narrowWidth = max(3.0, diag * 0.0001)
        val wideLength = min(24.0, diag * 0.08)
        val seeds = ArrayList<PartialArcSlotSeed>()
        scopeNodes.forEach { node ->
            val mesh = model.meshes.getOrNull(node.meshIndex) ?: return@forEach
            val matrix = node.effectiveTransform()
            val scale = matrix.scale
            mesh.snapEdges.forEach { edge ->
                if (edge !is SnapEdge.Arc) return@forEach
                val radius = ((edge.r1 + edge.r2) * 0.5) * scale
                if (!radius.isFinite() || radius <= 0.0) return@forEach
                val diameter = radius * 2.0
                if (diameter < narrowWidth || diameter > wideLength) return@forEach
                val eccentricity = abs(edge.r1 - edge.r2)
                // Both radii must agree within 2% of the larger one, with a 1e-5 floor, so
                // elliptical arcs are rejected. The check uses unscaled local radii.
                if (eccentricity > max(1e-5, max(edge.r1, edge.r2) * 0.02)) return@forEach
                val sweep = abs(edge.sweep)
                // Upper bound is about 1.45 pi.
                if (sweep < 0.35 || sweep >= 4.5553093477052) return@forEach
                val center = matrix.apply(edge.center)
                val axis = matrix.applyDir(edge.xAxis).cross(matrix.applyDir(edge.yAxis)).normalized().takeIf { it.length() > 1e-9 }
                    ?: return@forEach
                // Skip arcs roughly concentric with an already detected hole, within 0.65 of the
                // larger radius, so a hole's own edges never seed a slot.
                if (holeFeatures.any { it.center.distanceTo(center) <= max(radius, it.radius ?: 0.0) * 0.65 }) return@forEach
                // One segment per 15 degrees of sweep.
                val segments = ceil(sweep / 0.2617993877991494).toInt().coerceIn(3, 18)
                val points = (0..segments).map { index ->
                    val a = edge.a0 + edge.sweep * index / segments
                    matrix.apply(
                        edge.center
                            .plus(edge.xAxis.times(cos(a) * edge.r1))
                            .plus(edge.yAxis.times(sin(a) * edge.r2))
                    )
                }
                seeds += PartialArcSlotSeed(center, radius, axis, points, sweep, edge.exact)
            }
        }
        if (seeds.isEmpty()) return emptyList()
        val grouped = mutableListOf<MutableList<PartialArcSlotSeed>>()
        // Sorting by x makes grouping repeatable. A seed joins the first group whose running mean
        // center is near enough and that holds a roughly parallel or antiparallel axis.
        seeds.sortedBy { it.center.x }.forEach { seed ->
            val matchingGroup = grouped.firstOrNull { group ->
                val groupCenter = group.map { it.center }.fold(Vec3(0.0, 0.0, 0.0)) { acc, value -> acc.plus(value) }.times(1.0 / group.size)
                val groupRadius = group.maxOf { it.radius }
                seed.center.distanceTo(groupCenter) <= max(8.0, max(seed.radius, groupRadius) * 2.6) &&
                    group.any { abs(it.axis.dot(seed.axis)) >= 0.90 }
            }
            if (matchingGroup != null) {
                matchingGroup += seed
            } else {
                grouped += mutableListOf(seed)
            }
        }
        return grouped.mapNotNull { group ->
            if (group.sumOf { it.sweep } < 1.2) return@mapNotNull null
            val center = group.map { it.center }.fold(Vec3(0.0, 0.0, 0.0)) { acc, value -> acc.plus(value) }.times(1.0 / group.size)
            // Grouping accepts antiparallel axes, so the sum can cancel to zero. In that case the
            // first seed's axis is used.
            val axis = group.map { it.axis }.fold(Vec3(0.0, 0.0, 0.0)) { acc, value -> acc.plus(value) }.normalized().takeIf { it.length() > 1e-9 }
                ?: group.first().axis
            val width = group.maxOf { it.radius } * 2.0
            val centerSeparation = farthestSeedCenters(group)?.let { it.first.distanceTo(it.second) } ?: 0.0
            // Length spans both end caps. Width 6 with centers 10 apart gives 16, a ratio of 2.67,
            // so the result is an oblong slot.
            val length = max(width, centerSeparation + width)
            if (length > min(90.0, diag * 0.35)) return@mapNotNull null
            val contourPoints = group.flatMap { it.points }
            if (isOuterModelProfile(contourPoints)) return@mapNotNull null
            val outline = farthestSeedCenters(group)?.let { (a, b) ->
                if (centerSeparation > width / 2.0 * 0.8) {
                    obroundOutline(a, b, axis, width / 2.0)
                } else {
                    circleOutline(center, axis, width / 2.0)
                }
            } ?: circleOutline(center, axis, width / 2.0)
            val looksOpen = profileCenterLooksOpen(center)
            if (!looksOpen) return@mapNotNull null
            val kind = if (length / width >= 1.2) ManufacturingFeatureKind.OBLONG_SLOT else ManufacturingFeatureKind.SPECIAL_CUTOUT
            ManufacturingFeature(
                id = manufacturingFeatureId(kind, center, doubleArrayOf(width, length, group.sumOf { it.sweep })),
                kind = kind,
                center = center,
                axis = axis,
                width = width,
                length = length,
                exact = group.all { it.exact },
                contourProfiles = listOf(outline),
            )
        }.compactPartialArcSlotFeatures()
            .distinctBy { manufacturingFeatureId(it.kind, it.center, doubleArrayOf(it.width ?: 0.0, it.length ?: 0.0)) }
    }

    private fun profileCenterLooksOpen(center: Vec3): Boolean {
        // Above 250,000 triangles the surface probe is skipped and the center is treated as open.
        if (scopeTriangles > 250_000) return true
        // The tolerance is clamped to 0.08..0.55. A diagonal of 400 gives 0.3.
        val tolerance = max(0.08, min(0.55, scopeDiag * 0.00075))
        return !modelHasAnySurfaceAt(center, tolerance)
    }

    private fun List<ManufacturingFeature>.compactPartialArcSlotFeatures(): List<ManufacturingFeature> {
        val oblongSlots = filter { it.kind == ManufacturingFeatureKind.OBLONG_SLOT }
        return filterNot { feature ->
            feature.kind == ManufacturingFeatureKind.SPECIAL_CUTOUT && oblongSlots.any { slot ->
                feature.center.distanceTo(slot.center) <= max(24.0, (slot.length ?: 0.0) * 2.25)
            }
        }
    }

    private fun farthestSeedCenters(group: List<PartialArcSlotSeed>): Pair<Vec3, Vec3>? {
        // Returns null under two seeds, or when all centers coincide, because a pair must be
        // strictly farther apart than 0.
        if (group.size < 2) return null
        var best: Pair<Vec3, Vec3>? = null
        var bestDistance = 0.0
        for (i in group.indices) {
            for (j in i + 1 until group.size) {
                val distance = group[i].center.distanceTo(group[j].center)
                if (distance > bestDistance) {
                    bestDistance = distance
                    best = group[i].center to group[j].center
                }
            }
        }
        return best
    }
}
