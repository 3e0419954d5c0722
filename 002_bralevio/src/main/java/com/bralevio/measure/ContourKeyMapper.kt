/*
 * Turns a 3D point into a text key through SectionContourProfile.pointKey, using the same axis
 * index and tolerance on every call.
 */
package com.bralevio.measure

import com.bralevio.step.Vec3

internal class ContourKeyMapper(
    private val axis: Int,
    private val tolerance: Double,
) : (Vec3) -> CharSequence {
    override fun invoke(point: Vec3): CharSequence =
        SectionContourProfile.pointKey(point, axis, tolerance)
}
