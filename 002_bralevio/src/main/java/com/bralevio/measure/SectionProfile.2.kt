package com.bralevio.measure

import com.bralevio.step.SnapProvenance
import com.bralevio.step.Vec3
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong
import kotlin.math.sqrt

private const val MAX_APPROX_PROJECTED_CYLINDER_CONTOURS_PER_SECTION = 20

/**
 * Bounds are [minU, minV, maxU, maxV]. An empty input counts as null, and null is returned only
 * when both are absent or empty.
 */
fun combinedSectionBounds(contours: SectionContourProfile?, profile: SectionProfile?): DoubleArray? {
    val contourBounds = contours?.takeIf { !it.isEmpty() }?.bounds()
    val profileBounds = profile?.takeIf { !it.isEmpty() }?.bounds()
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
    if (contours == null) return null
    if (contours.isEmpty()) return contours
    if (profile == null || profile.isEmpty()) return contours
    // Zero-length mesh segments are discarded before support checks.
    val meshSegments = profile.segments.map { (a, b) ->
        PlanarSegment(a.planar(profile.axis), b.planar(profile.axis))
    }.filter { it.length() > 1e-9 }
    if (meshSegments.isEmpty()) return contours

    val approximateProjectedCylinderContours = contours.contours.count { it.isApproxProjectedCylinderContour() }
    // Past 20 approximate projected cylinder contours in one section, all of them are dropped
    // without any mesh check.
    val noisyProjectedCylinderField = approximateProjectedCylinderContours > MAX_APPROX_PROJECTED_CYLINDER_CONTOURS_PER_SECTION
    val supported = contours.contours.filter { contour ->
        if (noisyProjectedCylinderField && contour.isApproxProjectedCylinderContour()) return@filter false
        when (contour) {
            is SectionContour.Circle -> contour.isOwnedTopologyContour() && !contour.requiresMeshSupport || circleHasMeshSupport(contour, contours.axis, meshSegments, toleranceMm)
            is SectionContour.Arc -> contour.isOwnedTopologyContour() && !contour.requiresMeshSupport || arcHasMeshSupport(contour, contours.axis, meshSegments, toleranceMm)
            is SectionContour.Line -> !contour.requiresMeshSupport || lineHasMeshSupport(contour, contours.axis, meshSegments, toleranceMm)
            is SectionContour.Polyline -> !contour.requiresMeshSupport || polylineHasMeshSupport(contour, contours.axis, meshSegments, toleranceMm)
        }
    }
    // The same instance is returned when nothing was dropped.
    if (supported.size == contours.contours.size) return contours
    // Suppressed face ids are carried over unchanged.
    return SectionContourProfile(contours.axis, contours.offset, supported, contours.topologySuppressedMeshFaceIds)
}

private fun SectionContour.isOwnedTopologyContour(): Boolean =
    source == SectionContourSource.OWNED_ANALYTIC && provenance.kind == "owned_cylinder_face"

