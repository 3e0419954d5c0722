package com.bralevio.measure

import com.bralevio.step.OwnedFace
import com.bralevio.step.OwnedPcurveSource
import com.bralevio.step.OwnedUv
import com.bralevio.step.Transform
import com.bralevio.step.Vec3
import kotlin.math.max

data class SectionContourProfile(val contours: List<SectionContour>) {
    companion object {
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
            val domain = constantUvTorusTrimDomain(face, tolerance) ?: return emptyList()
            val uSpan = domain.uEnd - domain.uStart
            val vSpan = domain.vEnd - domain.vStart
            // Spans must be finite, non-degenerate and no wider than one full turn (2*PI plus a small margin).
            if (
                !uSpan.isFinite() || !vSpan.isFinite() ||
                uSpan <= 1.0e-7 || vSpan <= 1.0e-7 ||
                uSpan > 6.284185307179587 || vSpan > 6.284185307179587
            ) return emptyList()
            val normal = sectionNormal(axis)
            // This is the signed distance of the torus origin from the section plane along the
            // section axis.
            val originDistance = axisVal(origin, axis) - off
            val xDot = xAxis.dot(normal)
            val yDot = yAxis.dot(normal)
            val axisDot = axisDir.dot(normal)
            // World tolerance becomes an angular tolerance by dividing by the larger radius, with
            // a floor of 1e-6. For example, tolerance 0.01 with radii 10 and 2 gives 0.001.
            val uvTolerance = max(1.0e-6, tolerance / max(max(majorRadius, minorRadius), 1.0e-9))
            // Boundary cut points are shifted into the loop's u/v range so the u sampling can
            // include them. Without this, a cut near a trim edge could fall between samples.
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
                    tolerance = tolerance,
                ).filter { uvInsideDomain(it, domain, uvTolerance) }
                // Roots are joined only between neighbouring u samples. A sample with no roots
                // empties `previous`, so the trace breaks there instead of bridging the gap.
                if (previous.isNotEmpty() && roots.isNotEmpty()) connectTorusUvRoots(previous, roots, uvSegments)
                previous = roots
            }
            if (uvSegments.isEmpty()) return emptyList()
            val worldSegments = uvSegments.mapNotNull { (a, b) ->
                val p = snapToPlane(eval(a), axis, off)
                val q = snapToPlane(eval(b), axis, off)
                // Snapping both ends to the plane can collapse a segment. Segments of 1e-5 or
                // shorter are dropped so stitching never sees zero-length pieces.
                if (p.distanceTo(q) <= 1.0e-5) null else p to q
            }
            if (worldSegments.isEmpty()) return emptyList()
            // Stitching uses half the tolerance, but closure accepts up to twice the tolerance
            // between the first and last points.
            val traces = stitchSurfaceSegments(worldSegments, axis, tolerance * 0.5)
            return traces.mapNotNull { points ->
                if (points.size < 2) return@mapNotNull null
                SectionContour.Polyline(
                    points = points,
                    isClosed = points.first().distanceTo(points.last()) <= tolerance * 2.0,
                    isExactAnalytic = exact,
                    provenance = provenance,
                )
            }
        }

        private fun torusTraceLength(contours: List<SectionContour>, axis: Int): Double = contours.sumOf { contour ->
            contour.samplePoints(axis).zipWithNext().sumOf { (a, b) -> a.distanceTo(b) }
        }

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
                // Only reconstructed pcurves are accepted. STEP-entity and projected pcurves
                // reject the whole face.
                when (pcurve.source) {
                    OwnedPcurveSource.STEP_ENTITY,
                    OwnedPcurveSource.PROJECTED_3D_EDGE,
                    -> return null
                    OwnedPcurveSource.RECONSTRUCTED_CONSTANT_U_FROM_3D_EDGE -> hasConstantU = true
                    OwnedPcurveSource.RECONSTRUCTED_CONSTANT_V_FROM_3D_EDGE -> hasConstantV = true
                    else -> Unit
                }
                // Unwrapping restarts for each edge use, so values are continuous within an edge
                // but not across edges.
                uValues += unwrapPeriodicCoordinateSequence(samples.map { it.u })
                vValues += unwrapPeriodicCoordinateSequence(samples.map { it.v })
            }
            // The trim is only treated as a u/v rectangle when it has both a constant-u edge and a
            // constant-v edge.
            if (!hasConstantU || !hasConstantV || uValues.size < 2 || vValues.size < 2) return null
            val uStart = uValues.minOrNull() ?: return null
            val uEnd = uValues.maxOrNull() ?: return null
            val vStart = vValues.minOrNull() ?: return null
            val vEnd = vValues.maxOrNull() ?: return null
            val uvTolerance = max(1.0e-7, tolerance)
            // A rectangle whose u or v extent is within tolerance is degenerate and yields no
            // domain.
            if (uEnd - uStart <= uvTolerance || vEnd - vStart <= uvTolerance) return null
            return TorusTrimDomain(
                uStart = uStart,
                uEnd = uEnd,
                vStart = vStart,
                vEnd = vEnd,
            )
        }

        private fun unwrapPeriodicCoordinateSequence(values: List<Double>): List<Double> {
            if (values.isEmpty()) return emptyList()
            val out = mutableListOf<Double>()
            for (value in values) {
                if (!value.isFinite()) continue
                val previous = out.lastOrNull()
                out += if (previous == null) {
                    value
                } else {
                    // Each value is unwrapped against the last kept output, not the raw previous
                    // input, so shifts carry along the sequence. Non-finite values are skipped and
                    // do not reset it.
                    unwrapPeriodicScalarNear(previous, value, true)
                }
            }
            return out
        }
    }
}
