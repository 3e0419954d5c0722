/*
 * Imports an IGES text file as one triangle-and-edge mesh inside a StepModel. IgesParser sorts the
 * fixed-column lines into Global, Directory and Parameter sections and turns each parameter record
 * into a typed entity holding numeric values. buildIgesModel then walks those entities in ordered
 * passes: first it finds which pointers are used as parameter-space trim curves and which as base
 * surfaces, then it samples curves, points and B-rep lists into pointer-keyed maps, and finally it
 * resolves composites, surfaces, bounded and trimmed surfaces and B-rep faces from those maps.
 * Every pass writes into the same budget-capped accumulators for display edges, triangles,
 * normals, indices, snap edges and snap points. Each pass reads maps filled by the passes before
 * it, so their order must stay as it is, and every skip or fallback ends up as a counted importer
 * diagnostic.
 */
package com.bralevio.step

import java.io.IOException
import java.security.NoSuchAlgorithmException
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * Allowed distance from the loop plane, as a fraction of the loop's bounding-box diagonal. A 200
 * mm diagonal allows points to stray 0.02 mm from the plane, and the tolerance never drops below
 * 1e-5.
 */
private const val CLOSED_LOOP_PLANE_TOLERANCE_RATIO = 0.0001
/**
 * Largest allowed gap between the first and last point, as a fraction of the diagonal, for a loop
 * to count as closed. A 200 mm diagonal allows a 0.002 mm gap, and the floor is 1e-6.
 */
private const val CLOSED_LOOP_ENDPOINT_RATIO = 1e-5
/**
 * Absolute floor on the plane tolerance in triangulatePlanarModelSpaceRings, so very small rings
 * are not rejected because a diagonal-based tolerance has shrunk to almost nothing.
 */
private const val PLANAR_MODEL_SPACE_RING_MIN_DIMENSION = 1e-5

/**
 * Holds no mutable state of its own. Each load call builds fresh maps, counters and accumulators
 * inside buildIgesModel, so nothing carries over from one import to the next.
 */
object IgesModelImporter : ModelImporter {
    override val format: SourceFormat = SourceFormat.IGES

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    override fun load(source: StepSource, quality: TessQuality, cache: MeshCache?, onProgress: ((Int, Int) -> Unit)?, onSnapshot: ((StepModel) -> Unit)?): StepLoadResult {
        val started = System.nanoTime()
        report(onProgress, 0)
        val bytes = source.readBytes()
        report(onProgress, 8)
        // The fingerprint is taken over the raw bytes before decoding, so it does not depend on
        // the charset chosen on the next line.
        val fingerprint = StepModelCodec.fingerprint(bytes)
        report(onProgress, 10)
        // ISO-8859-1 decodes every byte to exactly one char. Column positions in the 80-column
        // records therefore stay correct even when a file holds non-ASCII bytes, which a
        // multi-byte charset could shift.
        val text = String(bytes, Charsets.ISO_8859_1)
        report(onProgress, 12)
        val diagnostics = mutableListOf<ImporterDiagnostic>()
        // Highest progress already forwarded while parsing. The callback below forwards only
        // increases, so the overall progress never moves backwards even if the parser repeats a
        // value.
        var parseProgress = 12
        val parsed = IgesParser.parse(text, diagnostics) { progress ->
            val mapped = 12 + (progress.coerceIn(0, 100) * 46 / 100)
            if (mapped > parseProgress) {
                parseProgress = mapped
                report(onProgress, parseProgress)
            }
        }
        report(onProgress, 58)
        report(onProgress, 72)
        val label = source.label ?: "IGES model"
        val model = buildIgesModel(parsed, label, fingerprint, diagnostics, quality)
        report(onProgress, IGES_IMPORT_PROGRESS_STEPS)
        onSnapshot?.invoke(model)
        // Elapsed wall time from the start of load to the finished model, in whole milliseconds.
        // It is passed twice to StepLoadStats, with 0L between the two values.
        val importMs = (System.nanoTime() - started) / 1_000_000
        // The entity count passed here is the number of directory entries, not the number of
        // parsed parameter entities, so the two can differ for malformed files.
        val stats = StepLoadStats(
            source.label,
            bytes.size.toLong(),
            importMs,
            0L,
            importMs,
            parsed.directoryEntries.size,
            model.triangleCount,
            model.instanceCount,
            model.uniqueMeshCount,
            model.faceCount,
            SourceFormat.IGES,
            fingerprint,
        )
        return StepLoadResult(model, model.diagnostics, stats, model.importerDiagnostics)
    }

