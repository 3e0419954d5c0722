/*
 * Evaluates a torus patch: the fractions (u, t) are interpolated into the major and minor angle
 * ranges, and the surface point is returned paired with its normal, reversed when sameSense is
 * false.
 */
package com.bralevio.step

import kotlin.Pair
import kotlin.math.cos
import kotlin.math.sin

/** Torus parametrization over (u major, v minor); θ = v, ring axis zAxis. */
internal class TorusEval(
    private val uRange: Pair<Double, Double>, private val vRange: Pair<Double, Double>,
    private val frame: Frame, private val rMaj: Double, private val rMin: Double, private val sameSense: Boolean,
) : (Double, Double) -> Pair<Vec3, Vec3> {
    override fun invoke(u: Double, t: Double): Pair<Vec3, Vec3> {
        val major = uRange.first + (uRange.second - uRange.first) * u
        val theta = vRange.first + (vRange.second - vRange.first) * t
        val radial = frame.xAxis * cos(major) + frame.yAxis * sin(major)
        // θ = 0 puts the point on the outer equator at distance rMaj + rMin from the axis, and θ =
        // π/2 lifts it rMin along zAxis.
        val pos = frame.origin + radial * (rMaj + rMin * cos(theta)) + frame.zAxis * (rMin * sin(theta))
        val outward = radial * cos(theta) + frame.zAxis * sin(theta)   // outward surface normal
        val normal = if (sameSense) outward else outward * -1.0
        return pos to normal
    }
}
