package com.bralevio.step

import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.roundToLong

class IgesModelImporter : ModelImporter {

    private fun addTriangle(
        skippedTriangleCount: Ref.IntRef,
        bounds: BoundsAccumulator,
        trianglePositions: FloatAccumulator,
        triangleIndices: IntAccumulator,
        triangleNormals: FloatAccumulator,
        a: Vec3,
        b: Vec3,
        c: Vec3,
        preferredNormal: Vec3? = null,
    ) {
        // Triangles with a non-finite corner are dropped silently. Only triangles dropped because
        // the budget is full are counted.
        if (!finitePoint(a) || !finitePoint(b) || !finitePoint(c)) return
        if (triangleBudgetFull(triangleIndices)) {
            skippedTriangleCount.element += 1
            return
        }
        val geometricNormal = (b - a).cross(c - a).normalized()
        // A preferred normal is used only if it is still non-zero after normalizing. Otherwise the
        // triangle's own geometric normal is used instead.
        val normal = preferredNormal?.normalized()?.takeIf { it.length() > 1e-9 } ?: geometricNormal
        // This only fails for a degenerate triangle with no usable preferred normal, and such a
        // triangle is dropped without being counted as skipped.
        if (normal.length() <= 1e-9) return
        val geometric = (b - a).cross(c - a)
        // Swapping b and c reverses the winding, so the stored triangle's geometric normal always
        // points the same way as the chosen normal.
        val (p1, p2) = if (geometric.dot(normal) < 0.0) c to b else b to c
        bounds.add(a)
        bounds.add(p1)
        bounds.add(p2)
        // Positions hold 3 floats per vertex, so size / 3 is the vertex count. Each triangle gets
        // three vertices of its own with the same normal, so shading is flat and no vertices are
        // shared.
        val base = trianglePositions.size / 3
        addTriangleVertex(trianglePositions, triangleNormals, normal, a)
        addTriangleVertex(trianglePositions, triangleNormals, normal, p1)
        addTriangleVertex(trianglePositions, triangleNormals, normal, p2)
        triangleIndices.add(base)
        triangleIndices.add(base + 1)
        triangleIndices.add(base + 2)
    }

    private fun addUnsupported(unsupported: HashMap<String, Int>, type: Int) {
        val code = "IGES_ENTITY_$type"
        unsupported[code] = (unsupported[code] ?: 0) + 1
    }

    private fun rememberRevolutionSurfaceFailure(
        revolutionSurfaceFailureCounts: LinkedHashMap<String, Int>,
        reason: String,
    ) {
        revolutionSurfaceFailureCounts[reason] = (revolutionSurfaceFailureCounts[reason] ?: 0) + 1
    }

    private fun rememberTrimmedSurfaceFailure(
        trimmedSurfaceFailureCounts: LinkedHashMap<String, Int>,
        trimmedSurfaceFailureSamples: LinkedHashMap<String, MutableList<String>>,
        reason: String,
        sample: String? = null,
    ) {
        trimmedSurfaceFailureCounts[reason] = (trimmedSurfaceFailureCounts[reason] ?: 0) + 1
        if (sample != null) {
            val samples = trimmedSurfaceFailureSamples.getOrPut(reason) { mutableListOf() }
            // At most 4 samples are kept per reason, while the count keeps growing.
            if (samples.size < 4) samples += sample
        }
    }

    private fun pointerKeys(entity: IgesParameterEntity, entry: IgesDirectoryEntry?): Set<Int> {
        return listOf(
            entity.directoryPointer,
            entry?.directorySequence,
            entry?.parameterPointer,
        ).filterNotNull().toSet()
    }

    private fun officialPointerKeys(entity: IgesParameterEntity, entry: IgesDirectoryEntry?): Set<Int> {
        return listOf(
            entity.directoryPointer,
            entry?.directorySequence,
        ).filterNotNull().toSet()
    }