    /**
     * Builds the model in ordered passes that share the local maps below. The passes are: find
     * references, sample each entity, resolve composites, parse surfaces and draw untrimmed ones,
     * fill bounded surfaces, fill trimmed surfaces, fill B-rep faces, add snap-point crosses, then
     * emit diagnostics. A surface used as the base of a trim or face is stored but never drawn as
     * a full sheet, so only its trimmed region appears. When nothing reached the bounds, it
     * returns an empty model with an error diagnostic.
     */
    private fun buildIgesModel(
        parsed: ParsedIges,
        label: String,
        fingerprint: String,
        diagnostics: MutableList<ImporterDiagnostic>,
        quality: TessQuality,
    ): StepModel {
        // Snap edges (lines, arcs and polylines) for measuring. addSnapEdge caps them at
        // IGES_MAX_SNAP_EDGES and counts the overflow in skippedSnapSegments.
        val snapSegments = ArrayList<SnapEdge>()
        val snapPoints = mutableListOf<Vec3>()
        // Display edge buffer holding six floats per segment (both ends). It is capped at
        // IGES_MAX_DISPLAY_EDGE_SEGMENTS through segmentCount.
        val displayEdges = FloatAccumulator()
        // Triangle vertex positions, three floats per vertex. Vertices are never shared, so every
        // triangle appends three new vertices and its indices are consecutive.
        val triangles = FloatAccumulator()
        // Per-vertex normals, kept parallel to the position buffer. All three vertices of a
        // triangle get the same flat normal.
        val normals = FloatAccumulator()
        // Triangle indices. size / 3 is the triangle count that triangleBudgetFull compares
        // against IGES_MAX_TRIANGLES.
        val indices = IntAccumulator()
        // Unsupported or unresolved entities counted per key IGES_ENTITY_<type>. At the end it
        // becomes both the warning diagnostics and the unsupported map of the model.
        val unsupported = HashMap<String, Int>()
        // Model-space polylines and parameter-space polylines (u, v pairs) live in separate maps, so a
        // pointer is never read in the wrong space.
        val curvesByPointer = HashMap<Int, List<Vec3>>()
        val parameterCurvesByPointer = HashMap<Int, List<Pair<Double, Double>>>()
        // Points (type 116) and directions (type 123) stored by pointer, so the plane, cylinder
        // and cone entities 190-194 can look up their location and axes later.
        val pointsByPointer = HashMap<Int, Vec3>()
        val directionsByPointer = HashMap<Int, Vec3>()
        // Analytic bases (plane, cylinder, cone, revolution, ruled) keyed by every pointer that
        // names them. B-spline bases are kept separately in the next map because they are
        // evaluated in a different way.
        val surfacesByPointer = HashMap<Int, IgesAnalyticSurface>()
        val bsplineSurfacesByPointer = HashMap<Int, IgesBsplineSurface>()
        val vertexListsByPointer = HashMap<Int, IgesVertexList>()
        val edgeListsByPointer = HashMap<Int, IgesEdgeList>()
        val loopsByPointer = HashMap<Int, IgesLoop>()
        val boundariesByPointer = HashMap<Int, IgesBoundary>()
        val curveOnSurfaceByPointer = HashMap<Int, IgesCurveOnSurface>()
        // Entities whose handling is deferred because they need curves or surfaces that may appear
        // later in the file. They are processed after the sampling pass.
        val compositeCurves = mutableListOf<Pair<IgesParameterEntity, IgesDirectoryEntry?>>()
        val surfaces = mutableListOf<Pair<IgesParameterEntity, IgesDirectoryEntry?>>()
        val brepFaces = mutableListOf<Pair<IgesParameterEntity, IgesDirectoryEntry?>>()
        val boundedSurfaces = mutableListOf<Pair<IgesParameterEntity, IgesDirectoryEntry?>>()
        val trimmedSurfaces = mutableListOf<Pair<IgesParameterEntity, IgesDirectoryEntry?>>()
        val bounds = BoundsAccumulator()
        // Counters that helpers must increment in place are IntRefs, because a plain local var
        // cannot be changed from inside a called method.
        val segmentCount = Ref.IntRef()
        val skippedDisplaySegments = Ref.IntRef()
        val skippedTriangles = Ref.IntRef()
        val skippedSnapSegments = Ref.IntRef()
        val skippedSnapPoints = Ref.IntRef()
        // Number of B-spline UV searches spent so far. approximateBsplineUv refuses work at
        // BSPLINE_UV_RECOVERY_BUDGET and counts refused requests in the next counter.
        val bsplineUvRecoveryCount = Ref.IntRef()
        val bsplineSurfaceUvProjectionsSkipped = Ref.IntRef()
        var copiousCurveCount = 0
        var compositeCurveCount = 0
        var bsplineCurveCount = 0
        var bsplineSurfaceCount = 0
        var bsplineSurfaceBaseCount = 0
        val trimmedBsplineSurfaceCount = Ref.IntRef()
        var planeSurfaceBaseCount = 0
        var revolutionSurfaceCount = 0
        var revolutionSurfaceBaseCount = 0
        val trimmedRevolutionSurfaceCount = Ref.IntRef()
        var tabulatedCylinderSurfaceCount = 0
        var tabulatedCylinderSurfaceBaseCount = 0
        var ruledSurfaceCount = 0
        var ruledSurfaceBaseCount = 0
        val trimmedRuledSurfaceCount = Ref.IntRef()
        var boundedPlaneFaceCount = 0
        var boundaryEntityCount = 0
        var curveOnSurfaceCount = 0
        val parameterTrimCurveCount = Ref.IntRef()
        var boundedSurfaceCount = 0
        var trimmedSurfaceCount = 0
        var boundedSurfaceFaceCount = 0
        var trimmedSurfaceFaceCount = 0
        var modelSpaceTrimFaceCount = 0
        var surfaceFillSkippedByBudget = 0
        var trimmedSurfaceBoundaryOnlyCount = 0
        var brepVertexListCount = 0
        var brepEdgeListCount = 0
        var brepLoopCount = 0
        var brepPlaneFaceCount = 0
        var brepCylindricalFaceCount = 0
        var brepConicalFaceCount = 0
        var brepRevolutionFaceCount = 0
        var brepRuledFaceCount = 0
        var brepBsplineFaceCount = 0
        var brepModelSpaceFaceCount = 0
        var brepFaceFillSkippedByBudget = 0
        var brepFaceBoundaryOnlyCount = 0
        var brepShellCount = 0
        var manifoldSolidCount = 0
        var colorDefinitionCount = 0
        var propertyEntityCount = 0
        var subfigureDefinitionCount = 0
        var subfigureInstanceCount = 0
        // Failure reasons are kept in insertion order, so their diagnostics appear in the order
        // the reasons were first met. Each trimmed-surface reason also keeps up to four debug
        // samples.
        val revolutionSurfaceFailureCounts = LinkedHashMap<String, Int>()
        val trimmedSurfaceFailureCounts = LinkedHashMap<String, Int>()
        val trimmedSurfaceFailureSamples = LinkedHashMap<String, MutableList<String>>()

        // Keyed by directory sequence number and passed on as directoryBySequence. When sequences
        // repeat, associateBy keeps the last entry.
        val sequenceByParameter = parsed.directoryEntries.associateBy { it.directorySequence }
        // Keyed by parameter pointer and used as the fallback directory lookup. Again, the last
        // duplicate wins.
        val parameterByPointer = parsed.directoryEntries.associateBy { it.parameterPointer }

        // Collect pointers referenced as model-space curves, parameter-space curves and base surfaces.
        val referencedSurfaceCurvePointers = mutableSetOf<Int>()
        val referencedParamSpacePointers = mutableSetOf<Int>()
        val baseSurfacePointers = mutableSetOf<Int>()

        // Pass 1 reads only pointer slots, so it can run before any geometry exists. Its sets
        // decide in pass 2 whether a curve is sampled as raw (u, v) or as transformed model-space
        // points, and whether a surface is drawn as an untrimmed sheet.
        for (entity in parsed.parameterEntities) {
            val v = entity.values
            when (entity.type) {
                118 -> { // Ruled surface: two rail curves
                    pointer(v.getOrNull(0))?.let { referencedSurfaceCurvePointers.add(it) }
                    pointer(v.getOrNull(1))?.let { referencedSurfaceCurvePointers.add(it) }
                }
                120 -> { // Surface of revolution: axis and generatrix
                    pointer(v.getOrNull(0))?.let { referencedSurfaceCurvePointers.add(it) }
                    pointer(v.getOrNull(1))?.let { referencedSurfaceCurvePointers.add(it) }
                }
                122 -> { // Tabulated cylinder: directrix
                    pointer(v.getOrNull(0))?.let { referencedSurfaceCurvePointers.add(it) }
                }
                // Layout is values[2] for the surface and values[3] for the entry count. Each
                // entry then holds a model curve, a sense flag, a parameter-curve count k and k
                // pointers, so it spans 3 + k values. With k = 2 the next entry starts 5 values
                // later.
                141 -> { // Boundary: surface, curve count, then model curve and parameter curves per entry
                    pointer(v.getOrNull(2))?.let { baseSurfacePointers.add(it) }
                    // The entry count is clamped to the number of values, so a corrupt huge count
                    // cannot make the loop run far past the data; slots beyond the end read as
                    // null through getOrNull. A missing or non-positive count gives 0.
                    val boundaryCount = (pointer(v.getOrNull(3)) ?: 0).coerceAtMost(v.size)
                    var index = 4
                    repeat(boundaryCount) {
                        pointer(v.getOrNull(index))?.let { referencedSurfaceCurvePointers.add(it) }
                        // A missing count reads as 0, and a negative or oversized count is clamped
                        // into 0..values.size.
                        val parameterCurveCount = (v.getOrNull(index + 2)?.roundToLong()?.toInt() ?: 0).coerceIn(0, v.size)
                        var parameterIndex = index + 3
                        repeat(parameterCurveCount) {
                            // Each value is read as one parameter curve pointer.
                            pointer(v.getOrNull(parameterIndex))?.let { referencedParamSpacePointers.add(it) }
                            parameterIndex += 1
                        }
                        index += 3 + parameterCurveCount
                    }
                }
                142 -> { // Curve on parameter surface
                    // Curve on surface: slot 1 names the base surface, slot 2 the parameter-space
                    // curve and slot 3 the model-space curve.
                    pointer(v.getOrNull(1))?.let { baseSurfacePointers.add(it) }
                    pointer(v.getOrNull(2))?.let { referencedParamSpacePointers.add(it) }
                    pointer(v.getOrNull(3))?.let { referencedSurfaceCurvePointers.add(it) }
                }
                143 -> { // Bounded surface: base surface
                    pointer(v.getOrNull(1))?.let { baseSurfacePointers.add(it) }
                }
                144 -> { // Trimmed surface: base surface
                    pointer(v.getOrNull(0))?.let { baseSurfacePointers.add(it) }
                }
                510 -> { // Face: surface
                    pointer(v.getOrNull(0))?.let { baseSurfacePointers.add(it) }
                }
                508 -> { // Loop: per edge use type, edge, index, sense, k, then k (isoparametric flag, parameter curve) pairs
                    val useCount = (pointer(v.firstOrNull()) ?: 0).coerceAtMost(v.size)
                    var index = 1
                    repeat(useCount) {
                        // The parameter curves of a use sit at index+6, index+8 and so on, because
                        // each one follows its isoparametric flag at index+5+2i. With k = 1, the
                        // next use begins 7 values later.
                        val parameterCurveCount = (v.getOrNull(index + 4)?.roundToLong()?.toInt() ?: 0).coerceIn(0, v.size)
                        for (pair in 0 until parameterCurveCount) {
                            pointer(v.getOrNull(index + 6 + pair * 2))?.let { referencedParamSpacePointers.add(it) }
                        }
                        index += 5 + parameterCurveCount * 2
                    }
                }
            }
        }

        // Propagate references through composite curves until no new child is added.
        var added = true
        // Each round rescans every entity, because a child marked late may itself be a composite
        // listed earlier in the file. With nesting depth d, the loop ends after about d + 1
        // rounds.
        while (added) {
            added = false
            for (entity in parsed.parameterEntities) {
                if (entity.type == 102) {
                    val entry = entryFor(parsed, sequenceByParameter, parameterByPointer, entity)
                    val keys = entityIdentityKeys(entity, entry)
                    if (keys.none { it in referencedParamSpacePointers }) continue
                    // Slot 0 is the child count. A missing or non-positive count makes the take
                    // below keep every remaining value, so all later positive slots are read as
                    // child pointers.
                    val count = entity.values.firstOrNull()?.roundToLong()?.toInt()?.takeIf { it > 0 } ?: 0
                    val children = entity.values.drop(1).take(if (count > 0) count else entity.values.size)
                        .mapNotNull { pointer(it) }
                    for (child in children) {
                        if (referencedParamSpacePointers.add(child)) added = true
                    }
                }
            }
        }

        // The same propagation for model-space references. It runs separately, so each set grows
        // only from its own roots.
        added = true
        while (added) {
            added = false
            for (entity in parsed.parameterEntities) {
                if (entity.type == 102) {
                    val entry = entryFor(parsed, sequenceByParameter, parameterByPointer, entity)
                    val keys = entityIdentityKeys(entity, entry)
                    if (keys.none { it in referencedSurfaceCurvePointers }) continue
                    val count = entity.values.firstOrNull()?.roundToLong()?.toInt()?.takeIf { it > 0 } ?: 0
                    val children = entity.values.drop(1).take(if (count > 0) count else entity.values.size)
                        .mapNotNull { pointer(it) }
                    for (child in children) {
                        if (referencedSurfaceCurvePointers.add(child)) added = true
                    }
                }
            }
        }

        // Only curves referenced solely as parameter curves are sampled as raw (u, v). A curve
        // referenced both ways stays in model space, so it can still be drawn.
        val parameterOnlyCurvePointers = referencedParamSpacePointers - referencedSurfaceCurvePointers

        // Transformation matrices (type 124) keyed by the directory pointer of their own parameter
        // record. Entities without that pointer, or with fewer than 12 values, are left out.
        val transformsByPointer = parsed.parameterEntities
            .mapNotNull { entity ->
                if (entity.type != 124) return@mapNotNull null
                val entry = entity.directoryPointer ?: return@mapNotNull null
                entry to matrixFor(entity)
            }
            .mapNotNull { (pointer, transform) -> transform?.let { pointer to it } }
            .toMap()

        // Pass 2 handles every entity once, in file order. Curves, points and B-rep lists are
        // sampled and stored. Surfaces, composites and faces are queued, because they need curves
        // that may appear later in the file.
        for (entity in parsed.parameterEntities) {
            val entry = entryFor(parsed, sequenceByParameter, parameterByPointer, entity)
            val v = entity.values
            when (entity.type) {
                // Circular arc: slot 0 is the shared z, then the center, start and end as x,y
                // pairs. A parameter-only arc keeps the raw x,y with z 0 and skips the transform
                // and the unit scaling.
                100 -> {
                    if (v.size >= 7) {
                        val isParameterOnly = isParameterOnlyCurve(parameterOnlyCurvePointers, entity, entry)
                        val z = v[0]
                        val center = if (isParameterOnly) Vec3(v[1], v[2], 0.0) else transformForPoint(parsed, sequenceByParameter, parameterByPointer, transformsByPointer, entry, v[1], v[2], z)
                        val start = if (isParameterOnly) Vec3(v[3], v[4], 0.0) else transformForPoint(parsed, sequenceByParameter, parameterByPointer, transformsByPointer, entry, v[3], v[4], z)
                        val end = if (isParameterOnly) Vec3(v[5], v[6], 0.0) else transformForPoint(parsed, sequenceByParameter, parameterByPointer, transformsByPointer, entry, v[5], v[6], z)
                        // The radius is measured after transforming and unit scaling, so it is
                        // already in millimetres.
                        val radius = center.distanceTo(start)
                        // An arc whose start coincides with its center is dropped without being
                        // counted as unsupported.
                        if (radius > 1e-9) {
                            val startAngle = atan2(start.y - center.y, start.x - center.x)
                            var endAngle = atan2(end.y - center.y, end.x - center.x)
                            // The end angle is pushed past the start, so the arc always runs
                            // counterclockwise. A start equal to the end becomes a full circle:
                            // start 0 and end 0 give a sweep of 2π.
                            while (endAngle <= startAngle) endAngle += 2.0 * PI
                            val sweep = endAngle - startAngle
                            val transform = if (isParameterOnly) null else transformFor(sequenceByParameter, parameterByPointer, transformsByPointer, entry)
                            // The local x and y axes come from the entity's transform. They fall
                            // back to world x and y when there is no transform or when the
                            // transformed axis collapses to zero length.
                            val xAxis = if (isParameterOnly) Vec3(1.0, 0.0, 0.0) else transform?.applyDir(Vec3(1.0, 0.0, 0.0))?.normalized()?.takeIf { it.length() > 1e-9 } ?: Vec3(1.0, 0.0, 0.0)
                            val yAxis = if (isParameterOnly) Vec3(0.0, 1.0, 0.0) else transform?.applyDir(Vec3(0.0, 1.0, 0.0))?.normalized()?.takeIf { it.length() > 1e-9 } ?: Vec3(0.0, 1.0, 0.0)
                            if (!isParameterOnly) {
                                addSnapEdge(
                                    snapSegments,
                                    skippedSnapSegments,
                                    SnapEdge.Arc(center, xAxis, yAxis, radius, radius, startAngle, sweep)
                                )
                            }
                            var previous = start
                            // At least 8 steps, otherwise one step per π/16 of sweep: a half
                            // circle gets 16 steps and a full circle 32.
                            val steps = max(8, (sweep / (PI / 16.0)).toInt())
                            val points = ArrayList<Vec3>(steps + 1)
                            points.add(start)
                            for (step in 1..steps) {
                                val angle = startAngle + sweep * step / steps
                                // Each point is rebuilt from the center, radius and angle in the
                                // chosen axes, rather than interpolated between the start and end
                                // points.
                                val point = center + (xAxis * (cos(angle) * radius)) + (yAxis * (sin(angle) * radius))
                                if (!isParameterOnly) {
                                    addDisplaySegment(bounds, segmentCount, skippedDisplaySegments, displayEdges, previous, point)
                                }
                                previous = point
                                points.add(point)
                            }
                            // Parameter-only arcs are stored as (u, v) polylines and never drawn.
                            // Model-space arcs are stored so that composites, surfaces and
                            // boundaries can reuse their samples.
                            if (isParameterOnly) {
                                rememberParameterCurve(parameterCurvesByPointer, parameterTrimCurveCount, entity, entry, points)
                            } else {
                                rememberCurve(curvesByPointer, entity, entry, points)
                            }
                        }
                    } else addUnsupported(unsupported, entity.type)
                }
                // Composites are deferred until all their children have been sampled. See the
                // resolution loop after this pass.
                102 -> compositeCurves.add(entity to entry)
                106 -> {
                    val isParameterOnly = isParameterOnlyCurve(parameterOnlyCurvePointers, entity, entry)
                    // The mapping lambda chooses raw x,y for parameter-only data, or the
                    // transformed and scaled point otherwise, so copiousDataPoints can read the
                    // data without knowing its space.
                    val points = copiousDataPoints(entity.values) { x, y, z ->
                        if (isParameterOnly) Vec3(x, y, 0.0) else transformForPoint(parsed, sequenceByParameter, parameterByPointer, transformsByPointer, entry, x, y, z)
                    }
                    // Fewer than two usable points leaves nothing to draw, so the entity is
                    // counted as unsupported.
                    if (points.size >= 2) {
                        if (isParameterOnly) {
                            rememberParameterCurve(parameterCurvesByPointer, parameterTrimCurveCount, entity, entry, points)
                        } else {
                            addPolyline(snapSegments, skippedSnapSegments,
                                bounds, segmentCount, skippedDisplaySegments, displayEdges, points, false)
                            rememberCurve(curvesByPointer, entity, entry, points)
                            copiousCurveCount++
                        }
                    } else addUnsupported(unsupported, entity.type)
                }
                // Surface-like entities are queued for the surface pass, which runs after all
                // curves, points and directions exist.
                108, 118, 120, 122, 128, 141, 142, 143, 144, 190, 192, 194 -> surfaces.add(entity to entry)
                // Line: the start is at slots 0-2 and the end at slots 3-5. A parameter-only line
                // keeps only the x,y of each end, as two (u, v) samples.
                110 -> {
                    if (v.size >= 6) {
                        if (isParameterOnlyCurve(parameterOnlyCurvePointers, entity, entry)) {
                            rememberParameterCurve(parameterCurvesByPointer, parameterTrimCurveCount, entity, entry, listOf(Vec3(v[0], v[1], 0.0), Vec3(v[3], v[4], 0.0)))
                        } else {
                            val start = transformForPoint(parsed, sequenceByParameter, parameterByPointer, transformsByPointer, entry, v[0], v[1], v[2])
                            val end = transformForPoint(parsed, sequenceByParameter, parameterByPointer, transformsByPointer, entry, v[3], v[4], v[5])
                            addSnapEdge(snapSegments, skippedSnapSegments, SnapEdge.Line(start, end))
                            addDisplaySegment(bounds, segmentCount, skippedDisplaySegments, displayEdges, start, end)
                            rememberCurve(curvesByPointer, entity, entry, listOf(start, end))
                        }
                    } else addUnsupported(unsupported, entity.type)
                }
                // Point: it is transformed and scaled, added as a snap vertex and to the bounds,
                // and stored so that types 190-194 can use it as a location.
                116 -> {
                    if (v.size >= 3) {
                        val point = transformForPoint(parsed, sequenceByParameter, parameterByPointer, transformsByPointer, entry, v[0], v[1], v[2])
                        addSnapVertex(snapPoints, skippedSnapPoints, point)
                        bounds.add(point)
                        remember(entity, entry, pointsByPointer, point)
                    } else addUnsupported(unsupported, entity.type)
                }
                // Subfigure, colour and property entities are only counted. They later produce
                // info diagnostics as non-geometric data.
                308 -> subfigureDefinitionCount++
                314 -> colorDefinitionCount++
                406 -> propertyEntityCount++
                408 -> subfigureInstanceCount++
                123 -> {
                    if (v.size >= 3) {
                        val direction = transformForDirection(sequenceByParameter, parameterByPointer, transformsByPointer, entry, v[0], v[1], v[2])
                        if (direction.length() > 1e-9) {
                            remember(entity, entry, directionsByPointer, direction)
                        } else {
                            addUnsupported(unsupported, entity.type)
                        }
                    } else addUnsupported(unsupported, entity.type)
                }
                // Transformation matrices were collected above.
                124 -> Unit
                // Vertex list: slot 0 is the count, followed by x,y,z triples. A triple cut off by
                // the end of the data is skipped; this can only happen at the end, so the stored
                // vertices keep the 1-based positions that vertexAt relies on.
                502 -> {
                    val count = (pointer(v.firstOrNull()) ?: 0).coerceAtMost(v.size)
                    val points = ArrayList<Vec3>(count)
                    var index = 1
                    repeat(count) {
                        if (index + 2 < v.size) {
                            val point = transformForPoint(parsed, sequenceByParameter, parameterByPointer, transformsByPointer, entry, v[index], v[index + 1], v[index + 2])
                            points.add(point)
                            addSnapVertex(snapPoints, skippedSnapPoints, point)
                            bounds.add(point)
                        }
                        index += 3
                    }
                    if (points.isNotEmpty()) {
                        remember(entity, entry, vertexListsByPointer, IgesVertexList(points))
                        brepVertexListCount++
                    } else addUnsupported(unsupported, entity.type)
                }
                // Edge list: five pointer slots per edge (curve, start vertex list, start index,
                // end vertex list, end index). An edge with any missing or non-positive slot is
                // left out.
                504 -> {
                    val count = (pointer(v.firstOrNull()) ?: 0).coerceAtMost(v.size)
                    val edges = ArrayList<IgesBrepEdge>(count)
                    var index = 1
                    repeat(count) {
                        val curve = pointer(v.getOrNull(index))
                        val startVertexList = pointer(v.getOrNull(index + 1))
                        val startVertexIndex = pointer(v.getOrNull(index + 2))
                        val endVertexList = pointer(v.getOrNull(index + 3))
                        val endVertexIndex = pointer(v.getOrNull(index + 4))
                        if (curve != null && startVertexList != null && startVertexIndex != null &&
                            endVertexList != null && endVertexIndex != null
                        ) {
                            edges.add(IgesBrepEdge(curve, startVertexList, startVertexIndex, endVertexList, endVertexIndex))
                        }
                        index += 5
                    }
                    if (edges.isNotEmpty()) {
                        remember(entity, entry, edgeListsByPointer, IgesEdgeList(edges))
                        brepEdgeListCount++
                    } else addUnsupported(unsupported, entity.type)
                }
                // Loop: read with the same layout as in the discovery pass. Each use keeps its
                // type, its edge-list or vertex-list pointer, its 1-based index, its sense flag
                // and its parameter-curve pointers.
                508 -> {
                    val count = (pointer(v.firstOrNull()) ?: 0).coerceAtMost(v.size)
                    val uses = ArrayList<IgesLoopUse>(count)
                    var index = 1
                    repeat(count) {
                        // A type of 0 fails pointer(), which accepts only positive values, so the
                        // fallback reads the value directly. resolveLoopPoints treats 0 as an edge
                        // use and 1 as a vertex use.
                        val type = pointer(v.getOrNull(index)) ?: v.getOrNull(index)?.roundToLong()?.toInt()
                        val target = pointer(v.getOrNull(index + 1))
                        val curveOnFace = pointer(v.getOrNull(index + 2))
                        val direction = boolValue(v.getOrNull(index + 3))
                        val parameterCurveCount = (v.getOrNull(index + 4)?.roundToLong()?.toInt() ?: 0).coerceIn(0, v.size)
                        val parameterCurvePointers = mutableListOf<Int>()
                        var parameterIndex = index + 5
                        repeat(parameterCurveCount) {
                            // Skips each isoparametric flag and keeps only the curve pointer that
                            // follows it.
                            pointer(v.getOrNull(parameterIndex + 1))?.let { parameterCurvePointers.add(it) }
                            parameterIndex += 2
                        }
                        // A use missing its type, target or index is dropped, but index still
                        // advances by its full width, so later uses stay aligned.
                        if (type != null && target != null && curveOnFace != null) {
                            uses.add(IgesLoopUse(type, target, curveOnFace, direction, parameterCurvePointers))
                        }
                        index += 5 + parameterCurveCount * 2
                    }
                    if (uses.isNotEmpty()) {
                        remember(entity, entry, loopsByPointer, IgesLoop(uses))
                        brepLoopCount++
                    } else addUnsupported(unsupported, entity.type)
                }
                126 -> {
                    val spline = parseBsplineCurve(v)
                    // Ten samples per control point, scaled by arcScale, then kept within 12..160.
                    // For example, 6 control points at arcScale 1 give 60 steps.
                    val segmentsGuess = (spline?.controls?.size ?: 2) * 10 * quality.arcScale
                    val isParameterOnly = isParameterOnlyCurve(parameterOnlyCurvePointers, entity, entry)
                    // A null spline (a layout that does not fit) yields no points, and the entity
                    // is then counted as unsupported.
                    val points = spline?.let { sampleBsplineCurve(it, max(12, segmentsGuess.toInt().coerceAtMost(160))) { x, y, z ->
                        if (isParameterOnly) Vec3(x, y, 0.0) else transformForPoint(parsed, sequenceByParameter, parameterByPointer, transformsByPointer, entry, x, y, z)
                    } }.orEmpty()
                    if (points.size >= 2) {
                        if (isParameterOnly) {
                            rememberParameterCurve(parameterCurvesByPointer, parameterTrimCurveCount, entity, entry, points)
                        } else {
                            addPolyline(snapSegments, skippedSnapSegments, bounds, segmentCount, skippedDisplaySegments, displayEdges, points, false)
                            rememberCurve(curvesByPointer, entity, entry, points)
                            bsplineCurveCount++
                        }
                    } else addUnsupported(unsupported, entity.type)
                }
                // B-rep faces are deferred until all loops, edges, vertex lists and surfaces are
                // known.
                510 -> brepFaces.add(entity to entry)
                // Shells and manifold solids are only counted. Every type 510 face is processed on
                // its own, whether or not a shell lists it.
                514 -> brepShellCount++
                186 -> manifoldSolidCount++
                else -> addUnsupported(unsupported, entity.type)
            }
        }

        // Resolves composites in rounds. Each round removes every composite whose children all
        // have samples, and the loop stops when a round makes no progress. A composite of
        // composites therefore resolves one round after its children, and whatever is left at the
        // end is unsupported.
        val pendingComposites = compositeCurves.toMutableList()
        do {
            var progressed = false
            val iterator = pendingComposites.iterator()
            while (iterator.hasNext()) {
                val (entity, entry) = iterator.next()
                // Same child layout as in the reference passes: a positive count in slot 0,
                // otherwise every later value is read as a pointer.
                val count = entity.values.firstOrNull()?.roundToLong()?.toInt()?.takeIf { it > 0 } ?: 0
                val children = entity.values.drop(1).take(if (count > 0) count else entity.values.size)
                    .mapNotNull { pointer(it) }
                // A composite without positive child pointers can never resolve, so it is removed
                // at once.
                if (children.isEmpty()) {
                    iterator.remove()
                    addUnsupported(unsupported, entity.type)
                    continue
                }
                // Parameter-only composites join the (u, v) samples of their children and are
                // stored as parameter curves. They are never drawn.
                if (isParameterOnlyCurve(parameterOnlyCurvePointers, entity, entry)) {
                    val combined = mutableListOf<Pair<Double, Double>>()
                    var ready = true
                    for (child in children) {
                        val part = parameterCurvesByPointer[child]
                        if (part == null || part.size < 2) {
                            ready = false
                            break
                        }
                        // Children are joined end to end. appendUvSegment reverses a child whose
                        // far end is nearer, and drops the shared joint point.
                        appendUvSegment(combined, part)
                    }
                    if (ready && combined.size >= 2) {
                        rememberParameterUv(parameterCurvesByPointer, parameterTrimCurveCount, entity, entry, combined)
                        compositeCurveCount++
                        iterator.remove()
                        progressed = true
                    }
                    // A parameter-only composite never falls through to the model-space branch,
                    // even while it is still unresolved.
                    continue
                }
                val combined = mutableListOf<Vec3>()
                var ready = true
                for (child in children) {
                    val part = curvesByPointer[child]
                    if (part == null || part.size < 2) {
                        ready = false
                        break
                    }
                    // Same joining rule in model space, with a 1e-6 joint tolerance.
                    appendSegment(combined, part)
                }
                // The resolved composite is drawn and stored under its own keys, so a parent
                // composite can resolve in the same or a later round.
                if (ready && combined.size >= 2) {
                    addPolyline(snapSegments, skippedSnapSegments, bounds, segmentCount, skippedDisplaySegments, displayEdges, combined, false)
                    rememberCurve(curvesByPointer, entity, entry, combined)
                    compositeCurveCount++
                    iterator.remove()
                    progressed = true
                }
            }
        } while (progressed && pendingComposites.isNotEmpty())
        for ((entity, _) in pendingComposites) addUnsupported(unsupported, entity.type)

        // Surfaces in file order. Types 190-194 read points and directions from pass 2, and types
        // 118, 120 and 122 read rail curves. Types 141 and 142 only build lookup records, and 143
        // and 144 are queued again so they run after every base surface is known.
        for ((entity, entry) in surfaces) {
            when (entity.type) {
                // Plane: always stored as a base. Slot 4 holds a boundary curve pointer, and when
                // that curve forms a closed planar loop the plane is filled from it directly.
                108 -> {
                    val plane = parsePlaneSurface(parsed, sequenceByParameter, parameterByPointer, transformsByPointer, entity, entry)
                    if (plane == null) {
                        addUnsupported(unsupported, entity.type)
                        continue
                    }
                    remember(entity, entry, surfacesByPointer, plane)
                    planeSurfaceBaseCount++
                    val boundaryPointer = entity.values.getOrNull(4)?.roundToLong()?.toInt()
                    // Read without pointer(), so a value of 0 means no boundary. Only a positive
                    // pointer that fails to fill is counted as unsupported below.
                    val boundary = boundaryPointer?.let { curvesByPointer[it] }
                    if (boundary != null && triangulateClosedLoop(indices, skippedTriangles, bounds, triangles, normals, boundary) > 0) {
                        boundedPlaneFaceCount++
                    } else if (boundaryPointer != null && boundaryPointer > 0) {
                        addUnsupported(unsupported, entity.type)
                    }
                }
                // Plane from a location point and a normal direction. The optional reference
                // direction fixes the in-plane x axis through Frame.from.
                190 -> {
                    val location = pointer(entity.values.getOrNull(0))?.let { pointsByPointer[it] }
                    val axis = pointer(entity.values.getOrNull(1))?.let { directionsByPointer[it] }
                    val reference = pointer(entity.values.getOrNull(2))?.let { directionsByPointer[it] }
                    if (location != null && axis != null) {
                        val frame = Frame.from(location, axis, reference)
                        remember(entity, entry, surfacesByPointer, IgesAnalyticSurface.Plane(location, frame.zAxis, frame.xAxis))
                    } else addUnsupported(unsupported, entity.type)
                }
                192 -> {
                    val center = pointer(entity.values.getOrNull(0))?.let { pointsByPointer[it] }
                    val axis = pointer(entity.values.getOrNull(1))?.let { directionsByPointer[it] }
                    // The radius is a bare length, so it is scaled to millimetres here. The center
                    // already came through transformForPoint. Zero, negative and non-finite radii
                    // are rejected.
                    val radius = entity.values.getOrNull(2)?.takeIf { it.isFinite() && it > 0.0 }?.times(parsed.global.unitScaleToMm)
                    val reference = pointer(entity.values.getOrNull(3))?.let { directionsByPointer[it] }
                    if (center != null && axis != null && radius != null) {
                        val frame = Frame.from(center, axis, reference)
                        remember(entity, entry, surfacesByPointer, IgesAnalyticSurface.Cylinder(center, frame.zAxis, radius, frame.xAxis))
                    } else addUnsupported(unsupported, entity.type)
                }
                194 -> {
                    val apex = pointer(entity.values.getOrNull(0))?.let { pointsByPointer[it] }
                    val axis = pointer(entity.values.getOrNull(1))?.let { directionsByPointer[it] }
                    // A zero radius is allowed here, but a semi-angle that is zero or within 1e-9
                    // of zero is rejected, because then the radius would not change along the
                    // axis.
                    val radius = entity.values.getOrNull(2)?.takeIf { it.isFinite() && it >= 0.0 }?.times(parsed.global.unitScaleToMm)
                    val semiAngle = entity.values.getOrNull(3)?.takeIf { it.isFinite() && abs(it) > 1e-9 }
                    val reference = pointer(entity.values.getOrNull(4))?.let { directionsByPointer[it] }
                    if (apex != null && axis != null && radius != null && semiAngle != null) {
                        val frame = Frame.from(apex, axis, reference)
                        remember(entity, entry, surfacesByPointer, IgesAnalyticSurface.Cone(apex, frame.zAxis, radius, semiAngle, frame.xAxis))
                    } else addUnsupported(unsupported, entity.type)
                }
                // A ruled surface is always stored. It is drawn as an untrimmed grid only when
                // nothing names it as a base and the triangle budget still has room.
                118 -> {
                    val ruled = parseRuledSurface(curvesByPointer, entity)
                    if (ruled == null) addUnsupported(unsupported, entity.type)
                    else {
                        remember(entity, entry, surfacesByPointer, ruled)
                        if (pointerKeys(entity, entry).none { it in baseSurfacePointers } &&
                            !triangleBudgetFull(indices)
                        ) {
                            val startCount = ruled.first.size
                            val endCount = ruled.second.size
                            // Four steps per rail segment times gridScale, kept within 2..48.
                            // Rails of 7 points at gridScale 1 give (7 - 1) * 4 = 24 steps.
                            val uSteps = max(2, min(48, ((max(startCount, endCount) - 1) * 4 * quality.gridScale).toInt().coerceAtLeast(2)))
                            // Steps across the rails: 4 * gridScale, kept within 2..12.
                            val vSteps = max(2, (4.0 * quality.gridScale).toInt().coerceAtMost(12))
                            // The grid is stored row by row in u with vSteps + 1 points per row,
                            // so sample (uStep, vStep) sits at uStep * (vSteps + 1) + vStep.
                            val grid = ArrayList<Vec3>((uSteps + 1) * (vSteps + 1))
                            for (uStep in 0..uSteps) {
                                val u = uStep.toDouble() / uSteps
                                for (vStep in 0..vSteps) grid.add(ruledPoint(ruled, u, vStep.toDouble() / vSteps))
                            }
                            // Edge lines along v inside each u row.
                            for (uStep in 0..uSteps) {
                                for (vStep in 0 until vSteps) {
                                    addDisplaySegment(bounds, segmentCount, skippedDisplaySegments, displayEdges,
                                        grid[uStep * (vSteps + 1) + vStep], grid[uStep * (vSteps + 1) + vStep + 1])
                                }
                            }
                            // Edge lines along u, joining neighbouring rows.
                            for (uStep in 0 until uSteps) {
                                for (vStep in 0..vSteps) {
                                    addDisplaySegment(bounds, segmentCount, skippedDisplaySegments, displayEdges,
                                        grid[uStep * (vSteps + 1) + vStep], grid[(uStep + 1) * (vSteps + 1) + vStep])
                                }
                            }
                            // Each cell becomes the two triangles a-b-c and a-c-d. The budget is
                            // checked before each row and each cell, so the loop stops as soon as
                            // the cap is met.
                            for (uStep in 0 until uSteps) {
                                if (triangleBudgetFull(indices)) break
                                for (vStep in 0 until vSteps) {
                                    if (triangleBudgetFull(indices)) break
                                    val a = grid[uStep * (vSteps + 1) + vStep]
                                    val b = grid[(uStep + 1) * (vSteps + 1) + vStep]
                                    val c = grid[(uStep + 1) * (vSteps + 1) + vStep + 1]
                                    val d = grid[uStep * (vSteps + 1) + vStep + 1]
                                    addTriangle(skippedTriangles, bounds, triangles, indices, normals, a, b, c)
                                    addTriangle(skippedTriangles, bounds, triangles, indices, normals, a, c, d)
                                }
                            }
                            ruledSurfaceCount++
                        } else {
                            // Counted as base-only either when the surface is used as a base or
                            // when the budget was already full.
                            ruledSurfaceBaseCount++
                        }
                    }
                }
                120 -> {
                    val revolution = parseRevolutionSurface(curvesByPointer, revolutionSurfaceFailureCounts, entity)
                    if (revolution == null) addUnsupported(unsupported, entity.type)
                    else {
                        remember(entity, entry, surfacesByPointer, revolution)
                        if (pointerKeys(entity, entry).none { it in baseSurfacePointers } &&
                            !triangleBudgetFull(indices)
                        ) {
                            val sweep = abs(revolution.endAngle - revolution.startAngle)
                            // One u step per π/12 of sweep times gridScale, kept within 8..48. A
                            // full turn at gridScale 1 gives 24 steps.
                            val uSteps = max(8, (sweep / (PI / 12.0) * quality.gridScale).toInt().coerceAtMost(48))
                            // Four v steps per generator segment times gridScale, at least 2 and
                            // at most 48.
                            val vSteps = max(2, ((revolution.generator.size - 1) * 4 * quality.gridScale).toInt().coerceAtMost(48))
                            val grid = ArrayList<Vec3>((uSteps + 1) * (vSteps + 1))
                            for (uStep in 0..uSteps) {
                                // Angles are spaced evenly from startAngle to endAngle, so a
                                // partial revolution is sampled only over its own range.
                                val angle = revolution.startAngle + (revolution.endAngle - revolution.startAngle) * uStep / uSteps
                                for (vStep in 0..vSteps) grid.add(revolutionPoint(revolution, angle, vStep.toDouble() / vSteps))
                            }
                            for (uStep in 0..uSteps) {
                                for (vStep in 0 until vSteps) {
                                    addDisplaySegment(bounds, segmentCount, skippedDisplaySegments, displayEdges,
                                        grid[uStep * (vSteps + 1) + vStep], grid[uStep * (vSteps + 1) + vStep + 1])
                                }
                            }
                            for (uStep in 0 until uSteps) {
                                for (vStep in 0..vSteps) {
                                    addDisplaySegment(bounds, segmentCount, skippedDisplaySegments, displayEdges,
                                        grid[uStep * (vSteps + 1) + vStep], grid[(uStep + 1) * (vSteps + 1) + vStep])
                                }
                            }
                            for (uStep in 0 until uSteps) {
                                if (triangleBudgetFull(indices)) break
                                for (vStep in 0 until vSteps) {
                                    if (triangleBudgetFull(indices)) break
                                    val a = grid[uStep * (vSteps + 1) + vStep]
                                    val b = grid[(uStep + 1) * (vSteps + 1) + vStep]
                                    val c = grid[(uStep + 1) * (vSteps + 1) + vStep + 1]
                                    val d = grid[uStep * (vSteps + 1) + vStep + 1]
                                    addTriangle(skippedTriangles, bounds, triangles, indices, normals, a, b, c)
                                    addTriangle(skippedTriangles, bounds, triangles, indices, normals, a, c, d)
                                }
                            }
                            revolutionSurfaceCount++
                        } else {
                            revolutionSurfaceBaseCount++
                        }
                    }
                }
                122 -> {
                    // A tabulated cylinder becomes a Ruled surface between its directrix and a
                    // translated copy, so it reuses renderUntrimmedRuledSurface for drawing.
                    val tabulated = parseTabulatedCylinderSurface(curvesByPointer, parsed, sequenceByParameter, parameterByPointer, transformsByPointer, entity, entry)
                    if (tabulated == null) {
                        addUnsupported(unsupported, entity.type)
                    } else {
                        remember(entity, entry, surfacesByPointer, tabulated)
                        if (pointerKeys(entity, entry).none { it in baseSurfacePointers } &&
                            !triangleBudgetFull(indices)
                        ) {
                            val rendered = renderUntrimmedRuledSurface(
                                indices,
                                quality,
                                bounds,
                                segmentCount,
                                skippedDisplaySegments,
                                displayEdges,
                                skippedTriangles,
                                triangles,
                                normals,
                                tabulated
                            )
                            // Rendering counts as done only if at least one triangle was added.
                            // Otherwise the entity is counted as unsupported, even if its grid
                            // edges were drawn.
                            if (rendered) {
                                tabulatedCylinderSurfaceCount++
                            } else {
                                addUnsupported(unsupported, entity.type)
                            }
                        } else {
                            tabulatedCylinderSurfaceBaseCount++
                        }
                    }
                }
                128 -> {
                    val surface = parseBsplineSurface(entity.values)
                    if (surface == null) {
                        addUnsupported(unsupported, entity.type)
                    } else {
                        // Control points are transformed and unit-scaled once, so later
                        // evaluations already give model-space millimetres. Trim fills read this
                        // placed copy.
                        val placedSurface = placeBsplineSurface(surface) { x, y, z ->
                            transformForPoint(parsed, sequenceByParameter, parameterByPointer, transformsByPointer, entry, x, y, z)
                        }
                        rememberBsplineSurface(
                            bsplineSurfacesByPointer,
                            entity,
                            entry,
                            placedSurface
                        )
                        if (pointerKeys(entity, entry).none { it in baseSurfacePointers } &&
                            !triangleBudgetFull(indices)
                        ) {
                            // Steps follow control count plus degree, times 4 and gridScale, kept
                            // within 3..48. For example, 4 controls of degree 3 give (4 + 3) * 4 =
                            // 28.
                            val uSteps = max(3, ((placedSurface.countU + placedSurface.degreeU) * 4 * quality.gridScale).toInt().coerceAtMost(48))
                            val vSteps = max(3, ((placedSurface.countV + placedSurface.degreeV) * 4 * quality.gridScale).toInt().coerceAtMost(48))
                            val surfaceGrid = sampleBsplineSurface(placedSurface, uSteps, vSteps, GridPoint)
                            // A null grid means some sample had a zero weighted basis sum. The
                            // whole surface is then counted as unsupported rather than drawn with
                            // holes.
                            if (surfaceGrid == null) {
                                addUnsupported(unsupported, entity.type)
                            } else {
                                for (uStep in 0..surfaceGrid.uSteps) {
                                    for (vStep in 0 until surfaceGrid.vSteps) {
                                        addDisplaySegment(
                                            bounds,
                                            segmentCount,
                                            skippedDisplaySegments,
                                            displayEdges,
                                            surfaceGrid.points[uStep * (surfaceGrid.vSteps + 1) + vStep],
                                            surfaceGrid.points[uStep * (surfaceGrid.vSteps + 1) + vStep + 1]
                                        )
                                    }
                                }
                                for (uStep in 0 until surfaceGrid.uSteps) {
                                    for (vStep in 0..surfaceGrid.vSteps) {
                                        addDisplaySegment(
                                            bounds,
                                            segmentCount,
                                            skippedDisplaySegments,
                                            displayEdges,
                                            surfaceGrid.points[uStep * (surfaceGrid.vSteps + 1) + vStep],
                                            surfaceGrid.points[(uStep + 1) * (surfaceGrid.vSteps + 1) + vStep]
                                        )
                                    }
                                }
                                for (uStep in 0 until surfaceGrid.uSteps) {
                                    if (triangleBudgetFull(indices)) break
                                    for (vStep in 0 until surfaceGrid.vSteps) {
                                        if (triangleBudgetFull(indices)) break
                                        val a = surfaceGrid.points[uStep * (surfaceGrid.vSteps + 1) + vStep]
                                        val b = surfaceGrid.points[(uStep + 1) * (surfaceGrid.vSteps + 1) + vStep]
                                        val c = surfaceGrid.points[(uStep + 1) * (surfaceGrid.vSteps + 1) + vStep + 1]
                                        val d = surfaceGrid.points[uStep * (surfaceGrid.vSteps + 1) + vStep + 1]
                                        addTriangle(skippedTriangles, bounds, triangles, indices, normals, a, b, c)
                                        addTriangle(skippedTriangles, bounds, triangles, indices, normals, a, c, d)
                                    }
                                }
                                bsplineSurfaceCount++
                            }
                        } else {
                            bsplineSurfaceBaseCount++
                        }
                    }
                }
                // Boundary: same layout as in pass 1. Each entry keeps its model curve, sense flag
                // and parameter curves, and is kept when it has at least one of the two curve
                // kinds.
                141 -> {
                    val surfacePointer = pointer(entity.values.getOrNull(2))
                    val boundaryCount = (pointer(entity.values.getOrNull(3)) ?: 0).coerceAtMost(entity.values.size)
                    val boundaryCurves = mutableListOf<IgesBoundaryCurve>()
                    var index = 4
                    repeat(boundaryCount) {
                        val curve = pointer(entity.values.getOrNull(index))
                        val sameSense = boolValue(entity.values.getOrNull(index + 1))
                        val parameterCurveCount = (entity.values.getOrNull(index + 2)?.roundToLong()?.toInt() ?: 0).coerceIn(0, entity.values.size)
                        val parameterCurvePointers = mutableListOf<Int>()
                        var parameterIndex = index + 3
                        repeat(parameterCurveCount) {
                            pointer(entity.values.getOrNull(parameterIndex))?.let { parameterCurvePointers.add(it) }
                            parameterIndex += 1
                        }
                        if (curve != null || parameterCurvePointers.isNotEmpty()) {
                            boundaryCurves.add(IgesBoundaryCurve(curve, sameSense, parameterCurvePointers))
                        }
                        index += 3 + parameterCurveCount
                    }
                    // Needs both a base pointer and at least one usable entry. The base does not
                    // have to be resolvable yet, because it is looked up only when a trim uses
                    // this boundary.
                    if (surfacePointer != null && boundaryCurves.isNotEmpty()) {
                        remember(entity, entry, boundariesByPointer, IgesBoundary(surfacePointer, boundaryCurves))
                        boundaryEntityCount++
                    } else addUnsupported(unsupported, entity.type)
                }
                142 -> {
                    val surfacePointer = pointer(entity.values.getOrNull(1))
                    val parameterCurvePointer = pointer(entity.values.getOrNull(2))
                    val curvePointer = pointer(entity.values.getOrNull(3))
                    val representation = entity.values.getOrNull(4)?.roundToLong()?.toInt() ?: 0
                    // Kept when it names a surface and at least one curve. Lookups later try the
                    // model curve and the parameter curve in a fixed order.
                    if (surfacePointer != null && (curvePointer != null || parameterCurvePointer != null)) {
                        remember(entity, entry, curveOnSurfaceByPointer, IgesCurveOnSurface(surfacePointer, parameterCurvePointer, curvePointer, representation))
                        curveOnSurfaceCount++
                    } else addUnsupported(unsupported, entity.type)
                }
                143 -> boundedSurfaces.add(entity to entry)
                144 -> trimmedSurfaces.add(entity to entry)
                else -> addUnsupported(unsupported, entity.type)
            }
        }

        // Bounded surfaces (type 143): slot 1 is the base, slot 2 the boundary count, then the
        // boundary pointers. Each boundary is resolved twice: to model-space points, and
        // separately to (u, v) points on the same base.
        for ((entity, _) in boundedSurfaces) {
            val basePointer = pointer(entity.values.getOrNull(1))
            val boundaryCount = pointer(entity.values.getOrNull(2)) ?: 0
            // No clamp is needed here, because take simply stops at the end of the values.
            val boundaries = entity.values.drop(3).take(boundaryCount).mapNotNull { pointer(it) }
            if (basePointer == null || boundaries.isEmpty()) {
                addUnsupported(unsupported, entity.type)
                continue
            }
            val surface = IgesBoundedSurface(basePointer, boundaries)
            // Rings with fewer than four points cannot form a closed loop that repeats its first
            // point, so they are dropped.
            val model2D = surface.boundaryPointers.mapNotNull { p ->
                curveOrBoundaryPoints(curvesByPointer, boundariesByPointer, curveOnSurfaceByPointer, parameterCurvesByPointer, surfacesByPointer, parsed, bsplineSurfacesByPointer, p)
                    .takeIf { it.size >= 4 }
            }
            val uvBoundaries = surface.boundaryPointers.mapNotNull { p ->
                curveOrBoundaryParameterPoints(parameterCurvesByPointer, boundariesByPointer, curveOnSurfaceByPointer, p, surface.surfacePointer)
                    .takeIf { it.size >= 4 }
            }
            // Boundaries are drawn as edges whether or not the fill below succeeds.
            for (points2D in model2D) {
                addPolyline(snapSegments, skippedSnapSegments, bounds, segmentCount, skippedDisplaySegments, displayEdges, points2D, false)
            }
            // The budget state is captured before the fill, so a fill that stopped because the
            // budget ran out is counted as a budget skip, not as an unfillable boundary.
            val budgetFull = triangleBudgetFull(indices)
            val parameterFilled = fillSurfaceRings(
                trimmedRevolutionSurfaceCount,
                trimmedRuledSurfaceCount,
                trimmedBsplineSurfaceCount,
                indices,
                surfacesByPointer,
                skippedTriangles,
                bounds,
                triangles,
                normals,
                parsed,
                quality,
                bsplineSurfacesByPointer,
                surface.surfacePointer,
                model2D,
                uvBoundaries
            )
            // The planar model-space fill is tried only when the base-surface fill added nothing.
            val modelSpaceFilled = if (parameterFilled > 0) 0 else triangulatePlanarModelSpaceRings(indices, skippedTriangles, bounds, triangles, normals, model2D)
            when {
                parameterFilled > 0 -> {
                    boundedSurfaceCount++
                    boundedSurfaceFaceCount++
                }
                modelSpaceFilled > 0 -> {
                    boundedSurfaceCount++
                    boundedSurfaceFaceCount++
                    modelSpaceTrimFaceCount++
                }
                // Only when the budget was free both before and after the fill is the failure
                // blamed on the geometry and counted as boundary-only.
                !budgetFull && !triangleBudgetFull(indices) -> {
                    trimmedSurfaceBoundaryOnlyCount++
                    addUnsupported(unsupported, entity.type)
                }
                else -> surfaceFillSkippedByBudget++
            }
        }

        // Trimmed surface layout is values[0] for the base, values[1] for the outer flag and
        // values[2] for the inner count. The outer slot at 3 is always present and is read only
        // when the flag is set, then the inner pointers follow. With 2 inners, the outer is at 3
        // and the inners at 4 and 5.
        for ((entity, _) in trimmedSurfaces) {
            val basePointer = pointer(entity.values.getOrNull(0))
            val hasOuter = boolValue(entity.values.getOrNull(1))
            val innerCount = (entity.values.getOrNull(2)?.roundToLong()?.toInt() ?: 0).coerceAtLeast(0)
            var index = 3
            val outerBoundaryPointer = pointer(entity.values.getOrNull(index++)).takeIf { hasOuter }
            val innerBoundaryPointers = entity.values.drop(index).take(innerCount).mapNotNull { pointer(it) }
            // Debug text for failure samples, for example "surface=12,
            // boundary=14/direct(model=33,param=0), inner=-" when there are no inner boundaries.
            val voidInners = innerBoundaryPointers.joinToString("/")
            val debugDetail = "surface=${basePointer ?: "?"}, ${boundaryDebug(curveOnSurfaceByPointer, curvesByPointer, parameterCurvesByPointer, outerBoundaryPointer)}, inner=${voidInners.ifBlank { "-" }}"
            // Every early exit below records one named reason, so each trimmed surface that fails
            // adds to exactly one failure counter.
            if (basePointer == null) {
                rememberTrimmedSurfaceFailure(trimmedSurfaceFailureCounts, trimmedSurfaceFailureSamples, "MISSING_SURFACE_POINTER", debugDetail)
                addUnsupported(unsupported, entity.type)
                continue
            }
            if (outerBoundaryPointer == null && innerBoundaryPointers.isEmpty()) {
                rememberTrimmedSurfaceFailure(
                    trimmedSurfaceFailureCounts,
                    trimmedSurfaceFailureSamples,
                    "MISSING_BOUNDARY_POINTER_${trimmedSurfaceFamily(surfacesByPointer, bsplineSurfacesByPointer, basePointer)}",
                    debugDetail
                )
                addUnsupported(unsupported, entity.type)
                continue
            }
            val surface = IgesTrimmedSurface(basePointer, outerBoundaryPointer, innerBoundaryPointers)
            // Model-space rings in order: the outer boundary first, then the inners. A ring with
            // fewer than four points is dropped.
            val model2D = buildList {
                surface.outerBoundaryPointer?.let { outerPointer ->
                    curveOrBoundaryPoints(curvesByPointer, boundariesByPointer, curveOnSurfaceByPointer, parameterCurvesByPointer, surfacesByPointer, parsed, bsplineSurfacesByPointer, outerPointer)
                        .takeIf { it.size >= 4 }
                        ?.let { add(it) }
                }
                for (innerPointer in surface.innerBoundaryPointers) {
                    curveOrBoundaryPoints(curvesByPointer, boundariesByPointer, curveOnSurfaceByPointer, parameterCurvesByPointer, surfacesByPointer, parsed, bsplineSurfacesByPointer, innerPointer)
                        .takeIf { it.size >= 4 }
                        ?.let { add(it) }
                }
            }
            // The same boundaries resolved as (u, v) on this base. fillSurfaceRings uses them only
            // when no model-space ring is usable.
            val uvBoundaries = buildList {
                surface.outerBoundaryPointer?.let { outerPointer ->
                    curveOrBoundaryParameterPoints(parameterCurvesByPointer, boundariesByPointer, curveOnSurfaceByPointer, outerPointer, surface.surfacePointer)
                        .takeIf { it.size >= 4 }
                        ?.let { add(it) }
                }
                for (innerPointer in surface.innerBoundaryPointers) {
                    curveOrBoundaryParameterPoints(parameterCurvesByPointer, boundariesByPointer, curveOnSurfaceByPointer, innerPointer, surface.surfacePointer)
                        .takeIf { it.size >= 4 }
                        ?.let { add(it) }
                }
            }
            for (points2D in model2D) {
                addPolyline(snapSegments, skippedSnapSegments, bounds, segmentCount, skippedDisplaySegments, displayEdges, points2D, false)
            }
            // Logged here, and the fill below still runs. The UNFILLED record further down is
            // suppressed in this case, so the surface adds only one failure reason.
            if (model2D.isEmpty() && uvBoundaries.isEmpty()) {
                rememberTrimmedSurfaceFailure(
                    trimmedSurfaceFailureCounts,
                    trimmedSurfaceFailureSamples,
                    "UNRESOLVED_BOUNDARY_GEOMETRY_${trimmedSurfaceFamily(surfacesByPointer, bsplineSurfacesByPointer, surface.surfacePointer)}",
                    debugDetail
                )
            }
            val budgetFull = triangleBudgetFull(indices)
            val parameterFilled = fillSurfaceRings(
                trimmedRevolutionSurfaceCount,
                trimmedRuledSurfaceCount,
                trimmedBsplineSurfaceCount,
                indices,
                surfacesByPointer,
                skippedTriangles,
                bounds,
                triangles,
                normals,
                parsed,
                quality,
                bsplineSurfacesByPointer,
                surface.surfacePointer,
                model2D,
                uvBoundaries
            )
            // Planar fallback in model space, tried only when the base-surface fill produced
            // nothing.
            val modelSpaceFilled = if (parameterFilled > 0) 0 else triangulatePlanarModelSpaceRings(indices, skippedTriangles, bounds, triangles, normals, model2D)
            when {
                parameterFilled > 0 -> {
                    trimmedSurfaceCount++
                    trimmedSurfaceFaceCount++
                }
                modelSpaceFilled > 0 -> {
                    trimmedSurfaceCount++
                    trimmedSurfaceFaceCount++
                    modelSpaceTrimFaceCount++
                }
                // Both budget checks must pass, so a surface cut off by the triangle cap goes to
                // surfaceFillSkippedByBudget instead.
                !budgetFull && !triangleBudgetFull(indices) -> {
                    if (model2D.isNotEmpty() || uvBoundaries.isNotEmpty()) {
                        rememberTrimmedSurfaceFailure(
                            trimmedSurfaceFailureCounts,
                            trimmedSurfaceFailureSamples,
                            "UNFILLED_BOUNDARY_GEOMETRY_${trimmedSurfaceFamily(surfacesByPointer, bsplineSurfacesByPointer, surface.surfacePointer)}",
                            debugDetail
                        )
                    }
                    trimmedSurfaceBoundaryOnlyCount++
                    addUnsupported(unsupported, entity.type)
                }
                else -> surfaceFillSkippedByBudget++
            }
        }

        // B-rep faces (type 510): slot 0 is the surface, slot 1 the loop count, slot 2 the
        // outer-first flag, then the loop pointers. Each loop resolves to a closed model-space
        // ring through edge lists and vertex lists.
        for ((entity, _) in brepFaces) {
            val basePointer = pointer(entity.values.getOrNull(0))
            val loopCount = pointer(entity.values.getOrNull(1)) ?: 0
            val outerLoopFirst = boolValue(entity.values.getOrNull(2))
            val loops = entity.values.drop(3).take(loopCount).mapNotNull { pointer(it) }
            val face = if (basePointer == null || loops.isEmpty()) {
                null
            } else {
                IgesFace(basePointer, loops, outerLoopFirst)
            }
            if (face == null) {
                addUnsupported(unsupported, entity.type)
                continue
            }
            // Loops that are missing or shorter than four points are dropped. A face with no
            // usable ring is unsupported.
            val faceRings = face.loopPointers.mapNotNull { loopPointer ->
                loopsByPointer[loopPointer]
                    ?.let { resolveLoopPoints(edgeListsByPointer, curvesByPointer, vertexListsByPointer, it) }
                    ?.takeIf { it.size >= 4 }
            }
            if (faceRings.isEmpty()) {
                addUnsupported(unsupported, entity.type)
                continue
            }
            // Face boundaries are drawn as edges even if the surface fill later fails.
            for (ring in faceRings) {
                addPolyline(snapSegments, skippedSnapSegments, bounds, segmentCount, skippedDisplaySegments, displayEdges, ring, false)
            }
            val surface = surfaceForPointer(surfacesByPointer, face.surfacePointer)
            // Without an outer-first flag, the ring with the most cleaned points is taken as the outer loop.
            val orderedRings = if (face.outerLoopFirst || faceRings.size == 1) faceRings else {
                val outer = faceRings.maxByOrNull { cleanedClosedRing(it).size } ?: faceRings.first()
                listOf(outer) + faceRings.filter { it !== outer }
            }
            val budgetFull = triangleBudgetFull(indices)
            // Analytic bases map ring points to their own parameters. A B-spline base first
            // recovers (u, v) for each point by search, and any other case falls back to a planar
            // fill of the rings.
            val triangleCount = when (surface) {
                is IgesAnalyticSurface.Plane -> triangulatePlaneRings(indices, skippedTriangles, bounds, triangles, normals, surface, orderedRings)
                is IgesAnalyticSurface.Cylinder -> triangulateCylinderRings(quality, indices, skippedTriangles, bounds, triangles, normals, surface, orderedRings)
                is IgesAnalyticSurface.Cone -> triangulateConeRings(quality, indices, skippedTriangles, bounds, triangles, normals, surface, orderedRings)
                is IgesAnalyticSurface.Revolution -> triangulateRevolutionRings(quality, indices, skippedTriangles, bounds, triangles, normals, surface, orderedRings)
                is IgesAnalyticSurface.Ruled -> triangulateRuledRings(indices, skippedTriangles, bounds, triangles, normals, surface, orderedRings)
                null -> {
                    // B-spline bases have no inverse mapping, so model-space points are matched to
                    // (u, v) by a budgeted distance search.
                    val bsplineBase = bsplineSurfaceForPointer(bsplineSurfacesByPointer, face.surfacePointer)
                    val bsplineFilled = bsplineBase?.let {
                        triangulateBsplineModelRings(
                            bsplineUvRecoveryCount,
                            bsplineSurfaceUvProjectionsSkipped,
                            indices,
                            skippedTriangles,
                            bounds,
                            triangles,
                            normals,
                            it,
                            orderedRings
                        )
                    } ?: 0
                    if (bsplineFilled > 0) {
                        brepBsplineFaceCount++
                        bsplineFilled
                    } else {
                        // Used when the base is unknown or the B-spline fill added nothing. It
                        // succeeds only when all rings lie in one plane.
                        val modelSpaceFilled = triangulatePlanarModelSpaceRings(indices, skippedTriangles, bounds, triangles, normals, orderedRings)
                        if (modelSpaceFilled > 0) brepModelSpaceFaceCount++
                        modelSpaceFilled
                    }
                }
            }
            // B-spline and model-space fills were already counted in the null branch, so only the
            // analytic kinds are counted here.
            if (triangleCount > 0) {
                when (surface) {
                    is IgesAnalyticSurface.Plane -> brepPlaneFaceCount++
                    is IgesAnalyticSurface.Cylinder -> brepCylindricalFaceCount++
                    is IgesAnalyticSurface.Cone -> brepConicalFaceCount++
                    is IgesAnalyticSurface.Revolution -> brepRevolutionFaceCount++
                    is IgesAnalyticSurface.Ruled -> brepRuledFaceCount++
                    else -> Unit
                }
            } else if (!budgetFull && !triangleBudgetFull(indices)) {
                // Failure is blamed on the geometry only when the budget had room both before and
                // after the fill.
                brepFaceBoundaryOnlyCount++
                addUnsupported(unsupported, entity.type)
            } else {
                brepFaceFillSkippedByBudget++
            }
        }

        // Draw a small cross at every snap point so isolated points stay visible.
        if (snapPoints.isNotEmpty()) {
            // Each cross arm reaches 1% of the bounds diagonal on each side, with a floor of 0.5.
            // A 300 mm diagonal gives 3 mm arms.
            val span = bounds.diagonalOr(1.0)
            val scale = max(0.5, span * 0.01)
            for (point in snapPoints) {
                addDisplaySegment(bounds, segmentCount, skippedDisplaySegments, displayEdges, point + Vec3(-scale, 0.0, 0.0), point + Vec3(scale, 0.0, 0.0))
                addDisplaySegment(bounds, segmentCount, skippedDisplaySegments, displayEdges, point + Vec3(0.0, -scale, 0.0), point + Vec3(0.0, scale, 0.0))
            }
        }

        // Counts drawn snap edges, snap points and triangles. It only decides whether the subset
        // info diagnostic is added.
        val rendered = snapSegments.size + snapPoints.size + indices.size / 3
        if (rendered > 0) diagnostics.add(
            ImporterDiagnostic(
                ImporterDiagnosticSeverity.INFO,
                "IGES_CURVE_SUBSET",
                "Rendered first-party IGES subset: ${snapSegments.size} curve edges and ${snapPoints.size} points."
            )
        )
        // Each info diagnostic below is added only when its counter is positive, and picks the
        // singular or plural wording from that count.
        if (copiousCurveCount > 0) diagnostics.add(
            ImporterDiagnostic(
                ImporterDiagnosticSeverity.INFO,
                "IGES_COPIOUS_DATA_POLYLINE",
                "Rendered $copiousCurveCount IGES copious-data polyline${if (copiousCurveCount == 1) "" else "s"} as approximate local geometry.",
                copiousCurveCount
            )
        )
        if (compositeCurveCount > 0) diagnostics.add(
            ImporterDiagnostic(
                ImporterDiagnosticSeverity.INFO,
                "IGES_COMPOSITE_CURVE",
                "Resolved $compositeCurveCount IGES composite curve${if (compositeCurveCount == 1) "" else "s"} from local curve references.",
                compositeCurveCount
            )
        )
        if (bsplineCurveCount > 0) diagnostics.add(
            ImporterDiagnostic(
                ImporterDiagnosticSeverity.INFO,
                "IGES_RATIONAL_BSPLINE_CURVE",
                "Sampled $bsplineCurveCount IGES rational B-spline curve${if (bsplineCurveCount == 1) "" else "s"} with approximate measurement labels.",
                bsplineCurveCount
            )
        )
        if (bsplineSurfaceCount > 0) diagnostics.add(
            ImporterDiagnostic(
                ImporterDiagnosticSeverity.INFO,
                "IGES_RATIONAL_BSPLINE_SURFACE",
                "Tessellated $bsplineSurfaceCount IGES rational B-spline surface${if (bsplineSurfaceCount == 1) "" else "s"} locally as approximate geometry.",
                bsplineSurfaceCount
            )
        )
        if (bsplineSurfaceBaseCount > 0) diagnostics.add(
            ImporterDiagnostic(
                ImporterDiagnosticSeverity.INFO,
                "IGES_BSPLINE_SURFACE_BASE",
                "Stored $bsplineSurfaceBaseCount IGES B-spline surface${if (bsplineSurfaceBaseCount == 1) "" else "s"} as trim bases without drawing untrimmed sheets.",
                bsplineSurfaceBaseCount
            )
        )
        if (trimmedBsplineSurfaceCount.element > 0) diagnostics.add(
            ImporterDiagnostic(
                ImporterDiagnosticSeverity.INFO,
                "IGES_TRIMMED_BSPLINE_SURFACE",
                "Filled ${trimmedBsplineSurfaceCount.element} IGES trimmed B-spline surface${if (trimmedBsplineSurfaceCount.element == 1) "" else "s"} from parameter-space trim curves.",
                trimmedBsplineSurfaceCount.element
            )
        )
        if (planeSurfaceBaseCount > 0) diagnostics.add(
            ImporterDiagnostic(
                ImporterDiagnosticSeverity.INFO,
                "IGES_PLANE_SURFACE_BASE",
                "Parsed $planeSurfaceBaseCount IGES type-108 plane surface${if (planeSurfaceBaseCount == 1) "" else "s"} as local trim/B-rep bases.",
                planeSurfaceBaseCount
            )
        )
        if (revolutionSurfaceCount > 0) diagnostics.add(
            ImporterDiagnostic(
                ImporterDiagnosticSeverity.INFO,
                "IGES_SURFACE_OF_REVOLUTION",
                "Tessellated $revolutionSurfaceCount IGES type-120 surface${if (revolutionSurfaceCount == 1) "" else "s"} of revolution locally as approximate geometry.",
                revolutionSurfaceCount
            )
        )
        if (revolutionSurfaceBaseCount > 0) diagnostics.add(
            ImporterDiagnostic(
                ImporterDiagnosticSeverity.INFO,
                "IGES_REVOLUTION_SURFACE_BASE",
                "Parsed $revolutionSurfaceBaseCount IGES type-120 surface${if (revolutionSurfaceBaseCount == 1) "" else "s"} of revolution as local trim/B-rep bases.",
                revolutionSurfaceBaseCount
            )
        )
        if (trimmedRevolutionSurfaceCount.element > 0) diagnostics.add(
            ImporterDiagnostic(
                ImporterDiagnosticSeverity.INFO,
                "IGES_TRIMMED_REVOLUTION_SURFACE",
                "Filled ${trimmedRevolutionSurfaceCount.element} IGES bounded/trimmed surface${if (trimmedRevolutionSurfaceCount.element == 1) "" else "s"} of revolution from local trim curves.",
                trimmedRevolutionSurfaceCount.element
            )
        )
        if (tabulatedCylinderSurfaceCount > 0) diagnostics.add(
            ImporterDiagnostic(
                ImporterDiagnosticSeverity.INFO,
                "IGES_TABULATED_CYLINDER",
                "Tessellated $tabulatedCylinderSurfaceCount IGES type-122 tabulated cylinder surface${if (tabulatedCylinderSurfaceCount == 1) "" else "s"} locally as approximate geometry.",
                tabulatedCylinderSurfaceCount
            )
        )
        if (tabulatedCylinderSurfaceBaseCount > 0) diagnostics.add(
            ImporterDiagnostic(
                ImporterDiagnosticSeverity.INFO,
                "IGES_TABULATED_CYLINDER_BASE",
                "Parsed $tabulatedCylinderSurfaceBaseCount IGES type-122 tabulated cylinder surface${if (tabulatedCylinderSurfaceBaseCount == 1) "" else "s"} as local trim/B-rep bases.",
                tabulatedCylinderSurfaceBaseCount
            )
        )
        if (ruledSurfaceCount > 0) diagnostics.add(
            ImporterDiagnostic(
                ImporterDiagnosticSeverity.INFO,
                "IGES_RULED_SURFACE",
                "Tessellated $ruledSurfaceCount IGES type-118 ruled surface${if (ruledSurfaceCount == 1) "" else "s"} locally as approximate geometry.",
                ruledSurfaceCount
            )
        )
        if (ruledSurfaceBaseCount > 0) diagnostics.add(
            ImporterDiagnostic(
                ImporterDiagnosticSeverity.INFO,
                "IGES_RULED_SURFACE_BASE",
                "Parsed $ruledSurfaceBaseCount IGES type-118 ruled surface${if (ruledSurfaceBaseCount == 1) "" else "s"} as local trim/B-rep bases.",
                ruledSurfaceBaseCount
            )
        )
        if (trimmedRuledSurfaceCount.element > 0) diagnostics.add(
            ImporterDiagnostic(
                ImporterDiagnosticSeverity.INFO,
                "IGES_TRIMMED_RULED_SURFACE",
                "Filled ${trimmedRuledSurfaceCount.element} IGES bounded/trimmed ruled surface${if (trimmedRuledSurfaceCount.element == 1) "" else "s"} from local trim curves.",
                trimmedRuledSurfaceCount.element
            )
        )
        if (boundedPlaneFaceCount > 0) diagnostics.add(
            ImporterDiagnostic(
                ImporterDiagnosticSeverity.INFO,
                "IGES_BOUNDED_PLANE_FACE",
                "Triangulated $boundedPlaneFaceCount bounded IGES plane face${if (boundedPlaneFaceCount == 1) "" else "s"} from referenced closed curves.",
                boundedPlaneFaceCount
            )
        )
        if (boundaryEntityCount > 0) diagnostics.add(
            ImporterDiagnostic(
                ImporterDiagnosticSeverity.INFO,
                "IGES_BOUNDARY_ENTITY",
                "Parsed $boundaryEntityCount IGES Boundary entit${if (boundaryEntityCount == 1) "y" else "ies"} from local trim-curve references.",
                boundaryEntityCount
            )
        )
        if (curveOnSurfaceCount > 0) diagnostics.add(
            ImporterDiagnostic(
                ImporterDiagnosticSeverity.INFO,
                "IGES_CURVE_ON_PARAM_SURFACE",
                "Parsed $curveOnSurfaceCount IGES Curve-on-Surface entit${if (curveOnSurfaceCount == 1) "y" else "ies"} and used model-space curves when available.",
                curveOnSurfaceCount
            )
        )
        if (parameterTrimCurveCount.element > 0) diagnostics.add(
            ImporterDiagnostic(
                ImporterDiagnosticSeverity.INFO,
                "IGES_PARAMETER_TRIM_CURVE",
                "Mapped ${parameterTrimCurveCount.element} IGES parameter-space trim curve${if (parameterTrimCurveCount.element == 1) "" else "s"} through supported analytic or B-spline surfaces.",
                parameterTrimCurveCount.element
            )
        )
        if (boundedSurfaceCount > 0) diagnostics.add(
            ImporterDiagnostic(
                ImporterDiagnosticSeverity.INFO,
                "IGES_BOUNDED_SURFACE",
                "Filled $boundedSurfaceFaceCount IGES bounded surface${if (boundedSurfaceFaceCount == 1) "" else "s"} locally from boundary entities.",
                boundedSurfaceFaceCount
            )
        )
        if (trimmedSurfaceCount > 0) diagnostics.add(
            ImporterDiagnostic(
                ImporterDiagnosticSeverity.INFO,
                "IGES_TRIMMED_PARAMETRIC_SURFACE",
                "Filled $trimmedSurfaceFaceCount IGES trimmed parametric surface${if (trimmedSurfaceFaceCount == 1) "" else "s"} locally from Curve-on-Surface boundaries.",
                trimmedSurfaceFaceCount
            )
        )
        if (modelSpaceTrimFaceCount > 0) diagnostics.add(
            ImporterDiagnostic(
                ImporterDiagnosticSeverity.INFO,
                "IGES_MODEL_SPACE_TRIM_FACE",
                "Filled $modelSpaceTrimFaceCount planar IGES bounded/trimmed model-space face${if (modelSpaceTrimFaceCount == 1) "" else "s"} when base-surface reconstruction was unavailable.",
                modelSpaceTrimFaceCount
            )
        )
        // Outcomes cut short by budgets, or left boundary-only, are warnings. Resolved or observed
        // entities are info.
        if (surfaceFillSkippedByBudget > 0) diagnostics.add(
            ImporterDiagnostic(
                ImporterDiagnosticSeverity.WARNING,
                "IGES_SURFACE_TRIANGLE_BUDGET",
                "Skipped $surfaceFillSkippedByBudget IGES bounded/trimmed surface fill${if (surfaceFillSkippedByBudget == 1) "" else "s"} after the triangle budget was reached.",
                surfaceFillSkippedByBudget
            )
        )
        if (trimmedSurfaceBoundaryOnlyCount > 0) diagnostics.add(
            ImporterDiagnostic(
                ImporterDiagnosticSeverity.WARNING,
                "IGES_TRIMMED_SURFACE_BOUNDARY_ONLY",
                "Resolved $trimmedSurfaceBoundaryOnlyCount IGES bounded/trimmed surface ${if (trimmedSurfaceBoundaryOnlyCount == 1) "boundary" else "boundaries"} but could not fill the base surface.",
                trimmedSurfaceBoundaryOnlyCount
            )
        )
        if (brepVertexListCount > 0) diagnostics.add(
            ImporterDiagnostic(
                ImporterDiagnosticSeverity.INFO,
                "IGES_BREP_VERTEX_LIST",
                "Parsed $brepVertexListCount IGES B-rep vertex list${if (brepVertexListCount == 1) "" else "s"}.",
                brepVertexListCount
            )
        )
        if (brepEdgeListCount > 0) diagnostics.add(
            ImporterDiagnostic(
                ImporterDiagnosticSeverity.INFO,
                "IGES_BREP_EDGE_LIST",
                "Parsed $brepEdgeListCount IGES B-rep edge list${if (brepEdgeListCount == 1) "" else "s"}.",
                brepEdgeListCount
            )
        )
        if (brepLoopCount > 0) diagnostics.add(
            ImporterDiagnostic(
                ImporterDiagnosticSeverity.INFO,
                "IGES_BREP_LOOP",
                "Resolved $brepLoopCount IGES B-rep loop${if (brepLoopCount == 1) "" else "s"} from local vertices/edges.",
                brepLoopCount
            )
        )
        if (brepPlaneFaceCount > 0) diagnostics.add(
            ImporterDiagnostic(
                ImporterDiagnosticSeverity.INFO,
                "IGES_BREP_PLANE_FACE",
                "Triangulated $brepPlaneFaceCount IGES B-rep plane face${if (brepPlaneFaceCount == 1) "" else "s"} locally.",
                brepPlaneFaceCount
            )
        )
        if (brepCylindricalFaceCount > 0) diagnostics.add(
            ImporterDiagnostic(
                ImporterDiagnosticSeverity.INFO,
                "IGES_BREP_CYLINDRICAL_FACE",
                "Tessellated $brepCylindricalFaceCount trimmed IGES cylindrical face${if (brepCylindricalFaceCount == 1) "" else "s"} locally as approximate geometry.",
                brepCylindricalFaceCount
            )
        )
        if (brepConicalFaceCount > 0) diagnostics.add(
            ImporterDiagnostic(
                ImporterDiagnosticSeverity.INFO,
                "IGES_BREP_CONICAL_FACE",
                "Tessellated $brepConicalFaceCount trimmed IGES conical face${if (brepConicalFaceCount == 1) "" else "s"} locally as approximate geometry.",
                brepConicalFaceCount
            )
        )
        if (brepRevolutionFaceCount > 0) diagnostics.add(
            ImporterDiagnostic(
                ImporterDiagnosticSeverity.INFO,
                "IGES_BREP_REVOLUTION_FACE",
                "Tessellated $brepRevolutionFaceCount IGES B-rep surface-of-revolution face${if (brepRevolutionFaceCount == 1) "" else "s"} locally as approximate geometry.",
                brepRevolutionFaceCount
            )
        )
        if (brepRuledFaceCount > 0) diagnostics.add(
            ImporterDiagnostic(
                ImporterDiagnosticSeverity.INFO,
                "IGES_BREP_RULED_FACE",
                "Tessellated $brepRuledFaceCount IGES B-rep ruled face${if (brepRuledFaceCount == 1) "" else "s"} locally as approximate geometry.",
                brepRuledFaceCount
            )
        )
        if (brepBsplineFaceCount > 0) diagnostics.add(
            ImporterDiagnostic(
                ImporterDiagnosticSeverity.INFO,
                "IGES_BREP_BSPLINE_FACE",
                "Tessellated $brepBsplineFaceCount IGES B-rep B-spline face${if (brepBsplineFaceCount == 1) "" else "s"} from model-space loops using approximate UV recovery.",
                brepBsplineFaceCount
            )
        )
        if (brepModelSpaceFaceCount > 0) diagnostics.add(
            ImporterDiagnostic(
                ImporterDiagnosticSeverity.INFO,
                "IGES_BREP_MODEL_SPACE_FACE",
                "Filled $brepModelSpaceFaceCount planar IGES B-rep face${if (brepModelSpaceFaceCount == 1) "" else "s"} from model-space loops when the referenced base surface was unavailable.",
                brepModelSpaceFaceCount
            )
        )
        if (brepFaceFillSkippedByBudget > 0) diagnostics.add(
            ImporterDiagnostic(
                ImporterDiagnosticSeverity.WARNING,
                "IGES_BREP_FACE_TRIANGLE_BUDGET",
                "Skipped $brepFaceFillSkippedByBudget IGES B-rep face fill${if (brepFaceFillSkippedByBudget == 1) "" else "s"} after the triangle budget was reached.",
                brepFaceFillSkippedByBudget
            )
        )
        if (brepFaceBoundaryOnlyCount > 0) diagnostics.add(
            ImporterDiagnostic(
                ImporterDiagnosticSeverity.WARNING,
                "IGES_BREP_FACE_BOUNDARY_ONLY",
                "Resolved $brepFaceBoundaryOnlyCount IGES B-rep face ${if (brepFaceBoundaryOnlyCount == 1) "boundary" else "boundaries"} but could not fill the underlying surface.",
                brepFaceBoundaryOnlyCount
            )
        )
        if (brepShellCount > 0) diagnostics.add(
            ImporterDiagnostic(
                ImporterDiagnosticSeverity.INFO,
                "IGES_BREP_SHELL",
                "Observed $brepShellCount IGES shell entit${if (brepShellCount == 1) "y" else "ies"}; face entities are processed individually.",
                brepShellCount
            )
        )
        if (manifoldSolidCount > 0) diagnostics.add(
            ImporterDiagnostic(
                ImporterDiagnosticSeverity.INFO,
                "IGES_MANIFOLD_SOLID_BREP",
                "Observed $manifoldSolidCount IGES manifold solid B-rep container${if (manifoldSolidCount == 1) "" else "s"}; referenced faces/shells are processed through the local B-rep subset.",
                manifoldSolidCount
            )
        )
        if (subfigureDefinitionCount > 0) diagnostics.add(
            ImporterDiagnostic(
                ImporterDiagnosticSeverity.INFO,
                "IGES_SUBFIGURE_DEFINITION",
                "Read $subfigureDefinitionCount IGES subfigure definition${if (subfigureDefinitionCount == 1) "" else "s"} as non-geometric assembly metadata.",
                subfigureDefinitionCount
            )
        )
        if (subfigureInstanceCount > 0) diagnostics.add(
            ImporterDiagnostic(
                ImporterDiagnosticSeverity.INFO,
                "IGES_SUBFIGURE_INSTANCE",
                "Read $subfigureInstanceCount IGES subfigure instance${if (subfigureInstanceCount == 1) "" else "s"} as non-geometric assembly metadata.",
                subfigureInstanceCount
            )
        )
        if (colorDefinitionCount > 0) diagnostics.add(
            ImporterDiagnostic(
                ImporterDiagnosticSeverity.INFO,
                "IGES_COLOR_DEFINITION",
                "Read $colorDefinitionCount IGES colour definition${if (colorDefinitionCount == 1) "" else "s"} as non-geometric metadata.",
                colorDefinitionCount
            )
        )
        if (propertyEntityCount > 0) diagnostics.add(
            ImporterDiagnostic(
                ImporterDiagnosticSeverity.INFO,
                "IGES_PROPERTY_ENTITY",
                "Read $propertyEntityCount IGES property entit${if (propertyEntityCount == 1) "y" else "ies"} as non-geometric metadata.",
                propertyEntityCount
            )
        )
        // A reason such as UNRESOLVED_AXIS_CURVE becomes the code
        // IGES_REVOLUTION_SURFACE_UNRESOLVED_AXIS_CURVE and the text "because unresolved axis
        // curve".
        for ((reason, count) in revolutionSurfaceFailureCounts) {
            diagnostics.add(
                ImporterDiagnostic(
                    ImporterDiagnosticSeverity.WARNING,
                    "IGES_REVOLUTION_SURFACE_$reason",
                    "Skipped $count IGES surface-of-revolution record${if (count == 1) "" else "s"} because ${reason.lowercase(Locale.US).replace('_', ' ')}.",
                    count
                )
            )
        }
        // Up to four debug samples per reason are appended to the message, separated by
        // semicolons.
        for ((reason, count) in trimmedSurfaceFailureCounts) {
            val examples = trimmedSurfaceFailureSamples[reason].orEmpty()
            val suffix = if (examples.isEmpty()) "" else " Examples: ${examples.joinToString("; ")}."
            diagnostics.add(
                ImporterDiagnostic(
                    ImporterDiagnosticSeverity.WARNING,
                    "IGES_TRIMMED_SURFACE_$reason",
                    "Could not fill $count IGES trimmed surface record${if (count == 1) "" else "s"} because ${reason.lowercase(Locale.US).replace('_', ' ')}.$suffix",
                    count
                )
            )
        }
        if (skippedDisplaySegments.element > 0) diagnostics.add(
            ImporterDiagnostic(
                ImporterDiagnosticSeverity.WARNING,
                "IGES_DISPLAY_EDGE_BUDGET",
                "Skipped ${skippedDisplaySegments.element} dense IGES display edge segment${if (skippedDisplaySegments.element == 1) "" else "s"} to keep the model within mobile memory limits.",
                skippedDisplaySegments.element
            )
        )
        if (skippedTriangles.element > 0) diagnostics.add(
            ImporterDiagnostic(
                ImporterDiagnosticSeverity.WARNING,
                "IGES_TRIANGLE_BUDGET",
                "Skipped ${skippedTriangles.element} dense IGES triangle${if (skippedTriangles.element == 1) "" else "s"} to keep the model within mobile memory limits.",
                skippedTriangles.element
            )
        )
        if (skippedSnapSegments.element > 0) diagnostics.add(
            ImporterDiagnostic(
                ImporterDiagnosticSeverity.WARNING,
                "IGES_SNAP_EDGE_BUDGET",
                "Skipped ${skippedSnapSegments.element} dense IGES snap edge${if (skippedSnapSegments.element == 1) "" else "s"} to keep the model responsive.",
                skippedSnapSegments.element
            )
        )
        if (skippedSnapPoints.element > 0) diagnostics.add(
            ImporterDiagnostic(
                ImporterDiagnosticSeverity.WARNING,
                "IGES_SNAP_VERTEX_BUDGET",
                "Skipped ${skippedSnapPoints.element} dense IGES snap point${if (skippedSnapPoints.element == 1) "" else "s"} to keep the model responsive.",
                skippedSnapPoints.element
            )
        )
        if (bsplineSurfaceUvProjectionsSkipped.element > 0) diagnostics.add(
            ImporterDiagnostic(
                ImporterDiagnosticSeverity.WARNING,
                "IGES_BSPLINE_UV_RECOVERY_BUDGET",
                "Skipped ${bsplineSurfaceUvProjectionsSkipped.element} expensive IGES B-spline UV recovery point${if (bsplineSurfaceUvProjectionsSkipped.element == 1) "" else "s"} to keep large files opening promptly.",
                bsplineSurfaceUvProjectionsSkipped.element
            )
        )
        if (indices.isNotEmpty()) diagnostics.add(
            ImporterDiagnostic(
                ImporterDiagnosticSeverity.INFO,
                "IGES_APPROXIMATE_TESSELLATION",
                "IGES faces were tessellated locally and remain approximate for measurement/reporting.",
                indices.size / 3
            )
        )
        // The message takes the text after the last underscore of the code, so IGES_ENTITY_128
        // reads as entity 128.
        for ((type, count) in unsupported) {
            diagnostics.add(
                ImporterDiagnostic(
                    ImporterDiagnosticSeverity.WARNING,
                    type,
                    "Unsupported IGES entity ${type.substringAfterLast('_')} appears $count time${if (count == 1) "" else "s"}.",
                    count
                )
            )
        }

        // Empty bounds mean nothing reached any buffer. The model then has no mesh and no node,
        // and the error is added both to the diagnostics and to the unsupported map.
        if (bounds.isEmpty()) {
            val error = ImporterDiagnostic(
                ImporterDiagnosticSeverity.ERROR,
                "IGES_NO_RENDERABLE_GEOMETRY",
                "No renderable IGES subset geometry was found."
            )
            return StepModel(
                emptyList(),
                mutableListOf(),
                "mm",
                Vec3(0.0, 0.0, 0.0),
                Vec3(0.0, 0.0, 0.0),
                0,
                0,
                0,
                unsupported + mapOf("IGES_NO_RENDERABLE_GEOMETRY" to 1),
                sourceFormat = SourceFormat.IGES,
                sourceFingerprint = fingerprint,
                importerDiagnostics = diagnostics + error
            )
        }
        val min = bounds.minPoint ?: Vec3(0.0, 0.0, 0.0)
        val max = bounds.maxPoint ?: min
        // Snap points are flattened to consecutive x,y,z triples for the mesh.
        val points = DoubleArray(snapPoints.size * 3)
        var pointCursor = 0
        snapPoints.forEach { point ->
            points[pointCursor++] = point.x
            points[pointCursor++] = point.y
            points[pointCursor++] = point.z
        }
        val mesh = BaseMesh(
            triangles.toFloatArray(),
            normals.toFloatArray(),
            indices.toIntArray(),
            displayEdges.toFloatArray(),
            points,
            emptyList(),
            min,
            max,
            snapSegments
        )
        // One mesh used by one node with the identity transform. Units are declared as mm,
        // matching the scaling applied in transformForPoint.
        return StepModel(
            listOf(mesh),
            mutableListOf(
                Node(
                    label,
                    0,
                    Transform.IDENTITY,
                    true,
                    min,
                    max
                )
            ),
            "mm",
            min,
            max,
            1,
            indices.size / 3,
            indices.size / 3,
            unsupported,
            sourceFormat = SourceFormat.IGES,
            sourceFingerprint = fingerprint,
            importerDiagnostics = diagnostics
        )
    }



