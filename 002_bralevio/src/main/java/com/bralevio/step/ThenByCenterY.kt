/*
 * Uses the previous comparator, and only when that returns 0 does it break the tie by center y,
 * ascending.
 */
package com.bralevio.step

internal class ThenByCenterY(
    private val previous: Comparator<ManufacturingFeature>,
) : Comparator<ManufacturingFeature> {
    override fun compare(a: ManufacturingFeature, b: ManufacturingFeature): Int =
        previous.compare(a, b).takeIf { it != 0 } ?: compareValues(a.center.y, b.center.y)
}
