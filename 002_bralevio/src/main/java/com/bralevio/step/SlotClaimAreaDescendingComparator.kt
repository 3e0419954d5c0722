/*
 * Orders features by length times width, largest first, because b's area is passed before a's.
 */
package com.bralevio.step

internal class SlotClaimAreaDescendingComparator : Comparator<ManufacturingFeature> {
    override fun compare(a: ManufacturingFeature, b: ManufacturingFeature): Int =
        compareValues(b.length.orZero() * b.width.orZero(), a.length.orZero() * a.width.orZero())

    /**
     * A null length or width counts as 0, so that feature's area becomes 0 and it sorts last.
     */
    private fun Double?.orZero(): Double = this ?: 0.0
}
