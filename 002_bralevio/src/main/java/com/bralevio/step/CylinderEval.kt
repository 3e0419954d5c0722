/*
 * Maps unit (u, t) to a point and normal on a cylinder of radius r. u spreads over uRange as an
 * angle and t over the axial heights v0..v1.
 */
package com.bralevio.step

import kotlin.math.cos
import kotlin.math.sin

internal class CylinderEval(
    uRange: Pair<Double, Double>,
    v0: Double,
    v1: Double,
    f: Frame,
    r: Double,
    sameSense: Boolean,
) : (Double, Double) -> Pair<Vec3, Vec3> {
    private val uRange = uRange
    private val v0 = v0
    private val v1 = v1
    private val frame = f
    private val r = r
    private val sameSense = sameSense
    override fun invoke(u: Double, t: Double): Pair<Vec3, Vec3> {
        val uu = uRange.first + u * (uRange.second - uRange.first)
        val gv = v0 + t * (v1 - v0)
        val ring = frame.xAxis * cos(uu) + frame.yAxis * sin(uu)
        // The normal is the radial ring direction itself, negated when sameSense is false.
        return Pair(frame.origin + ring * r + frame.zAxis * gv, ring * (if (sameSense) 1.0 else -1.0))
    }
}
