/*
 * Orders any pair by its Double second component, ascending, and ignores the first component.
 */
package com.bralevio.step

internal class RectangularCornerSecondComparator : Comparator<Pair<*, Double>> {
    override fun compare(a: Pair<*, Double>, b: Pair<*, Double>): Int =
        compareValues(a.second, b.second)
}