    // Interpretation 1: x,y pairs sharing one z; 2: x,y,z triples; 3: x,y,z plus three extra values per point.
    private fun copiousDataPoints(values: List<Double>, transform: (Double, Double, Double) -> Vec3): List<Vec3> {
        // Fewer than three values cannot hold the form flag, the count and any data, so nothing is
        // returned.
        if (values.size < 3) return emptyList()
        val interpretation = values[0].roundToLong().toInt()
        val points = mutableListOf<Vec3>()
        when (interpretation) {
            1 -> {
                // Form 1: slot 1 is the point count and slot 2 the shared z. Pairs are read from
                // slot 3 until the data runs out, without checking the count.
                val z = values[2]
                var i = 3
                while (i + 1 < values.size) {
                    points.add(transform(values[i], values[i + 1], z))
                    i += 2
                }
            }
            2 -> {
                // Triples start at slot 2 when slot 1 is a count that matches the data exactly,
                // otherwise at slot 1. A count of 4 with 14 values starts at 2.
                val start = tupleStart(values, stride = 3, defaultStart = 1)
                var i = start
                while (i + 2 < values.size) {
                    points.add(transform(values[i], values[i + 1], values[i + 2]))
                    i += 3
                }
            }
            3 -> {
                // Form 3 has six values per point; only the first three, the position, are read.
                val start = tupleStart(values, stride = 6, defaultStart = 1)
                var i = start
                while (i + 5 < values.size) {
                    points.add(transform(values[i], values[i + 1], values[i + 2]))
                    i += 6
                }
            }
        }
        // Points that are non-finite after the mapping are dropped here, once all tuples have been
        // read.
        return points.filter { it.x.isFinite() && it.y.isFinite() && it.z.isFinite() }
    }

