/*
 * When the previous comparator ties, it compares through values in reverse, b against a, so larger
 * values sort first.
 */
package com.bralevio.step

internal class ThenByThroughDescending(
    private val previous: Comparator<ManufacturingFeature>,
) : Comparator<ManufacturingFeature> {
    override fun compare(a: ManufacturingFeature, b: ManufacturingFeature): Int =
        previous.compare(a, b).takeIf { it != 0 } ?: compareValues(b.through, a.through)
}
