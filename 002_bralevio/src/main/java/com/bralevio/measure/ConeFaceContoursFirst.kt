/*
 * Binds a cone surface, its tanSemi value, frame axes, transform, origin and axis direction, so
 * that each UV pair maps to a 3D point.
 */
package com.bralevio.measure

import com.bralevio.step.OwnedSurface
import com.bralevio.step.OwnedUv
import com.bralevio.step.Transform
import com.bralevio.step.Vec3

internal class ConeFaceContoursFirst(
    private val surface: OwnedSurface.Cone,
    private val tanSemi: Double,
    private val xAxis: Vec3,
    private val yAxis: Vec3,
    private val tf: Transform,
    private val origin: Vec3,
    private val axisDir: Vec3,
) : (OwnedUv) -> Vec3 {
    /**
     * Every captured value passes unchanged to SectionContourProfile.evalConeFaceUv, so only uv
     * differs between calls.
     */
    override fun invoke(uv: OwnedUv): Vec3 =
        SectionContourProfile.evalConeFaceUv(
            surface, tanSemi, xAxis, yAxis, tf, origin, axisDir, uv,
        )
}
