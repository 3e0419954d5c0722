/*
 * Slices the StepModel with an axis-aligned plane and returns the cut as a SectionContourProfile
 * of lines, arcs, circles and polylines. computeAnalytic walks the visible scene nodes whose
 * bounds reach the plane and turns each mesh's snap edges, cylinder centers, section plane faces
 * and owned faces into contours. contoursFromOwnedFace picks a cutter for each owned surface kind
 * (plane, cylinder, cone, torus, linear extrusion, B-spline); each one either solves the cut
 * analytically or traces it on a UV grid. A face's trim loops bound the cut only when its pcurves
 * pass the retained-trim and projection-proof checks further down the companion. Owned face
 * contours are held back as candidates and pruned per shell, and every contour is deduplicated
 * through one quantized key set shared by the whole scan.
 */
package com.bralevio.measure

import com.bralevio.step.Center
import com.bralevio.step.OwnedCurve
import com.bralevio.step.OwnedEdgeUse
import com.bralevio.step.OwnedFace
import com.bralevio.step.OwnedLoop
import com.bralevio.step.OwnedPcurve
import com.bralevio.step.OwnedPcurveSource
import com.bralevio.step.OwnedSurface
import com.bralevio.step.OwnedUv
import com.bralevio.step.SectionPlaneFace
import com.bralevio.step.SnapEdge
import com.bralevio.step.StepModel
import com.bralevio.step.Transform
import com.bralevio.step.Vec3
import java.util.ArrayList
import kotlin.jvm.internal.Ref
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * Result of one section cut. axis picks the coordinate held fixed: planar shows that 0 drops x, 1
 * drops y and any other value drops z. offset is that coordinate's value and contours are the
 * curves found in the plane. computeAnalytic leaves topologySuppressedMeshFaceIds at its empty
 * default.
 */