    private fun aliasPointerKeys(entity: IgesParameterEntity, entry: IgesDirectoryEntry?): Set<Int> {
        // Aliases that equal a directory key are removed, so the putIfAbsent below never competes
        // with an overwrite of the same key.
        return listOfNotNull(entry?.parameterPointer).toSet() - officialPointerKeys(entity, entry)
    }

    private fun <T> rememberPointerValue(
        entity: IgesParameterEntity,
        entry: IgesDirectoryEntry?,
        store: MutableMap<Int, T>,
        value: T,
    ) {
        // Directory keys overwrite; parameter-pointer aliases only fill empty slots.
        officialPointerKeys(entity, entry).forEach { key -> store[key] = value }
        aliasPointerKeys(entity, entry).forEach { key -> store.putIfAbsent(key, value) }
    }

    private fun entityIdentityKeys(entity: IgesParameterEntity, entry: IgesDirectoryEntry?): Set<Int> {
        return listOf(
            entity.directoryPointer,
            entry?.directorySequence,
        ).filterNotNull().toSet()
    }

    private fun pointer(value: Double?): Int? {
        // Values are rounded, and only positive results count: 3.4 gives 3, while 0.2 or -5 give
        // null.
        return value?.roundToLong()?.toInt()?.takeIf { it > 0 }
    }

    private fun boolValue(value: Double?): Boolean {
        // Null and 0.0 are false. Both 1.0 and -1.0 are true.
        return value != null && abs(value) > 0.5
    }

    private fun entryFor(
        parsed: ParsedIges,
        directoryBySequence: Map<Int, IgesDirectoryEntry>,
        directoryByParameter: Map<Int, IgesDirectoryEntry>,
        entity: IgesParameterEntity,
    ): IgesDirectoryEntry? {
        entity.directoryPointer?.let { pointer ->
            directoryBySequence[pointer]?.let { return it }
            directoryByParameter[pointer]?.let { return it }
        }
        // This fallback scans every entry and runs only when neither map has the pointer.
        return parsed.directoryEntries.firstOrNull { it.parameterPointer == entity.directoryPointer }
    }

    private fun isParameterOnlyCurve(
        parameterOnlyCurvePointers: Set<Int>,
        entity: IgesParameterEntity,
        entry: IgesDirectoryEntry?,
    ): Boolean {
        // Only directory keys are checked here, so a parameter-pointer alias alone never marks an
        // entity as parameter-only.
        return entityIdentityKeys(entity, entry).any { it in parameterOnlyCurvePointers }
    }

    private fun matrixFor(entity: IgesParameterEntity): IgesTransform? {
        val values = entity.values
        // The 12 values are a 3x4 matrix stored row by row. Indices 3, 7 and 11 hold the
        // translation and the rest hold the 3x3 part.
        if (entity.type == 124 && values.size >= 12) {
            val matrix = doubleArrayOf(
                values[0].toDouble(), values[1].toDouble(), values[2].toDouble(),
                values[4].toDouble(), values[5].toDouble(), values[6].toDouble(),
                values[8].toDouble(), values[9].toDouble(), values[10].toDouble(),
            )
            val translation = Vec3(values[3].toDouble(), values[7].toDouble(), values[11].toDouble())
            return IgesTransform(matrix, translation)
        }
        return null
    }

    private fun transformFor(
        directoryBySequence: Map<Int, IgesDirectoryEntry>,
        directoryByParameter: Map<Int, IgesDirectoryEntry>,
        transforms: Map<Int, IgesTransform>,
        entry: IgesDirectoryEntry?,
    ): IgesTransform? {
        val pointer = entry?.transformPointer ?: return null
        val transformEntry = directoryBySequence[pointer] ?: directoryByParameter[pointer]
        // The lookup tries the raw pointer first, then the referenced entry's directory sequence,
        // then that entry's parameter pointer.
        return transforms[pointer] ?: transformEntry?.let { transforms[it.directorySequence] } ?: transformEntry?.let { transforms[it.parameterPointer] }
    }