    // Tuples start at index 2 when index 1 holds a count that matches the remaining values.
    private fun tupleStart(values: List<Double>, stride: Int, defaultStart: Int): Int {
        val count = values.getOrNull(1)?.roundToLong()?.toInt()
        return if (count != null && count >= 0 && values.size - 2 == count * stride) 2 else defaultStart
    }

    /**
     * Parsed B-spline curve: degree, full knot vector, weights and control points aligned by
     * index, and the parameter range that sampling covers.
     */
    private data class IgesBsplineCurve(
        val degree: Int,
        val knots: List<Double>,
        val weights: List<Double>,
        val controls: List<Vec3>,
        val start: Double,
        val end: Double,
    )


    /**
     * Reads the rational B-spline curve layout: upper index K and degree M in slots 0-1, four
     * flags in 2-5, then K+M+2 knots, K+1 weights, K+1 control triples and the start and end
     * parameters. It returns null when the sizes do not fit. Example: K 3 and M 2 need 6 + 7 + 4 +
     * 12 + 2 = 31 values.
     */
    private fun parseBsplineCurve(values: List<Double>): IgesBsplineCurve? {
        if (values.size < 12) return null
        val upper = values[0].roundToLong().toInt()
        val degree = values[1].roundToLong().toInt()
        val controlCount = upper + 1
        val knotCount = upper + degree + 2
        if (controlCount < 2 || degree < 1 || knotCount <= degree + 1) return null
        var offset = 6
        /**
         * The sum is done in Long, so multiplying a large control count by 3 cannot wrap around.
         */
        if (values.size < offset.toLong() + knotCount + controlCount + controlCount.toLong() * 3 + 2) return null
        val knots = values.subList(offset, offset + knotCount)
        offset += knotCount
        /**
         * Zero, near-zero and non-finite weights are replaced by 1.0, so the rational sum stays
         * defined.
         */
        val weights = values.subList(offset, offset + controlCount).map { weight ->
            if (weight.isFinite() && abs(weight) > 1e-12) weight else 1.0
        }
        offset += controlCount
        val controls = ArrayList<Vec3>(controlCount)
        repeat(controlCount) {
            controls.add(Vec3(values[offset], values[offset + 1], values[offset + 2]))
            offset += 3
        }
        /**
         * The natural range runs from knots[M] to knots[K+1], where the basis functions cover the
         * whole curve. The getOrNull fallbacks cover knot vectors shorter than expected.
         */
        val naturalStart = knots.getOrNull(degree) ?: knots.first()
        val naturalEnd = knots.getOrNull(knots.size - degree - 1) ?: knots.last()
        var start = values.getOrNull(offset) ?: naturalStart
        var end = values.getOrNull(offset + 1) ?: naturalEnd
        val lo = min(naturalStart, naturalEnd)
        val hi = max(naturalStart, naturalEnd)
        /**
         * The file's start and end are clamped into the natural range. If they collapse to one
         * value, the whole natural range is used instead: knots 0..1 with start 0.4 and end 0.4
         * sample all of 0..1.
         */
        start = start.coerceIn(lo, hi)
        end = end.coerceIn(lo, hi)
        if (abs(end - start) < 1e-12) {
            start = naturalStart
            end = naturalEnd
        }
        return IgesBsplineCurve(degree, knots, weights, controls, start, end)
    }

    /**
     * Samples max(2, steps) + 1 evenly spaced parameters. Samples with a vanishing weighted basis
     * sum are skipped, and a point within 1e-9 of the previous kept point is dropped, so repeated
     * control points do not create zero-length segments.
     */
    private fun sampleBsplineCurve(
        curve: IgesBsplineCurve,
        steps: Int,
        transform: (Double, Double, Double) -> Vec3,
    ): List<Vec3> {
        val points = ArrayList<Vec3>(steps + 1)
        val count = max(2, steps)
        for (i in 0..count) {
            val t = i.toDouble() / count
            val u = curve.start + (curve.end - curve.start) * t
            val p = evaluateRationalBspline(curve.degree, curve.knots, curve.weights, curve.controls, u) ?: continue
            val placed = transform(p.x, p.y, p.z)
            if (points.isEmpty() || points.last().distanceTo(placed) > 1e-9) {
                points.add(placed)
            }
        }
        return points
    }

    /**
     * Surface layout: K1, K2, M1, M2 in slots 0-3 and five flags in 4-8, then the U knots, V
     * knots, (K1+1)(K2+1) weights, as many control triples, and U0, U1, V0, V1. Example: a 4 by 4
     * bicubic patch needs 9 + 8 + 8 + 16 + 48 + 4 = 93 values.
     */
    private fun parseBsplineSurface(values: List<Double>): IgesBsplineSurface? {
        if (values.size < 24) return null
        val upperU = values[0].roundToLong().toInt()
        val upperV = values[1].roundToLong().toInt()
        val degreeU = values[2].roundToLong().toInt()
        val degreeV = values[3].roundToLong().toInt()
        val countU = upperU + 1
        val countV = upperV + 1
        if (countU < 2 || countV < 2 || degreeU < 1 || degreeV < 1) return null
        val knotsUCount = upperU + degreeU + 2
        val knotsVCount = upperV + degreeV + 2
        val pointCountLong = countU.toLong() * countV
        var offset = 9
        // Computed in Long, because countU times countV times 3 can exceed the Int range when
        // counts are corrupt.
        val required = offset.toLong() + (upperU.toLong() + degreeU + 2) + (upperV.toLong() + degreeV + 2) +
            pointCountLong + pointCountLong * 3 + 4
        if (values.size < required) return null
        val pointCount = pointCountLong.toInt()
        val knotsU = values.subList(offset, offset + knotsUCount)
        offset += knotsUCount
        val knotsV = values.subList(offset, offset + knotsVCount)
        offset += knotsVCount
        val weights = DoubleArray(pointCount) { i ->
            val weight = values[offset + i]
            if (weight.isFinite() && abs(weight) > 1e-12) weight else 1.0
        }
        offset += pointCount
        val controls = ArrayList<Vec3>(pointCount)
        repeat(pointCount) {
            controls.add(Vec3(values[offset], values[offset + 1], values[offset + 2]))
            offset += 3
        }
        val naturalU0 = knotsU.getOrNull(degreeU) ?: knotsU.first()
        val naturalU1 = knotsU.getOrNull(knotsU.size - degreeU - 1) ?: knotsU.last()
        val naturalV0 = knotsV.getOrNull(degreeV) ?: knotsV.first()
        val naturalV1 = knotsV.getOrNull(knotsV.size - degreeV - 1) ?: knotsV.last()
        val uLo = min(naturalU0, naturalU1)
        val uHi = max(naturalU0, naturalU1)
        val vLo = min(naturalV0, naturalV1)
        val vHi = max(naturalV0, naturalV1)
        // Each parameter limit is clamped into the natural knot span. A collapsed range in either
        // direction falls back to that whole span.
        var u0 = values[offset].coerceIn(uLo, uHi)
        var u1 = values[offset + 1].coerceIn(uLo, uHi)
        var v0 = values[offset + 2].coerceIn(vLo, vHi)
        var v1 = values[offset + 3].coerceIn(vLo, vHi)
        if (abs(u1 - u0) < 1e-12) {
            u0 = naturalU0
            u1 = naturalU1
        }
        if (abs(v1 - v0) < 1e-12) {
            v0 = naturalV0
            v1 = naturalV1
        }
        return IgesBsplineSurface(
            degreeU, degreeV, knotsU, knotsV, weights, controls,
            countU, countV, u0, u1, v0, v1
        )
    }

    /**
     * Returns a copy with every control point mapped. The knots and weights are the same objects
     * as in the original.
     */
    private fun placeBsplineSurface(
        surface: IgesBsplineSurface,
        transform: (Double, Double, Double) -> Vec3,
    ): IgesBsplineSurface =
        surface.copy(controls = surface.controls.map { transform(it.x, it.y, it.z) })

    /**
     * Row-major sample grid with (uSteps + 1) rows of (vSteps + 1) points, indexed u * (vSteps +
     * 1) + v.
     */
    private data class IgesSurfaceGrid(
        val points: List<Vec3>,
        val uSteps: Int,
        val vSteps: Int,
    )

    /**
     * Samples evenly over [u0, u1] by [v0, v1], and raises step counts below 1 to 1. Any sample
     * with a zero total weight aborts the whole grid with null.
     */
    private fun sampleBsplineSurface(
        surface: IgesBsplineSurface,
        uStepsIn: Int,
        vStepsIn: Int,
        transform: (Double, Double, Double) -> Vec3,
    ): IgesSurfaceGrid? {
        val uSteps = max(1, uStepsIn)
        val vSteps = max(1, vStepsIn)
        val points = ArrayList<Vec3>((uSteps + 1) * (vSteps + 1))
        for (ui in 0..uSteps) {
            val u = surface.u0 + (surface.u1 - surface.u0) * (ui.toDouble() / uSteps)
            for (vi in 0..vSteps) {
                val v = surface.v0 + (surface.v1 - surface.v0) * (vi.toDouble() / vSteps)
                val p = evaluateRationalBsplineSurface(surface, u, v) ?: return null
                points.add(transform(p.x, p.y, p.z))
            }
        }
        return IgesSurfaceGrid(points, uSteps, vSteps)
    }

    /**
     * Evaluates a rational B-spline point as the weighted sum of control points divided by the
     * weighted basis sum. It returns null when that sum is below 1e-12, for example when u lies
     * outside every basis span. Each call runs one basis recursion per control point.
     */
    private fun evaluateRationalBspline(
        degree: Int,
        knots: List<Double>,
        weights: List<Double>,
        controls: List<Vec3>,
        u: Double,
    ): Vec3? {
        if (controls.isEmpty()) return null
        var denom = 0.0
        var x = 0.0
        var y = 0.0
        var z = 0.0
        for (i in controls.indices) {
            val basis = bsplineBasis(i, degree, u, knots, controls.size) * weights[i]
            denom += basis
            x += controls[i].x * basis
            y += controls[i].y * basis
            z += controls[i].z * basis
        }
        if (abs(denom) < 1e-12) return null
        return Vec3(x / denom, y / denom, z / denom)
    }

    /**
     * Tensor-product version: the u basis times the v basis times the weight. A control row whose
     * u basis is zero skips its whole v loop, which keeps the cost near (degreeU + 1) rows per
     * point.
     */
    private fun evaluateRationalBsplineSurface(surface: IgesBsplineSurface, u: Double, v: Double): Vec3? {
        var denom = 0.0
        var x = 0.0
        var y = 0.0
        var z = 0.0
        for (i in 0 until surface.countU) {
            val basisU = bsplineBasis(i, surface.degreeU, u, surface.knotsU, surface.countU)
            if (abs(basisU) < 1e-12) continue
            for (j in 0 until surface.countV) {
                val basisV = bsplineBasis(j, surface.degreeV, v, surface.knotsV, surface.countV)
                if (abs(basisV) < 1e-12) continue
                // Controls are laid out with u varying fastest. Example: with countU 3, (i 2, j 1)
                // maps to k 5.
                val k = j * surface.countU + i
                val basis = basisU * basisV * surface.weights[k]
                val c = surface.controls[k]
                denom += basis
                x += c.x * basis
                y += c.y * basis
                z += c.z * basis
            }
        }
        if (abs(denom) < 1e-12) return null
        return Vec3(x / denom, y / denom, z / denom)
    }

