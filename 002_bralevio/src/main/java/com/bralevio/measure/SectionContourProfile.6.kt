package com.bralevio.measure

import com.bralevio.step.OwnedFace
import com.bralevio.step.OwnedSurface
import com.bralevio.step.Transform
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

// This file shows part 6 of 25 of the class SectionContourProfile. It holds the companion's
// torus-face contour builder, which turns an owned torus face into section contours for one axis.
// Members used here and declared in other parts:
//   val axis: Int
//   val isEmpty: Boolean
//   private fun torusTraceLength(contours: List<SectionContour>, axis: Int): Double
//   private fun retainedProjectedEdgeTrimUse(face: OwnedFace, tolerance: Double, periodicU: Boolean, periodicV: Boolean): RetainedTrimUse
//   private fun faceHasStepEntityPcurveTrim(face: OwnedFace): Boolean
//   private fun faceHasRetainedNurbs3dEdge(face: OwnedFace): Boolean
//   private fun faceHasSingleFourArcBoundary(face: OwnedFace): Boolean
//   private fun faceHasNarrowConstantUvTorusOffsetWindow(face: OwnedFace, tolerance: Double): Boolean
//   private fun faceHasClosedConstantUvProjectionProof(face: OwnedFace, tolerance: Double): Boolean
//   private fun faceHasClosedProjectedTorusUvProjectionProof(face: OwnedFace, tolerance: Double): Boolean
//   private fun uvIntervalsAtCoordinate(face: OwnedFace, fixedCoordinate: UvCoordinate, fixedValue: Double, tolerance: Double, periodic: Boolean): List<Pair<Double, Double>>
//   private fun uvIntervalsAtCoordinate(outer: List<OwnedUv>, holes: List<List<OwnedUv>>, fixedCoordinate: UvCoordinate, fixedValue: Double, tolerance: Double, periodic: Boolean): List<Pair<Double, Double>>
//   private fun angleInSweep(angleIn: Double, start: Double, end: Double, tolerance: Double): Boolean
//   private class RetainedTrimUse
//   by name only: contoursFromObliqueTorusRootTrace, contoursFromConstantUvTorusTrimTrace, contoursFromTrimmedUvSurface
class SectionContourProfile {
    companion object {
        private enum class UvCoordinate {
            U,
            V,
        }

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
            // Trim checks run in the surface's own units, e.g. tolerance 0.01 at scale 10 becomes
            // 0.001. The clamp keeps a zero scale from dividing by zero.
            val localTolerance = tolerance / tf.scale.coerceAtLeast(1e-9)
            val trimUse = retainedProjectedEdgeTrimUse(
                face = face,
                tolerance = localTolerance,
                periodicU = true,
                periodicV = true,
            )
            // Only full tori or faces with a usable retained trim are sliced analytically.
            if ((!surface.fullMajorSweep || !surface.fullMinorSweep) && !trimUse.canUse) return emptyList()
            val origin = tf.apply(surface.origin)
            // A transformed direction that collapses to near zero length cannot define a frame, so
            // the face is skipped.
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
            // Also rejects NaN and infinite radii, since isFinite is false for both.
            if (major <= tolerance || minor <= tolerance || !major.isFinite() || !minor.isFinite()) {
                return emptyList()
            }
            // Both tests allow 1e-4 on the cosine. Near ±1 the plane is perpendicular to the ring
            // axis, and near 0 it contains the axis direction.
            val axisNormalSlice = abs(abs(axisDot) - 1.0) <= 1e-4
            val axisParallelTorusSlice = abs(axisDot) <= 1e-4
            val projectedTorusUvProjectionProof =
                faceHasClosedProjectedTorusUvProjectionProof(face, localTolerance)
            // An oblique plane gives a curve with no circle or arc form, so it needs a usable
            // trim. The root trace is tried first, with UV-surface sampling as the fallback.
            if (!axisNormalSlice && !axisParallelTorusSlice) {
                if (!trimUse.canUse) return emptyList()
                // Points follow the torus map: u runs around the ring, v around the tube, and the
                // tube centre sits at major radius.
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
                    ringAxis = ringAxis,
                    major = major,
                    minor = minor,
                    tf = tf,
                    mapPoint = { (u, v) ->
                        origin + (xAxis * cos(u) + yAxis * sin(u)) * (major + minor * cos(v)) +
                            ringAxis * (minor * sin(v))
                    },
                )
                if (obliqueTrace.isNotEmpty()) return obliqueTrace
                return contoursFromTrimmedUvSurface(
                    face = face,
                    axis = axis,
                    off = off,
                    tolerance = tolerance,
                    exact = trimUse.exact,
                    provenance = provenance,
                    allowPeriodicU = true,
                    allowPeriodicV = true,
                    mapPoint = { (u, v) ->
                        origin + (xAxis * cos(u) + yAxis * sin(u)) * (major + minor * cos(v)) +
                            ringAxis * (minor * sin(v))
                    },
                )
            }
            return if (axisParallelTorusSlice) {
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
                // A projected-edge-only trim is accepted for an on-axis cut only when one of the
                // closed-projection or NURBS-plus-pcurve checks backs it.
                val hasTrustworthyTorusUvProjectionProof = !trimUse.projectedEdgeOnly ||
                    constantUvRootProjectionProof ||
                    projectedUvBoundaryRootProof ||
                    retainedNurbs3dTrimProofAllowed
                // Written as a negated comparison, so a NaN offset also lands in this branch as
                // well as offsets within tolerance of the axis.
                if (!(abs(sliceOffset) > tolerance)) {
                    if (!hasTrustworthyTorusUvProjectionProof) return emptyList()
                    // The plane contains the torus axis, so it cuts the tube in minor
                    // circles on both sides of the axis.
                    val ringDir = normal.cross(ringAxis).normalized().takeIf { it.length() > 1e-9 }
                        ?: return emptyList()
                    // Converts the length tolerance to an angle at the ring radius, e.g. tolerance
                    // 0.01 on major 5 gives 0.002 rad.
                    val uTol = tolerance / major.coerceAtLeast(1e-9)
                    return listOf(ringDir, ringDir * -1.0).flatMap { dir ->
                        val u = atan2(dir.dot(yAxis), dir.dot(xAxis))
                        // The minor circle's centre lies on the tube centreline at major radius
                        // along dir, snapped onto the cut plane.
                        val sharedCenter = snapToPlane(origin + dir * major, axis, off)
                        // With a usable trim, the trimmed v-ranges at this u are used. Otherwise
                        // the surface's own parameter bounds are used, and the result is marked
                        // approximate.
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
                        intervals.mapNotNull { (v0, v1) ->
                            val dv = v1 - v0
                            when {
                                // Intervals under 1e-7 rad carry no length and are dropped.
                                abs(dv) <= 1e-7 -> null
                                // An interval within 1e-4 of a full turn becomes a closed circle
                                // instead of an arc.
                                abs(dv) >= Math.PI * 2.0 - 1e-4 -> SectionContour.Circle(
                                    center = sharedCenter,
                                    radius = minor,
                                    normal = normal,
                                    approximate = !trimUse.canUse,
                                    exact = trimUse.exact,
                                    provenance = provenance,
                                )
                                else -> SectionContour.Arc(
                                    center = sharedCenter,
                                    xAxis = dir,
                                    yAxis = ringAxis,
                                    radiusX = minor,
                                    radiusY = minor,
                                    startAngleRad = v0,
                                    sweepRad = dv,
                                    approximate = !trimUse.canUse,
                                    exact = trimUse.exact,
                                    provenance = provenance,
                                )
                            }
                        }
                    }
                }
                // Off-axis cuts of an axis-parallel plane are built only on request, with a usable
                // projected-edge trim, no holes and a matching proof.
                if (
                    includeOffsetAxisParallelTorusTraces &&
                    trimUse.canUse &&
                    trimUse.projectedEdgeOnly &&
                    face.holes.isEmpty() &&
                    (offsetConstantUvRootProofAllowed || projectedUvBoundaryRootProof)
                ) {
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
                        ringAxis = ringAxis,
                        major = major,
                        minor = minor,
                        tf = tf,
                        mapPoint = { (u, v) ->
                            origin + (xAxis * cos(u) + yAxis * sin(u)) * (major + minor * cos(v)) +
                                ringAxis * (minor * sin(v))
                        },
                    )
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
                            ringAxis = ringAxis,
                            major = major,
                            minor = minor,
                            tf = tf,
                            mapPoint = { (u, v) ->
                                origin + (xAxis * cos(u) + yAxis * sin(u)) * (major + minor * cos(v)) +
                                    ringAxis * (minor * sin(v))
                            },
                        )
                    } else {
                        emptyList()
                    }
                    val sparseTraceLength = torusTraceLength(sparseTrace, axis)
                    val constantUvTraceLength = torusTraceLength(constantUvBoundaryTrace, axis)
                    // Floor is the larger of 2.0 and 40 tolerances, e.g. tolerance 0.01 gives 2.0
                    // and tolerance 0.1 gives 4.0.
                    val minimumUsefulTraceLength =
                        max(2.0, tolerance * 40.0)
                    // Preference order: the constant-UV trace wins only if it is longer by more
                    // than tolerance, then a sparse trace of useful length, then any constant-UV
                    // trace, and finally the sparse trace even if it is short or empty.
                    return when {
                        constantUvTraceLength > sparseTraceLength + tolerance -> constantUvBoundaryTrace
                        sparseTraceLength >= minimumUsefulTraceLength -> sparseTrace
                        constantUvBoundaryTrace.isNotEmpty() -> constantUvBoundaryTrace
                        else -> sparseTrace
                    }
                }
                // Any axis-parallel slice that is off the axis and fails the conditions above
                // yields no contours.
                emptyList()
            } else {
                val z = axisVal(origin, axis)
                // The plane meets the tube where minor * sin(v) equals the axial offset.
                val coz = (off - z) / axisDot
                // The plane lies above or below the tube. Offsets inside the tolerance band are
                // clamped so asin stays defined.
                if (abs(coz) > minor + tolerance) return emptyList()
                val c0 = (coz / minor).coerceIn(-1.0, 1.0)
                val v0 = asin(c0)
                // Within 1e-7 of ±1 the two roots coincide, so only one contour is kept.
                val vRoots = if (abs(abs(c0) - 1.0) <= 1e-7) {
                    listOf(v0)
                } else {
                    // sin(v) takes the same value at v0 and PI - v0 unless the plane
                    // touches the top or bottom of the tube.
                    listOf(v0, PI - v0)
                }
                // Circles of constant v are centred on the ring axis at height coz.
                val zCenter = snapToPlane(origin + ringAxis * coz, axis, off)
                val vTol = tolerance / minor.coerceAtLeast(1e-9)
                vRoots.flatMap { v ->
                    val r = major + minor * kotlin.math.cos(v)
                    // Ring radii at or below tolerance, which the inner side of a
                    // self-intersecting torus can reach, are skipped.
                    if (r <= tolerance || !r.isFinite()) return@flatMap emptyList()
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
                        // Without a usable trim, the whole stored u range is used.
                        listOf(surface.uStart to surface.uEnd)
                    } else {
                        emptyList()
                    }
                    intervals.mapNotNull { (u0, u1) ->
                        val du = u1 - u0
                        when {
                            abs(du) <= 1e-7 -> null
                            abs(du) >= Math.PI * 2.0 - 1e-4 -> SectionContour.Circle(
                                center = zCenter,
                                radius = r,
                                normal = normal,
                                approximate = !trimUse.canUse,
                                exact = trimUse.exact,
                                provenance = provenance,
                            )
                            else -> SectionContour.Arc(
                                center = zCenter,
                                xAxis = xAxis,
                                yAxis = yAxis,
                                radiusX = r,
                                radiusY = r,
                                startAngleRad = u0,
                                sweepRad = du,
                                approximate = !trimUse.canUse,
                                exact = trimUse.exact,
                                provenance = provenance,
                            )
                        }
                    }
                }
            }
        }
    }
}
