package com.bralevio.step

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sin

class ManufacturingFeatureDetector(
    private val triangles: List<Triangle>,
    private val outerBoundary: OuterBoundarySummary? = null
) {
    private val debugFunnel = LinkedHashMap<String, Int>()

    private val scopeMin: Vec3
    private val scopeMax: Vec3
    private val scopeDiag: Double
    private val scopeTriangles: Int
    private val hideOuterBoundarySlotEvidence: Boolean = triangles.isEmpty() && outerBoundary != null
    private val triangleAreas: DoubleArray
    private val meshTolerance: Double

    private fun isOblongProfile(ratio: Double, fill: Double, corners: Int, pointCount: Int, smooth: Boolean, arcRich: Boolean): Boolean {
        if (ratio < 1.35 || fill < 0.84) return false
        // Expected fill of an obround: the rounded ends lose (1 - pi/4) of the width squared.
        val fillLimit = 1.0 - 0.21460183660255172 / ratio
        // Accept a fill within 0.12 of the obround value. For example, ratio 2 gives an expected
        // fill of about 0.893, so fills from 0.84 (the floor above) to about 1.01 pass.
        return kotlin.math.abs(fill - fillLimit) <= 0.12 && ((pointCount >= 12 && (smooth || arcRich)) || corners <= 10)
    }

    private fun profileInteriorLooksOpen(
        points: List<Vec3>,
        center: Vec3,
        normal: Vec3
    ): Boolean {
        // Very large meshes skip probing and are treated as open.
        if (scopeTriangles > 250_000) return true
        val frame = Frame.from(center, normal, null)
        val planeValue = center.dot(normal)
        // For example, a diagonal of 1000 gives 3.0, while a diagonal of 100 gives 0.3 and is
        // raised to 1.5.
        val tolerance = (scopeDiag * 0.003).coerceIn(1.5, 6.0)
        val probes = ArrayList<Vec3>()
        probes.add(center)
        // Stride is at least 1 because a step of 0 throws. With no outline points, only the center
        // is probed.
        val stride = max(1, points.size / 8)
        for (index in points.indices step stride) {
            if (probes.size >= 9) break
            probes.add(center + (points[index] - center) * 0.4)
        }
        val covered = probes.count { probe ->
            pointInLocalFootprint(probe, frame.xAxis, frame.yAxis, normal, planeValue, tolerance)
        }
        // With the usual 9 probes, the interior is open when 3 or fewer of them land on surface.
        return covered <= probes.size / 3
    }

    /**
     * Shoelace formula. The result is signed and positive for counter-clockwise order.
     */
    private fun polygonArea(uv: List<Pair<Double, Double>>): Double {
        var area = 0.0
        for (i in uv.indices) {
            val a = uv[i]
            val b = uv[(i + 1) % uv.size]
            area += a.first * b.second - b.first * a.second
        }
        return area * 0.5
    }

    private fun significantCornerCount(uv: List<Pair<Double, Double>>, width: Double): Int {
        val n = uv.size
        // Edges shorter than 2% of the width are skipped so tiny tessellation steps don't add
        // corners.
        val edgeTolerance = max(width * 0.02, 1.0e-6)
        var count = 0
        for (i in 0 until n) {
            val prev = uv[(i - 1 + n) % n]
            val point = uv[i]
            val next = uv[(i + 1) % n]
            val inU = point.first - prev.first
            val inV = point.second - prev.second
            val outU = next.first - point.first
            val outV = next.second - point.second
            val inLength = hypot(inU, inV)
            val outLength = hypot(outU, outV)
            if (inLength < edgeTolerance || outLength < edgeTolerance) continue
            val cosine = ((inU * outU + inV * outV) / (inLength * outLength)).coerceIn(-1.0, 1.0)
            // A cosine below 0.88 means the direction turns by more than about 28 degrees.
            if (cosine < 0.88) count++
        }
        return count
    }

    private fun isCircleLikeProfile(uv: List<Pair<Double, Double>>, ratio: Double): Boolean {
        if (ratio > 1.15 || uv.size < 8) return false
        val cx = uv.sumOf { it.first } / uv.size
        val cy = uv.sumOf { it.second } / uv.size
        val radii = uv.map { hypot(it.first - cx, it.second - cy) }
        // A zero mean radius returns false before the division below.
        val mean = radii.average().takeIf { it > 1.0e-9 } ?: return false
        val spread = (radii.maxOrNull() ?: mean) - (radii.minOrNull() ?: mean)
        // For example, a mean radius of 10 allows at most 1.2 between the largest and smallest
        // radius.
        return spread / mean < 0.12
    }

    private fun isOuterModelProfile(points: List<Vec3>): Boolean {
        // Points must be non-empty, since minOf and maxOf throw on an empty list.
        val profileMin = doubleArrayOf(points.minOf { it.x }, points.minOf { it.y }, points.minOf { it.z })
        val profileMax = doubleArrayOf(points.maxOf { it.x }, points.maxOf { it.y }, points.maxOf { it.z })
        val modelMin = doubleArrayOf(scopeMin.x, scopeMin.y, scopeMin.z)
        val modelMax = doubleArrayOf(scopeMax.x, scopeMax.y, scopeMax.z)
        val tolerance = max(0.1, scopeDiag * 0.002)
        // An axis counts when the profile reaches both model faces on it and spans at least 82% of
        // the model there. Axes thinner than the tolerance never count.
        val coincidentBoundaryAxes = (0..2).count { axis ->
            val modelLength = modelMax[axis] - modelMin[axis]
            if (modelLength <= tolerance) return@count false
            val profileLength = profileMax[axis] - profileMin[axis]
            kotlin.math.abs(profileMin[axis] - modelMin[axis]) <= tolerance &&
                kotlin.math.abs(profileMax[axis] - modelMax[axis]) <= tolerance &&
                profileLength >= modelLength * 0.82
        }
        return coincidentBoundaryAxes >= 2
    }

    private fun sameRoundFeature(a: ManufacturingFeature, b: ManufacturingFeature): Boolean {
        if (a.kind != ManufacturingFeatureKind.ROUND_HOLE || b.kind != ManufacturingFeatureKind.ROUND_HOLE) return false
        val ar = a.radius ?: return false
        val br = b.radius ?: return false
        val tolerance = max(0.025, max(ar, br) * 0.01)
        // This depth-scaled tolerance also bounds the distance between centers.
        val depthTolerance = max(tolerance, max(a.depth ?: 0.0, b.depth ?: 0.0) * 0.01)
        return a.through == b.through &&
            a.center.distanceTo(b.center) <= depthTolerance &&
            kotlin.math.abs(ar - br) <= tolerance &&
            kotlin.math.abs((a.depth ?: 0.0) - (b.depth ?: 0.0)) <= depthTolerance
    }

    private fun sameProfileFeature(a: ManufacturingFeature, b: ManufacturingFeature): Boolean {
        // If only one feature is a round hole, sameProfileRoundHole rejects the pair.
        if (a.kind == ManufacturingFeatureKind.ROUND_HOLE || b.kind == ManufacturingFeatureKind.ROUND_HOLE) {
            return sameProfileRoundHole(a, b)
        }
        if (a.kind != b.kind) return false
        val aw = a.width ?: return false
        val bw = b.width ?: return false
        val al = a.length ?: return false
        val bl = b.length ?: return false
        // For example, a width of 10 and length of 30 give a tolerance of 0.6.
        val tolerance = max(0.05, max(max(aw, bw), max(al, bl)) * 0.02)
        return a.center.distanceTo(b.center) <= tolerance &&
            kotlin.math.abs(aw - bw) <= tolerance &&
            kotlin.math.abs(al - bl) <= tolerance
    }

    private fun sameProfileRoundHole(a: ManufacturingFeature, b: ManufacturingFeature): Boolean {
        if (a.kind != ManufacturingFeatureKind.ROUND_HOLE || b.kind != ManufacturingFeatureKind.ROUND_HOLE) return false
        val ar = a.radius ?: return false
        val br = b.radius ?: return false
        val tolerance = max(0.08, max(ar, br) * 0.08)
        // Center matching is looser than radius matching. For example, radius 4 allows 2.6 between
        // centers but only 0.32 in radius.
        val planeTolerance = max(2.2, max(ar, br) * 0.65)
        return a.center.distanceTo(b.center) <= planeTolerance && kotlin.math.abs(ar - br) <= tolerance
    }

    private fun circleOutline(center: Vec3, axis: Vec3, radius: Double): List<Vec3> {
        val frame = Frame.from(center, axis, null)
        return List(40) { index ->
            val angle = 2.0 * PI * index / 40.0
            center + frame.xAxis * (cos(angle) * radius) + frame.yAxis * (sin(angle) * radius)
        }
    }

    private fun supportedAt(
        axis: Vec3,
        sampleCount: Int,
        required: Int,
        radius: Double,
        ringOffset: Double,
        planeTol: Double,
        allowBroad: Boolean,
        outlineCenter: Vec3
    ): Boolean {
        val frame = Frame.from(outlineCenter, axis, null)
        val supported = (0 until sampleCount).count { index ->
            val angle = 2.0 * PI * index / sampleCount
            val radial = frame.xAxis * cos(angle) + frame.yAxis * sin(angle)
            val sample = outlineCenter + radial * (radius + ringOffset)
            modelHasSurfaceAt(sample, axis, planeTol) ||
                (allowBroad && modelHasAnySurfaceAt(sample, planeTol * 1.2))
        }
        // Keeps the highest support count seen across calls, not the count from this call.
        debugFunnel["bestSupport"] = max(debugFunnel["bestSupport"] ?: 0, supported)
        return supported >= required
    }

    private data class PartialArcSlotSeed(
        val center: Vec3,
        val radius: Double,
        val axis: Vec3,
        val points: List<Vec3>,
        val sweep: Double,
        val exact: Boolean
    )

}
