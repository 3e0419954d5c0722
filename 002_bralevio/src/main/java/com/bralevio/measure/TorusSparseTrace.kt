/*
 * Wraps a fixed torus frame, meaning its axes, origin, radii and axis direction, as a function
 * that returns the torus point for each UV pair.
 */
package com.bralevio.measure

import com.bralevio.step.OwnedUv
import com.bralevio.step.Vec3

internal class TorusSparseTrace(
    private val xAxis: Vec3,
    private val yAxis: Vec3,
    private val origin: Vec3,
    private val majorRadius: Double,
    private val minorRadius: Double,
    private val axisDir: Vec3,
) : (OwnedUv) -> Vec3 {
    override fun invoke(uv: OwnedUv): Vec3 =
        SectionContourProfile.evalTorusFaceUv(
            xAxis, yAxis, origin, majorRadius, minorRadius, axisDir, uv,
        )
}
