/*
 * Snaps are turned into selections, two selections are measured against each other, and the result
 * is flattened into a stored measurement. The measure function always gives the straight-line
 * distance and the per-axis deltas. It adds a perpendicular distance or an angle when faces or
 * edges are involved, using the two private distance helpers. The exactness of the two selections
 * is combined, and a fully exact pair is reported as derived exact.
 */
package com.bralevio.measure

import com.bralevio.step.SnapProvenance
import com.bralevio.step.Vec3
import kotlin.math.abs
import kotlin.math.acos

/**
 * A missing edge direction defaults to the X axis and a missing face normal to the Z axis.
 */
fun Snap.toSelection(): MSel = when (type) {
    SnapType.EDGE -> {
        val sel = MSel.Edge(point, dir ?: Vec3(1.0, 0.0, 0.0), exact, exactness, exactnessReason, segA, segB)
        sel.owner = owner()
        sel
    }
    SnapType.FACE -> {
        val sel = MSel.Face(point, normal ?: Vec3(0.0, 0.0, 1.0), exact, exactness, exactnessReason)
        sel.owner = owner()
        sel
    }
    else -> MSel.Point(point, type, exact, exactness, exactnessReason, radius, axis, depth, owner())
}

// A snap only has an owner when it belongs to a known mesh.
private fun Snap.owner(): SelectionOwner? {
    val mesh = ownerMeshIndex ?: return null
    return SelectionOwner(mesh, ownerNodeIndex, ownerName, localPoint, provenance)
}

/**
 * This needs d to be unit length. For example, p (0,3,0), o at the origin and d (1,0,0) give w·d
 * of 0, so the distance is 3.
 */
private fun pointToLine(p: Vec3, o: Vec3, d: Vec3): Double {
    val w = p - o
    return (w - d * w.dot(d)).length()
}

private fun pointToSegment(p: Vec3, a: Vec3, b: Vec3): Double {
    val ab = b - a
    val len2 = ab.dot(ab)
    if (len2 < 1e-18) return p.distanceTo(a)
    // With a (0,0,0), b (2,0,0) and p (3,1,0), t is 1.5, which is clamped to 1, giving a distance
    // of √2 to b.
    val t = ((p - a).dot(ab) / len2).coerceIn(0.0, 1.0)
    return p.distanceTo(a + ab * t)
}

fun measure(a: MSel, b: MSel): MeasureResult {
    val pa = a.point; val pb = b.point
    val d = pb - pa
    val direct = d.length()
    var perp: Double? = null; var ang: Double? = null

    // Face cases are tested first, so a face paired with an edge gets only the face's
    // perpendicular distance, and two points set neither value.
    when {
        a is MSel.Face && b is MSel.Face -> {
            val dot = a.normal.dot(b.normal).coerceIn(-1.0, 1.0)
            // Normals within 0.001 of parallel give the gap along a's normal. Otherwise the angle
            // between the normals is reported, so a dot of 0 gives 90 degrees.
            if (abs(abs(dot) - 1.0) < 0.001) perp = abs((pb - pa).dot(a.normal))
            else ang = Math.toDegrees(acos(dot))
        }
        a is MSel.Face -> perp = abs((pb - pa).dot(a.normal))
        b is MSel.Face -> perp = abs((pa - pb).dot(b.normal))
        a is MSel.Edge && b is MSel.Edge -> {
            val da = a.dir.normalized(); val db = b.dir.normalized()
            if (da.length() > 1e-9 && db.length() > 1e-9) {
                val dot = da.dot(db).coerceIn(-1.0, 1.0)
                // Using abs keeps the angle at or below 90 degrees, so a dot of -0.5 gives 60.
                ang = Math.toDegrees(acos(abs(dot)))
                if (abs(abs(dot) - 1.0) < 0.001) perp = pointToLine(pb, pa, da)
            }
        }
        // Prefer the bounded segment; fall back to the infinite line through the edge.
        a is MSel.Edge -> perp =
            (a.segA?.let { a0 -> a.segB?.let { b0 -> pointToSegment(pb, a0, b0) } })
                ?: a.dir.normalized().takeIf { it.length() > 1e-9 }?.let { pointToLine(pb, pa, it) }
        b is MSel.Edge -> perp =
            (b.segA?.let { a0 -> b.segB?.let { b0 -> pointToSegment(pa, a0, b0) } })
                ?: b.dir.normalized().takeIf { it.length() > 1e-9 }?.let { pointToLine(pa, pb, it) }
    }

    val radius = (a as? MSel.Point)?.radius ?: (b as? MSel.Point)?.radius
    val depth  = (a as? MSel.Point)?.depth  ?: (b as? MSel.Point)?.depth
    val combinedExactness = ExactnessLevel.combine(a.exactness, b.exactness)
    // A fully exact pair becomes DERIVED_EXACT with an extra reason, and the legacy exact flag
    // follows that level.
    val exactness = if (combinedExactness == ExactnessLevel.EXACT) ExactnessLevel.DERIVED_EXACT else combinedExactness
    val reason = if (combinedExactness == ExactnessLevel.EXACT) {
        ExactnessReason.combine(
            exactness,
            "Exact measurement requires trusted reference validation after measurement math",
            a.exactnessReason,
            b.exactnessReason,
        )
    } else {
        ExactnessReason.combine(exactness, a.exactnessReason, b.exactnessReason)
    }
    return MeasureResult(
        pa, pb, direct, abs(d.x), abs(d.y), abs(d.z), perp, ang,
        "${a.label} ↔ ${b.label}",
        exactness.isLegacyExact,
        radius, depth,
        a.owner, b.owner,
        exactness,
        reason,
    )
}

/**
 * For an end with no owner, the owner fields stay null and the provenance falls back to
 * SnapProvenance.EMPTY.
 */
fun MeasureResult.toMeasurement(
    worksetId: String = "assembly",
    worksetName: String = "Assembly / Cross-Part",
): Measurement = Measurement(
    a = a, b = b,
    valueMm = direct, exact = exact,
    dx = dx, dy = dy, dz = dz,
    perpendicular = perpendicular, angle = angle,
    kind = kind, radius = radius, depth = depth,
    worksetId = worksetId, worksetName = worksetName,
    aOwnerMeshIndex = aOwner?.meshIndex,
    bOwnerMeshIndex = bOwner?.meshIndex,
    aOwnerNodeIndex = aOwner?.nodeIndex,
    bOwnerNodeIndex = bOwner?.nodeIndex,
    aOwnerName = aOwner?.name,
    bOwnerName = bOwner?.name,
    aLocal = aOwner?.localPoint,
    bLocal = bOwner?.localPoint,
    exactness = exactness,
    exactnessReason = exactnessReason,
    aProvenance = aOwner?.provenance ?: SnapProvenance.EMPTY,
    bProvenance = bOwner?.provenance ?: SnapProvenance.EMPTY,
)
