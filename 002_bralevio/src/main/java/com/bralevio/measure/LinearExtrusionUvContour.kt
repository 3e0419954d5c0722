package com.bralevio.measure

import com.bralevio.step.OwnedSurface
import com.bralevio.step.OwnedUv
import com.bralevio.step.Transform
import com.bralevio.step.Vec3

/**
 * Example: v = 2 with tf.scale = 0.5 adds direction × 1 to the profile point at u.
 */
internal class LinearExtrusionUvContour(
    private val direction: Vec3,
    private val tf: Transform,
    private val surface: OwnedSurface.LinearExtrusion,
    private val totalLength: Double,
    private val profile: List<Vec3>,
) : (OwnedUv) -> Vec3 {
    // Profile point at u, swept along the extrusion direction by the scaled v.
    override fun invoke(uv: OwnedUv): Vec3 =
        SectionContourProfile.profileAtLinearExtrusion(surface, totalLength, profile, tf, uv.u) +
            direction.times(uv.v * tf.scale)
}