    /**
     * Cox-de Boor evaluation of basis function i of the given degree at u, computed bottom-up in
     * an array of degree + 1 entries. Zero-width knot spans contribute 0 instead of dividing by
     * zero.
     */
    private fun bsplineBasis(i: Int, degree: Int, u: Double, knots: List<Double>, controlCount: Int): Double {
        // Returns 0 when the knot support of function i does not fit inside the knot vector.
        if (i < 0 || i + degree + 1 >= knots.size) return 0.0
        val n = DoubleArray(degree + 1) { k ->
            val j = i + k
            val inSpan = u >= knots[j] && u < knots[j + 1]
            // Spans are half-open, so u at the end of the domain would otherwise get no basis at
            // all. The last domain span, from knots[count-1] to knots[count], is closed on the
            // right, so the curve end still evaluates.
            val atEnd = j == controlCount - 1 && u >= knots[j] && u <= knots[j + 1]
            if (inSpan || atEnd) 1.0 else 0.0
        }
        // Each level combines neighbours: N(j,d) = (u - t_j) / (t_{j+d} - t_j) * N(j,d-1) +
        // (t_{j+d+1} - u) / (t_{j+d+1} - t_{j+1}) * N(j+1,d-1). n[k] is overwritten in place,
        // which is safe because n[k+1] is still from the previous level when read.
        for (d in 1..degree) {
            for (k in 0..degree - d) {
                val j = i + k
                var left = 0.0
                var right = 0.0
                val leftDen = knots[j + d] - knots[j]
                if (abs(leftDen) > 1e-12) {
                    left = (u - knots[j]) / leftDen * n[k]
                }
                val rightDen = knots[j + d + 1] - knots[j + 1]
                if (abs(rightDen) > 1e-12) {
                    right = (knots[j + d + 1] - u) / rightDen * n[k + 1]
                }
                n[k] = left + right
            }
        }
        return n[0]
    }


