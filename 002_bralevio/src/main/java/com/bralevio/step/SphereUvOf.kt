package com.bralevio.step

import kotlin.math.asin
import kotlin.math.atan2

// Inverts P = O + r(cos lon cos lat·X + sin lon cos lat·Y + sin lat·Z) to unit (lon, lat).
internal class SphereUvOf(
    f: Frame,
    r: Double,
    t: Tessellator,
    lonRange: Pair<Double, Double>,
    w0: Double,
    w1: Double,
) : (Vec3) -> DoubleArray {
    private val frame = f
    private val r = r
    private val tessellator = t
    private val lonRange = lonRange
    private val w0 = w0
    private val w1 = w1
    override fun invoke(p: Vec3): DoubleArray {
        val d = p - frame.origin
        // At the poles both atan2 arguments are near zero, so lon there is arbitrary.
        val lon = atan2(d.dot(frame.yAxis), d.dot(frame.xAxis))
        // The clamp keeps asin defined when rounding pushes z/r slightly past ±1, which would
        // otherwise give NaN.
        val lat = asin((d.dot(frame.zAxis) / r).coerceIn(-1.0, 1.0))
        return doubleArrayOf(tessellator.angleUnit(lon, lonRange), tessellator.unitBetween(lat, w0, w1))
    }
}