/**
 * Approximate means non-exact owned cylinder circles or arcs that still require mesh support.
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
    if (profile == null) return emptyList()
    val minDisplaySegmentMm = toleranceMm.coerceIn(0.05, 0.5)
    // Small curved details are preserved only when there are no contours to draw in their place.
    val preserveSmallCurvedDetails = contours == null || contours.isEmpty()
    val topologyReplacementFaceIds = contourFaceReplacementIds(contours, profile.axis)
    // Order matters: duplicates are removed before spur detection, because a doubled segment would
    // give its loose end degree 2 and hide the spur.
    val meshSegments = profile.segmentRecords()
        .filter { record -> record.a.distanceTo(record.b) > minDisplaySegmentMm }
        .filterNot { record -> record.provenance.stepFaceEntityId() in topologyReplacementFaceIds }
        .map { it.a to it.b }
        .let { segments -> deduplicateCoincidentDisplaySegments(profile.axis, segments, toleranceMm) }
        .let { segments -> removeDanglingSectionSpurs(profile.axis, segments, toleranceMm, preserveSmallCurvedDetails) }
        .let { segments -> removeShortOpenFragments(profile.axis, segments, toleranceMm) }
    if (contours == null || contours.isEmpty()) return meshSegments
    if (meshSegments.isEmpty()) return meshSegments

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
            // A segment is covered either by aligned support along sampled points, or when both
            // endpoints and the midpoint all lie within `tol` of some contour segment.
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

private fun SectionContour.requiresMeshSupport(): Boolean =
    when (this) {
        is SectionContour.Line -> requiresMeshSupport
        is SectionContour.Circle -> requiresMeshSupport
        is SectionContour.Arc -> requiresMeshSupport
        is SectionContour.Polyline -> requiresMeshSupport
    }

private fun SectionContour.isPrimaryTopologyForMeshSuppression(): Boolean {
    if (source != SectionContourSource.OWNED_ANALYTIC) return false
    // Approximate linear-extrusion contours that need no mesh support do not suppress mesh
    // segments.
    if (provenance.kind == "owned_linear_extrusion_face" && !exact && !requiresMeshSupport()) {
        return false
    }
    return provenance.kind.startsWith("owned_") ||
        exact ||
        requiresMeshSupport()
}

internal fun SnapProvenance.stepFaceEntityId(): Long? =
    entities.firstOrNull { it.role == "face" }?.id

private fun contourFaceReplacementIds(contours: SectionContourProfile?, axis: Int): Set<Long> {
    if (contours == null) return emptySet()
    val replacementIds = mutableSetOf<Long>()
    replacementIds.addAll(contours.topologySuppressedMeshFaceIds)
    // Explicitly suppressed face ids apply even when there are no contours.
    if (contours.isEmpty()) return replacementIds
    for (contour in contours.contours) {
        // A contour with no face entity id cannot replace mesh segments.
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
        // The contour must be at least 4.0 long, measured along its 3D sample points, before its
        // face's mesh segments are replaced.
        if (contourLength >= 4.0) replacementIds.add(faceId)
    }
    return replacementIds
}

private fun sectionContourSuppressionTolerance(profile: SectionProfile?, contours: SectionContourProfile?): Double {
    val bounds = combinedSectionBounds(contours, profile) ?: return 0.35
    val du = bounds[2] - bounds[0]
    val dv = bounds[3] - bounds[1]
    val diagonal = sqrt(du * du + dv * dv)
    // Scales with the section size. A 500 mm diagonal gives 0.5, and a 100 mm diagonal gives 0.1,
    // which is raised to 0.25. With no bounds at all, 0.35 is used.
    return (diagonal * 0.001).coerceIn(0.25, 2.0)
}

private fun isCoveredByContour(
    point: PlanarPoint,
    contours: List<PlanarSegment>,
    tolerance: Double
): Boolean {
    return contours.any { it.distanceTo(point) <= tolerance }
}

private fun meshSegmentCoveredByContours(
    segment: PlanarSegment,
    contours: List<PlanarSegment>,
    tolerance: Double
): Boolean {
    val length = segment.length()
    // A zero-length mesh segment is always treated as covered, so it is removed.
    if (length <= 1e-9) return true
    // For example, tol 0.35 and length 400 give max(0.4725, 1.0) = 1.0, kept within 0.45..2.5.
    val supportTolerance = max(tolerance * 1.35, length * 0.0025).coerceIn(0.45, 2.5)
    // A 100 mm segment gives ceil(6.25) + 1 = 8 samples, held within 5..33.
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
    // With 8 samples, 6 must be supported and no more than 2 unsupported samples may be
    // consecutive.
    val required = max(4, ceil(samples * 0.72).toInt())
    val allowedGap = max(2, samples / 5)
    return supported >= required && maxUnsupportedRun <= allowedGap
}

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
        0.0
    }
    // The value is held within 160..260 mm, so it stays 160 for any tolerance up to about 1.33.
    val longDiagonalSpurMm = (toleranceMm * 120.0).coerceIn(160.0, 260.0)
    return segments.filterIndexed { index, segment ->
        val keys = segmentKeys[index]
        // A segment counts as open-ended if either quantized endpoint touches only this segment.
        val openEnd = (degree[keys.first] ?: 0) <= 1 || (degree[keys.second] ?: 0) <= 1
        if (!openEnd) return@filterIndexed true

        val a = segment.first.planar(axis)
        val b = segment.second.planar(axis)
        val length = a.distanceTo(b)
        val axisAligned = isNearlyAxisAligned(a, b)
        val shortDiagonalCurveSpur = !axisAligned && length >= minDiagonalChordMm
        val longDiagonalSpur = !axisAligned && length <= longDiagonalSpurMm
        // Drops an open-ended diagonal segment whose length lies between `minDiagonalChordMm` and
        // `longDiagonalSpurMm`. When small curved details are not preserved, the lower bound is 0,
        // so every diagonal open-ended segment up to the upper bound goes.
        !(shortDiagonalCurveSpur && longDiagonalSpur)
    }
}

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

private fun circleHasMeshSupport(
    circle: SectionContour.Circle,
    axis: Int,
    meshSegments: List<PlanarSegment>,
    toleranceMm: Double
): Boolean {
    val supportTolerance = max(toleranceMm * 1.25, circle.radius * 0.035).coerceIn(0.6, 2.5)
    val samples = circle.samplePoints(axis)
    // Contours sampled too coarsely are treated as supported and are kept.
    if (samples.size < 8) return true

    var supported = 0
    var checked = 0
    var unsupportedRun = 0
    var maxUnsupportedRun = 0
    // Caps the checks near 32: 100 samples give stride 3, so indices 0..96 are checked, 33 points.
    val stride = max(1, samples.size / 32)
    val sectors = 16
    val sectorSupported = BooleanArray(sectors)
    // The final sample is never checked. The sector index spreads the checked indices over 16
    // sectors.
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
    // max(10, ceil(11.2)) = 12 of the 16 sectors must see support.
    val requiredSectors = max(10, ceil(sectors * 0.70).toInt())
    val maxAllowedGap = max(3, checked / 5)
    return supported >= requiredSamples &&
        supportedSectors >= requiredSectors &&
        maxUnsupportedRun <= maxAllowedGap
}

private fun arcHasMeshSupport(
    arc: SectionContour.Arc,
    axis: Int,
    meshSegments: List<PlanarSegment>,
    toleranceMm: Double
): Boolean {
    val radius = max(arc.r1, arc.r2)
    val supportTolerance = max(toleranceMm * 1.25, radius * 0.035).coerceIn(0.6, 2.5)
    val samples = arc.samplePoints(axis)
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
    // max(2, ceil(3.6)) = 4 of the 8 sectors must see support.
    val requiredSectors = max(2, ceil(sectors * 0.45).toInt())
    val maxAllowedGap = max(2, checked / 3)
    return supported >= requiredSamples &&
        sectorSupported.count { it } >= requiredSectors &&
        maxUnsupportedRun <= maxAllowedGap
}

private fun polylineHasMeshSupport(
    polyline: SectionContour.Polyline,
    axis: Int,
    meshSegments: List<PlanarSegment>,
    toleranceMm: Double
): Boolean {
    val contourSegments = polyline.points.zipWithNext()
        .map { (a, b) -> PlanarSegment(a.planar(axis), b.planar(axis)) }
        .filter { it.length() > 1e-6 }
    // A polyline with no non-degenerate segment is unsupported, so it is dropped when it requires
    // mesh support.
    if (contourSegments.isEmpty()) return false

    val length = contourSegments.sumOf { it.length() }
    val supportTolerance = max(toleranceMm * 1.25, length * 0.0015).coerceIn(0.45, 2.5)
    var supported = 0
    var checked = 0
    var unsupportedRun = 0
    var maxUnsupportedRun = 0
    for (segment in contourSegments) {
        // The unsupported run is not reset between segments, so a gap can extend across a vertex.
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

private fun lineHasMeshSupport(
    line: SectionContour.Line,
    axis: Int,
    meshSegments: List<PlanarSegment>,
    toleranceMm: Double
): Boolean {
    val segment = PlanarSegment(line.a.planar(axis), line.b.planar(axis))
    val length = segment.length()
    // A degenerate line is unsupported.
    if (length <= 1e-6) return false
    val supportTolerance = max(toleranceMm * 1.25, length * 0.004).coerceIn(0.45, 2.5)
    // A 100 mm line gives 14 samples, held within 9..49.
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
    // max(5, ceil(4.96)) = 5 of the 8 sectors must see support.
    val requiredSectors = max(5, ceil(sectors * 0.62).toInt())
    val maxAllowedGap = max(2, samples / 4)
    return supported >= requiredSamples &&
        sectorSupported.count { it } >= requiredSectors &&
        maxUnsupportedRun <= maxAllowedGap
}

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
    // Depth-first walk over segments that share a quantized endpoint. Each component is kept or
    // dropped as a whole.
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
    // A component with no degree-1 point is a closed loop and is kept whatever its size.
    val open = degree.values.any { it == 1 }
    // Both the summed 3D length and the planar bounding-box diagonal must be within the limit.
    if (!open || total > maxFragmentMm) return false
    val du = maxU - minU
    val dv = maxV - minV
    return sqrt(du * du + dv * dv) <= maxFragmentMm
}

private fun isNearlyAxisAligned(a: PlanarPoint, b: PlanarPoint): Boolean {
    val du = abs(a.u - b.u)
    val dv = abs(a.v - b.v)
    val longest = max(du, dv)
    if (longest <= 1e-9) return true
    // An offset ratio of 0.08 allows about 4.6 degrees off the u or v axis. Zero-length segments
    // count as aligned.
    return min(du, dv) / longest <= 0.08
}

/**
 * Drops the coordinate named by `axis`. Any value other than 0 or 1 is treated as the z axis.
 */
private fun Vec3.planar(axis: Int): PlanarPoint =
    when (axis) {
        0 -> PlanarPoint(y, z)
        1 -> PlanarPoint(x, z)
        else -> PlanarPoint(x, y)
    }

private fun displayPointKey(point: PlanarPoint, tolerance: Double): PointKey =
    PointKey((point.u / tolerance).roundToLong(), (point.v / tolerance).roundToLong())

private fun displayEdgeKey(a: PlanarPoint, b: PlanarPoint, tolerance: Double): EdgeKey {
    val ak = displayPointKey(a, tolerance)
    val bk = displayPointKey(b, tolerance)
    // Endpoints are ordered so a segment and its reverse share one key.
    return if (compareDisplayKeys(ak, bk) <= 0) EdgeKey(ak, bk) else EdgeKey(bk, ak)
}

private fun compareDisplayKeys(a: PointKey, b: PointKey): Int {
    val u = a.u.compareTo(b.u)
    return if (u != 0) u else a.v.compareTo(b.v)
}
