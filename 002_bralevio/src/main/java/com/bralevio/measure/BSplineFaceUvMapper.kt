/*
 * Adapts a B-spline surface and its transform into a function from UV parameters to a 3D point by
 * delegating to SectionContourProfile.evalBSplineFaceUv.
 */
package com.bralevio.measure

import com.bralevio.step.OwnedSurface
import com.bralevio.step.OwnedUv
import com.bralevio.step.Transform
import com.bralevio.step.Vec3

internal class BSplineFaceUvMapper(
    private val tf: Transform,
    private val surface: OwnedSurface.BSpline,
) : (OwnedUv) -> Vec3 {
    override fun invoke(uv: OwnedUv): Vec3 =
        SectionContourProfile.evalBSplineFaceUv(tf, surface, uv)
}
