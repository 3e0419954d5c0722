/*
 * Evaluates a surface of revolution. t samples the profile curve, and u becomes an angle in uRange
 * that rotates that profile point about the axis through axisLoc. The result is the point with a
 * signed unit normal.
 */
package com.bralevio.step

internal class RevolutionEval(
    uRange: Pair<Double, Double>,
    t: Tessellator,
    axisLoc: Vec3,
    axis: Vec3,
    sign: Double,
    m: Int,
    poly: List<Vec3>,
) : (Double, Double) -> Pair<Vec3, Vec3> {
    private val uRange = uRange
    private val tessellator = t
    private val axisLoc = axisLoc
    private val axis = axis
    private val sign = sign
    private val m = m
    private val poly = poly
    override fun invoke(u: Double, t: Double): Pair<Vec3, Vec3> {
        val a = uRange.first + u * (uRange.second - uRange.first)
        val rv = Tessellator.revolutionCurveAt(m, poly, t)
        val p = tessellator.rotateAboutAxis(rv, axisLoc, axis, a)
        val rel = p - axisLoc
        val onAxis = axisLoc + axis * rel.dot(axis)
        // revT is the direction the point moves as the angle grows. It is perpendicular to both
        // the axis and the radius.
        val revT = axis.cross(p - onAxis)
        val profT = Tessellator.revolutionTanAt(m, poly, t)
        val rt = tessellator.rotateDir(profT, axis, a)
        // Points on the axis have no defined normal; fall back to the axis itself.
        val raw = revT.cross(rt)
        val n = if (raw.length() < 1e-12) axis else (raw.normalized()) * sign
        return Pair(p, n)
    }
}
