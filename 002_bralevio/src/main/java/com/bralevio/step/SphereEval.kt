/*
 * Maps unit (u, t) to a longitude in u0..u1 and a latitude in w0..w1, then returns the sphere
 * point and its radial normal.
 */
package com.bralevio.step

import kotlin.math.cos
import kotlin.math.sin

// P = O + r(cos u cos v·X + sin u cos v·Y + sin v·Z), u=longitude, v=latitude.
internal class SphereEval(
    u0: Double,
    u1: Double,
    w0: Double,
    w1: Double,
    f: Frame,
    r: Double,
    sameSense: Boolean,
) : (Double, Double) -> Pair<Vec3, Vec3> {
    private val u0 = u0
    private val u1 = u1
    private val w0 = w0
    private val w1 = w1
    private val frame = f
    private val r = r
    private val sameSense = sameSense
    override fun invoke(u: Double, t: Double): Pair<Vec3, Vec3> {
        val lon = u0 + u * (u1 - u0)
        val lat = w0 + t * (w1 - w0)
        val radial =
            (frame.xAxis * cos(lon) + frame.yAxis * sin(lon)) * cos(lat) + frame.zAxis * sin(lat)
        // The normal is the unit radial vector, so at lat = π/2 it equals Z for any longitude. It
        // is negated when sameSense is false.
        return Pair(
            frame.origin + radial * r,
            radial * (if (sameSense) 1.0 else -1.0),
        )
    }
}
