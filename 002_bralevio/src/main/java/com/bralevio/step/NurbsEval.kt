/*
 * Rescales unit (t, sv) into the surface's own u and v domains, then returns the point there and
 * its normal times sign.
 */
package com.bralevio.step

internal class NurbsEval(
    s: NurbsSurface,
    sign: Double,
) : (Double, Double) -> Pair<Vec3, Vec3> {
    private val s = s
    private val sign = sign
    override fun invoke(t: Double, sv: Double): Pair<Vec3, Vec3> {
        val u = s.uMin + t * (s.uMax - s.uMin)
        val v = s.vMin + sv * (s.vMax - s.vMin)
        return Pair(s.point(u, v), s.normal(u, v) * sign)
    }
}
