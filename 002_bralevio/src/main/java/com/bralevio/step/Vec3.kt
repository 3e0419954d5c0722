package com.bralevio.step

import kotlin.math.sqrt

/** A point or direction in model space, in double precision. */
data class Vec3(val x: Double, val y: Double, val z: Double) {
    operator fun plus(o: Vec3): Vec3 = Vec3(x + o.x, y + o.y, z + o.z)
    operator fun minus(o: Vec3): Vec3 = Vec3(x - o.x, y - o.y, z - o.z)
    operator fun times(s: Double): Vec3 = Vec3(x * s, y * s, z * s)
    fun dot(o: Vec3): Double = x * o.x + y * o.y + z * o.z
    fun cross(o: Vec3): Vec3 = Vec3(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x)
    fun length(): Double = sqrt(dot(this))

    /** A zero or non-finite vector gives the zero vector, so callers can test `length() > 1e-9`. */
    fun normalized(): Vec3 {
        val l = length()
        return if (l > 1e-300 && l.isFinite()) Vec3(x / l, y / l, z / l) else Vec3(0.0, 0.0, 0.0)
    }

    fun distanceTo(o: Vec3): Double = (this - o).length()
    fun isFinite(): Boolean = x.isFinite() && y.isFinite() && z.isFinite()
}

/** Newell's method: the unit normal of a closed (possibly non-convex) polygon, zero when it is degenerate. */
internal fun newellNormal(points: List<Vec3>): Vec3 {
    var nx = 0.0
    var ny = 0.0
    var nz = 0.0
    for (i in points.indices) {
        val a = points[i]
        val b = points[(i + 1) % points.size]
        nx += (a.y - b.y) * (a.z + b.z)
        ny += (a.z - b.z) * (a.x + b.x)
        nz += (a.x - b.x) * (a.y + b.y)
    }
    return Vec3(nx, ny, nz).normalized()
}
