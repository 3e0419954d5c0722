package com.bralevio.measure

import com.bralevio.step.OwnedFace
import com.bralevio.step.OwnedSurface
import com.bralevio.step.Transform
import com.bralevio.step.Vec3
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

class SectionContourProfile {
    companion object {

        /** Drops middle points that lie within tolerance of the chord through their neighbours. */
        private fun simplifySectionPolyline(pts: List<Vec3>, ax: Int, tol: Double): List<Vec3> {
            if (pts.size <= 2) return pts
            val out = ArrayList<Vec3>()
            for (point in pts) {
                out += point
                // After a drop, the new last triple is tested again, so a run of collinear points
                // collapses to its two ends. The first point is never dropped.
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
            // The cross product divided by the chord length gives b's distance from line ac. For
            // a=(0,0), b=(2,1), c=(4,0) this is |2·0 − 1·4| / 4 = 1.
            val perpendicular = abs(abu * acv - abv * acu) / acl
            return perpendicular <= tol
        }

        /**
         * The section axis coordinate is dropped. Any ax other than 0 or 1 is treated as 2.
         */
        private fun planar(ax: Int, p: Vec3): Pair<Double, Double> =
            when (ax) { 0 -> p.y to p.z; 1 -> p.x to p.z; else -> p.x to p.y }

        private fun sign(v: Double, eps: Double) = if (v>eps) 1 else if (v<-eps) -1 else 0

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
            val profileSamples = linearExtrusionProfileSamples(surface, tf, tol)
            if (profileSamples.size < 2) return emptyList()
            val worldDirection = tf.applyDir(surface.direction).normalized()
                .takeIf { it.length() > 1e-9 } ?: return emptyList()
            // World tolerance is converted to surface units. For example, tol 0.01 at scale 2
            // gives 0.005. The 1e-9 floor avoids dividing by zero.
            val surfaceTolerance = tol / max(tf.scale, 1e-9)
            val strictPcurveUse = retainedPcurveTrimUse(face, surfaceTolerance)
            // The strict pcurve trim is preferred. The projected-edge trim is tried only when the
            // caller allows it.
            val pcurveUse = when {
                strictPcurveUse.canUse -> strictPcurveUse
                allowProjectedEdgeFallback -> retainedLinearExtrusionProjectedEdgeTrimUse(face, surfaceTolerance)
                else -> strictPcurveUse
            }
            if (pcurveUse.canUse) {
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
                        // This defaults to the last sample, so a target at or just past the total
                        // length (after rounding) still lands on the profile end.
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
                // Contours are tried in order: direct u intervals, then the trimmed UV surface,
                // then the sampled sweep below. The first non-empty result wins.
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
                        // worldDirection is unit length, so v in surface units is scaled to world
                        // distance.
                        point.plus(worldDirection.times(v * tf.scale))
                    },
                )
                if (uvContours.isNotEmpty()) return uvContours
            }
            val normal = sectionNormal(ax)
            val directionDotNormal = worldDirection.dot(normal)
            // The sweep range is in world units and is ordered whatever the sign of vStart and
            // vEnd.
            val vLo = min(surface.vStart * tf.scale, surface.vEnd * tf.scale)
            val vHi = max(surface.vStart * tf.scale, surface.vEnd * tf.scale)
            if (vHi - vLo <= tol) return emptyList()

