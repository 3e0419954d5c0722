package com.bralevio.measure

import com.bralevio.step.OwnedFace
import com.bralevio.step.OwnedSurface
import com.bralevio.step.StepModel
import com.bralevio.step.Vec3

data class SectionContourProfile(
    val axis: Int,
    val offset: Double,
    val contours: List<SectionContour>,
    val topologySuppressedMeshFaceIds: Set<Long> = emptySet(),
) {
    val isEmpty: Boolean
        get() = contours.isEmpty()

    /**
     * An empty profile is never exact, even though all() holds on an empty list.
     */
    val isExact: Boolean
        get() = contours.isNotEmpty() &&
            contours.all { it.exact && it.source == SectionContourSource.OWNED_ANALYTIC }

    /**
     * Drops the coordinate along the section axis. For axis 0, the point (1, 2, 3) maps to (2, 3).
     * Any axis value other than 0 or 1 is treated as 2.
     */
    fun planar(p: Vec3): Pair<Double, Double> = when (axis) {
        0 -> Pair(p.y, p.z)
        1 -> Pair(p.x, p.z)
        else -> Pair(p.x, p.y)
    }

    /**
     * Returns [minU, minV, maxU, maxV] in the plane coordinates from planar(), or null when there
     * are no contours. If no contour yields a sample point, the array keeps its start values with
     * min above max.
     */
    fun bounds(): DoubleArray? {
        if (contours.isEmpty()) return null
        var minU = Double.MAX_VALUE
        var minV = Double.MAX_VALUE
        // The maxima start at -MAX_VALUE because Double.MIN_VALUE is the smallest positive double,
        // not the most negative one.
        var maxU = -Double.MAX_VALUE
        var maxV = -Double.MAX_VALUE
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

    companion object {
        private const val MIN_TOLERANCE = 0.005
        private const val MAX_TOLERANCE = 0.05
        private const val TOLERANCE_OF_DIAGONAL = 0.00002
        private const val PARALLEL_DOT_TOLERANCE = 0.0001
        private const val MIN_CONTOUR_LENGTH = 1.0e-5
        private const val SHORT_OPEN_COMPONENT_LENGTH_MM = 12.0
        private const val MIN_APPROX_LINEAR_EXTRUSION_SECTION_LENGTH_MM = 12.0
        private const val MAX_APPROX_LINEAR_EXTRUSION_SECTION_LENGTH_MM = 16.0
        private const val MIN_APPROX_LINEAR_EXTRUSION_SECTION_SEGMENTS = 8
        private const val MAX_APPROX_LINEAR_EXTRUSION_SECTION_SEGMENTS = 80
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
            val tol = toleranceFor(model)
            val contours = mutableListOf<SectionContour>()
            // Dedup keys shared by every addUnique call, so a contour found from two sources is
            // kept once.
            val seen = mutableSetOf<String>()
            val ownedCandidates = mutableListOf<OwnedContourCandidate>()
            var processedNodes = 0
            for ((nodeIndex, node) in model.nodes.withIndex()) {
                processedNodes++
                if (processedNodes and 127 == 0 && cancelled()) break
                if (!node.visible) continue
                val lo = node.effectiveWorldMin().axisVal(axis)
                val hi = node.effectiveWorldMax().axisVal(axis)
                // The plane counts as touching the node when it lies within tol outside the node's
                // extent along the axis.
                if (off < lo - tol || off > hi + tol) continue
                val mesh = model.meshes.getOrNull(node.meshIndex) ?: continue
                val tf = node.effectiveTransform()
                // This is true for any planar owned face, while the check further down also
                // requires a shell or solid owner.
                val hasOwnedPlaneTopology = mesh.ownedFaces.any { it.surface is OwnedSurface.Plane }

                // Snap edges are only used when no owned planar faces describe the boundary.
                if (!hasOwnedPlaneTopology) {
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

                // Centers without a depth are skipped. So are centers whose cylinder is already
                // described by an owned face, which keeps the same circle from being traced twice.
                val centers = mesh.centers.filter { center ->
                    center.depth != null && !centerHasOwnedCylinderCounterpart(center, mesh.ownedFaces, tol)
                }
                for (center in centers) {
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
                val hasOwnedShellPlaneFaces = mesh.ownedFaces.any { face ->
                    face.surface is OwnedSurface.Plane && face.owner.hasShellOrSolid
                }

                // Owned face contours are gathered as candidates and filtered per owner afterwards.
                // Planar owned faces are skipped when section plane faces cover them and no
                // shell-owned planar face exists.
                var ownedFaceRecords = 0
                for (face in mesh.ownedFaces) {
                    ownedFaceRecords++
                    if (ownedFaceRecords and 255 == 0 && cancelled()) break
                    if (
                        !hasOwnedShellPlaneFaces &&
                        mesh.sectionPlaneFaces.isNotEmpty() &&
                        face.surface is OwnedSurface.Plane
                    ) {
                        continue
                    }
                    val ownerKey = ownedContourOwnerKey(nodeIndex, face)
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
                        // Owned contours are not added directly. They wait until every node is
                        // scanned so the filter can judge each owner's contours together.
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
                // Checked once per node, after the owned faces. This ends the whole scan even when
                // cancellation was seen inside the face loop.
                if (cancelled()) break

                // When a shell-owned planar face exists, its contours stand in for the section
                // plane faces of this node. Both sources are never collected for the same node.
                if (hasOwnedShellPlaneFaces) continue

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
            // Suppressed mesh face ids are left at their empty default here.
            return SectionContourProfile(axis, off, contours)
        }

        private fun nodeProvenance(
            kind: String,
            nodeIndex: Int,
            meshIndex: Int,
        ): SectionContourProvenance = SectionContourProvenance(
            primitiveKind = kind,
            sceneNodeIndex = nodeIndex,
            meshSourceIndex = meshIndex,
        )

        private fun ownedFaceProvenance(
            kind: String,
            nodeIndex: Int,
            meshIndex: Int,
            face: OwnedFace,
        ): SectionContourProvenance {
            val owner = face.owner
            return SectionContourProvenance(
                primitiveKind = kind,
                sceneNodeIndex = nodeIndex,
                meshSourceIndex = meshIndex,
                ownerFaceEntityId = owner.faceEntityId,
                ownerSurfaceEntityId = owner.surfaceEntityId,
                ownerShellEntityId = owner.shellEntityId,
                ownerSolidEntityId = owner.solidEntityId,
                ownerSurfaceType = owner.surfaceType,
            )
        }
    }
}
