/*
 * Evaluates an extruded surface. tu picks a point on the profile curve, and sv slides that point
 * along dHat between vmin and vmax.
 */
package com.bralevio.step

import kotlin.jvm.internal.Ref

internal class ExtrusionEval(
    dHat: Vec3,
    vmin: Ref.DoubleRef,
    vmax: Ref.DoubleRef,
    sign: Double,
    m: Int,
    cleanProfile: List<Vec3>,
) : (Double, Double) -> Pair<Vec3, Vec3> {
    private val dHat = dHat
    private val vmin = vmin
    private val vmax = vmax
    private val sign = sign
    private val m = m
    private val cleanProfile = cleanProfile
    override fun invoke(tu: Double, sv: Double): Pair<Vec3, Vec3> {
        val base = Tessellator.extrusionCurveAt(m, cleanProfile, tu)
        // vmin and vmax are read through shared refs on every call, so bounds changed after
        // construction still apply. For example, sv = 0.5 over 0..10 slides the point 5 units.
        val slide = vmin.element + sv * (vmax.element - vmin.element)
        val p = base + dHat * slide
        val tanP = Tessellator.extrusionTanAt(m, cleanProfile, tu)
        // Normal is the profile tangent crossed with the extrusion direction.
        val n = (tanP.cross(dHat)).normalized() * sign
        return Pair(p, n)
    }
}
