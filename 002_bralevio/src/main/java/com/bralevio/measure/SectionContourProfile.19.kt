package com.bralevio.measure

import com.bralevio.step.OwnedLoop
import com.bralevio.step.OwnedPcurve
import com.bralevio.step.OwnedUv
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

class SectionContourProfile {
    companion object {
        private enum class UvCoordinate { U, V }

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
            // With fewer than two finite coordinates there is no edge the line can cross.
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

        private fun collectUvPolylineIntersectionsAtCoordinate(
            loop: List<OwnedUv>,
            fixedCoordinate: UvCoordinate,
            fixedValue: Double,
            tolerance: Double,
            hits: MutableList<Double>
        ) {
            if (loop.size < 2) return
            // The first point is repeated so the closing edge from last to first is also tested.
            val closed = loop + loop.first()
            for ((a, b) in closed.zipWithNext()) {
                collectUvSegmentCoordinateHits(a, b, fixedCoordinate, fixedValue, tolerance, hits)
            }
        }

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
                // An edge use without a pcurve contributes no hits.
                null -> Unit
            }
        }

        /**
         * An endpoint within tolerance of the line is reported as is. A segment lying along the
         * line reports both ends. Otherwise a hit needs strictly opposite signs, so a segment that
         * only reaches the line inside tolerance adds nothing here.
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
                // Example: da = -1, db = 3 gives t = 0.25, a quarter of the way from a to b.
                val t = da / (da - db)
                if (t.isFinite() && t >= -1e-9 && t <= 1.000000001) {
                    hits.add(otherCoordinate(a, fixedCoordinate) + (otherCoordinate(b, fixedCoordinate) - otherCoordinate(a, fixedCoordinate)) * t.coerceIn(0.0, 1.0))
                }
            }
        }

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
            // With U fixed, cos θ = ratio has roots ±acos. With V fixed, sin θ = ratio has roots
            // asin and π - asin. Clamping after the tolerance check lets a line just outside the
            // circle still count as tangent.
            val rootAngles = if (fixedCoordinate == UvCoordinate.U) {
                val angle = acos(clamped)
                listOf(angle, -angle)
            } else {
                val angle = asin(clamped)
                listOf(angle, PI - angle)
            }
            // Arc endpoints are added as candidates so an end on the line counts even when a root
            // falls just past the sweep. Every candidate is rechecked against the line, so
            // off-line endpoints add nothing.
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
            // Sample count is bounded to 16..160 whatever the parameter span.
            val steps = max(16, min(160, ceil(abs(end - start) / 0.032724923474893676).toInt()))
            var previousT = start
            var previousValue = signed(previousT) ?: return
            if (abs(previousValue) <= tolerance) {
                addAt(previousT)
            }
            // Roots are found only where consecutive samples change sign or a sample lies within
            // tolerance. A sample that fails to evaluate is skipped, and the next sample is
            // compared with the last valid one.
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
         * Returns null if an endpoint fails to evaluate or both ends have the same sign. Otherwise
         * it halves the bracket 48 times, stopping early once |f| ≤ 1e-12. Only fa is tracked,
         * since the sign test needs just one end.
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
         * Steps the angle by 2π into the sweep window, then allows a margin of max(1e-4,
         * tolerance). Negative sweeps run the same test mirrored.
         */
        private fun angleInSignedSweep(angleIn: Double, start: Double, sweep: Double, tolerance: Double): Boolean {
            // Sweeps within 1e-4 of a full turn count as full circles.
            if (abs(sweep) >= 6.2830853071795865) return true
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
         * Sorted hits are paired even-odd, so each (1st, 2nd), (3rd, 4th) pair is one inside span.
         * Hits closer than 1e-6 are merged first, because a vertex lying on the line is reported
         * by both segments that meet there. Example: [0.2, 0.5, 0.5000001, 0.9] becomes [0.2, 0.5,
         * 0.9], giving only (0.2, 0.5); the odd 0.9 is dropped.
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
                // Spans no wider than 1e-7 are discarded as touch points.
                if (b - a > 1e-7) intervals.add(a to b)
            }
            return intervals
        }

        /**
         * Steps value by whole 2π periods to the first copy at or above minValue - tolerance, then
         * collects every copy up to maxValue + tolerance. Example: value 7.0 over [0, 2π] yields
         * only 7.0 - 2π ≈ 0.717. If no copy fits, the value itself is returned.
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

        private fun insideUvTrim(point: OwnedUv, outer: List<OwnedUv>, holes: List<List<OwnedUv>>): Boolean {
            if (!insideUvLoop(point, outer)) return false
            return holes.none { insideUvLoop(point, it) }
        }
    }
}
