package com.bralevio.step

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

class ManufacturingFeatureDetector(
    private val model: StepModel,
    private val scopeNodes: List<Node>,
    private val scopeDiag: Double,
    private val scopeTriangles: Int,
    private val debugFunnel: LinkedHashMap<String, Int>
) {
    // Wall-coverage probe around a feature axis: how much of the perimeter is a
    // real wall and in what sense (internal/concave vs external/convex).
    private fun wallProbe(center: Vec3, axis: Vec3, radius: Double, depth: Double): WallProbe {
        // A zero-length axis gives no orientation and no coverage.
        val n = axis.normalized().takeIf { it.length() > 1e-9 } ?: return WallProbe(null, 0.0)
        // The radial window is 0.8r..1.25r. For r = 4 that is 3.2..5.0.
        val rIn = radius * 0.80
        val rOut = radius * 1.25
        // For depth 10 and radius 3: 5 + max(0.5, 0.3) = 5.5 on each side of center.
        val halfh = depth * 0.5 + max(0.5, radius * 0.1)
        val bins = 6
        val binHit = BooleanArray(bins)
        var sum = 0.0
        var n2 = 0
        for (node in scopeNodes) {
            val mesh = model.meshes.getOrNull(node.meshIndex) ?: continue
            val positions = mesh.positions
            val normals = mesh.normals
            val indices = mesh.indices
            val t = node.effectiveTransform()
            var i = 0
            // Trailing indices that do not form a full triangle are ignored.
            while (i + 2 < indices.size) {
                val ia = indices[i]; val ib = indices[i + 1]; val ic = indices[i + 2]; i += 3
                val a = worldVertex(positions, ia, t)
                val b = worldVertex(positions, ib, t)
                val c = worldVertex(positions, ic, t)
                val cent = a.plus(b).plus(c).times(1.0 / 3.0)
                // Axial extent slightly beyond the measured depth (axial error).
                val h = cent.minus(center).dot(n)
                if (abs(h) > halfh) continue
                // Radial distance from the measured axis (radius error).
                val radial = cent.minus(center).minus(n.times(h))
                val rad = radial.length()
                if (rad < rIn || rad > rOut) continue
                // Orientation: this faceted hole-wall triangle faces the axis radially.
                val w = radial.times(1.0 / rad)
                val na = t.applyDir(vertexNormal(normals, ia))
                val nb = t.applyDir(vertexNormal(normals, ib))
                val nc = t.applyDir(vertexNormal(normals, ic))
                val nm = na.plus(nb).plus(nc).times(1.0 / 3.0).normalized()
                // Missing normals or normals that cancel give no orientation, so the triangle is
                // skipped.
                if (nm.length() < 1e-6) continue
                val dot = nm.dot(w)
                // Written as a negated >= so a NaN dot, which fails every comparison, is rejected
                // too.
                if (!(abs(dot) >= 0.5)) continue // neither a concave hole wall nor a convex outer wall
                sum += dot; n2++
                val axialBin = (((h + halfh) / (2.0 * halfh)).coerceIn(0.0, 0.999_999) * bins).toInt()
                binHit[axialBin] = true
            }
        }
        // Fewer than 4 qualifying triangles is too little evidence, so the result is unknown with
        // no coverage.
        if (n2 < 4) return WallProbe(null, 0.0)
        val coverage = binHit.count { it }.toDouble() / bins
        val mean = sum / n2
        // Observed semantic, not an ownership claim: cylindrical wall normals facing the
        // axis are material around the measured hole; strongly outward normals are
        // material outside the measured bore.
        return WallProbe(
            when {
                // Means between -0.2 and 0.2 are mixed inward and outward walls and stay unknown.
                mean <= -0.2 -> true
                mean >= 0.2 -> false
                else -> null
            },
            coverage
        )
    }

    // Normal for a mesh vertex (transformed by the caller), or zero if no normals data.
    private fun vertexNormal(normals: FloatArray, index: Int): Vec3 {
        val base = index * 3
        // Short or absent normal data yields a zero vector instead of an out-of-range read.
        if (base + 2 >= normals.size) return Vec3(0.0, 0.0, 0.0)
        return Vec3(normals[base].toDouble(), normals[base + 1].toDouble(), normals[base + 2].toDouble())
    }

    // A cut is interior only if the longest run of outline samples with no material
    // just outside them stays within openLimit; otherwise it trims an edge.
    private fun isInteriorPiercing(feature: ManufacturingFeature, openLimit: Double): Boolean {
        // When the scope is too small or too large to scan, the check is skipped and the feature
        // is kept.
        if (scopeTriangles < 50 || scopeTriangles > 250_000) return true
        val axis = feature.axis?.normalized()?.takeIf { it.length() > 1e-9 } ?: return true
        val base = feature.outlines.firstOrNull()?.takeIf { it.size >= 3 } ?: return true
        val outline = resampleClosedLoop(base, 40)
        val centroid = outlineCenter(outline)
        val frame = Frame.from(centroid, axis, null)
        val thickness = feature.depth?.takeIf { it.isFinite() && it > 0.1 }
            ?: max(1.0, min(scopeDiag * 0.02, 6.0))
        val refAxial = centroid.dot(axis)
        // For thickness 2, band = max(4, 4) = 4. It is capped at 14 for thick parts.
        val band = max(thickness * 2.0, 4.0).coerceAtMost(14.0)
        val n = outline.size
        val open = BooleanArray(n)
        for (k in 0 until n) {
            val p = outline[k]
            val rv = p.minus(centroid).minus(axis.times(p.minus(centroid).dot(axis)))
            // Samples that lie on the axis have no outward direction and stay not open.
            val dir = rv.normalized().takeIf { it.length() > 1e-9 } ?: continue
            // The probe steps outward by 30% of the sample's radial distance, clamped to 0.8..6. A
            // distance of 10 gives 3.
            val margin = max(0.8, rv.length() * 0.3).coerceAtMost(6.0)
            val probe = p.plus(dir.times(margin))
            open[k] = !pointInLocalFootprint(probe, frame.xAxis, frame.yAxis, axis, refAxial, band)
        }
        // Longest run of open samples; the loop is walked twice so a run may wrap around.
        var maxRun = 0
        var run = 0
        // With n = 40 and every sample open, the run reaches 80, which is why the fraction clamps
        // it to n.
        for (k in 0 until n * 2) {
            if (open[k % n]) {
                run++
                if (run > maxRun) maxRun = run
            } else {
                run = 0
            }
        }
        // For example, 14 open samples in a row out of 40 give 0.35.
        val openFraction = min(maxRun, n).toDouble() / n
        // Buckets the fraction to tenths, so 0.35 counts under "openF4".
        bump("openF" + Math.round(openFraction * 10).toInt())
        val keep = openFraction <= openLimit
        if (!keep) bump("reject:edgeTrim")
        return keep
    }

    // True if the point, projected onto (u, v), lies inside any triangle whose mean
    // axial position is within band of refAxial.
    private fun pointInLocalFootprint(point: Vec3, u: Vec3, v: Vec3, axis: Vec3, refAxial: Double, band: Double): Boolean {
        val pu = point.dot(u)
        val pv = point.dot(v)
        for (node in scopeNodes) {
            val mesh = model.meshes.getOrNull(node.meshIndex) ?: continue
            val positions = mesh.positions
            val indices = mesh.indices
            val t = node.effectiveTransform()
            var i = 0
            while (i + 2 < indices.size) {
                val a = worldVertex(positions, indices[i], t)
                val b = worldVertex(positions, indices[i + 1], t)
                val c = worldVertex(positions, indices[i + 2], t)
                i += 3
                val triAxial = (a.dot(axis) + b.dot(axis) + c.dot(axis)) / 3.0
                if (abs(triAxial - refAxial) <= band &&
                    point2dInTriangle(pu, pv, a.dot(u), a.dot(v), b.dot(u), b.dot(v), c.dot(u), c.dot(v))
                ) return true
            }
        }
        return false
    }

    // Sign test: inside (or on an edge) when the three edge cross products do not disagree in sign.
    private fun point2dInTriangle(
        px: Double, py: Double,
        ax: Double, ay: Double,
        bx: Double, by: Double,
        cx: Double, cy: Double
    ): Boolean {
        val d1 = (px - bx) * (ay - by) - (ax - bx) * (py - by)
        val d2 = (px - cx) * (by - cy) - (bx - cx) * (py - cy)
        val d3 = (px - ax) * (cy - ay) - (cx - ax) * (py - ay)
        val hasNeg = d1 < 0.0 || d2 < 0.0 || d3 < 0.0
        val hasPos = d1 > 0.0 || d2 > 0.0 || d3 > 0.0
        // Zero cross products count as inside, so points on an edge or vertex pass.
        return !hasNeg || !hasPos
    }

    // Subdivides each edge of a closed loop so that sparse loops get roughly target points.
    private fun resampleClosedLoop(pts: List<Vec3>, target: Int): List<Vec3> {
        // Loops that are already dense, or have fewer than 2 points, are returned unchanged.
        if (pts.size >= target || pts.size < 2) return pts
        val out = ArrayList<Vec3>(target)
        val n = pts.size
        // Integer division means the result only approaches target. With 7 points and a target of
        // 40, segs = 5, giving 35 points.
        val segs = max(1, target / n)
        for (i in 0 until n) {
            val a = pts[i]
            val b = pts[(i + 1) % n]
            for (s in 0 until segs) {
                // s stops before segs, so each edge's end point is added only once, as the next
                // edge's start.
                out.add(a.plus(b.minus(a).times(s.toDouble() / segs)))
            }
        }
        return out
    }

    // A face perpendicular to the axis on a ring just outside the bore rim proves the
    // opening has a top or bottom wall.
    private fun hasPerpendicularCapFace(feature: ManufacturingFeature, axis: Vec3, radius: Double): Boolean {
        if (scopeTriangles < 50 || scopeTriangles > 250_000) return true
        // The tolerance scales with the scope: scopeDiag = 500 gives 0.6, and it is bounded to
        // 0.15..0.9.
        val tol = max(0.15, min(0.9, scopeDiag * 0.0012))
        val ringOffset = max(0.3, radius * 0.25)
        val centers = feature.outlines
            .mapNotNull { o -> if (o.isNotEmpty()) outlineCenter(o) else null }
        // At most two rim centers are tested. The feature center is used when no outline has
        // points.
        val locations = (if (centers.isEmpty()) listOf(feature.center) else centers).take(2)
        for (c in locations) {
            val frame = Frame.from(c, axis, null)
            var hits = 0
            val n = 20
            for (i in 0 until n) {
                val theta = 2.0 * PI * i / n
                val p = c.plus(frame.xAxis.times(cos(theta)).plus(frame.yAxis.times(sin(theta))).times(radius + ringOffset))
                if (modelHasSurfaceAt(p, axis, tol)) hits++
            }
            // 6 of the 20 ring samples (30%) must land on a cap face.
            if (hits >= 6) return true
        }
        return false
    }

    // A bore is a through hole only when the anchor ring has a bounded solid annulus
    // around it.
    private fun circleHasSurroundingSheetSupport(feature: ManufacturingFeature, axis: Vec3, radius: Double): Boolean {
        // Recorded before the early return, so the count is logged even when the check is skipped.
        debugFunnel["scopeTri"] = scopeTriangles
        if (scopeTriangles < 50 || scopeTriangles > 250_000) return true
        val depth = feature.depth ?: 0.0
        // A through bore deeper than six radii needs only 16 of 24 rays instead of 21.
        val relaxedThroughSupport = feature.through && depth > radius * 6.0
        // With radius 5 and depth 2: min(1.1, max(0.45, 1.3)) = 1.1, then max(0.18, 1.1) = 1.1.
        val ringOffset = max(0.18, min(radius * 0.22, max(0.45, depth * 0.65)))
        val rays = 24
        val required = if (relaxedThroughSupport) 16 else 21
        val centers = feature.outlines
            .mapNotNull { outline -> if (outline.isNotEmpty()) outlineCenter(outline) else null }
        val locations = (if (centers.isEmpty()) listOf(feature.center) else centers).take(2)
        val tolerance = max(0.08, min(0.55, scopeDiag * 0.00075))
        // A long through bore needs one supported rim; otherwise every rim must be supported.
        if (relaxedThroughSupport) {
            return locations.any { supportedAt(axis, rays, required, radius, ringOffset, tolerance, relaxedThroughSupport, it) }
        }
        return locations.all { supportedAt(axis, rays, required, radius, ringOffset, tolerance, relaxedThroughSupport, it) }
    }

    private fun modelHasSurfaceAt(point: Vec3, axis: Vec3, planeTol: Double): Boolean {
        // The bounding-box prefilter is grown by at least 0.2 even when planeTol is tighter. The
        // exact plane test still uses planeTol.
        val enclosureCandidateTol = max(planeTol, 0.2)
        for (node in scopeNodes) {
            val mesh = model.meshes.getOrNull(node.meshIndex) ?: continue
            val positions = mesh.positions
            var i = 0
            val indices = mesh.indices
            val t = node.effectiveTransform()
            while (i + 2 < indices.size) {
                val a = worldVertex(positions, indices[i], t)
                val b = worldVertex(positions, indices[i + 1], t)
                val c = worldVertex(positions, indices[i + 2], t)
                i += 3
                if (!pointNearTriangleBounds(point, a, b, c, enclosureCandidateTol)) continue
                val normal = b.minus(a).cross(c.minus(a)).normalized()
                // Only faces whose normal is within about 44 degrees of the axis count as caps.
                if (normal.length() <= 1e-9 || abs(normal.dot(axis)) < 0.72) continue
                if (abs(point.minus(a).dot(normal)) <= planeTol && pointInTriangle(point, a, b, c, planeTol)) return true
            }
        }
        return false
    }

    // Orientation-independent variant of modelHasSurfaceAt: a face of any direction
    // through the point counts.
    private fun modelHasAnySurfaceAt(point: Vec3, planeTol: Double): Boolean {
        val enclosureCandidateTol = max(planeTol, 0.2)
        for (node in scopeNodes) {
            val mesh = model.meshes.getOrNull(node.meshIndex) ?: continue
            val positions = mesh.positions
            var i = 0
            val indices = mesh.indices
            val t = node.effectiveTransform()
            while (i + 2 < indices.size) {
                val a = worldVertex(positions, indices[i], t)
                val b = worldVertex(positions, indices[i + 1], t)
                val c = worldVertex(positions, indices[i + 2], t)
                i += 3
                if (!pointNearTriangleBounds(point, a, b, c, enclosureCandidateTol)) continue
                val normal = b.minus(a).cross(c.minus(a)).normalized()
                if (normal.length() <= 1e-9) continue
                if (abs(point.minus(a).dot(normal)) <= planeTol && pointInTriangle(point, a, b, c, planeTol)) return true
            }
        }
        return false
    }

    private fun worldVertex(positions: FloatArray, index: Int, transform: Transform): Vec3 {
        val base = index * 3
        return transform.apply(
            Vec3(positions[base].toDouble(), positions[base + 1].toDouble(), positions[base + 2].toDouble())
        )
    }

    // Cheap prefilter: is the point inside the triangle's bounding box grown by tol?
    private fun pointNearTriangleBounds(point: Vec3, a: Vec3, b: Vec3, c: Vec3, tol: Double): Boolean {
        val minX = min(a.x, min(b.x, c.x)) - tol
        val minY = min(a.y, min(b.y, c.y)) - tol
        val minZ = min(a.z, min(b.z, c.z)) - tol
        val maxX = max(a.x, max(b.x, c.x)) + tol
        val maxY = max(a.y, max(b.y, c.y)) + tol
        val maxZ = max(a.z, max(b.z, c.z)) + tol
        return point.x in minX..maxX && point.y in minY..maxY && point.z in minZ..maxZ
    }
}
