package com.bralevio.step

import java.io.IOException
import java.security.NoSuchAlgorithmException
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

/**
 * This importer holds no state of its own; each load works only on locals.
 */
object IgesModelImporter : ModelImporter {
    override val format: SourceFormat = SourceFormat.IGES

    /**
     * The checked exceptions are declared so Java callers see them.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    override fun load(source: StepSource, quality: TessQuality, cache: MeshCache?, onProgress: ((Int, Int) -> Unit)?, onSnapshot: ((StepModel) -> Unit)?): StepLoadResult {
        // Progress runs in fixed stages: 0 before reading, 8 to 12 through fingerprint and
        // decoding, 12 to 58 while parsing, then 58 and 72, and finally 100 after the build.
        val started = System.nanoTime()
        report(onProgress, 0)
        val bytes = source.readBytes()
        report(onProgress, 8)
        // The fingerprint is taken from the raw bytes, so it does not depend on how the text is
        // decoded.
        val fingerprint = StepModelCodec.fingerprint(bytes)
        report(onProgress, 10)
        // ISO-8859-1 maps each byte to exactly one char, so decoding never fails and char offsets
        // equal byte offsets.
        val text = String(bytes, Charsets.ISO_8859_1)
        report(onProgress, 12)
        val diagnostics = mutableListOf<ImporterDiagnostic>()
        var parseProgress = 12
        // Parser progress 0..100 maps onto 12..58 with integer math: 50 gives 12 + 23 = 35 and 100
        // gives 58. Values are clamped and only increases are forwarded, so the reported value
        // never goes backwards.
        val parsed = IgesParser.parse(text, diagnostics) { progress ->
            val mapped = 12 + (progress.coerceIn(0, 100) * 46 / 100)
            if (mapped > parseProgress) {
                parseProgress = mapped
                report(onProgress, parseProgress)
            }
        }
        report(onProgress, 58)
        // Nothing is reported during buildIgesModel, so progress jumps from 72 to 100.
        report(onProgress, 72)
        val label = source.label ?: "IGES model"
        val model = buildIgesModel(parsed, label, fingerprint, diagnostics, quality)
        report(onProgress, 100)
        // The snapshot is delivered once, with the finished model.
        onSnapshot?.invoke(model)
        // This is whole milliseconds, truncated.
        val importMs = (System.nanoTime() - started) / 1_000_000
        // The same elapsed time is passed in two positions, with 0 between them. The entity count
        // here is the number of directory entries.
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
     * The model is built in ordered passes: reference classification, transforms, curves and
     * points, composites, surfaces, bounded and trimmed surfaces, B-rep faces, then diagnostics.
     * Each pass reads maps filled by the earlier ones.
     */
    private fun buildIgesModel(
        parsed: ParsedIges,
        label: String,
        fingerprint: String,
        diagnostics: MutableList<ImporterDiagnostic>,
        quality: TessQuality,
    ): StepModel {
        val snapSegments = mutableListOf<SnapEdge>()
        val snapPoints = mutableListOf<Vec3>()
        val displayEdges = FloatAccumulator()
        val triangles = FloatAccumulator()
        val normals = FloatAccumulator()
        val indices = IntAccumulator()
        val unsupported = HashMap<String, Int>()
        // Model-space polylines and parameter-space polylines (z = 0) live in separate maps, so a
        // pointer is never read in the wrong space.
        val curvesByPointer = mutableMapOf<Int, List<Vec3>>()
        val parameterCurvesByPointer = mutableMapOf<Int, List<Vec3>>()
        val pointsByPointer = mutableMapOf<Int, Vec3>()
        val directionsByPointer = mutableMapOf<Int, Vec3>()
        val surfacesByPointer = mutableMapOf<Int, IgesAnalyticSurface>()
        val bsplineSurfacesByPointer = mutableMapOf<Int, IgesBsplineSurface>()
        val vertexListsByPointer = mutableMapOf<Int, IgesVertexList>()
        val edgeListsByPointer = mutableMapOf<Int, IgesEdgeList>()
        val loopsByPointer = mutableMapOf<Int, IgesLoop>()
        val boundariesByPointer = mutableMapOf<Int, IgesBoundary>()
        val curveOnSurfaceByPointer = mutableMapOf<Int, IgesCurveOnSurface>()
        // Deferred records keep their directory entry, which may be null.
        val compositeCurves = mutableListOf<Pair<IgesParameterEntity, IgesDirectoryEntry?>>()
        val surfaces = mutableListOf<Pair<IgesParameterEntity, IgesDirectoryEntry?>>()
        val brepFaces = mutableListOf<Pair<IgesParameterEntity, IgesDirectoryEntry?>>()
        val boundedSurfaces = mutableListOf<Pair<IgesParameterEntity, IgesDirectoryEntry?>>()
        val trimmedSurfaces = mutableListOf<Pair<IgesParameterEntity, IgesDirectoryEntry?>>()
        val bounds = BoundsAccumulator()
        // IntRef is used for counters handed to helpers, which can then change them. Plain vars
        // are only changed inside this function.
        val segmentCount = Ref.IntRef()
        val skippedDisplaySegments = Ref.IntRef()
        val skippedTriangles = Ref.IntRef()
        val skippedSnapSegments = Ref.IntRef()
        val skippedSnapPoints = Ref.IntRef()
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
        val revolutionSurfaceFailureCounts = mutableMapOf<String, Int>()
        val trimmedSurfaceFailureCounts = mutableMapOf<String, Int>()
        val trimmedSurfaceFailureSamples = mutableMapOf<String, MutableList<String>>()

        // associateBy keeps the last entry when keys repeat.
        val sequenceByParameter = parsed.directoryEntries.associateBy { it.directorySequence }
        val parameterByPointer = parsed.directoryEntries.associateBy { it.parameterPointer }

        // Collect pointers referenced as model-space curves, parameter-space curves and base surfaces.
        val referencedSurfaceCurvePointers = mutableSetOf<Int>()
        val referencedParamSpacePointers = mutableSetOf<Int>()
        val baseSurfacePointers = mutableSetOf<Int>()

        // This pre-pass classifies every referenced pointer before any geometry is built. The main
        // pass must already know whether a curve lives only in parameter space and whether a
        // surface serves as a trim or face base, and file order does not guarantee that the
        // referencing entity comes first.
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
                // pairs, so it spans 3 + 2k values. With k = 2 the next entry starts 7 values
                // later.
                141 -> { // Boundary: surface, curve count, then model curve and parameter curves per entry
                    pointer(v.getOrNull(2))?.let { baseSurfacePointers.add(it) }
                    // The count is capped at the value count, so a huge or corrupt count cannot
                    // drive the loop far past the record. Entries that read past the end come back
                    // null and are skipped.
                    val boundaryCount = (pointer(v.getOrNull(3)) ?: 0).coerceAtMost(v.size)
                    var index = 4
                    repeat(boundaryCount) {
                        pointer(v.getOrNull(index))?.let { referencedSurfaceCurvePointers.add(it) }
                        val parameterCurveCount = (v.getOrNull(index + 2)?.roundToLong()?.toInt() ?: 0).coerceIn(0, v.size)
                        var parameterIndex = index + 3
                        repeat(parameterCurveCount) {
                            // Only the second value of each pair is read as the parameter curve;
                            // the first value of the pair is skipped.
                            pointer(v.getOrNull(parameterIndex + 1))?.let { referencedParamSpacePointers.add(it) }
                            parameterIndex += 2
                        }
                        index += 3 + parameterCurveCount * 2
                    }
                }
                142 -> { // Curve on parameter surface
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
            }
        }

