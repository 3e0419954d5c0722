package com.bralevio.measure

import com.bralevio.step.OwnedFace
import com.bralevio.step.OwnedLoop
import com.bralevio.step.OwnedPcurve
import com.bralevio.step.OwnedSurface
import com.bralevio.step.OwnedUv
import com.bralevio.step.Transform
import com.bralevio.step.Vec3
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

class SectionContourProfile {
    companion object {
        private enum class UvCoordinate {
            U,
            V,
        }

        private fun contoursFromOwnedCylinderFace(
            face: OwnedFace, surface: OwnedSurface.Cylinder, tf: Transform, axis: Int, off: Double,
            tolerance: Double,
            includeAxialCylinderGenerators: Boolean,
            provenance: SectionContourProvenance
        ): List<SectionContour> {
            val hasAnyTrim = face.outer.edgeUses.any { it.pcurve != null } ||
                face.holes.any { hole -> hole.edgeUses.any { it.pcurve != null } }
            // Convert the world tolerance to parameter units. The floor on the scale prevents
            // division by zero.
            val uvTolerance = tolerance / tf.scale.coerceAtLeast(1e-9)
            val topology = retainedPcurveTrimUse(face, uvTolerance, periodicU = true, periodicV = false)
            val radius = surface.radius * tf.scale
            if (radius.isInfinite() || radius.isNaN() || radius <= tolerance) return emptyList()
            val worldOrigin = tf.apply(surface.origin)
            val xAxis = tf.applyDir(surface.xAxis).normalized().takeIf { it.length() > 1e-9 } ?: return emptyList()
            val yAxis = tf.applyDir(surface.yAxis).normalized().takeIf { it.length() > 1e-9 } ?: return emptyList()
            val axisDir = tf.applyDir(surface.axis).normalized().takeIf { it.length() > 1e-9 } ?: return emptyList()
            val sectionNormal = sectionNormal(axis)
            val axisDotNormal = axisDir.dot(sectionNormal)
            // Treat the cut as crossing the cylinder axis when the axis is within 1e-4 of the
            // section normal. The section is then a circle or arc, not lines.
            val conicAxisCut = abs(abs(axisDotNormal) - 1.0) <= 1.0e-4
            val trustedProjectedTrim = faceHasClosedProjectedCylinderUvProjectionProof(face, uvTolerance)
            // Fall back to projected edges only when the pcurve trim is unusable and the projection is trustworthy.
            val requestedTopology =
                if (!topology.canUse && (trustedProjectedTrim || (conicAxisCut && faceHasOnlyExactLineArcEdgeTrim(face)))) {
                    retainedProjectedEdgeTrimUse(face, uvTolerance, periodicU = true, periodicV = false)
                } else {
                    topology
                }
            val projectedOnlyProvenance =
                conicAxisCut && requestedTopology.projectedEdgeOnly && projectedOnlyNurbsBoundaryNeedsOriginalTrim(face)
            if (projectedOnlyProvenance) return emptyList()
            val exactTopology = requestedTopology.exact
            val topologyTrimmed = hasAnyTrim && requestedTopology.canUse
            // A partial sweep with no usable trim cannot be bounded, while a full sweep is still
            // valid untrimmed.
            if (!surface.fullSweep && !topologyTrimmed) return emptyList()
            val topologyBackedGenerators = topologyTrimmed && !requestedTopology.projectedEdgeOnly
            val trimDomain = if (topologyTrimmed) cylinderTrimDomain(face) else null
            val uStart = trimDomain?.uStart ?: surface.uStart
            val uEnd = trimDomain?.uEnd ?: surface.uEnd
            val vStart = trimDomain?.vStart ?: surface.vStart
            val vEnd = trimDomain?.vEnd ?: surface.vEnd
            val fullSweep = trimDomain?.fullSweep ?: surface.fullSweep
            val emitProjectedProvenance = requestedTopology.projectedEdgeOnly
            val vStartPoint = tf.apply(surface.origin.plus(surface.axis.times(vStart)))
            val vEndPoint = tf.apply(surface.origin.plus(surface.axis.times(vEnd)))
            if (conicAxisCut) {
                if (requestedTopology.projectedEdgeOnly) return emptyList()
                val planeValue = axisVal(worldOrigin, axis)
                val denom = axisDotNormal
                // This is the signed distance along the unit axis from the origin to the plane.
                // Here the divisor is near ±1, so it cannot be zero. For example, plane value 2,
                // off 5 and a dot of -1 give t = -3.
                val t = (off - planeValue) / denom
                val vMinWorld = min(vStart * tf.scale, vEnd * tf.scale)
                val vMaxWorld = max(vStart * tf.scale, vEnd * tf.scale)
                // The v range is scaled to world units so it can be compared with t, which is
                // measured along a normalized axis.
                if (t < vMinWorld - tolerance || t > vMaxWorld + tolerance) return emptyList()
                val worldPoint = worldOrigin.plus(axisDir.times(t))
                val center = snapToPlane(worldPoint, axis, off)
                // Convert back to surface parameter units, because the pcurves are intersected in
                // uv.
                val vCut = t / tf.scale
                val vTolerance = tolerance / tf.scale.coerceAtLeast(1e-9)
                val trimIntervals = cylinderUvIntervalsAtV(face, vCut, vTolerance)
                if (trimIntervals.isNotEmpty()) {
                    return trimIntervals.mapNotNull { interval ->
                        val sweep = interval.uEnd - interval.uStart
                        val intervalProvenance = provenance.withTrimLoops(interval.sourceLoops)
                        if (abs(sweep) <= 1.0e-7) null
                        // A full turn, less a small tolerance, is emitted as a whole circle.
                        else if (abs(sweep) >= 6.2830853071795865) SectionContour.Circle(center, radius, sectionNormal, emitProjectedProvenance, null, exactTopology, intervalProvenance)
                        else SectionContour.Arc(center, xAxis, yAxis, radius, radius, interval.uStart, sweep, emitProjectedProvenance, null, exactTopology, intervalProvenance)
                    }
                }
                // No trim crossing at this v, so the sweep of the trim domain or the surface
                // decides between a circle and an arc.
                return if (fullSweep) listOf(SectionContour.Circle(center, radius, sectionNormal, provenance = provenance))
                else listOf(SectionContour.Arc(center, xAxis, yAxis, radius, radius, uStart, uEnd - uStart, emitProjectedProvenance, null, exactTopology, provenance))
            }
            if (abs(axisDotNormal) > 1.0e-4) {
                return contoursFromObliqueCylinderFace(
                    worldOrigin, xAxis, yAxis, axisDir, radius, sectionNormal, axis, off, axisDotNormal,
                    uStart, uEnd, vStart * tf.scale, vEnd * tf.scale, fullSweep, exactTopology,
                    tolerance, provenance
                )
            }
            // The axis lies in the section plane, so the only section curves are straight
            // generators. They are produced only when requested and when a usable trim exists.
            if (!includeAxialCylinderGenerators || !topologyTrimmed) return emptyList()
            val signedDistance = axisVal(worldOrigin, axis) - off
            if (abs(signedDistance) > radius + tolerance) return emptyList()
            val radialAxis = axisDir.cross(sectionNormal).normalized().takeIf { it.length() > 1e-9 } ?: return emptyList()
            // This is the half-chord of the circle at the plane's distance. Radius 5 at distance 3
            // gives 4, so there is a line on each side at ±4.
            val radialExtent = sqrt(max(0.0, radius * radius - signedDistance * signedDistance))
            val radialOffsets = buildList {
                val base = sectionNormal.times(-signedDistance)
                // The plane is tangent within tolerance, so a single generator is produced.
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
                // Generators shorter than 1e-5 are degenerate and are skipped.
                if (length <= 1.0e-5) null
                else SectionContour.Line(
                    lineStart,
                    lineEnd,
                    isApproximation = !topologyBackedGenerators,
                    null,
                    exactTopology,
                    provenance
                )
            }
        }

        private fun cylinderUvIntervalsAtV(face: OwnedFace, vCut: Double, tolerance: Double): List<CylinderUvInterval> {
            val hits = mutableListOf<CylinderUvHit>()
            collectCylinderUvIntervalsAtV(face.outer, vCut, tolerance, hits)
            face.holes.forEach { collectCylinderUvIntervalsAtV(it, vCut, tolerance, hits) }
            // At least two crossings are needed to bound any interval.
            if (hits.size < 2) return emptyList()
            // Hits within 1e-6 in u are merged into their midpoint, and their source loops are
            // combined. A vertex reported by two adjoining edges then counts once: u = 1.0 and
            // 1.0000005 become 1.00000025.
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
                // Sorted hits are paired even-odd as inside spans, so hits 0.2, 1.0, 2.5, 3.0 give
                // [0.2, 1.0] and [2.5, 3.0]. A trailing unpaired hit is dropped.
                for (i in 0 until uniqueHits.size - 1 step 2) {
                    val start = uniqueHits[i]
                    val end = uniqueHits[i + 1]
                    val sourceLoops = (start.sourceLoops + end.sourceLoops).distinctBy { loopIdentityKey(it) }
                    if (end.u - start.u > 1.0e-7) add(CylinderUvInterval(start.u, end.u, sourceLoops))
                }
            }
        }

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

        private fun samplePcurve(pc: OwnedPcurve?): List<OwnedUv> =
            pc?.samplePoints() ?: emptyList()

    }
}
