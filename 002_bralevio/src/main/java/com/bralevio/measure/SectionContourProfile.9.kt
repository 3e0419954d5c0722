package com.bralevio.measure

import com.bralevio.step.OwnedEdgeUse
import com.bralevio.step.OwnedFace
import com.bralevio.step.OwnedPcurveSource
import com.bralevio.step.OwnedUv
import com.bralevio.step.Transform
import com.bralevio.step.Vec3
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

class SectionContourProfile {
    companion object {
        /**
         * The sampling step is π/72, i.e. 2.5 degrees.
         */
        private const val TorusBoundaryAngleStep = PI / 72.0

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
                    // The sampled 3D crossings are collected even when analytic anchors were
                    // found, so one crossing can be offered by both passes.
                    val sampled = edgeUse.curve.samplePoints(TorusBoundaryAngleStep)
                    if (sampled.size < 2) continue
                    // Reversing keeps the segments in the loop's direction of travel.
                    val oriented = if (edgeUse.orientation) sampled else sampled.asReversed()
                    for (segment in oriented.zipWithNext()) {
                        val a = tf.apply(segment.first)
                        val b = tf.apply(segment.second)
                        val sa = axisVal(a, axis) - off
                        val sb = axisVal(b, axis) - off
                        val hit = when {
                            abs(sa) <= tol -> a
                            abs(sb) <= tol -> b
                            // Only a strict sign change is interpolated. For example, sa = −1 and
                            // sb = 3 give t = 0.25. Endpoints within tol are taken as they are.
                            sa < 0.0 && sb > 0.0 || sa > 0.0 && sb < 0.0 -> {
                                val t = (sa / (sa - sb)).coerceIn(0.0, 1.0)
                                a + (b - a) * t
                            }
                            else -> null
                        } ?: continue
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

        private fun torusAnchorEquivalentsInLoopRange(
            uv: OwnedUv,
            minU: Double,
            maxU: Double,
            minV: Double,
            maxV: Double,
        ): List<OwnedUv> {
            val periodicTol = 1e-5
            // Each coordinate keeps its in-range periodic copies, or the original value if none
            // fit. The result is their cross product, clamped into the loop's range.
            val us = periodicEquivalentValues(uv.u, minU, maxU, periodicTol)
                .filter { it >= minU - periodicTol && it <= maxU + periodicTol }
                .ifEmpty { listOf(uv.u) }
            val vs = periodicEquivalentValues(uv.v, minV, maxV, periodicTol)
                .filter { it >= minV - periodicTol && it <= maxV + periodicTol }
                .ifEmpty { listOf(uv.v) }
            return us.flatMap { u -> vs.map { v -> OwnedUv(u.coerceIn(minU, maxU), v.coerceIn(minV, maxV)) } }
        }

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
            // This converts the length tolerance to an angle. For example, tol 0.01 at radius 10
            // gives 0.001 rad, with a floor of 1e-6.
            val normalTol = max(1e-6, tol / max(max(majorRadius, minorRadius), 1e-9))
            // A pcurve rebuilt as constant-v is never taken as a constant-u meridian, and the
            // reverse holds below. Other pcurves count only when flagged exact.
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
            // A u span within tolerance marks a meridian. It must also cover some v, otherwise it
            // is a single point.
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
            // A point on the torus axis has no defined u, so no anchor is made for it.
            if (!rho.isFinite() || rho <= 1.0e-9) return null
            // Both u and v come from atan2, so they lie in (−π, π].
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
            val radialDot = xDot * cos(u) + yDot * sin(u)
            val amplitude = sqrt(radialDot * radialDot + axisDot * axisDot)
            // A zero amplitude means the plane distance does not vary along this meridian, so it
            // has no isolated crossings.
            if (amplitude <= 1.0e-12 || minorRadius <= 1.0e-12) return emptyList()
            // Along the meridian at u the plane distance is originDistance + (R + r cos
            // v)·radialDot + r sin v·axisDot. Setting it to zero and dividing by r gives
            // amplitude·cos(v − phase) = rhs.
            val rhs = -(originDistance + majorRadius * radialDot) / minorRadius
            val scaledTol = (tol / minorRadius.coerceAtLeast(1.0e-9)).coerceAtLeast(1.0e-8)
            // An rhs beyond ±amplitude by more than the angular tolerance means the plane misses
            // this meridian. Inside that margin it is clamped below and treated as a tangency.
            if (rhs < -amplitude - scaledTol || rhs > amplitude + scaledTol) return emptyList()
            val phase = atan2(axisDot, radialDot)
            val delta = acos((rhs / amplitude).coerceIn(-1.0, 1.0))
            val roots = ArrayList<Double>(2)
            roots.add(phase - delta)
            // When delta is near 0 or π, both roots coincide at a tangency, so only one is kept to
            // avoid a duplicate anchor.
            if (delta > 1.0e-9 && abs(delta - PI) > 1.0e-9) roots.add(phase + delta)
            val out = ArrayList<OwnedUv>()
            for (root in roots) {
                var v = root
                val period = 2.0 * PI
                // First step below minV, then climb to the smallest 2π copy not under minV − tol.
                // Every copy up to maxV + tol is emitted, so ranges offset from (−π, π] or wider
                // than 2π still get all their roots.
                while (v > minV - scaledTol) v -= period
                while (v < minV - scaledTol) v += period
                while (v <= maxV + scaledTol) {
                    out.add(OwnedUv(u, v.coerceIn(minV, maxV)))
                    v += period
                }
            }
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
            val radialRadius = majorRadius + minorRadius * cos(v)
            val amplitude = sqrt(xDot * xDot + yDot * yDot)
            if (kotlin.math.abs(radialRadius) <= 1.0e-12 || amplitude <= 1.0e-12) return emptyList()
            // On the parallel at v the parallel radius is R + r cos v, giving amplitude·cos(u −
            // phase) = rhs. The guard above skips a parallel shrunk to a point, and a plane normal
            // along the torus axis, where the whole parallel sits at one distance.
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

        private fun connectTorusUvRoots(
            previous: List<OwnedUv>,
            current: List<OwnedUv>,
            out: MutableList<Pair<OwnedUv, OwnedUv>>,
        ) {
            // The matching is greedy in the order of previous. Each current root is used at most
            // once, pairs farther apart than π/3 are dropped, and unmatched roots on either side
            // produce no pair.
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
    }
}
