package com.bralevio.step

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

class ManufacturingFeatureDetector(
    /** Diagonal of the whole model. Size thresholds scale with this. */
    private val scopeDiag: Double,
) {
    private fun obroundOutline(a: Vec3, b: Vec3, axis: Vec3, radius: Double): List<Vec3> {
        // When a and b coincide, the frame's x axis stands in, so the outline becomes a circle.
        val along = (b - a).normalized().let { if (it.length() > 1e-9) it else Frame.from(a, axis, null).xAxis }
        val nrm = axis.cross(along).normalized().let { if (it.length() > 1e-9) it else Frame.from(a, axis, null).yAxis }
        val out = ArrayList<Vec3>()
        val steps = 16
        for (i in 0..steps) {
            // t runs from pi/2 down to -pi/2, a half circle around b from the +nrm side to the
            // -nrm side. The second loop continues around a, giving 34 points in a ring that is
            // not explicitly closed.
            val t = PI / 2.0 - PI * i / steps
            out.add(b + nrm * (sin(t) * radius) + along * (cos(t) * radius))
        }
        for (i in 0..steps) {
            val t = -PI / 2.0 - PI * i / steps
            out.add(a + nrm * (sin(t) * radius) + along * (cos(t) * radius))
        }
        return out
    }

    private fun analyticClosedProfileLoops(
        edges: List<SnapEdge>,
        tf: Transform,
        closeTol: Double,
    ): List<ProfileLoop> {
        val segments = dedupeProfileSegments(
            edges.mapNotNull { analyticProfileSegment(it, tf, closeTol) },
            closeTol,
        )
        if (segments.isEmpty()) return emptyList()

        val used = BooleanArray(segments.size)
        val loops = mutableListOf<ProfileLoop>()
        for (seed in segments.indices) {
            if (used[seed]) continue
            val first = segments[seed]
            used[seed] = true
            val pts = first.points.toMutableList()
            var exact = first.exact
            var tail = first.end
            var guard = 0
            // A segment that already closes on itself, such as a full-circle arc, is a loop on its
            // own.
            if (first.start.distanceTo(first.end) <= closeTol) {
                cleanClosedLoop(pts, closeTol)?.let { loops.add(ProfileLoop(it, exact)) }
                continue
            }
            // Each pass either closes the loop, stops, or uses up one segment, so capping passes
            // at the segment count ends the walk. A chain that never closes is dropped, and its
            // segments stay marked used.
            while (guard++ < segments.size) {
                if (tail.distanceTo(pts.first()) <= closeTol) {
                    // Repeats the first point so cleanClosedLoop sees a closed ring.
                    pts.add(pts.first())
                    cleanClosedLoop(pts, closeTol)?.let { loops.add(ProfileLoop(it, exact)) }
                    break
                }
                var nextIdx = -1
                var reverse = false
                for (i in segments.indices) {
                    if (used[i]) continue
                    val cand = segments[i]
                    val dStart = tail.distanceTo(cand.start)
                    val dEnd = tail.distanceTo(cand.end)
                    if (dStart <= closeTol || dEnd <= closeTol) {
                        nextIdx = i
                        // A candidate whose end touches the tail is walked backwards, and its
                        // start becomes the new tail.
                        reverse = dEnd < dStart
                        break
                    }
                }
                if (nextIdx < 0) break
                used[nextIdx] = true
                val next = segments[nextIdx]
                // A loop is exact only if every segment in it is exact.
                exact = exact && next.exact
                val add = if (reverse) next.points.asReversed() else next.points
                // The first point of the attached segment equals the current tail within
                // tolerance, so it is skipped to avoid a doubled vertex at each joint.
                pts.addAll(add.drop(1))
                tail = if (reverse) next.start else next.end
            }
        }
        return loops
    }

    private fun dedupeProfileSegments(
        segments: List<ProfileSegment>,
        closeTol: Double,
    ): List<ProfileSegment> {
        val out = mutableListOf<ProfileSegment>()
        for (segment in segments) {
            // Two segments with matching endpoints in either direction count as duplicates
            // whatever their shape between, and the first one seen is kept.
            val duplicate = out.any {
                (it.start.distanceTo(segment.start) <= closeTol &&
                    it.end.distanceTo(segment.end) <= closeTol) ||
                    (it.start.distanceTo(segment.end) <= closeTol &&
                        it.end.distanceTo(segment.start) <= closeTol)
            }
            if (!duplicate) out.add(segment)
        }
        return out
    }

    private fun analyticProfileSegment(
        edge: SnapEdge,
        tf: Transform,
        closeTol: Double,
    ): ProfileSegment? = when (edge) {
        is SnapEdge.Line -> {
            val a = tf.apply(edge.a)
            val b = tf.apply(edge.b)
            if (a.distanceTo(b) <= closeTol) null else ProfileSegment(a, b, listOf(a, b), true)
        }
        is SnapEdge.Arc -> {
            val sweep = edge.sweep
            // About one chord per 10 degrees, kept within 8..96. A 90 degree arc gives 9 chords, a
            // 30 degree arc gives 8 and a full circle gives 36.
            val segs = ceil(abs(sweep) / (PI / 18.0)).toInt().coerceIn(8, 96)
            val pts = List(segs + 1) { i ->
                val a = edge.a0 + sweep * i / segs
                tf.apply(edge.center + edge.xAxis * (cos(a) * edge.r1) + edge.yAxis * (sin(a) * edge.r2))
            }
            val a = pts.first()
            val b = pts.last()
            // Unlike lines and polylines, an arc whose ends meet is kept, so full circles survive
            // as closed segments.
            if (edge.r1 <= 0.0 || edge.r2 <= 0.0) {
                null
            } else {
                ProfileSegment(a, b, pts, edge.exact)
            }
        }
        is SnapEdge.Poly -> {
            if (edge.pts.size < 2) {
                null
            } else {
                val pts = edge.pts.map(tf::apply)
                val a = pts.first()
                val b = pts.last()
                if (a.distanceTo(b) <= closeTol) null else ProfileSegment(a, b, pts, edge.exact)
            }
        }
    }

    private fun cleanClosedLoop(points: List<Vec3>, closeTol: Double): List<Vec3>? {
        if (points.size < 4) return null
        if (points.first().distanceTo(points.last()) > closeTol) return null
        val clean = mutableListOf<Vec3>()
        // The closing duplicate is left out, and points closer than half the tolerance to the
        // previous kept point are merged.
        for (p in points.dropLast(1)) {
            if (clean.isEmpty() || clean.last().distanceTo(p) > closeTol * 0.5) clean.add(p)
        }
        if (clean.size > 1 && clean.first().distanceTo(clean.last()) <= closeTol * 0.5) {
            clean.removeAt(clean.lastIndex)
        }
        // Fewer than 4 distinct corners cannot bound an opening worth classifying.
        return clean.takeIf { it.size >= 4 }
    }

    private fun classifyProfileLoop(points: List<Vec3>, exact: Boolean): ManufacturingFeature? {
        bump("loop:seen")
        // Loops tracing the model's own outer profile are not cutouts.
        if (isOuterModelProfile(points)) {
            bump("loop:outerProfile")
            return null
        }

        val normal = newellNormal(points)
        if (normal.length() < 1e-9) {
            bump("loop:degenNormal")
            return null
        }
        // Vertex average, not area centroid, so densely sampled arcs pull the center toward them.
        val center = points.fold(Vec3(0.0, 0.0, 0.0)) { acc, p -> acc + p }
            .times(1.0 / points.size)
        val frame = Frame.from(center, normal, null)
        val uvPoints = points.map(frame::toUV)
        val uMin = uvPoints.minOf { it.first }
        val uMax = uvPoints.maxOf { it.first }
        val vMin = uvPoints.minOf { it.second }
        val vMax = uvPoints.maxOf { it.second }
        val profileLength = uMax - uMin
        val profileWidth = vMax - vMin
        val shortSide = min(profileLength, profileWidth)
        val longSide = maxOf(profileLength, profileWidth)
        // With a diagonal of 50000, the floor is 5 rather than 3.
        val minAllowed = max(3.0, scopeDiag * 1e-4)
        if (!shortSide.isFinite() || !longSide.isFinite() ||
            shortSide < minAllowed || longSide < minAllowed
        ) {
            bump("loop:tooSmall")
            return null
        }
        val profileAreaMm2 = abs(polygonArea(uvPoints))
        // A 10 x 40 bounding box needs at least 40 of area to count as an opening.
        if (profileAreaMm2 < shortSide * longSide * 0.10) {
            bump("loop:thin")
            return null
        }
        if (!profileInteriorLooksOpen(points, center, normal)) {
            bump("loop:interiorClosed")
            return null
        }

        val aspect = if (shortSide > 1e-9) longSide / shortSide else Double.POSITIVE_INFINITY
        val maxDeviation = points.maxOf { kotlin.math.abs(it.minus(center).dot(normal.normalized())) }
        // Openings whose boundary bends out of the fitted plane are kept as
        // special cutouts instead of being forced into a slot shape.
        val nonPlanar = maxDeviation > max(0.8, scopeDiag * 0.006)
        if (!nonPlanar && isCircleLikeProfile(uvPoints, aspect)) {
            // Mean of the two extents, halved. Extents 10 and 12 give radius 5.5.
            val radius = (shortSide + longSide) * 0.25
            return ManufacturingFeature(
                id = manufacturingFeatureId(ManufacturingFeatureKind.ROUND_HOLE, center, radius, profileAreaMm2),
                kind = ManufacturingFeatureKind.ROUND_HOLE,
                center = center,
                axis = normal,
                radius = radius,
                isThroughHole = true,
                exactAxis = exact,
                profilePoints = listOf(points),
            )
        }
        if (!nonPlanar && exact) {
            val significantCorners = significantCornerCount(uvPoints, shortSide)
            val areaFill = profileAreaMm2 / (shortSide * longSide)
            // With 60 profile points, up to 10 significant corners still count as smooth.
            val smoothEnough = significantCorners <= max(4, points.size / 6)
            val arcRich = points.size >= 12 && significantCorners <= 6
            val kind = when {
                isRectangularProfile(areaFill, significantCorners) ->
                    ManufacturingFeatureKind.RECTANGULAR_SLOT
                isEllipticalProfile(aspect, areaFill, significantCorners, points.size) ->
                    ManufacturingFeatureKind.ELLIPTICAL_SLOT
                isOblongProfile(aspect, areaFill, significantCorners, points.size, smoothEnough, arcRich) ->
                    ManufacturingFeatureKind.OBLONG_SLOT
                else -> ManufacturingFeatureKind.SPECIAL_CUTOUT
            }
            return ManufacturingFeature(
                id = manufacturingFeatureId(kind, center, shortSide, longSide, profileAreaMm2),
                kind = kind,
                center = center,
                axis = normal,
                widthMm = shortSide,
                lengthMm = longSide,
                exactAxis = exact,
                profilePoints = listOf(points),
            )
        }
        bump(if (nonPlanar) "loop:formedOpening" else "loop:sampledOpening")
        return ManufacturingFeature(
            id = manufacturingFeatureId(
                ManufacturingFeatureKind.SPECIAL_CUTOUT,
                center,
                shortSide,
                longSide,
                profileAreaMm2,
            ),
            kind = ManufacturingFeatureKind.SPECIAL_CUTOUT,
            center = center,
            axis = normal,
            widthMm = shortSide,
            lengthMm = longSide,
            exactAxis = false,
            profilePoints = listOf(points),
        )
    }

    private fun isRectangularProfile(areaFill: Double, corners: Int): Boolean =
        areaFill >= 0.88 && corners in 4..6

    private fun isEllipticalProfile(
        aspect: Double,
        areaFill: Double,
        corners: Int,
        pointCount: Int,
    ): Boolean {
        val smoothEnough = corners <= max(5, pointCount / 8)
        // A true ellipse fills pi/4, about 0.785, of its bounding box, which sits inside this
        // band.
        return aspect >= 1.12 && areaFill in 0.66..0.86 && smoothEnough
    }
}