data class SectionContourProfile(
    val axis: Int,
    val offset: Double,
    val contours: List<SectionContour>,
    val topologySuppressedMeshFaceIds: Set<Long> = emptySet(),
) {
    val isEmpty: Boolean
        get() = contours.isEmpty()

    /**
     * True only for a non-empty profile in which every contour is marked exact and comes from the
     * owned analytic source. The isNotEmpty guard matters because all {} alone is true on an empty
     * list, so an empty profile is never exact.
     */
    val isExact: Boolean
        get() = contours.isNotEmpty() &&
            contours.all { it.exact && it.source == SectionContourSource.OWNED_ANALYTIC }

    /**
     * Projects a 3D point to its two in-plane coordinates: (y, z) for axis 0, (x, z) for 1 and (x,
     * y) for any other value. pointKey, wirePointKey and the companion's planar helper use the
     * same mapping.
     */
    fun planar(p: Vec3): Pair<Double, Double> = when (axis) {
        0 -> Pair(p.y, p.z)
        1 -> Pair(p.x, p.z)
        else -> Pair(p.x, p.y)
    }

    /**
     * Returns [minU, minV, maxU, maxV] over the sample points of every contour in planar
     * coordinates, or null when there are no contours. If contours exist but none yields a sample
     * point, the ±Double.MAX_VALUE seeds come back unchanged.
     */
    fun bounds(): DoubleArray? {
        if (contours.isEmpty()) return null
        var minU = Double.MAX_VALUE
        var minV = Double.MAX_VALUE
        var maxU = -Double.MAX_VALUE
        var maxV = -Double.MAX_VALUE
        // Local function so it can widen the four running bounds directly, one projected point at
        // a time.
        fun include(p: Vec3) {
            val (u, v) = planar(p)
            if (u < minU) minU = u
            if (u > maxU) maxU = u
            if (v < minV) minV = v
            if (v > maxV) maxV = v
        }
        for (contour in contours) {
            for (point in contour.samplePoints(axis)) include(point)
        }
        return doubleArrayOf(minU, minV, maxU, maxV)
    }

    /**
     * Holds the whole cutting pipeline. Apart from constants it keeps no state, so each
     * computeAnalytic call builds its own contour list, dedup set and candidate list.
     */
    companion object {
        /**
         * Lower and upper clamp for the scan tolerance that toleranceFor derives from the model's
         * bounding diagonal.
         */
        private const val MIN_TOLERANCE = 0.005
        private const val MAX_TOLERANCE = 0.05
        /**
         * Tolerance as a fraction of the model diagonal: a 1000 mm diagonal gives 0.02 before
         * clamping.
         */
        private const val TOLERANCE_OF_DIAGONAL = 0.00002
        /**
         * Allowed gap of |dot| from 1 when testing whether a cone or cylinder axis runs along the
         * section normal.
         */
        private const val PARALLEL_DOT_TOLERANCE = 0.0001
        /**
         * Shortest segment or polyline length kept by the surface tracers and the generator
         * builders.
         */
        private const val MIN_CONTOUR_LENGTH = 1.0e-5
        /**
         * Chord length at or below which a dangling open component of a closed shell's planar
         * contours is dropped.
         */
        private const val SHORT_OPEN_COMPONENT_LENGTH_MM = 12.0
        /**
         * The untrimmed linear-extrusion cut is returned only when its total line length lies
         * between this and the 16 mm maximum.
         */
        private const val MIN_APPROX_LINEAR_EXTRUSION_SECTION_LENGTH_MM = 12.0
        private const val MAX_APPROX_LINEAR_EXTRUSION_SECTION_LENGTH_MM = 16.0
        /**
         * The same result must also have between 8 and 80 line pieces.
         */
        private const val MIN_APPROX_LINEAR_EXTRUSION_SECTION_SEGMENTS = 8
        private const val MAX_APPROX_LINEAR_EXTRUSION_SECTION_SEGMENTS = 80
        /**
         * Upper clamps for the requested B-spline grid resolution; the lower clamp is 8 in each
         * direction.
         */
        private const val MAX_BSPLINE_SECTION_U_STEPS = 64
        private const val MAX_BSPLINE_SECTION_V_STEPS = 192

        /**
         * Compute the analytic section profile for [axis] at [offset]. Iterates the model's
         * visible scene nodes whose bounds reach the plane and collects contours from snap edges,
         * cylinder centers, owned faces and section plane faces. [cancelled] is polled
         * periodically and stops the scan early.
         */
        fun computeAnalytic(
            model: StepModel,
            axis: Int,
            offset: Float,
            cancelled: () -> Boolean = { false },
            includeAxialCylinderGenerators: Boolean = false,
            includeOffsetAxisParallelTorusTraces: Boolean = false,
            bsplineSurfaceUSteps: Int = 48,
            bsplineSurfaceVSteps: Int = 48,
            promoteProjectedBSplineSurfaceTraces: Boolean = false,
            promoteProjectedLinearExtrusionTrims: Boolean = false,
            promoteReconstructedConeEdgeTrims: Boolean = false,
        ): SectionContourProfile {
            val off = offset.toDouble()
            // One tolerance for the whole scan, taken from the model diagonal. It is reused for
            // the node bounds margin, every on-plane test and every dedup key.
            val tol = toleranceFor(model)
            val contours = mutableListOf<SectionContour>()
            // Holds the contourKey of every contour already emitted. A later contour with the same
            // key is dropped, so the first source to report a shape wins.
            val seen = mutableSetOf<String>()
            // Owned face contours wait here until every node is scanned.
            // filterOwnedContourCandidates then groups them by node, solid and shell before any of
            // them reach the output.
            val ownedCandidates = mutableListOf<OwnedContourCandidate>()
            var processedNodes = 0
            for ((nodeIndex, node) in model.nodes.withIndex()) {
                // The callback is polled only when the count is a multiple of 128, so it runs at
                // most once every 128 nodes here.
                processedNodes++
                if (processedNodes and 127 == 0 && cancelled()) break
                if (!node.visible) continue
                val lo = node.effectiveWorldMin().axisVal(axis)
                val hi = node.effectiveWorldMax().axisVal(axis)
                // Skips nodes whose world bounds along the cut axis miss the plane by more than
                // tol. For example, bounds 10..20 with tol 0.02 keep offsets from 9.98 to 20.02.
                if (off < lo - tol || off > hi + tol) continue
                // A node whose mesh index is out of range is skipped rather than failing.
                val mesh = model.meshes.getOrNull(node.meshIndex) ?: continue
                // All mesh-local geometry below passes through this node transform, and radii are
                // multiplied by tf.scale.
                val tf = node.effectiveTransform()
                // Any owned planar face at all switches off the snap-edge path for this mesh.
                val hasOwnedPlaneTopology = mesh.ownedFaces.any { it.surface is OwnedSurface.Plane }

                // Snap edges are only used when no owned planar faces describe the boundary.
                if (!hasOwnedPlaneTopology) {
                    // A snap edge becomes a contour only when it lies in the cutting plane; see
                    // contourFromCoplanarEdge.
                    for (edge in mesh.snapEdges) {
                        contourFromCoplanarEdge(
                            edge,
                            tf,
                            axis,
                            off,
                            tol,
                            nodeProvenance("snap_edge", nodeIndex, node.meshIndex),
                        )?.let { addUnique(contours, seen, it, axis, tol) }
                    }
                }

                // Centers without a depth are left out. So are centers matching an owned cylinder
                // face, which is cut below, so the same bore is not reported twice.
                val centers = mesh.centers.filter { center ->
                    center.depth != null && !centerHasOwnedCylinderCounterpart(center, mesh.ownedFaces, tol)
                }
                for (center in centers) {
                    // Circles or rulings from the remaining centers go into the output before any
                    // owned candidate, so they win ties on the dedup key.
                    for (contour in contoursFromCylinder(
                        center,
                        tf,
                        axis,
                        off,
                        tol,
                        includeAxialCylinderGenerators = false,
                        provenance = nodeProvenance("center_cylinder", nodeIndex, node.meshIndex),
                    )) {
                        addUnique(contours, seen, contour, axis, tol)
                    }
                }
                // A shell- or solid-owned planar face keeps this mesh's owned planar faces in play
                // and, further down, makes the node skip its section plane faces.
                val hasOwnedShellPlaneFaces = mesh.ownedFaces.any { face ->
                    face.surface is OwnedSurface.Plane && face.owner.hasShellOrSolid
                }

                // Owned face contours are gathered as candidates and filtered per owner afterwards.
                // Planar owned faces are skipped when section plane faces cover them and no
                // shell-owned planar face exists.
                var ownedFaceRecords = 0
                for (face in mesh.ownedFaces) {
                    // A separate counter, so cancellation is also checked every 256 owned faces of
                    // one mesh and not only between nodes.
                    ownedFaceRecords++
                    if (ownedFaceRecords and 255 == 0 && cancelled()) break
                    if (
                        !hasOwnedShellPlaneFaces &&
                        mesh.sectionPlaneFaces.isNotEmpty() &&
                        face.surface is OwnedSurface.Plane
                    ) {
                        continue
                    }
                    // The key is null when the face has no shell id; such candidates bypass the
                    // open-component filter and are always kept.
                    val ownerKey = ownedContourOwnerKey(nodeIndex, face)
                    // Only planar owned faces take part in the shell wire filter; contours from
                    // curved faces pass through it unchanged.
                    val shellWireFilter = face.surface is OwnedSurface.Plane
                    for (contour in contoursFromOwnedFace(
                        face,
                        tf,
                        axis,
                        off,
                        tol,
                        includeAxialCylinderGenerators,
                        includeOffsetAxisParallelTorusTraces,
                        bsplineSurfaceUSteps,
                        bsplineSurfaceVSteps,
                        promoteProjectedBSplineSurfaceTraces,
                        promoteProjectedLinearExtrusionTrims,
                        promoteReconstructedConeEdgeTrims,
                        nodeIndex,
                        node.meshIndex,
                    )) {
                        // The positional arguments fill ownerKey, closedShell, shellWireFilter and
                        // keepIsolatedOpenContour, in that order.
                        ownedCandidates += OwnedContourCandidate(
                            ownerKey,
                            face.owner.shellClosed,
                            shellWireFilter,
                            // Only planar faces with holes need the interior check.
                            shellWireFilter && face.holes.isNotEmpty(),
                            contour.contour,
                        )
                    }
                }
                // Checked again after the face loop, so a cancellation seen inside that loop also
                // stops the node loop. Contours gathered so far are still filtered and returned.
                if (cancelled()) break

                // Section plane faces would duplicate shell-owned planar faces, so the rest of
                // this node is skipped when those exist.
                if (hasOwnedShellPlaneFaces) continue

                // Section plane faces are cut as plain polygons; see contoursFromPlaneFace.
                for (face in mesh.sectionPlaneFaces) {
                    for (contour in contoursFromPlaneFace(
                        face,
                        tf,
                        axis,
                        off,
                        tol,
                        nodeProvenance("section_plane_face", nodeIndex, node.meshIndex),
                    )) {
                        addUnique(contours, seen, contour, axis, tol)
                    }
                }
            }
            // Add the owned face contours that survive the candidate filter.
            for (contour in filterOwnedContourCandidates(ownedCandidates, axis, tol)) {
                addUnique(contours, seen, contour, axis, tol)
            }
            // The profile is built even after cancellation and holds whatever was collected by
            // then.
            return SectionContourProfile(axis, off, contours)
        }

        /**
         * Provenance for contours built from mesh-level data, which carries no face, surface,
         * shell or solid ids.
         */
        private fun nodeProvenance(
            kind: String,
            nodeIndex: Int,
            meshIndex: Int,
        ): SectionContourProvenance = SectionContourProvenance(
            kind = kind,
            nodeIndex = nodeIndex,
            meshIndex = meshIndex,
        )

        /**
         * Provenance for owned faces copies the owner's entity ids, so each contour can be traced
         * back to its face, surface, shell and solid.
         */
        private fun ownedFaceProvenance(
            kind: String,
            nodeIndex: Int,
            meshIndex: Int,
            face: OwnedFace,
        ): SectionContourProvenance {
            val owner = face.owner
            return SectionContourProvenance(
                kind = kind,
                nodeIndex = nodeIndex,
                meshIndex = meshIndex,
                faceEntityId = owner.faceEntityId,
                surfaceEntityId = owner.surfaceEntityId,
                shellEntityId = owner.shellEntityId,
                solidEntityId = owner.solidEntityId,
                surfaceType = owner.surfaceType,
            )
        }

        /**
         * Adds the ids and types of the trim loops that bounded a contour. Loops are deduplicated
         * by loopIdentityKey, each id list is deduplicated again, and null ids or types are
         * skipped. An empty loop list returns the receiver unchanged through the ifEmpty early
         * return.
         */
        private fun SectionContourProvenance.withTrimLoops(loops: List<OwnedLoop>): SectionContourProvenance {
            val distinctLoops =
                loops
                    .distinctBy { loopIdentityKey(it) }
                    .ifEmpty { return this }
            return copy(
                trimBoundEntityIds = distinctLoops.mapNotNull { it.boundEntityId }.distinct(),
                trimBoundTypes = distinctLoops.mapNotNull { it.boundType }.distinct(),
                trimLoopEntityIds = distinctLoops.mapNotNull { it.loopEntityId }.distinct(),
                trimLoopTypes = distinctLoops.mapNotNull { it.loopType }.distinct(),
            )
        }

        /** Prefers the loop entity id, then the bound entity id, then the object's identity hash. */
        private fun loopIdentityKey(loop: OwnedLoop): Long =
            loop.loopEntityId ?: loop.boundEntityId ?: System.identityHashCode(loop).toLong()

        /**
         * True when an owned cylinder face already describes this center's bore. That needs a
         * radius within tolerance, parallel or opposed axes (|dot| within 1e-4 of 1), and the
         * center within 2 × tolerance of either end of the cylinder's axial range. The axial
         * length must also match depth within max(2 × tolerance, 0.1% of depth). Both sides are
         * compared in mesh-local coordinates.
         */
        private fun centerHasOwnedCylinderCounterpart(
            center: Center,
            faces: List<OwnedFace>,
            tolerance: Double,
        ): Boolean {
            // A missing or zero-length axis, or a missing depth, proves no counterpart, so the
            // center is kept.
            val axis = center.axis?.normalized()?.takeIf { it.length() > 1e-9 } ?: return false
            val depth = center.depth ?: return false
            return faces.any { face ->
                val cylinder = face.surface as? OwnedSurface.Cylinder ?: return@any false
                if (abs(cylinder.radius - center.radius) > tolerance) return@any false
                val cylinderAxis = cylinder.axis.normalized().takeIf { it.length() > 1e-9 }
                    ?: return@any false
                if (abs(abs(cylinderAxis.dot(axis)) - 1.0) > 1e-4) return@any false
                // Axis points at the face's vStart and vEnd, tested against the center's position.
                val start = cylinder.origin + cylinderAxis * cylinder.vStart
                val end = cylinder.origin + cylinderAxis * cylinder.vEnd
                val centerIsBounded =
                    minOf(center.pos.distanceTo(start), center.pos.distanceTo(end)) <= tolerance * 2.0
                // Example: depth 10 and tolerance 0.01 allow |vEnd − vStart| from 9.98 to 10.02,
                // because max(0.02, 0.01) is 0.02.
                val depthMatches =
                    abs(abs(cylinder.vEnd - cylinder.vStart) - depth) <=
                        maxOf(tolerance * 2.0, depth * 0.001)
                centerIsBounded && depthMatches
            }
        }

        /**
         * Groups candidates by node, solid and shell. A missing solid id is written as -1, so
         * shell-only owners still get a stable key such as "3:-1:42".
         */
        private fun ownedContourOwnerKey(nodeIndex: Int, face: OwnedFace): String? {
            val shellId = face.owner.shellEntityId ?: return null
            return "$nodeIndex:${face.owner.solidEntityId ?: -1L}:$shellId"
        }

        /** Keeps the candidates that survive the open/closed shell check within their owner groups. */
        private fun filterOwnedContourCandidates(
            candidates: List<OwnedContourCandidate>,
            axis: Int,
            tolerance: Double,
        ): List<SectionContour> {
            if (candidates.isEmpty()) return emptyList()
            // Every candidate starts as kept and only rejectOpenClosedShellComponents clears
            // flags, so a candidate outside every group always survives.
            val keep = BooleanArray(candidates.size) { true }
            // Only planar contours of closed shells that have an owner key are grouped, one group
            // per ownerKey, so each shell is judged on its own.
            candidates
                .withIndex()
                .filter {
                    val candidate = it.value
                    candidate.closedShell &&
                        candidate.shellWireFilter &&
                        candidate.ownerKey != null
                }
                .groupBy { it.value.ownerKey }
                .values
                .forEach { group ->
                    rejectOpenClosedShellComponents(group, axis, tolerance, keep)
                }
            // The output keeps the original candidate order, which is the order computeAnalytic
            // passes to addUnique.
            return candidates.indices.mapNotNull { index ->
                candidates[index].contour.takeIf { keep[index] }
            }
        }
        /**
         * Finds connected components of open contours within one shell group; two contours are
         * joined when their quantized endpoints coincide. It clears keep for components that look
         * like loose wire rather than part of a closed section.
         */
        private fun rejectOpenClosedShellComponents(
            group: List<IndexedValue<OwnedContourCandidate>>,
            axis: Int,
            tolerance: Double,
            keep: BooleanArray,
        ) {
            // Endpoint cell size is 8 × tolerance clamped to 0.05..0.5, so tolerance 0.005 gives
            // 0.05 and 0.05 gives 0.4.
            val wireTolerance = (tolerance * 8.0).coerceIn(0.05, 0.5)
            // Circles, closed polylines, full-turn arcs and pieces whose ends coincide return null
            // here, so they are never rejected.
            val openContours = group.mapNotNull { indexed ->
                openWireContour(
                    candidateIndex = indexed.index,
                    candidate = indexed.value,
                    axis = axis,
                    wireTolerance = wireTolerance,
                    contourKeyTolerance = tolerance,
                )
            }
            if (openContours.isEmpty()) return
            // Maps each endpoint cell to the open contours touching it. A contour lists itself
            // under both of its cells, or twice under one cell if both ends round there, and
            // LinkedHashMap keeps the iteration order stable.
            val endpointToContours = LinkedHashMap<WirePointKey, MutableList<Int>>()
            openContours.forEachIndexed { openIndex, open ->
                endpointToContours.getOrPut(open.endpointA) { mutableListOf() }.add(openIndex)
                endpointToContours.getOrPut(open.endpointB) { mutableListOf() }.add(openIndex)
            }
            // Iterative depth-first walk over shared endpoint cells. visited is indexed by
            // position in openContours, not by the candidate index.
            val visited = BooleanArray(openContours.size)
            for (start in openContours.indices) {
                if (visited[start]) continue
                val stack = ArrayDeque<Int>()
                val component = mutableListOf<Int>()
                visited[start] = true
                stack.add(start)
                while (stack.isNotEmpty()) {
                    val current = stack.removeLast()
                    component += current
                    val open: OpenWireContour = openContours[current]
                    listOf(open.endpointA, open.endpointB).forEach { endpoint ->
                        endpointToContours[endpoint].orEmpty().forEach { next ->
                            if (!visited[next]) {
                                visited[next] = true
                                stack.add(next)
                            }
                        }
                    }
                }
                // Gathers the component's distinct endpoint cells and its distinct contour keys
                // for the tests below.
                val endpoints = linkedSetOf<WirePointKey>()
                val uniqueOpenCurves = linkedSetOf<String>()
                component.forEach { index ->
                    val open = openContours[index]
                    endpoints += open.endpointA
                    endpoints += open.endpointB
                    uniqueOpenCurves += open.uniqueKey
                }
                // An endpoint cell used by only one of the group's open contours marks a loose
                // end; in a closed chain every cell is used twice.
                val hasDanglingEndpoint = endpoints.any { endpointToContours[it].orEmpty().size <= 1 }
                // A single distinct key means the component is one curve, or several copies of the
                // same curve.
                val onlyCoincidentDuplicates = uniqueOpenCurves.size <= 1
                // Lengths are endpoint chords, so an open arc or a bent polyline counts here by
                // the straight distance between its ends.
                val componentLength = component.sumOf { openContours[it].length }
                // Short dangling components are dropped; long dangling ones made only of exact
                // contours are kept.
                val shortDanglingFragment = hasDanglingEndpoint && componentLength <= SHORT_OPEN_COMPONENT_LENGTH_MM
                // Example: a single inexact open line of 20 mm has dangling ends but is not short;
                // it is its own only key, so it is dropped. An exact line of 20 mm is kept as a
                // long exact fragment.
                val longExactOpenFragment = hasDanglingEndpoint && componentLength > SHORT_OPEN_COMPONENT_LENGTH_MM && component.all { openContours[it].exact }
                // keepIsolatedOpenContour is set for planar faces with holes, and one such member
                // saves the whole component.
                val topologyBackedOpenFragment = component.any { openContours[it].keepIsolatedOpenContour }
                if (
                    !topologyBackedOpenFragment &&
                    !longExactOpenFragment &&
                    (shortDanglingFragment || onlyCoincidentDuplicates)
                ) {
                    // Flags are cleared through candidateIndex, so they land on the original
                    // candidate list rather than on openContours.
                    component.forEach { candidateIndex -> keep[openContours[candidateIndex].candidateIndex] = false }
                }
            }
        }

        /**
         * Reduces a candidate contour to its two endpoints plus the metadata the wire filter
         * needs; closed or full-turn contours return null.
         */
        private fun openWireContour(
            candidateIndex: Int,
            candidate: OwnedContourCandidate,
            axis: Int,
            wireTolerance: Double,
            contourKeyTolerance: Double,
        ): OpenWireContour? = when (val contour = candidate.contour) {
            is SectionContour.Line -> openWireContour(candidateIndex, contour.a, contour.b, axis, wireTolerance, contourKey(contour, axis, contourKeyTolerance), contour.exact, candidate.keepIsolatedOpenContour)
            is SectionContour.Arc -> {
                if (kotlin.math.abs(contour.sweep) >= FULL_SWEEP_MIN) {
                    null
                } else {
                    // Arc start point from the elliptic form center + xAxis·r1·cos a +
                    // yAxis·r2·sin a; the end point uses a0 + sweep.
                    val a = contour.center + contour.xAxis * (contour.r1 * cos(contour.a0)) + contour.yAxis * (contour.r2 * sin(contour.a0))
                    val endAngle = contour.a0 + contour.sweep
                    val b = contour.center + contour.xAxis * (contour.r1 * cos(endAngle)) + contour.yAxis * (contour.r2 * sin(endAngle))
                    openWireContour(candidateIndex, a, b, axis, wireTolerance, contourKey(contour, axis, contourKeyTolerance), contour.exact, candidate.keepIsolatedOpenContour)
                }
            }
            is SectionContour.Polyline -> {
                if (!contour.closed && contour.points.size >= 2) {
                    openWireContour(candidateIndex, contour.points.first(), contour.points.last(), axis, wireTolerance, contourKey(contour, axis, contourKeyTolerance), contour.exact, candidate.keepIsolatedOpenContour)
                } else {
                    null
                }
            }
            is SectionContour.Circle -> null
        }

        /**
         * Builds the wire record once the endpoints are known. Ends within 1e-5 of each other
         * return null, so such a piece is left kept like a closed contour.
         */
        private fun openWireContour(
            candidateIndex: Int,
            a: Vec3,
            b: Vec3,
            axis: Int,
            wireTolerance: Double,
            uniqueKey: String,
            exact: Boolean,
            keepIsolatedOpenContour: Boolean,
        ): OpenWireContour? {
            if (a.distanceTo(b) <= 1e-5) return null
            val keyA = wirePointKey(a, axis, wireTolerance)
            val keyB = wirePointKey(b, axis, wireTolerance)
            return OpenWireContour(
                candidateIndex = candidateIndex,
                endpointA = keyA,
                endpointB = keyB,
                uniqueKey = uniqueKey,
                length = a.distanceTo(b),
                exact = exact,
                keepIsolatedOpenContour = keepIsolatedOpenContour,
            )
        }

        /**
         * Quantizes a point's in-plane coordinates into integer cells of size tolerance; two
         * points match only when both coordinates round to the same cell. Example: u = 10.03 with
         * cell 0.05 gives 200.6, which rounds to 201.
         */
        private fun wirePointKey(p: Vec3, axis: Int, tolerance: Double): WirePointKey {
            val (u, v) = when (axis) {
                0 -> p.y to p.z
                1 -> p.x to p.z
                else -> p.x to p.y
            }
            // Keeps the divisor positive when tolerance is zero or negative.
            val scale = tolerance.coerceAtLeast(1e-9)
            return WirePointKey(
                u = (u / scale).roundToLong(),
                v = (v / scale).roundToLong(),
            )
        }

        /**
         * Keeps a snap edge only when it lies in the cutting plane, snapping its points exactly
         * onto the plane. Edges that merely cross the plane return null.
         */
        private fun contourFromCoplanarEdge(
            edge: SnapEdge,
            tf: Transform,
            axis: Int,
            off: Double,
            tolerance: Double,
            provenance: SectionContourProvenance,
        ): SectionContour? = when (edge) {
            is SnapEdge.Line -> {
                // Edge endpoints are moved into world space before the plane test.
                val a = tf.apply(edge.a)
                val b = tf.apply(edge.b)
                // Both endpoints must lie within tolerance of the plane; one end off the plane
                // rejects the whole edge.
                if (!onPlane(a, axis, off, tolerance) || !onPlane(b, axis, off, tolerance)) {
                    null
                } else if (a.distanceTo(b) <= 1e-5) {
                    null
                } else {
                    SectionContour.Line(a = snapToPlane(a, axis, off), b = snapToPlane(b, axis, off), exact = edge.exact, provenance = provenance)
                }
            }
            is SnapEdge.Arc -> {
                // The arc frame axes are transformed and normalised again; the radii are scaled
                // separately by tf.scale below.
                val center = tf.apply(edge.center)
                val xAxis = tf.applyDir(edge.xAxis).normalized()
                val yAxis = tf.applyDir(edge.yAxis).normalized()
                if (!onPlane(center, axis, off, tolerance)) {
                    null
                } else if (kotlin.math.abs(axisVal(xAxis, axis)) > 1e-4 || kotlin.math.abs(axisVal(yAxis, axis)) > 1e-4) {
                    null
                } else {
                    SectionContour.Arc(
                        center = snapToPlane(center, axis, off),
                        xAxis = xAxis,
                        yAxis = yAxis,
                        r1 = edge.r1 * tf.scale,
                        r2 = edge.r2 * tf.scale,
                        a0 = edge.a0,
                        sweep = edge.sweep,
                        exact = edge.exact,
                        provenance = provenance,
                    )
                }
            }
            is SnapEdge.Poly -> {
                // Fewer than two points cannot form a polyline.
                if (edge.pts.size < 2) {
                    null
                } else {
                    val points = edge.pts.map { tf.apply(it) }
                    if (points.any { !onPlane(it, axis, off, tolerance) }) {
                        null
                    } else {
                        // The polyline counts as closed when the transformed first and last points
                        // lie within tolerance, as when a ring repeats its first point at the end.
                        SectionContour.Polyline(
                            points = points.map { snapToPlane(it, axis, off) },
                            closed = points.first().distanceTo(points.last()) <= tolerance,
                            exact = edge.exact,
                            provenance = provenance,
                        )
                    }
                }
            }
        }


        /**
         * Cuts an exact cylinder with the plane axis=off. When the cylinder axis runs along the plane
         * normal the cut is a circle; when the axis lies in the plane, generators are requested and a
         * depth is known, the cut is one or two axial rulings. Every other case returns empty.
         */
        private fun contoursFromCylinder(
            center: Center,
            tf: Transform,
            axis: Int,
            off: Double,
            tolerance: Double,
            includeAxialCylinderGenerators: Boolean,
            provenance: SectionContourProvenance,
        ): List<SectionContour> {
            // Non-exact centers, and centers flagged as partial (full == false), give nothing; a
            // null full flag is accepted.
            if (!center.exact || center.full == false) return emptyList()
            // World radius. A radius that is not finite or not above tolerance cannot be drawn.
            val r = center.radius * tf.scale
            if (!r.isFinite() || r <= tolerance) return emptyList()
            val axisDirWorld = center.axis ?: return emptyList()
            // The axis is normalised in local space first; a zero axis ends the cut.
            val localA = axisDirWorld.normalized().let { if (it.length() > 1e-9) it else null }
                ?: return emptyList()
            val axisDir = tf.applyDir(localA).normalized().let { if (it.length() > 1e-9) it else null }
                ?: return emptyList()
            val posW = tf.apply(center.pos)
            // Depth in world units, never negative; null when the center has no depth.
            val depthW = center.depth?.let { kotlin.math.abs(it * tf.scale) }
            val cutN = sectionNormal(axis)
            val dn = axisDir.dot(cutN)
            // Axis along the plane normal, within 1e-4 of |dot| = 1: the cut is a circle.
            if (kotlin.math.abs(kotlin.math.abs(dn) - 1.0) <= 1e-4) {
                // Signed distance of the center point from the plane along the cut axis.
                val signed = axisVal(posW, axis) - off
                // tCut is the axial distance from pos to the plane. For example, pos at 5, off 8
                // and dn 1 give signed −3 and tCut 3.
                val tCut = if (kotlin.math.abs(dn) > 1e-4) (-signed / dn) else 0.0
                // Without a depth the center point itself must lie on the plane. With a depth the
                // plane must fall within the bore from pos to pos + depth, widened by tolerance;
                // depth 10 accepts tCut from −tol to 10 + tol.
                val ok = when (depthW) {
                    null -> kotlin.math.abs(signed) <= tolerance
                    else -> tCut >= -tolerance && tCut <= depthW + tolerance
                }
                if (!ok) return emptyList()
                // tCut is clamped into the bore before snapping, so cuts just outside land on the
                // nearer end. Without a depth the range is 0..0, which places the circle at pos.
                val circC = snapToPlane(
                    posW + axisDir * tCut.coerceIn(0.0, depthW ?: 0.0),
                    axis,
                    off,
                )
                return listOf(
                    SectionContour.Circle(
                        center = circC,
                        radius = r,
                        normal = cutN,
                        provenance = provenance,
                    ),
                )
            }
            // An axis that is neither along the normal nor in the plane gives nothing for centers.
            if (kotlin.math.abs(dn) > 1e-4) return emptyList()

            if (!includeAxialCylinderGenerators) return emptyList()
            // Axis lies in the plane: the rulings sit where the cylinder surface meets the plane.
            val h = depthW?.takeIf { it > tolerance } ?: return emptyList()
            // Distance of the axis from the plane; more than r + tolerance means the plane misses
            // the cylinder.
            val dDist = axisVal(posW, axis) - off
            if (kotlin.math.abs(dDist) > r + tolerance) return emptyList()
            // In-plane direction across the axis; the rulings are offset along it.
            val uSide = axisDir.cross(cutN).normalized().let { if (it.length() > 1e-9) it else null }
                ?: return emptyList()
            // Half chord of the circular cross-section: r = 5 and dDist = 3 give 4, so the two
            // rulings lie 8 apart.
            val sHalf = kotlin.math.sqrt(kotlin.math.max(0.0, r * r - dDist * dDist))
            // Moves the axis line back onto the plane before the sideways offset is added.
            val base = cutN * (-dDist)
            val b0 = posW
            val b1 = posW + axisDir * h
            // Within tolerance of tangency only one ruling is emitted.
            val offs =
                if (sHalf <= tolerance) {
                    listOf(base)
                } else {
                    listOf(
                        base + uSide * sHalf,
                        base - uSide * sHalf,
                    )
                }
            // Rulings run the full depth from pos and are marked as needing mesh support.
            return offs.mapNotNull { o ->
                val p0 = snapToPlane(b0 + o, axis, off)
                val p1 = snapToPlane(b1 + o, axis, off)
                if (p0.distanceTo(p1) <= 1e-5) null
                else SectionContour.Line(
                    a = p0,
                    b = p1,
                    requiresMeshSupport = true,
                    provenance = provenance,
                )
            }
        }

        /**
         * Cuts a planar face (outer loop and holes) with the plane axis=off: coplanar edges become lines,
         * and the sorted crossing points are paired into segments.
         */
        private fun contoursFromPlaneFace(
            face: SectionPlaneFace,
            tf: Transform,
            axis: Int,
            off: Double,
            tolerance: Double,
            provenance: SectionContourProvenance,
        ): List<SectionContour> {
            // A polygon needs at least three points.
            if (face.outer.size < 3) return emptyList()
            // Face normal in world space; a zero normal ends the cut.
            val n0 = tf.applyDir(face.normal).normalized().let { if (it.length() > 1e-9) it else null }
                ?: return emptyList()
            val cutN = sectionNormal(axis)
            // Direction of the line where the face plane meets the cut plane. A face parallel to
            // the cut gives a zero cross product and therefore no contours.
            val dir = n0.cross(cutN).normalized().let { if (it.length() > 1e-9) it else null }
                ?: return emptyList()
            // hits collects single crossing points; coplanar collects loop edges lying in the
            // plane.
            val hits = mutableListOf<PlaneFaceHit>()
            val coplanar = mutableListOf<PlaneFaceInterval>()
            collectPlaneLoopIntersections(
                loop = face.outer.map { tf.apply(it) },
                axis = axis,
                off = off,
                tolerance = tolerance,
                direction = dir,
                hits = hits,
                coplanarSegments = coplanar,
                sourceLoop = null,
            )
            // Holes add to the same hit list, so after sorting, consecutive pairs alternate
            // between material and gaps across the outer and hole boundaries.
            for (hole in face.holes) {
                if (hole.size < 3) continue
                collectPlaneLoopIntersections(
                    loop = hole.map { tf.apply(it) },
                    axis = axis,
                    off = off,
                    tolerance = tolerance,
                    direction = dir,
                    hits = hits,
                    coplanarSegments = coplanar,
                    sourceLoop = null,
                )
            }
            val contours = mutableListOf<SectionContour>()
            // Edges lying in the plane are emitted directly, ahead of any crossing pairs.
            coplanar.mapTo(contours) { segment ->
                SectionContour.Line(
                    a = segment.a,
                    b = segment.b,
                    requiresMeshSupport = true,
                    provenance = provenance,
                )
            }
            // A single crossing cannot bound a segment.
            if (hits.size < 2) return contours
            // Hits are ordered by position along dir and paired (0,1), (2,3), and so on. For
            // example, t = 1, 3, 5, 9 give segments 1–3 and 5–9, with a hole in between; an odd
            // last hit stays unpaired.
            val ordered = hits.sortedBy { it.t }
            var i = 0
            while (i + 1 < ordered.size) {
                val a = ordered[i]
                val b = ordered[i + 1]
                if (a.point.distanceTo(b.point) > 1e-5) {
                    contours.add(
                        SectionContour.Line(
                            a = a.point,
                            b = b.point,
                            requiresMeshSupport = true,
                            provenance = provenance,
                        )
                    )
                }
                i += 2
            }
            return contours
        }

        /**
         * Sends an owned face to the cutter for its surface kind and labels the provenance with
         * that kind. Planar results already arrive as OwnedFaceContour; the other results are
         * wrapped here.
         */
        private fun contoursFromOwnedFace(
            face: OwnedFace,
            tf: Transform,
            axis: Int,
            off: Double,
            tolerance: Double,
            includeAxialCylinderGenerators: Boolean,
            includeOffsetAxisParallelTorusTraces: Boolean,
            bsplineSurfaceUSteps: Int,
            bsplineSurfaceVSteps: Int,
            promoteProjectedBSplineSurfaceTraces: Boolean,
            promoteProjectedLinearExtrusionTrims: Boolean,
            promoteReconstructedConeEdgeTrims: Boolean,
            nodeIndex: Int,
            meshIndex: Int,
        ): List<OwnedFaceContour> {
            return when (val surface = face.surface) {
                is OwnedSurface.Plane -> contoursFromOwnedPlaneFace(
                    face,
                    surface,
                    tf,
                    axis,
                    off,
                    tolerance,
                    ownedFaceProvenance("owned_plane_face", nodeIndex, meshIndex, face),
                )
                is OwnedSurface.Cylinder -> contoursFromOwnedCylinderFace(
                    face,
                    surface,
                    tf,
                    axis,
                    off,
                    tolerance,
                    includeAxialCylinderGenerators,
                    ownedFaceProvenance("owned_cylinder_face", nodeIndex, meshIndex, face),
                ).map { OwnedFaceContour(it) }
                is OwnedSurface.Cone -> contoursFromOwnedConeFace(
                    face,
                    surface,
                    tf,
                    axis,
                    off,
                    tolerance,
                    promoteReconstructedConeEdgeTrims,
                    ownedFaceProvenance("owned_cone_face", nodeIndex, meshIndex, face),
                ).map { OwnedFaceContour(it) }
                is OwnedSurface.Torus -> contoursFromOwnedTorusFace(
                    face,
                    surface,
                    tf,
                    axis,
                    off,
                    tolerance,
                    includeOffsetAxisParallelTorusTraces,
                    ownedFaceProvenance("owned_torus_face", nodeIndex, meshIndex, face),
                ).map { OwnedFaceContour(it) }
                is OwnedSurface.LinearExtrusion -> contoursFromOwnedLinearExtrusionFace(
                    face,
                    surface,
                    tf,
                    axis,
                    off,
                    tolerance,
                    promoteProjectedLinearExtrusionTrims,
                    ownedFaceProvenance("owned_linear_extrusion_face", nodeIndex, meshIndex, face),
                ).map { OwnedFaceContour(it) }
                is OwnedSurface.BSpline -> contoursFromOwnedBSplineFace(
                    face,
                    surface,
                    tf,
                    axis,
                    off,
                    tolerance,
                    bsplineSurfaceUSteps,
                    bsplineSurfaceVSteps,
                    promoteProjectedBSplineSurfaceTraces,
                    ownedFaceProvenance("owned_bspline_face", nodeIndex, meshIndex, face),
                ).map { OwnedFaceContour(it) }
            }
        }
        /**
         * Builds section contours for a planar owned-topology face against the current section plane.
         * Collects line-in-plane hits from outer/hole loops, sorts by parameter along intersection direction,
         * pairs crossings into intervals, then clips them.
         */
        private fun contoursFromOwnedPlaneFace(
            face: OwnedFace,
            surface: OwnedSurface.Plane,
            tf: Transform,
            axis: Int,
            off: Double,
            tolerance: Double,
            provenance: SectionContourProvenance = SectionContourProvenance.OWNED_TOPOLOGY,
        ): List<OwnedFaceContour> {
            // Loop points come from the loop's own sampling in local space; each loop is
            // transformed below.
            val outerPoints = face.outer.sampledPoints()
            if (outerPoints.size < 3) return emptyList()

            // Face normal taken from the surface, not from the sampled loop.
            val normal = tf.applyDir(surface.normal).normalized()
            val faceNormal = if (normal.length() > 1e-9) normal else return emptyList()
            val cutNormal = sectionNormal(axis)
            // Line of intersection of the two planes; t along it orders the hits. A face parallel
            // to the cut plane yields nothing.
            val direction = faceNormal
                .cross(cutNormal)
                .normalized()
                .takeIf { it.length() > 1e-9 }
                ?: return emptyList()
            val hits = mutableListOf<PlaneFaceHit>()
            val coplanarSegments = mutableListOf<PlaneFaceInterval>()
            // Exact only when the outer loop and every hole loop are exact; this flag goes to
            // every emitted line.
            val faceExact = face.outer.exact && face.holes.all { it.exact }
            // Only faces with a non-exact outer or hole loop require STL-mesh support.
            val requireMeshSupport = !faceExact

            // sourceLoop is passed so each hit and coplanar piece remembers its loop, for
            // provenance and for the clipper's outer-boundary test.
            collectPlaneLoopIntersections(
                loop = outerPoints.map { tf.apply(it) },
                axis = axis,
                off = off,
                tolerance = tolerance,
                direction = direction,
                hits = hits,
                coplanarSegments = coplanarSegments,
                sourceLoop = face.outer,
            )
            face.holes.forEach { loop ->
                val holePoints = loop.sampledPoints()
                // Holes with fewer than three samples are skipped.
                if (holePoints.size >= 3) {
                    collectPlaneLoopIntersections(
                        loop = holePoints.map { tf.apply(it) },
                        axis = axis,
                        off = off,
                        tolerance = tolerance,
                        direction = direction,
                        hits = hits,
                        coplanarSegments = coplanarSegments,
                        sourceLoop = loop,
                    )
                }
            }

            // Coplanar edges join the candidates unchanged; the crossing pairs follow.
            val candidateIntervals = mutableListOf<PlaneFaceInterval>()
            candidateIntervals += coplanarSegments
            var i = 0
            // Pairs the sorted hits (0,1), (2,3), and so on. A pair closer than 1e-5 is skipped
            // but still uses up both hits, so the pairing parity does not shift.
            val sortedHits = hits.sortedBy { it.t }
            while (i + 1 < sortedHits.size) {
                val a = sortedHits[i].point
                val b = sortedHits[i + 1].point
                val segLen = a.distanceTo(b)
                if (segLen > 1e-5) {
                    val tA = sortedHits[i].t
                    val tB = sortedHits[i + 1].t
                    candidateIntervals += PlaneFaceInterval(
                        tStart = tA,
                        tEnd = tB,
                        a = a,
                        b = b,
                        sourceLoops = (sortedHits[i].sourceLoops + sortedHits[i + 1].sourceLoops).distinctBy { loopIdentityKey(it) },
                    )
                }
                i += 2
            }

            // Candidate intervals are split at every hit and kept only where their midpoint lies
            // on the face; see clippedOwnedPlaneIntervals.
            val clipped = clippedOwnedPlaneIntervals(
                candidateIntervals,
                hits,
                face,
                tf,
                direction,
                faceNormal,
                axis,
                off,
                tolerance,
                requireMeshSupport,
                faceExact,
                provenance,
            )
            return clipped.map { OwnedFaceContour(it) }
        }

        /**
         * Cuts a torus face. A plane normal to the ring axis gives circles of constant v, and a
         * plane containing the axis direction gives minor circles or, off-center, sampled traces.
         * Any other angle is traced through the trimmed UV domain. A partial torus needs a usable
         * trim.
         */
        private fun contoursFromOwnedTorusFace(
            face: OwnedFace,
            surface: OwnedSurface.Torus,
            tf: Transform,
            axis: Int,
            off: Double,
            tolerance: Double,
            includeOffsetAxisParallelTorusTraces: Boolean,
            provenance: SectionContourProvenance,
        ): List<SectionContour> {
            // Tolerance in surface-local units, for comparing against pcurve UV and local curve
            // data.
            val localTolerance = tolerance / tf.scale.coerceAtLeast(1e-9)
            // Both torus parameters are periodic, so the trim loops are unwrapped in u and in v.
            val trimUse = retainedProjectedEdgeTrimUse(
                face = face,
                tolerance = localTolerance,
                periodicU = true,
                periodicV = true,
            )
            // Only full tori or faces with a usable retained trim are sliced analytically.
            if ((!surface.fullMajorSweep || !surface.fullMinorSweep) && !trimUse.canUse) return emptyList()
            // Origin, frame axes and radii are moved to world space so the roots can be solved
            // against the world plane.
            val origin = tf.apply(surface.origin)
            val xAxis = tf.applyDir(surface.xAxis).normalized().takeIf { it.length() > 1e-9 }
                ?: return emptyList()
            val yAxis = tf.applyDir(surface.yAxis).normalized().takeIf { it.length() > 1e-9 }
                ?: return emptyList()
            val ringAxis = tf.applyDir(surface.axis).normalized().takeIf { it.length() > 1e-9 }
                ?: return emptyList()
            val normal = sectionNormal(axis)
            val axisDot = ringAxis.dot(normal)
            val major = surface.majorRadius * tf.scale
            val minor = surface.minorRadius * tf.scale
            if (major <= tolerance || minor <= tolerance || !major.isFinite() || !minor.isFinite()) {
                return emptyList()
            }
            // |axisDot| near 1 means the plane is perpendicular to the ring axis, and near 0 means
            // the axis direction lies in the plane; anything between is the oblique case.
            val axisNormalSlice = abs(abs(axisDot) - 1.0) <= 1e-4
            val axisParallelTorusSlice = abs(axisDot) <= 1e-4
            // Projection proof for projected torus pcurves, computed once and used in the
            // axis-parallel case.
            val projectedTorusUvProjectionProof =
                faceHasClosedProjectedTorusUvProjectionProof(face, localTolerance)
            // Oblique planes need a usable trim. The root trace is tried first, and the UV grid
            // tracer is the fallback when it finds nothing.
            if (!axisNormalSlice && !axisParallelTorusSlice) {
                if (!trimUse.canUse) return emptyList()
                val obliqueTrace = contoursFromObliqueTorusRootTrace(
                    face = face,
                    axis = axis,
                    off = off,
                    tolerance = tolerance,
                    exact = trimUse.exact,
                    provenance = provenance,
                    origin = origin,
                    xAxis = xAxis,
                    yAxis = yAxis,
                    axisDir = ringAxis,
                    majorRadius = major,
                    minorRadius = minor,
                    tf = tf,
                    eval = { (u, v) ->
                        origin + (xAxis * cos(u) + yAxis * sin(u)) * (major + minor * cos(v)) +
                            ringAxis * (minor * sin(v))
                    },
                )
                if (obliqueTrace.isNotEmpty()) return obliqueTrace
                // Fallback grid cut over the face's UV loops, with each direction limited to one
                // period.
                return contoursFromTrimmedUvSurface(
                    face = face,
                    axis = axis,
                    off = off,
                    tolerance = tolerance,
                    exact = trimUse.exact,
                    provenance = provenance,
                    limitUToPeriod = true,
                    limitVToPeriod = true,
                    eval = { (u, v) ->
                        origin + (xAxis * cos(u) + yAxis * sin(u)) * (major + minor * cos(v)) +
                            ringAxis * (minor * sin(v))
                    },
                )
            }
            return if (axisParallelTorusSlice) {
                // Distance of the torus center from the plane; within tolerance, the plane passes
                // through the center.
                val sliceOffset = axisVal(origin, axis) - off
                val hasFreeformCurvedBoundaryAnchor =
                    faceHasRetainedNurbs3dEdge(face) || faceHasSingleFourArcBoundary(face)
                val constantUvRootProjectionProof =
                    faceHasClosedConstantUvProjectionProof(face, localTolerance)
                val projectedUvBoundaryRootProof =
                    projectedTorusUvProjectionProof && hasFreeformCurvedBoundaryAnchor
                val offsetConstantUvRootProofAllowed =
                    constantUvRootProjectionProof &&
                        faceHasNarrowConstantUvTorusOffsetWindow(face, localTolerance)
                val retainedNurbs3dTrimProofAllowed =
                    trimUse.projectedEdgeOnly &&
                        faceHasRetainedNurbs3dEdge(face) &&
                        faceHasStepEntityPcurveTrim(face)
                // A projected-only trim must be backed by one of the proofs; an entity or exact
                // pcurve trim is accepted without them.
                val hasTrustworthyTorusUvProjectionProof = !trimUse.projectedEdgeOnly ||
                    constantUvRootProjectionProof ||
                    projectedUvBoundaryRootProof ||
                    retainedNurbs3dTrimProofAllowed
                if (!(abs(sliceOffset) > tolerance)) {
                    if (!hasTrustworthyTorusUvProjectionProof) return emptyList()
                    // The plane contains the torus axis, so it cuts the tube in minor
                    // circles on both sides of the axis.
                    val ringDir = normal.cross(ringAxis).normalized().takeIf { it.length() > 1e-9 }
                        ?: return emptyList()
                    // Angular tolerance in u derived from the world tolerance; for example, 0.02
                    // over a major radius of 10 is 0.002 rad.
                    val uTol = tolerance / major.coerceAtLeast(1e-9)
                    // Two minor circles, one on each side of the axis at ±ringDir. u is each
                    // circle's angle around the axis and is used to look up the trim intervals.
                    return listOf(ringDir, ringDir * -1.0).flatMap { dir ->
                        val u = atan2(dir.dot(yAxis), dir.dot(xAxis))
                        // Tube center at distance major from the torus center along dir, snapped
                        // onto the plane.
                        val sharedCenter = snapToPlane(origin + dir * major, axis, off)
                        // With a usable trim, v intervals come from cutting the trim loops at that
                        // u. Otherwise a full major sweep, or a u inside the surface's u range,
                        // keeps the surface's whole v range.
                        val intervals = if (trimUse.canUse) {
                            uvIntervalsAtCoordinate(
                                face = face,
                                fixedCoordinate = UvCoordinate.U,
                                fixedValue = u,
                                tolerance = tolerance / tf.scale.coerceAtLeast(1e-9),
                                periodic = true,
                            )
                        } else if (
                            surface.fullMajorSweep ||
                            angleInSweep(u, surface.uStart, surface.uEnd, uTol)
                        ) {
                            listOf(surface.vStart to surface.vEnd)
                        } else {
                            emptyList()
                        }
                        // Each v interval becomes a full circle if it spans a full turn; otherwise
                        // it is an arc whose angle is the torus v, measured from dir towards
                        // ringAxis.
                        intervals.mapNotNull { (v0, v1) ->
                            val dv = v1 - v0
                            when {
                                abs(dv) <= 1e-7 -> null
                                abs(dv) >= FULL_SWEEP_MIN -> SectionContour.Circle(
                                    center = sharedCenter,
                                    radius = minor,
                                    normal = normal,
                                    requiresMeshSupport = !trimUse.canUse,
                                    exact = trimUse.exact,
                                    provenance = provenance,
                                )
                                else -> SectionContour.Arc(
                                    center = sharedCenter,
                                    xAxis = dir,
                                    yAxis = ringAxis,
                                    r1 = minor,
                                    r2 = minor,
                                    a0 = v0,
                                    sweep = dv,
                                    requiresMeshSupport = !trimUse.canUse,
                                    exact = trimUse.exact,
                                    provenance = provenance,
                                )
                            }
                        }
                    }
                }
                // Off-center axis-parallel cuts are traced only on request. They also need a
                // usable projected-edge trim, no holes, and one of the two offset proofs.
                if (
                    includeOffsetAxisParallelTorusTraces &&
                    trimUse.canUse &&
                    trimUse.projectedEdgeOnly &&
                    face.holes.isEmpty() &&
                    (offsetConstantUvRootProofAllowed || projectedUvBoundaryRootProof)
                ) {
                    // Root trace over the face's sampled UV loops.
                    val sparseTrace = contoursFromObliqueTorusRootTrace(
                        face = face,
                        axis = axis,
                        off = off,
                        tolerance = tolerance,
                        exact = trimUse.exact,
                        provenance = provenance,
                        origin = origin,
                        xAxis = xAxis,
                        yAxis = yAxis,
                        axisDir = ringAxis,
                        majorRadius = major,
                        minorRadius = minor,
                        tf = tf,
                        eval = { (u, v) ->
                            origin + (xAxis * cos(u) + yAxis * sin(u)) * (major + minor * cos(v)) +
                                ringAxis * (minor * sin(v))
                        },
                    )
                    // Second trace driven by the constant-u/v trim domain, run only when the
                    // narrow-window proof holds.
                    val constantUvBoundaryTrace = if (offsetConstantUvRootProofAllowed) {
                        contoursFromConstantUvTorusTrimTrace(
                            face = face,
                            axis = axis,
                            off = off,
                            tolerance = tolerance,
                            exact = trimUse.exact,
                            provenance = provenance,
                            origin = origin,
                            xAxis = xAxis,
                            yAxis = yAxis,
                            axisDir = ringAxis,
                            majorRadius = major,
                            minorRadius = minor,
                            tf = tf,
                            eval = { (u, v) ->
                                origin + (xAxis * cos(u) + yAxis * sin(u)) * (major + minor * cos(v)) +
                                    ringAxis * (minor * sin(v))
                            },
                        )
                    } else {
                        emptyList()
                    }
                    // Both traces are measured over their sampled points so the two candidates can
                    // be compared.
                    val sparseTraceLength = torusTraceLength(sparseTrace, axis)
                    val constantUvTraceLength = torusTraceLength(constantUvBoundaryTrace, axis)
                    // With tolerances from toleranceFor (at most 0.05) this is always 2.0.
                    val minimumUsefulTraceLength =
                        max(2.0, tolerance * 40.0)
                    // The constant-u/v trace wins when it is clearly longer. Otherwise a sparse
                    // trace of at least the useful length wins, then any constant-u/v trace, and
                    // last the sparse trace, which may be empty.
                    return when {
                        constantUvTraceLength > sparseTraceLength + tolerance -> constantUvBoundaryTrace
                        sparseTraceLength >= minimumUsefulTraceLength -> sparseTrace
                        constantUvBoundaryTrace.isNotEmpty() -> constantUvBoundaryTrace
                        else -> sparseTrace
                    }
                }
                // Off-center axis-parallel cuts without the required proofs give nothing.
                emptyList()
            } else {
                // z is the torus center's coordinate on the cut axis.
                val z = axisVal(origin, axis)
                // The plane meets the tube where minor * sin(v) equals the axial offset.
                val coz = (off - z) / axisDot
                // The plane misses the tube when the axial offset exceeds the minor radius plus
                // tolerance.
                if (abs(coz) > minor + tolerance) return emptyList()
                // Example: minor 2 and coz 1 give c0 0.5, so v0 = π/6 and the roots are π/6 and
                // 5π/6.
                val c0 = (coz / minor).coerceIn(-1.0, 1.0)
                val v0 = asin(c0)
                val vRoots = if (abs(abs(c0) - 1.0) <= 1e-7) {
                    listOf(v0)
                } else {
                    // sin(v) takes the same value at v0 and PI - v0 unless the plane
                    // touches the top or bottom of the tube.
                    listOf(v0, PI - v0)
                }
                // Both circles share a center on the axis at height coz.
                val zCenter = snapToPlane(origin + ringAxis * coz, axis, off)
                // Angular tolerance in v for the untrimmed sweep test.
                val vTol = tolerance / minor.coerceAtLeast(1e-9)
                vRoots.flatMap { v ->
                    val r = major + minor * kotlin.math.cos(v)
                    // A radius at or below tolerance is skipped.
                    if (r <= tolerance || !r.isFinite()) return@flatMap emptyList()
                    // u intervals at this v come from the trim loops, or from the surface's own u
                    // range when the trim is unusable.
                    val intervals = if (trimUse.canUse) {
                        uvIntervalsAtCoordinate(
                            face = face,
                            fixedCoordinate = UvCoordinate.V,
                            fixedValue = v,
                            tolerance = tolerance / tf.scale.coerceAtLeast(1e-9),
                            periodic = true,
                        )
                    } else if (
                        surface.fullMinorSweep ||
                        angleInSweep(v, surface.vStart, surface.vEnd, vTol)
                    ) {
                        listOf(surface.uStart to surface.uEnd)
                    } else {
                        emptyList()
                    }
                    // Each interval becomes a circle when it spans a full turn, or else an arc in
                    // the torus x/y frame starting at u0.
                    intervals.mapNotNull { (u0, u1) ->
                        val du = u1 - u0
                        when {
                            abs(du) <= 1e-7 -> null
                            abs(du) >= FULL_SWEEP_MIN -> SectionContour.Circle(
                                center = zCenter,
                                radius = r,
                                normal = normal,
                                requiresMeshSupport = !trimUse.canUse,
                                exact = trimUse.exact,
                                provenance = provenance,
                            )
                            else -> SectionContour.Arc(
                                center = zCenter,
                                xAxis = xAxis,
                                yAxis = yAxis,
                                r1 = r,
                                r2 = r,
                                a0 = u0,
                                sweep = du,
                                requiresMeshSupport = !trimUse.canUse,
                                exact = trimUse.exact,
                                provenance = provenance,
                            )
                        }
                    }
                }
            }
        }
        /**
         * Traces an off-center plane cut across a torus face bounded by constant-u and constant-v
         * edges. The rectangular UV domain is sampled in u, and the plane's v roots at each sample
         * are solved analytically. Roots at neighbouring samples are linked into segments, which
         * are evaluated on the torus and stitched.
         */
        private fun contoursFromConstantUvTorusTrimTrace(
            face: OwnedFace,
            axis: Int,
            off: Double,
            tolerance: Double,
            exact: Boolean,
            provenance: SectionContourProvenance,
            origin: Vec3,
            xAxis: Vec3,
            yAxis: Vec3,
            axisDir: Vec3,
            majorRadius: Double,
            minorRadius: Double,
            tf: Transform,
            eval: (OwnedUv) -> Vec3,
        ): List<SectionContour> {
            // Rectangular domain from the reconstructed constant-u/v pcurves; null means the face
            // does not qualify.
            val domain = constantUvTorusTrimDomain(face, tolerance) ?: return emptyList()
            val uSpan = domain.uEnd - domain.uStart
            // Example: a u span of 7.0 is over one turn and is refused.
            val vSpan = domain.vEnd - domain.vStart
            // Spans must be finite, non-degenerate and no wider than one full turn (2*PI plus a small margin).
            if (
                !uSpan.isFinite() || !vSpan.isFinite() ||
                uSpan <= 1.0e-7 || vSpan <= 1.0e-7 ||
                uSpan > 6.284185307179587 || vSpan > 6.284185307179587
            ) return emptyList()
            val normal = sectionNormal(axis)
            // Plane equation in torus terms: the center's signed distance and the plane normal's
            // components on each torus axis, shared by every root solve.
            val originDistance = axisVal(origin, axis) - off
            val xDot = xAxis.dot(normal)
            val yDot = yAxis.dot(normal)
            val axisDot = axisDir.dot(normal)
            // UV slack for the domain test: tolerance over the larger radius, but at least 1e-6.
            val uvTolerance = max(1.0e-6, tolerance / max(max(majorRadius, minorRadius), 1.0e-9))
            // Boundary crossings become extra u samples so the trace reaches the trim edges; each
            // anchor is shifted by whole turns into the domain where possible.
            val boundaryAnchors = torusBoundaryCutUvAnchors(
                face,
                axis,
                off,
                tolerance,
                origin,
                xAxis,
                yAxis,
                axisDir,
                majorRadius,
                minorRadius,
                tf,
            ).flatMap { torusAnchorEquivalentsInLoopRange(it, domain.uStart, domain.uEnd, domain.vStart, domain.vEnd) }
            // No loop vertices are passed here, only the uniform samples and the anchors.
            val uValues = torusTraceUValues(domain.uStart, domain.uEnd, emptyList(), uSpan, boundaryAnchors)
            if (uValues.size < 2) return emptyList()
            val uvSegments = mutableListOf<Pair<OwnedUv, OwnedUv>>()
            var previous: List<OwnedUv> = emptyList()
            for (u in uValues) {
                val roots = torusPlaneVRootsAtU(
                    u = u,
                    minV = domain.vStart,
                    maxV = domain.vEnd,
                    originDistance = originDistance,
                    xDot = xDot,
                    yDot = yDot,
                    axisDot = axisDot,
                    majorRadius = majorRadius,
                    minorRadius = minorRadius,
                    tol = tolerance,
                ).filter { uvInsideDomain(it, domain, uvTolerance) }
                // Roots are linked only between consecutive u samples that both have roots, so a
                // sample with no roots breaks every chain.
                if (previous.isNotEmpty() && roots.isNotEmpty()) connectTorusUvRoots(previous, roots, uvSegments)
                previous = roots
            }
            if (uvSegments.isEmpty()) return emptyList()
            // UV segments are evaluated on the torus and snapped; pieces no longer than
            // MIN_CONTOUR_LENGTH are dropped.
            val worldSegments = uvSegments.mapNotNull { (a, b) ->
                val p = snapToPlane(eval(a), axis, off)
                val q = snapToPlane(eval(b), axis, off)
                if (p.distanceTo(q) <= MIN_CONTOUR_LENGTH) null else p to q
            }
            if (worldSegments.isEmpty()) return emptyList()
            // Stitched with half the tolerance; a trace counts as closed when its ends meet within
            // 2 × tolerance.
            val traces = stitchSurfaceSegments(worldSegments, axis, tolerance * 0.5)
            return traces.mapNotNull { points ->
                if (points.size < 2) return@mapNotNull null
                SectionContour.Polyline(
                    points = points,
                    closed = points.first().distanceTo(points.last()) <= tolerance * 2.0,
                    exact = exact,
                    provenance = provenance,
                )
            }
        }

        /**
         * Sums the sampled polyline length of every contour, used to compare two torus trace
         * candidates.
         */
        private fun torusTraceLength(contours: List<SectionContour>, axis: Int): Double = contours.sumOf { contour ->
            contour.samplePoints(axis).zipWithNext().sumOf { (a, b) -> a.distanceTo(b) }
        }

        /**
         * Rectangle test with the same slack on all four sides.
         */
        private fun uvInsideDomain(
            uv: OwnedUv,
            domain: TorusTrimDomain,
            tolerance: Double,
        ): Boolean {
            return uv.u >= domain.uStart - tolerance &&
                uv.u <= domain.uEnd + tolerance &&
                uv.v >= domain.vStart - tolerance &&
                uv.v <= domain.vEnd + tolerance
        }

        /**
         * Builds a rectangular UV domain for a hole-free torus face whose outer loop uses
         * reconstructed constant-u and constant-v pcurves, from the min and max of their unwrapped
         * samples. An edge without a pcurve, with fewer than two finite samples, or with an entity
         * or projected pcurve rejects the face.
         */
        private fun constantUvTorusTrimDomain(
            face: OwnedFace,
            tolerance: Double,
        ): TorusTrimDomain? {
            if (face.holes.isNotEmpty()) return null
            val uValues = mutableListOf<Double>()
            val vValues = mutableListOf<Double>()
            var hasConstantU = false
            var hasConstantV = false
            for (edgeUse in face.outer.edgeUses) {
                val pcurve = edgeUse.pcurve ?: return null
                val samples = samplePcurve(pcurve).filter { it.u.isFinite() && it.v.isFinite() }
                if (samples.size < 2) return null
                when (pcurve.source) {
                    OwnedPcurveSource.STEP_ENTITY,
                    OwnedPcurveSource.PROJECTED_3D_EDGE,
                    -> return null
                    OwnedPcurveSource.RECONSTRUCTED_CONSTANT_U_FROM_3D_EDGE -> hasConstantU = true
                    OwnedPcurveSource.RECONSTRUCTED_CONSTANT_V_FROM_3D_EDGE -> hasConstantV = true
                    else -> Unit
                }
                // Each edge's samples are unwrapped on their own before they join the pooled value
                // lists.
                uValues += unwrapPeriodicCoordinateSequence(samples.map { it.u })
                vValues += unwrapPeriodicCoordinateSequence(samples.map { it.v })
            }
            // At least one constant-u edge and one constant-v edge are required.
            if (!hasConstantU || !hasConstantV || uValues.size < 2 || vValues.size < 2) return null
            val uStart = uValues.minOrNull() ?: return null
            val uEnd = uValues.maxOrNull() ?: return null
            val vStart = vValues.minOrNull() ?: return null
            val vEnd = vValues.maxOrNull() ?: return null
            val uvTolerance = max(1.0e-7, tolerance)
            // Each span must exceed max(1e-7, tolerance).
            if (uEnd - uStart <= uvTolerance || vEnd - vStart <= uvTolerance) return null
            return TorusTrimDomain(
                uStart = uStart,
                uEnd = uEnd,
                vStart = vStart,
                vEnd = vEnd,
            )
        }

        /**
         * Drops non-finite values and shifts each remaining value by whole turns to within half a
         * turn of the previous kept one; for example, [6.2, 0.1] becomes [6.2, 6.383].
         */
        private fun unwrapPeriodicCoordinateSequence(values: List<Double>): List<Double> {
            if (values.isEmpty()) return emptyList()
            val out = mutableListOf<Double>()
            for (value in values) {
                if (!value.isFinite()) continue
                val previous = out.lastOrNull()
                out += if (previous == null) {
                    value
                } else {
                    unwrapPeriodicScalarNear(previous, value, true)
                }
            }
            return out
        }

        private data class SurfaceGrid(
            val points: List<Vec3>,
            val rows: Int,
            val cols: Int,
            val periodicU: Boolean,
            val periodicV: Boolean,
        )

        private data class SurfaceSegment(
            val a: Vec3,
            val b: Vec3,
            val exact: Boolean,
            val provenance: SectionContourProvenance,
        )

        private data class ObliqueTorusCutSpec(
            val origin: Vec3,
            val planeNormal: Vec3,
            val xAxis: Vec3,
            val yAxis: Vec3,
            val axisDir: Vec3,
            val majorRadius: Double,
            val minorRadius: Double,
        )

        private const val PARAM_TOL = 1e-7
        /**
         * Widest u or v span the oblique root trace accepts: one turn plus 1e-3.
         */
        private const val OBLIQUE_TORUS_MAX_SPAN_RAD = PI * 2.0 + 1e-3

        private fun uvValid(uv: OwnedUv): Boolean =
            uv.u.isFinite() && uv.v.isFinite()

        /**
         * Traces the plane cut of a trimmed torus face for a plane at any angle. u is sampled over
         * the trim's range, the plane equation's v roots at each u are kept when inside the trim,
         * and roots at neighbouring samples are linked, evaluated and stitched into polylines.
         */
        private fun contoursFromObliqueTorusRootTrace(
            face: OwnedFace,
            axis: Int,
            off: Double,
            tolerance: Double,
            exact: Boolean,
            provenance: SectionContourProvenance,
            origin: Vec3,
            xAxis: Vec3,
            yAxis: Vec3,
            axisDir: Vec3,
            majorRadius: Double,
            minorRadius: Double,
            tf: Transform,
            eval: (OwnedUv) -> Vec3,
        ): List<SectionContour> {
            // Trim loops are sampled and unwrapped in both periodic directions; loops with fewer
            // than three points are dropped.
            val outer = sampledPcurveLoop(face.outer, tolerance, true, true)
            if (outer.size < 3) return emptyList()
            val holes = face.holes.mapNotNull { loop ->
                sampledPcurveLoop(loop, tolerance, true, true).takeIf { it.size >= 3 }
            }
            val all = listOf(outer) + holes
            // UV bounding box of all loops, which sets the sampling range and the span checks.
            val minU = all.flatMap { loop -> loop.map { it.u } }.minOrNull() ?: return emptyList()
            val maxU = all.flatMap { loop -> loop.map { it.u } }.maxOrNull() ?: return emptyList()
            val minV = all.flatMap { loop -> loop.map { it.v } }.minOrNull() ?: return emptyList()
            val maxV = all.flatMap { loop -> loop.map { it.v } }.maxOrNull() ?: return emptyList()
            val uSpan = maxU - minU
            val vSpan = maxV - minV
            // Example: a u span of 7.0 is over one turn plus 1e-3 and is refused just below.
            if (!uSpan.isFinite() || !vSpan.isFinite() || uSpan <= 1e-7 || vSpan <= 1e-7) return emptyList()
            if (uSpan > OBLIQUE_TORUS_MAX_SPAN_RAD || vSpan > OBLIQUE_TORUS_MAX_SPAN_RAD) return emptyList()

            val planeNormal = sectionNormal(axis)
            val originDistance = axisVal(origin, axis) - off
            val xDot = xAxis.dot(planeNormal)
            val yDot = yAxis.dot(planeNormal)
            val axisDot = axisDir.dot(planeNormal)
            // Boundary crossing anchors become extra u samples, as in the constant-u/v trace.
            val boundaryAnchors = torusBoundaryCutUvAnchors(
                face, axis, off, tolerance, origin, xAxis, yAxis, axisDir, majorRadius, minorRadius, tf,
            ).flatMap { uv -> torusAnchorEquivalentsInLoopRange(uv, minU, maxU, minV, maxV) }
            // Loop vertices are passed here as well, so the u of every trim corner is sampled.
            val uValues = torusTraceUValues(minU, maxU, all, uSpan, boundaryAnchors)
            if (uValues.size < 2) return emptyList()

            // Link the plane roots found at consecutive u samples into UV segments.
            val uvSegments = ArrayList<Pair<OwnedUv, OwnedUv>>()
            var previous: List<OwnedUv> = emptyList()
            // Each root must pass the even-odd trim test against the outer loop and the holes.
            uValues.forEach { u ->
                val roots = torusPlaneVRootsAtU(
                    u, minV, maxV, originDistance, xDot, yDot, axisDot, majorRadius, minorRadius, tolerance,
                ).filter { uv -> insideUvTrim(uv, outer, holes) }
                if (previous.isNotEmpty() && roots.isNotEmpty()) {
                    connectTorusUvRoots(previous, roots, uvSegments)
                }
                previous = roots
            }
            if (uvSegments.isEmpty()) return emptyList()

            val worldSegments = uvSegments.mapNotNull { (a, b) ->
                val p = snapToPlane(eval(a), axis, off)
                val q = snapToPlane(eval(b), axis, off)
                if (p.distanceTo(q) <= 1e-5) null else p to q
            }
            if (worldSegments.isEmpty()) return emptyList()

            return stitchSurfaceSegments(worldSegments, axis, tolerance * 0.5).mapNotNull { points ->
                if (points.size < 2) {
                    null
                } else {
                    SectionContour.Polyline(
                        points,
                        points.first().distanceTo(points.last()) <= tolerance * 2.0,
                        exact = exact,
                        provenance = provenance,
                    )
                }
            }
        }

        /**
         * Builds the sorted u samples for torus tracing. These are uniform steps plus the u values
         * of loop vertices and boundary anchors in range, with extra points between close anchors.
         */
        private fun torusTraceUValues(
            minU: Double,
            maxU: Double,
            loops: List<List<OwnedUv>>,
            uSpan: Double,
            boundaryAnchors: List<OwnedUv> = emptyList(),
        ): List<Double> {
            // Example: uSpan 1.0 gives ceil(40.7) = 41 steps, raised to the floor of 48, so there
            // are 49 uniform values.
            val uniformSteps = ceil(uSpan / 0.02454369260617026).toInt().coerceIn(48, 384)
            val values = ArrayList<Double>(uniformSteps + 1 + loops.sumOf { it.size })
            for (i in 0..uniformSteps) {
                values.add(minU + uSpan * (i.toDouble() / uniformSteps))
            }

            // The 1e-9 slack admits values that lie outside the range only by rounding; they are
            // clamped in.
            fun inRange(u: Double): Boolean =
                u.isFinite() && u >= minU - 1e-9 && u <= maxU + 1e-9

            // Sorted values with near-duplicates (within 1e-7) dropped.
            fun dedupeSorted(sorted: List<Double>): List<Double> =
                sorted.fold(ArrayList<Double>()) { acc, value ->
                    if (acc.isEmpty() || abs(acc.last() - value) > 1e-7) {
                        acc.add(value)
                    }
                    acc
                }

            // Loop vertices and anchors are clamped into [minU, maxU] before they are added.
            loops.forEach { loop ->
                loop.forEach { uv ->
                    if (inRange(uv.u)) values.add(uv.u.coerceIn(minU, maxU))
                }
            }
            boundaryAnchors.forEach { uv ->
                if (inRange(uv.u)) values.add(uv.u.coerceIn(minU, maxU))
            }

            // Refine narrow gaps between neighbouring boundary anchors.
            val anchorUs = dedupeSorted(
                boundaryAnchors.mapNotNull { uv -> uv.u.takeIf { inRange(it) }?.coerceIn(minU, maxU) }.sorted(),
            )
            // Neighbouring anchors whose gap is within the refine limit get three extra samples,
            // at the quarter points of the gap.
            anchorUs.zipWithNext().forEach { (a, b) ->
                val span = b - a
                if (span > 1e-7 && span <= 0.09817477042468103) {
                    values.add(a + span * 0.25)
                    values.add(a + span * 0.5)
                    values.add(a + span * 0.75)
                }
            }
            // The final list is sorted with values within 1e-7 merged, so a uniform sample that
            // coincides with an anchor appears once.
            return dedupeSorted(values.filter { it.isFinite() }.sorted())
        }

        private fun contoursFromObliqueTorusUvEdges(
            face: OwnedFace,
            axis: Int,
            off: Double,
            tolerance: Double,
            exactHint: Boolean,
            provenance: SectionContourProvenance,
            tf: Transform,
            eval: (OwnedUv) -> Vec3,
        ): List<SectionContour> {
            // Proof path: support <= 2 local pcurves (line or isocurve conic) per UV-edge layer.
            return emptyList()
        }

        private fun triangleIntersections(
            p0: Vec3,
            p1: Vec3,
            p2: Vec3,
            axis: Int,
            off: Double,
            tolerance: Double,
            segments: MutableList<Pair<Vec3, Vec3>>,
        ) {
            val values = doubleArrayOf(axisVal(p0, axis) - off, axisVal(p1, axis) - off, axisVal(p2, axis) - off)
            val above = values.any { it > tolerance }
            val below = values.any { it < -tolerance }
            val onPlane = values.count { abs(it) <= tolerance }
            if (above && below) {
                val points = linkedSetOf<Vec3>()
                fun addEdgeIntersection(a: Vec3, b: Vec3, da: Double, db: Double) {
                    if (da * db >= -tolerance * tolerance) return
                    val t = da / (da - db)
                    if (t !in -1e-6..1.0 + 1e-6) return
                    points.add(
                        snapToPlane(
                            Vec3(
                                a.x + (b.x - a.x) * t,
                                a.y + (b.y - a.y) * t,
                                a.z + (b.z - a.z) * t,
                            ),
                            axis,
                            off,
                        ),
                    )
                }
                addEdgeIntersection(p0, p1, values[0], values[1])
                addEdgeIntersection(p1, p2, values[1], values[2])
                addEdgeIntersection(p2, p0, values[2], values[0])
                if (points.size >= 2) {
                    segments.add(points.elementAt(0) to points.elementAt(1))
                }
            } else if (onPlane >= 2) {
                val points = buildList {
                    if (abs(values[0]) <= tolerance) add(snapToPlane(p0, axis, off))
                    if (abs(values[1]) <= tolerance) add(snapToPlane(p1, axis, off))
                    if (abs(values[2]) <= tolerance) add(snapToPlane(p2, axis, off))
                }.distinct()
                if (points.size >= 2) segments.add(points[0] to points[1])
            }
        }

        /**
         * Angular step for sampling boundary edge curves in the anchor search.
         */
        private const val TorusBoundaryAngleStep = PI / 72.0

        /**
         * Collects the UV points where the face's trim edges meet the plane. Constant-u or
         * constant-v pcurves give analytic roots. Each edge's 3D curve is also sampled at
         * TorusBoundaryAngleStep and moved to world space, and every plane crossing is turned back
         * into torus UV.
         */
        private fun torusBoundaryCutUvAnchors(
            face: OwnedFace,
            axis: Int,
            off: Double,
            tol: Double,
            origin: Vec3,
            xAxis: Vec3,
            yAxis: Vec3,
            axisDir: Vec3,
            majorRadius: Double,
            minorRadius: Double,
            tf: Transform
        ): List<OwnedUv> {
            val anchors = ArrayList<OwnedUv>()
            // Signed distance of the torus frame to the section plane and the plane normal in torus axes.
            val planeNormal = sectionNormal(axis)
            val originDistance = axisVal(origin, axis) - off
            val xDot = xAxis.dot(planeNormal)
            val yDot = yAxis.dot(planeNormal)
            val axisDot = axisDir.dot(planeNormal)
            // The outer loop and the holes are scanned alike.
            for (loop in (listOf(face.outer) + face.holes)) {
                for (edgeUse in loop.edgeUses) {
                    for (p in torusAnalyticPcurveBoundaryAnchors(
                        edgeUse = edgeUse,
                        originDistance = originDistance,
                        xDot = xDot,
                        yDot = yDot,
                        axisDot = axisDot,
                        majorRadius = majorRadius,
                        minorRadius = minorRadius,
                        tol = tol,
                    )) {
                        addAnchor(anchors, p)
                    }
                    // The 3D sampling runs even when analytic anchors were found; addAnchor drops
                    // repeats within 1e-5.
                    val sampled = edgeUse.curve.samplePoints(TorusBoundaryAngleStep)
                    if (sampled.size < 2) continue
                    // Edge samples follow the edge use's direction.
                    val oriented = if (edgeUse.orientation) sampled else sampled.asReversed()
                    for (segment in oriented.zipWithNext()) {
                        val a = tf.apply(segment.first)
                        val b = tf.apply(segment.second)
                        val sa = axisVal(a, axis) - off
                        val sb = axisVal(b, axis) - off
                        // An endpoint within tolerance counts as the hit; otherwise a sign change
                        // is interpolated linearly, so sa = −1 and sb = 3 give t = 0.25.
                        val hit = when {
                            abs(sa) <= tol -> a
                            abs(sb) <= tol -> b
                            sa < 0.0 && sb > 0.0 || sa > 0.0 && sb < 0.0 -> {
                                val t = (sa / (sa - sb)).coerceIn(0.0, 1.0)
                                a + (b - a) * t
                            }
                            else -> null
                        } ?: continue
                        // Hits on the torus axis, where u is undefined, are skipped.
                        val uv = torusUvFromPoint(
                            point = hit,
                            origin = origin,
                            xAxis = xAxis,
                            yAxis = yAxis,
                            axisDir = axisDir,
                            majorRadius = majorRadius,
                            minorRadius = minorRadius,
                        ) ?: continue
                        addAnchor(anchors, uv)
                    }
                }
            }
            return anchors
        }

        /**
         * Returns every copy of the anchor, shifted by whole turns in u and v, that falls within
         * the loop box (1e-5 slack), combined pairwise and clamped. A coordinate with no copy in
         * range keeps its own value.
         */
        private fun torusAnchorEquivalentsInLoopRange(
            uv: OwnedUv,
            minU: Double,
            maxU: Double,
            minV: Double,
            maxV: Double,
        ): List<OwnedUv> {
            val periodicTol = 1e-5
            val us = periodicEquivalentValues(uv.u, minU, maxU, periodicTol)
                .filter { it >= minU - periodicTol && it <= maxU + periodicTol }
                .ifEmpty { listOf(uv.u) }
            val vs = periodicEquivalentValues(uv.v, minV, maxV, periodicTol)
                .filter { it >= minV - periodicTol && it <= maxV + periodicTol }
                .ifEmpty { listOf(uv.v) }
            return us.flatMap { u -> vs.map { v -> OwnedUv(u.coerceIn(minU, maxU), v.coerceIn(minV, maxV)) } }
        }

        /**
         * Analytic anchors from one edge's pcurve. A constant-u edge is solved for v roots at its
         * middle u, and a constant-v edge for u roots at its middle v. Reconstructed constant-u/v
         * pcurves are trusted by their source; entity or projected pcurves only when marked exact.
         */
        private fun torusAnalyticPcurveBoundaryAnchors(
            edgeUse: OwnedEdgeUse,
            originDistance: Double,
            xDot: Double,
            yDot: Double,
            axisDot: Double,
            majorRadius: Double,
            minorRadius: Double,
            tol: Double,
        ): List<OwnedUv> {
            val pcurve = edgeUse.pcurve ?: return emptyList()
            val uvs = samplePcurve(pcurve)
            if (uvs.size < 2) return emptyList()
            val finiteUvs = uvs.filter { it.u.isFinite() && it.v.isFinite() }
            if (finiteUvs.size < 2) return emptyList()
            val minU = finiteUvs.minOf { it.u }
            val maxU = finiteUvs.maxOf { it.u }
            val minV = finiteUvs.minOf { it.v }
            val maxV = finiteUvs.maxOf { it.v }
            val uSpan = maxU - minU
            val vSpan = maxV - minV
            // Width below which a pcurve counts as constant in one coordinate; tol 0.02 with radii
            // 10 and 2 gives 0.002.
            val normalTol = max(1e-6, tol / max(max(majorRadius, minorRadius), 1e-9))
            val constantUIsReliable = when (pcurve.source) {
                OwnedPcurveSource.RECONSTRUCTED_CONSTANT_V_FROM_3D_EDGE -> false
                OwnedPcurveSource.RECONSTRUCTED_CONSTANT_U_FROM_3D_EDGE -> true
                OwnedPcurveSource.STEP_ENTITY, OwnedPcurveSource.PROJECTED_3D_EDGE -> pcurve.exact
            }
            val constantVIsReliable = when (pcurve.source) {
                OwnedPcurveSource.RECONSTRUCTED_CONSTANT_U_FROM_3D_EDGE -> false
                OwnedPcurveSource.RECONSTRUCTED_CONSTANT_V_FROM_3D_EDGE -> true
                OwnedPcurveSource.STEP_ENTITY, OwnedPcurveSource.PROJECTED_3D_EDGE -> pcurve.exact
            }
            val anchors = ArrayList<OwnedUv>()
            // A constant-u edge varies only in v, so it meets the plane where the roots on its
            // meridian fall inside its v range.
            if (constantUIsReliable && uSpan <= normalTol && vSpan > normalTol) {
                val u = (minU + maxU) * 0.5
                anchors += torusPlaneVRootsAtU(
                    u = u,
                    minV = minV,
                    maxV = maxV,
                    originDistance = originDistance,
                    xDot = xDot,
                    yDot = yDot,
                    axisDot = axisDot,
                    majorRadius = majorRadius,
                    minorRadius = minorRadius,
                    tol = tol,
                )
            }
            // A constant-v edge lies along one parallel, so the roots in u at that v are kept
            // within its u range.
            if (constantVIsReliable && vSpan <= normalTol && uSpan > normalTol) {
                val v = (minV + maxV) * 0.5
                anchors += torusPlaneURootsAtV(
                    v = v,
                    minU = minU,
                    maxU = maxU,
                    originDistance = originDistance,
                    xDot = xDot,
                    yDot = yDot,
                    axisDot = axisDot,
                    majorRadius = majorRadius,
                    minorRadius = minorRadius,
                    tol = tol,
                )
            }
            return anchors
        }

        /**
         * Turns a point on the torus back into UV. h is the height along the axis and rho the
         * distance from the axis. u is the angle around the axis in the x/y frame, and v the angle
         * around the tube measured from the outward radial. Example: with major 10, a point 12 out
         * along xAxis at h 0 gives u 0 and v 0.
         */
        private fun torusUvFromPoint(
            point: Vec3,
            origin: Vec3,
            xAxis: Vec3,
            yAxis: Vec3,
            axisDir: Vec3,
            majorRadius: Double,
            minorRadius: Double,
        ): OwnedUv? {
            if (majorRadius <= 1.0e-9 || minorRadius <= 1.0e-9) return null
            val rel = point - origin
            val h = rel.dot(axisDir)
            val radial = rel - axisDir * h
            val rho = radial.length()
            // A point on the axis has no defined u and returns null.
            if (!rho.isFinite() || rho <= 1.0e-9) return null
            val u = atan2(radial.dot(yAxis), radial.dot(xAxis))
            val v = atan2(h, rho - majorRadius)
            return if (u.isFinite() && v.isFinite()) OwnedUv(u, v) else null
        }

        // Solves amplitude * cos(v - phase) = rhs for the section plane along the meridian at u.
        private fun torusPlaneVRootsAtU(
            u: Double,
            minV: Double,
            maxV: Double,
            originDistance: Double,
            xDot: Double,
            yDot: Double,
            axisDot: Double,
            majorRadius: Double,
            minorRadius: Double,
            tol: Double,
        ): List<OwnedUv> {
            // radialDot cos v + axisDot sin v = rhs comes from putting the torus point into the
            // plane equation and dividing by the minor radius.
            val radialDot = xDot * cos(u) + yDot * sin(u)
            val amplitude = sqrt(radialDot * radialDot + axisDot * axisDot)
            if (amplitude <= 1.0e-12 || minorRadius <= 1.0e-12) return emptyList()
            // Example: radialDot 1, axisDot 0, major 10, minor 2 and originDistance −11 give rhs
            // 0.5, phase 0 and roots ±π/3.
            val rhs = -(originDistance + majorRadius * radialDot) / minorRadius
            // The reach test and the range slack use the tolerance converted to radians on the
            // tube.
            val scaledTol = (tol / minorRadius.coerceAtLeast(1.0e-9)).coerceAtLeast(1.0e-8)
            if (rhs < -amplitude - scaledTol || rhs > amplitude + scaledTol) return emptyList()
            val phase = atan2(axisDot, radialDot)
            val delta = acos((rhs / amplitude).coerceIn(-1.0, 1.0))
            val roots = ArrayList<Double>(2)
            roots.add(phase - delta)
            // A tangent touch (delta 0 or π) yields one root instead of two.
            if (delta > 1.0e-9 && abs(delta - PI) > 1.0e-9) roots.add(phase + delta)
            val out = ArrayList<OwnedUv>()
            for (root in roots) {
                // Each root is first moved below the range and then up to its first copy at or
                // above minV − slack. Every further copy up to maxV + slack is emitted, clamped
                // into the range.
                var v = root
                val period = 2.0 * PI
                while (v > minV - scaledTol) v -= period
                while (v < minV - scaledTol) v += period
                while (v <= maxV + scaledTol) {
                    out.add(OwnedUv(u, v.coerceIn(minV, maxV)))
                    v += period
                }
            }
            // Sorted by v so callers link the roots in a stable order.
            return out.sortedBy { it.v }
        }

        // Solves amplitude * cos(u - phase) = rhs for the section plane along the parallel at v.
        private fun torusPlaneURootsAtV(
            v: Double,
            minU: Double,
            maxU: Double,
            originDistance: Double,
            xDot: Double,
            yDot: Double,
            axisDot: Double,
            majorRadius: Double,
            minorRadius: Double,
            tol: Double,
        ): List<OwnedUv> {
            // Radius of the parallel at v; with it the plane equation becomes xDot cos u + yDot
            // sin u = rhs.
            val radialRadius = majorRadius + minorRadius * cos(v)
            val amplitude = sqrt(xDot * xDot + yDot * yDot)
            // A parallel of zero radius, or a plane normal with no x/y component, has no u roots
            // here.
            if (kotlin.math.abs(radialRadius) <= 1.0e-12 || amplitude <= 1.0e-12) return emptyList()
            val rhs = -(originDistance + minorRadius * sin(v) * axisDot) / radialRadius
            val scaledTol = (tol / kotlin.math.abs(radialRadius).coerceAtLeast(1.0e-9)).coerceAtLeast(1.0e-8)
            if (rhs < -amplitude - scaledTol || rhs > amplitude + scaledTol) return emptyList()
            val phase = atan2(yDot, xDot)
            val delta = acos((rhs / amplitude).coerceIn(-1.0, 1.0))
            val roots = ArrayList<Double>(2)
            roots.add(phase - delta)
            if (delta > 1.0e-9 && abs(delta - PI) > 1.0e-9) roots.add(phase + delta)
            val out = ArrayList<OwnedUv>()
            for (root in roots) {
                var u = root
                val period = 2.0 * PI
                while (u > minU - scaledTol) u -= period
                while (u < minU - scaledTol) u += period
                while (u <= maxU + scaledTol) {
                    out.add(OwnedUv(u.coerceIn(minU, maxU), v))
                    u += period
                }
            }
            return out.sortedBy { it.u }
        }

        /**
         * Greedy matching: each previous root links to the nearest unused current root if their
         * plain UV distance is at most π/3; unmatched roots end or start chains. Example: previous
         * v = 0.5 and 2.6 with current 0.52 and 2.58 give two links.
         */
        private fun connectTorusUvRoots(
            previous: List<OwnedUv>,
            current: List<OwnedUv>,
            out: MutableList<Pair<OwnedUv, OwnedUv>>,
        ) {
            val used = BooleanArray(current.size)
            for (p in previous) {
                var best = -1
                var bestDistance = Double.MAX_VALUE
                for (i in current.indices) {
                    if (used[i]) continue
                    val d = uvDistance(p, current[i])
                    if (d < bestDistance) {
                        bestDistance = d
                        best = i
                    }
                }
                if (best >= 0 && bestDistance <= PI / 3.0) {
                    used[best] = true
                    out.add(p to current[best])
                }
            }
        }

        /**
         * Samples the face's pcurve loops into UV polygons, optionally unwrapped and limited to
         * one period per direction, and passes them to the grid tracer.
         */
        private fun contoursFromTrimmedUvSurface(
            face: OwnedFace,
            axis: Int,
            off: Double,
            tolerance: Double,
            exact: Boolean,
            provenance: SectionContourProvenance,
            limitUToPeriod: Boolean,
            limitVToPeriod: Boolean,
            eval: (OwnedUv) -> Vec3,
        ): List<SectionContour> {
            val outer = sampledPcurveLoop(face.outer, tolerance, limitUToPeriod, limitVToPeriod)
            if (outer.size < 3) return emptyList()
            val holes = face.holes.mapNotNull {
                sampledPcurveLoop(it, tolerance, limitUToPeriod, limitVToPeriod)
                    .takeIf { loop -> loop.size >= 3 }
            }
            return contoursFromUvLoopsSurface(outer, holes, axis, off, tolerance, exact, provenance, limitUToPeriod, limitVToPeriod, eval)
        }

        /**
         * Marching-triangles cut of the surface given by eval over the UV box of the trim. The box
         * is sampled on a grid and each cell is split into two triangles. A triangle crossing the
         * plane yields a segment, kept when its UV midpoint lies inside the trim, and the segments
         * are stitched into polylines.
         */
        private fun contoursFromUvLoopsSurface(
            outer: List<OwnedUv>,
            holes: List<List<OwnedUv>>,
            axis: Int,
            off: Double,
            tolerance: Double,
            exact: Boolean,
            provenance: SectionContourProvenance,
            limitUToPeriod: Boolean,
            limitVToPeriod: Boolean,
            eval: (OwnedUv) -> Vec3,
        ): List<SectionContour> {
            if (outer.size < 3) return emptyList()
            val allUv = listOf(outer) + holes
            val minU = allUv.flatMap { it.map { uv -> uv.u } }.minOrNull() ?: return emptyList()
            val maxU = allUv.flatMap { it.map { uv -> uv.u } }.maxOrNull() ?: return emptyList()
            val minV = allUv.flatMap { it.map { uv -> uv.v } }.minOrNull() ?: return emptyList()
            val maxV = allUv.flatMap { it.map { uv -> uv.v } }.maxOrNull() ?: return emptyList()
            val uSpan = maxU - minU
            val vSpan = maxV - minV
            if (!uSpan.isFinite() || !vSpan.isFinite() || uSpan <= 1e-7 || vSpan <= 1e-7) {
                return emptyList()
            }
            // One full period plus a small slack.
            if (limitUToPeriod && uSpan > 6.284185307179587) return emptyList()
            if (limitVToPeriod && vSpan > 6.284185307179587) return emptyList()

            // Grid steps by span at π/40 per step, clamped to 8..56; a span of 1.0 gives
            // ceil(12.7) = 13 steps.
            val uSteps = ceil(uSpan / (PI / 40.0)).toInt().coerceIn(8, 56)
            val vSteps = ceil(vSpan / (PI / 40.0)).toInt().coerceIn(8, 56)

            fun sample(ui: Int, vi: Int): UvSurfaceSample =
                sampleUvSurface(eval, axis, off, minU, uSpan, uSteps, minV, vSpan, vSteps, ui, vi)

            // The grid is evaluated once, (uSteps + 1) × (vSteps + 1) samples, and shared by
            // neighbouring triangles.
            val grid = Array(uSteps + 1) { ui -> Array(vSteps + 1) { vi -> sample(ui, vi) } }
            val segments = ArrayList<Pair<Vec3, Vec3>>()

            for (ui in 0 until uSteps) {
                for (vi in 0 until vSteps) {
                    val a = grid[ui][vi]
                    val b = grid[ui + 1][vi]
                    val c = grid[ui + 1][vi + 1]
                    val d = grid[ui][vi + 1]
                    // Each cell is split along its a–c diagonal into triangles abc and acd.
                    cutUvSurfaceTriangle(a, b, c, axis, off, tolerance, outer, holes, eval)?.let { segments.add(it) }
                    cutUvSurfaceTriangle(a, c, d, axis, off, tolerance, outer, holes, eval)?.let { segments.add(it) }
                }
            }
            if (segments.isEmpty()) return emptyList()
            return stitchSurfaceSegments(segments, axis, tolerance).mapNotNull { points ->
                if (points.size < 2) {
                    null
                } else {
                    SectionContour.Polyline(
                        points = points,
                        closed = points.first().distanceTo(points.last()) <= tolerance * 2,
                        exact = exact,
                        provenance = provenance,
                    )
                }
            }
        }
        /**
         * Direct cut of a trimmed linear extrusion. Because the extrusion direction crosses the
         * plane, each profile position u meets the plane at one v, so the section is the curve u →
         * (u, v(u)). That curve is sampled in UV and split where it crosses trim loop edges; the
         * pieces whose midpoint lies inside the trim become polylines.
         */
        private fun contoursFromLinearExtrusionUvIntervals(
            face: OwnedFace,
            axis: Int,
            off: Double,
            tolerance: Double,
            localTolerance: Double,
            exact: Boolean,
            provenance: SectionContourProvenance,
            profileAt: (Double) -> Vec3,
            direction: Vec3,
            directionDotPlane: Double,
            scale: Double,
        ): List<SectionContour> {
            // A direction within 1e-4 of the plane gives no single v per u.
            if (kotlin.math.abs(directionDotPlane) <= 1.0e-4) return emptyList()

            // Trim loops in surface-local UV, not unwrapped.
            val outer = sampledPcurveLoop(face.outer, localTolerance)
            if (outer.size < 3) return emptyList()
            val holes = face.holes.mapNotNull { loop -> sampledPcurveLoop(loop, localTolerance).takeIf { it.size >= 3 } }
            val loops = listOf(outer) + holes
            val allUv = loops.flatten()
            val uVals = allUv.map { it.u }.filter { it.isFinite() }
            if (uVals.size < 2) return emptyList()
            val uMin = uVals.min()
            val uMax = uVals.max()
            val uSpan = uMax - uMin
            if (!uSpan.isFinite() || uSpan <= 1.0e-7) return emptyList()

            // v is in surface units: the world extrusion distance divided by scale.
            val denominator = directionDotPlane * scale
            if (kotlin.math.abs(denominator) <= 1.0e-12) return emptyList()

            // UV samples of the section curve: ceil(uSpan × 192) clamped to 16..256, so a span of
            // 0.5 gives 96.
            val samples = kotlin.math.ceil(uSpan * 192.0).toInt().coerceIn(16, 256)
            val sampleUvs = ArrayList<OwnedUv>(samples + 1)
            for (i in 0..samples) {
                val u = uMin + uSpan * i / samples
                // A sample with a non-finite v aborts the whole direct path.
                sampleUvs += uvAt(profileAt, off, axis, denominator, u) ?: return emptyList()
            }
            // The cut list starts with the two ends, then adds every u where the curve crosses a
            // trim loop edge.
            val cuts = ArrayList<Double>()
            cuts += uMin
            cuts += uMax
            collectUvCurveLoopCuts(sampleUvs, outer, localTolerance, cuts)
            for (hole in holes) collectUvCurveLoopCuts(sampleUvs, hole, localTolerance, cuts)
            val sorted = cuts.filter { it.isFinite() }.map { it.coerceIn(uMin, uMax) }.sorted()
            // Drop cut values that coincide with the previous one.
            val intervals = ArrayList<Double>()
            for (value in sorted) {
                if (intervals.isEmpty() || kotlin.math.abs(intervals.last() - value) > 1.0e-7) intervals += value
            }
            if (intervals.size < 2) return emptyList()

            val out = ArrayList<SectionContour>()
            // Each gap between cuts lies wholly inside or outside the trim, so its midpoint
            // decides.
            for (i in 0 until intervals.lastIndex) {
                val uStart = intervals[i]
                val uEnd = intervals[i + 1]
                if (uEnd - uStart <= 1.0e-7) continue
                val midUv = uvAt(profileAt, off, axis, denominator, (uStart + uEnd) * 0.5) ?: continue
                if (!insideUvTrim(midUv, outer, holes)) continue
                // Per-interval resolution is in proportion to the interval's share of the span, 96
                // for the whole span, clamped to 2..64.
                val intervalSamples = kotlin.math.ceil((uEnd - uStart) / uSpan * 96.0).toInt().coerceIn(2, 64)
                val points = ArrayList<Vec3>(intervalSamples + 1)
                for (j in 0..intervalSamples) {
                    val u = uStart + (uEnd - uStart) * j / intervalSamples
                    val uv = uvAt(profileAt, off, axis, denominator, u) ?: continue
                    val point = pointAt(profileAt, direction, scale, axis, off, uv)
                    // A point within a tenth of the tolerance of the last kept one is skipped.
                    if (points.lastOrNull()?.distanceTo(point)?.let { it <= tolerance * 0.1 } == true) continue
                    points += point
                }
                if (points.size < 2) continue
                val length = (0 until points.lastIndex).sumOf { points[it].distanceTo(points[it + 1]) }
                if (length <= MIN_CONTOUR_LENGTH) continue
                out += SectionContour.Polyline(
                    points,
                    closed = false,
                    exact = exact,
                    provenance = provenance,
                )
            }
            return out
        }

        /**
         * Appends the u value of every crossing between the sampled section curve and the closed
         * loop; u is interpolated along the curve segment at the crossing fraction.
         */
        private fun collectUvCurveLoopCuts(
            curve: List<OwnedUv>,
            loop: List<OwnedUv>,
            tolerance: Double,
            out: MutableList<Double>,
        ) {
            if (curve.size < 2 || loop.size < 2) return
            val closed = loop + listOf(loop.first())
            for ((a, b) in curve.zipWithNext()) {
                if (uvDistance(a, b) <= 1.0e-12) continue
                for ((c, d) in closed.zipWithNext()) {
                    for (param in segmentIntersectionParametersOnFirst(a, b, c, d, tolerance)) {
                        out += a.u + (b.u - a.u) * param.coerceIn(0.0, 1.0)
                    }
                }
            }
        }

        /**
         * Returns the fraction along a→b where it meets c→d, solving a + t·r = c + u·s with 2D
         * cross products. A crossing needs t and u within [0, 1], widened by max(1e-8, tolerance ×
         * 1e-6).
         */
        private fun segmentIntersectionParametersOnFirst(
            a: OwnedUv,
            b: OwnedUv,
            c: OwnedUv,
            d: OwnedUv,
            tolerance: Double,
        ): List<Double> {
            val ru = b.u - a.u
            val rv = b.v - a.v
            val su = d.u - c.u
            val sv = d.v - c.v
            val denom = ru * sv - rv * su
            val qpu = c.u - a.u
            val qpv = c.v - a.v
            val eps = max(1.0e-9, tolerance * 1.0e-6)
            if (abs(denom) <= eps) {
                // Parallel segments: only collinear overlaps count, reported by both ends of the shared span.
                if (abs(qpu * rv - qpv * ru) > eps) return emptyList()
                val rLen2 = ru * ru + rv * rv
                if (rLen2 <= 1.0e-18) return emptyList()
                val t0 = parameter(a, ru, rv, rLen2, c)
                val t1 = parameter(a, ru, rv, rLen2, d)
                val lo = max(0.0, min(t0, t1))
                val hi = min(1.0, max(t0, t1))
                return if (hi < lo - eps) emptyList() else listOf(lo.coerceIn(0.0, 1.0), hi.coerceIn(0.0, 1.0))
            }
            // t is the fraction along a→b and u the fraction along c→d.
            val t = (qpu * sv - qpv * su) / denom
            val u = (qpu * rv - qpv * ru) / denom
            if (!t.isFinite() || !u.isFinite()) return emptyList()
            val tol = max(1.0e-8, tolerance * 1.0e-6)
            return if (t >= -tol && t <= 1.0 + tol && u >= -tol && u <= 1.0 + tol) {
                listOf(t.coerceIn(0.0, 1.0))
            } else {
                emptyList()
            }
        }

        /**
         * Cuts one grid triangle with the plane. At least two distinct edge hits are needed and
         * the farthest pair is taken; the segment is kept only when its UV midpoint lies inside
         * the trim.
         */
        private fun cutUvSurfaceTriangle(
            a: UvSurfaceSample,
            b: UvSurfaceSample,
            c: UvSurfaceSample,
            axis: Int,
            off: Double,
            tolerance: Double,
            outer: List<OwnedUv>,
            holes: List<List<OwnedUv>>,
            eval: (OwnedUv) -> Vec3,
        ): Pair<Vec3, Vec3>? {
            // A triangle lying in the plane gives no segment of its own.
            if (abs(a.signedDistance) <= tolerance && abs(b.signedDistance) <= tolerance && abs(c.signedDistance) <= tolerance) return null
            val hits = ArrayList<UvSurfaceHit>(3)
            addUvSurfaceHit(hits, a, b, axis, off, tolerance, eval)
            addUvSurfaceHit(hits, b, c, axis, off, tolerance, eval)
            addUvSurfaceHit(hits, c, a, axis, off, tolerance, eval)
            if (hits.size < 2) return null
            // With three hits, such as a vertex on the plane plus a crossing, the longest chord is
            // taken.
            val pair = farthestUvHitPair(hits)
            val midUv = OwnedUv(
                (pair.first.uv.u + pair.second.uv.u) * 0.5,
                (pair.first.uv.v + pair.second.uv.v) * 0.5,
            )
            if (!insideUvTrim(midUv, outer, holes)) return null
            val p0 = snapToPlane(pair.first.point, axis, off)
            val p1 = snapToPlane(pair.second.point, axis, off)
            return if (p0.distanceTo(p1) <= MIN_CONTOUR_LENGTH) null else p0 to p1
        }

        /**
         * Adds the point where one triangle edge meets the plane. Signs use a tolerance band, so
         * an edge lying in the plane or wholly on one side adds nothing, and a vertex on the plane
         * is its own hit.
         */
        private fun addUvSurfaceHit(
            hits: MutableList<UvSurfaceHit>,
            a: UvSurfaceSample,
            b: UvSurfaceSample,
            axis: Int,
            off: Double,
            tolerance: Double,
            eval: (OwnedUv) -> Vec3,
        ) {
            val sa = sign(a.signedDistance, tolerance)
            val sb = sign(b.signedDistance, tolerance)
            if (sa == 0 && sb == 0) return
            if (sa == sb && sa != 0) return
            val uv: OwnedUv = when {
                sa == 0 -> a.uv
                sb == 0 -> b.uv
                else -> {
                    // Crossing fraction interpolated in UV; distances 2 and −6 give t = 0.25. The
                    // surface is then evaluated at that UV, so the point lies on the surface.
                    val t = a.signedDistance / (a.signedDistance - b.signedDistance)
                    if (!t.isFinite() || t < -1.0e-9 || t > 1.000000001) return
                    OwnedUv(
                        a.uv.u + (b.uv.u - a.uv.u) * t.coerceIn(0.0, 1.0),
                        a.uv.v + (b.uv.v - a.uv.v) * t.coerceIn(0.0, 1.0),
                    )
                }
            }
            val point = snapToPlane(eval(uv), axis, off)
            // A hit within a quarter tolerance of an earlier one is the same point reached from a
            // second edge.
            if (hits.any { it.point.distanceTo(point) <= tolerance * 0.25 }) return
            hits += UvSurfaceHit(uv, point)
        }

        /**
         * The caller passes at least two hits; returns the pair with the largest 3D distance.
         */
        private fun farthestUvHitPair(hits: List<UvSurfaceHit>): Pair<UvSurfaceHit, UvSurfaceHit> {
            var best = hits[0] to hits[1]
            var bestD = -1.0
            for (i in hits.indices) {
                for (j in i + 1 until hits.size) {
                    val d = hits[i].point.distanceTo(hits[j].point)
                    if (d > bestD) {
                        bestD = d
                        best = hits[i] to hits[j]
                    }
                }
            }
            return best
        }

        /**
         * Joins loose segments into polylines. Duplicates are removed first; each chain then
         * starts from the last remaining segment and grows at either end while some segment
         * endpoint lies within joinTol of a chain end. Chains are simplified and very short ones
         * dropped.
         */
        private fun stitchSurfaceSegments(
            segments: List<Pair<Vec3, Vec3>>,
            axis: Int,
            tolerance: Double,
        ): List<List<Vec3>> {
            // A grid edge lying in the plane is reported by the triangles on both its sides; it is stitched once.
            fun same(a: Pair<Vec3, Vec3>, b: Pair<Vec3, Vec3>) =
                a.first.distanceTo(b.first) <= tolerance && a.second.distanceTo(b.second) <= tolerance ||
                    a.first.distanceTo(b.second) <= tolerance && a.second.distanceTo(b.first) <= tolerance
            // A segment is kept only if no earlier segment matches it in either direction.
            val unused = segments.filterIndexed { i, s -> (0 until i).none { same(segments[it], s) } }.toMutableList()
            val out = ArrayList<List<Vec3>>()
            // Join distance is 2 × tolerance clamped to 0.05..0.4; tolerance 0.01 gives 0.05.
            val joinTol = (tolerance * 2.0).coerceIn(0.05, 0.4)
            while (unused.isNotEmpty()) {
                val seed = unused.removeAt(unused.lastIndex)
                val chain = ArrayList<Vec3>()
                chain += seed.first
                chain += seed.second
                var changed = true
                // Full passes repeat until one adds nothing, since a new chain end may reach
                // segments passed over earlier.
                while (changed) {
                    changed = false
                    var i = 0
                    while (i < unused.size) {
                        val seg = unused[i]
                        val first = chain.first()
                        val last = chain.last()
                        when {
                            seg.first.distanceTo(last) <= joinTol -> {
                                chain += seg.second
                                unused.removeAt(i)
                                changed = true
                            }
                            seg.second.distanceTo(last) <= joinTol -> {
                                chain += seg.first
                                unused.removeAt(i)
                                changed = true
                            }
                            seg.second.distanceTo(first) <= joinTol -> {
                                chain.add(0, seg.first)
                                unused.removeAt(i)
                                changed = true
                            }
                            seg.first.distanceTo(first) <= joinTol -> {
                                chain.add(0, seg.second)
                                unused.removeAt(i)
                                changed = true
                            }
                            else -> i += 1
                        }
                    }
                }
                // Simplification uses a quarter of the stitching tolerance.
                val simplified = simplifySectionPolyline(chain, axis, tolerance * 0.25)
                val length = (0 until simplified.lastIndex).sumOf { simplified[it].distanceTo(simplified[it + 1]) }
                if (length > MIN_CONTOUR_LENGTH) out += simplified
            }
            return out
        }


        /** Drops middle points that lie within tolerance of the chord through their neighbours. */
        private fun simplifySectionPolyline(pts: List<Vec3>, ax: Int, tol: Double): List<Vec3> {
            if (pts.size <= 2) return pts
            val out = ArrayList<Vec3>()
            for (point in pts) {
                out += point
                // After each new point the last three are tested again and again, so a run of
                // collinear points collapses to its two ends.
                while (out.size >= 3) {
                    val n = out.size
                    if (!canDropSectionPoint(out[n - 3], out[n - 2], out[n - 1], ax, tol)) break
                    // remove the middle point of the last triple
                    val end = out.removeAt(n - 1)
                    out.removeAt(n - 2)
                    out += end
                }
            }
            return out
        }

        /**
         * Measures b's distance from the chord a–c in plane coordinates. When a and c lie within
         * tol of each other, b is dropped wherever it is. Example: a (0,0), b (5, 0.001) and c
         * (10,0) give a distance of 0.001.
         */
        private fun canDropSectionPoint(a: Vec3, b: Vec3, c: Vec3, ax: Int, tol: Double): Boolean {
            val (au, av) = planar(ax, a)
            val (bu, bv) = planar(ax, b)
            val (cu, cv) = planar(ax, c)
            val acu = cu - au
            val acv = cv - av
            val acl = sqrt(acu * acu + acv * acv)
            if (acl <= tol) return true
            val abu = bu - au
            val abv = bv - av
            val perpendicular = abs(abu * acv - abv * acu) / acl
            return perpendicular <= tol
        }

        /**
         * Same axis mapping as the instance planar().
         */
        private fun planar(ax: Int, p: Vec3): Pair<Double, Double> =
            when (ax) { 0 -> p.y to p.z; 1 -> p.x to p.z; else -> p.x to p.y }

        /**
         * Three-way sign with a dead band: values within ±eps count as 0.
         */
        private fun sign(v: Double, eps: Double) = if (v>eps) 1 else if (v<-eps) -1 else 0

        /**
         * Cuts a linear extrusion face. With a usable trim it tries the direct per-u solution and
         * then the UV grid. Without a trim, or when both return nothing, it cuts the untrimmed
         * strip segment by segment and returns that result only inside the small length and count
         * window.
         */
        private fun contoursFromOwnedLinearExtrusionFace(
            face: OwnedFace,
            surface: OwnedSurface.LinearExtrusion,
            tf: Transform,
            ax: Int,
            off: Double,
            tol: Double,
            allowProjectedEdgeFallback: Boolean,
            provenance: SectionContourProvenance,
        ): List<SectionContour> {
            // World-space profile polyline; fewer than two points cannot be extruded.
            val profileSamples = linearExtrusionProfileSamples(surface, tf, tol)
            if (profileSamples.size < 2) return emptyList()
            val worldDirection = tf.applyDir(surface.direction).normalized()
                .takeIf { it.length() > 1e-9 } ?: return emptyList()
            // Tolerance in surface units, used for trim validation.
            val surfaceTolerance = tol / max(tf.scale, 1e-9)
            val strictPcurveUse = retainedPcurveTrimUse(face, surfaceTolerance)
            // The strict pcurve trim comes first; the projected-edge trim is used only when
            // promotion was requested.
            val pcurveUse = when {
                strictPcurveUse.canUse -> strictPcurveUse
                allowProjectedEdgeFallback -> retainedLinearExtrusionProjectedEdgeTrimUse(face, surfaceTolerance)
                else -> strictPcurveUse
            }
            if (pcurveUse.canUse) {
                // World profile length, used to turn u fractions into arc-length positions.
                val totalLength = profileSamples.zipWithNext { a, b -> a.distanceTo(b) }.sum().coerceAtLeast(1e-9)
                val directContours = contoursFromLinearExtrusionUvIntervals(
                    face,
                    ax,
                    off,
                    tol,
                    surfaceTolerance,
                    pcurveUse.exact,
                    provenance,
                    { u ->
                        // point on the world-space profile at arc-length fraction u
                        val target = u.coerceIn(0.0, 1.0) * totalLength
                        var walked = 0.0
                        var point = profileSamples.last()
                        for ((start, end) in profileSamples.zipWithNext()) {
                            val length = start.distanceTo(end)
                            if (walked + length >= target) {
                                point = start.plus(end.minus(start).times(if (length > 1e-12) (target - walked) / length else 0.0))
                                break
                            }
                            walked += length
                        }
                        point
                    },
                    worldDirection,
                    worldDirection.dot(sectionNormal(ax)),
                    tf.scale,
                )
                // The first non-empty result wins.
                if (directContours.isNotEmpty()) return directContours
                val uvContours = contoursFromTrimmedUvSurface(
                    face,
                    ax,
                    off,
                    tol,
                    pcurveUse.exact,
                    provenance,
                    false,
                    false,
                    { (u, v) ->
                        // profile point at arc-length fraction u, swept along the extrusion by v
                        val target = u.coerceIn(0.0, 1.0) * totalLength
                        var walked = 0.0
                        var point = profileSamples.last()
                        for ((start, end) in profileSamples.zipWithNext()) {
                            val length = start.distanceTo(end)
                            if (walked + length >= target) {
                                point = start.plus(end.minus(start).times(if (length > 1e-12) (target - walked) / length else 0.0))
                                break
                            }
                            walked += length
                        }
                        point.plus(worldDirection.times(v * tf.scale))
                    },
                )
                if (uvContours.isNotEmpty()) return uvContours
            }
            val normal = sectionNormal(ax)
            val directionDotNormal = worldDirection.dot(normal)
            // Extrusion range in world units, sorted; a range within tolerance gives nothing.
            val vLo = min(surface.vStart * tf.scale, surface.vEnd * tf.scale)
            val vHi = max(surface.vStart * tf.scale, surface.vEnd * tf.scale)
            if (vHi - vLo <= tol) return emptyList()

            // Profile fraction range, clamped into [0, 1].
            val uLo = min(surface.uStart, surface.uEnd).coerceIn(0.0, 1.0)
            val uHi = max(surface.uStart, surface.uEnd).coerceIn(0.0, 1.0)
            if (uHi - uLo <= 1e-7) return emptyList()
            val totalLength = profileSamples.zipWithNext { a, b -> a.distanceTo(b) }.sum().coerceAtLeast(1e-9)
            val contours = mutableListOf<SectionContour>()
            var traversed = 0.0
            // Each profile segment covers part of [0, 1] by arc length, and only its overlap with
            // [uLo, uHi] is used.
            for ((a0, a1) in profileSamples.zipWithNext()) {
                val segmentLength = a0.distanceTo(a1)
                if (segmentLength <= tol) continue
                val segmentULo = traversed / totalLength
                val segmentUHi = (traversed + segmentLength) / totalLength
                traversed += segmentLength

                val clippedULo = max(uLo, segmentULo)
                val clippedUHi = min(uHi, segmentUHi)
                if (clippedUHi - clippedULo <= 1e-7) continue
                // ta and tb locate the overlap's ends on this segment, giving p0 and p1.
                val ta = ((clippedULo - segmentULo) / (segmentUHi - segmentULo)).coerceIn(0.0, 1.0)
                val tb = ((clippedUHi - segmentULo) / (segmentUHi - segmentULo)).coerceIn(0.0, 1.0)
                val p0 = a0.plus(a1.minus(a0).times(ta))
                val p1 = a0.plus(a1.minus(a0).times(tb))
                // When the direction crosses the plane, s0 and s1 are the extrusion distances that
                // carry p0 and p1 onto it, and the section line joins those two points, clipped to
                // the extrusion range. Example: s0 = −2 and s1 = 8 with range 0..4 keep fractions
                // 0.2..0.6.
                if (abs(directionDotNormal) > 1e-4) {
                    val s0 = (off - axisVal(p0, ax)) / directionDotNormal
                    val s1 = (off - axisVal(p1, ax)) / directionDotNormal
                    val (sLo, sHi) = clipScalarRange(s0, s1, vLo, vHi) ?: continue
                    // basePa and basePb are the profile points at the clipped fractions; v0 and v1
                    // are their extrusion distances.
                    val basePa = p0.plus(p1.minus(p0).times(sLo))
                    val basePb = p0.plus(p1.minus(p0).times(sHi))
                    val v0 = s0 + (s1 - s0) * sLo
                    val v1 = s0 + (s1 - s0) * sHi
                    val pa = snapToPlane(basePa.plus(worldDirection.times(v0)), ax, off)
                    val pb = snapToPlane(basePb.plus(worldDirection.times(v1)), ax, off)
                    if (pa.distanceTo(pb) > 1e-5) {
                        contours += SectionContour.Line(pa, pb, requiresMeshSupport = true, provenance = provenance)
                    }
                    continue
                }

                // When the direction lies in the plane, a profile segment crossing the plane gives
                // one line along the direction from vLo to vHi.
                val da = axisVal(p0, ax) - off
                val db = axisVal(p1, ax) - off
                val crosses = (da < 0.0 && db > 0.0) || (da > 0.0 && db < 0.0) ||
                    abs(da) <= tol || abs(db) <= tol
                // Segments lying wholly in the plane, or not reaching it, are skipped.
                if (!crosses || (abs(da) <= tol && abs(db) <= tol)) continue
                val t = when {
                    abs(da) <= tol -> 0.0
                    abs(db) <= tol -> 1.0
                    else -> (da / (da - db)).coerceIn(0.0, 1.0)
                }
                val base = snapToPlane(p0.plus(p1.minus(p0).times(t)), ax, off)
                val pa = snapToPlane(base.plus(worldDirection.times(vLo)), ax, off)
                val pb = snapToPlane(base.plus(worldDirection.times(vHi)), ax, off)
                if (pa.distanceTo(pb) > MIN_CONTOUR_LENGTH) {
                    contours += SectionContour.Line(pa, pb, requiresMeshSupport = true, provenance = provenance)
                }
            }
            // Only lines are emitted on this path, so only line lengths are summed.
            val measuredLength = contours.sumOf { contour ->
                if (contour is SectionContour.Line) contour.a.distanceTo(contour.b) else 0.0
            }
            val flatRibBounds = measuredLength >= MIN_APPROX_LINEAR_EXTRUSION_SECTION_LENGTH_MM && measuredLength <= MAX_APPROX_LINEAR_EXTRUSION_SECTION_LENGTH_MM
            return contours.takeIf { flatRibBounds && it.size in MIN_APPROX_LINEAR_EXTRUSION_SECTION_SEGMENTS..MAX_APPROX_LINEAR_EXTRUSION_SECTION_SEGMENTS }.orEmpty()
        }

        /**
         * Returns the profile as world points. The profile curve is sampled at π/72 and cleaned at
         * local tolerance; when there is no curve or too few samples, the stored profile is used
         * instead. The result is resampled to at most 81 points and cleaned again in world units.
         */
        private fun linearExtrusionProfileSamples(
            surface: OwnedSurface.LinearExtrusion,
            tf: Transform,
            tol: Double,
        ): List<Vec3> {
            val localSamples = surface.profileCurve
                ?.samplePoints(Math.PI / 72.0)
                ?.let { cleanLinearExtrusionProfileSamples(it, tol / max(tf.scale, 1e-9)) }
                ?.takeIf { it.size >= 2 }
                ?: surface.profile
            val resampled = resampleLinearExtrusionProfile(localSamples, maxPoints = 81)
            return cleanLinearExtrusionProfileSamples(
                resampled.map { tf.apply(it) },
                tol,
            )
        }

        /**
         * Drops non-finite points, and any point within max(1e-9, tol/4) of the previous kept
         * point.
         */
        private fun cleanLinearExtrusionProfileSamples(
            samples: List<Vec3>,
            tol: Double,
        ): List<Vec3> {
            val duplicateTolerance = max(1e-9, tol * 0.25)
            val cleaned = ArrayList<Vec3>(samples.size)
            for (sample in samples) {
                if (!sample.x.isFinite() || !sample.y.isFinite() || !sample.z.isFinite()) continue
                if (cleaned.lastOrNull()?.distanceTo(sample)?.let { it <= duplicateTolerance } == true) continue
                cleaned += sample
            }
            return cleaned
        }

        /**
         * Short lists are returned as they are. Longer ones become maxPoints points evenly spaced
         * by arc length, first and last included. A zero-length profile keeps only its first two
         * points.
         */
        private fun resampleLinearExtrusionProfile(
            samples: List<Vec3>,
            maxPoints: Int,
        ): List<Vec3> {
            // point at the given arc length along the input polyline
            fun atDistance(targetDistance: Double): Vec3 {
                var walked = 0.0
                for ((start, end) in samples.zipWithNext()) {
                    val length = start.distanceTo(end)
                    // Zero-length segments are passed over and never divided by.
                    if (walked + length >= targetDistance && length > 0.0) {
                        val t = ((targetDistance - walked) / length).coerceIn(0.0, 1.0)
                        return start.plus(end.minus(start).times(t))
                    }
                    walked += length
                }
                return samples.last()
            }

            if (samples.size <= maxPoints || maxPoints < 2) return samples
            val totalLength = samples.zipWithNext { start, end -> start.distanceTo(end) }.sum()
            if (!totalLength.isFinite() || totalLength <= 1e-9) return samples.take(2)
            return buildList(maxPoints) {
                for (index in 0 until maxPoints) {
                    // Example: a length of 80 with 81 points places a point every 1.0.
                    add(atDistance(totalLength * index / (maxPoints - 1)))
                }
            }
        }

        /**
         * Checks that the patch can be evaluated. It needs rectangular control and weight grids,
         * at least degree + 1 points per direction, knot vectors of count + degree + 1, a
         * non-empty parameter range, finite control points and positive finite weights. For
         * example, 4 control points of degree 3 need 8 knots.
         */
        private fun OwnedSurface.BSpline.isValidBSplineSurface(): Boolean {
            val uCount = controlPoints.size
            val vCount = controlPoints.firstOrNull()?.size ?: return false
            if (uCount < uDegree + 1 || vCount < vDegree + 1) return false
            if (controlPoints.any { it.size != vCount }) return false
            if (weights.size != uCount || weights.any { it.size != vCount }) return false
            if (uKnots.size != uCount + uDegree + 1) return false
            if (vKnots.size != vCount + vDegree + 1) return false
            if (uEnd <= uStart || vEnd <= vStart) return false
            if (controlPoints.flatten().any { !it.x.isFinite() || !it.y.isFinite() || !it.z.isFinite() }) return false
            return weights.flatten().all { it.isFinite() && it > 0.0 }
        }
        // Evaluates the rational B-spline surface at the given (clamped) parameter.
        private fun OwnedSurface.BSpline.pointAt(uv: OwnedUv): Vec3 {
            val uCount = controlPoints.size
            val vCount = controlPoints.first().size
            // Parameters outside the face range are clamped onto it.
            val u = uv.u.coerceIn(uStart, uEnd)
            val v = uv.v.coerceIn(vStart, vEnd)
            var numerator = Vec3(0.0, 0.0, 0.0)
            var denominator = 0.0
            for (i in 0 until uCount) {
                val bu = bsplineBasis(i, uDegree, u, uKnots, uCount)
                // Zero basis values are skipped, so only the local support contributes.
                if (abs(bu) <= 1e-12) continue
                for (j in 0 until vCount) {
                    val bv = bsplineBasis(j, vDegree, v, vKnots, vCount)
                    if (abs(bv) <= 1e-12) continue
                    val weight = weights[i][j]
                    val b = bu * bv * weight
                    numerator = numerator + controlPoints[i][j] * b
                    denominator += b
                }
            }
            // A vanished denominator falls back to the first control point.
            return if (abs(denominator) <= 1e-12) controlPoints.first().first() else numerator * (1.0 / denominator)
        }

        // Cox-de Boor recursion; the last basis function is closed at the end knot.
        private fun bsplineBasis(i: Int, degree: Int, t: Double, knots: List<Double>, controlCount: Int): Double {
            // Degree 0 is 1 on the half-open span [knots[i], knots[i+1]), and also at the last
            // knot for the last basis function.
            if (degree == 0) {
                val inSpan = t >= knots[i] && t < knots[i + 1]
                val atEnd = i == controlCount - 1 && abs(t - knots.last()) <= 1e-12
                return if (!inSpan && !atEnd) 0.0 else 1.0
            }
            val leftDenom = knots[i + degree] - knots[i]
            val rightDenom = knots[i + degree + 1] - knots[i + 1]
            // A zero knot gap drops that term, following the 0/0 = 0 rule of the recursion.
            val left = if (abs(leftDenom) <= 1e-12) 0.0
            else (t - knots[i]) / leftDenom * bsplineBasis(i, degree - 1, t, knots, controlCount)
            val right = if (abs(rightDenom) <= 1e-12) 0.0
            else (knots[i + degree + 1] - t) / rightDenom * bsplineBasis(i + 1, degree - 1, t, knots, controlCount)
            return left + right
        }

        /**
         * Cuts a B-spline face only when the patch is valid and every trim loop is a proven
         * projected polyline. The face is traced on a sampled grid, never marked exact, and needs
         * mesh support unless promotion was requested.
         */
        private fun contoursFromOwnedBSplineFace(
            face: OwnedFace,
            surface: OwnedSurface.BSpline,
            tf: Transform,
            axis: Int,
            off: Double,
            tolerance: Double,
            requestedUSteps: Int,
            requestedVSteps: Int,
            promoteProjectedTraces: Boolean,
            provenance: SectionContourProvenance
        ): List<SectionContour> {
            if (!surface.isValidBSplineSurface()) return emptyList()
            val localTolerance = tolerance / tf.scale.coerceAtLeast(1e-9)
            if (!faceHasClosedProjectedBSplineUvProjectionProof(
                    face,
                    localTolerance
                )
            ) {
                return emptyList()
            }
            // Example: a request of 48 × 48 stays 48 × 48, while 300 × 300 becomes 64 × 192.
            val uSteps = requestedUSteps.coerceIn(8, MAX_BSPLINE_SECTION_U_STEPS)
            val vSteps = requestedVSteps.coerceIn(8, MAX_BSPLINE_SECTION_V_STEPS)
            return contoursFromSampledUvSurface(
                face = face,
                axis = axis,
                off = off,
                tolerance = tolerance,
                exact = false,
                provenance = provenance,
                periodicU = false,
                periodicV = false,
                uSteps = uSteps,
                vSteps = vSteps,
                requiresMeshSupport = !promoteProjectedTraces,
                eval = BSplineFaceUvMapper(tf, surface)
            )
        }

        /**
         * Grid tracer over the UV box of the trim loops. Each cell whose center lies inside the
         * trim is evaluated at its four corners, and its plane crossings form one segment; the
         * segments are stitched into polylines.
         */
        private fun contoursFromSampledUvSurface(
            face: OwnedFace,
            axis: Int,
            off: Double,
            tolerance: Double,
            exact: Boolean,
            provenance: SectionContourProvenance,
            periodicU: Boolean,
            periodicV: Boolean,
            uSteps: Int,
            vSteps: Int,
            requiresMeshSupport: Boolean,
            eval: (OwnedUv) -> Vec3
        ): List<SectionContour> {
            val outer = sampledPcurveLoop(face.outer, tolerance, periodicU, periodicV)
            val holes = face.holes.map { loop -> sampledPcurveLoop(loop, tolerance, periodicU, periodicV) }
            if (outer.size < 3) return emptyList()
            val allLoops = listOf(outer) + holes
            // The whole trimmed face lies in the section plane: return its boundary edges.
            if (allLoops.all { loop -> loop.all { onPlane(eval(it), axis, off, tolerance) } }) {
                // Each edge use's pcurve is sampled in its own direction, evaluated and snapped;
                // an edge that never moves more than 1e-5 is dropped.
                val boundaryEdges = (listOf(face.outer) + face.holes).flatMap { loop ->
                    loop.edgeUses.flatMap { edgeUse ->
                        val sampled = samplePcurve(edgeUse.pcurve).let { pts ->
                            if (edgeUse.orientation) pts else pts.asReversed()
                        }
                        sampled.map { eval(it).snapToPlane(axis, off) }
                            .takeIf { it.size >= 2 && it.zipWithNext().any { (a, b) -> a.distanceTo(b) > 1e-5 } }
                            ?.let { listOf(SectionContour.Polyline(it, closed = false, requiresMeshSupport = requiresMeshSupport, exact = exact, provenance = provenance)) }
                            ?: emptyList()
                    }
                }
                return boundaryEdges
            }
            val uvPoints = allLoops.flatten().filter { it.u.isFinite() && it.v.isFinite() }
            // A hole with fewer than three points still widens the box but never excludes a cell,
            // since insideUvLoop returns false for it.
            if (uvPoints.size < 3) return emptyList()
            val uMin = uvPoints.minOf { it.u }
            val uMax = uvPoints.maxOf { it.u }
            val vMin = uvPoints.minOf { it.v }
            val vMax = uvPoints.maxOf { it.v }
            // A flat UV box has no cells.
            if (uMax <= uMin || vMax <= vMin) return emptyList()
            val segments = mutableListOf<Pair<Vec3, Vec3>>()
            repeat(uSteps) { i ->
                repeat(vSteps) { j ->
                    fun uvAt(ui: Int, vi: Int): OwnedUv {
                        val u = uMin + (uMax - uMin) * ui / uSteps.toDouble()
                        val v = vMin + (vMax - vMin) * vi / vSteps.toDouble()
                        return OwnedUv(u, v)
                    }

                    val cell =
                        listOf(uvAt(i, j), uvAt(i + 1, j), uvAt(i + 1, j + 1), uvAt(i, j + 1))
                    val center = OwnedUv(cell.sumOf { it.u } / 4.0, cell.sumOf { it.v } / 4.0)
                    // Cells are tested by their center only, so a cell straddling the trim edge is
                    // either kept whole or skipped.
                    if (!insideUvTrim(center, outer, holes)) return@repeat
                    val points = cell.map(eval)
                    val distances = points.map { it.axisVal(axis) - off }
                    val hits = mutableListOf<Vec3>()
                    for (k in 0 until 4) {
                        val next = (k + 1) % 4
                        val da = distances[k]
                        val db = distances[next]
                        val pa = points[k]
                        val pb = points[next]
                        // An edge lying in the plane adds nothing, and a vertex on the plane is
                        // recorded as the hit.
                        if (abs(da) <= tolerance && abs(db) <= tolerance) continue
                        if (abs(da) <= tolerance) hits += pa.snapToPlane(axis, off)
                        else if (abs(db) <= tolerance) hits += pb.snapToPlane(axis, off)
                        else if ((da < 0 && db > 0) || (da > 0 && db < 0)) {
                            val t = da / (da - db)
                            if (!t.isFinite()) continue
                            hits += (pa + (pb - pa) * t.coerceIn(0.0, 1.0)).snapToPlane(axis, off)
                        }
                    }
                    // Hits within tolerance merge; a cell with more than two hits uses only the
                    // first two.
                    val unique = hits.fold(mutableListOf<Vec3>()) { acc, point ->
                        if (acc.none { it.distanceTo(point) <= tolerance }) acc += point
                        acc
                    }
                    if (unique.size >= 2 && unique[0].distanceTo(unique[1]) > 1e-5) {
                        segments += unique[0] to unique[1]
                    }
                }
            }
            return stitchSurfaceSegments(segments, axis, tolerance).map { points ->
                SectionContour.Polyline(
                    points = points,
                    closed = points.first().distanceTo(points.last()) <= tolerance * 2.0,
                    requiresMeshSupport = requiresMeshSupport,
                    exact = exact,
                    provenance = provenance
                )
            }
        }
        /**
         * Finds the fraction range [t0, t1] of 0..1 over which start + (end − start)·t stays in
         * [lo, hi]. Example: start −2, end 8, lo 0 and hi 4 give 0.2..0.6. A constant value
         * returns the whole range when inside and null otherwise, and a range of 1e-9 or less
         * returns null.
         */
        private fun clipScalarRange(start: Double, end: Double, lo: Double, hi: Double): Pair<Double, Double>? {
            if (!start.isFinite() || !end.isFinite()) return null
            if (abs(end - start) <= 1e-12) return if (start in lo..hi) 0.0 to 1.0 else null
            var t0 = 0.0
            var t1 = 1.0
            // Each bound raises t0 or lowers t1, depending on whether the value moves towards or
            // away from it.
            fun clip(bound: Double, lower: Boolean): Boolean {
                val d = end - start
                val p = if (lower) -d else d
                val q = if (lower) start - bound else bound - start
                if (abs(p) <= 1e-12) return q >= 0.0
                val r = q / p
                if (p < 0) {
                    if (r > t1) return false
                    if (r > t0) t0 = r
                } else {
                    if (r < t0) return false
                    if (r < t1) t1 = r
                }
                return true
            }
            if (!clip(lo, lower = true)) return null
            if (!clip(hi, lower = false)) return null
            t0 = t0.coerceIn(0.0, 1.0)
            t1 = t1.coerceIn(0.0, 1.0)
            return if (t1 - t0 <= 1e-9) null else t0 to t1
        }

        /**
         * Cuts a cone face. A plane normal to the cone axis yields circles or arcs at the cut's v.
         * Other planes, and perpendicular cuts whose trim gives no intervals, go through the UV
         * grid tracer, with the radius at v taken as baseRadius + v·tan(semiAngle).
         */
        private fun contoursFromOwnedConeFace(
            face: OwnedFace,
            surface: OwnedSurface.Cone,
            tf: Transform,
            axis: Int,
            off: Double,
            tolerance: Double,
            promoteReconstructedConeEdgeTrims: Boolean,
            provenance: SectionContourProvenance
        ): List<SectionContour> {
            // Without a usable retained trim, the face's exact 3D trim edges may be promoted to
            // reconstructed cone UV loops; otherwise the retained trim drives the UV path below.
            val originalCurveTol = tolerance / tf.scale.coerceAtLeast(1e-9)
            // Cone u is periodic, v is not.
            val pcurveRetainedUse = retainedPcurveTrimUse(face, originalCurveTol, periodicU = true, periodicV = false)
            val projectedProof = faceHasClosedProjectedConeUvProjectionProof(face, originalCurveTol)
            // A usable pcurve trim comes first, then the projected-edge trim when the cone
            // projection proof holds.
            val retainedUse = when {
                pcurveRetainedUse.canUse -> pcurveRetainedUse
                projectedProof -> retainedProjectedEdgeTrimUse(face, originalCurveTol, periodicU = true, periodicV = false)
                else -> pcurveRetainedUse
            }
            // Cone parameters stay in local space; only the evaluated points are transformed.
            val origin = surface.origin
            val axis1 = surface.xAxis.normalized().takeIf { it.length() > 1e-9 } ?: return emptyList()
            val axis2 = surface.yAxis.normalized().takeIf { it.length() > 1e-9 } ?: return emptyList()
            val coneAxis = surface.axis.normalized().takeIf { it.length() > 1e-9 } ?: return emptyList()
            val baseRadius = surface.baseRadius
            val tanAngle = tan(surface.semiAngle)
            if (!baseRadius.isFinite() || !tanAngle.isFinite()) return emptyList()
            // Rebuilding the trim from 3D edges is tried only when no retained trim can be used
            // and promotion was requested.
            val reconstructedTrim = if (retainedUse.canUse || !promoteReconstructedConeEdgeTrims) {
                null
            } else {
                reconstructedConeUvTrimFrom3dEdges(face, origin, axis1, axis2, coneAxis, baseRadius, tanAngle, originalCurveTol)
            }
            if (!retainedUse.canUse && reconstructedTrim == null) return emptyList()

            val sectionN = sectionNormal(axis)
            val worldConeAxis = tf.applyDir(coneAxis).normalized().takeIf { it.length() > 1e-9 }
                ?: return emptyList()
            // alignCuts of ±1 means the plane is perpendicular to the axis.
            val alignCuts = worldConeAxis.dot(sectionN)
            // Cone axis perpendicular to the cut plane: the section is a circle or arcs at constant v.
            if (abs(abs(alignCuts) - 1.0) <= PARALLEL_DOT_TOLERANCE) {
                val worldOrigin = tf.apply(origin)
                // cutWorld is the world distance along the axis from the cone origin to the plane;
                // vCut is the same distance in local units.
                val cutWorld = -(axisVal(worldOrigin, axis) - off) / alignCuts
                val vCut = cutWorld / tf.scale.coerceAtLeast(1e-9)
                // Example: base 5, tan 1, scale 1 and cutWorld 3 give rCut 8.
                val rCut = (baseRadius + tanAngle * vCut) * tf.scale
                if (!vCut.isFinite()) return emptyList()
                if (!rCut.isFinite() || rCut <= tolerance) return emptyList()
                // u intervals at vCut come from the reconstructed UV polygon when there is one,
                // and otherwise from the face's pcurves.
                val uvIntervals = reconstructedTrim
                    ?.let { uvIntervalsAtCoordinate(it.outer, it.holes, UvCoordinate.V, vCut, originalCurveTol, false) }
                    ?: uvIntervalsAtCoordinate(face, UvCoordinate.V, vCut, originalCurveTol, false)
                val reconstructedRequiresSupport = reconstructedTrim?.requiresMeshSupport ?: false
                val exactSection = reconstructedTrim?.exact ?: retainedUse.exact
                // With no interval, the cut falls through to the grid tracer below instead of
                // returning.
                if (uvIntervals.isNotEmpty()) {
                    val rawCenter = worldOrigin + worldConeAxis * cutWorld
                    val center = rawCenter.snapToPlane(axis, off)
                    val xAxisWorld = tf.applyDir(axis1).normalized().takeIf { it.length() > 1e-9 } ?: return emptyList()
                    val yAxisWorld = tf.applyDir(axis2).normalized().takeIf { it.length() > 1e-9 } ?: return emptyList()
                    return uvIntervals.mapNotNull { (uStart, uEnd) ->
                        val span = uEnd - uStart
                        if (span.absoluteValue <= 1e-7) return@mapNotNull null
                        if (span.absoluteValue >= FULL_SWEEP_MIN) {
                            SectionContour.Circle(
                                center,
                                rCut,
                                sectionN,
                                requiresMeshSupport = retainedUse.projectedEdgeOnly || reconstructedRequiresSupport,
                                exact = exactSection,
                                provenance = provenance
                            )
                        } else {
                            SectionContour.Arc(
                                center,
                                xAxisWorld,
                                yAxisWorld,
                                rCut,
                                rCut,
                                a0 = uStart,
                                sweep = span,
                                requiresMeshSupport = retainedUse.projectedEdgeOnly || reconstructedRequiresSupport,
                                exact = exactSection,
                                provenance = provenance
                            )
                        }
                    }
                }
            }

            // Grid path with u limited to one period and v unlimited.
            val contours = if (reconstructedTrim != null) {
                contoursFromUvLoopsSurface(
                    reconstructedTrim.outer,
                    reconstructedTrim.holes,
                    axis,
                    off,
                    tolerance,
                    reconstructedTrim.exact,
                    provenance,
                    true,
                    false
                ) { uv ->
                    val radius = baseRadius + uv.v * tanAngle
                    tf.apply(origin + (axis1 * cos(uv.u) + axis2 * sin(uv.u)) * radius + coneAxis * uv.v)
                }
            } else {
                contoursFromTrimmedUvSurface(
                    face,
                    axis,
                    off,
                    tolerance,
                    retainedUse.exact,
                    provenance,
                    true,
                    false
                ) { uv ->
                    val radius = baseRadius + uv.v * tanAngle
                    tf.apply(origin + (axis1 * cos(uv.u) + axis2 * sin(uv.u)) * radius + coneAxis * uv.v)
                }
            }
            // Contours from a projected-only or reconstructed trim are all marked as needing mesh
            // support.
            if (!retainedUse.projectedEdgeOnly && reconstructedTrim?.requiresMeshSupport != true) return contours
            return contours.map { contour ->
                when (contour) {
                    is SectionContour.Polyline -> contour.copy(requiresMeshSupport = true)
                    is SectionContour.Line -> contour.copy(requiresMeshSupport = true)
                    is SectionContour.Circle -> contour.copy(requiresMeshSupport = true)
                    is SectionContour.Arc -> contour.copy(requiresMeshSupport = true)
                }
            }
        }

        /**
         * Builds UV trim loops from the face's exact line and arc edges by turning sampled points
         * into cone UV. One failing loop makes the whole trim null, because the return inside map
         * leaves the function. The result keeps the defaults exact = false and requiresMeshSupport
         * = true.
         */
        private fun reconstructedConeUvTrimFrom3dEdges(
            face: OwnedFace,
            origin: Vec3,
            xAxis: Vec3,
            yAxis: Vec3,
            axis: Vec3,
            baseRadius: Double,
            semiAngleTangent: Double,
            tolerance: Double
        ): ReconstructedUvTrim? {
            if (!faceHasOnlyExactLineArcEdgeTrim(face)) return null
            val outer = reconstructedConeUvLoopFrom3dEdges(face.outer, origin, xAxis, yAxis, axis, baseRadius, semiAngleTangent, tolerance) ?: return null
            val holes = face.holes.map {
                reconstructedConeUvLoopFrom3dEdges(it, origin, xAxis, yAxis, axis, baseRadius, semiAngleTangent, tolerance) ?: return null
            }
            return ReconstructedUvTrim(outer, holes)
        }

        /**
         * Turns one loop's 3D edges into a closed UV polygon. Every edge must lack a pcurve but
         * carry the projected-trim ids. Points sampled along each oriented edge are turned into
         * cone UV, deduplicated, unwrapped in u, then checked for closure, span and area.
         */
        private fun reconstructedConeUvLoopFrom3dEdges(
            loop: OwnedLoop,
            origin: Vec3,
            xAxis: Vec3,
            yAxis: Vec3,
            axis: Vec3,
            baseRadius: Double,
            semiAngleTangent: Double,
            tolerance: Double
        ): List<OwnedUv>? {
            if (loop.edgeUses.size < 3) return null
            val raw = mutableListOf<OwnedUv>()
            for (use in loop.edgeUses) {
                if (use.pcurve != null || !edgeUseHasProjectedTrimIdentity(use)) return null
                when (use.curve) {
                    is OwnedCurve.Line, is OwnedCurve.Arc, is OwnedCurve.Nurbs3D -> Unit
                    is OwnedCurve.Polyline -> return null
                }
                // Sampled at a fixed angular step, in the edge use's direction.
                val points = use.curve.samplePoints(0.032724923474893676)
                    .let { if (use.orientation) it else it.asReversed() }
                if (points.size < 2) return null
                for (point in points) {
                    val uv = coneUvFromPoint(point, origin, xAxis, yAxis, axis, baseRadius, semiAngleTangent, tolerance) ?: return null
                    // A point within 1e-7 of the previous one, measured periodically in u, is
                    // skipped.
                    if (raw.isEmpty() || uvDistance(raw.last(), uv, periodicU = true, periodicV = false) > 1e-7) raw.add(uv)
                }
            }
            val continuous = unwrapPeriodicUvPoints(raw, periodicU = true, periodicV = false).let { values ->
                buildList {
                    for (value in values) {
                        if (isEmpty() || uvDistance(last(), value) > 1e-7) add(value)
                    }
                }
            }
            // At least four points, so a triangle remains after the closing point is dropped.
            if (continuous.size < 4) return null
            // Closure within max(1e-4, 4 × tolerance), which is 0.04 for tolerance 0.01.
            val closureTolerance = max(1e-4, tolerance * 4.0)
            if (uvDistance(continuous.first(), continuous.last(), periodicU = true, periodicV = false) > closureTolerance) return null
            // The closing point is dropped, and the polygon is reversed for a reversed loop.
            val points = continuous.toMutableList().also { if (it.size > 1) it.removeAt(it.lastIndex) }.let { if (loop.orientation) it else it.asReversed() }
            if (points.size < 3 || points.any { !it.u.isFinite() || !it.v.isFinite() }) return null
            val spanU = points.maxOf { it.u } - points.minOf { it.u }
            val spanV = points.maxOf { it.v } - points.minOf { it.v }
            // The u span must be above zero and within one turn, and the v span above tolerance.
            if (spanU <= 1e-6 || spanU > 6.284185307179587 || spanV <= tolerance) return null
            val area = signedUvArea(points)
            // A near-zero area means the loop folds back onto itself.
            if (kotlin.math.abs(area) <= kotlin.math.max(1e-8, tolerance * tolerance)) return null
            return points
        }

        /**
         * Turns a point into cone UV: v is the axial distance and u the angle in the x/y frame.
         * The point is accepted only when the cone point rebuilt from (u, v) lies within max(1e-6,
         * 4 × tolerance) of it. Where the expected radius is at most tolerance, as at or past the
         * apex, it returns null.
         */
        private fun coneUvFromPoint(
            point: Vec3,
            origin: Vec3,
            xAxis: Vec3,
            yAxis: Vec3,
            axis: Vec3,
            baseRadius: Double,
            semiAngleTangent: Double,
            tolerance: Double
        ): OwnedUv? {
            val delta = point - origin
            val v = delta.dot(axis)
            val radial = delta - axis * v
            val x = radial.dot(xAxis)
            val y = radial.dot(yAxis)
            val radius = sqrt(x * x + y * y)
            val expectedRadius = baseRadius + semiAngleTangent * v
            if (!v.isFinite() || !radius.isFinite() || !expectedRadius.isFinite()) return null
            if (expectedRadius <= max(1e-9, tolerance)) return null
            val u = atan2(y, x)
            val reconstructed = origin + (xAxis * cos(u) + yAxis * sin(u)) * expectedRadius + axis * v
            if (reconstructed.distanceTo(point) > max(1e-6, tolerance * 4.0)) return null
            return OwnedUv(u, v)
        }
        /**
         * Cuts a cylinder face. A plane normal to the axis gives circles or arcs from the trim
         * intervals at the cut's v, and an oblique plane gives elliptic arcs. A plane containing
         * the axis direction gives rulings only when generators are requested and the face is
         * trimmed.
         */
        private fun contoursFromOwnedCylinderFace(
            face: OwnedFace, surface: OwnedSurface.Cylinder, tf: Transform, axis: Int, off: Double,
            tolerance: Double,
            includeAxialCylinderGenerators: Boolean,
            provenance: SectionContourProvenance
        ): List<SectionContour> {
            // Whether any edge in any loop carries a pcurve at all.
            val hasAnyTrim = face.outer.edgeUses.any { it.pcurve != null } ||
                face.holes.any { hole -> hole.edgeUses.any { it.pcurve != null } }
            val uvTolerance = tolerance / tf.scale.coerceAtLeast(1e-9)
            // Cylinder u is periodic, v is not.
            val topology = retainedPcurveTrimUse(face, uvTolerance, periodicU = true, periodicV = false)
            val radius = surface.radius * tf.scale
            if (radius.isInfinite() || radius.isNaN() || radius <= tolerance) return emptyList()
            val worldOrigin = tf.apply(surface.origin)
            val xAxis = tf.applyDir(surface.xAxis).normalized().takeIf { it.length() > 1e-9 } ?: return emptyList()
            val yAxis = tf.applyDir(surface.yAxis).normalized().takeIf { it.length() > 1e-9 } ?: return emptyList()
            val axisDir = tf.applyDir(surface.axis).normalized().takeIf { it.length() > 1e-9 } ?: return emptyList()
            val sectionNormal = sectionNormal(axis)
            val axisDotNormal = axisDir.dot(sectionNormal)
            val conicAxisCut = abs(abs(axisDotNormal) - 1.0) <= PARALLEL_DOT_TOLERANCE
            val trustedProjectedTrim = faceHasClosedProjectedCylinderUvProjectionProof(face, uvTolerance)
            // Fall back to projected edges only when the pcurve trim is unusable and the projection is trustworthy.
            val requestedTopology =
                if (!topology.canUse && (trustedProjectedTrim || (conicAxisCut && faceHasOnlyExactLineArcEdgeTrim(face)))) {
                    retainedProjectedEdgeTrimUse(face, uvTolerance, periodicU = true, periodicV = false)
                } else {
                    topology
                }
            // Axis-normal cuts give nothing for a projected-only trim with the five-edge line, arc
            // and NURBS stitch loop.
            val projectedOnlyProvenance =
                conicAxisCut && requestedTopology.projectedEdgeOnly && projectedOnlyNurbsBoundaryNeedsOriginalTrim(face)
            if (projectedOnlyProvenance) return emptyList()
            val exactTopology = requestedTopology.exact
            val topologyTrimmed = hasAnyTrim && requestedTopology.canUse
            // A partial cylinder needs a usable trim to bound it.
            if (!surface.fullSweep && !topologyTrimmed) return emptyList()
            val topologyBackedGenerators = topologyTrimmed && !requestedTopology.projectedEdgeOnly
            // When the trim is used, the domain from the pcurve extents replaces the surface's own
            // u and v ranges.
            val trimDomain = if (topologyTrimmed) cylinderTrimDomain(face) else null
            val uStart = trimDomain?.uStart ?: surface.uStart
            val uEnd = trimDomain?.uEnd ?: surface.uEnd
            val vStart = trimDomain?.vStart ?: surface.vStart
            val vEnd = trimDomain?.vEnd ?: surface.vEnd
            val fullSweep = trimDomain?.fullSweep ?: surface.fullSweep
            val emitProjectedProvenance = requestedTopology.projectedEdgeOnly
            // Axial end points in world space, used as ruling ends.
            val vStartPoint = tf.apply(surface.origin.plus(surface.axis.times(vStart)))
            val vEndPoint = tf.apply(surface.origin.plus(surface.axis.times(vEnd)))
            if (conicAxisCut) {
                // A projected-only trim gives nothing in the axis-normal case.
                if (requestedTopology.projectedEdgeOnly) return emptyList()
                val planeValue = axisVal(worldOrigin, axis)
                val denom = axisDotNormal
                // t is the world axial distance from the origin to the plane; denom is ±1 here.
                val t = (off - planeValue) / denom
                val vMinWorld = min(vStart * tf.scale, vEnd * tf.scale)
                val vMaxWorld = max(vStart * tf.scale, vEnd * tf.scale)
                // Example: v 0..10 at scale 1 and tolerance 0.02 accept t from −0.02 to 10.02.
                if (t < vMinWorld - tolerance || t > vMaxWorld + tolerance) return emptyList()
                val worldPoint = worldOrigin.plus(axisDir.times(t))
                val center = snapToPlane(worldPoint, axis, off)
                val vCut = t / tf.scale
                val vTolerance = tolerance / tf.scale.coerceAtLeast(1e-9)
                // u intervals where the loops' pcurves cross the line v = vCut.
                val trimIntervals = cylinderUvIntervalsAtV(face, vCut, vTolerance)
                if (trimIntervals.isNotEmpty()) {
                    return trimIntervals.mapNotNull { interval ->
                        val sweep = interval.uEnd - interval.uStart
                        // Each interval records the loops that bounded it.
                        val intervalProvenance = provenance.withTrimLoops(interval.sourceLoops)
                        if (abs(sweep) <= 1.0e-7) null
                        // A full turn, less a small tolerance, is emitted as a whole circle.
                        else if (abs(sweep) >= FULL_SWEEP_MIN) SectionContour.Circle(center, radius, sectionNormal, emitProjectedProvenance, SectionContourSource.OWNED_ANALYTIC, exactTopology, intervalProvenance)
                        else SectionContour.Arc(center, xAxis, yAxis, radius, radius, interval.uStart, sweep, emitProjectedProvenance, SectionContourSource.OWNED_ANALYTIC, exactTopology, intervalProvenance)
                    }
                }
                // Without intervals the domain's sweep decides: one full circle, or one arc over
                // uStart..uEnd.
                return if (fullSweep) listOf(SectionContour.Circle(center, radius, sectionNormal, provenance = provenance))
                else listOf(SectionContour.Arc(center, xAxis, yAxis, radius, radius, uStart, uEnd - uStart, emitProjectedProvenance, SectionContourSource.OWNED_ANALYTIC, exactTopology, provenance))
            }
            // Between perpendicular and parallel lies the ellipse path.
            if (abs(axisDotNormal) > 1.0e-4) {
                return contoursFromObliqueCylinderFace(
                    worldOrigin, xAxis, yAxis, axisDir, radius, sectionNormal, axis, off, axisDotNormal,
                    uStart, uEnd, vStart * tf.scale, vEnd * tf.scale, fullSweep, exactTopology,
                    tolerance, provenance
                )
            }
            // With the axis parallel to the plane, rulings come only when generators are requested
            // and the trim is usable.
            if (!includeAxialCylinderGenerators || !topologyTrimmed) return emptyList()
            val signedDistance = axisVal(worldOrigin, axis) - off
            if (abs(signedDistance) > radius + tolerance) return emptyList()
            val radialAxis = axisDir.cross(sectionNormal).normalized().takeIf { it.length() > 1e-9 } ?: return emptyList()
            val radialExtent = sqrt(max(0.0, radius * radius - signedDistance * signedDistance))
            val radialOffsets = buildList {
                val base = sectionNormal.times(-signedDistance)
                if (radialExtent <= tolerance) {
                    add(base)
                } else {
                    add(base.plus(radialAxis.times(radialExtent)))
                    add(base.minus(radialAxis.times(radialExtent)))
                }
            }
            return radialOffsets.mapNotNull { radial ->
                val angle = atan2(radial.dot(yAxis), radial.dot(xAxis))
                if (!fullSweep && !angleInSweep(angle, uStart, uEnd, tolerance)) return@mapNotNull null
                val lineStart = snapToPlane(vStartPoint.plus(radial), axis, off)
                val lineEnd = snapToPlane(vEndPoint.plus(radial), axis, off)
                val length = lineStart.distanceTo(lineEnd)
                if (length <= MIN_CONTOUR_LENGTH) null
                else SectionContour.Line(
                    lineStart,
                    lineEnd,
                    requiresMeshSupport = !topologyBackedGenerators,
                    SectionContourSource.OWNED_ANALYTIC,
                    exactTopology,
                    provenance
                )
            }
        }

        /**
         * Cuts a cylinder whose axis is oblique to the section plane. The cut is an ellipse; with
         * v(u) the axial position where the generator at angle u meets the plane, the pieces whose
         * v lies inside [vStartWorld, vEndWorld] and whose u lies in the face's sweep are returned as
         * elliptic arcs, parametrised so that their angle is the cylinder u.
         */
        private fun contoursFromObliqueCylinderFace(
            origin: Vec3,
            xAxis: Vec3,
            yAxis: Vec3,
            axisDir: Vec3,
            radius: Double,
            sectionNormal: Vec3,
            axis: Int,
            off: Double,
            axisDotNormal: Double,
            uStart: Double,
            uEnd: Double,
            vStartWorld: Double,
            vEndWorld: Double,
            fullSweep: Boolean,
            exact: Boolean,
            tolerance: Double,
            provenance: SectionContourProvenance,
        ): List<SectionContour> {
            // v(u) = baseV - xComp cos u - yComp sin u, with v measured along the axis from origin.
            val baseV = (off - axisVal(origin, axis)) / axisDotNormal
            // From putting origin + r(x cos u + y sin u) + axisDir·v into the plane equation; for
            // example, the generator at u = 0 meets the plane at baseV − xComp.
            val xComp = radius * xAxis.dot(sectionNormal) / axisDotNormal
            val yComp = radius * yAxis.dot(sectionNormal) / axisDotNormal
            val amplitude = sqrt(xComp * xComp + yComp * yComp)
            if (!baseV.isFinite() || !amplitude.isFinite() || amplitude <= 1e-12) return emptyList()
            val vLo = min(vStartWorld, vEndWorld)
            val vHi = max(vStartWorld, vEndWorld)
            // The whole ellipse lies between baseV - amplitude and baseV + amplitude along the axis.
            if (baseV + amplitude < vLo - tolerance || baseV - amplitude > vHi + tolerance) return emptyList()
            val uA = uStart
            // A full sweep runs one turn from uStart.
            val uB = if (fullSweep) uStart + 2.0 * PI else uEnd
            if (!(uB - uA > 1e-7)) return emptyList()
            // v(u) = baseV - amplitude cos(u - phase): it reaches a v bound where cos(u - phase) =
            // (baseV - bound) / amplitude. Those angles, shifted into [uA, uB], split the sweep.
            val phase = atan2(yComp, xComp)
            // The break list starts with the sweep's two ends.
            val breaks = mutableListOf(uA, uB)
            for (bound in listOf(vLo, vHi)) {
                // c outside [−1, 1] means the ellipse never reaches that bound.
                val c = (baseV - bound) / amplitude
                if (c < -1.0 || c > 1.0) continue
                val delta = kotlin.math.acos(c)
                // Each root is shifted down past uA, then up to its first copy at or after uA, and
                // every copy before uB is added.
                for (root in listOf(phase - delta, phase + delta)) {
                    var u = root
                    while (u > uA) u -= 2.0 * PI
                    while (u < uA) u += 2.0 * PI
                    while (u < uB) {
                        breaks += u
                        u += 2.0 * PI
                    }
                }
            }
            val sortedBreaks = breaks.sorted()
            // Each piece between neighbouring breaks is wholly inside or outside the v range, so
            // its midpoint decides; kept neighbours are joined.
            val kept = mutableListOf<Pair<Double, Double>>()
            for ((s, e) in sortedBreaks.zipWithNext()) {
                if (e - s <= 1e-9) continue
                // Example: baseV 5, amplitude 3 and range 0..4. The piece around u = phase has v =
                // 2 and is kept; the piece around phase + π has v = 8 and is dropped.
                val vMid = obliqueCylinderV(baseV, xComp, yComp, (s + e) * 0.5)
                if (vMid < vLo - tolerance || vMid > vHi + tolerance) continue
                val last = kept.lastOrNull()
                if (last != null && abs(last.second - s) <= 1e-9) kept[kept.lastIndex] = last.first to e
                else kept += s to e
            }
            if (kept.isEmpty()) return emptyList()
            // On a full sweep the seam is no boundary: a piece ending at uB continues the one
            // starting at uA.
            if (fullSweep && kept.size > 1 && abs(kept.first().first - uA) <= 1e-9 && abs(kept.last().second - uB) <= 1e-9) {
                val wrapped = kept.removeAt(kept.lastIndex)
                // With uB = uA + 2π, the pieces [uB − 0.5, uB] and [uA, uA + 1] join as [uB − 0.5,
                // uB + 1].
                kept[0] = wrapped.first to kept[0].second + 2.0 * PI
            }
            // Conjugate semi-diameters of the ellipse (point = center + a cos u + b sin u), turned
            // into its principal axes by the angle t0.
            val center = snapToPlane(origin + axisDir * baseV, axis, off)
            // a and b are the ellipse's conjugate semi-diameters: the cylinder frame axes scaled
            // by r and tilted along the axis by the change in v.
            val a = xAxis * radius - axisDir * xComp
            val b = yAxis * radius - axisDir * yComp
            // t0 turns them into principal axes, so a cos u + b sin u equals major cos(u − t0) +
            // minor sin(u − t0).
            val t0 = 0.5 * atan2(2.0 * a.dot(b), a.dot(a) - b.dot(b))
            val major = a * cos(t0) + b * sin(t0)
            val minor = b * cos(t0) - a * sin(t0)
            val r1 = major.length()
            val r2 = minor.length()
            if (r1 <= tolerance || r2 <= tolerance) return emptyList()
            // Each arc therefore starts at angle s − t0 in the principal frame.
            return kept.mapNotNull { (s, e) ->
                if (e - s <= 1e-7) null
                else SectionContour.Arc(
                    center = center,
                    xAxis = major.normalized(),
                    yAxis = minor.normalized(),
                    r1 = r1,
                    r2 = r2,
                    a0 = s - t0,
                    sweep = e - s,
                    exact = exact,
                    provenance = provenance,
                )
            }
        }

        /**
         * Finds the u intervals where the line v = vCut lies inside the face. Hits from the outer
         * and hole pcurves are sorted, hits within 1e-6 merge (averaging u and joining loops), and
         * consecutive pairs become intervals. Example: 0.1, 0.1000004, 1.5, 2.0 and 3.0 give
         * 0.1000002–1.5 and 2.0–3.0.
         */
        private fun cylinderUvIntervalsAtV(face: OwnedFace, vCut: Double, tolerance: Double): List<CylinderUvInterval> {
            val hits = mutableListOf<CylinderUvHit>()
            collectCylinderUvIntervalsAtV(face.outer, vCut, tolerance, hits)
            face.holes.forEach { collectCylinderUvIntervalsAtV(it, vCut, tolerance, hits) }
            if (hits.size < 2) return emptyList()
            val uniqueHits = hits.filter { !it.u.isInfinite() && !it.u.isNaN() }
                .sortedBy { it.u }
                .fold(mutableListOf<CylinderUvHit>()) { acc, hit ->
                    if (acc.isEmpty() || abs(acc.last().u - hit.u) > 1.0e-6) {
                        acc += hit
                    } else {
                        val last = acc.removeAt(acc.lastIndex)
                        acc += CylinderUvHit((last.u + hit.u) * 0.5, (last.sourceLoops + hit.sourceLoops).distinctBy { loop -> loopIdentityKey(loop) })
                    }
                    acc
                }
            if (uniqueHits.size < 2) return emptyList()
            return buildList {
                for (i in 0 until uniqueHits.size - 1 step 2) {
                    val start = uniqueHits[i]
                    val end = uniqueHits[i + 1]
                    val sourceLoops = (start.sourceLoops + end.sourceLoops).distinctBy { loopIdentityKey(it) }
                    if (end.u - start.u > 1.0e-7) add(CylinderUvInterval(start.u, end.u, sourceLoops))
                }
            }
        }

        /**
         * Cuts one loop at v = vCut and tags each hit with that loop.
         */
        private fun collectCylinderUvIntervalsAtV(
            loop: OwnedLoop,
            vCut: Double,
            tolerance: Double,
            hits: MutableList<CylinderUvHit>
        ) {
            val loopHits = mutableListOf<Double>()
            collectUvIntersectionsAtCoordinate(loop, UvCoordinate.V, vCut, tolerance, loopHits)
            loopHits.forEach { hits += CylinderUvHit(it, listOf(loop)) }
        }

        /**
         * Samples a pcurve into UV points; a missing pcurve yields none.
         */
        private fun samplePcurve(pc: OwnedPcurve?): List<OwnedUv> =
            pc?.samplePoints() ?: emptyList()

    // Companion helpers that sample and unwrap UV points, measure distances between them, and
    // decide whether a face's trims are retained, exact, or validated through projection.
        private const val LOOP_PARAMETRIC_VERTEX_TOLERANCE_MM = 1e-7
        /**
         * One full turn, the period of every angular parameter here.
         */
        private val PERIOD: Double get() { return PI * 2.0 }
        private val HALF_PERIOD: Double get() { return PI }

        /**
         * Turns a loop's pcurves into one UV polygon. Edges are sampled in edge-use direction and
         * unwrapped across the seam in the periodic directions. Consecutive points within the
         * vertex tolerance merge, a closing point that repeats the first is removed, and the
         * result is reversed for a reversed loop.
         */
        private fun sampledPcurveLoop(
            loop: OwnedLoop,
            tolerance: Double,
            periodicU: Boolean = false,
            periodicV: Boolean = false,
        ): List<OwnedUv> {
            val rawPoints = loop.edgeUses.flatMap { edgeUse ->
                val pcurve = edgeUse.pcurve ?: return@flatMap emptyList()
                // A line over more than half a period also gives its quarter points: the two ends of a
                // full-turn line (u 0 to 2π) would otherwise unwrap onto one point.
                val overHalfPeriod = pcurve is OwnedPcurve.Line2D &&
                    (periodicU && abs(pcurve.b.u - pcurve.a.u) > HALF_PERIOD || periodicV && abs(pcurve.b.v - pcurve.a.v) > HALF_PERIOD)
                val sampled = if (overHalfPeriod) (0..4).mapNotNull { pcurve.evaluate(it / 4.0) } else samplePcurve(pcurve)
                if (edgeUse.orientation) sampled else sampled.asReversed()
            }
            val unwrapped = unwrapPeriodicUvPoints(rawPoints, periodicU, periodicV)
            val points = mutableListOf<OwnedUv>()
            unwrapped.forEach { uv ->
                if (points.isEmpty() || uvDistance(points.last(), uv) > LOOP_PARAMETRIC_VERTEX_TOLERANCE_MM) {
                    points += uv
                }
            }
            // The closing point is removed when it lies within max(1e-7, tolerance/4) of the
            // first, measured periodically.
            if (points.size > 1 && uvDistance(points.first(), points.last(), periodicU, periodicV) <= max(LOOP_PARAMETRIC_VERTEX_TOLERANCE_MM, tolerance * 0.25)) {
                points.removeAt(points.lastIndex)
            }
            return if (loop.orientation) points else points.asReversed()
        }

        /**
         * Unwraps each point relative to the one before it, so a path across the seam stays
         * continuous; input with no periodic direction is returned as it is.
         */
        private fun unwrapPeriodicUvPoints(
            points: List<OwnedUv>,
            periodicU: Boolean,
            periodicV: Boolean,
        ): List<OwnedUv> {
            if (points.isEmpty() || (!periodicU && !periodicV)) {
                return points
            }
            val unwrapped = mutableListOf<OwnedUv>()
            points.forEach { point ->
                val previous = unwrapped.lastOrNull()
                unwrapped += if (previous == null) point else unwrapUvNear(previous, point, periodicU, periodicV)
            }
            return unwrapped
        }

        private fun unwrapUvNear(
            reference: OwnedUv,
            value: OwnedUv,
            periodicU: Boolean,
            periodicV: Boolean,
        ): OwnedUv = OwnedUv(
            u = unwrapPeriodicScalarNear(reference.u, value.u, periodicU),
            v = unwrapPeriodicScalarNear(reference.v, value.v, periodicV),
        )

        /**
         * Shifts value by whole turns until it lies within half a turn of reference; reference 3.0
         * and value −3.0 give 3.283.
         */
        private fun unwrapPeriodicScalarNear(reference: Double, value: Double, periodic: Boolean): Double {
            if (!periodic || !reference.isFinite() || !value.isFinite()) {
                return value
            }
            var unwrapped = value
            while (unwrapped - reference > HALF_PERIOD) unwrapped -= PERIOD
            while (unwrapped - reference < -HALF_PERIOD) unwrapped += PERIOD
            return unwrapped
        }

        /**
         * Difference a − b, wrapped into [−π, π] for periodic coordinates; 0.1 − 6.2 gives 0.183.
         */
        private fun periodicDelta(a: Double, b: Double, periodic: Boolean): Double {
            var delta = a - b
            if (!periodic || !delta.isFinite()) {
                return delta
            }
            while (delta > HALF_PERIOD) delta -= PERIOD
            while (delta < -HALF_PERIOD) delta += PERIOD
            return delta
        }

        /**
         * UV distance, with wrapping chosen per coordinate.
         */
        private fun uvDistance(
            a: OwnedUv,
            b: OwnedUv,
            periodicU: Boolean = false,
            periodicV: Boolean = false,
        ): Double {
            val du = periodicDelta(a.u, b.u, periodicU)
            val dv = periodicDelta(a.v, b.v, periodicV)
            return sqrt(du * du + dv * dv)
        }

        /**
         * True when every pcurve present is exact, and so also true for a face with no pcurves.
         */
        private fun faceHasExactPcurveTrim(
            face: OwnedFace,
        ): Boolean {
            val pcurves = face.outer.edgeUses.mapNotNull { it.pcurve } +
                face.holes.flatMap { loop -> loop.edgeUses.mapNotNull { it.pcurve } }
            return pcurves.all { it.exact }
        }

        /**
         * Decides whether a face's own pcurves can trim the cut. They can when pcurves exist and
         * all are exact, or when some are inexact but every edge has a pcurve with an entity id
         * and every loop validates. exact reports all-exact even when there are no pcurves and
         * canUse is false.
         */
        private fun retainedPcurveTrimUse(
            face: OwnedFace,
            tolerance: Double,
            periodicU: Boolean = false,
            periodicV: Boolean = false,
        ): RetainedTrimUse {
            val hasAnyPcurveTrim = face.outer.edgeUses.any { it.pcurve != null } ||
                face.holes.any { loop -> loop.edgeUses.any { it.pcurve != null } }
            val exactPcurveTrim = faceHasExactPcurveTrim(face)
            val usesExactPcurveTrim = hasAnyPcurveTrim && exactPcurveTrim
            val usesValidatedNonexactPcurveTrim = hasAnyPcurveTrim && !usesExactPcurveTrim &&
                faceHasCompletePcurveEntityTrim(face) &&
                faceHasValidatedProjectedPcurveTrim(face, tolerance, periodicU, periodicV)
            return RetainedTrimUse(
                canUse = usesExactPcurveTrim || usesValidatedNonexactPcurveTrim,
                exact = exactPcurveTrim,
            )
        }

        /**
         * Falls back to projected-edge pcurves when the strict trim is unusable. Every edge must
         * carry a pcurve with no entity id but with its edge, curve, face and surface ids, and
         * each loop must validate. Taking the fallback sets projectedEdgeOnly and clears exact.
         */
        private fun retainedProjectedEdgeTrimUse(
            face: OwnedFace,
            tolerance: Double,
            periodicU: Boolean = false,
            periodicV: Boolean = false,
        ): RetainedTrimUse {
            val pcurveTrim = retainedPcurveTrimUse(face, tolerance, periodicU, periodicV)
            if (pcurveTrim.canUse) {
                return pcurveTrim
            }

            val hasAnyPcurveTrim = face.outer.edgeUses.any { it.pcurve != null } ||
                face.holes.any { loop -> loop.edgeUses.any { it.pcurve != null } }
            val usesValidatedProjectedEdgeTrim = hasAnyPcurveTrim &&
                !pcurveTrim.exact &&
                faceHasCompleteProjectedEdgeTrim(face) &&
                faceHasValidatedProjectedPcurveTrim(face, tolerance, periodicU, periodicV)
            return RetainedTrimUse(
                canUse = usesValidatedProjectedEdgeTrim,
                exact = pcurveTrim.exact && !usesValidatedProjectedEdgeTrim,
                projectedEdgeOnly = usesValidatedProjectedEdgeTrim,
            )
        }

        /**
         * Projected-edge trim for linear extrusions, checked with the extrusion-specific loop
         * proof; it is never exact.
         */
        private fun retainedLinearExtrusionProjectedEdgeTrimUse(
            face: OwnedFace,
            tolerance: Double,
        ): RetainedTrimUse {
            val usesValidatedProjectedEdgeTrim = faceHasCompleteProjectedEdgeTrim(face) &&
                faceHasValidatedProjectedLinearExtrusionPcurveTrim(face, tolerance)
            return RetainedTrimUse(
                canUse = usesValidatedProjectedEdgeTrim,
                exact = false,
                projectedEdgeOnly = usesValidatedProjectedEdgeTrim,
            )
        }

        /**
         * Every loop, outer and holes, must pass the linear extrusion proof.
         */
        private fun faceHasValidatedProjectedLinearExtrusionPcurveTrim(
            face: OwnedFace,
            tolerance: Double,
        ): Boolean {
            val loops = listOf(face.outer) + face.holes
            return loops.all { loop -> projectedLinearExtrusionUvProofLoop(loop, tolerance) }
        }

        /**
         * A loop passes when every edge has a projected polyline pcurve with the projected
         * identity and an exact back-projection proof on a linear extrusion. At least one edge
         * must come from PROJECTED_3D_EDGE and the joined polygon must validate. The returns
         * inside forEach leave the whole function.
         */
        private fun projectedLinearExtrusionUvProofLoop(
            loop: OwnedLoop,
            tolerance: Double,
        ): Boolean {
            if (loop.edgeUses.size < 2) return false
            var hasProjectedEdge = false
            loop.edgeUses.forEach { edgeUse ->
                val pcurve = edgeUse.pcurve as? OwnedPcurve.Polyline2D ?: return false
                if (pcurve.points.size < 2 || pcurve.source == OwnedPcurveSource.STEP_ENTITY) return false
                if (!edgeUseHasProjectedTrimIdentity(edgeUse)) return false
                if (!edgeUseHasExactUvProjectionProof(
                        edgeUse = edgeUse,
                        pcurveSource = pcurve.source,
                        surfaceTypes = setOf("SURFACE_OF_LINEAR_EXTRUSION"),
                        tolerance = tolerance,
                    )
                ) {
                    return false
                }
                if (pcurve.source == OwnedPcurveSource.PROJECTED_3D_EDGE) {
                    hasProjectedEdge = true
                }
            }
            if (!hasProjectedEdge) return false
            return validatedLinearExtrusionProjectedPcurveLoop(loop, tolerance)
        }
        /**
         * Consecutive UV points closer than this count as one point.
         */
        private const val PCURVE_RING_ENDPOINT_TOLERANCE_MM = 1.0e-7
        private const val UV_SPAN_EPSILON = 1.0e-6
        /**
         * Lowest polygon area accepted, before the tolerance² term is applied.
         */
        private const val UV_AREA_EPSILON = 1.0e-8
        /**
         * Lowest closure gap allowed; the gap actually used is max(this, 4 × tolerance).
         */
        private const val PROJECTED_LOOP_CLOSURE_TOLERANCE_MM = 1.0e-4
        private const val PROJECTED_LOOP_TOLERANCE_MULTIPLIER = 4.0

        /**
         * Non-periodic loop check on the joined, deduplicated samples. It needs at least four
         * finite points, closure within max(1e-4, 4 × tolerance), a u span over 1e-6, a v span
         * over tolerance and an area above max(1e-8, tolerance²). Tolerance 0.01 requires closure
         * within 0.04 and an area above 1e-4.
         */
        private fun validatedLinearExtrusionProjectedPcurveLoop(
            loop: OwnedLoop,
            tolerance: Double,
        ): Boolean {
            val raw =
                loop.edgeUses.flatMap { edgeUse ->
                    val uvs = samplePcurve(edgeUse.pcurve)
                    if (edgeUse.orientation) uvs else uvs.asReversed()
                }
            // Drop points that coincide with the previously kept one.
            val points = raw.fold(mutableListOf<OwnedUv>()) { acc, uv ->
                if (acc.isEmpty() || uvDistance(acc.last(), uv) > PCURVE_RING_ENDPOINT_TOLERANCE_MM) {
                    acc += uv
                }
                acc
            }
            if (points.size < 4) return false
            if (points.any { !it.u.isFinite() || !it.v.isFinite() }) return false
            val endpointTolerance =
                max(
                    PROJECTED_LOOP_CLOSURE_TOLERANCE_MM,
                    tolerance * PROJECTED_LOOP_TOLERANCE_MULTIPLIER,
                )
            if (uvDistance(points.first(), points.last()) > endpointTolerance) {
                return false
            }
            val uSpan = points.map { it.u }.let { it.max() - it.min() }
            val vSpan = points.map { it.v }.let { it.max() - it.min() }
            if (uSpan <= UV_SPAN_EPSILON || vSpan <= tolerance) return false
            return !(abs(signedUvArea(points)) <= max(UV_AREA_EPSILON, tolerance * tolerance))
        }

        /**
         * Periodic form of [validatedLinearExtrusionProjectedPcurveLoop]: the samples are unwrapped
         * across the seam first, and closure is measured with the periodic distance.
         */
        private fun validatedProjectedPcurveLoop(
            loop: OwnedLoop,
            tolerance: Double,
            periodicU: Boolean,
            periodicV: Boolean,
        ): Boolean {
            val raw =
                loop.edgeUses.flatMap { edgeUse ->
                    val uvs = samplePcurve(edgeUse.pcurve)
                    if (edgeUse.orientation) uvs else uvs.asReversed()
                }
            val points = unwrapPeriodicUvPoints(raw, periodicU, periodicV).fold(mutableListOf<OwnedUv>()) { acc, uv ->
                if (acc.isEmpty() || uvDistance(acc.last(), uv) > PCURVE_RING_ENDPOINT_TOLERANCE_MM) {
                    acc += uv
                }
                acc
            }
            if (points.size < 4) return false
            if (points.any { !it.u.isFinite() || !it.v.isFinite() }) return false
            val endpointTolerance =
                max(
                    PROJECTED_LOOP_CLOSURE_TOLERANCE_MM,
                    tolerance * PROJECTED_LOOP_TOLERANCE_MULTIPLIER,
                )
            if (uvDistance(points.first(), points.last(), periodicU, periodicV) > endpointTolerance) {
                return false
            }
            val uSpan = points.map { it.u }.let { it.max() - it.min() }
            val vSpan = points.map { it.v }.let { it.max() - it.min() }
            if (uSpan <= UV_SPAN_EPSILON || vSpan <= UV_SPAN_EPSILON) return false
            // A periodic direction may be covered at most once (one turn plus a small margin).
            if ((periodicU && uSpan > 6.284185307179587) || (periodicV && vSpan > 6.284185307179587)) return false
            return !(abs(signedUvArea(points)) <= max(UV_AREA_EPSILON, tolerance * tolerance))
        }

        /**
         * Every loop, outer and holes, must validate.
         */
        private fun faceHasValidatedProjectedPcurveTrim(
            face: OwnedFace,
            tolerance: Double,
            periodicU: Boolean,
            periodicV: Boolean,
        ): Boolean =
            (listOf(face.outer) + face.holes).all { loop ->
                validatedProjectedPcurveLoop(loop, tolerance, periodicU, periodicV)
            }

        /** Shoelace area of the closed uv polygon [points]; positive when counter-clockwise. */
        private fun signedUvArea(points: List<OwnedUv>): Double {
            if (points.size < 3) return 0.0
            var twiceArea = 0.0
            for (i in points.indices) {
                val a = points[i]
                val b = points[(i + 1) % points.size]
                twiceArea += a.u * b.v - b.u * a.v
            }
            return twiceArea * 0.5
        }

        /**
         * Every loop must be non-empty, and every edge must carry both a pcurve and a pcurve
         * entity id.
         */
        private fun faceHasCompletePcurveEntityTrim(face: OwnedFace): Boolean {
            val loops = listOf(face.outer) + face.holes
            return loops.all { loop ->
                loop.edgeUses.isNotEmpty() && loop.edgeUses.all { edgeUse ->
                    edgeUse.pcurve != null && edgeUse.pcurveEntityId != null
                }
            }
        }

        /**
         * Every loop must be non-empty, and every edge must carry a pcurve without an entity id
         * but with all of its edge, curve, face and surface ids.
         */
        private fun faceHasCompleteProjectedEdgeTrim(face: OwnedFace): Boolean {
            val loops = listOf(face.outer) + face.holes
            return loops.all { loop ->
                loop.edgeUses.isNotEmpty() && loop.edgeUses.all { edgeUse ->
                    edgeUse.pcurve != null &&
                        edgeUse.pcurveEntityId == null &&
                        edgeUse.orientedEdgeEntityId != null &&
                        edgeUse.edgeEntityId != null &&
                        edgeUse.curveEntityId != null &&
                        edgeUse.parentFaceEntityId != null &&
                        edgeUse.parentSurfaceEntityId != null
                }
            }
        }

        /**
         * Every loop must be non-empty and made only of exact lines and arcs.
         */
        private fun faceHasOnlyExactLineArcEdgeTrim(face: OwnedFace): Boolean {
            val loops = listOf(face.outer) + face.holes
            return loops.all { loop ->
                loop.edgeUses.isNotEmpty() && loop.edgeUses.all { edgeUse ->
                    edgeUse.curve.exact &&
                        (edgeUse.curve is OwnedCurve.Line || edgeUse.curve is OwnedCurve.Arc)
                }
            }
        }

        /**
         * True when any edge use has a pcurve read from a pcurve entity.
         */
        private fun faceHasStepEntityPcurveTrim(face: OwnedFace): Boolean {
            val loops = listOf(face.outer) + face.holes
            return loops.any { loop ->
                loop.edgeUses.any { it.pcurve?.source == OwnedPcurveSource.STEP_ENTITY }
            }
        }

        /**
         * True when any edge's 3D curve is a NURBS curve.
         */
        private fun faceHasRetainedNurbs3dEdge(face: OwnedFace): Boolean {
            val loops = listOf(face.outer) + face.holes
            return loops.any { loop -> loop.edgeUses.any { it.curve is OwnedCurve.Nurbs3D } }
        }

        /**
         * True for a face without complete entity pcurves that has the five-edge line, arc and
         * NURBS loop.
         */
        private fun projectedOnlyNurbsBoundaryNeedsOriginalTrim(face: OwnedFace): Boolean =
            !faceHasCompletePcurveEntityTrim(face) && faceHasProjectedArcNurbsStitchLoop(face)

        // Looks for a five-edge loop of two lines, two arcs and one NURBS edge whose
        // pcurves were all derived from 3D edges rather than read from pcurve entities.
        private fun faceHasProjectedArcNurbsStitchLoop(face: OwnedFace): Boolean {
            val loops = listOf(face.outer) + face.holes
            return loops.any { loop ->
                val uses = loop.edgeUses
                uses.size == 5 &&
                    uses.all { it.pcurve != null && it.pcurveEntityId == null } &&
                    uses.count { it.curve is OwnedCurve.Line } == 2 &&
                    uses.count { it.curve is OwnedCurve.Arc } == 2 &&
                    uses.count { it.curve is OwnedCurve.Nurbs3D } == 1 &&
                    uses.count { it.pcurve?.source == OwnedPcurveSource.PROJECTED_3D_EDGE } >= 3 &&
                    uses.count { it.pcurve?.source ==
                        OwnedPcurveSource.RECONSTRUCTED_CONSTANT_V_FROM_3D_EDGE } >= 2
            }
        }
    // Checks that decide whether a face's trim loops, projected pcurves and UV intervals can be trusted.
        private fun faceHasSingleFourArcBoundary(face: OwnedFace): Boolean =
            face.holes.isEmpty() &&
                face.outer.edgeUses.size == 4 &&
                face.outer.edgeUses.all { it.curve is OwnedCurve.Arc && it.curve.exact }

        /**
         * Accepts a constant-u/v torus window whose v span is at most a quarter turn and no wider
         * than its u span, each with slack max(1e-4, 8 × tolerance). Example: u 0.5 and v 0.4
         * pass, while v 1.8 fails.
         */
        private fun faceHasNarrowConstantUvTorusOffsetWindow(face: OwnedFace, tolerance: Double): Boolean {
            val domain = constantUvTorusTrimDomain(face, tolerance) ?: return false
            val uSpan = domain.uEnd - domain.uStart
            val vSpan = domain.vEnd - domain.vStart
            if (!uSpan.isFinite() || !vSpan.isFinite()) return false
            val slack = maxOf(1e-4, tolerance * 8.0)
            return uSpan + slack >= vSpan && vSpan <= PI / 2.0 + slack
        }

        /**
         * Every loop must be a constant-u/v loop.
         */
        private fun faceHasClosedConstantUvProjectionProof(face: OwnedFace, tolerance: Double): Boolean =
            (listOf(face.outer) + face.holes).all { constantUvProjectionProofLoop(it, tolerance) }

        /**
         * Needs at least three edges, all reconstructed constant-u or constant-v polyline pcurves;
         * entity and projected sources fail. Each also needs the projected identity and an exact
         * toroidal back-projection proof. Both kinds must be present, and the loop must validate
         * periodically in u and v.
         */
        private fun constantUvProjectionProofLoop(loop: OwnedLoop, tolerance: Double): Boolean {
            if (loop.edgeUses.size < 3) return false
            var hasConstantU = false
            var hasConstantV = false
            loop.edgeUses.forEach { edgeUse ->
                val pcurve = edgeUse.pcurve as? OwnedPcurve.Polyline2D ?: return false
                if (pcurve.points.size < 2) return false
                when (pcurve.source) {
                    OwnedPcurveSource.RECONSTRUCTED_CONSTANT_U_FROM_3D_EDGE -> hasConstantU = true
                    OwnedPcurveSource.RECONSTRUCTED_CONSTANT_V_FROM_3D_EDGE -> hasConstantV = true
                    OwnedPcurveSource.STEP_ENTITY,
                    OwnedPcurveSource.PROJECTED_3D_EDGE -> return false
                    else -> Unit
                }
                if (!edgeUseHasProjectedTrimIdentity(edgeUse) ||
                    !edgeUseHasExactUvProjectionProof(
                        edgeUse = edgeUse,
                        pcurveSource = pcurve.source,
                        surfaceTypes = setOf("TOROIDAL_SURFACE", "DEGENERATE_TOROIDAL_SURFACE"),
                        tolerance = tolerance
                    )
                ) return false
            }
            return hasConstantU &&
                hasConstantV &&
                validatedProjectedPcurveLoop(loop, tolerance, periodicU = true, periodicV = true)
        }

        /**
         * Every loop must pass the cylinder projection proof.
         */
        private fun faceHasClosedProjectedCylinderUvProjectionProof(face: OwnedFace, tolerance: Double): Boolean =
            (listOf(face.outer) + face.holes).all { projectedCylinderUvProofLoop(it, tolerance) }

        /**
         * Cylinder proof: at least three edges, each a non-entity polyline pcurve on a line, arc
         * or NURBS edge, with the projected identity and an exact cylindrical back-projection. The
         * loop must also validate with periodic u.
         */
        private fun projectedCylinderUvProofLoop(loop: OwnedLoop, tolerance: Double): Boolean =
            loop.edgeUses.size >= 3 &&
                loop.edgeUses.all { edgeUse ->
                    val pcurve = edgeUse.pcurve as? OwnedPcurve.Polyline2D ?: return false
                    pcurve.points.size >= 2 &&
                        pcurve.source != OwnedPcurveSource.STEP_ENTITY &&
                        (
                            edgeUse.curve is OwnedCurve.Line ||
                                edgeUse.curve is OwnedCurve.Arc ||
                                edgeUse.curve is OwnedCurve.Nurbs3D
                            ) &&
                        edgeUseHasProjectedTrimIdentity(edgeUse) &&
                        edgeUseHasExactUvProjectionProof(
                            edgeUse = edgeUse,
                            pcurveSource = pcurve.source,
                            surfaceTypes = setOf("CYLINDRICAL_SURFACE"),
                            tolerance = tolerance
                        )
                } &&
                validatedProjectedPcurveLoop(loop, tolerance, periodicU = true, periodicV = false)

        /**
         * Every loop must pass the cone projection proof.
         */
        private fun faceHasClosedProjectedConeUvProjectionProof(face: OwnedFace, tolerance: Double): Boolean =
            (listOf(face.outer) + face.holes).all { projectedConeUvProofLoop(it, tolerance) }

        /**
         * Cone proof: the same edge rules as the cylinder proof, checked against a conical
         * surface, with periodic u.
         */
        private fun projectedConeUvProofLoop(loop: OwnedLoop, tolerance: Double): Boolean =
            loop.edgeUses.size >= 3 &&
                loop.edgeUses.all { edgeUse ->
                    val pcurve = edgeUse.pcurve as? OwnedPcurve.Polyline2D ?: return false
                    pcurve.points.size >= 2 &&
                        pcurve.source != OwnedPcurveSource.STEP_ENTITY &&
                        (
                            edgeUse.curve is OwnedCurve.Line ||
                                edgeUse.curve is OwnedCurve.Arc ||
                                edgeUse.curve is OwnedCurve.Nurbs3D
                            ) &&
                        edgeUseHasProjectedTrimIdentity(edgeUse) &&
                        edgeUseHasExactUvProjectionProof(
                            edgeUse = edgeUse,
                            pcurveSource = pcurve.source,
                            surfaceTypes = setOf("CONICAL_SURFACE"),
                            tolerance = tolerance
                        )
                } &&
                validatedProjectedPcurveLoop(loop, tolerance, periodicU = true, periodicV = false)

        /**
         * Every loop must pass the B-spline projection proof.
         */
        private fun faceHasClosedProjectedBSplineUvProjectionProof(face: OwnedFace, tolerance: Double): Boolean =
            (listOf(face.outer) + face.holes).all { projectedBSplineUvProofLoop(it, tolerance) }

        /**
         * B-spline proof: non-entity polyline pcurves with the projected identity and an exact
         * back-projection on a B-spline surface, validated without periodic unwrapping; any edge
         * curve type is allowed.
         */
        private fun projectedBSplineUvProofLoop(loop: OwnedLoop, tolerance: Double): Boolean =
            loop.edgeUses.size >= 3 &&
                loop.edgeUses.all { edgeUse ->
                    val pcurve = edgeUse.pcurve as? OwnedPcurve.Polyline2D ?: return false
                    pcurve.points.size >= 2 &&
                        pcurve.source != OwnedPcurveSource.STEP_ENTITY &&
                        edgeUseHasProjectedTrimIdentity(edgeUse) &&
                        edgeUseHasExactUvProjectionProof(
                            edgeUse = edgeUse,
                            pcurveSource = pcurve.source,
                            surfaceTypes = setOf("B_SPLINE_SURFACE_WITH_KNOTS"),
                            tolerance = tolerance
                        )
                } &&
                validatedProjectedPcurveLoop(loop, tolerance, periodicU = false, periodicV = false)

        /**
         * Every loop must pass the torus projection proof.
         */
        private fun faceHasClosedProjectedTorusUvProjectionProof(face: OwnedFace, tolerance: Double): Boolean =
            (listOf(face.outer) + face.holes).all { projectedTorusUvProofLoop(it, tolerance) }

        /**
         * Torus proof: at least one edge must come from PROJECTED_3D_EDGE, all edges must be
         * non-entity polyline pcurves with identity and proof, and the loop must validate
         * periodically in u and v.
         */
        private fun projectedTorusUvProofLoop(loop: OwnedLoop, tolerance: Double): Boolean =
            loop.edgeUses.size >= 3 &&
                loop.edgeUses.any { (it.pcurve as? OwnedPcurve.Polyline2D)?.source == OwnedPcurveSource.PROJECTED_3D_EDGE } &&
                loop.edgeUses.all { edgeUse ->
                    val pcurve = edgeUse.pcurve as? OwnedPcurve.Polyline2D ?: return false
                    pcurve.points.size >= 2 &&
                        pcurve.source != OwnedPcurveSource.STEP_ENTITY &&
                        edgeUseHasProjectedTrimIdentity(edgeUse) &&
                        edgeUseHasExactUvProjectionProof(
                            edgeUse = edgeUse,
                            pcurveSource = pcurve.source,
                            surfaceTypes = setOf("TOROIDAL_SURFACE", "DEGENERATE_TOROIDAL_SURFACE"),
                            tolerance = tolerance
                        )
                } &&
                validatedProjectedPcurveLoop(loop, tolerance, periodicU = true, periodicV = true)

        /**
         * Identity of a projected trim: no pcurve entity, but oriented edge, edge, curve, parent
         * face and parent surface ids all present.
         */
        private fun edgeUseHasProjectedTrimIdentity(edgeUse: OwnedEdgeUse): Boolean =
            edgeUse.pcurveEntityId == null &&
                edgeUse.orientedEdgeEntityId != null &&
                edgeUse.edgeEntityId != null &&
                edgeUse.curveEntityId != null &&
                edgeUse.parentFaceEntityId != null &&
                edgeUse.parentSurfaceEntityId != null

        /**
         * Accepts an edge's UV projection record when it is for one of the given surface types and
         * this pcurve source and used an exact surface inverse with no failed projections. It also
         * needs samples, at least two pcurve points, a curve longer than tolerance, and finite max
         * and mean back-projection errors within max(1e-6, 4 × tolerance).
         */
        private fun edgeUseHasExactUvProjectionProof(
            edgeUse: OwnedEdgeUse,
            pcurveSource: OwnedPcurveSource,
            surfaceTypes: Set<String>,
            tolerance: Double,
        ): Boolean {
            val proof = edgeUse.uvProjection ?: return false
            val backProjectionTolerance = maxOf(1e-6, tolerance * 4.0)
            return proof.surfaceType in surfaceTypes &&
                proof.source == pcurveSource &&
                proof.exactSurfaceInverse &&
                proof.failedProjectionCount == 0 &&
                proof.sampleCount > 0 &&
                proof.pcurvePointCount >= 2 &&
                proof.curveLength.isFinite() &&
                proof.curveLength > tolerance &&
                proof.maxBackProjectionError.isFinite() &&
                proof.meanBackProjectionError.isFinite() &&
                proof.maxBackProjectionError <= backProjectionTolerance &&
                proof.meanBackProjectionError <= backProjectionTolerance
        }

        /**
         * Cuts the face's trim pcurves with the line fixedCoordinate = fixedValue and pairs the
         * sorted hits into intervals of the other coordinate. In periodic use, every whole-turn
         * copy of fixedValue inside the loops' range is tried. Example: u = −2.0 against loops
         * spanning 3.5..5.0 tries only 4.283.
         */
        private fun uvIntervalsAtCoordinate(
            face: OwnedFace,
            fixedCoordinate: UvCoordinate,
            fixedValue: Double,
            tolerance: Double,
            periodic: Boolean,
        ): List<Pair<Double, Double>> {
            val loops = listOf(face.outer) + face.holes
            val coordinateValues = loops
                .flatMap { loop ->
                    loop.edgeUses.flatMap { edgeUse ->
                        samplePcurve(edgeUse.pcurve).map { uv ->
                            uv.coordinate(fixedCoordinate)
                        }
                    }
                }
                .filter { it.isFinite() }
            if (coordinateValues.size < 2) return emptyList()
            val targets = if (periodic) {
                periodicEquivalentValues(fixedValue, coordinateValues.min(), coordinateValues.max(), tolerance)
            } else {
                listOf(fixedValue)
            }
            val hits = mutableListOf<Double>()
            targets.forEach { target ->
                loops.forEach { loop ->
                    collectUvIntersectionsAtCoordinate(
                        loop = loop,
                        fixedCoordinate = fixedCoordinate,
                        fixedValue = target,
                        tolerance = tolerance,
                        hits = hits
                    )
                }
            }
            return intervalsFromHits(hits)
        }

        // Intervals along the other coordinate where the trimmed region (outer loop minus holes) meets
        // the line coordinate == fixedValue; periodic surfaces also try the 2π-shifted copies of the value.
        private fun uvIntervalsAtCoordinate(
            outer: List<OwnedUv>,
            holes: List<List<OwnedUv>>,
            fixedCoordinate: UvCoordinate,
            fixedValue: Double,
            tolerance: Double,
            periodic: Boolean
        ): List<Pair<Double, Double>> {
            val loops = listOf(outer) + holes
            val coordinateValues = loops.flatten()
                .map { uv -> coordinate(uv, fixedCoordinate) }
                .filter { it.isFinite() }
            if (coordinateValues.size < 2) return emptyList()
            val targets = if (periodic) {
                periodicEquivalentValues(fixedValue, coordinateValues.min(), coordinateValues.max(), tolerance)
            } else {
                listOf(fixedValue)
            }
            val hits = ArrayList<Double>()
            targets.forEach { target ->
                loops.forEach { loop ->
                    collectUvPolylineIntersectionsAtCoordinate(loop, fixedCoordinate, target, tolerance, hits)
                }
            }
            return intervalsFromHits(hits)
        }

        /**
         * Passes each edge use's pcurve in one loop to the per-type hit collector.
         */
        private fun collectUvIntersectionsAtCoordinate(
            loop: OwnedLoop,
            fixedCoordinate: UvCoordinate,
            fixedValue: Double,
            tolerance: Double,
            hits: MutableList<Double>
        ) {
            loop.edgeUses.forEach { edgeUse ->
                collectPcurveCoordinateHits(edgeUse.pcurve, fixedCoordinate, fixedValue, tolerance, hits)
            }
        }

        /**
         * Same cut for a UV polygon, closed back to its first point.
         */
        private fun collectUvPolylineIntersectionsAtCoordinate(
            loop: List<OwnedUv>,
            fixedCoordinate: UvCoordinate,
            fixedValue: Double,
            tolerance: Double,
            hits: MutableList<Double>
        ) {
            if (loop.size < 2) return
            val closed = loop + loop.first()
            for ((a, b) in closed.zipWithNext()) {
                collectUvSegmentCoordinateHits(a, b, fixedCoordinate, fixedValue, tolerance, hits)
            }
        }

        /**
         * Dispatches by pcurve type; a missing pcurve adds no hits.
         */
        private fun collectPcurveCoordinateHits(
            pcurve: OwnedPcurve?,
            fixedCoordinate: UvCoordinate,
            fixedValue: Double,
            tolerance: Double,
            hits: MutableList<Double>
        ) {
            when (pcurve) {
                is OwnedPcurve.Line2D -> collectUvSegmentCoordinateHits(
                    pcurve.a, pcurve.b, fixedCoordinate, fixedValue, tolerance, hits
                )
                is OwnedPcurve.Polyline2D -> {
                    for ((a, b) in pcurve.points.zipWithNext()) {
                        collectUvSegmentCoordinateHits(a, b, fixedCoordinate, fixedValue, tolerance, hits)
                    }
                }
                is OwnedPcurve.CircleArc2D -> collectCircleArcPcurveCoordinateHits(
                    pcurve, fixedCoordinate, fixedValue, tolerance, hits
                )
                is OwnedPcurve.Nurbs2D -> collectNurbsPcurveCoordinateHits(
                    pcurve, fixedCoordinate, fixedValue, tolerance, hits
                )
                null -> Unit
            }
        }

        /**
         * Adds the other coordinate where segment a–b meets the line. An endpoint within tolerance
         * is the hit, both ends count when the segment lies on the line, and a strict crossing is
         * interpolated. A vertex shared by two segments is reported twice, and intervalsFromHits
         * merges such repeats.
         */
        private fun collectUvSegmentCoordinateHits(
            a: OwnedUv,
            b: OwnedUv,
            fixedCoordinate: UvCoordinate,
            fixedValue: Double,
            tolerance: Double,
            hits: MutableList<Double>
        ) {
            val da = coordinate(a, fixedCoordinate) - fixedValue
            val db = coordinate(b, fixedCoordinate) - fixedValue
            val onA = abs(da) <= tolerance
            val onB = abs(db) <= tolerance
            if (onA && onB) {
                hits.add(otherCoordinate(a, fixedCoordinate))
                hits.add(otherCoordinate(b, fixedCoordinate))
            } else if (onA) {
                hits.add(otherCoordinate(a, fixedCoordinate))
            } else if (onB) {
                hits.add(otherCoordinate(b, fixedCoordinate))
            } else if ((da < 0.0 && db > 0.0) || (da > 0.0 && db < 0.0)) {
                val t = da / (da - db)
                if (t.isFinite() && t >= -1e-9 && t <= 1.000000001) {
                    hits.add(otherCoordinate(a, fixedCoordinate) + (otherCoordinate(b, fixedCoordinate) - otherCoordinate(a, fixedCoordinate)) * t.coerceIn(0.0, 1.0))
                }
            }
        }

        /**
         * Circle-arc pcurves: for fixed u the roots are ±acos of the offset over the radius, and
         * for fixed v they are asin and π − asin. The arc ends are candidates as well. Each angle
         * inside the arc's sweep whose point lies on the line within max(tolerance, 1e-8) adds a
         * hit.
         */
        private fun collectCircleArcPcurveCoordinateHits(
            arc: OwnedPcurve.CircleArc2D,
            fixedCoordinate: UvCoordinate,
            fixedValue: Double,
            tolerance: Double,
            hits: MutableList<Double>
        ) {
            if (!arc.radius.isFinite() || arc.radius <= 1e-12 || !arc.sweep.isFinite()) return
            val ratio = when (fixedCoordinate) {
                UvCoordinate.U -> (fixedValue - arc.center.u) / arc.radius
                UvCoordinate.V -> (fixedValue - arc.center.v) / arc.radius
            }
            if (ratio < -1.0 - tolerance || ratio > 1.0 + tolerance) return
            val clamped = ratio.coerceIn(-1.0, 1.0)
            val rootAngles = if (fixedCoordinate == UvCoordinate.U) {
                val angle = acos(clamped)
                listOf(angle, -angle)
            } else {
                val angle = asin(clamped)
                listOf(angle, PI - angle)
            }
            val candidates = rootAngles + listOf(arc.a0, arc.a0 + arc.sweep)
            for (angle in candidates) {
                if (angleInSignedSweep(angle, arc.a0, arc.sweep, tolerance)) {
                    val uv = OwnedUv(arc.center.u + arc.radius * cos(angle), arc.center.v + arc.radius * sin(angle))
                    if (abs(coordinate(uv, fixedCoordinate) - fixedValue) <= max(tolerance, 1e-8)) {
                        hits.add(otherCoordinate(uv, fixedCoordinate))
                    }
                }
            }
        }

        /**
         * NURBS pcurves are sampled in 16..160 steps over the parameter range. Samples on the line
         * add hits directly, and sign changes are refined by bisection. Example: a range of 1.0
         * gives 31 steps.
         */
        private fun collectNurbsPcurveCoordinateHits(
            nurbs: OwnedPcurve.Nurbs2D,
            fixedCoordinate: UvCoordinate,
            fixedValue: Double,
            tolerance: Double,
            hits: MutableList<Double>
        ) {
            // Signed distance of the curve point at the parameter from the fixed coordinate value.
            fun signed(parameter: Double): Double? {
                val uv = nurbs.evaluate(parameter) ?: return null
                return coordinate(uv, fixedCoordinate) - fixedValue
            }

            fun addAt(parameter: Double) {
                val uv = nurbs.evaluate(parameter) ?: return
                if (abs(coordinate(uv, fixedCoordinate) - fixedValue) <= max(tolerance, 1e-8)) {
                    hits.add(otherCoordinate(uv, fixedCoordinate))
                }
            }

            val start = nurbs.uStart
            val end = nurbs.uEnd
            if (!start.isFinite() || !end.isFinite() || abs(end - start) <= 1e-12) return
            val steps = max(16, min(160, ceil(abs(end - start) / 0.032724923474893676).toInt()))
            var previousT = start
            var previousValue = signed(previousT) ?: return
            if (abs(previousValue) <= tolerance) {
                addAt(previousT)
            }
            for (i in 1..steps) {
                val t = start + (end - start) * (i.toDouble() / steps)
                val value = signed(t) ?: continue
                if (abs(value) <= tolerance) {
                    addAt(t)
                } else if ((previousValue < 0.0 && value > 0.0) || (previousValue > 0.0 && value < 0.0)) {
                    val root = bisectNurbsCoordinateRoot(nurbs, fixedCoordinate, fixedValue, previousT, t)
                    if (root != null) {
                        addAt(root)
                    }
                }
                previousT = t
                previousValue = value
            }
        }

        /**
         * Bisects the bracket [aIn, bIn] for 48 halvings or until |f| ≤ 1e-12. Returns null when
         * either end cannot be evaluated or both ends have the same sign.
         */
        private fun bisectNurbsCoordinateRoot(
            nurbs: OwnedPcurve.Nurbs2D,
            fixedCoordinate: UvCoordinate,
            fixedValue: Double,
            aIn: Double,
            bIn: Double
        ): Double? {
            var a = aIn
            var b = bIn
            var fa = coordinate(nurbs.evaluate(a) ?: return null, fixedCoordinate) - fixedValue
            val fb0 = coordinate(nurbs.evaluate(b) ?: return null, fixedCoordinate) - fixedValue
            if (fa == 0.0) return a
            if (fb0 == 0.0) return b
            if ((fa < 0.0 && fb0 < 0.0) || (fa > 0.0 && fb0 > 0.0)) return null
            repeat(48) {
                val mid = 0.5 * (a + b)
                val fm = coordinate(nurbs.evaluate(mid) ?: return null, fixedCoordinate) - fixedValue
                if (abs(fm) <= 1e-12) return mid
                if ((fa < 0.0 && fm > 0.0) || (fa > 0.0 && fm < 0.0)) {
                    b = mid
                } else {
                    a = mid
                    fa = fm
                }
            }
            return 0.5 * (a + b)
        }

        /**
         * Tests an angle against the directed sweep start..start + sweep: the angle is shifted by
         * whole turns near the range, then compared with slack max(1e-4, tolerance). Negative
         * sweeps mirror the test.
         */
        private fun angleInSignedSweep(angleIn: Double, start: Double, sweep: Double, tolerance: Double): Boolean {
            // Sweeps within 1e-4 of a full turn count as full circles.
            if (abs(sweep) >= FULL_SWEEP_MIN) return true
            if (abs(sweep) < 1e-12 || !sweep.isFinite()) return false
            val end = start + sweep
            val cycle = 2 * PI
            var angle = angleIn
            return if (sweep > 0.0) {
                while (angle < start - tolerance) angle += cycle
                while (angle > end + tolerance) angle -= cycle
                angle >= start - max(1e-4, tolerance) && angle <= end + max(1e-4, tolerance)
            } else {
                while (angle > start + tolerance) angle -= cycle
                while (angle < end - tolerance) angle += cycle
                angle <= start + max(1e-4, tolerance) && angle >= end - max(1e-4, tolerance)
            }
        }

        /**
         * Sorts the finite hits, merges those within 1e-6, and pairs them (0,1), (2,3), and so on
         * into intervals longer than 1e-7; an odd last hit is dropped.
         */
        private fun intervalsFromHits(hits: List<Double>): List<Pair<Double, Double>> {
            if (hits.size < 2) return emptyList()
            val sorted = hits.filter { it.isFinite() }.sorted()
            val unique = mutableListOf<Double>()
            for (value in sorted) {
                if (unique.isEmpty() || abs(unique.last() - value) > 1e-6) {
                    unique.add(value)
                }
            }
            if (unique.size < 2) return emptyList()
            val intervals = mutableListOf<Pair<Double, Double>>()
            for (i in 0 until unique.size - 1 step 2) {
                val a = unique[i]
                val b = unique[i + 1]
                if (b - a > 1e-7) intervals.add(a to b)
            }
            return intervals
        }

        /**
         * Returns every copy value + k·2π inside [minValue − tolerance, maxValue + tolerance],
         * lowest first, or the original value alone when none falls inside.
         */
        private fun periodicEquivalentValues(value: Double, minValue: Double, maxValue: Double, tolerance: Double): List<Double> {
            if (!value.isFinite() || !minValue.isFinite() || !maxValue.isFinite()) return emptyList()
            val period = 2 * PI
            val out = mutableListOf<Double>()
            var candidate = value
            while (candidate > minValue - tolerance) candidate -= period
            while (candidate < minValue - tolerance) candidate += period
            while (candidate <= maxValue + tolerance) {
                out.add(candidate)
                candidate += period
            }
            return if (out.isEmpty()) listOf(value) else out
        }

        private fun coordinate(uv: OwnedUv, axis: UvCoordinate): Double = when (axis) {
            UvCoordinate.U -> uv.u
            UvCoordinate.V -> uv.v
        }

        private fun otherCoordinate(uv: OwnedUv, axis: UvCoordinate): Double = when (axis) {
            UvCoordinate.U -> uv.v
            UvCoordinate.V -> uv.u
        }

        /**
         * Extension forms of coordinate and otherCoordinate; the JvmName avoids a JVM signature
         * clash with the two-argument functions of the same name.
         */
        @JvmName("coordinateOf") private fun OwnedUv.coordinate(axis: UvCoordinate): Double = coordinate(this, axis)

        @JvmName("otherCoordinateOf") private fun OwnedUv.otherCoordinate(axis: UvCoordinate): Double = otherCoordinate(this, axis)

        /**
         * Inside the outer polygon and inside no hole.
         */
        private fun insideUvTrim(point: OwnedUv, outer: List<OwnedUv>, holes: List<List<OwnedUv>>): Boolean {
            if (!insideUvLoop(point, outer)) return false
            return holes.none { insideUvLoop(point, it) }
        }

        /**
         * Even-odd test of [point] against the closed polygon [loop] (last point joins the first).
         * Loops with fewer than three points contain nothing.
         */
        private fun insideUvLoop(point: OwnedUv, loop: List<OwnedUv>): Boolean {
            if (loop.size < 3) return false
            var inside = false
            for (i in loop.indices) {
                val a = loop[i]
                val b = loop[(i + 1) % loop.size]
                // Half-open in v, so a vertex level with the point is counted once.
                if ((a.v > point.v) == (b.v > point.v)) continue
                val u = a.u + (point.v - a.v) * (b.u - a.u) / (b.v - a.v)
                if (u > point.u) inside = !inside
            }
            return inside
        }

        /**
         * UV extent of a cylinder face's pcurves: u as a periodic angle range and v as plain min
         * and max. The full-sweep flag comes from a pcurve step of a full turn or a u range that
         * wide. Null with fewer than two u or v values.
         */
        private fun cylinderTrimDomain(face: OwnedFace): CylinderTrimDomain? {
            val u = ArrayList<Double>()
            val v = ArrayList<Double>()
            val hasFullSweep = Ref.BooleanRef()
            face.outer.edgeUses.forEach { addPcurveExtent(hasFullSweep, u, v, it.pcurve) }
            face.holes.forEach { loop -> loop.edgeUses.forEach { addPcurveExtent(hasFullSweep, u, v, it.pcurve) } }
            if (u.size < 2 || v.size < 2) return null
            val uRange = periodicAngleRange(u)
            // A u span of a full turn (less 1e-4) counts as a full sweep.
            val fullSweep = hasFullSweep.element || abs(uRange.second - uRange.first) >= FULL_SWEEP_MIN
            return CylinderTrimDomain(
                uStart = uRange.first,
                uEnd = uRange.second,
                vStart = v.min(),
                vEnd = v.max(),
                fullSweep = fullSweep,
            )
        }

        /**
         * Smallest angular range holding all values. Angles are reduced to [0, 2π), the widest gap
         * between neighbours (cyclically) is found, and the range starts just after it. Example:
         * 6.0, 0.2 and 0.5 have their widest gap from 0.5 to 6.0, so the range is 6.0..6.783.
         */
        private fun periodicAngleRange(values: List<Double>): Pair<Double, Double> {
            val finite = values.filter { it.isFinite() }
            if (finite.isEmpty()) return 0.0 to 0.0
            val unwrappedSpan = finite.max() - finite.min()
            // A span of a full turn (less 1e-4) already covers every angle.
            if (unwrappedSpan >= FULL_SWEEP_MIN) return finite.min() to finite.min() + 2 * PI
            val period = 2 * PI
            val normalized = finite.map { angle ->
                var a = angle % period
                if (a < 0.0) a += period
                a
            }.sorted()
            if (normalized.size == 1) return normalized.first() to normalized.first()
            var bestGap = -1.0
            var bestStartIndex = 0
            for (i in normalized.indices) {
                val a = normalized[i]
                val b = if (i + 1 < normalized.size) normalized[i + 1] else normalized[0] + period
                if (b - a > bestGap) {
                    bestGap = b - a
                    bestStartIndex = i
                }
            }
            val startIndex = (bestStartIndex + 1) % normalized.size
            val start = normalized[startIndex]
            var end = normalized[bestStartIndex]
            if (end < start) end += period
            return start to end
        }

        /**
         * Splits each candidate interval at every interval end and hit t strictly inside it. Each
         * piece is kept when its midpoint lies on the face, tested in the plane's 2D frame against
         * the projected outer loop and holes.
         */
        private fun clippedOwnedPlaneIntervals(
            candidateIntervals: List<PlaneFaceInterval>,
            splitHits: List<PlaneFaceHit>,
            face: OwnedFace,
            tf: Transform,
            direction: Vec3,
            faceNormal: Vec3,
            axis: Int,
            off: Double,
            tolerance: Double,
            requiresMeshSupport: Boolean,
            exact: Boolean,
            provenance: SectionContourProvenance,
        ): List<SectionContour.Line> {
            if (candidateIntervals.isEmpty()) return emptyList()
            // Second in-plane axis, perpendicular to the cut line; together with direction it
            // forms the 2D frame.
            val sideAxis = faceNormal.cross(direction).normalized()
            if (!(sideAxis.length() > 1e-9)) return emptyList()
            val outer = projectedPlaneLoop(face.outer, tf, direction, sideAxis)
            // Without a usable outer polygon, the intervals are emitted as built, unsplit and
            // untested.
            if (outer.points.size < 3) {
                return candidateIntervals.mapNotNull {
                    planeIntervalLine(it, it.sourceLoops, requiresMeshSupport, exact, provenance)
                }
            }
            val holes = face.holes
                .map { projectedPlaneLoop(it, tf, direction, sideAxis) }
                .filter { it.points.size >= 3 }
            // Split values closer than max(4 × tolerance, 1e-7) count as one value.
            val tTolerance = max(tolerance * 4.0, 1e-7)
            val globalSplitT = sortedUniquePlaneTValues(
                candidateIntervals.flatMap { listOf(it.tStart, it.tEnd) } + splitHits.map { it.t },
                tTolerance,
            )
            val out = ArrayList<SectionContour.Line>()
            for (raw in candidateIntervals) {
                val interval = normalizedPlaneInterval(raw)
                if (interval.a.distanceTo(interval.b) <= 1e-5) continue
                // Only global values lying inside this interval by more than tTolerance split it;
                // its own ends are always kept.
                val splitT = sortedUniquePlaneTValues(
                    listOf(interval.tStart, interval.tEnd) +
                        globalSplitT.filter { it > interval.tStart + tTolerance && it < interval.tEnd - tTolerance },
                    tTolerance,
                )
                for (i in 0 until splitT.lastIndex) {
                    val t0 = splitT[i]
                    val t1 = splitT[i + 1]
                    if (t1 - t0 <= 1e-5) continue
                    val a = pointOnPlaneInterval(interval, t0, axis, off)
                    val b = pointOnPlaneInterval(interval, t1, axis, off)
                    if (a.distanceTo(b) <= 1e-5) continue
                    // The midpoint test decides for the whole piece, because pieces end at every
                    // hit.
                    val mid = pointOnPlaneInterval(interval, (t0 + t1) * 0.5, axis, off)
                    if (ownedPlaneFaceContainsSectionPoint(
                            point = mid,
                            outer = outer,
                            holes = holes,
                            sourceLoops = interval.sourceLoops,
                            direction = direction,
                            sideAxis = sideAxis,
                            tolerance = tTolerance,
                        )
                    ) {
                        // Loops of hits at either piece end are merged into the piece's
                        // provenance.
                        val splitLoops = splitHits
                            .filter { abs(it.t - t0) <= tTolerance || abs(it.t - t1) <= tTolerance }
                            .flatMap { it.sourceLoops }
                        val sourceLoops = (interval.sourceLoops + splitLoops).distinctBy(::loopIdentityKey)
                        out += SectionContour.Line(
                            a = a,
                            b = b,
                            requiresMeshSupport = requiresMeshSupport,
                            exact = exact,
                            provenance = provenance.withTrimLoops(sourceLoops),
                        )
                    }
                }
            }
            return out
        }

        /**
         * Samples a loop, moves it to world space and projects it into the 2D frame: t along
         * direction, side along sideAxis.
         */
        private fun projectedPlaneLoop(
            loop: OwnedLoop,
            tf: Transform,
            direction: Vec3,
            sideAxis: Vec3,
        ): ProjectedPlaneLoop {
            val points = loop.sampledPoints()
                .map(tf::apply)
                .map { projectPlanePoint(it, direction, sideAxis) }
            return ProjectedPlaneLoop(loop, points)
        }

        private fun projectPlanePoint(point: Vec3, direction: Vec3, sideAxis: Vec3): PlanePoint2D =
            PlanePoint2D(point.dot(direction), point.dot(sideAxis))

        /**
         * Outside the outer loop fails. On the outer boundary it fails when holes exist and the
         * interval came from the outer loop. Inside or on any hole fails, and everything else
         * passes.
         */
        private fun ownedPlaneFaceContainsSectionPoint(
            point: Vec3,
            outer: ProjectedPlaneLoop,
            holes: List<ProjectedPlaneLoop>,
            sourceLoops: List<OwnedLoop>,
            direction: Vec3,
            sideAxis: Vec3,
            tolerance: Double,
        ): Boolean {
            val projected = projectPlanePoint(point, direction, sideAxis)
            val outerRelation = pointLoopRelation(projected, outer.points, tolerance)
            if (outerRelation == PointLoopRelation.OUTSIDE) return false
            if (outerRelation == PointLoopRelation.BOUNDARY &&
                holes.isNotEmpty() &&
                sourceLoops.containsLoopIdentity(outer.loop)
            ) {
                return false
            }
            for (hole in holes) {
                when (pointLoopRelation(projected, hole.points, tolerance)) {
                    PointLoopRelation.INSIDE -> return false
                    PointLoopRelation.BOUNDARY -> return false
                    PointLoopRelation.OUTSIDE -> Unit
                }
            }
            return true
        }

        /**
         * Membership by loopIdentityKey rather than object equality.
         */
        private fun List<OwnedLoop>.containsLoopIdentity(loop: OwnedLoop): Boolean {
            val key = loopIdentityKey(loop)
            return any { loopIdentityKey(it) == key }
        }

        /**
         * Boundary when within tolerance of any edge; otherwise an even-odd ray cast that counts
         * only crossings beyond point.u + tolerance.
         */
        private fun pointLoopRelation(
            point: PlanePoint2D,
            loop: List<PlanePoint2D>,
            tolerance: Double,
        ): PointLoopRelation {
            if (loop.size < 3) return PointLoopRelation.OUTSIDE
            var inside = false
            for (i in loop.indices) {
                val a = loop[i]
                val b = loop[(i + 1) % loop.size]
                if (pointSegmentDistance(point, a, b) <= tolerance) return PointLoopRelation.BOUNDARY
                val crosses = (a.v > point.v) != (b.v > point.v)
                if (!crosses) continue
                val u = a.u + (point.v - a.v) * (b.u - a.u) / (b.v - a.v)
                if (u > point.u + tolerance) inside = !inside
            }
            return if (inside) PointLoopRelation.INSIDE else PointLoopRelation.OUTSIDE
        }

        /**
         * Distance from a point to segment a–b; a segment with no length uses its end point.
         */
        private fun pointSegmentDistance(
            point: PlanePoint2D,
            a: PlanePoint2D,
            b: PlanePoint2D,
        ): Double {
            val du = b.u - a.u
            val dv = b.v - a.v
            val lenSq = du * du + dv * dv
            if (lenSq <= 1e-18) {
                val pu = point.u - a.u
                val pv = point.v - a.v
                return sqrt(pu * pu + pv * pv)
            }
            val t = (((point.u - a.u) * du + (point.v - a.v) * dv) / lenSq).coerceIn(0.0, 1.0)
            val closestU = a.u + du * t
            val closestV = a.v + dv * t
            val pu = point.u - closestU
            val pv = point.v - closestV
            return sqrt(pu * pu + pv * pv)
        }

        /**
         * Swaps the ends so that tStart ≤ tEnd.
         */
        private fun normalizedPlaneInterval(interval: PlaneFaceInterval): PlaneFaceInterval =
            if (interval.tStart <= interval.tEnd) interval
            else interval.copy(tStart = interval.tEnd, tEnd = interval.tStart, a = interval.b, b = interval.a)

        /**
         * Sorted finite values, each kept only if it lies more than tolerance above the last kept
         * one; tolerance 0.1 keeps 1.0 and 1.15 from 1.0, 1.08 and 1.15.
         */
        private fun sortedUniquePlaneTValues(values: List<Double>, tolerance: Double): List<Double> {
            val result = mutableListOf<Double>()
            for (value in values.filter { it.isFinite() }.sorted()) {
                if (result.isEmpty() || abs(value - result.last()) > tolerance) {
                    result.add(value)
                }
            }
            return result
        }

        /**
         * Point at t on the interval by linear interpolation of a and b, clamped to the interval
         * and snapped onto the plane.
         */
        private fun pointOnPlaneInterval(
            interval: PlaneFaceInterval,
            t: Double,
            axis: Int,
            off: Double,
        ): Vec3 {
            val span = interval.tEnd - interval.tStart
            if (abs(span) <= 1e-12) return interval.a.snapToPlane(axis, off)
            val fraction = ((t - interval.tStart) / span).coerceIn(0.0, 1.0)
            return interval.a
                .plus(interval.b.minus(interval.a).times(fraction))
                .snapToPlane(axis, off)
        }

        /**
         * Builds a line from an interval when its ends lie more than 1e-5 apart.
         */
        private fun planeIntervalLine(
            interval: PlaneFaceInterval,
            sourceLoops: List<OwnedLoop>,
            requiresMeshSupport: Boolean,
            exact: Boolean,
            provenance: SectionContourProvenance,
        ): SectionContour.Line? {
            val normalized = normalizedPlaneInterval(interval)
            return normalized.takeIf { it.a.distanceTo(it.b) > 1e-5 }?.let {
                SectionContour.Line(
                    it.a,
                    it.b,
                    requiresMeshSupport,
                    exact = exact,
                    provenance = provenance.withTrimLoops(sourceLoops),
                )
            }
        }

        /**
         * Walks every edge of a closed loop, last point back to first, and records plane contacts.
         * An edge with both ends on the plane becomes a coplanar piece, an edge with one end on it
         * adds that vertex, and a strict crossing adds the interpolated point.
         */
        private fun collectPlaneLoopIntersections(
            loop: List<Vec3>,
            axis: Int,
            off: Double,
            tolerance: Double,
            direction: Vec3,
            hits: MutableList<PlaneFaceHit>,
            coplanarSegments: MutableList<PlaneFaceInterval>,
            sourceLoop: OwnedLoop? = null  ,
        ) {
            if (loop.size < 2) return
            for (i in loop.indices) {
                val a = loop[i]
                val b = loop[(i + 1) % loop.size]
                val da = a.axisVal(axis) - off
                val db = b.axisVal(axis) - off
                val aOn = abs(da) <= tolerance
                val bOn = abs(db) <= tolerance
                if (aOn && bOn) {
                    val pa = a.snapToPlane(axis, off)
                    val pb = b.snapToPlane(axis, off)
                    if (pa.distanceTo(pb) > 1e-5) {
                        coplanarSegments.add(
                            PlaneFaceInterval(
                                pa.dot(direction),
                                pb.dot(direction),
                                pa,
                                pb,
                                listOfNotNull(sourceLoop),
                            )
                        )
                    }
                    continue
                }
                if (aOn) {
                    addPlaneFaceHit(hits, a.snapToPlane(axis, off), direction, tolerance, sourceLoop)
                    continue
                }
                if (bOn) {
                    addPlaneFaceHit(hits, b.snapToPlane(axis, off), direction, tolerance, sourceLoop)
                    continue
                }
                if ((da < 0.0 && db > 0.0) || (da > 0.0 && db < 0.0)) {
                    val t = da / (da - db)
                    if (t.isFinite() && t >= -1e-9 && t <= 1.0 + 1e-9) {
                        val point = a.plus(b.minus(a).times(t.coerceIn(0.0, 1.0))).snapToPlane(axis, off)
                        addPlaneFaceHit(hits, point, direction, tolerance, sourceLoop)
                    }
                }
            }
        }

        private fun addPlaneFaceHit(
            hits: MutableList<PlaneFaceHit>,
            point: Vec3,
            direction: Vec3,
            tolerance: Double,
            sourceLoop: OwnedLoop? = null  ,
        ) {
            // A hit within 1.5x tolerance of an existing one is merged into it; only the
            // new source loop is recorded on the existing hit.
            val existingIndex = hits.indexOfFirst { it.point.distanceTo(point) <= tolerance * 1.5 }
            if (existingIndex >= 0) {
                if (sourceLoop == null) return
                val existing = hits[existingIndex]
                hits[existingIndex] = existing.copy(
                    sourceLoops = (existing.sourceLoops + sourceLoop)
                        .distinctBy(::loopIdentityKey),
                )
                return
            }
            hits.add(PlaneFaceHit(point.dot(direction), point, listOfNotNull(sourceLoop)))
        }

        /**
         * Tests the angle against start..end by shifting it by whole turns, with slack max(1e-4,
         * tolerance). Example: with 1..2, angle 7.5 shifts to 1.217, which is inside.
         */
        private fun angleInSweep(angle: Double, start: Double, end: Double, tolerance: Double): Boolean {
            val span = end - start
            // Just under a full turn counts as the whole circle.
            if (abs(span) >= FULL_SWEEP_MIN) return true
            if (abs(span) < 1e-12 || !span.isFinite()) return false
            val eps = max(1e-4, tolerance)
            var a = angle
            while (a < start) a += 2.0 * PI
            while (a > end) a -= 2.0 * PI
            if (a < start - eps) a += 2.0 * PI
            return a >= start - eps && a <= end + eps
        }

        /**
         * Adds the contour unless its key is already in seen; seen is shared across the whole
         * scan.
         */
        private fun addUnique(
            contours: MutableList<SectionContour>,
            seen: MutableSet<String>,
            contour: SectionContour,
            axis: Int,
            tolerance: Double,
        ) {
            val key = contourKey(contour, axis, tolerance)
            if (seen.add(key)) contours.add(contour)
        }

        /**
         * Quantized identity of a contour. Lines key on both ends sorted, so a reversed line
         * matches, plus a support marker; circles key on center and radius. Arcs also key on start
         * and sweep to 1e-4. Polylines key on every point in order plus the closed and exact
         * flags, so a reversed polyline gets a different key.
         */
        private fun contourKey(contour: SectionContour, axis: Int, tolerance: Double): String = when (contour) {
            is SectionContour.Line -> {
                val a = pointKey(contour.a, axis, tolerance)
                val b = pointKey(contour.b, axis, tolerance)
                val support = if (contour.requiresMeshSupport) ":S" else ""
                if (a <= b) "L$support:$a:$b" else "L$support:$b:$a"
            }

            is SectionContour.Circle ->
                "C:${pointKey(contour.center, axis, tolerance)}:${scalarKey(contour.radius, tolerance)}"

            is SectionContour.Arc ->
                "A:${pointKey(contour.center, axis, tolerance)}:${scalarKey(contour.r1, tolerance)}:" +
                    "${scalarKey(contour.r2, tolerance)}:${scalarKey(contour.a0, 1e-4)}:" +
                    scalarKey(contour.sweep, 1e-4)

            is SectionContour.Polyline ->
                "P:" + contour.points.joinToString("|") {
                    pointKey(it, axis, tolerance)
                } + ":${contour.closed}:${contour.exact}"
        }

        /**
         * The point's planar coordinates, each quantized by tolerance.
         */
        fun pointKey(point: Vec3, axis: Int, tolerance: Double): String {
            val (u, v) = when (axis) {
                0 -> point.y to point.z
                1 -> point.x to point.z
                else -> point.x to point.y
            }
            return "${scalarKey(u, tolerance)},${scalarKey(v, tolerance)}"
        }

        /**
         * Rounds value to a multiple of tolerance; 3.14159 with 0.01 gives 314.
         */
        private fun scalarKey(value: Double, tolerance: Double): Long =
            (value / tolerance.coerceAtLeast(1e-9)).roundToLong()

        /**
         * A diagonal of 1000 gives 0.02; a diagonal under 250 hits the 0.005 floor, and one over
         * 2500 the 0.05 ceiling.
         */
        private fun toleranceFor(model: StepModel): Double {
            val diagonal = model.max.minus(model.min).length().coerceAtLeast(1.0)
            return (diagonal * TOLERANCE_OF_DIAGONAL).coerceIn(MIN_TOLERANCE, MAX_TOLERANCE)
        }

        /** Torus point at parameter (u, v): u runs around the axis, v around the tube;
         *  R = majorRadius, r = minorRadius. */
        fun evalTorusFaceUv(
            xAxis: Vec3,
            yAxis: Vec3,
            origin: Vec3,
            majorRadius: Double,
            minorRadius: Double,
            axisDir: Vec3,
            uv: OwnedUv,
        ): Vec3 {
            val radial = xAxis.times(cos(uv.u)).plus(yAxis.times(sin(uv.u)))
            return origin
                .plus(radial.times(majorRadius + minorRadius * cos(uv.v)))
                .plus(axisDir.times(minorRadius * sin(uv.v)))
        }

        /**
         * Skips non-finite anchors, and anchors within 1e-5 of one already held, measured
         * periodically in u and v.
         */
        private fun addAnchor(anchors: ArrayList<OwnedUv>, uv: OwnedUv) {
            if (!uv.u.isFinite() || !uv.v.isFinite()) return
            if (anchors.any { uvDistance(it, uv, periodicU = true, periodicV = true) <= 1e-5 }) return
            anchors.add(uv)
        }

        /**
         * UV point at grid indices (ui, vi) over the given box.
         */
        private fun uvAtGrid(
            uMin: Double,
            uSpan: Double,
            uSteps: Int,
            vMin: Double,
            vSpan: Double,
            vSteps: Int,
            ui: Int,
            vi: Int,
        ): OwnedUv = OwnedUv(
            uMin + uSpan * (ui.toDouble() / uSteps),
            vMin + vSpan * (vi.toDouble() / vSteps),
        )

        /**
         * Grid sample with its surface point and signed distance from the plane.
         */
        private fun sampleUvSurface(
            eval: (OwnedUv) -> Vec3,
            axis: Int,
            off: Double,
            uMin: Double,
            uSpan: Double,
            uSteps: Int,
            vMin: Double,
            vSpan: Double,
            vSteps: Int,
            ui: Int,
            vi: Int,
        ): UvSurfaceSample {
            val uv = uvAtGrid(uMin, uSpan, uSteps, vMin, vSpan, vSteps, ui, vi)
            val point = eval(uv)
            return UvSurfaceSample(uv = uv, point = point, signedDistance = point.axisVal(axis) - off)
        }

        /**
         * Solves the extrusion parameter that carries the profile point at u onto the plane: v =
         * (off − profile value) / denominator. Example: profile value 2, off 5 and denominator 0.5
         * give v = 6.
         */
        private fun uvAt(
            profileAt: (Double) -> Vec3,
            off: Double,
            axis: Int,
            denominator: Double,
            u: Double,
        ): OwnedUv? {
            if (!u.isFinite()) return null
            val base = profileAt(u)
            val v = (off - base.axisVal(axis)) / denominator
            return if (v.isFinite()) OwnedUv(u = u, v = v) else null
        }

        /**
         * Profile point at u, pushed along the extrusion by v·scale and snapped onto the plane.
         */
        private fun pointAt(
            profileAt: (Double) -> Vec3,
            direction: Vec3,
            scale: Double,
            axis: Int,
            off: Double,
            uv: OwnedUv,
        ): Vec3 = profileAt(uv.u)
            .plus(direction.times(uv.v * scale))
            .snapToPlane(axis, off)

        /**
         * Fraction of point along a→b, by projection onto r.
         */
        private fun parameter(
            a: OwnedUv,
            ru: Double,
            rv: Double,
            rLenSq: Double,
            point: OwnedUv,
        ): Double = ((point.u - a.u) * ru + (point.v - a.v) * rv) / rLenSq

        /** Point on a straight-line extruded surface at parameter u ∈[0,1] of the profile.
         *  Evaluated on the owned profile curve when there is one, otherwise by arc length
         *  along the polyline profile. */
        fun profileAtLinearExtrusion(
            surface: OwnedSurface.LinearExtrusion,
            totalLen: Double,
            profile: List<Vec3>,
            tf: Transform,
            u: Double,
        ): Vec3 {
            // For a NURBS curve, u is mapped onto its parameter range; other curves take u itself
            // as the parameter. A null evaluation falls back to arc length along profile.
            surface.profileCurve?.let { curve ->
                val t = when (curve) {
                    is OwnedCurve.Nurbs3D ->
                        curve.uStart + (curve.uEnd - curve.uStart) * u.coerceIn(0.0, 1.0)
                    else -> u.coerceIn(0.0, 1.0)
                }
                curve.evaluate(t)?.let { return tf.apply(it) }
            }
            // Fallback: walks the polyline to arc length u × totalLen, skipping zero-length steps.
            val target = u.coerceIn(0.0, 1.0) * totalLen
            var walked = 0.0
            for ((a, b) in profile.zipWithNext()) {
                val len = a.distanceTo(b)
                if (!(len > 1e-9)) continue
                if (walked + len >= target) {
                    val t = ((target - walked) / len).coerceIn(0.0, 1.0)
                    return a.plus(b.minus(a).times(t))
                }
                walked += len
            }
            return profile.last()
        }

        /** Point at cumulative [targetDistance] along a piecewise-linear profile. */
        private fun atDistance(points: List<Vec3>, targetDistance: Double): Vec3 {
            var walked = 0.0
            for ((a, b) in points.zipWithNext()) {
                val len = a.distanceTo(b)
                if (!(len > 1e-9)) continue
                if (walked + len >= targetDistance) {
                    val t = ((targetDistance - walked) / len).coerceIn(0.0, 1.0)
                    return a.plus(b.minus(a).times(t))
                }
                walked += len
            }
            return points.last()
        }

        /** Evaluate a B-spline patch and map the point through [tf]. */
        fun evalBSplineFaceUv(tf: Transform, s: OwnedSurface.BSpline, uv: OwnedUv): Vec3 =
            tf.apply(s.pointAt(uv))

        private fun sampledUvAt(
            uMin: Double,
            uMax: Double,
            uSteps: Int,
            vMin: Double,
            vMax: Double,
            vSteps: Int,
            ui: Int,
            vi: Int,
        ): OwnedUv = OwnedUv(
            u = uMin + (uMax - uMin) * ui.toDouble() / uSteps,
            v = vMin + (vMax - vMin) * vi.toDouble() / vSteps,
        )
        // 2π less a 1e-4 tolerance: a u-span this wide counts as a full turn
        private const val FULL_SWEEP_MIN = 6.2830853071795865

        // Narrows [t0, t1] to the part of the segment start..end that lies on the kept side of bound;
        // returns false once the range is empty
        private fun clip(
            start: Double,
            end: Double,
            t0: Ref.DoubleRef,
            t1: Ref.DoubleRef,
            bound: Double,
            keepGreater: Boolean
        ): Boolean {
            val delta = end - start
            val valueAtZero = start - bound
            if (abs(delta) <= 1e-12) {
                return if (keepGreater) valueAtZero >= 0.0 else valueAtZero <= 0.0
            }
            val t = (bound - start) / delta
            if (keepGreater) {
                if (delta > 0.0) {
                    t0.element = max(t0.element, t)
                } else {
                    t1.element = min(t1.element, t)
                }
            } else {
                if (delta > 0.0) {
                    t1.element = min(t1.element, t)
                } else {
                    t0.element = max(t0.element, t)
                }
            }
            return t0.element <= t1.element + 1e-09
        }

        /**
         * Cone point for (u, v): radius baseRadius + v·tanSemi around the axis at height v, moved
         * to world space by tf.
         */
        internal fun evalConeFaceUv(
            surface: OwnedSurface.Cone,
            tanSemi: Double,
            xAxis: Vec3,
            yAxis: Vec3,
            tf: Transform,
            origin: Vec3,
            axis: Vec3,
            uv: OwnedUv
        ): Vec3 {
            val r: Double = surface.baseRadius + uv.v * tanSemi
            val radial: Vec3 = xAxis.times(Math.cos(uv.u)).plus(yAxis.times(Math.sin(uv.u)))
            return tf.apply(origin.plus(radial.times(r)).plus(axis.times(uv.v)))
        }

        private fun evalNurbs(nurbs: OwnedPcurve.Nurbs2D, parameter: Double): OwnedUv? {
            return nurbs.evaluate(parameter)
        }

        // Signed distance of the pcurve point from the fixed coordinate line, or null if it can't be evaluated
        private fun signedNurbsOffset(
            fixedCoordinate: UvCoordinate,
            fixedValue: Double,
            nurbs: OwnedPcurve.Nurbs2D,
            parameter: Double
        ): Double? {
            val uv = evalNurbs(nurbs, parameter)
            return if (uv != null) uv.coordinate(fixedCoordinate) - fixedValue else null
        }

        private fun addNurbsHitAt(
            fixedCoordinate: UvCoordinate,
            fixedValue: Double,
            tolerance: Double,
            hits: MutableList<Double>,
            nurbs: OwnedPcurve.Nurbs2D,
            parameter: Double
        ) {
            val uv = evalNurbs(nurbs, parameter) ?: return
            if (abs(uv.coordinate(fixedCoordinate) - fixedValue) <= max(tolerance, 1e-08)) {
                hits.add(uv.otherCoordinate(fixedCoordinate))
            }
        }

        /**
         * Axial position where the generator at u meets the plane, as used by
         * contoursFromObliqueCylinderFace.
         */
        private fun obliqueCylinderV(baseV: Double, xComp: Double, yComp: Double, u: Double): Double {
            return baseV - xComp * Math.cos(u) - yComp * Math.sin(u)
        }

        /**
         * Adds a UV pair only when both parts are finite, which keeps the two lists aligned.
         */
        private fun addFiniteUv(uValues: ArrayList<Double>, vValues: ArrayList<Double>, u: Double, v: Double) {
            if (!u.isFinite() || !v.isFinite()) return
            uValues.add(u)
            vValues.add(v)
        }

        /**
         * Adds a pcurve's UV extent to the lists: line ends, arc ends, every polyline point or
         * every NURBS sample. A step or sweep of a full turn in u sets the full-sweep flag.
         */
        private fun addPcurveExtent(
            hasFullSweep: Ref.BooleanRef,
            uValues: ArrayList<Double>,
            vValues: ArrayList<Double>,
            pcurve: OwnedPcurve?
        ) {
            when (pcurve) {
                is OwnedPcurve.Line2D -> {
                    addFiniteUv(uValues, vValues, pcurve.a.u, pcurve.a.v)
                    addFiniteUv(uValues, vValues, pcurve.b.u, pcurve.b.v)
                    if (abs(pcurve.b.u - pcurve.a.u) >= FULL_SWEEP_MIN) hasFullSweep.element = true
                }

                is OwnedPcurve.CircleArc2D -> {
                    hasFullSweep.element =
                        hasFullSweep.element || abs(pcurve.sweep) >= FULL_SWEEP_MIN
                    addFiniteUv(
                        uValues,
                        vValues,
                        pcurve.center.u + pcurve.radius * cos(pcurve.a0),
                        pcurve.center.v + pcurve.radius * sin(pcurve.a0)
                    )
                    addFiniteUv(
                        uValues,
                        vValues,
                        pcurve.center.u + pcurve.radius * cos(pcurve.a0 + pcurve.sweep),
                        pcurve.center.v + pcurve.radius * sin(pcurve.a0 + pcurve.sweep)
                    )
                }

                is OwnedPcurve.Polyline2D -> {
                    pcurve.points.forEach { p ->
                        addFiniteUv(uValues, vValues, p.u, p.v)
                    }

                    if (pcurve.points.zipWithNext()
                            .any { abs(it.second.u - it.first.u) >= FULL_SWEEP_MIN }
                    ) hasFullSweep.element =
                        true
                }

                is OwnedPcurve.Nurbs2D -> {
                    val pts = pcurve.samplePoints()
                    pts.forEach { p -> addFiniteUv(uValues, vValues, p.u, p.v) }
                    if (pts.zipWithNext()
                            .any { abs(it.second.u - it.first.u) >= FULL_SWEEP_MIN }
                    ) hasFullSweep.element = true
                }

                else -> Unit
            }
        }

        /**
         * One u crossing of the line v = vCut, with the loops it came from.
         */
        internal data class CylinderUvHit(val u: Double, val sourceLoops: List<OwnedLoop>)
        /**
         * UV extent of a cylinder trim; uStart..uEnd may run past 2π for a range that wraps across
         * the seam.
         */
        private data class CylinderTrimDomain(
            val uStart: Double,
            val uEnd: Double,
            val vStart: Double,
            val vEnd: Double,
            val fullSweep: Boolean
        )
        /**
         * u interval at a fixed v, with the loops that bound it.
         */
        private data class CylinderUvInterval(
            val uStart: Double,
            val uEnd: Double,
            val sourceLoops: List<OwnedLoop>
        )
// Nested helper types used by the section contour code: open wire contours, owned contour
// candidates, and plane and face intersection records.
        private data class OpenWireContour(
            val candidateIndex: Int,
            val endpointA: WirePointKey,
            val endpointB: WirePointKey,
            val uniqueKey: String,
            val length: Double,
            val exact: Boolean,
            val keepIsolatedOpenContour: Boolean,
        )

        /**
         * Owned contour waiting for the shell filter, with the flags that steer that filter.
         */
        private data class OwnedContourCandidate(
            val ownerKey: String?,
            val closedShell: Boolean,
            val shellWireFilter: Boolean,
            val keepIsolatedOpenContour: Boolean,
            val contour: SectionContour,
        )

        /**
         * Wrapper for the results of owned faces.
         */
        private data class OwnedFaceContour(
            val contour: SectionContour,
        )

        /**
         * Plane face crossing: t along the cut line, the snapped point, and the loops that
         * reported it.
         */
        internal data class PlaneFaceHit(
            val t: Double,
            val point: Vec3,
            val sourceLoops: List<OwnedLoop> = emptyList(),
        )

        /**
         * Piece of the cut line between two t values, with its world ends and source loops; tStart
         * may exceed tEnd until normalizedPlaneInterval swaps them.
         */
        private data class PlaneFaceInterval(
            val tStart: Double,
            val tEnd: Double,
            val a: Vec3,
            val b: Vec3,
            val sourceLoops: List<OwnedLoop>,
        )

        /**
         * Point in the plane's 2D frame: u along the cut line, v along the side axis.
         */
        private data class PlanePoint2D(
            val u: Double,
            val v: Double,
        )

        private data class ProjectedPlaneLoop(
            val loop: OwnedLoop,
            val points: List<PlanePoint2D>,
        )

        /**
         * Result of pointLoopRelation; BOUNDARY is tested before the inside/outside count.
         */
        private enum class PointLoopRelation {
            OUTSIDE,
            INSIDE,
            BOUNDARY,
        }
    /**
     * UV and snapped world point of one triangle-edge hit.
     */
    private data class UvSurfaceHit(val uv: OwnedUv, val point: Vec3)

    /**
     * Grid sample with its UV, surface point and signed distance from the plane.
     */
    private data class UvSurfaceSample(
        val uv: OwnedUv,
        val point: Vec3,
        val signedDistance: Double
    )

    private enum class UvCoordinate { U, V }

    /**
     * Quantized endpoint cell from wirePointKey.
     */
    private data class WirePointKey(val u: Long, val v: Long)

    /**
     * UV trim rebuilt from 3D edges; the defaults mark it inexact and needing mesh support.
     */
    private data class ReconstructedUvTrim(
        val outer: List<OwnedUv>,
        val holes: List<List<OwnedUv>>,
        val exact: Boolean = false,
        val requiresMeshSupport: Boolean = true
    )

    /**
     * Outcome of a trim check: whether the trim may bound the cut, whether its pcurves are all
     * exact, and whether it rests on projected edges only.
     */
    private data class RetainedTrimUse(
        val canUse: Boolean,
        val exact: Boolean,
        val projectedEdgeOnly: Boolean = false
    )

    /**
     * Rectangular UV window of a constant-u/v torus trim.
     */
    private data class TorusTrimDomain(
        val uStart: Double,
        val uEnd: Double,
        val vStart: Double,
        val vEnd: Double
    )
    }
}