        // Propagate references through composite curves until no new child is added.
        var added = true
        // Composite curves can nest, so the walk repeats until a full pass adds no child. It ends
        // because the set only grows and cannot hold more pointers than the file contains.
        while (added) {
            added = false
            for (entity in parsed.parameterEntities) {
                if (entity.type == 102) {
                    val entry = entryFor(parsed, sequenceByParameter, parameterByPointer, entity)
                    val keys = entityIdentityKeys(entity, entry)
                    if (keys.none { it in referencedParamSpacePointers }) continue
                    // A missing or non-positive count means every remaining value is read as a
                    // child pointer.
                    val count = entity.values.firstOrNull()?.roundToLong()?.toInt()?.takeIf { it > 0 } ?: 0
                    val children = entity.values.drop(1).take(if (count > 0) count else entity.values.size)
                        .mapNotNull { pointer(it) }
                    for (child in children) {
                        if (referencedParamSpacePointers.add(child)) added = true
                    }
                }
            }
        }

        // This repeats the same propagation for model-space references, so the two sets stay
        // independent.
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

        // A curve referenced both as a parameter curve and as a model curve is treated as model
        // space. Only curves never used in model space stay in UV form.
        val parameterOnlyCurvePointers = referencedParamSpacePointers - referencedSurfaceCurvePointers

        // Transforms are gathered before the main pass so an entity can use a matrix that appears
        // later in the file. They are keyed by the directory pointer of the 124 record. Records
        // without one, or whose matrix cannot be built, are dropped.
        val transformsByPointer = parsed.parameterEntities
            .mapNotNull { entity ->
                if (entity.type != 124) return@mapNotNull null
                val entry = entity.directoryPointer ?: return@mapNotNull null
                entry to matrixFor(entity)
            }
            .mapNotNull { (pointer, transform) -> transform?.let { pointer to it } }
            .toMap()

