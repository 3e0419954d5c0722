/*
 * Maps a single u parameter to a profile point through
 * SectionContourProfile.profileAtLinearExtrusion, with the surface, total length, profile and
 * transform fixed when the object is built.
 */
package com.bralevio.measure

import com.bralevio.step.OwnedSurface
import com.bralevio.step.Transform
import com.bralevio.step.Vec3

internal class LinearExtrusionDirectUv(
    private val surface: OwnedSurface.LinearExtrusion,
    private val totalLength: Double,
    private val profile: List<Vec3>,
    private val tf: Transform,
) : (Double) -> Vec3 {
    override fun invoke(u: Double): Vec3 =
        SectionContourProfile.profileAtLinearExtrusion(surface, totalLength, profile, tf, u)
}
