/*
 * Turns a UV pair into a 3D torus point by using the stored axes, origin, radii and axis
 * direction.
 */
package com.bralevio.measure

import com.bralevio.step.OwnedUv
import com.bralevio.step.Vec3

internal class TorusTraced(
    private val xAxis: Vec3,
    private val yAxis: Vec3,
    private val origin: Vec3,
    private val majorRadius: Double,
    private val minorRadius: Double,
    private val axisDir: Vec3,
) : (OwnedUv) -> Vec3 {
    /**
     * Named arguments tie each value to its parameter, so the two radii cannot be swapped by
     * mistake.
     */
    override fun invoke(uv: OwnedUv): Vec3 =
        SectionContourProfile.evalTorusFaceUv(
            xAxis = xAxis, yAxis = yAxis, origin = origin,
            majorRadius = majorRadius, minorRadius = minorRadius,
            axisDir = axisDir, uv = uv,
        )
}
