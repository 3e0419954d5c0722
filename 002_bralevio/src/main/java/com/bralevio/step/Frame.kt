package com.bralevio.step

import kotlin.math.abs

/** An orthonormal placement: origin and three unit axes. */
class Frame(val origin: Vec3, val xAxis: Vec3, val yAxis: Vec3, val zAxis: Vec3) {
    /** Coordinates of [p] along the frame's x and y axes. */
    fun toUV(p: Vec3): Pair<Double, Double> {
        val d = p - origin
        return d.dot(xAxis) to d.dot(yAxis)
    }

    companion object {
        /** z follows [z] (fallback +Z); x is [ref] made perpendicular to z (fallback a world axis); y = z × x. */
        fun from(origin: Vec3, z: Vec3, ref: Vec3?): Frame {
            val zz = z.normalized().let { if (it.length() > 1e-9) it else Vec3(0.0, 0.0, 1.0) }
            var x = ref?.let { it - zz * it.dot(zz) } ?: Vec3(0.0, 0.0, 0.0)
            if (x.length() < 1e-9) x = if (abs(zz.x) < 0.9) Vec3(1.0, 0.0, 0.0) else Vec3(0.0, 1.0, 0.0)
            x = (x - zz * x.dot(zz)).normalized()
            return Frame(origin, x, zz.cross(x).normalized(), zz)
        }
    }
}