    /**
     * Appends one triangle with a flat normal shared by its three vertices. Non-finite corners are
     * dropped silently, and a full budget only increments the skipped count. A preferred normal
     * wins over the geometric one, and the winding is swapped to agree with it: a triangle facing
     * -z with preferred +z is stored as a, c, b. Without a preferred normal, degenerate triangles
     * are dropped.
     */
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
        if (!finitePoint(a) || !finitePoint(b) || !finitePoint(c)) return
        if (triangleBudgetFull(triangleIndices)) {
            skippedTriangleCount.element += 1
            return
        }
        // The geometric normal from the cross product. It is used only when no usable preferred
        // normal is given.
        val geometricNormal = (b - a).cross(c - a).normalized()
        val normal = preferredNormal?.normalized()?.takeIf { it.length() > 1e-9 } ?: geometricNormal
        if (normal.length() <= 1e-9) return
        val geometric = (b - a).cross(c - a)
        val (p1, p2) = if (geometric.dot(normal) < 0.0) c to b else b to c
        // Bounds are widened only for triangles that are actually stored.
        bounds.add(a)
        bounds.add(p1)
        bounds.add(p2)
        // Index of the first new vertex: every vertex takes three floats, and vertices are
        // appended in order.
        val base = trianglePositions.size / 3
        addTriangleVertex(trianglePositions, triangleNormals, normal, a)
        addTriangleVertex(trianglePositions, triangleNormals, normal, p1)
        addTriangleVertex(trianglePositions, triangleNormals, normal, p2)
        triangleIndices.add(base)
        triangleIndices.add(base + 1)
        triangleIndices.add(base + 2)
    }

    /**
     * Counts one more occurrence under IGES_ENTITY_<type>, starting from 0 for a new key.
     */
    private fun addUnsupported(unsupported: HashMap<String, Int>, type: Int) {
        val code = "IGES_ENTITY_$type"
        unsupported[code] = (unsupported[code] ?: 0) + 1
    }

    // Load progress is reported against a fixed total of IGES_IMPORT_PROGRESS_STEPS (100).
    internal fun report(onProgress: ((Int, Int) -> Unit)?, progress: Int) {
        onProgress?.invoke(progress, IGES_IMPORT_PROGRESS_STEPS)
    }

    // The mesh holds at most IGES_MAX_TRIANGLES triangles, three indices each.
    private fun triangleBudgetFull(triangleIndices: IntAccumulator): Boolean =
        triangleIndices.size / 3 >= IGES_MAX_TRIANGLES

    /**
     * Writes the position and the normal of one vertex, keeping both buffers the same length.
     */
    private fun addTriangleVertex(trianglePositions: FloatAccumulator, triangleNormals: FloatAccumulator, normal: Vec3, p: Vec3) {
        trianglePositions.add(p.x.toFloat())
        trianglePositions.add(p.y.toFloat())
        trianglePositions.add(p.z.toFloat())
        triangleNormals.add(normal.x.toFloat())
        triangleNormals.add(normal.y.toFloat())
        triangleNormals.add(normal.z.toFloat())
    }

    // Past IGES_MAX_DISPLAY_EDGE_SEGMENTS a segment is only counted as skipped; otherwise both ends
    // go into the edge buffer (6 floats) and widen the bounds.
    private fun addDisplaySegment(
        bounds: BoundsAccumulator,
        displaySegmentCount: Ref.IntRef,
        skippedDisplaySegmentCount: Ref.IntRef,
        displayEdges: FloatAccumulator,
        a: Vec3,
        b: Vec3,
    ) {
        if (displaySegmentCount.element >= IGES_MAX_DISPLAY_EDGE_SEGMENTS) {
            skippedDisplaySegmentCount.element += 1
            return
        }
        displayEdges.add(a.x.toFloat())
        displayEdges.add(a.y.toFloat())
        displayEdges.add(a.z.toFloat())
        displayEdges.add(b.x.toFloat())
        displayEdges.add(b.y.toFloat())
        displayEdges.add(b.z.toFloat())
        bounds.add(a)
        bounds.add(b)
        displaySegmentCount.element += 1
    }

    /**
     * Once IGES_MAX_SNAP_EDGES edges are stored, further edges are only counted as skipped.
     */
    private fun addSnapEdge(snapEdges: ArrayList<SnapEdge>, skippedSnapEdgeCount: Ref.IntRef, edge: SnapEdge) {
        if (snapEdges.size >= IGES_MAX_SNAP_EDGES) skippedSnapEdgeCount.element += 1 else snapEdges.add(edge)
    }

    /**
     * Once IGES_MAX_SNAP_VERTICES points are stored, further points are only counted as skipped.
     */
    private fun addSnapVertex(snapPoints: MutableList<Vec3>, skippedSnapPointCount: Ref.IntRef, point: Vec3) {
        if (snapPoints.size >= IGES_MAX_SNAP_VERTICES) skippedSnapPointCount.element += 1 else snapPoints.add(point)
    }

    private fun finitePoint(p: Vec3): Boolean = p.x.isFinite() && p.y.isFinite() && p.z.isFinite()

    private fun rememberRevolutionSurfaceFailure(
        revolutionSurfaceFailureCounts: LinkedHashMap<String, Int>,
        reason: String,
    ) {
        // Counts one more failure for the reason; the counts later become
        // IGES_REVOLUTION_SURFACE_<reason> warnings.
        revolutionSurfaceFailureCounts[reason] = (revolutionSurfaceFailureCounts[reason] ?: 0) + 1
    }

    /**
     * Counts every failure but keeps at most four samples per reason, so the messages stay short
     * on large files.
     */
    private fun rememberTrimmedSurfaceFailure(
        trimmedSurfaceFailureCounts: LinkedHashMap<String, Int>,
        trimmedSurfaceFailureSamples: LinkedHashMap<String, MutableList<String>>,
        reason: String,
        sample: String? = null,
    ) {
        trimmedSurfaceFailureCounts[reason] = (trimmedSurfaceFailureCounts[reason] ?: 0) + 1
        if (sample != null) {
            val samples = trimmedSurfaceFailureSamples.getOrPut(reason) { mutableListOf() }
            if (samples.size < 4) samples += sample
        }
    }

    /**
     * Every key an entity may be referenced by: the directory pointer of its parameter record, its
     * directory sequence, and its entry's parameter pointer. Used to ask whether anything names
     * this surface as a base.
     */
    private fun pointerKeys(entity: IgesParameterEntity, entry: IgesDirectoryEntry?): Set<Int> {
        return listOf(
            entity.directoryPointer,
            entry?.directorySequence,
            entry?.parameterPointer,
        ).filterNotNull().toSet()
    }

    /**
     * Keys that identify the entity itself. rememberPointerValue writes to these unconditionally.
     */
    private fun officialPointerKeys(entity: IgesParameterEntity, entry: IgesDirectoryEntry?): Set<Int> {
        return listOf(
            entity.directoryPointer,
            entry?.directorySequence,
        ).filterNotNull().toSet()
    }

    /**
     * At most one key: the entry's parameter pointer, left out when it equals the directory
     * pointer or the sequence.
     */
    private fun aliasPointerKeys(entity: IgesParameterEntity, entry: IgesDirectoryEntry?): Set<Int> {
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

    /**
     * The same two keys as officialPointerKeys. Reference sets are matched against these only, not
     * against parameter-pointer aliases.
     */
    private fun entityIdentityKeys(entity: IgesParameterEntity, entry: IgesDirectoryEntry?): Set<Int> {
        return listOf(
            entity.directoryPointer,
            entry?.directorySequence,
        ).filterNotNull().toSet()
    }

    /**
     * Rounds a value to an Int pointer, where zero, negative and null all mean no pointer. 3.6
     * gives 4, and -2 gives null.
     */
    private fun pointer(value: Double?): Int? {
        return value?.roundToLong()?.toInt()?.takeIf { it > 0 }
    }

    /**
     * True only for magnitudes above 0.5: 1 and -1 are true, while 0 and null are false.
     */
    private fun boolValue(value: Double?): Boolean {
        return value != null && abs(value) > 0.5
    }

    /**
     * Finds the directory entry of a parameter entity from its directory pointer, trying it first
     * as a directory sequence and then as a parameter pointer. The final scan takes the first
     * entry with that parameter pointer, where the map held the last one. It yields null when the
     * entity has no pointer.
     */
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
        return parsed.directoryEntries.firstOrNull { it.parameterPointer == entity.directoryPointer }
    }

    private fun isParameterOnlyCurve(
        parameterOnlyCurvePointers: Set<Int>,
        entity: IgesParameterEntity,
        entry: IgesDirectoryEntry?,
    ): Boolean {
        // True if any identity key of the entity was referenced only as a parameter-space curve.
        return entityIdentityKeys(entity, entry).any { it in parameterOnlyCurvePointers }
    }

    /**
     * Type 124 holds a row-major 3x4 matrix. The rotation takes slots 0-2, 4-6 and 8-10, and the
     * translation slots 3, 7 and 11. Fewer than 12 values give null.
     */
    private fun matrixFor(entity: IgesParameterEntity): IgesTransform? {
        val values = entity.values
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

    /**
     * Resolves an entry's transform pointer. It first tries the pointer as a direct key, which is
     * the 124 entity's own directory pointer, then goes through the directory entry it names, by
     * sequence or by parameter pointer. Only one matrix is applied per entity.
     */
    private fun transformFor(
        directoryBySequence: Map<Int, IgesDirectoryEntry>,
        directoryByParameter: Map<Int, IgesDirectoryEntry>,
        transforms: Map<Int, IgesTransform>,
        entry: IgesDirectoryEntry?,
    ): IgesTransform? {
        val pointer = entry?.transformPointer ?: return null
        val transformEntry = directoryBySequence[pointer] ?: directoryByParameter[pointer]
        return transforms[pointer] ?: transformEntry?.let { transforms[it.directorySequence] } ?: transformEntry?.let { transforms[it.parameterPointer] }
    }

    /**
     * Applies the entity transform and then the global unit scale, so the translation is scaled
     * too. With inch units, (1, 0, 0) under no transform becomes (25.4, 0, 0) mm.
     */
    internal fun transformForPoint(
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
        return transformed * parsed.global.unitScaleToMm
    }

    /**
     * Applies the rotation part only and then normalizes, so neither translation nor unit scale
     * affects a direction.
     */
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
        return (transformFor(directoryBySequence, directoryByParameter, transforms, entry)?.applyDir(raw) ?: raw).normalized()
    }

    /**
     * Stores model-space samples under every key of the entity. Lists with fewer than two points
     * are ignored.
     */
    private fun rememberCurve(
        curveSamplesByPointer: HashMap<Int, List<Vec3>>,
        entity: IgesParameterEntity,
        entry: IgesDirectoryEntry?,
        points: List<Vec3>,
    ) {
        if (points.size < 2) return
        rememberPointerValue(entity, entry, curveSamplesByPointer, points)
    }

    /**
     * Stores (u, v) samples and counts each stored curve once. This count feeds the parameter trim
     * curve diagnostic.
     */
    private fun rememberParameterUv(
        parameterCurveSamplesByPointer: HashMap<Int, List<Pair<Double, Double>>>,
        parameterTrimCurveCount: Ref.IntRef,
        entity: IgesParameterEntity,
        entry: IgesDirectoryEntry?,
        uv: List<Pair<Double, Double>>,
    ) {
        if (uv.size < 2) return
        rememberPointerValue(entity, entry, parameterCurveSamplesByPointer, uv)
        parameterTrimCurveCount.element += 1
    }

    /**
     * Keeps only x and y of each sampled point as (u, v) and drops non-finite pairs. The curve is
     * ignored when fewer than two pairs remain.
     */
    private fun rememberParameterCurve(
        parameterCurveSamplesByPointer: HashMap<Int, List<Pair<Double, Double>>>,
        parameterTrimCurveCount: Ref.IntRef,
        entity: IgesParameterEntity,
        entry: IgesDirectoryEntry?,
        points: List<Vec3>,
    ) {
        val uv = points
            .map { it.x to it.y }
            .filter { it.first.isFinite() && it.second.isFinite() }
        if (uv.size < 2) return
        rememberParameterUv(parameterCurveSamplesByPointer, parameterTrimCurveCount, entity, entry, uv)
    }

    /**
     * Generic store used for points, directions, surfaces, lists and records, all keyed like
     * curves.
     */
    private fun <T> remember(
        entity: IgesParameterEntity,
        entry: IgesDirectoryEntry?,
        store: MutableMap<Int, T>,
        value: T,
    ) {
        rememberPointerValue(entity, entry, store, value)
    }

    /**
     * Adds one polyline snap edge and one display segment per pair of consecutive points. exact is
     * passed on to SnapEdge.Poly unchanged.
     */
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
        for (i in 0 until points.lastIndex) {
            addDisplaySegment(bounds, displaySegmentCount, skippedDisplaySegmentCount, displayEdges, points[i], points[i + 1])
        }
    }



    /**
     * Fills one closed, nearly planar loop. The last point must return to the first within the
     * closing tolerance and is then dropped, and every point must lie within the plane tolerance
     * of the first. Points are projected into a frame on that plane, triangulated by Earcut, and
     * emitted with the plane normal as the preferred normal. Returns the number of triangles
     * emitted, and 0 on any rejection.
     */
    private fun triangulateClosedLoop(
        triangleIndices: IntAccumulator,
        skippedTriangleCount: Ref.IntRef,
        bounds: BoundsAccumulator,
        trianglePositions: FloatAccumulator,
        triangleNormals: FloatAccumulator,
        points: List<Vec3>,
    ): Int {
        if (triangleBudgetFull(triangleIndices)) return 0
        if (points.size < 4) return 0

        val diagonal = minPoint(points).distanceTo(maxPoint(points))
        val closeTolerance = max(1e-6, diagonal * CLOSED_LOOP_ENDPOINT_RATIO)
        if (points.first().distanceTo(points.last()) > closeTolerance) return 0

        val ring = points.dropLast(1)
        if (ring.size < 3) return 0
        val planeNormal = newellNormal(ring)
        val planeTolerance = max(1e-5, diagonal * CLOSED_LOOP_PLANE_TOLERANCE_RATIO)
        // Each point's distance from the plane through the first point is checked against the
        // tolerance. A single outlier rejects the whole loop.
        if (ring.any { kotlin.math.abs((it - ring.first()).dot(planeNormal)) > planeTolerance }) return 0

        val sketchFrame = Frame.from(ring.first(), planeNormal, null)
        val ringCoordinates = DoubleArray(ring.size * 2)
        for (index in ring.indices) {
            val uv = sketchFrame.toUV(ring[index])
            ringCoordinates[index * 2] = uv.first
            ringCoordinates[index * 2 + 1] = uv.second
        }

        // No hole starts, because the loop is a single outer ring.
        val ringStartIndices = intArrayOf()
        val triangles = Earcut.triangulate(ringCoordinates, ringStartIndices, 2)
        if (triangles.isEmpty()) return 0

        var triangleCount = 0
        var triangleIndex = 0
        // Earcut output is read three indices at a time into ring, and the loop stops when the
        // budget fills.
        while (
            triangleIndex + 2 < triangles.size &&
            !triangleBudgetFull(triangleIndices)
        ) {
            val a = ring[triangles[triangleIndex]]
            val b = ring[triangles[triangleIndex + 1]]
            val c = ring[triangles[triangleIndex + 2]]
            addTriangle(
                skippedTriangleCount,
                bounds,
                trianglePositions,
                triangleIndices,
                triangleNormals,
                a,
                b,
                c,
                planeNormal,
            )
            triangleCount += 1
            triangleIndex += 3
        }
        return triangleCount
    }

    /**
     * Drops consecutive points within 1e-7 of each other, and a final point within 1e-6 of the
     * first. A closed polyline thus becomes an open ring without repeated vertices.
     */
    private fun cleanClosed(points: List<Vec3>): List<Vec3> {
        val cleaned = ArrayList<Vec3>()
        for (point in points) {
            if (cleaned.isEmpty() || cleaned.last().distanceTo(point) > 1e-7) {
                cleaned += point
            }
        }
        if (cleaned.size > 1 && cleaned.first().distanceTo(cleaned.last()) <= 1e-6) {
            cleaned.removeAt(cleaned.lastIndex)
        }
        return cleaned
    }

    /**
     * Fills several closed model-space rings lying in one plane: the largest is treated as the
     * outer boundary and the rest as holes. Each ring must close within its own tolerance, and
     * after cleaning every point of every ring must lie within the plane tolerance of the outer
     * plane. Any rejection returns 0, so a non-planar boundary on an unknown base stays edge-only.
     */
    private fun triangulatePlanarModelSpaceRings(
        triangleIndices: IntAccumulator,
        skippedTriangleCount: Ref.IntRef,
        bounds: BoundsAccumulator,
        trianglePositions: FloatAccumulator,
        triangleNormals: FloatAccumulator,
        rings: List<List<Vec3>>,
    ): Int {
        if (triangleBudgetFull(triangleIndices)) return 0
        if (rings.isEmpty()) return 0

        val validRings = rings.mapNotNull { ring ->
            if (ring.size < 4) return@mapNotNull null
            val diagonal = minPoint(ring).distanceTo(maxPoint(ring))
            val closeTolerance = max(1e-6, diagonal * CLOSED_LOOP_ENDPOINT_RATIO)
            if (ring.first().distanceTo(ring.last()) > closeTolerance) return@mapNotNull null
            cleanClosed(ring).takeIf { it.size >= 3 }
        }
        if (validRings.isEmpty()) return 0

        // The ring with the largest extent is taken as the outer boundary, the rest become holes.
        val outer = validRings.maxByOrNull { minPoint(it).distanceTo(maxPoint(it)) } ?: return 0
        val planeNormal = newellNormal(outer)
        if (planeNormal.length() <= 1e-9) return 0

        val ordered = listOf(outer) + validRings.filterNot { it === outer }
        val allPoints = ordered.flatten()
        val diagonal = minPoint(allPoints).distanceTo(maxPoint(allPoints))
        val planeTolerance = max(PLANAR_MODEL_SPACE_RING_MIN_DIMENSION, diagonal * CLOSED_LOOP_PLANE_TOLERANCE_RATIO)
        // Uses the tolerance of the combined extent of all rings, so a small hole is measured
        // against the whole face.
        if (ordered.any { ring -> ring.any { kotlin.math.abs((it - outer.first()).dot(planeNormal)) > planeTolerance } }) {
            return 0
        }

        val frame = Frame.from(outer.first(), planeNormal, null)
        val flatCoordinates = mutableListOf<Double>()
        // Vertex offsets where each hole begins. An outer ring of 5 points and one hole of 4 give
        // [5].
        val holeStartIndices = mutableListOf<Int>()
        var vertexOffset = 0
        ordered.forEachIndexed { ringIndex, ring ->
            if (ringIndex > 0) holeStartIndices += vertexOffset
            ring.forEach { vertex ->
                val uv = frame.toUV(vertex)
                flatCoordinates += uv.first
                flatCoordinates += uv.second
            }
            vertexOffset += ring.size
        }

        val triangles = Earcut.triangulate(flatCoordinates.toDoubleArray(), holeStartIndices.toIntArray(), 2)
        if (triangles.isEmpty()) return 0

        // Built the same way as the coordinates, so Earcut indices map straight back to 3D points.
        val flatPoints = ordered.flatten()
        var triangleCount = 0
        var triangleIndex = 0
        while (
            triangleIndex + 2 < triangles.size &&
            !triangleBudgetFull(triangleIndices)
        ) {
            addTriangle(
                skippedTriangleCount,
                bounds,
                trianglePositions,
                triangleIndices,
                triangleNormals,
                flatPoints[triangles[triangleIndex]],
                flatPoints[triangles[triangleIndex + 1]],
                flatPoints[triangles[triangleIndex + 2]],
                planeNormal,
            )
            triangleCount += 1
            triangleIndex += 3
        }
        return triangleCount
    }

    /**
     * Same cleaning as cleanClosed. Used by the parametric fill paths and to rank B-rep rings by
     * point count.
     */
    private fun cleanedClosedRing(points: List<Vec3>): List<Vec3> {
        val cleaned = ArrayList<Vec3>()
        for (point in points) {
            if (cleaned.isEmpty() || cleaned.last().distanceTo(point) > 1e-7) {
                cleaned += point
            }
        }
        if (cleaned.size > 1 && cleaned.first().distanceTo(cleaned.last()) <= 1e-6) {
            cleaned.removeAt(cleaned.lastIndex)
        }
        return cleaned
    }

    // Blends the triangle's UV corners with barycentric weights bWeight/n and cWeight/n.
    private fun uvPoint(
        n: Int,
        au: Double,
        bu: Double,
        cu: Double,
        av: Double,
        bv: Double,
        cv: Double,
        bWeight: Int,
        cWeight: Int,
    ): Pair<Double, Double> {
        val b = bWeight.toDouble() / n
        val c = cWeight.toDouble() / n
        val a = 1.0 - b - c
        return Pair(a * au + b * bu + c * cu, a * av + b * bv + c * cv)
    }

    /**
     * Core filler for trimmed surfaces. Each cleaned ring is mapped to (u, v) by uvForPoint; the
     * first ring is the outer boundary and the rest are holes for Earcut in parameter space, and
     * each UV triangle maps back through pointForUv. uvForPoint receives the UVs already computed
     * for its ring, so angles can be unwrapped against the previous point. With subdivide above 1,
     * each UV triangle is split into n² smaller ones to follow the curved surface between boundary
     * points.
     */
    private fun triangulateParametricRings(
        triangleIndices: IntAccumulator,
        skippedTriangleCount: Ref.IntRef,
        bounds: BoundsAccumulator,
        trianglePositions: FloatAccumulator,
        triangleNormals: FloatAccumulator,
        rings: List<List<Vec3>>,
        uvForPoint: (Vec3, List<Pair<Double, Double>>) -> Pair<Double, Double>,
        pointForUv: (Double, Double) -> Vec3,
        preferredNormal: Vec3? = null,
        subdivide: Int = 1,
    ): Int {
        if (triangleBudgetFull(triangleIndices)) return 0
        if (rings.isEmpty()) return 0

        // Rings with fewer than three distinct points are dropped, and the first ring that remains
        // acts as the outer boundary, so the order of rings matters.
        val cleanRings = rings.map { cleanedClosedRing(it) }.filter { it.size >= 3 }
        if (cleanRings.isEmpty()) return 0

        val flatCoordinates = mutableListOf<Double>()
        val holeStartIndices = mutableListOf<Int>()

        val parameterRings = ArrayList<List<Pair<Double, Double>>>()
        for (ring in cleanRings) {
            val ringUv = ArrayList<Pair<Double, Double>>(ring.size)
            for (point in ring) {
                // Passing the growing list lets unwrapTheta keep theta continuous along the ring,
                // so a ring crossing ±π does not jump by a full turn.
                val uv = uvForPoint(point, ringUv)
                ringUv += uv
            }
            parameterRings += ringUv
        }

        var vertexOffset = 0
        parameterRings.forEachIndexed { ringIndex, ring ->
            if (ringIndex > 0) holeStartIndices += vertexOffset
            ring.forEach { (u, v) ->
                flatCoordinates += u
                flatCoordinates += v
            }
            vertexOffset += ring.size
        }

        val triangles = Earcut.triangulate(flatCoordinates.toDoubleArray(), holeStartIndices.toIntArray(), 2)
        if (triangles.isEmpty()) return 0

        var triangleCount = 0
        var triangleIndex = 0
        while (
            triangleIndex + 2 < triangles.size &&
            !triangleBudgetFull(triangleIndices)
        ) {
                val au = flatCoordinates[triangles[triangleIndex] * 2]
                val av = flatCoordinates[triangles[triangleIndex] * 2 + 1]
                val bu = flatCoordinates[triangles[triangleIndex + 1] * 2]
                val bv = flatCoordinates[triangles[triangleIndex + 1] * 2 + 1]
                val cu = flatCoordinates[triangles[triangleIndex + 2] * 2]
                val cv = flatCoordinates[triangles[triangleIndex + 2] * 2 + 1]

                // A subdivide value of 0 or less is treated as 1.
                val n = subdivide.coerceAtLeast(1)
                if (n == 1) {
                    val a = pointForUv(au, av)
                    val b = pointForUv(bu, bv)
                    val c = pointForUv(cu, cv)
                    addTriangle(
                        skippedTriangleCount,
                        bounds,
                        trianglePositions,
                        triangleIndices,
                        triangleNormals,
                        a,
                        b,
                        c,
                        preferredNormal,
                    )
                    triangleCount += 1
                } else {
                    // Split the UV triangle into n * n smaller triangles and map each back to the surface.
                    for (i in 0 until n) {
                        // Row i holds n - i upright triangles and n - i - 1 inverted ones. With n
                        // 2 that is 3 + 1 = 4 triangles, n² in total.
                        for (j in 0 until (n - i)) {
                            // The budget is checked before each small triangle, so later rows hit
                            // the same check and emit nothing once the cap is reached.
                            if (triangleBudgetFull(triangleIndices)) {
                                break
                            }
                            val uv00 = uvPoint(n, au, bu, cu, av, bv, cv, i, j)
                            val uv10 = uvPoint(n, au, bu, cu, av, bv, cv, i + 1, j)
                            val uv01 = uvPoint(n, au, bu, cu, av, bv, cv, i, j + 1)
                            addTriangle(
                                skippedTriangleCount,
                                bounds,
                                trianglePositions,
                                triangleIndices,
                                triangleNormals,
                                pointForUv(uv00.first, uv00.second),
                                pointForUv(uv10.first, uv10.second),
                                pointForUv(uv01.first, uv01.second),
                                preferredNormal,
                            )
                            triangleCount += 1
                            if (j < n - i - 1) {
                                val uv11 = uvPoint(n, au, bu, cu, av, bv, cv, i + 1, j + 1)
                                addTriangle(
                                    skippedTriangleCount,
                                    bounds,
                                    trianglePositions,
                                    triangleIndices,
                                    triangleNormals,
                                    pointForUv(uv10.first, uv10.second),
                                    pointForUv(uv11.first, uv11.second),
                                    pointForUv(uv01.first, uv01.second),
                                    preferredNormal,
                                )
                                triangleCount += 1
                            }
                        }
                    }
                }
                triangleIndex += 3
        }

        return triangleCount
    }



    /**
     * Plane fill from model-space rings. The UVs are coordinates in the plane frame, so mapping
     * back reprojects each boundary point onto the plane. The stored normal is preferred, so the
     * winding follows the plane's orientation.
     */
    private fun triangulatePlaneRings(
        triangleIndices: IntAccumulator,
        skippedTriangleCount: Ref.IntRef,
        bounds: BoundsAccumulator,
        trianglePositions: FloatAccumulator,
        triangleNormals: FloatAccumulator,
        surface: IgesAnalyticSurface.Plane,
        rings: List<List<Vec3>>
    ): Int {
        val frame = Frame.from(surface.origin, surface.normal, surface.ref)
        return triangulateParametricRings(
            triangleIndices = triangleIndices,
            skippedTriangleCount = skippedTriangleCount,
            bounds = bounds,
            trianglePositions = trianglePositions,
            triangleNormals = triangleNormals,
            rings = rings,
            uvForPoint = { point, _ -> frame.toUV(point) },
            pointForUv = { u, v ->
                surface.origin
                    .plus(frame.xAxis.times(u))
                    .plus(frame.yAxis.times(v))
            },
            preferredNormal = surface.normal
        )
    }

    /**
     * The pseudo rings already carry (u, v) in x and y, so this selector simply reads them back.
     */
    private val planeUvPointSelector: (Vec3, List<Pair<Double, Double>>) -> Pair<Double, Double> =
        { point, _ -> point.x to point.y }

    /**
     * Plane fill from parameter-space trim curves. UV values are taken as file units and scaled to
     * millimetres along the frame axes from the plane origin: (2, 3) in inches lands 50.8 mm and
     * 76.2 mm along the x and y axes.
     */
    private fun triangulatePlaneUvRings(
        parsed: ParsedIges,
        triangleIndices: IntAccumulator,
        skippedTriangleCount: Ref.IntRef,
        bounds: BoundsAccumulator,
        trianglePositions: FloatAccumulator,
        triangleNormals: FloatAccumulator,
        surface: IgesAnalyticSurface.Plane,
        uvRings: List<List<Pair<Double, Double>>>
    ): Int {
        if (uvRings.isEmpty()) return 0
        val frame = Frame.from(surface.origin, surface.normal, surface.ref)
        val pseudoRings = uvRings.map { ring -> ring.map { (u, v) -> Vec3(u, v, 0.0) } }
        return triangulateParametricRings(
            triangleIndices = triangleIndices,
            skippedTriangleCount = skippedTriangleCount,
            bounds = bounds,
            trianglePositions = trianglePositions,
            triangleNormals = triangleNormals,
            rings = pseudoRings,
            uvForPoint = planeUvPointSelector,
            pointForUv = { u, v ->
                surface.origin
                    .plus(frame.xAxis.times(u * parsed.global.unitScaleToMm))
                    .plus(frame.yAxis.times(v * parsed.global.unitScaleToMm))
            },
            preferredNormal = surface.normal
        )
    }

    // Builds an orthonormal frame whose z axis follows the surface axis and whose x axis points towards ref.
    private fun cylindricalFrame(axis: Vec3, ref: Vec3): Frame {
        val z = axis.normalized().let { if (it.length() > 1e-9) it else Vec3(0.0, 0.0, 1.0) }
        // Removes the part of ref that lies along the axis. If ref is parallel to the axis, world
        // x is used instead, or world y when the axis is close to x.
        var x = ref.minus(z.times(ref.dot(z)))
        if (x.length() < 1e-9) {
            x = if (kotlin.math.abs(z.x) < 0.9) Vec3(1.0, 0.0, 0.0) else Vec3(0.0, 1.0, 0.0)
        }
        x = x.minus(z.times(x.dot(z))).normalized()
        val y = z.cross(x).normalized()
        // The frame's origin is zero, so callers add the surface origin themselves.
        return Frame(Vec3(0.0, 0.0, 0.0), x, y, z)
    }

    // Shifts theta by whole turns so that it stays within PI of the previous angle.
    private fun unwrapTheta(theta: Double, previous: Double?): Double {
        if (previous == null) return theta
        var unwrapped = theta
        // Example: previous 3.0 and theta -3.0 differ by -6.0, so theta becomes -3.0 + 2π ≈ 3.28.
        while (unwrapped - previous > PI) {
            unwrapped -= 2 * PI
        }
        while (unwrapped - previous < -PI) {
            unwrapped += 2 * PI
        }
        return unwrapped
    }

    /**
     * Cylinder fill from model-space rings. The UV is the unwrapped angle around the axis and the
     * height along it, both measured in the cylindrical frame. Mapping back uses the stored
     * radius, which pulls boundary points onto the exact cylinder. subdivide is 8 * gridScale kept
     * within 2..16.
     */
    private fun triangulateCylinderRings(
        quality: TessQuality,
        triangleIndices: IntAccumulator,
        skippedTriangleCount: Ref.IntRef,
        bounds: BoundsAccumulator,
        trianglePositions: FloatAccumulator,
        triangleNormals: FloatAccumulator,
        surface: IgesAnalyticSurface.Cylinder,
        rings: List<List<Vec3>>
    ): Int {
        // A zero or near-zero radius would collapse every triangle, so no fill is attempted.
        if (surface.radius <= 1e-9) return 0
        val frame = cylindricalFrame(surface.axis, surface.ref)
        return triangulateParametricRings(
            triangleIndices = triangleIndices,
            skippedTriangleCount = skippedTriangleCount,
            bounds = bounds,
            trianglePositions = trianglePositions,
            triangleNormals = triangleNormals,
            rings = rings,
            uvForPoint = { point3d, existing ->
                val delta = point3d.minus(surface.origin)
                val theta = atan2(delta.dot(frame.yAxis), delta.dot(frame.xAxis))
                val unwrapped = unwrapTheta(theta, existing.lastOrNull()?.first)
                unwrapped to delta.dot(frame.zAxis)
            },
            pointForUv = { theta, h ->
                surface.origin
                    .plus(frame.xAxis.times(cos(theta) * surface.radius))
                    .plus(frame.yAxis.times(sin(theta) * surface.radius))
                    .plus(frame.zAxis.times(h))
            },
            subdivide = max(2, min(16, (8 * quality.gridScale).toInt()))
        )
    }

    private val cylinderUvSelector: (Vec3, List<Pair<Double, Double>>) -> Pair<Double, Double> =
        { point, _ -> point.x to point.y }

    /**
     * Parameter curves on a cylinder are read as (angle in radians, height in file units). Only
     * the height is unit-scaled: the angle has no unit, and the radius was scaled when it was
     * parsed.
     */
    private fun triangulateCylinderUvRings(
        quality: TessQuality,
        parsed: ParsedIges,
        triangleIndices: IntAccumulator,
        skippedTriangleCount: Ref.IntRef,
        bounds: BoundsAccumulator,
        trianglePositions: FloatAccumulator,
        triangleNormals: FloatAccumulator,
        surface: IgesAnalyticSurface.Cylinder,
        uvRings: List<List<Pair<Double, Double>>>
    ): Int {
        if (uvRings.isEmpty() || surface.radius <= 1e-9) return 0
        val frame = cylindricalFrame(surface.axis, surface.ref)
        val pseudoRings = uvRings.map { ring -> ring.map { (theta, height) -> Vec3(theta, height, 0.0) } }
        return triangulateParametricRings(
            triangleIndices = triangleIndices,
            skippedTriangleCount = skippedTriangleCount,
            bounds = bounds,
            trianglePositions = trianglePositions,
            triangleNormals = triangleNormals,
            rings = pseudoRings,
            uvForPoint = cylinderUvSelector,
            pointForUv = { theta, heightRaw ->
                val height = heightRaw * parsed.global.unitScaleToMm
                surface.origin
                    .plus(frame.xAxis.times(cos(theta) * surface.radius))
                    .plus(frame.yAxis.times(sin(theta) * surface.radius))
                    .plus(frame.zAxis.times(height))
            },
            subdivide = max(2, min(16, (8 * quality.gridScale).toInt()))
        )
    }

    /**
     * Cone fill from model-space rings. The radius grows with height by tan of the semi-angle from
     * the stored radius at the origin, and is floored at 0 past the apex. Radius 10 and a
     * semi-angle of π/4 give radius 15 at height 5.
     */
    private fun triangulateConeRings(
        quality: TessQuality,
        triangleIndices: IntAccumulator,
        skippedTriangleCount: Ref.IntRef,
        bounds: BoundsAccumulator,
        trianglePositions: FloatAccumulator,
        triangleNormals: FloatAccumulator,
        surface: IgesAnalyticSurface.Cone,
        rings: List<List<Vec3>>
    ): Int {
        val slope = tan(surface.angle)
        val frame = cylindricalFrame(surface.axis, surface.ref)
        return triangulateParametricRings(
            triangleIndices = triangleIndices,
            skippedTriangleCount = skippedTriangleCount,
            bounds = bounds,
            trianglePositions = trianglePositions,
            triangleNormals = triangleNormals,
            rings = rings,
            uvForPoint = { point3d, existing ->
                val delta = point3d.minus(surface.origin)
                val theta = atan2(delta.dot(frame.yAxis), delta.dot(frame.xAxis))
                val unwrapped = unwrapTheta(theta, existing.lastOrNull()?.first)
                unwrapped to delta.dot(frame.zAxis)
            },
            pointForUv = { theta, h ->
                val radius = max(0.0, surface.radius + h * slope)
                surface.origin
                    .plus(frame.xAxis.times(cos(theta) * radius))
                    .plus(frame.yAxis.times(sin(theta) * radius))
                    .plus(frame.zAxis.times(h))
            },
            subdivide = max(2, min(16, (8 * quality.gridScale).toInt()))
        )
    }

    private val coneUvSelector: (Vec3, List<Pair<Double, Double>>) -> Pair<Double, Double> =
        { point, _ -> point.x to point.y }

    /**
     * Same cone mapping for (angle, height) trim curves, with the height scaled from file units
     * before the radius is computed.
     */
    private fun triangulateConeUvRings(
        quality: TessQuality,
        parsed: ParsedIges,
        triangleIndices: IntAccumulator,
        skippedTriangleCount: Ref.IntRef,
        bounds: BoundsAccumulator,
        trianglePositions: FloatAccumulator,
        triangleNormals: FloatAccumulator,
        surface: IgesAnalyticSurface.Cone,
        uvRings: List<List<Pair<Double, Double>>>
    ): Int {
        if (uvRings.isEmpty()) return 0
        val slope = tan(surface.angle)
        val frame = cylindricalFrame(surface.axis, surface.ref)
        val pseudoRings = uvRings.map { ring -> ring.map { (theta, height) -> Vec3(theta, height, 0.0) } }
        return triangulateParametricRings(
            triangleIndices = triangleIndices,
            skippedTriangleCount = skippedTriangleCount,
            bounds = bounds,
            trianglePositions = trianglePositions,
            triangleNormals = triangleNormals,
            rings = pseudoRings,
            uvForPoint = coneUvSelector,
            pointForUv = { theta, heightRaw ->
                val height = heightRaw * parsed.global.unitScaleToMm
                val radius = max(0.0, surface.radius + height * slope)
                surface.origin
                    .plus(frame.xAxis.times(cos(theta) * radius))
                    .plus(frame.yAxis.times(sin(theta) * radius))
                    .plus(frame.zAxis.times(height))
            },
            subdivide = max(2, min(16, (8 * quality.gridScale).toInt()))
        )
    }



    /**
     * Vertex indices in loops and edges are 1-based: index 1 reads the first vertex, while 0 or an
     * out-of-range index gives null.
     */
    private fun vertexAt(vertexLists: HashMap<Int, IgesVertexList>, listPointer: Int, index: Int): Vec3? =
        vertexLists[listPointer]?.vertices?.getOrNull(index - 1)

    /**
     * Prefers the sampled curve of the edge. When that is missing, it falls back to the straight
     * segment between the edge's two vertices, or to an empty list if either vertex is missing.
     */
    private fun edgeSegment(
        curveSamplesByPointer: HashMap<Int, List<Vec3>>,
        vertexLists: HashMap<Int, IgesVertexList>,
        edge: IgesBrepEdge,
    ): List<Vec3> {
        curveSamplesByPointer[edge.curvePointer]
            ?.takeIf { it.size >= 2 }
            ?.let { return it }
        return listOf(
            vertexAt(vertexLists, edge.startVertexListPointer, edge.startIndex),
            vertexAt(vertexLists, edge.endVertexListPointer, edge.endIndex),
        ).takeIf { it.all { point -> point != null } }.orEmpty().map { requireNotNull(it) }
    }

    /**
     * Joins a polyline onto target. The segment is reversed when its last point is nearer to the
     * current end than its first, and a joint point within 1e-6 is not duplicated. A target ending
     * at (1,0,0) with segment (2,0,0)..(1,0,0) gets (1,0,0) then (2,0,0) appended, after its own
     * end point is removed.
     */
    private fun appendSegment(target: MutableList<Vec3>, segmentIn: List<Vec3>) {
        if (segmentIn.isEmpty()) return
        val segment =
            if (target.isNotEmpty() && target.last().distanceTo(segmentIn.last()) < target.last().distanceTo(segmentIn.first())) {
                segmentIn.asReversed()
            } else {
                segmentIn
            }
        // The end of target is removed rather than the start of the segment, so the joint takes
        // the new segment's coordinates.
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

    /**
     * UV version of appendSegment, using a 1e-9 joint tolerance.
     */
    private fun appendUvSegment(target: MutableList<Pair<Double, Double>>, segmentIn: List<Pair<Double, Double>>) {
        if (segmentIn.isEmpty()) return
        val segment =
            if (target.isNotEmpty() && uvDistance(target.last(), segmentIn.last()) < uvDistance(target.last(), segmentIn.first())) {
                segmentIn.asReversed()
            } else {
                segmentIn
            }
        if (target.isNotEmpty() && uvDistance(target.last(), segment.first()) <= 1e-9) {
            target.removeAt(target.lastIndex)
        }
        target += segment
    }

    /**
     * Builds one model-space ring from a loop's uses, in order. An edge use (type 0) takes the
     * edge's samples, a vertex use (type 1) takes a single point, and other types are skipped.
     * Each piece is reversed when its sense flag is off, then joined by appendSegment, and the
     * ring is closed by repeating its first point when needed.
     */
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
                    val edge = edgeLists[use.pointer]?.edges?.getOrNull(use.index - 1) ?: return@forEach
                    edgeSegment(curveSamplesByPointer, vertexLists, edge)
                }

                1 -> {
                    val point = vertexAt(vertexLists, use.pointer, use.index) ?: return@forEach
                    listOf(point)
                }

                else -> return@forEach
            }
            appendSegment(out, if (use.agreesWithCurve) segment else segment.asReversed())
        }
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
        // Names the base kind for failure codes, for example MISSING_BOUNDARY_POINTER_CYLINDER. It
        // gives UNKNOWN_BASE when the pointer is null or appears in neither map.
        if (pointer == null) return "UNKNOWN_BASE"
        return when (surfaceForPointer(surfaceByPointer, pointer)) {
            is IgesAnalyticSurface.Plane -> "PLANE"
            is IgesAnalyticSurface.Cylinder -> "CYLINDER"
            is IgesAnalyticSurface.Cone -> "CONE"
            is IgesAnalyticSurface.Revolution -> "REVOLUTION"
            is IgesAnalyticSurface.Ruled -> "RULED"
            null -> if (bsplineSurfaceForPointer(bsplineSurfaceByPointer, pointer) != null) "BSPLINE" else "UNKNOWN_BASE"
        }
    }

    private fun rememberBsplineSurface(
        bsplineSurfaceByPointer: HashMap<Int, IgesBsplineSurface>,
        entity: IgesParameterEntity,
        entry: IgesDirectoryEntry?,
        surface: IgesBsplineSurface,
    ) {
        rememberPointerValue(entity, entry, bsplineSurfaceByPointer, surface)
    }

    /**
     * Type 108 stores the plane as A, B, C, D with Ax + By + Cz = D. The origin is the plane point
     * nearest the coordinate origin, (A, B, C) * D / |ABC|², so (0, 0, 2) with D 4 gives origin
     * (0, 0, 2). Origin and normal are then transformed, and the frame is derived from the normal
     * alone.
     */
    private fun parsePlaneSurface(
        parsed: ParsedIges,
        directoryBySequence: Map<Int, IgesDirectoryEntry>,
        directoryByParameter: Map<Int, IgesDirectoryEntry>,
        transforms: Map<Int, IgesTransform>,
        entity: IgesParameterEntity,
        entry: IgesDirectoryEntry?,
    ): IgesAnalyticSurface.Plane? {
        if (entity.values.size < 4) return null
        val rawNormal = Vec3(entity.values[0], entity.values[1], entity.values[2])
        val rawLen2 = rawNormal.dot(rawNormal)
        if (!rawLen2.isFinite() || rawLen2 <= 1e-18) return null
        val rawOrigin = rawNormal * (entity.values[3] / rawLen2)
        val origin = transformForPoint(parsed, directoryBySequence, directoryByParameter, transforms, entry, rawOrigin.x, rawOrigin.y, rawOrigin.z)
        val normal = transformForDirection(directoryBySequence, directoryByParameter, transforms, entry, rawNormal.x, rawNormal.y, rawNormal.z)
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

    /**
     * Reference direction for theta 0: the radial direction of the first generator point that lies
     * off the axis, so the generator itself sits at angle 0. If every point lies on the axis, the
     * frame's x axis is used.
     */
    private fun revolutionReference(
        axisPoint: Vec3,
        axis: Vec3,
        generator: List<Vec3>,
    ): Vec3 {
        generator.forEach { point ->
            val d = point - axisPoint
            val radial = d - (axis * d.dot(axis))
            if (radial.length() > 1e-9) return radial.normalized()
        }
        return Frame.from(axisPoint, axis, null).xAxis
    }

    /**
     * Type 120: slot 0 is the axis line, slot 1 the generatrix, and slots 2-3 the start and end
     * angles (defaults 0 and 2π). Both curves must already be sampled in model space, and each
     * failure records its own reason for the diagnostics. The axis runs from the first axis sample
     * to the last.
     */
    private fun parseRevolutionSurface(
        curveSamplesByPointer: HashMap<Int, List<Vec3>>,
        revolutionSurfaceFailureCounts: LinkedHashMap<String, Int>,
        entity: IgesParameterEntity,
    ): IgesAnalyticSurface.Revolution? {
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
        // The end is raised by whole turns until it is not below the start, and an empty range
        // becomes a full turn: start 1 and end 1 give an end of 1 + 2π.
        while (endAngle < startAngle) endAngle += 2.0 * PI
        if (abs(endAngle - startAngle) < 1e-9) endAngle = startAngle + 2.0 * PI
        val ref = revolutionReference(axisPoint, axis, generator)
        return IgesAnalyticSurface.Revolution(axisPoint, axis, ref, generator, startAngle, endAngle)
    }

    /**
     * Type 118: two rail curves in slots 0-1, and a flag in slot 2 that reverses the second rail
     * when set, so that matching ends are paired. Rails are kept as sampled, without non-finite
     * points.
     */
    private fun parseRuledSurface(
        curveSamplesByPointer: HashMap<Int, List<Vec3>>,
        entity: IgesParameterEntity,
    ): IgesAnalyticSurface.Ruled? {
        val firstPointer = pointer(entity.values.getOrNull(0)) ?: return null
        val secondPointer = pointer(entity.values.getOrNull(1)) ?: return null
        val first = curveSamplesByPointer[firstPointer]?.filter(::finitePoint)?.takeIf { it.size >= 2 } ?: return null
        val second = curveSamplesByPointer[secondPointer]?.filter(::finitePoint)?.takeIf { it.size >= 2 } ?: return null
        return IgesAnalyticSurface.Ruled(first, if (boolValue(entity.values.getOrNull(2))) second.asReversed() else second)
    }

    /**
     * Type 122: slot 0 is the directrix, and slots 1-3 the end point of its generatrix. The offset
     * from the directrix's first sample to that point sweeps the whole directrix, giving a Ruled
     * surface; a zero offset is rejected.
     */
    private fun parseTabulatedCylinderSurface(
        curveSamplesByPointer: HashMap<Int, List<Vec3>>,
        parsed: ParsedIges,
        directoryBySequence: Map<Int, IgesDirectoryEntry>,
        directoryByParameter: Map<Int, IgesDirectoryEntry>,
        transforms: Map<Int, IgesTransform>,
        entity: IgesParameterEntity,
        entry: IgesDirectoryEntry?,
    ): IgesAnalyticSurface.Ruled? {
        val directrixPointer = pointer(entity.values.getOrNull(0)) ?: return null
        val directrix = curveSamplesByPointer[directrixPointer]?.filter(::finitePoint)?.takeIf { it.size >= 2 } ?: return null
        if (entity.values.size < 4) return null
        val terminate = transformForPoint(parsed, directoryBySequence, directoryByParameter, transforms, entry, entity.values[1], entity.values[2], entity.values[3])
        val offset = terminate - directrix.first()
        if (offset.length() <= 1e-9) return null
        return IgesAnalyticSurface.Ruled(directrix, directrix.map { it + offset })
    }

    // Normalized arc-length position (0..1) of the generator point closest to the given point.
    private fun generatorParameter(generator: List<Vec3>, point: Vec3): Double {
        if (generator.size < 2) return 0.0
        val lengths = DoubleArray(generator.size)
        // Projects the point onto each segment, keeps the nearest projection, and returns its
        // cumulative length over the total. Generator (0,0,0), (1,0,0), (3,0,0) with point (2,1,0)
        // gives (1 + 2 * 0.5) / 3 = 2/3.
        for (i in 1 until generator.size) lengths[i] = lengths[i - 1] + generator[i - 1].distanceTo(generator[i])
        val total = lengths.last().coerceAtLeast(1e-9)
        var best = 0.0
        var bestDistance = Double.MAX_VALUE
        for (i in 0 until generator.lastIndex) {
            val a = generator[i]
            val b = generator[i + 1]
            val ab = b - a
            val len2 = ab.dot(ab)
            val local = if (len2 <= 1e-18) 0.0 else ((point - a).dot(ab) / len2).coerceIn(0.0, 1.0)
            val projected = a + (ab * local)
            val distance = projected.distanceTo(point)
            if (distance < bestDistance) {
                bestDistance = distance
                best = (lengths[i] + a.distanceTo(b) * local) / total
            }
        }
        return best.coerceIn(0.0, 1.0)
    }



    /**
     * Inverse of generatorParameter: walks the cumulative lengths to the segment containing t
     * times the total length, then interpolates. On the same generator, t 0.5 targets length 1.5
     * and gives (1.5, 0, 0). t is clamped to 0..1, and a single-point generator returns that
     * point.
     */
    private fun generatorPoint(generator: List<Vec3>, t: Double): Vec3 {
        val clamped = t.coerceIn(0.0, 1.0)
        if (generator.size == 1) return generator.first()

        val cumulative = DoubleArray(generator.size)
        for (index in 1 until generator.size) {
            cumulative[index] = cumulative[index - 1] + generator[index - 1].distanceTo(generator[index])
        }
        val target = clamped * cumulative.last().coerceAtLeast(1e-9)
        for (index in 0 until generator.lastIndex) {
            val start = cumulative[index]
            val end = cumulative[index + 1]
            val length = (end - start).coerceAtLeast(1e-12)
            // The last segment also takes any target beyond its end caused by rounding.
            if (target <= end || index == generator.lastIndex - 1) {
                val local = ((target - start) / length).coerceIn(0.0, 1.0)
                return generator[index] + (generator[index + 1] - generator[index]) * local
            }
        }
        return generator.last()
    }

    /**
     * Theta is the angle of the point's radial offset from ref around the axis, unwrapped against
     * the previous ring point. The point is then rotated back by theta into the generator's
     * half-plane, and t is its nearest arc-length position on the generator.
     */
    private fun revolutionUv(
        surface: IgesAnalyticSurface.Revolution,
        point: Vec3,
        existing: List<Pair<Double, Double>>
    ): Pair<Double, Double> {
        val offset = point - surface.axisPoint
        val radial = offset - surface.axis * offset.dot(surface.axis)
        val up = surface.axis.cross(surface.ref).normalized()
        val rawTheta = atan2(radial.dot(up), radial.dot(surface.ref))
        val previousU = existing.lastOrNull()?.first
        val theta = unwrapTheta(rawTheta, previousU)
        val basePoint = rotateAroundAxis(point, surface.axisPoint, surface.axis, -theta)
        return theta to generatorParameter(surface.generator, basePoint)
    }

    private fun revolutionPoint(
        surface: IgesAnalyticSurface.Revolution,
        theta: Double,
        t: Double
    ): Vec3 {
        val generatorPoint = generatorPoint(surface.generator, t)
        return rotateAroundAxis(generatorPoint, surface.axisPoint, surface.axis, theta)
    }

    /**
     * Takes the points on both rails at the same normalized arc length u, and blends them linearly
     * by v clamped to 0..1.
     */
    private fun ruledPoint(
        surface: IgesAnalyticSurface.Ruled,
        u: Double,
        v: Double
    ): Vec3 {
        val p = generatorPoint(surface.first, u)
        val q = generatorPoint(surface.second, u)
        return p + (q - p) * v.coerceIn(0.0, 1.0)
    }

    /**
     * Brute-force inverse of ruledPoint: tries 33 values of u from 0 to 1, projects the point onto
     * each ruling to get v, and keeps the closest. The resolution in u is therefore 1/32.
     */
    private fun ruledUv(
        surface: IgesAnalyticSurface.Ruled,
        point: Vec3
    ): Pair<Double, Double> {
        var bestU = 0.0
        var bestV = 0.0
        var bestDistance = Double.MAX_VALUE
        val samples = 32
        for (uIndex in 0..samples) {
            val u = uIndex.toDouble() / samples
            val p = generatorPoint(surface.first, u)
            val q = generatorPoint(surface.second, u)
            val direction = q - p
            val denominator = direction.dot(direction)
            val v = if (denominator <= 1e-18) {
                0.0
            } else {
                (point - p).dot(direction) / denominator
            }.coerceIn(0.0, 1.0)
            val sampled = p + direction * v
            val distance = sampled.distanceTo(point)
            if (distance < bestDistance) {
                bestDistance = distance
                bestU = u
                bestV = v
            }
        }
        return bestU to bestV
    }

    /**
     * Maps a UV polyline through the base named by surfacePointer. Plane coordinates and cylinder
     * or cone heights are taken as file units and scaled. Revolution and ruled bases take (theta,
     * t) and (u, v) unchanged. B-spline UVs are evaluated directly, dropping samples with a zero
     * weight sum. An unknown base gives an empty list.
     */
    private fun mapParameterCurveToSurface(
        surfaceByPointer: HashMap<Int, IgesAnalyticSurface>,
        parsed: ParsedIges,
        bsplineSurfaceByPointer: HashMap<Int, IgesBsplineSurface>,
        surfacePointer: Int,
        uv: List<Pair<Double, Double>>
    ): List<Vec3> {
        if (uv.size < 2) return emptyList()
        return when (val surface = surfaceForPointer(surfaceByPointer, surfacePointer)) {
            is IgesAnalyticSurface.Plane -> {
                val frame = Frame.from(surface.origin, surface.normal, surface.ref)
                uv.map { (u, v) ->
                    surface.origin +
                        frame.xAxis * (u * parsed.global.unitScaleToMm) +
                        frame.yAxis * (v * parsed.global.unitScaleToMm)
                }
            }
            is IgesAnalyticSurface.Cylinder -> {
                if (surface.radius <= 1e-9) return emptyList()
                val frame = cylindricalFrame(surface.axis, surface.ref)
                uv.map { (theta, height) ->
                    surface.origin +
                        frame.xAxis * (surface.radius * cos(theta)) +
                        frame.yAxis * (surface.radius * sin(theta)) +
                        frame.zAxis * (height * parsed.global.unitScaleToMm)
                }
            }
            is IgesAnalyticSurface.Cone -> {
                val frame = cylindricalFrame(surface.axis, surface.ref)
                val slope = kotlin.math.tan(surface.angle)
                uv.map { (theta, heightRaw) ->
                    val height = heightRaw * parsed.global.unitScaleToMm
                    val radius = max(0.0, surface.radius + height * slope)
                    surface.origin +
                        frame.xAxis * (radius * cos(theta)) +
                        frame.yAxis * (radius * sin(theta)) +
                        frame.zAxis * height
                }
            }
            is IgesAnalyticSurface.Revolution -> {
                uv.map { (theta, t) -> revolutionPoint(surface, theta, t) }
            }
            is IgesAnalyticSurface.Ruled -> {
                uv.map { (u, v) -> ruledPoint(surface, u, v) }
            }
            null -> {
                val bspline = bsplineSurfaceForPointer(bsplineSurfaceByPointer, surfacePointer) ?: return emptyList()
                uv.mapNotNull { (u, v) -> evaluateRationalBsplineSurface(bspline, u, v) }
            }
        }
    }

    /**
     * UV samples of a curve-on-surface, but only if it lies on the requested surface. The
     * parameter-curve slot is tried first, then the model-curve slot, in case that curve was
     * sampled as UV.
     */
    private fun curveOnSurfaceParameterPoints(
        curveOnSurfaceEntities: Map<Int, IgesCurveOnSurface>,
        parameterCurveSamplesByPointer: Map<Int, List<Pair<Double, Double>>>,
        pointer: Int,
        surfacePointer: Int
    ): List<Pair<Double, Double>> {
        val cos = curveOnSurfaceEntities[pointer] ?: return emptyList()
        if (cos.surfacePointer != surfacePointer) return emptyList()
        return cos.parameterCurvePointer
            ?.let { parameterCurveSamplesByPointer[it] }
            ?.takeIf { it.size >= 2 }
            ?: cos.modelCurvePointer
                ?.let { parameterCurveSamplesByPointer[it] }
                ?.takeIf { it.size >= 2 }
            ?: emptyList()
    }

    /**
     * Model-space points of a curve-on-surface, in priority order: the sampled model curve, then
     * the parameter curve mapped through the base, then any UV samples stored under the
     * model-curve pointer, mapped the same way.
     */
    private fun curveOnSurfacePoints(
        curveOnSurfaceEntities: HashMap<Int, IgesCurveOnSurface>,
        curveSamplesByPointer: HashMap<Int, List<Vec3>>,
        parameterCurveSamplesByPointer: HashMap<Int, List<Pair<Double, Double>>>,
        surfaceByPointer: HashMap<Int, IgesAnalyticSurface>,
        parsed: ParsedIges,
        bsplineSurfaceByPointer: HashMap<Int, IgesBsplineSurface>,
        pointer: Int
    ): List<Vec3> {
        val cos = curveOnSurfaceEntities[pointer] ?: return emptyList()
        cos.modelCurvePointer
            ?.let { curveSamplesByPointer[it] }
            ?.takeIf { it.size >= 2 }
            ?.let { return it }
        cos.parameterCurvePointer
            ?.let { parameterCurveSamplesByPointer[it] }
            ?.takeIf { it.size >= 2 }
            ?.let { uv ->
                return mapParameterCurveToSurface(surfaceByPointer, parsed, bsplineSurfaceByPointer, cos.surfacePointer, uv)
            }
        cos.modelCurvePointer
            ?.let { parameterCurveSamplesByPointer[it] }
            ?.takeIf { it.size >= 2 }
            ?.let { uv ->
                return mapParameterCurveToSurface(surfaceByPointer, parsed, bsplineSurfaceByPointer, cos.surfacePointer, uv)
            }
        return emptyList()
    }

    /**
     * Sammelt die Punkte einer Curve-on-Surface, einer Kurve oder einer Boundary.
     */
    private fun curveOrBoundaryPoints(
        curveSamplesByPointer: HashMap<Int, List<Vec3>>,
        boundaryEntities: HashMap<Int, IgesBoundary>,
        curveOnSurfaceEntities: HashMap<Int, IgesCurveOnSurface>,
        parameterCurveSamplesByPointer: HashMap<Int, List<Pair<Double, Double>>>,
        surfaceByPointer: HashMap<Int, IgesAnalyticSurface>,
        parsed: ParsedIges,
        bsplineSurfaceByPointer: HashMap<Int, IgesBsplineSurface>,
        pointer: Int
    ): List<Vec3> {
        // Lookup order: a curve-on-surface with this pointer, then a plain model curve, then a
        // Boundary whose entries are joined into one ring. Each Boundary entry prefers its model
        // curve, and otherwise maps its first parameter curve that resolves through the boundary's
        // surface.
        curveOnSurfacePoints(
            curveOnSurfaceEntities = curveOnSurfaceEntities,
            curveSamplesByPointer = curveSamplesByPointer,
            parameterCurveSamplesByPointer = parameterCurveSamplesByPointer,
            surfaceByPointer = surfaceByPointer,
            parsed = parsed,
            bsplineSurfaceByPointer = bsplineSurfaceByPointer,
            pointer = pointer
        ).takeIf { it.size >= 2 }?.let { return it }

        curveSamplesByPointer[pointer]?.takeIf { it.size >= 2 }?.let { return it }

        val boundary = boundaryEntities[pointer] ?: return emptyList()
        val combined = mutableListOf<Vec3>()
        for (curve in boundary.curves) {
            val segment = curve.modelCurvePointer?.let { model ->
                curveSamplesByPointer[model]
            } ?: curve.parameterCurvePointers.firstNotNullOfOrNull { pcurve ->
                parameterCurveSamplesByPointer[pcurve]?.let { uv ->
                    mapParameterCurveToSurface(
                        surfaceByPointer,
                        parsed,
                        bsplineSurfaceByPointer,
                        boundary.surfacePointer,
                        uv
                    )
                }?.takeIf { it.size >= 2 }
            } ?: continue
            appendSegment(
                combined,
                if (curve.agreesWithCurve) segment else segment.asReversed()
            )
        }
        // Closes the joined ring by repeating its first point, so the fill paths see the first and
        // last points meeting.
        if (combined.size >= 3 && combined.first().distanceTo(combined.last()) > 1e-6) {
            combined.add(combined.first())
        }
        return combined
    }


    /**
     * Per-import limit on approximateBsplineUv searches. Each search costs 49 coarse and 25
     * refining surface evaluations.
     */
    private const val BSPLINE_UV_RECOVERY_BUDGET = 4_000

    /**
     * UV counterpart of curveOrBoundaryPoints for a given base. It tries a curve-on-surface on
     * that base, then a raw parameter curve under the pointer, then a Boundary on the same base,
     * whose entries' first available parameter curves are joined and closed. A Boundary on another
     * base gives nothing.
     */
    private fun curveOrBoundaryParameterPoints(
        parameterCurveSamplesByPointer: Map<Int, List<Pair<Double, Double>>>,
        boundaryEntities: Map<Int, IgesBoundary>,
        curveOnSurfaceEntities: Map<Int, IgesCurveOnSurface>,
        pointer: Int,
        surfacePointer: Int,
    ): List<Pair<Double, Double>> {
        curveOnSurfaceParameterPoints(curveOnSurfaceEntities, parameterCurveSamplesByPointer, pointer, surfacePointer).takeIf {
            it.size >= 2
        }?.let { return it }
        parameterCurveSamplesByPointer[pointer]?.takeIf { it.size >= 2 }?.let { return it }

        val boundary = boundaryEntities[pointer] ?: return emptyList()
        if (boundary.surfacePointer != surfacePointer) return emptyList()

        val out = mutableListOf<Pair<Double, Double>>()
        boundary.curves.forEach { boundaryCurve ->
            val uv = boundaryCurve.parameterCurvePointers
                .firstNotNullOfOrNull { parameterCurveSamplesByPointer[it] }
                ?: return@forEach
            val orientedUv = if (boundaryCurve.agreesWithCurve) uv else uv.asReversed()
            appendUvSegment(out, orientedUv)
        }
        if (out.size >= 3 && uvDistance(out.first(), out.last()) > 1e-9) out += out.first()
        return out
    }

    /**
     * Compact counts for failure samples. For a curve-on-surface it shows surface, p=pointer:UV
     * count, m=pointer:model count and mp=UV samples under the model pointer; otherwise it shows
     * direct model and UV counts.
     */
    private fun boundaryDebug(
        curveOnSurfaceEntities: Map<Int, IgesCurveOnSurface>,
        curveSamplesByPointer: Map<Int, List<Vec3>>,
        parameterCurveSamplesByPointer: Map<Int, List<Pair<Double, Double>>>,
        pointer: Int?,
    ): String {
        pointer ?: return "boundary=?"
        curveOnSurfaceEntities[pointer]?.let { cos ->
            val modelPoints = cos.modelCurvePointer?.let { curveSamplesByPointer[it]?.size } ?: 0
            val paramPoints = cos.parameterCurvePointer?.let { parameterCurveSamplesByPointer[it]?.size } ?: 0
            val legacyParamPoints = cos.modelCurvePointer?.let { parameterCurveSamplesByPointer[it]?.size } ?: 0
            return "boundary=$pointer/cos(surface=${cos.surfacePointer},p=${cos.parameterCurvePointer ?: 0}:$paramPoints,m=${cos.modelCurvePointer ?: 0}:$modelPoints,mp=$legacyParamPoints)"
        }
        val modelPoints = curveSamplesByPointer[pointer]?.size ?: 0
        val paramPoints = parameterCurveSamplesByPointer[pointer]?.size ?: 0
        return "boundary=$pointer/direct(model=$modelPoints,param=$paramPoints)"
    }

    /**
     * Fills UV trim rings on a B-spline base and splits each UV triangle into four (subdivide 2).
     * A UV with a zero weight sum maps to a NaN point, which addTriangle drops.
     */
    private fun triangulateBsplineSurfaceRings(
        triangleIndices: IntAccumulator,
        skippedTriangleCount: Ref.IntRef,
        bounds: BoundsAccumulator,
        trianglePositions: FloatAccumulator,
        triangleNormals: FloatAccumulator,
        surface: IgesBsplineSurface,
        uvRings: List<List<Pair<Double, Double>>>,
    ): Int {
        if (triangleBudgetFull(triangleIndices) || uvRings.isEmpty()) return 0
        // UV pairs are carried as Vec3(u, v, 0) so the generic ring triangulator can be reused.
        return triangulateParametricRings(
            triangleIndices,
            skippedTriangleCount,
            bounds,
            trianglePositions,
            triangleNormals,
            rings = uvRings.map { ring -> ring.map { (u, v) -> Vec3(u, v, 0.0) } },
            uvForPoint = { point, _ -> point.x to point.y },
            pointForUv = { u, v ->
                evaluateRationalBsplineSurface(surface, u, v)
                    ?: Vec3(Double.NaN, Double.NaN, Double.NaN)
            },
            subdivide = 2,
        )
    }

    /**
     * Recovers (u, v) for a model-space point by minimizing distance. It samples a 7 by 7 grid
     * over the parameter box, then a 5 by 5 grid at half-step spacing reaching one coarse step
     * either side of the best sample. It returns null when the per-import budget or the triangle
     * budget is used up, counting each refusal.
     */
    private fun approximateBsplineUv(
        bsplineUvRecoveryCount: Ref.IntRef,
        skippedBsplineUvRecoveryCount: Ref.IntRef,
        triangleIndices: IntAccumulator,
        surface: IgesBsplineSurface,
        point: Vec3,
    ): Pair<Double, Double>? {
        if (triangleBudgetFull(triangleIndices) || bsplineUvRecoveryCount.element >= BSPLINE_UV_RECOVERY_BUDGET) {
            skippedBsplineUvRecoveryCount.element++
            return null
        }
        bsplineUvRecoveryCount.element++

        var bestU = surface.u0
        var bestV = surface.v0
        var bestDistance = Double.MAX_VALUE
        fun consider(u: Double, v: Double) {
            val p = evaluateRationalBsplineSurface(surface, u, v) ?: return
            val distance = p.distanceTo(point)
            if (distance < bestDistance) {
                bestDistance = distance
                bestU = u
                bestV = v
            }
        }

        // Coarse grid search, then a local refinement pass around the best sample.
        val coarse = 6
        for (iu in 0..coarse) {
            val u = surface.u0 + (surface.u1 - surface.u0) * iu / coarse
            for (iv in 0..coarse) {
                consider(u, surface.v0 + (surface.v1 - surface.v0) * iv / coarse)
            }
        }
        // Every coarse sample failed to evaluate, so there is no start point for the refinement.
        if (bestDistance.isInfinite() || bestDistance.isNaN()) return null

        var uStep = abs(surface.u1 - surface.u0) / coarse
        var vStep = abs(surface.v1 - surface.v0) / coarse
        repeat(1) {
            for (iu in -2..2) {
                val u = (bestU + iu * uStep * 0.5).coerceIn(
                    min(surface.u0, surface.u1),
                    max(surface.u0, surface.u1),
                )
                for (iv in -2..2) {
                    val v = (bestV + iv * vStep * 0.5).coerceIn(
                        min(surface.v0, surface.v1),
                        max(surface.v0, surface.v1),
                    )
                    consider(u, v)
                }
            }
            uStep *= 0.5
            vStep *= 0.5
        }
        return bestU to bestV
    }

    /**
     * B-rep faces on B-spline bases: every cleaned ring point needs a recovered (u, v). A ring
     * with any point left unrecovered is dropped entirely.
     */
    private fun triangulateBsplineModelRings(
        bsplineUvRecoveryCount: Ref.IntRef,
        skippedBsplineUvRecoveryCount: Ref.IntRef,
        triangleIndices: IntAccumulator,
        skippedTriangleCount: Ref.IntRef,
        bounds: BoundsAccumulator,
        trianglePositions: FloatAccumulator,
        triangleNormals: FloatAccumulator,
        surface: IgesBsplineSurface,
        rings: List<List<Vec3>>,
    ): Int {
        val cleanRings = rings
            .map { cleanedClosedRing(it) }
            .filter { it.size >= 3 }
        if (cleanRings.isEmpty()) return 0
        val uvRings = cleanRings.mapNotNull { ring ->
            val uv = ring.mapNotNull { point ->
                approximateBsplineUv(
                    bsplineUvRecoveryCount = bsplineUvRecoveryCount,
                    skippedBsplineUvRecoveryCount = skippedBsplineUvRecoveryCount,
                    triangleIndices = triangleIndices,
                    surface = surface,
                    point = point,
                )
            }
            uv.takeIf { it.size == ring.size && it.size >= 3 }
        }
        if (uvRings.isEmpty()) return 0
        return triangulateBsplineSurfaceRings(
            triangleIndices = triangleIndices,
            skippedTriangleCount = skippedTriangleCount,
            bounds = bounds,
            trianglePositions = trianglePositions,
            triangleNormals = triangleNormals,
            surface = surface,
            uvRings = uvRings,
        )
    }

    /**
     * Model-space rings on a surface of revolution: UVs come from revolutionUv and points from
     * revolutionPoint, subdivided by 8 * gridScale within 2..16.
     */
    private fun triangulateRevolutionRings(
        quality: TessQuality,
        triangleIndices: IntAccumulator,
        skippedTriangleCount: Ref.IntRef,
        bounds: BoundsAccumulator,
        trianglePositions: FloatAccumulator,
        triangleNormals: FloatAccumulator,
        surface: IgesAnalyticSurface.Revolution,
        rings: List<List<Vec3>>,
    ): Int {
        val axial = max(2, min(16, (8 * quality.gridScale).toInt()))
        return triangulateParametricRings(
            triangleIndices = triangleIndices,
            skippedTriangleCount = skippedTriangleCount,
            bounds = bounds,
            trianglePositions = trianglePositions,
            triangleNormals = triangleNormals,
            rings = rings,
            uvForPoint = { point, existing -> revolutionUv(surface, point, existing) },
            pointForUv = { theta, t -> revolutionPoint(surface, theta, t) },
            subdivide = axial,
        )
    }



    /**
     * File (theta, t) rings on a surface of revolution. The second value goes to revolutionPoint
     * as a 0..1 arc-length position, where generatorPoint clamps it, and no unit scaling is
     * applied.
     */
    private fun triangulateRevolutionUvRings(
        quality: TessQuality,
        triangleIndices: IntAccumulator,
        skippedTriangleCount: Ref.IntRef,
        bounds: BoundsAccumulator,
        trianglePositions: FloatAccumulator,
        triangleNormals: FloatAccumulator,
        surface: IgesAnalyticSurface.Revolution,
        uvRings: List<List<Pair<Double, Double>>>
    ): Int {
        if (uvRings.isEmpty()) return 0
        val rings3 = uvRings.map { ring -> ring.map { (theta, t) -> Vec3(theta, t, 0.0) } }
        val steps = (8 * quality.gridScale).toInt().coerceIn(2, 16)
        return triangulateParametricRings(
            triangleIndices = triangleIndices,
            skippedTriangleCount = skippedTriangleCount,
            bounds = bounds,
            trianglePositions = trianglePositions,
            triangleNormals = triangleNormals,
            rings = rings3,
            // The pseudo rings already carry (theta, t) in x and y.
            uvForPoint = { point, _ -> Pair(point.x, point.y) },
            pointForUv = { theta, t -> revolutionPoint(surface, theta, t) },
            subdivide = steps
        )
    }

    /**
     * Model-space rings on a ruled surface, with UVs from ruledUv. subdivide is 1, so each Earcut
     * triangle maps to exactly one surface triangle.
     */
    private fun triangulateRuledRings(
        triangleIndices: IntAccumulator,
        skippedTriangleCount: Ref.IntRef,
        bounds: BoundsAccumulator,
        trianglePositions: FloatAccumulator,
        triangleNormals: FloatAccumulator,
        surface: IgesAnalyticSurface.Ruled,
        rings: List<List<Vec3>>
    ): Int {
        return triangulateParametricRings(
            triangleIndices = triangleIndices,
            skippedTriangleCount = skippedTriangleCount,
            bounds = bounds,
            trianglePositions = trianglePositions,
            triangleNormals = triangleNormals,
            rings = rings,
            uvForPoint = { point, _ -> ruledUv(surface, point) },
            pointForUv = { u, v -> ruledPoint(surface, u, v) },
            subdivide = 1
        )
    }

    /**
     * File (u, v) rings on a ruled surface, used unchanged as normalized rail and blend positions.
     */
    private fun triangulateRuledUvRings(
        triangleIndices: IntAccumulator,
        skippedTriangleCount: Ref.IntRef,
        bounds: BoundsAccumulator,
        trianglePositions: FloatAccumulator,
        triangleNormals: FloatAccumulator,
        surface: IgesAnalyticSurface.Ruled,
        uvRings: List<List<Pair<Double, Double>>>
    ): Int {
        if (uvRings.isEmpty()) return 0
        val rings = uvRings.map { ring -> ring.map { (u, v) -> Vec3(u, v, 0.0) } }
        return triangulateParametricRings(
            triangleIndices = triangleIndices,
            skippedTriangleCount = skippedTriangleCount,
            bounds = bounds,
            trianglePositions = trianglePositions,
            triangleNormals = triangleNormals,
            rings = rings,
            // The pseudo rings already carry (u, v) in x and y.
            uvForPoint = { point, _ -> Pair(point.x, point.y) },
            pointForUv = { u, v -> ruledPoint(surface, u, v) },
            subdivide = 1
        )
    }

    /** Sampled tessellation of an untrimmed ruled surface. */
    private fun renderUntrimmedRuledSurface(
        triangleIndices: IntAccumulator,
        quality: TessQuality,
        bounds: BoundsAccumulator,
        displaySegmentCount: Ref.IntRef,
        skippedDisplaySegmentCount: Ref.IntRef,
        displayEdges: FloatAccumulator,
        skippedTriangleCount: Ref.IntRef,
        trianglePositions: FloatAccumulator,
        triangleNormals: FloatAccumulator,
        surface: IgesAnalyticSurface.Ruled
    ): Boolean {
        if (triangleBudgetFull(triangleIndices)) return false
        val beforeTriangles = triangleIndices.size / 3

        // Same grid rules as the inline ruled path: u steps are 4 per rail segment times gridScale
        // within 2..48, and v steps are 4 * gridScale within 2..12.
        val majorCount = maxOf(surface.first.size, surface.second.size) - 1
        val uSteps = (majorCount * 4 * quality.gridScale).toInt().coerceAtLeast(2).coerceIn(2, 48)
        val vSteps = (4 * quality.gridScale).toInt().coerceAtLeast(2).coerceIn(2, 12)
        val grid = ArrayList<Vec3>((uSteps + 1) * (vSteps + 1))
        for (i in 0..uSteps) {
            val u = i.toDouble() / uSteps
            for (j in 0..vSteps) {
                val v = j.toDouble() / vSteps
                grid.add(ruledPoint(surface, u, v))
            }
        }

        for (i in 0..uSteps) {
            for (j in 0 until vSteps) {
                val index = i * (vSteps + 1) + j
                addDisplaySegment(
                    bounds, displaySegmentCount, skippedDisplaySegmentCount,
                    displayEdges, grid[index], grid[index + 1]
                )
            }
        }
        for (i in 0 until uSteps) {
            for (j in 0..vSteps) {
                val index = i * (vSteps + 1) + j
                val nextIndex = (i + 1) * (vSteps + 1) + j
                addDisplaySegment(
                    bounds, displaySegmentCount, skippedDisplaySegmentCount,
                    displayEdges, grid[index], grid[nextIndex]
                )
            }
        }

        for (i in 0 until uSteps) {
            if (triangleBudgetFull(triangleIndices)) break
            for (j in 0 until vSteps) {
                if (triangleBudgetFull(triangleIndices)) break
                val a = i * (vSteps + 1) + j
                val b = (i + 1) * (vSteps + 1) + j
                val c = (i + 1) * (vSteps + 1) + j + 1
                val d = i * (vSteps + 1) + j + 1
                addTriangle(
                    skippedTriangleCount, bounds, trianglePositions, triangleIndices,
                    triangleNormals, grid[a], grid[b], grid[c]
                )
                addTriangle(
                    skippedTriangleCount, bounds, trianglePositions, triangleIndices,
                    triangleNormals, grid[a], grid[c], grid[d]
                )
            }
        }
        // Success means at least one triangle was added, not merely that grid edges were drawn.
        return triangleIndices.size / 3 > beforeTriangles
    }

    /**
     * Dispatches a bounded or trimmed fill by the kind of base. Model-space rings are used when
     * any ring has at least four points, otherwise the (u, v) rings. B-spline bases use only (u,
     * v) rings. Revolution, ruled and B-spline successes increment their trimmed counters here.
     * Returns the number of triangles added, and 0 for an unknown base or a full budget.
     */
    private fun fillSurfaceRings(
        trimmedRevolutionSurfaceCount: Ref.IntRef,
        trimmedRuledSurfaceCount: Ref.IntRef,
        trimmedBsplineSurfaceCount: Ref.IntRef,
        triangleIndices: IntAccumulator,
        surfaceByPointer: HashMap<Int, IgesAnalyticSurface>,
        skippedTriangleCount: Ref.IntRef,
        bounds: BoundsAccumulator,
        trianglePositions: FloatAccumulator,
        triangleNormals: FloatAccumulator,
        parsed: ParsedIges,
        quality: TessQuality,
        bsplineSurfaceByPointer: HashMap<Int, IgesBsplineSurface>,
        surfacePointer: Int,
        rings: List<List<Vec3>>,
        uvRings: List<List<Pair<Double, Double>>> = emptyList()
    ): Int {
        if (triangleBudgetFull(triangleIndices)) return 0
        val loopRings = rings.filter { it.size >= 4 }
        val loopUvRings = uvRings.filter { it.size >= 4 }
        return when (val surface = surfaceForPointer(surfaceByPointer, surfacePointer)) {
            is IgesAnalyticSurface.Plane -> if (loopRings.isNotEmpty()) triangulatePlaneRings(
                triangleIndices, skippedTriangleCount, bounds, trianglePositions, triangleNormals, surface, loopRings
            ) else triangulatePlaneUvRings(
                parsed, triangleIndices, skippedTriangleCount, bounds, trianglePositions, triangleNormals,
                surface, loopUvRings
            )
            is IgesAnalyticSurface.Cylinder -> if (loopRings.isNotEmpty()) triangulateCylinderRings(
                quality, triangleIndices, skippedTriangleCount, bounds, trianglePositions, triangleNormals, surface, loopRings
            ) else triangulateCylinderUvRings(
                quality, parsed, triangleIndices, skippedTriangleCount, bounds, trianglePositions, triangleNormals,
                surface, loopUvRings
            )
            is IgesAnalyticSurface.Cone -> if (loopRings.isNotEmpty()) triangulateConeRings(
                quality, triangleIndices, skippedTriangleCount, bounds, trianglePositions, triangleNormals, surface, loopRings
            ) else triangulateConeUvRings(
                quality, parsed, triangleIndices, skippedTriangleCount, bounds, trianglePositions, triangleNormals,
                surface, loopUvRings
            )
            is IgesAnalyticSurface.Revolution -> (if (loopRings.isNotEmpty()) triangulateRevolutionRings(
                quality, triangleIndices, skippedTriangleCount, bounds, trianglePositions, triangleNormals, surface, loopRings
            ) else triangulateRevolutionUvRings(
                quality, triangleIndices, skippedTriangleCount, bounds, trianglePositions, triangleNormals,
                surface, loopUvRings
            )).also { added -> if (added > 0) trimmedRevolutionSurfaceCount.element += 1 }
            is IgesAnalyticSurface.Ruled -> (if (loopRings.isNotEmpty()) triangulateRuledRings(
                triangleIndices, skippedTriangleCount, bounds, trianglePositions, triangleNormals, surface, loopRings
            ) else triangulateRuledUvRings(
                triangleIndices, skippedTriangleCount, bounds, trianglePositions, triangleNormals, surface, loopUvRings
            )).also { added -> if (added > 0) trimmedRuledSurfaceCount.element += 1 }
            null -> {
                val bspline = bsplineSurfaceForPointer(bsplineSurfaceByPointer, surfacePointer)
                    ?: return 0
                val added = triangulateBsplineSurfaceRings(
                    triangleIndices, skippedTriangleCount, bounds, trianglePositions,
                    triangleNormals, bspline, loopUvRings
                )
                if (added > 0) trimmedBsplineSurfaceCount.element += 1
                added
            }
        }
    }



/**
 * Analytic bases in millimetres. Plane: origin, normal and in-plane ref. Cylinder and Cone: a
 * point on the axis, the axis, the radius at that point, and ref for theta 0; Cone adds its
 * semi-angle. Revolution: axis line, ref, generator samples and angle range. Ruled: two rail
 * polylines paired by arc length.
 */
private sealed class IgesAnalyticSurface {
        data class Plane(val origin: Vec3, val normal: Vec3, val ref: Vec3) : IgesAnalyticSurface()
        data class Cylinder(val origin: Vec3, val axis: Vec3, val radius: Double, val ref: Vec3) : IgesAnalyticSurface()
        data class Cone(val origin: Vec3, val axis: Vec3, val radius: Double, val angle: Double, val ref: Vec3) : IgesAnalyticSurface()
        data class Revolution(val axisPoint: Vec3, val axis: Vec3, val ref: Vec3, val generator: List<Vec3>, val startAngle: Double, val endAngle: Double) : IgesAnalyticSurface()
        data class Ruled(val first: List<Vec3>, val second: List<Vec3>) : IgesAnalyticSurface()
    }

/**
 * A type 141 Boundary: the surface pointer, and its entries in traversal order.
 */
private data class IgesBoundary(val surfacePointer: Int, val curves: List<IgesBoundaryCurve>)
    /**
     * modelCurvePointer is null for entries that have only parameter curves. agreesWithCurve false
     * means the entry is traversed in reverse.
     */
    private data class IgesBoundaryCurve(val modelCurvePointer: Int?, val agreesWithCurve: Boolean, val parameterCurvePointers: List<Int>)


    /**
     * A type 143 Bounded surface: its base pointer and its boundary pointers.
     */
    private data class IgesBoundedSurface(
        val surfacePointer: Int,
        val boundaryPointers: List<Int>
    )

    /**
     * Indices are 1-based into the referenced vertex lists, matching vertexAt.
     */
    private data class IgesBrepEdge(
        val curvePointer: Int,
        val startVertexListPointer: Int,
        val startIndex: Int,
        val endVertexListPointer: Int,
        val endIndex: Int
    )


    /**
     * Controls and weights are stored with u varying fastest. u0..u1 and v0..v1 are the clamped
     * evaluation range, and after placeBsplineSurface the controls are in model-space millimetres.
     */
    internal data class IgesBsplineSurface(
        val degreeU: Int,
        val degreeV: Int,
        val knotsU: List<Double>,
        val knotsV: List<Double>,
        val weights: DoubleArray,
        val controls: List<Vec3>,
        val countU: Int,
        val countV: Int,
        val u0: Double,
        val u1: Double,
        val v0: Double,
        val v1: Double
    )

    /**
     * A type 142 record. Either curve pointer may be null, but the parse pass guarantees that at
     * least one is set.
     */
    private data class IgesCurveOnSurface(
        val surfacePointer: Int,
        val parameterCurvePointer: Int?,
        val modelCurvePointer: Int?,
        val preferredRepresentation: Int
    )


    /**
     * One directory entry read from two 80-column lines: the first line's sequence, type,
     * parameter pointer and optional transform pointer, plus the form and label from the second
     * line.
     */
    internal data class IgesDirectoryEntry(
        val directorySequence: Int,
        val type: Int,
        val parameterPointer: Int,
        val transformPointer: Int?,
        val form: Int,
        val label: String,
    )

    /**
     * A parsed parameter entity: its type from the first token, the numeric values after it, and
     * the directory pointer from columns 65-72.
     */
    internal data class IgesParameterEntity(
        val type: Int,
        val values: List<Double>,
        val raw: String,
        val directoryPointer: Int?,
    )

    /**
     * type 0 is an edge use and 1 a vertex use in resolveLoopPoints, and index is 1-based.
     */
    private data class IgesLoopUse(
        val type: Int,
        val pointer: Int,
        val index: Int,
        val agreesWithCurve: Boolean,
        val parameterCurvePointers: List<Int>,
    )

    private data class IgesLoop(
        val uses: List<IgesLoopUse>,
    )

    /**
     * A type 510 face: its base pointer, its loop pointers, and whether the first loop is the
     * outer one.
     */
    private data class IgesFace(
        val surfacePointer: Int,
        val loopPointers: List<Int>,
        val outerLoopFirst: Boolean,
    )

    private data class IgesEdgeList(
        val edges: List<IgesBrepEdge>,
    )

    // Delimiters and model units from the IGES global section; defaults apply when the section omits them.
    internal data class IgesGlobalInfo(
        val parameterDelimiter: Char = ',',
        val recordDelimiter: Char = ';',
        val unitScaleToMm: Double = 1.0,
        val unitName: String = "MM",
    )



    /**
     * entityTypes counts each type over directory entries and parameter entities together, so a
     * well-formed entity is counted twice.
     */
    internal data class ParsedIges(
        val global: IgesGlobalInfo,
        val directoryEntries: List<IgesDirectoryEntry>,
        val parameterEntities: List<IgesParameterEntity>,
        val entityTypes: Map<Int, Int>
    )


    // Splits an IGES text into its Global, Directory and Parameter sections and reads their entries and units.
    internal object IgesParser {

        // Sorts lines by section letter, then parses the Global, Directory and Parameter records
        // in that order, because the parameters need the delimiters from the Global section.
        // Progress runs 0-50 during the line scan, then 52, 56, 60, 60-96 for the parameters, then
        // 100, and is forwarded only when it rises. S and T lines are recognized but not kept.
        fun parse(
            text: String,
            diagnostics: MutableList<ImporterDiagnostic>,
            onProgress: ((Int) -> Unit)? = null,
        ): ParsedIges {
            val globalRecords = mutableListOf<IgesRecord>()
            val directoryRecords = mutableListOf<IgesRecord>()
            val parameterRecords = mutableListOf<IgesRecord>()
            // The line scan covers the first half of the progress range.
            val total = text.length.coerceAtLeast(1)
            var consumed = 0L
            val lastProgress = Ref.IntRef().apply { element = -1 }
            parseReport(lastProgress, onProgress, 0)
            for (line in text.lineSequence()) {
                // The +1 counts the newline that lineSequence strips, so consumed follows the
                // character offset through the text.
                consumed += line.length + 1L
                if (line.isBlank()) {
                    val progress = (minOf(consumed, total.toLong()) * 50L / total).toInt()
                    parseReport(lastProgress, onProgress, progress)
                    continue
                }
                record(line)?.let { row ->
                    when (row.section) {
                        'G' -> globalRecords += row
                        'D' -> directoryRecords += row
                        'P' -> parameterRecords += row
                    }
                }
                val progress = (minOf(consumed, total.toLong()) * 50L / total).toInt()
                parseReport(lastProgress, onProgress, progress)
            }
            parseReport(lastProgress, onProgress, 52)
            val global = parseGlobal(globalRecords, diagnostics)
            parseReport(lastProgress, onProgress, 56)
            val directory = parseDirectory(directoryRecords)
            parseReport(lastProgress, onProgress, 60)
            val parameters = parseParameters(
                parameterRecords,
                global,
                { progress -> parseReport(lastProgress, onProgress, 60 + progress * 36 / 100) },
            )
            parseReport(lastProgress, onProgress, 96)
            if (directory.isEmpty()) {
                diagnostics += ImporterDiagnostic(
                    ImporterDiagnosticSeverity.WARNING,
                    "IGES_DIRECTORY_EMPTY",
                    "IGES directory section was not recognized.",
                )
            }
            if (parameters.isEmpty()) {
                diagnostics += ImporterDiagnostic(
                    ImporterDiagnosticSeverity.WARNING,
                    "IGES_PARAMETERS_EMPTY",
                    "IGES parameter section was not recognized.",
                )
            }
            diagnostics += ImporterDiagnostic(
                ImporterDiagnosticSeverity.INFO,
                "IGES_UNITS",
                "IGES unit scale: 1 ${global.unitName} = ${fmt(global.unitScaleToMm)} mm.",
            )
            val typeCounts = (directory.map { it.type } + parameters.map { it.type })
                .groupingBy { it }
                .eachCount()
            parseReport(lastProgress, onProgress, 100)
            return ParsedIges(
                global,
                directory,
                parameters,
                typeCounts,
            )
        }

        // Fixed-format line: column 73 holds the section letter and columns 74-80 the sequence
        // number. Parameter lines keep data only in columns 1-64, with the directory pointer in
        // 65-72. Lines shorter than 73 columns, or without a known letter there, fall back to a
        // looser regex.
        private fun record(line: String): IgesRecord? {
            if (line.length >= 73) {
                val section = line[72]
                if (section in setOf('S', 'G', 'D', 'P', 'T')) {
                    val dataWidth = if (section == 'P') 64 else 72
                    val directoryPointer =
                        if (section == 'P' && line.length >= 72) line.substring(64, 72).trim().toIntOrNull()
                        else null
                    val seq = line.drop(73).trim().toIntOrNull() ?: 0
                    return IgesRecord(section, line.take(dataWidth).trimEnd(), seq, directoryPointer)
                }
            }
            val match = LEGACY_RECORD_REGEX.matchEntire(line) ?: return null
            return IgesRecord(
                match.groupValues[2][0],
                match.groupValues[1].trimEnd(),
                match.groupValues[3].toIntOrNull() ?: 0,
                null,
            )
        }

        // Captures the data, a section letter and trailing digits at the end of a line. "xyz,1;
        // P   12" gives data "xyz,1;" after trimming, section P and sequence 12. Lines read this
        // way carry no directory pointer.
        private val LEGACY_RECORD_REGEX = Regex("^(.*?)([SGDPT])\\s*(\\d+)\\s*$")

        // Directory entries come in pairs of lines, each line split into nine 8-column fields.
        // First line: field 0 is the type, 1 the parameter pointer and 6 the transform pointer.
        // Second line: field 4 is the form and 7 the label. A pair whose type or parameter pointer
        // is not an integer is skipped, and a trailing odd line is ignored.
        private fun parseDirectory(records: List<IgesRecord>): List<IgesDirectoryEntry> {
            val entries = mutableListOf<IgesDirectoryEntry>()
            var index = 0
            while (index + 1 < records.size) {
                val first = records[index]
                val first8 = first.data.fields()
                val second8 = records[index + 1].data.fields()
                val type = first8.getOrNull(0)?.toIntOrNull()
                val parameterPointer = first8.getOrNull(1)?.toIntOrNull()
                if (type != null && parameterPointer != null) {
                    entries += IgesDirectoryEntry(
                        first.seq,
                        type,
                        parameterPointer,
                        first8.getOrNull(6)?.toIntOrNull()?.takeIf { it > 0 },
                        second8.getOrNull(4)?.toIntOrNull() ?: 0,
                        second8.getOrNull(7)?.trim().orEmpty(),
                    )
                }
                index += 2
            }
            return entries
        }

        // Joins the Global records in sequence order and splits them twice: first with ',' and ';'
        // to read the declared delimiters from fields 0 and 1, then with those delimiters. Indexes
        // 12-14 give the model scale, unit flag and unit name, and the returned scale is the unit
        // scale times the model scale.
        private fun parseGlobal(records: List<IgesRecord>, diagnostics: MutableList<ImporterDiagnostic>): IgesGlobalInfo {
            if (records.isEmpty()) {
                return IgesGlobalInfo()
            }
            val sortedRecords = records.sortedBy { it.seq }
            val joined = sortedRecords.joinToString(separator = "") { it.data }
            val defaults = splitParameters(joined, ',', ';')
            // Delimiter fields are Hollerith strings such as 1H,; splitParameters keeps the
            // literal character, which firstOrNull reads. An empty field falls back to the
            // default.
            val parameterDelimiter = defaults.getOrNull(0)?.firstOrNull() ?: ','
            val recordDelimiter = defaults.getOrNull(1)?.firstOrNull() ?: ';'
            val parameters = splitParameters(joined, parameterDelimiter, recordDelimiter)
            val modelScale = parameters.getOrNull(12)?.let(::parseNumber)?.takeIf { it.isFinite() && it > 0.0 } ?: 1.0
            val unitFlag = parameters.getOrNull(13)?.trim()?.toIntOrNull()
            val unitName = parameters.getOrNull(14)?.trim()?.uppercase(Locale.US).orEmpty()
            val unitScale = unitScaleToMillimetres(unitFlag, unitName)
            // Warns only when both the flag and the name are missing. A present but unknown value
            // silently gives a scale of 1.0.
            if (unitFlag == null && unitName.isBlank()) {
                diagnostics += ImporterDiagnostic(
                    ImporterDiagnosticSeverity.WARNING,
                    "IGES_UNITS_DEFAULTED",
                    "IGES Global Section did not provide units; assuming millimetres.",
                )
            }
            return IgesGlobalInfo(
                parameterDelimiter,
                recordDelimiter,
                unitScale * modelScale,
                unitName.ifBlank { "MM" },
            )
        }

        // Sorts Parameter records by directory pointer and then by sequence, joins consecutive
        // records that share a pointer, and parses each group; one group may hold several
        // delimited entities. Records without a pointer sort first and form a single group.
        private fun parseParameters(
            records: List<IgesRecord>,
            global: IgesGlobalInfo,
            onProgress: ((Int) -> Unit)? = null,
        ): List<IgesParameterEntity> {
            if (records.isEmpty()) {
                return emptyList()
            }
            val output = mutableListOf<IgesParameterEntity>()
            val sortedRecords = records.sortedWith(compareBy<IgesRecord> { it.directoryPointer }.thenBy { it.seq })
            var index = 0
            val lastProgress = Ref.IntRef().apply { element = -1 }
            parseParametersReport(sortedRecords, lastProgress, onProgress, 0)
            while (index < sortedRecords.size) {
                val directoryPointer = sortedRecords[index].directoryPointer
                val raw = StringBuilder()
                while (index < sortedRecords.size && sortedRecords[index].directoryPointer == directoryPointer) {
                    raw.append(sortedRecords[index].data)
                    index++
                }
                parseParameterRecords(raw, directoryPointer, global, output)
                parseParametersReport(sortedRecords, lastProgress, onProgress, index)
            }
            parseParametersReport(sortedRecords, lastProgress, onProgress, sortedRecords.size)
            return output
        }

        // Splits a group at every record delimiter and parses each piece as one entity.
        private fun parseParameterRecords(
            raw: CharSequence,
            directoryPointer: Int?,
            global: IgesGlobalInfo,
            output: MutableList<IgesParameterEntity>,
        ) {
            var start = 0
            for (i in raw.indices) {
                if (raw[i] == global.recordDelimiter) {
                    parseParameterEntity(raw, start, i, directoryPointer, global)?.let(output::add)
                    start = i + 1
                }
            }
            // Keep a trailing entity that lacks the closing record delimiter.
            if (start < raw.length) {
                parseParameterEntity(raw, start, raw.length, directoryPointer, global)?.let(output::add)
            }
        }

        // Splits one entity into tokens at parameter delimiters, after trimming whitespace.
        // Hollerith strings are skipped as text tokens. The first token must be an integer type,
        // otherwise the entity is rejected and null is returned.
        private fun parseParameterEntity(
            raw: CharSequence,
            startInput: Int,
            endInput: Int,
            directoryPointer: Int?,
            global: IgesGlobalInfo,
        ): IgesParameterEntity? {
            var start = startInput
            var end = endInput
            while (start < end && raw[start].isWhitespace()) start += 1
            while (end > start && raw[end - 1].isWhitespace()) end -= 1
            if (start >= end) return null
            val type = Ref.ObjectRef<Int?>()
            val values = ArrayList<Double>()
            val tokenStart = Ref.IntRef().apply { element = start }
            val tokenHasText = Ref.BooleanRef()
            var i = start
            while (i < end) {
                val tokenBegin = i
                // Digits are scanned first, so that a count followed by H is recognized as a
                // Hollerith prefix.
                while (i < end && raw[i].isDigit()) i += 1
                // Skip Hollerith strings (nH...) so delimiters inside them are not taken as separators.
                if (i > tokenBegin && i < end && (raw[i] == 'H' || raw[i] == 'h')) {
                    val byteCount = parseIntToken(raw, tokenBegin, i)
                    if (byteCount != null) {
                        tokenHasText.element = true
                        // Jumps past the n characters after H: in "3Habc," scanning continues at
                        // the comma.
                        i = minOf(end, i + 1 + byteCount)
                        continue
                    }
                }
                // Any character other than a leading digit run is consumed one at a time, and only
                // delimiters end a token.
                if (i == tokenBegin) {
                    if (raw[i] == global.parameterDelimiter || raw[i] == global.recordDelimiter) {
                        // A token that emitToken rejects discards the whole entity, not
                        // just that value.
                        if (!emitToken(tokenStart, raw, tokenHasText, type, values, i)) return null
                        tokenStart.element = i + 1
                        tokenHasText.element = false
                    }
                    i += 1
                }
            }
            if (!emitToken(tokenStart, raw, tokenHasText, type, values, end)) return null
            return IgesParameterEntity(type.element ?: return null, values, "", directoryPointer)
        }

        private fun parseIntToken(raw: CharSequence, start: Int, end: Int): Int? =
            raw.subSequence(start, end).toString().toIntOrNull()

        // A lone '$' or '*' means no value. Fortran D exponents are rewritten to E, so 1.5D3
        // parses as 1500.0.
        private fun parseNumber(raw: CharSequence, start: Int, end: Int): Double? {
            if (start >= end) return null
            if (end == start + 1 && (raw[start] == '$' || raw[start] == '*')) return null
            var needsFortranExponent = false
            for (i in start until end) {
                if (raw[i] == 'D' || raw[i] == 'd') {
                    needsFortranExponent = true
                    break
                }
            }
            val token = raw.subSequence(start, end).toString()
            return if (needsFortranExponent) {
                token.replace('D', 'E').replace('d', 'E').toDoubleOrNull()
            } else {
                token.toDoubleOrNull()
            }
        }

        private fun splitRecords(raw: String, recordDelimiter: Char): List<String> {
            val result = mutableListOf<String>()
            var start = 0
            for (i in raw.indices) {
                if (raw[i] == recordDelimiter) {
                    result += raw.substring(start, i)
                    start = i + 1
                }
            }
            if (start < raw.length) result += raw.substring(start)
            return result
        }

        // Pads the line to 72 columns and cuts it into nine trimmed 8-column fields, so short
        // lines give blank fields.
        private fun String.fields(): List<String> =
            padEnd(72, ' ').chunked(8).map { it.trim() }

        // The same rules as the range version, for a whole token; blank input gives null.
        private fun parseNumber(token: String): Double? {
            if (token.isBlank() || token == "$" || token == "*") return null
            return token.replace('D', 'E').replace('d', 'E').toDoubleOrNull()
        }

        // Splits Global parameters at either delimiter and copies Hollerith contents verbatim
        // without their count prefix, so delimiters inside them survive. "1H,,1H;,4HPART" gives
        // [",", ";", "PART"]. An empty final field is not emitted.
        private fun splitParameters(
            raw: String,
            parameterDelimiter: Char,
            recordDelimiter: Char
        ): List<String> {
            val out = ArrayList<String>()
            val cur = StringBuilder()
            var i = 0
            while (i < raw.length) {
                val start = i
                while (i < raw.length && raw[i].isDigit()) i++
                // Hollerith string: <count>H followed by count literal characters
                if (i > start && i < raw.length && (raw[i] == 'H' || raw[i] == 'h')) {
                    val n = raw.substring(start, i).toIntOrNull()
                    if (n != null) {
                        i++
                        val end = minOf(raw.length, i + n)
                        cur.append(raw.substring(i, end))
                        i += n
                        continue
                    }
                }
                if (i != start) {
                    cur.append(raw.substring(start, i))
                    continue
                }
                val c = raw[i++]
                if (c == parameterDelimiter || c == recordDelimiter) {
                    out.add(cur.toString())
                    cur.clear()
                } else {
                    cur.append(c)
                }
            }
            if (cur.isNotEmpty()) out.add(cur.toString())
            return out
        }

        // Maps the IGES global unit flag (or, failing that, the unit name) to a millimetre scale.
        private fun unitScaleToMillimetres(unitFlag: Int?, unitName: String): Double {
            // Each known flag maps to a fixed millimetre factor: flag 1 gives 25.4 and flag 6
            // gives 1000. Flag 3 and unknown flags fall through to the name checks.
            return when (unitFlag) {
                1 -> 25.4
                2 -> 1.0
                4 -> 304.8
                5 -> 1609344.0
                6 -> 1000.0
                7 -> 1_000_000.0
                8 -> 0.0254
                9 -> 0.001
                10 -> 10.0
                11 -> 0.0000254
                else -> when {
                    // Name checks run in order. UM and M must match exactly, while the others
                    // match as substrings.
                    unitName.contains("IN") -> 25.4
                    unitName.contains("FOOT") || unitName.contains("FT") -> 304.8
                    unitName.contains("MICRON") || unitName == "UM" -> 0.001
                    unitName.contains("CM") -> 10.0
                    unitName.contains("METER") || unitName == "M" -> 1000.0
                    else -> 1.0
                }
            }
        }

        // Clamps the value to 0..100 and forwards only increases, remembering the last value sent
        // in lastProgress.
        internal fun parseReport(
            lastProgress: Ref.IntRef,
            onProgress: ((Int) -> Unit)?,
            progress: Int
        ) {
            val safe = progress.coerceIn(0, 100)
            if (safe > lastProgress.element) {
                onProgress?.invoke(safe)
                lastProgress.element = safe
            }
        }

        // Percentage of records consumed, forwarded only when it rises.
        private fun parseParametersReport(
            sorted: List<IgesRecord>,
            lastProgress: Ref.IntRef,
            onProgress: ((Int) -> Unit)?,
            index: Int
        ) {
            val progress = ((index * 100L) / sorted.size.coerceAtLeast(1)).toInt()
            if (progress > lastProgress.element) {
                onProgress?.invoke(progress)
                lastProgress.element = progress
            }
        }

        // The first numeric token is the entity type; later ones are collected as values.
        private fun emitToken(
            tokenStart: Ref.IntRef,
            raw: CharSequence,
            tokenHasText: Ref.BooleanRef,
            type: Ref.ObjectRef<Int?>,
            values: ArrayList<Double>,
            tokenEnd: Int
        ): Boolean {
            var s = tokenStart.element
            var e = tokenEnd
            while (s < e && raw[s].isWhitespace()) s++
            while (e > s && raw[e - 1].isWhitespace()) e--
            if (s >= e) {
                if (type.element != null) values.add(0.0)
                return true
            }
            // A Hollerith token is accepted only after the type, and adds no value.
            if (tokenHasText.element) return type.element != null
            if (type.element == null) {
                // A non-integer first token rejects the whole entity.
                type.element = parseIntToken(raw, s, e) ?: return false
            } else {
                // Tokens that fail to parse as numbers keep their place as 0.0 without failing.
                values.add(parseNumber(raw, s, e) ?: 0.0)
            }
            return true
        }
    }

    /**
     * One input line: section letter, data columns with trailing spaces removed, sequence number
     * (0 when unreadable) and, for fixed-format Parameter lines, the directory pointer.
     */
    internal data class IgesRecord(
        val section: Char,
        val data: String,
        val seq: Int,
        val directoryPointer: Int?
    )


    /**
     * Affine transform: r is a row-major 3x3 matrix and t the translation. apply maps points, and
     * applyDir maps directions without the translation.
     */
    internal data class IgesTransform(
        val r: DoubleArray,
        val t: Vec3
    ) {
        fun apply(p: Vec3): Vec3 {
            return Vec3(
                r[0] * p.x + r[1] * p.y + r[2] * p.z + t.x,
                r[3] * p.x + r[4] * p.y + r[5] * p.z + t.y,
                r[6] * p.x + r[7] * p.y + r[8] * p.z + t.z
            )
        }

        fun applyDir(v: Vec3): Vec3 {
            return Vec3(
                r[0] * v.x + r[1] * v.y + r[2] * v.z,
                r[3] * v.x + r[4] * v.y + r[5] * v.z,
                r[6] * v.x + r[7] * v.y + r[8] * v.z
            )
        }
    }

    /**
     * A type 144 Trimmed surface: its base pointer, an optional outer boundary, and its inner
     * boundaries.
     */
    private data class IgesTrimmedSurface(
        val surfacePointer: Int,
        val outerBoundaryPointer: Int?,
        val innerBoundaryPointers: List<Int>
    )

    /**
     * Vertices of a type 502 list in file order, read 1-based by vertexAt.
     */
    private data class IgesVertexList(
        val vertices: List<Vec3>
    )
}
