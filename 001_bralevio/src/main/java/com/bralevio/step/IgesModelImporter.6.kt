package com.bralevio.step

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class IgesModelImporter : ModelImporter {

    /**
     * The index is 1-based. Zero or out-of-range indices give null.
     */
    private fun vertexAt(vertexLists: HashMap<Int, IgesVertexList>, listPointer: Int, index: Int): Vec3? =
        vertexLists[listPointer]?.vertices?.getOrNull(index - 1)

    private fun edgeSegment(
        curveSamplesByPointer: HashMap<Int, List<Vec3>>,
        vertexLists: HashMap<Int, IgesVertexList>,
        edge: IgesBrepEdge,
    ): List<Vec3> {
        // A sampled curve with at least two points wins. Otherwise a straight chord between the
        // two vertices is used.
        curveSamplesByPointer[edge.curvePointer]
            ?.takeIf { it.size >= 2 }
            ?.let { return it }
        return listOf(
            vertexAt(vertexLists, edge.startVertexListPointer, edge.startIndex),
            vertexAt(vertexLists, edge.endVertexListPointer, edge.endIndex),
        ).takeIf { it.all { point -> point != null } }.orEmpty().map { requireNotNull(it) }
    }

    private fun appendSegment(target: MutableList<Vec3>, segmentIn: List<Vec3>) {
        if (segmentIn.isEmpty()) return
        val segment =
            if (target.isNotEmpty() && target.last().distanceTo(segmentIn.last()) < target.last().distanceTo(segmentIn.first())) {
                segmentIn.asReversed()
            } else {
                segmentIn
            }
        // A joint point shared by both pieces is kept once. Points within 1e-6 count as the same.
        if (target.isNotEmpty() && target.last().distanceTo(segment.first()) <= 1e-6) {
            target.removeAt(target.lastIndex)
        }
        target += segment
    }

    private fun uvDistance(a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
        val du = a.first - b.first
        val dv = a.second - b.second
        return sqrt(du * du + dv * dv)
    }

    private fun appendUvSegment(target: MutableList<Pair<Double, Double>>, segmentIn: List<Pair<Double, Double>>) {
        if (segmentIn.isEmpty()) return
        val segment =
            if (target.isNotEmpty() && uvDistance(target.last(), segmentIn.last()) < uvDistance(target.last(), segmentIn.first())) {
                segmentIn.asReversed()
            } else {
                segmentIn
            }
        // The UV tolerance is 1e-9, tighter than the 1e-6 used for 3D points.
        if (target.isNotEmpty() && uvDistance(target.last(), segment.first()) <= 1e-9) {
            target.removeAt(target.lastIndex)
        }
        target += segment
    }

    private fun resolveLoopPoints(
        edgeLists: HashMap<Int, IgesEdgeList>,
        curveSamplesByPointer: HashMap<Int, List<Vec3>>,
        vertexLists: HashMap<Int, IgesVertexList>,
        loop: IgesLoop,
    ): List<Vec3> {
        val out = mutableListOf<Vec3>()
        loop.uses.forEach { use ->
            val segment = when (use.type) {
                0 -> {
                    // Unresolved edge or vertex uses are skipped silently, which leaves a gap that
                    // appendSegment bridges.
                    val edge = edgeLists[use.pointer]?.edges?.getOrNull(use.index - 1) ?: return@forEach
                    edgeSegment(curveSamplesByPointer, vertexLists, edge)
                }

                1 -> {
                    val point = vertexAt(vertexLists, use.pointer, use.index) ?: return@forEach
                    listOf(point)
                }

                else -> return@forEach
            }
            // The orientation flag is applied first, but appendSegment may still flip the result
            // to follow proximity.
            appendSegment(out, if (use.agreesWithCurve) segment else segment.asReversed())
        }
        // Loops with three or more points are closed by repeating the first point unless they
        // already end on it.
        if (out.size >= 3 && out.first().distanceTo(out.last()) > 1e-6) out += out.first()
        return out
    }

    private fun surfaceForPointer(
        surfaceByPointer: HashMap<Int, IgesAnalyticSurface>,
        pointer: Int,
    ): IgesAnalyticSurface? =
        surfaceByPointer[pointer]

    private fun bsplineSurfaceForPointer(
        bsplineSurfaceByPointer: HashMap<Int, IgesBsplineSurface>,
        pointer: Int,
    ): IgesBsplineSurface? = bsplineSurfaceByPointer[pointer]

    private fun trimmedSurfaceFamily(
        surfaceByPointer: HashMap<Int, IgesAnalyticSurface>,
        bsplineSurfaceByPointer: HashMap<Int, IgesBsplineSurface>,
        pointer: Int?,
    ): String {
        if (pointer == null) return "UNKNOWN_BASE"
        return when (surfaceForPointer(surfaceByPointer, pointer)) {
            is IgesAnalyticSurface.Plane -> "PLANE"
            is IgesAnalyticSurface.Cylinder -> "CYLINDER"
            is IgesAnalyticSurface.Cone -> "CONE"
            is IgesAnalyticSurface.Revolution -> "REVOLUTION"
            is IgesAnalyticSurface.Ruled -> "RULED"
            // The B-spline map is consulted only when no analytic surface exists for the pointer.
            null -> if (bsplineSurfaceForPointer(bsplineSurfaceByPointer, pointer) != null) "BSPLINE" else "UNKNOWN_BASE"
        }
    }

    private fun rememberBsplineSurface(
        bsplineSurfaceByPointer: HashMap<Int, IgesBsplineSurface>,
        entity: IgesParameterEntity,
        entry: IgesDirectoryEntry,
        surface: IgesBsplineSurface,
    ) {
        rememberPointerValue(entity, entry, bsplineSurfaceByPointer, surface)
    }

    private fun parsePlaneSurface(
        parsed: ParsedIges,
        directoryBySequence: Map<Int, IgesDirectoryEntry>,
        directoryByParameter: Map<Int, IgesDirectoryEntry>,
        transforms: Map<Int, IgesTransform>,
        entity: IgesParameterEntity,
        entry: IgesDirectoryEntry,
    ): IgesAnalyticSurface.Plane? {
        if (entity.values.size < 4) return null
        val rawNormal = Vec3(entity.values[0], entity.values[1], entity.values[2])
        val rawLen2 = rawNormal.dot(rawNormal)
        // A zero or non-finite normal length would divide by zero or NaN in the origin formula
        // below.
        if (!rawLen2.isFinite() || rawLen2 <= 1e-18) return null
        // IGES stores the plane as Ax+By+Cz=D, so N*(D/|N|²) is the point on it closest to the
        // origin. For N=(0,0,2), D=6 this gives (0,0,3).
        val rawOrigin = rawNormal * (entity.values[3] / rawLen2)
        val origin = transformForPoint(parsed, directoryBySequence, directoryByParameter, transforms, entry, rawOrigin.x, rawOrigin.y, rawOrigin.z)
        val normal = transformForDirection(directoryBySequence, directoryByParameter, transforms, entry, rawNormal.x, rawNormal.y, rawNormal.z)
        // Checked again after the transform, because a transform can collapse a valid raw normal.
        if (normal.length() <= 1e-9) return null
        val frame = Frame.from(origin, normal, null)
        return IgesAnalyticSurface.Plane(origin, frame.zAxis, frame.xAxis)
    }

    // Rodrigues rotation of a point about an axis through origin (axis assumed unit length).
    private fun rotateAroundAxis(point: Vec3, origin: Vec3, axis: Vec3, angle: Double): Vec3 {
        val d = point - origin
        val c = cos(angle)
        val s = sin(angle)
        return origin + (d * c) + (axis.cross(d) * s) + (axis * (axis.dot(d) * (1.0 - c)))
    }

    private fun revolutionReference(
        axisPoint: Vec3,
        axis: Vec3,
        generator: List<Vec3>,
    ): Vec3 {
        generator.forEach { point ->
            val d = point - axisPoint
            val radial = d - (axis * d.dot(axis))
            // The reference direction is the off-axis part of the first generator point not on the
            // axis.
            if (radial.length() > 1e-9) return radial.normalized()
        }
        // This fallback applies when the whole generator lies on the axis.
        return Frame.from(axisPoint, axis, null).xAxis
    }

    private fun parseRevolutionSurface(
        curveSamplesByPointer: HashMap<Int, List<Vec3>>,
        revolutionSurfaceFailureCounts: LinkedHashMap<String, Int>,
        entity: IgesParameterEntity,
    ): IgesAnalyticSurface.Revolution? {
        // Each rejection is tallied by reason before returning null.
        val axisPointer = pointer(entity.values.getOrNull(0)) ?: run {
            rememberRevolutionSurfaceFailure(revolutionSurfaceFailureCounts, "MISSING_AXIS_POINTER")
            return null
        }
        val generatorPointer = pointer(entity.values.getOrNull(1)) ?: run {
            rememberRevolutionSurfaceFailure(revolutionSurfaceFailureCounts, "MISSING_GENERATOR_POINTER")
            return null
        }
        val axisLine = curveSamplesByPointer[axisPointer]?.takeIf { it.size >= 2 } ?: run {
            rememberRevolutionSurfaceFailure(revolutionSurfaceFailureCounts, "UNRESOLVED_AXIS_CURVE")
            return null
        }
        val generator = curveSamplesByPointer[generatorPointer]?.filter(::finitePoint)?.takeIf { it.size >= 2 } ?: run {
            rememberRevolutionSurfaceFailure(revolutionSurfaceFailureCounts, "UNRESOLVED_GENERATOR_CURVE")
            return null
        }
        val axisPoint = axisLine.first()
        // Only the first and last axis samples define the axis. Intermediate samples are ignored.
        val axis = (axisLine.last() - axisLine.first()).normalized()
        if (axis.length() <= 1e-9) {
            rememberRevolutionSurfaceFailure(revolutionSurfaceFailureCounts, "DEGENERATE_AXIS_CURVE")
            return null
        }
        val startAngle = entity.values.getOrNull(2) ?: 0.0
        var endAngle = entity.values.getOrNull(3) ?: (2.0 * PI)
        if (!startAngle.isFinite() || !endAngle.isFinite()) {
            rememberRevolutionSurfaceFailure(revolutionSurfaceFailureCounts, "INVALID_ANGLE_RANGE")
            return null
        }
        // The range is made increasing. For example, start 5.0 and end 1.0 becomes end 1+2π ≈
        // 7.283.
        while (endAngle < startAngle) endAngle += 2.0 * PI
        // Equal angles are read as a full revolution.
        if (abs(endAngle - startAngle) < 1e-9) endAngle = startAngle + 2.0 * PI
        val ref = revolutionReference(axisPoint, axis, generator)
        return IgesAnalyticSurface.Revolution(axisPoint, axis, ref, generator, startAngle, endAngle)
    }

    private fun parseRuledSurface(
        curveSamplesByPointer: HashMap<Int, List<Vec3>>,
        entity: IgesParameterEntity,
    ): IgesAnalyticSurface.Ruled? {
        val firstPointer = pointer(entity.values.getOrNull(0)) ?: return null
        val secondPointer = pointer(entity.values.getOrNull(1)) ?: return null
        val first = curveSamplesByPointer[firstPointer]?.filter(::finitePoint)?.takeIf { it.size >= 2 } ?: return null
        val second = curveSamplesByPointer[secondPointer]?.filter(::finitePoint)?.takeIf { it.size >= 2 } ?: return null
        return IgesAnalyticSurface.Ruled(first, second)
    }

    private fun parseTabulatedCylinderSurface(
        curveSamplesByPointer: HashMap<Int, List<Vec3>>,
        parsed: ParsedIges,
        directoryBySequence: Map<Int, IgesDirectoryEntry>,
        directoryByParameter: Map<Int, IgesDirectoryEntry>,
        transforms: Map<Int, IgesTransform>,
        entity: IgesParameterEntity,
        entry: IgesDirectoryEntry,
    ): IgesAnalyticSurface.Ruled? {
        val directrixPointer = pointer(entity.values.getOrNull(0)) ?: return null
        val directrix = curveSamplesByPointer[directrixPointer]?.filter(::finitePoint)?.takeIf { it.size >= 2 } ?: return null
        if (entity.values.size < 4) return null
        // Only the terminate point is transformed. Directrix samples are used as stored.
        val terminate = transformForPoint(parsed, directoryBySequence, directoryByParameter, transforms, entry, entity.values[1], entity.values[2], entity.values[3])
        val offset = terminate - directrix.first()
        if (offset.length() <= 1e-9) return null
        // The second rail is the directrix translated so that its start lands on the terminate
        // point.
        return IgesAnalyticSurface.Ruled(directrix, directrix.map { it + offset })
    }

    // Normalized arc-length position (0..1) of the generator point closest to the given point.
    private fun generatorParameter(generator: List<Vec3>, point: Vec3): Double {
        if (generator.size < 2) return 0.0
        val lengths = DoubleArray(generator.size)
        for (i in 1 until generator.size) lengths[i] = lengths[i - 1] + generator[i - 1].distanceTo(generator[i])
        // The floor avoids dividing by zero when all generator points coincide.
        val total = lengths.last().coerceAtLeast(1e-9)
        var best = 0.0
        var bestDistance = Double.MAX_VALUE
        for (i in 0 until generator.lastIndex) {
            val a = generator[i]
            val b = generator[i + 1]
            val ab = b - a
            val len2 = ab.dot(ab)
            // A zero-length segment projects to its start point.
            val local = if (len2 <= 1e-18) 0.0 else ((point - a).dot(ab) / len2).coerceIn(0.0, 1.0)
            val projected = a + (ab * local)
            val distance = projected.distanceTo(point)
            if (distance < bestDistance) {
                bestDistance = distance
                // For generator (0,0,0),(1,0,0),(1,3,0), the cumulative lengths are 0, 1, 4. Point
                // (1,1.5,0) falls halfway along the second segment, giving (1+3*0.5)/4 = 0.625.
                best = (lengths[i] + a.distanceTo(b) * local) / total
            }
        }
        return best.coerceIn(0.0, 1.0)
    }

}
