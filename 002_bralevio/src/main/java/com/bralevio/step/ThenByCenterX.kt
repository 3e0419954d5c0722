/*
 * Uses the previous comparator, and only when that returns 0 does it break the tie by center x,
 * ascending.
 */
package com.bralevio.step

internal class ThenByCenterX(
    private val previous: Comparator<ManufacturingFeature>,
) : Comparator<ManufacturingFeature> {
    override fun compare(a: ManufacturingFeature, b: ManufacturingFeature): Int =
        previous.compare(a, b).takeIf { it != 0 } ?: compareValues(a.center.x, b.center.x)
}
