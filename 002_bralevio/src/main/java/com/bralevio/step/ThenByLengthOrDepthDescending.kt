/*
 * When the previous comparator ties, longer features come first; depth stands in when length is
 * null, and 0 when both are null, so length 10 precedes depth 4.
 */
package com.bralevio.step

internal class ThenByLengthOrDepthDescending(
    private val previous: Comparator<ManufacturingFeature>,
) : Comparator<ManufacturingFeature> {
    override fun compare(a: ManufacturingFeature, b: ManufacturingFeature): Int =
        previous.compare(a, b).takeIf { it != 0 }
            ?: compareValues(b.length ?: b.depth ?: 0.0, a.length ?: a.depth ?: 0.0)
}
