/*
 * Maps unit (u, t) to a point and unit normal on a cone patch: u spreads over uRange as an angle
 * and t over the heights v0..v1.
 */
package com.bralevio.step

import kotlin.math.cos
import kotlin.math.sin

internal class ConeEval(
    uRange: Pair<Double, Double>,
    v0: Double,
    v1: Double,
    f: Frame,
    r0: Double,
    tanS: Double,
    sameSense: Boolean,
) : (Double, Double) -> Pair<Vec3, Vec3> {
    private val uRange = uRange
    private val v0 = v0
    private val v1 = v1
    private val frame = f
    private val r0 = r0
    private val tanS = tanS
    private val sameSense = sameSense
    override fun invoke(u: Double, t: Double): Pair<Vec3, Vec3> {
        val uu = uRange.first + u * (uRange.second - uRange.first)
        val gv = v0 + t * (v1 - v0)
        val ring = frame.xAxis * cos(uu) + frame.yAxis * sin(uu)
        // The radius is r0 + tanS·gv, so r0 = 2, tanS = 0.5 and gv = 4 give a radius of 4. The
        // normal leans back along the axis by tanS.
        return Pair(
            frame.origin + ring * (r0 + tanS * gv) + frame.zAxis * gv,
            ((ring - frame.zAxis * tanS).normalized() * (if (sameSense) 1.0 else -1.0)),
        )
    }
}