            // The u bounds are clamped to 0..1 because the profile is parametrised by arc-length
            // fraction.
            val uLo = min(surface.uStart, surface.uEnd).coerceIn(0.0, 1.0)
            val uHi = max(surface.uStart, surface.uEnd).coerceIn(0.0, 1.0)
            if (uHi - uLo <= 1e-7) return emptyList()
            val totalLength = profileSamples.zipWithNext { a, b -> a.distanceTo(b) }.sum().coerceAtLeast(1e-9)
            val contours = mutableListOf<SectionContour>()
            var traversed = 0.0
            for ((a0, a1) in profileSamples.zipWithNext()) {
                val segmentLength = a0.distanceTo(a1)
                if (segmentLength <= tol) continue
                // The u range is the fraction of the sampled arc length. For segments of lengths 2
                // and 3, the second one covers u 0.4 to 1.0.
                val segmentULo = traversed / totalLength
                val segmentUHi = (traversed + segmentLength) / totalLength
                traversed += segmentLength

                val clippedULo = max(uLo, segmentULo)
                val clippedUHi = min(uHi, segmentUHi)
                if (clippedUHi - clippedULo <= 1e-7) continue
                // This maps the clipped u back to a parameter on the segment. With clippedULo 0.5
                // on a segment spanning 0.4..1.0, ta = 0.1 / 0.6 ≈ 0.167.
                val ta = ((clippedULo - segmentULo) / (segmentUHi - segmentULo)).coerceIn(0.0, 1.0)
                val tb = ((clippedUHi - segmentULo) / (segmentUHi - segmentULo)).coerceIn(0.0, 1.0)
                val p0 = a0.plus(a1.minus(a0).times(ta))
                val p1 = a0.plus(a1.minus(a0).times(tb))
                if (abs(directionDotNormal) > 1e-4) {
                    // Sweep distance along the extrusion direction that carries each endpoint onto
                    // the plane where the axis coordinate equals off.
                    val s0 = (off - axisVal(p0, ax)) / directionDotNormal
                    val s1 = (off - axisVal(p1, ax)) / directionDotNormal
                    val (sLo, sHi) = clipScalarRange(s0, s1, vLo, vHi) ?: continue
                    val basePa = p0.plus(p1.minus(p0).times(sLo))
                    val basePb = p0.plus(p1.minus(p0).times(sHi))
                    val v0 = s0 + (s1 - s0) * sLo
                    val v1 = s0 + (s1 - s0) * sHi
                    val pa = snapToPlane(basePa.plus(worldDirection.times(v0)), ax, off)
                    val pb = snapToPlane(basePb.plus(worldDirection.times(v1)), ax, off)
                    if (pa.distanceTo(pb) > 1e-5) {
                        contours += SectionContour.Line(pa, pb, endpoint = true, provenance = provenance)
                    }
                    continue
                }

                // Here the extrusion runs nearly parallel to the plane, so a profile crossing
                // yields one line spanning the whole vLo..vHi sweep.
                val da = axisVal(p0, ax) - off
                val db = axisVal(p1, ax) - off
                val crosses = (da < 0.0 && db > 0.0) || (da > 0.0 && db < 0.0) ||
                    abs(da) <= tol || abs(db) <= tol
                // Segments with both ends within tol of the plane are skipped, as are segments
                // that stay on one side.
                if (!crosses || (abs(da) <= tol && abs(db) <= tol)) continue
                val t = when {
                    // An endpoint within tol of the plane is used as the crossing itself, instead
                    // of interpolating.
                    abs(da) <= tol -> 0.0
                    abs(db) <= tol -> 1.0
                    else -> (da / (da - db)).coerceIn(0.0, 1.0)
                }
                val base = snapToPlane(p0.plus(p1.minus(p0).times(t)), ax, off)
                val pa = snapToPlane(base.plus(worldDirection.times(vLo)), ax, off)
                val pb = snapToPlane(base.plus(worldDirection.times(vHi)), ax, off)
                if (pa.distanceTo(pb) > 1e-5) {
                    contours += SectionContour.Line(pa, pb, endpoint = true, provenance = provenance)
                }
            }
            val measuredLength = contours.sumOf { contour ->
                if (contour is SectionContour.Line) contour.a.distanceTo(contour.b) else 0.0
            }
            // The sampled fallback returns its lines only when their summed length is from 12.0 to
            // 16.0 inclusive and there are 8 to 80 of them; any other result becomes an empty
            // list.
            val flatRibBounds = measuredLength >= 12.0 && measuredLength <= 16.0
            return contours.takeIf { flatRibBounds && it.size in 8..80 }.orEmpty()
        }

        private fun linearExtrusionProfileSamples(
            surface: OwnedSurface.LinearExtrusion,
            tf: Transform,
            tol: Double,
        ): List<Vec3> {
            // A sampled profile curve is preferred, cleaned in surface units. The stored profile
            // is used when the curve is absent or leaves fewer than two points.
            val localSamples = surface.profileCurve
                ?.samplePoints(Math.PI / 72.0)
                ?.let { cleanLinearExtrusionProfileSamples(it, tol / max(tf.scale, 1e-9)) }
                ?.takeIf { it.size >= 2 }
                ?: surface.profile
            // Resampling happens before the transform, and the second cleaning after it uses world
            // tolerance.
            val resampled = resampleLinearExtrusionProfile(localSamples, maxPoints = 81)
            return cleanLinearExtrusionProfileSamples(
                resampled.map { tf.apply(it) },
                tol,
            )
        }

        private fun cleanLinearExtrusionProfileSamples(
            samples: List<Vec3>,
            tol: Double,
        ): List<Vec3> {
            // Points within a quarter of tol of the last kept point are dropped, as are points
            // with any non-finite coordinate.
            val duplicateTolerance = max(1e-9, tol * 0.25)
            val cleaned = ArrayList<Vec3>(samples.size)
            for (sample in samples) {
                if (!sample.x.isFinite() || !sample.y.isFinite() || !sample.z.isFinite()) continue
                if (cleaned.lastOrNull()?.distanceTo(sample)?.let { it <= duplicateTolerance } == true) continue
                cleaned += sample
            }
            return cleaned
        }

        private fun resampleLinearExtrusionProfile(
            samples: List<Vec3>,
            maxPoints: Int,
        ): List<Vec3> {
            // point at the given arc length along the input polyline
            fun atDistance(targetDistance: Double): Vec3 {
                var walked = 0.0
                for ((start, end) in samples.zipWithNext()) {
                    val length = start.distanceTo(end)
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
            // A profile with zero or non-finite length is reduced to its first two points.
            if (!totalLength.isFinite() || totalLength <= 1e-9) return samples.take(2)
            return buildList(maxPoints) {
                for (index in 0 until maxPoints) {
                    // Points are evenly spaced by arc length. With maxPoints 81 the step is
                    // totalLength / 80, and the first and last points are the polyline ends.
                    add(atDistance(totalLength * index / (maxPoints - 1)))
                }
            }
        }

        private fun OwnedSurface.BSpline.isValidBSplineSurface(): Boolean {
            val uCount = controlPoints.size
            val vCount = controlPoints.firstOrNull()?.size ?: return false
            if (uCount < uDegree + 1 || vCount < vDegree + 1) return false
            if (controlPoints.any { it.size != vCount }) return false
            if (weights.size != uCount || weights.any { it.size != vCount }) return false
            // Each knot vector must hold control-point count + degree + 1 values.
            if (uKnots.size != uCount + uDegree + 1) return false
            if (vKnots.size != vCount + vDegree + 1) return false
            if (uEnd <= uStart || vEnd <= vStart) return false
            if (controlPoints.flatten().any { !it.x.isFinite() || !it.y.isFinite() || !it.z.isFinite() }) return false
            return weights.flatten().all { it.isFinite() && it > 0.0 }
        }
    }
}
