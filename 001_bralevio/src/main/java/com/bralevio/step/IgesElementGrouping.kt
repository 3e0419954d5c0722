/*
 * Groups integers by their own value, so each element is its own key.
 */
package com.bralevio.step

class IgesElementGrouping(private val groupingBy: Iterable<Int>) : Grouping<Int, Int> {
    override fun sourceIterator(): Iterator<Int> = groupingBy.iterator()
    override fun keyOf(element: Int): Int = element
}
