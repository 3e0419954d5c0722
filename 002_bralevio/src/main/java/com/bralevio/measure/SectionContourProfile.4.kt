package com.bralevio.measure

import com.bralevio.step.Center
import com.bralevio.step.OwnedFace
import com.bralevio.step.OwnedSurface
import com.bralevio.step.SectionPlaneFace
import com.bralevio.step.Transform

/**
 * Static helpers that cut one surface or face with the axis-aligned section plane axis=off and
 * return its trace as contours.
 */
class SectionContourProfile {

    companion object {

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
            // Only exact centers are cut; an explicit full == false is rejected, while a null full
            // is let through.
            if (!center.exact || center.full == false) return emptyList()
            val r = center.radius * tf.scale
            // A radius at or below tolerance, or one made non-finite by the transform scale, would
            // give a degenerate circle or rulings.
            if (!r.isFinite() || r <= tolerance) return emptyList()
            val axisDirWorld = center.axis ?: return emptyList()
            val localA = axisDirWorld.normalized().let { if (it.length() > 1e-9) it else null }
                ?: return emptyList()
            val axisDir = tf.applyDir(localA).normalized().let { if (it.length() > 1e-9) it else null }
                ?: return emptyList()
            val posW = tf.apply(center.pos)
            val depthW = center.depth?.let { kotlin.math.abs(it * tf.scale) }
            val cutN = sectionNormal(axis)
            val dn = axisDir.dot(cutN)
            // The axis counts as normal to the plane when |dn| is within 1e-4 of 1. Oblique axes,
            // whose cut would be an ellipse, fall through to the check below and return empty.
            if (kotlin.math.abs(kotlin.math.abs(dn) - 1.0) <= 1e-4) {
                val signed = axisVal(posW, axis) - off
                // tCut is the distance along the axis from pos to the plane. For example, axis
                // value 5, off 2 and dn = -1 give signed 3 and tCut 3.
                val tCut = if (kotlin.math.abs(dn) > 1e-4) (-signed / dn) else 0.0
                // Without a depth, pos itself must lie on the plane. With a depth, the plane must
                // cross the span [0, depthW], with tolerance at both ends.
                val ok = when (depthW) {
                    null -> kotlin.math.abs(signed) <= tolerance
                    else -> tCut >= -tolerance && tCut <= depthW + tolerance
                }
                if (!ok) return emptyList()
                // The clamp keeps the center inside the axial span; with no depth it pins it to
                // pos. Snapping removes drift off the plane.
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
            // Axes that are neither normal to the plane nor lying in it are not traced.
            if (kotlin.math.abs(dn) > 1e-4) return emptyList()

            if (!includeAxialCylinderGenerators) return emptyList()
            // Axis lies in the plane: the rulings sit where the cylinder surface meets the plane.
            val h = depthW?.takeIf { it > tolerance } ?: return emptyList()
            val dDist = axisVal(posW, axis) - off
            // A plane farther than r from the axis misses the cylinder.
            if (kotlin.math.abs(dDist) > r + tolerance) return emptyList()
            val uSide = axisDir.cross(cutN).normalized().let { if (it.length() > 1e-9) it else null }
                ?: return emptyList()
            // sHalf is the half-width of the chord. For example, r = 5 and dDist = 3 give sHalf =
            // 4, so the rulings lie 4 either side of the foot of the axis.
            val sHalf = kotlin.math.sqrt(kotlin.math.max(0.0, r * r - dDist * dDist))
            // Moves the axis points along the normal onto the plane.
            val base = cutN * (-dDist)
            val b0 = posW
            val b1 = posW + axisDir * h
            val offs =
                if (sHalf <= tolerance) {
                    listOf(base)
                } else {
                    listOf(
                        base + uSide * sHalf,
                        base - uSide * sHalf,
                    )
                }
            return offs.mapNotNull { o ->
                val p0 = snapToPlane(b0 + o, axis, off)
                val p1 = snapToPlane(b1 + o, axis, off)
                // Rulings shorter than 1e-5 after snapping are dropped.
                if (p0.distanceTo(p1) <= 1e-5) null
                else SectionContour.Line(
                    start = p0,
                    end = p1,
                    isClosed = true,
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
            if (face.outer.size < 3) return emptyList()
            val n0 = tf.applyDir(face.normal).normalized().let { if (it.length() > 1e-9) it else null }
                ?: return emptyList()
            val cutN = sectionNormal(axis)
            // A face parallel to the section plane has no crossing direction and returns empty
            // here, even when it lies in the plane.
            val dir = n0.cross(cutN).normalized().let { if (it.length() > 1e-9) it else null }
                ?: return emptyList()
            val hits = mutableListOf<PlaneFaceHit>()
            val coplanar = mutableListOf<PlaneFaceInterval>()
            collectPlaneLoopIntersections(
                loop = face.outer.map { tf.apply(it) },
                axis = axis,
                off = off,
                tolerance = tolerance,
                dir = dir,
                hits = hits,
                coplanarIntervals = coplanar,
                onIntersection = null,
            )
            for (hole in face.holes) {
                if (hole.size < 3) continue
                collectPlaneLoopIntersections(
                    loop = hole.map { tf.apply(it) },
                    axis = axis,
                    off = off,
                    tolerance = tolerance,
                    dir = dir,
                    hits = hits,
                    coplanarIntervals = coplanar,
                    onIntersection = null,
                )
            }
            val contours = mutableListOf<SectionContour>()
            coplanar.mapTo(contours) { segment ->
                SectionContour.Line(
                    start = segment.a,
                    end = segment.b,
                    isClosed = true,
                    provenance = provenance,
                )
            }
            if (hits.size < 2) return contours
            // Hits from the outer loop and holes are sorted along the crossing line and paired
            // (0,1), (2,3) and so on as inside spans. An odd last hit is left unpaired.
            val ordered = hits.sortedBy { it.t }
            var i = 0
            while (i + 1 < ordered.size) {
                val a = ordered[i]
                val b = ordered[i + 1]
                if (a.point.distanceTo(b.point) > 1e-5) {
                    contours.add(
                        SectionContour.Line(
                            start = a.point,
                            end = b.point,
                            isClosed = true,
                            provenance = provenance,
                        )
                    )
                }
                i += 2
            }
            return contours
        }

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
            // Plane faces already return OwnedFaceContour; the other surface kinds are wrapped,
            // each tagged with its own provenance label.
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
    }
}
