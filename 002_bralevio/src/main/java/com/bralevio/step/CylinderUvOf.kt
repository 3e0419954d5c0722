/*
 * Inverts a cylinder point back to unit (u, v), which reverses CylinderEval's mapping.
 */
package com.bralevio.step

import kotlin.math.atan2

// P = O + r(cos u·X + sin u·Y) + v·Z → u=atan2 (angleUnit), v linear (unitBetween).
internal class CylinderUvOf(
    f: Frame,
    t: Tessellator,
    uRange: Pair<Double, Double>,
    v0: Double,
    v1: Double,
) : (Vec3) -> DoubleArray {
    private val frame = f
    private val tessellator = t
    private val uRange = uRange
    private val v0 = v0
    private val v1 = v1
    override fun invoke(p: Vec3): DoubleArray {
        val d = p - frame.origin
        val u = atan2(d.dot(frame.yAxis), d.dot(frame.xAxis))
        // r is not needed here: atan2 uses only the direction in the X–Y plane, and the height is
        // the projection onto Z.
        return doubleArrayOf(tessellator.angleUnit(u, uRange), tessellator.unitBetween(d.dot(frame.zAxis), v0, v1))
    }
}
