/*
 * Treats each Int as its own key, so Grouping helpers such as eachCount count how often each value
 * occurs.
 */
package com.bralevio.step

import kotlin.collections.Grouping

private class IntGrouping(private val source: Iterable<Int>) : Grouping<Int, Int> {
    override fun sourceIterator(): Iterator<Int> = source.iterator()

    override fun keyOf(element: Int): Int = element
}
