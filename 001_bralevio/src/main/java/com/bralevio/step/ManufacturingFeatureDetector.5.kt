package com.bralevio.step

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

class ManufacturingFeatureDetector(
    private val scopeDiag: Double
) {
    /**
     * Snaps the point to a grid cell and shifts it by dx/dy/dz to reach a neighbouring cell. The
     * bucket is floored at 1e-6 so the division never hits zero. With a bucket of 1.0, x = 2.6
     * rounds to 3, and dx = -1 gives 2.
     */
    private fun midpointBucketKey(point: Vec3, bucketSize: Double, dx: Int, dy: Int, dz: Int): String {
        val safeBucket = bucketSize.coerceAtLeast(1e-6)
        val qx = (point.x / safeBucket).roundToInt() + dx
        val qy = (point.y / safeBucket).roundToInt() + dy
        val qz = (point.z / safeBucket).roundToInt() + dz
        return "$qx:$qy:$qz"
    }

    // Builds a rectangular slot from four corner candidates that share an axis, lie in one plane
    // and form a rectangle.
    private fun rectangularSlotFromCorners(
        maxSlotLength: Double,
        candidates: List<SlotCornerCandidate>,
        cornerIndices: List<Int>
    ): RectangularSlotDetection? {
        // Duplicate indices return null, so exactly four distinct corners are required.
        if (cornerIndices.map { it }.distinct().size != 4) return null
        val corners = cornerIndices.distinct().map { candidates[it] }
        val referenceAxis = corners.first().axis
        if (corners.any { abs(referenceAxis.dot(it.axis)) < 0.98 }) return null

        val center = corners.fold(Vec3(0.0, 0.0, 0.0)) { acc, item -> acc + item.center } * 0.25
        // Antiparallel axes are flipped before summing so they don't cancel out. A zero-length sum
        // falls back to the reference axis.
        val axis = corners.fold(Vec3(0.0, 0.0, 0.0)) { acc, item ->
            acc + if (referenceAxis.dot(item.axis) < 0.0) item.axis * -1.0 else item.axis
        }.normalized().let { if (it.length() > 1e-9) it else referenceAxis }
        // A scope diagonal of 400 gives 400 * 0.00075 = 0.3, which is inside the 0.08..0.55 clamp.
        val planeTol = max(0.08, min(0.55, scopeDiag * 0.00075))
        if (corners.any { abs((it.center - center).dot(axis)) > max(planeTol * 2.0, 0.25) }) return null

        val anchor = corners.first().center
        val neighbors = corners
            .drop(1)
            .map { corner -> corner.center to corner.center.distanceTo(anchor) }
            .sortedBy { it.second }
        if (neighbors.size != 3) return null
        val sideA = neighbors[0]
        val sideB = neighbors[1]
        val diagonal = neighbors[2]

        val vectorA = sideA.first - anchor
        val vectorB = sideB.first - anchor
        val sideLengthA = sideA.second
        val sideLengthB = sideB.second
        if (sideLengthA < 1e-6 || sideLengthB < 1e-6) return null
        val sideAxisA = vectorA.normalized()
        val sideAxisB = vectorB.normalized()
        if (abs(sideAxisA.dot(sideAxisB)) > 0.22) return null

        val expectedDiagonal = sqrt(sideLengthA * sideLengthA + sideLengthB * sideLengthB)
        // Sides 3 and 4 expect a diagonal of 5, with tolerance max(0.22, 0.175) = 0.22.
        if (abs(diagonal.second - expectedDiagonal) > max(0.22, expectedDiagonal * 0.035)) return null
        val expectedFourth = anchor + vectorA + vectorB
        val fourthTol = max(0.25, max(sideLengthA, sideLengthB) * 0.035)
        if (corners.none { it.center.distanceTo(expectedFourth) <= fourthTol }) return null

        // Sides 10 and 20 with radius 1 give an outer size of 12 x 22.
        val radius = corners.map { it.radius }.average().coerceIn(0.0, 2.0)
        val outerA = min(sideLengthA, sideLengthB) + radius * 2.0
        val outerB = max(sideLengthA, sideLengthB) + radius * 2.0
        if (outerA < 3.0 || outerB < 6.0 || outerB > maxSlotLength) return null
        val lengthAxis = if (sideLengthA >= sideLengthB) sideAxisA else sideAxisB
        val rawWidthAxis = if (sideLengthA >= sideLengthB) sideAxisB else sideAxisA
        val widthAxis = axis.cross(lengthAxis).normalized().let {
            if (it.length() > 1e-9) it else rawWidthAxis
        }.let { if (it.dot(rawWidthAxis) < 0.0) it * -1.0 else it }
        val lengthHalf = outerB * 0.5
        val widthHalf = outerA * 0.5
        val outline = listOf(
            center + lengthAxis * -lengthHalf + widthAxis * -widthHalf,
            center + lengthAxis * lengthHalf + widthAxis * -widthHalf,
            center + lengthAxis * lengthHalf + widthAxis * widthHalf,
            center + lengthAxis * -lengthHalf + widthAxis * widthHalf
        )
        // Rejected when modelHasAnySurfaceAt reports a surface at the centre.
        if (modelHasAnySurfaceAt(center, planeTol)) return null

        return RectangularSlotDetection(
            cornerIndices = cornerIndices.distinct(),
            feature = ManufacturingFeature(
                id = manufacturingFeatureId(ManufacturingFeatureKind.RECTANGULAR_SLOT, center, doubleArrayOf(outerA, outerB, radius.toDouble())),
                kind = ManufacturingFeatureKind.RECTANGULAR_SLOT,
                center = center,
                axis = axis,
                width = outerA,
                length = outerB,
                through = true,
                outlines = listOf(outline)
            ),
            area = outerA * outerB
        )
    }

    private fun samePhysicalRectangularSlot(a: ManufacturingFeature, b: ManufacturingFeature): Boolean {
        if (a.kind != ManufacturingFeatureKind.RECTANGULAR_SLOT || b.kind != ManufacturingFeatureKind.RECTANGULAR_SLOT) {
            return sameProfileFeature(a, b)
        }
        val aw = a.width ?: return false
        val bw = b.width ?: return false
        val al = a.length ?: return false
        val bl = b.length ?: return false
        val axisA = a.axis?.normalized()?.takeIf { it.length() > 1e-9 } ?: return false
        val axisB = b.axis?.normalized()?.takeIf { it.length() > 1e-9 } ?: return false
        // A slot of 12 x 22 gives a size tolerance of max(0.08, 0.55) = 0.55.
        val sizeTol = max(0.08, max(max(aw, bw), max(al, bl)) * 0.025)
        if (abs(aw - bw) > sizeTol || abs(al - bl) > sizeTol) return false
        if (abs(axisA.dot(axisB)) < 0.96) return false
        val delta = b.center - a.center
        // The offset is split into a gap along the axis and a gap in the plane. The in-plane gap
        // must stay within posTol, while the along-axis gap allows max(2.5, 40% of the width).
        val normalGap = abs(delta.dot(axisA))
        val inPlaneGap = (delta - axisA * delta.dot(axisA)).length()
        val posTol = max(0.35, min(aw, bw) * 0.08)
        return inPlaneGap <= posTol && normalGap <= max(2.5, min(aw, bw) * 0.4)
    }
}