        for (entity in parsed.parameterEntities) {
            val entry = entryFor(parsed, sequenceByParameter, parameterByPointer, entity)
            val v = entity.values
            when (entity.type) {
                // Arc layout is values[0] for the shared depth z, then the centre, start and end
                // as x,y pairs.
                100 -> {
                    if (v.size >= 7) {
                        // Parameter-only arcs drop z, skip the transform, and are stored as UV
                        // polylines without snap or display edges.
                        val isParameterOnly = isParameterOnlyCurve(parameterOnlyCurvePointers, entity, entry)
                        val z = v[0]
                        val center = if (isParameterOnly) Vec3(v[1], v[2], 0.0) else transformForPoint(parsed, sequenceByParameter, parameterByPointer, transformsByPointer, entry, v[1], v[2], z)
                        val start = if (isParameterOnly) Vec3(v[3], v[4], 0.0) else transformForPoint(parsed, sequenceByParameter, parameterByPointer, transformsByPointer, entry, v[3], v[4], z)
                        val end = if (isParameterOnly) Vec3(v[5], v[6], 0.0) else transformForPoint(parsed, sequenceByParameter, parameterByPointer, transformsByPointer, entry, v[5], v[6], z)
                        // The radius comes from the centre and start point only; the end point
                        // fixes only the end angle. Radii at or below 1e-9 are dropped without an
                        // unsupported count.
                        val radius = center.distanceTo(start)
                        if (radius > 1e-9) {
                            val startAngle = atan2(start.y - center.y, start.x - center.x)
                            var endAngle = atan2(end.y - center.y, end.x - center.x)
                            // atan2 returns values in (-π, π], so the end angle is raised until it
                            // exceeds the start, giving a counterclockwise sweep in (0, 2π]. A
                            // start of 90° and an end of 0° give a sweep of 270°. Equal start and
                            // end give a full circle.
                            while (endAngle <= startAngle) endAngle += 2.0 * PI
                            val sweep = endAngle - startAngle
                            val transform = if (isParameterOnly) null else transformFor(sequenceByParameter, parameterByPointer, transformsByPointer, entry)
                            // The transform's images of the unit X and Y axes span the arc plane.
                            // If the transform is missing or collapses an axis, the unit axis is
                            // kept.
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
                            // This gives about one step per π/16 (11.25°), with at least 8: a full
                            // circle gives 32 steps and a quarter arc gives 8. The list holds
                            // steps + 1 points, including the start.
                            val steps = max(8, (sweep / (PI / 16.0)).toInt())
                            val points = ArrayList<Vec3>(steps + 1)
                            points.add(start)
                            for (step in 1..steps) {
                                val angle = startAngle + sweep * step / steps
                                val point = center + (xAxis * (cos(angle) * radius)) + (yAxis * (sin(angle) * radius))
                                if (!isParameterOnly) {
                                    addDisplaySegment(bounds, segmentCount, skippedDisplaySegments, displayEdges, previous, point)
                                }
                                previous = point
                                points.add(point)
                            }
                            if (isParameterOnly) {
                                rememberParameterCurve(parameterCurvesByPointer, parameterTrimCurveCount, entity, entry, points)
                            } else {
                                rememberCurve(curvesByPointer, entity, entry, points)
                            }
                        }
                    } else addUnsupported(unsupported, entity.type)
                }
                // Composites are only collected here. They resolve after this pass, once every
                // child curve is stored.
                102 -> compositeCurves.add(entity to entry)
                106 -> {
                    val isParameterOnly = isParameterOnlyCurve(parameterOnlyCurvePointers, entity, entry)
                    val points = copiousDataPoints(entity.values) { x, y, z ->
                        if (isParameterOnly) Vec3(x, y, 0.0) else transformForPoint(parsed, sequenceByParameter, parameterByPointer, transformsByPointer, entry, x, y, z)
                    }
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
                // Surface records wait until the whole pass has stored its points, directions and
                // curves, because surfaces look these up by pointer.
                108, 118, 120, 122, 128, 141, 142, 143, 144, 190, 192, 194 -> surfaces.add(entity to entry)
                110 -> {
                    if (v.size >= 6) {
                        if (isParameterOnlyCurve(parameterOnlyCurvePointers, entity, entry)) {
                            // In parameter space only x,y of each end point is kept; both z values
                            // are dropped.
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
                116 -> {
                    if (v.size >= 3) {
                        val point = transformForPoint(parsed, sequenceByParameter, parameterByPointer, transformsByPointer, entry, v[0], v[1], v[2])
                        addSnapVertex(snapPoints, skippedSnapPoints, point)
                        bounds.add(point)
                        remember(entity, entry, pointsByPointer, point)
                    } else addUnsupported(unsupported, entity.type)
                }
                308 -> subfigureDefinitionCount++
                314 -> colorDefinitionCount++
                406 -> propertyEntityCount++
                408 -> subfigureInstanceCount++
                123 -> {
                    if (v.size >= 3) {
                        val direction = transformForDirection(sequenceByParameter, parameterByPointer, transformsByPointer, entry, v[0], v[1], v[2])
                        // A zero-length direction cannot define an axis, so it counts as
                        // unsupported instead of being stored.
                        if (direction.length() > 1e-9) {
                            remember(entity, entry, directionsByPointer, direction)
                        } else {
                            addUnsupported(unsupported, entity.type)
                        }
                    } else addUnsupported(unsupported, entity.type)
                }
                // Transformation matrices were collected above.
                124 -> Unit
                // Vertex list layout is values[0] for the count, then one x,y,z triple per vertex.
                502 -> {
                    val count = (pointer(v.firstOrNull()) ?: 0).coerceAtMost(v.size)
                    val points = ArrayList<Vec3>(count)
                    var index = 1
                    repeat(count) {
                        // A triple that runs past the values is skipped, but the index still
                        // advances. Every following triple is then out of range too, so only the
                        // tail is lost.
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
                // Edge list layout gives each edge five values: curve, start vertex list, start
                // index, end vertex list and end index. An edge with any missing value is dropped,
                // while the cursor still moves five values on.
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
                // Loop layout gives each use five values: type, target, curve-on-face pointer,
                // orientation flag and a parameter-curve count k. These are followed by k pairs,
                // so one use spans 5 + 2k values.
                508 -> {
                    val count = (pointer(v.firstOrNull()) ?: 0).coerceAtMost(v.size)
                    val uses = ArrayList<IgesLoopUse>(count)
                    var index = 1
                    repeat(count) {
                        // The type falls back to the rounded raw value when pointer() yields null
                        // for it.
                        val type = pointer(v.getOrNull(index)) ?: v.getOrNull(index)?.roundToLong()?.toInt()
                        val target = pointer(v.getOrNull(index + 1))
                        val curveOnFace = pointer(v.getOrNull(index + 2))
                        val direction = boolValue(v.getOrNull(index + 3))
                        // The count is clamped to [0, size], so a negative count does no
                        // iterations and a huge one stays bounded.
                        val parameterCurveCount = (v.getOrNull(index + 4)?.roundToLong()?.toInt() ?: 0).coerceIn(0, v.size)
                        val parameterCurvePointers = mutableListOf<Int>()
                        var parameterIndex = index + 5
                        repeat(parameterCurveCount) {
                            pointer(v.getOrNull(parameterIndex + 1))?.let { parameterCurvePointers.add(it) }
                            parameterIndex += 2
                        }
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
                    val segmentsGuess = (spline?.controls?.size ?: 2) * 10 * quality.arcScale
                    val isParameterOnly = isParameterOnlyCurve(parameterOnlyCurvePointers, entity, entry)
                    // The sample count is control points × 10 × arcScale, capped at 160 and raised
                    // to at least 12. Three controls at arcScale 1 give 30; twenty controls give
                    // 160. An unparseable spline yields no points and is counted as unsupported.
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
                510 -> brepFaces.add(entity to entry)
                514 -> brepShellCount++
                186 -> manifoldSolidCount++
                else -> addUnsupported(unsupported, entity.type)
            }
        }

        // Composites may reference composites that appear later in the list, so resolution runs in
        // passes. Each pass removes what it resolved, and the loop stops once a pass resolves
        // nothing. A chain of n nested composites can need n passes.
        val pendingComposites = compositeCurves.toMutableList()
        do {
            var progressed = false
            val iterator = pendingComposites.iterator()
            while (iterator.hasNext()) {
                val (entity, entry) = iterator.next()
                val count = entity.values.firstOrNull()?.roundToLong()?.toInt()?.takeIf { it > 0 } ?: 0
                val children = entity.values.drop(1).take(if (count > 0) count else entity.values.size)
                    .mapNotNull { pointer(it) }
                // A composite with no child pointers can never resolve, so it is reported at once
                // instead of waiting for later passes.
                if (children.isEmpty()) {
                    iterator.remove()
                    addUnsupported(unsupported, entity.type)
                    continue
                }
                // A parameter-only composite joins its children's UV polylines and is stored but
                // never drawn. A missing or short child leaves it pending for the next pass.
                if (isParameterOnlyCurve(parameterOnlyCurvePointers, entity, entry)) {
                    val combined = mutableListOf<Vec3>()
                    var ready = true
                    for (child in children) {
                        val part = parameterCurvesByPointer[child]
                        if (part == null || part.size < 2) {
                            ready = false
                            break
                        }
                        appendUvSegment(combined, part)
                    }
                    if (ready && combined.size >= 2) {
                        rememberParameterUv(parameterCurvesByPointer, parameterTrimCurveCount, entity, entry, combined)
                        compositeCurveCount++
                        iterator.remove()
                        progressed = true
                    }
                    continue
                }
                val combined = mutableListOf<Vec3>()
                var ready = true
                for (child in children) {
                    val part = curvesByPointer[child]
                    // A child that is not stored yet, or has fewer than two points, leaves the
                    // composite pending. A later pass may find the child once that child composite
                    // resolves.
                    if (part == null || part.size < 2) {
                        ready = false
                        break
                    }
                    appendSegment(combined, part)
                }
                if (ready && combined.size >= 2) {
                    addPolyline(snapSegments, skippedSnapSegments, bounds, segmentCount, skippedDisplaySegments, displayEdges, combined, false)
                    rememberCurve(curvesByPointer, entity, entry, combined)
                    compositeCurveCount++
                    iterator.remove()
                    progressed = true
                }
            }
        } while (progressed && pendingComposites.isNotEmpty())
        // What remains here has a child that never resolved, whether through a missing,
        // unsupported or circular reference.
        for ((entity, _) in pendingComposites) addUnsupported(unsupported, entity.type)

        // Records of types 143 and 144 are only collected in this loop. They are filled
        // afterwards, once every base surface, boundary and curve-on-surface record from this loop
        // is stored.
        for ((entity, entry) in surfaces) {
            when (entity.type) {
                108 -> {
                    val plane = parsePlaneSurface(parsed, sequenceByParameter, parameterByPointer, transformsByPointer, entity, entry)
                    if (plane == null) {
                        addUnsupported(unsupported, entity.type)
                        continue
                    }
                    remember(entity, entry, surfacesByPointer, plane)
                    planeSurfaceBaseCount++
                    val boundaryPointer = entity.values.getOrNull(4)?.roundToLong()?.toInt()
                    val boundary = boundaryPointer?.let { curvesByPointer[it] }
                    // A plane with a boundary curve is filled from that closed curve. A zero or
                    // missing boundary leaves it a pure base. A positive pointer that does not
                    // resolve, or gives no triangles, counts as unsupported. The plane counts as a
                    // base in every case.
                    if (boundary != null && triangulateClosedLoop(indices, skippedTriangles, bounds, triangles, normals, boundary) > 0) {
                        boundedPlaneFaceCount++
                    } else if (boundaryPointer != null && boundaryPointer > 0) {
                        addUnsupported(unsupported, entity.type)
                    }
                }
                // Layout is a location point, a normal direction and an optional reference
                // direction, all resolved from the maps filled in the main pass.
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
                    // The raw radius is multiplied by the file's unit scale. Zero, negative, NaN
                    // or infinite radii reject the cylinder.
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
                    // Unlike the cylinder, a zero radius is allowed here. A zero or non-finite
                    // semi-angle rejects the cone, and the angle is not unit-scaled.
                    val radius = entity.values.getOrNull(2)?.takeIf { it.isFinite() && it >= 0.0 }?.times(parsed.global.unitScaleToMm)
                    val semiAngle = entity.values.getOrNull(3)?.takeIf { it.isFinite() && abs(it) > 1e-9 }
                    val reference = pointer(entity.values.getOrNull(4))?.let { directionsByPointer[it] }
                    if (apex != null && axis != null && radius != null && semiAngle != null) {
                        val frame = Frame.from(apex, axis, reference)
                        remember(entity, entry, surfacesByPointer, IgesAnalyticSurface.Cone(apex, frame.zAxis, radius, semiAngle, frame.xAxis))
                    } else addUnsupported(unsupported, entity.type)
                }
                118 -> {
                    val ruled = parseRuledSurface(curvesByPointer, entity)
                    if (ruled == null) addUnsupported(unsupported, entity.type)
                    else {
                        remember(entity, entry, surfacesByPointer, ruled)
                        // A surface that any boundary, curve-on-surface, bounded, trimmed or face
                        // record names as its base is only stored, not drawn as an untrimmed
                        // sheet. The budget is also checked first so a full mesh takes no more
                        // sheets.
                        if (pointerKeys(entity, entry).none { it in baseSurfacePointers } &&
                            !triangleBudgetFull(indices)
                        ) {
                            val startCount = ruled.first.size
                            val endCount = ruled.second.size
                            // Rails of 5 and 3 points at gridScale 1 give uSteps (5 − 1) × 4 = 16
                            // and vSteps 4. That makes 17 × 5 = 85 grid points and 128 triangles.
                            // uSteps stays within 2..48 and vSteps within 2..12.
                            val uSteps = max(2, min(48, ((max(startCount, endCount) - 1) * 4 * quality.gridScale).toInt().coerceAtLeast(2)))
                            val vSteps = max(2, (4.0 * quality.gridScale).toInt().coerceAtMost(12))
                            val grid = ArrayList<Vec3>((uSteps + 1) * (vSteps + 1))
                            // The grid is stored u-major: point (u, v) sits at u × (vSteps + 1) +
                            // v.
                            for (uStep in 0..uSteps) {
                                val u = uStep.toDouble() / uSteps
                                for (vStep in 0..vSteps) grid.add(ruledPoint(ruled, u, vStep.toDouble() / vSteps))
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
                            // The budget is checked before each cell, so a large sheet can be left
                            // partly filled. It is still counted as tessellated.
                            for (uStep in 0 until uSteps) {
                                if (triangleBudgetFull(indices)) break
                                for (vStep in 0 until vSteps) {
                                    if (triangleBudgetFull(indices)) break
                                    val a = grid[uStep * (vSteps + 1) + vStep]
                                    val b = grid[(uStep + 1) * (vSteps + 1) + vStep]
                                    val c = grid[(uStep + 1) * (vSteps + 1) + vStep + 1]
                                    val d = grid[uStep * (vSteps + 1) + vStep + 1]
                                    // Both triangles of a cell share diagonal a–c with the same
                                    // vertex order, so their windings agree across the sheet.
                                    addTriangle(skippedTriangles, bounds, triangles, indices, normals, a, b, c)
                                    addTriangle(skippedTriangles, bounds, triangles, indices, normals, a, c, d)
                                }
                            }
                            ruledSurfaceCount++
                        } else {
                            ruledSurfaceBaseCount++
                        }
                    }
                }
                120 -> {
                    // The failure map goes to the parser so reasons can be reported separately. A
                    // null result is also counted as unsupported here.
                    val revolution = parseRevolutionSurface(curvesByPointer, revolutionSurfaceFailureCounts, entity)
                    if (revolution == null) addUnsupported(unsupported, entity.type)
                    else {
                        remember(entity, entry, surfacesByPointer, revolution)
                        if (pointerKeys(entity, entry).none { it in baseSurfacePointers } &&
                            !triangleBudgetFull(indices)
                        ) {
                            val sweep = abs(revolution.endAngle - revolution.startAngle)
                            // This gives about one step per 15° (π/12), scaled by gridScale and
                            // kept within 8..48. A full turn at gridScale 1 gives 24 steps; a 90°
                            // sweep gives 6, raised to 8.
                            val uSteps = max(8, (sweep / (PI / 12.0) * quality.gridScale).toInt().coerceAtMost(48))
                            // This is (generator points − 1) × 4 × gridScale within 2..48; a
                            // 4-point generator at gridScale 1 gives 12.
                            val vSteps = max(2, ((revolution.generator.size - 1) * 4 * quality.gridScale).toInt().coerceAtMost(48))
                            val grid = ArrayList<Vec3>((uSteps + 1) * (vSteps + 1))
                            for (uStep in 0..uSteps) {
                                // Interpolating the signed difference keeps the sweep running from
                                // start to end even when the end angle is smaller.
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
                            // A tabulated cylinder that fails to render stays stored as a base but
                            // is reported as unsupported.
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
                        // The surface is placed through its transform before it is stored, so
                        // trims and faces that use it work in model space.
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
                            // This is (countU + degreeU) × 4 × gridScale within 3..48. Four
                            // control points of degree 3 give 28; ten of degree 3 give 52, capped
                            // to 48.
                            val uSteps = max(3, ((placedSurface.countU + placedSurface.degreeU) * 4 * quality.gridScale).toInt().coerceAtMost(48))
                            val vSteps = max(3, ((placedSurface.countV + placedSurface.degreeV) * 4 * quality.gridScale).toInt().coerceAtMost(48))
                            val surfaceGrid = sampleBsplineSurface(placedSurface, uSteps, vSteps) { _, _, _ ->
                                null
                            }
                            // A sampling failure still leaves the surface stored as a base; only
                            // drawing it is skipped, and it is not counted as a base.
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
                // This uses the same layout as the pre-pass. An entry is kept when it has a model
                // curve or any parameter curve. The record needs a surface and at least one kept
                // entry.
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
                            pointer(entity.values.getOrNull(parameterIndex + 1))?.let { parameterCurvePointers.add(it) }
                            parameterIndex += 2
                        }
                        if (curve != null || parameterCurvePointers.isNotEmpty()) {
                            boundaryCurves.add(IgesBoundaryCurve(curve, sameSense, parameterCurvePointers))
                        }
                        index += 3 + parameterCurveCount * 2
                    }
                    if (surfacePointer != null && boundaryCurves.isNotEmpty()) {
                        remember(entity, entry, boundariesByPointer, IgesBoundary(surfacePointer, boundaryCurves))
                        boundaryEntityCount++
                    } else addUnsupported(unsupported, entity.type)
                }
                142 -> {
                    val surfacePointer = pointer(entity.values.getOrNull(1))
                    val parameterCurvePointer = pointer(entity.values.getOrNull(2))
                    val curvePointer = pointer(entity.values.getOrNull(3))
                    // A missing representation value reads as 0.
                    val representation = entity.values.getOrNull(4)?.roundToLong()?.toInt() ?: 0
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

        // Bounded surface layout is values[1] for the base and values[2] for the boundary count,
        // then one pointer per boundary. take() stops at the end of the values if the count is too
        // large.
        for ((entity, _) in boundedSurfaces) {
            val basePointer = pointer(entity.values.getOrNull(1))
            val boundaryCount = pointer(entity.values.getOrNull(2)) ?: 0
            val boundaries = entity.values.drop(3).take(boundaryCount).mapNotNull { pointer(it) }
            if (basePointer == null || boundaries.isEmpty()) {
                addUnsupported(unsupported, entity.type)
                continue
            }
            val surface = IgesBoundedSurface(basePointer, boundaries)
            // Model-space rings and parameter-space rings are resolved separately and both are
            // handed to the fill. Rings under four points are dropped. Boundary polylines are
            // drawn even when no fill succeeds.
            val model2D = surface.boundaryPointers.mapNotNull { p ->
                curveOrBoundaryPoints(curvesByPointer, boundariesByPointer, curveOnSurfaceByPointer, parameterCurvesByPointer, surfacesByPointer, parsed, bsplineSurfacesByPointer, p)
                    .takeIf { it.size >= 4 }
            }
            val uvBoundaries = surface.boundaryPointers.mapNotNull { p ->
                curveOrBoundaryParameterPoints(parameterCurvesByPointer, boundariesByPointer, curveOnSurfaceByPointer, p, surface.surfacePointer)
                    .takeIf { it.size >= 4 }
            }
            for (points2D in model2D) {
                addPolyline(snapSegments, skippedSnapSegments, bounds, segmentCount, skippedDisplaySegments, displayEdges, points2D, false)
            }
            // The budget state is sampled before the fill. This lets an empty result be blamed
            // either on a budget that was already full, on one that filled during the attempt, or
            // on the geometry itself.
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
            // Planar model-space filling is a fallback, used only when the parameter-space fill
            // produced no triangles.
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
                // The surface is reported as boundary-only only when the budget was free both
                // before and after the attempt. Otherwise the empty fill is counted against the
                // budget.
                !budgetFull && !triangleBudgetFull(indices) -> {
                    trimmedSurfaceBoundaryOnlyCount++
                    addUnsupported(unsupported, entity.type)
                }
                else -> surfaceFillSkippedByBudget++
            }
        }

        // Trimmed surface layout is values[0] for the base, values[1] for the outer flag and
        // values[2] for the inner count. The outer pointer follows only when the flag is set, then
        // the inner pointers. With the flag set and 2 inners, the outer is at 3 and the inners at
        // 4 and 5; with the flag clear, the inners start at 3.
        for ((entity, _) in trimmedSurfaces) {
            val basePointer = pointer(entity.values.getOrNull(0))
            val hasOuter = boolValue(entity.values.getOrNull(1))
            val innerCount = (entity.values.getOrNull(2)?.roundToLong()?.toInt() ?: 0).coerceAtLeast(0)
            var index = 3
            val outerBoundaryPointer = if (hasOuter) pointer(entity.values.getOrNull(index)).also { index++ } else null
            val innerBoundaryPointers = entity.values.drop(index).take(innerCount).mapNotNull { pointer(it) }
            val voidInners = innerBoundaryPointers.joinToString("/")
            // The detail string is built before any check, so every failure sample carries the
            // same context whatever its reason.
            val debugDetail = "surface=${basePointer ?: "?"}, ${boundaryDebug(curveOnSurfaceByPointer, curvesByPointer, parameterCurvesByPointer, outerBoundaryPointer)}, inner=${voidInners.ifBlank { "-" }}"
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
            // The outer ring, when resolved, is added before the inner rings.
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
            // Unresolved boundaries are recorded here, but the fill is still attempted. The record
            // then falls through to the boundary-only or budget branch below.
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
                !budgetFull && !triangleBudgetFull(indices) -> {
                    // UNFILLED is recorded only when some ring resolved, so a record already
                    // counted as UNRESOLVED is not counted under a second reason.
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

        // Face layout is values[0] for the base surface, values[1] for the loop count and
        // values[2] for the outer-first flag, then the loop pointers.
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
            // Each loop becomes one closed model-space ring built from its edges and vertices.
            // Loops that do not resolve, or give fewer than four points, are dropped.
            val faceRings = face.loopPointers.mapNotNull { loopPointer ->
                loopsByPointer[loopPointer]
                    ?.let { resolveLoopPoints(edgeListsByPointer, curvesByPointer, vertexListsByPointer, it) }
                    ?.takeIf { it.size >= 4 }
            }
            if (faceRings.isEmpty()) {
                addUnsupported(unsupported, entity.type)
                continue
            }
            for (ring in faceRings) {
                addPolyline(snapSegments, skippedSnapSegments, bounds, segmentCount, skippedDisplaySegments, displayEdges, ring, false)
            }
            val surface = surfaceForPointer(surfacesByPointer, face.surfacePointer)
            // Without an outer-first flag, the ring with the most cleaned points is taken as the outer loop.
            val orderedRings = if (face.outerLoopFirst || faceRings.size == 1) faceRings else {
                val outer = faceRings.maxByOrNull { cleanedClosedRing(it).size } ?: faceRings.first()
                // The identity comparison removes only the chosen ring, even if another ring holds
                // equal points.
                listOf(outer) + faceRings.filter { it !== outer }
            }
            val budgetFull = triangleBudgetFull(indices)
            // Analytic bases are filled by their own routines, with no fallback. Only a base that
            // is not analytic tries B-spline UV recovery and then planar model-space filling.
            val triangleCount = when (surface) {
                is IgesAnalyticSurface.Plane -> triangulatePlaneRings(indices, skippedTriangles, bounds, triangles, normals, surface, orderedRings)
                is IgesAnalyticSurface.Cylinder -> triangulateCylinderRings(quality, indices, skippedTriangles, bounds, triangles, normals, surface, orderedRings)
                is IgesAnalyticSurface.Cone -> triangulateConeRings(quality, indices, skippedTriangles, bounds, triangles, normals, surface, orderedRings)
                is IgesAnalyticSurface.Revolution -> triangulateRevolutionRings(quality, indices, skippedTriangles, bounds, triangles, normals, surface, orderedRings)
                is IgesAnalyticSurface.Ruled -> triangulateRuledRings(indices, skippedTriangles, bounds, triangles, normals, surface, orderedRings)
                null -> {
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
                        val modelSpaceFilled = triangulatePlanarModelSpaceRings(indices, skippedTriangles, bounds, triangles, normals, orderedRings)
                        if (modelSpaceFilled > 0) brepModelSpaceFaceCount++
                        modelSpaceFilled
                    }
                }
            }
            // Analytic families are counted here; B-spline and model-space fills were already
            // counted inside the null branch.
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
                brepFaceBoundaryOnlyCount++
                addUnsupported(unsupported, entity.type)
            } else {
                brepFaceFillSkippedByBudget++
            }
        }

        // Draw a small cross at every snap point so isolated points stay visible.
        if (snapPoints.isNotEmpty()) {
            // Crosses are sized after all other geometry, so the scale reflects the whole model.
            val span = bounds.diagonalOr(1.0)
            // The half-length is 1% of the bounds diagonal, never under 0.5. A 200-unit model
            // gives 2.0; a 30-unit model gives 0.5. Crosses lie along X and Y only and go through
            // addDisplaySegment, so they count against the display budget.
            val scale = max(0.5, span * 0.01)
            for (point in snapPoints) {
                addDisplaySegment(bounds, segmentCount, skippedDisplaySegments, displayEdges, point + Vec3(-scale, 0.0, 0.0), point + Vec3(scale, 0.0, 0.0))
                addDisplaySegment(bounds, segmentCount, skippedDisplaySegments, displayEdges, point + Vec3(0.0, -scale, 0.0), point + Vec3(0.0, scale, 0.0))
            }
        }

        // This total only decides whether the summary is emitted; the message itself lists edges
        // and points but not triangles.
        val rendered = snapSegments.size + snapPoints.size + indices.size / 3
        if (rendered > 0) diagnostics.add(
            ImporterDiagnostic(
                ImporterDiagnosticSeverity.INFO,
                "IGES_CURVE_SUBSET",
                "Rendered first-party IGES subset: ${snapSegments.size} curve edges and ${snapPoints.size} points."
            )
        )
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
        // boundedSurfaceCount and boundedSurfaceFaceCount always rise together, so the gate and
        // the reported number agree.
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
        // Reason codes become text by lower-casing with Locale.US, which avoids locale-specific
        // case rules, and turning underscores into spaces. MISSING_SURFACE_POINTER reads as
        // "missing surface pointer".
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
        for ((reason, count) in trimmedSurfaceFailureCounts) {
            val examples = trimmedSurfaceFailureSamples[reason].orEmpty()
            // A reason with no stored samples gets no suffix.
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
        // The entity number in the message is the part of the key after its last underscore.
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

        // If nothing extended the bounds, an empty model with an error is returned. The error goes
        // only into the model's diagnostics, and its code is added to the unsupported map with
        // count 1.
        if (bounds.isEmpty) {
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
                source = SourceFormat.IGES,
                cacheFingerprint = fingerprint,
                diagnostics = diagnostics + error
            )
        }
        val min = bounds.minPoint ?: Vec3(0.0, 0.0, 0.0)
        val max = bounds.maxPoint ?: min
        // Snap points are flattened into three doubles each, x, y, z, in list order.
        val points = DoubleArray(snapPoints.size * 3)
        var pointCursor = 0
        snapPoints.forEach { point ->
            points[pointCursor++] = point.x
            points[pointCursor++] = point.y
            points[pointCursor++] = point.z
        }
        // All geometry from the file goes into this single mesh.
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
        // One node with the identity transform refers to mesh 0 and spans the mesh bounds.
        // indices.size / 3 is the triangle count.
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
            source = SourceFormat.IGES,
            cacheFingerprint = fingerprint,
            diagnostics = diagnostics
        )
    }

}
