/*
 * When the previous comparator ties, larger features come first by radius, or by width when radius
 * is null, or by 0 when both are null; width 6 precedes radius 3.
 */
package com.bralevio.step

internal class ThenByRadiusOrWidthDescending(
    private val previous: Comparator<ManufacturingFeature>,
) : Comparator<ManufacturingFeature> {
    override fun compare(a: ManufacturingFeature, b: ManufacturingFeature): Int =
        previous.compare(a, b).takeIf { it != 0 }
            ?: compareValues(b.radius ?: b.width ?: 0.0, a.radius ?: a.width ?: 0.0)
}
