/*
 * Inverts the torus parametrization by recovering both angles with atan2, then normalizing them
 * against uRange and vRange through the tessellator's angleUnit.
 */
package com.bralevio.step

import kotlin.Pair
import kotlin.math.atan2
import kotlin.math.hypot

/** Torus inverse: maps a point to normalized angular (u, v) within the given ranges. */
internal class TorusUv(
    private val frame: Frame, private val rMaj: Double, private val tessellator: Tessellator,
    private val uRange: Pair<Double, Double>, private val vRange: Pair<Double, Double>,
) : (Vec3) -> DoubleArray {
    override fun invoke(p: Vec3): DoubleArray {
        val d = p - frame.origin
        val major = atan2(d.dot(frame.yAxis), d.dot(frame.xAxis))
        // Signed distance past the major circle, which is negative for points on the inner half of
        // the tube.
        val t = hypot(d.dot(frame.xAxis), d.dot(frame.yAxis)) - rMaj
        val minor = atan2(d.dot(frame.zAxis), t)
        return doubleArrayOf(tessellator.angleUnit(major, uRange), tessellator.angleUnit(minor, vRange))
    }
}