    private fun transformForPoint(
        parsed: ParsedIges,
        directoryBySequence: Map<Int, IgesDirectoryEntry>,
        directoryByParameter: Map<Int, IgesDirectoryEntry>,
        transforms: Map<Int, IgesTransform>,
        entry: IgesDirectoryEntry?,
        x: Double,
        y: Double,
        z: Double,
    ): Vec3 {
        val raw = Vec3(x, y, z)
        val transformed = transformFor(directoryBySequence, directoryByParameter, transforms, entry)?.apply(raw) ?: raw
        // The transform is applied before the unit scale, so the translation is scaled from file
        // units to mm as well.
        return transformed * parsed.global.unitScaleToMm
    }

    private fun transformForDirection(
        directoryBySequence: Map<Int, IgesDirectoryEntry>,
        directoryByParameter: Map<Int, IgesDirectoryEntry>,
        transforms: Map<Int, IgesTransform>,
        entry: IgesDirectoryEntry?,
        x: Double,
        y: Double,
        z: Double,
    ): Vec3 {
        val raw = Vec3(x, y, z)
        // Directions get no unit scale. Normalizing removes any length the transform adds.
        return (transformFor(directoryBySequence, directoryByParameter, transforms, entry)?.applyDir(raw) ?: raw).normalized()
    }

    private fun rememberCurve(
        curveSamplesByPointer: HashMap<Int, List<Vec3>>,
        entity: IgesParameterEntity,
        entry: IgesDirectoryEntry?,
        points: List<Vec3>,
    ) {
        if (points.size < 2) return
        rememberPointerValue(entity, entry, curveSamplesByPointer, points)
    }

    private fun rememberParameterUv(
        parameterCurveSamplesByPointer: HashMap<Int, List<Pair<Double, Double>>>,
        parameterTrimCurveCount: Ref.IntRef,
        entity: IgesParameterEntity,
        entry: IgesDirectoryEntry?,
        uv: List<Pair<Double, Double>>,
    ) {
        if (uv.size < 2) return
        rememberPointerValue(entity, entry, parameterCurveSamplesByPointer, uv)
        // This counts only curves that were actually stored.
        parameterTrimCurveCount.element += 1
    }

    private fun rememberParameterCurve(
        parameterCurveSamplesByPointer: HashMap<Int, List<Pair<Double, Double>>>,
        parameterTrimCurveCount: Ref.IntRef,
        entity: IgesParameterEntity,
        entry: IgesDirectoryEntry?,
        points: List<Vec3>,
    ) {
        // The x and y values become the uv pair and z is dropped. Non-finite pairs are removed
        // before the two-point check.
        val uv = points
            .map { it.x to it.y }
            .filter { it.first.isFinite() && it.second.isFinite() }
        if (uv.size < 2) return
        rememberParameterUv(parameterCurveSamplesByPointer, parameterTrimCurveCount, entity, entry, uv)
    }

    private fun <T> remember(
        entity: IgesParameterEntity,
        entry: IgesDirectoryEntry?,
        store: MutableMap<Int, T>,
        value: T,
    ) {
        rememberPointerValue(entity, entry, store, value)
    }

    private fun addPolyline(
        snapEdges: ArrayList<SnapEdge>,
        skippedSnapEdgeCount: Ref.IntRef,
        bounds: BoundsAccumulator,
        displaySegmentCount: Ref.IntRef,
        skippedDisplaySegmentCount: Ref.IntRef,
        displayEdges: FloatAccumulator,
        points: List<Vec3>,
        exact: Boolean,
    ) {
        if (points.size < 2) return
        addSnapEdge(snapEdges, skippedSnapEdgeCount, SnapEdge.Poly(points, exact))
        // n points give n - 1 display segments, so 4 points give 3. The snap edge above is stored
        // once for the whole polyline.
        for (i in 0 until points.lastIndex) {
            addDisplaySegment(bounds, displaySegmentCount, skippedDisplaySegmentCount, displayEdges, points[i], points[i + 1])
        }
    }

}
