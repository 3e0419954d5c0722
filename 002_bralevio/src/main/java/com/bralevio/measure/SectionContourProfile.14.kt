package com.bralevio.measure

import com.bralevio.step.OwnedCurve
import com.bralevio.step.OwnedFace
import com.bralevio.step.OwnedLoop
import com.bralevio.step.OwnedSurface
import com.bralevio.step.OwnedUv
import com.bralevio.step.Transform
import com.bralevio.step.Vec3
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

class SectionContourProfile {
    companion object {

        private enum class UvCoordinate { U, V }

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
            val pcurveRetainedUse = retainedPcurveTrimUse(face, originalCurveTol, periodicU = true, periodicV = false)
            val projectedProof = faceHasClosedProjectedConeUvProjectionProof(face, originalCurveTol)
            // A usable pcurve trim always wins. Projected-edge trims are tried only when the
            // closed projection proof holds.
            val retainedUse = when {
                pcurveRetainedUse.canUse -> pcurveRetainedUse
                projectedProof -> retainedProjectedEdgeTrimUse(face, originalCurveTol, periodicU = true, periodicV = false)
                else -> pcurveRetainedUse
            }
            val origin = surface.origin
            val axis1 = surface.xAxis.normalized().takeIf { it.length() > 1e-9 } ?: return emptyList()
            val axis2 = surface.yAxis.normalized().takeIf { it.length() > 1e-9 } ?: return emptyList()
            val cylAxis = surface.axis.normalized().takeIf { it.length() > 1e-9 } ?: return emptyList()
            val semiAngle = surface.baseRadius
            val tanAngle = tan(surface.semiAngle)
            if (!semiAngle.isFinite() || !tanAngle.isFinite()) return emptyList()
            // Reconstruction from 3D edges runs only when no retained trim is usable and the
            // caller allows it.
            val reconstructedTrim = if (retainedUse.canUse || !promoteReconstructedConeEdgeTrims) {
                null
            } else {
                reconstructedConeUvTrimFrom3dEdges(face, origin, axis1, axis2, cylAxis, surface.baseRadius, tanAngle, originalCurveTol)
            }
            if (!retainedUse.canUse && reconstructedTrim == null) return emptyList()

            val sectionN = sectionNormal(axis)
            val worldCylAxis = tf.applyDir(cylAxis).normalized().takeIf { it.length() > 1e-9 }
                ?: return emptyList()
            val alignCuts = worldCylAxis.dot(sectionN)
            // Cone axis perpendicular to the cut plane: the section is a circle or arcs at constant v.
            if (abs(abs(alignCuts) - 1.0) <= 0.0001) {
                val worldOrigin = tf.apply(origin)
                // This is the signed distance along the world cone axis from the origin to the cut
                // plane. alignCuts is about ±1, so dividing by it flips the sign for an axis
                // pointing against the plane normal. For example, an origin at 5, off 8 and
                // alignCuts -1 give -3.
                val cutWorld = -(axisVal(worldOrigin, axis) - off) / alignCuts
                val cutLocal = cutWorld / tf.scale.coerceAtLeast(1e-9)
                val vCut = cutLocal
                // For example, baseRadius 10, tanAngle 0.5, vCut 4 and scale 2 give (10 + 2) * 2 =
                // 24.
                val rCut = (semiAngle + tanAngle * vCut) * tf.scale
                if (!vCut.isFinite()) return emptyList()
                // Cuts at or near the apex give a degenerate radius and produce nothing.
                if (!rCut.isFinite() || rCut <= tolerance) return emptyList()
                val uvIntervals = reconstructedTrim
                    ?.let { uvIntervalsAtCoordinate(it.outer, it.holes, UvCoordinate.V, vCut, originalCurveTol, false) }
                    ?: uvIntervalsAtCoordinate(face, UvCoordinate.V, vCut, originalCurveTol, false)
                val reconstructedRequiresSupport = reconstructedTrim?.requiresMeshSupport ?: false
                val exactSection = reconstructedTrim?.exact ?: retainedUse.exact
                // If no interval lies at vCut, control falls through to the general UV path below
                // instead of returning.
                if (uvIntervals.isNotEmpty()) {
                    val rawCenter = worldOrigin + worldCylAxis * cutWorld
                    // Snapping keeps floating error from moving the centre off the cut plane.
                    val center = rawCenter.snapToPlane(axis, off)
                    val xAxisWorld = tf.applyDir(axis1).normalized().takeIf { it.length() > 1e-9 } ?: return emptyList()
                    val outward = tf.applyDir(axis2).normalized().takeIf { it.length() > 1e-9 } ?: return emptyList()
                    return uvIntervals.mapNotNull { (uStart, uEnd) ->
                        val span = uEnd - uStart
                        // Zero-width intervals are dropped.
                        if (span.absoluteValue <= 1e-7) return@mapNotNull null
                        // Spans of about a full turn become a full circle rather than an arc.
                        if (span.absoluteValue >= 6.2830853071795865) {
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
                                outward,
                                rCut,
                                rCut,
                                startAngle = uStart,
                                sweep = span,
                                requiresMeshSupport = retainedUse.projectedEdgeOnly || reconstructedRequiresSupport,
                                exact = exactSection,
                                provenance = provenance
                            )
                        }
                    }
                }
            }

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
                    val radius = surface.baseRadius + uv.v * tanAngle
                    tf.apply(origin + (axis1 * cos(uv.u) + axis2 * sin(uv.u)) * radius + cylAxis * uv.v)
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
                    val radius = surface.baseRadius + uv.v * tanAngle
                    tf.apply(origin + (axis1 * cos(uv.u) + axis2 * sin(uv.u)) * radius + cylAxis * uv.v)
                }
            }
            // Contours are returned unchanged unless the trim came only from projected edges or
            // the reconstruction needs mesh support. In that case every contour is flagged.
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
                // This `return null` exits the whole function, so one failed hole abandons the
                // reconstruction.
                reconstructedConeUvLoopFrom3dEdges(it, origin, xAxis, yAxis, axis, baseRadius, semiAngleTangent, tolerance) ?: return null
            }
            return ReconstructedUvTrim(outer, holes)
        }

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
                // Only edges without a pcurve that still carry a projected trim identity can be
                // reconstructed. Any other edge rejects the loop.
                if (use.pcurve != null || !edgeUseHasProjectedTrimIdentity(use)) return null
                when (use.curve) {
                    is OwnedCurve.Line, is OwnedCurve.Arc, is OwnedCurve.Nurbs3D -> Unit
                    is OwnedCurve.Polyline -> return null
                }
                val points = use.curve.samplePoints(0.032724923474893676)
                    .let { if (use.orientation) it else it.asReversed() }
                if (points.size < 2) return null
                for (point in points) {
                    val uv = coneUvFromPoint(point, origin, xAxis, yAxis, axis, baseRadius, semiAngleTangent, tolerance) ?: return null
                    // Periodic distance merges endpoints shared by consecutive edges even when
                    // they sit on opposite sides of the seam.
                    if (raw.isEmpty() || uvDistance(raw.last(), uv, periodicU = true, periodicV = false) > 1e-7) raw.add(uv)
                }
            }
            // Unwrapping makes u continuous across the seam. Plain distance then removes
            // duplicates the unwrap exposed.
            val continuous = unwrapPeriodicUvPoints(raw, periodicU = true, periodicV = false).let { values ->
                buildList {
                    for (value in values) {
                        if (isEmpty() || uvDistance(last(), value) > 1e-7) add(value)
                    }
                }
            }
            // The loop needs three distinct points plus the repeated closing point.
            if (continuous.size < 4) return null
            // For example, tolerance 1e-5 gives 1e-4, and tolerance 0.001 gives 0.004.
            val closureTolerance = max(1e-4, tolerance * 4.0)
            if (uvDistance(continuous.first(), continuous.last(), periodicU = true, periodicV = false) > closureTolerance) return null
            // The closing duplicate is dropped. The order is reversed when the loop orientation is
            // false.
            val points = continuous.toMutableList().also { if (it.size > 1) it.removeAt(it.lastIndex) }.let { if (loop.orientation) it else it.asReversed() }
            if (points.size < 3 || points.any { !it.u.isFinite() || !it.v.isFinite() }) return null
            val spanU = points.maxOf { it.u } - points.minOf { it.u }
            val spanV = points.maxOf { it.v } - points.minOf { it.v }
            // The loop is rejected when u barely varies, when u spans more than one turn plus a
            // small margin, or when v stays within tolerance.
            if (spanU <= 1e-6 || spanU > 6.284185307179587 || spanV <= tolerance) return null
            val area = signedUvArea(points)
            // Near-zero signed area marks a collapsed loop.
            if (kotlin.math.abs(area) <= kotlin.math.max(1e-8, tolerance * tolerance)) return null
            return points
        }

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
            // v is the axial coordinate measured from the origin along the cone axis.
            val v = delta.dot(axis)
            val radial = delta - axis * v
            val x = radial.dot(xAxis)
            val y = radial.dot(yAxis)
            val radius = sqrt(x * x + y * y)
            val expectedRadius = baseRadius + semiAngleTangent * v
            if (!v.isFinite() || !radius.isFinite() || !expectedRadius.isFinite()) return null
            // At or below the apex the expected radius is not positive and u is undefined, so the
            // point is rejected.
            if (expectedRadius <= max(1e-9, tolerance)) return null
            val u = atan2(y, x)
            val reconstructed = origin + (xAxis * cos(u) + yAxis * sin(u)) * expectedRadius + axis * v
            // The round trip through (u, v) must land back on the sample. Points off the cone
            // surface therefore fail.
            if (reconstructed.distanceTo(point) > max(1e-6, tolerance * 4.0)) return null
            return OwnedUv(u, v)
        }
    }
}
