package com.bralevio.measure

import com.bralevio.step.OwnedFace
import com.bralevio.step.OwnedUv
import com.bralevio.step.Vec3
import kotlin.math.PI
import kotlin.math.ceil

class SectionContourProfile {

    companion object {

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
            // A trim loop needs at least three points to bound an area, so a degenerate outer loop
            // gives no contours.
            if (outer.size < 3) return emptyList()
            // Holes that sample to fewer than three points are dropped rather than failing the
            // whole face.
            val holes = face.holes.mapNotNull {
                sampledPcurveLoop(it, tolerance, limitUToPeriod, limitVToPeriod)
                    .takeIf { loop -> loop.size >= 3 }
            }
            return contoursFromUvLoopsSurface(outer, holes, axis, off, tolerance, exact, provenance, limitUToPeriod, limitVToPeriod, eval)
        }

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
            // NaN or infinite spans, or spans of 1e-7 or less, give no usable grid, so the face
            // yields nothing.
            if (!uSpan.isFinite() || !vSpan.isFinite() || uSpan <= 1e-7 || vSpan <= 1e-7) {
                return emptyList()
            }
            // One full period plus a small slack.
            if (limitUToPeriod && uSpan > 6.284185307179587) return emptyList()
            if (limitVToPeriod && vSpan > 6.284185307179587) return emptyList()

            // Grid step is about PI/40 per cell, clamped to 8..56. A span of PI gives 40 steps,
            // and a full 2*PI would give 80, capped at 56.
            val uSteps = ceil(uSpan / (PI / 40.0)).toInt().coerceIn(8, 56)
            val vSteps = ceil(vSpan / (PI / 40.0)).toInt().coerceIn(8, 56)

            fun sample(ui: Int, vi: Int): UvSurfaceSample? {
                val u = minU + uSpan * ui / uSteps
                val v = minV + vSpan * vi / vSteps
                val p = eval(OwnedUv(u, v))
                val coordinate = if (axis == SectionAxisSpace.AXIS_Z) p.z else p.y
                if (!coordinate.isFinite()) return null
                // Keeps v for the Z axis and u otherwise, plus the signed offset from the cut
                // plane. Non-finite points become null cells.
                return UvSurfaceSample(if (axis == SectionAxisSpace.AXIS_Z) v else u, coordinate - off, p)
            }

            // Each of the (uSteps+1)*(vSteps+1) grid points is evaluated once, so neighbouring
            // cells share the same corner samples.
            val grid = Array(uSteps + 1) { ui -> Array(vSteps + 1) { vi -> sample(ui, vi) } }
            val segments = ArrayList<Pair<Vec3, Vec3>>()

            for (ui in 0 until uSteps) {
                for (vi in 0 until vSteps) {
                    val a = grid[ui][vi]
                    val b = grid[ui + 1][vi]
                    val c = grid[ui + 1][vi + 1]
                    val d = grid[ui][vi + 1]
                    // Each quad is split along the a–c diagonal, the same way in every cell.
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
    }
}
