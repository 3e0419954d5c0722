/*
 * A segment between two planar points that can interpolate along itself, test whether it runs
 * parallel to another segment, and give the distance to a point.
 */
package com.bralevio.measure

internal data class PlanarSegment(val a: PlanarPoint, val b: PlanarPoint) {
    fun length(): Double = a.distanceTo(b)

    fun pointAt(t: Double): PlanarPoint = PlanarPoint(
        u = a.u + (b.u - a.u) * t,
        v = a.v + (b.v - a.v) * t,
    )

    fun directionAlignedWith(other: PlanarSegment): Boolean {
        val len = length()
        val otherLen = other.length()
        if (len <= 1e-9 || otherLen <= 1e-9) return false
        val dot = ((b.u - a.u) * (other.b.u - other.a.u) +
            (b.v - a.v) * (other.b.v - other.a.v)) / (len * otherLen)
        // The absolute cosine must be at least 0.9, so opposite directions also count; (3,4)
        // against (4,3) gives 24/25 = 0.96.
        return kotlin.math.abs(dot) >= 0.9
    }

    fun distanceTo(point: PlanarPoint): Double {
        val abU = b.u - a.u
        val abV = b.v - a.v
        val len2 = abU * abU + abV * abV
        if (len2 <= 1e-18) return a.distanceTo(point)

        // The projection is clamped to [0,1], so a point beyond either end is measured to the
        // nearer endpoint.
        val t = (((point.u - a.u) * abU + (point.v - a.v) * abV) / len2).coerceIn(0.0, 1.0)
        val closest = PlanarPoint(
            u = a.u + abU * t,
            v = a.v + abV * t,
        )
        return closest.distanceTo(point)
    }
}
