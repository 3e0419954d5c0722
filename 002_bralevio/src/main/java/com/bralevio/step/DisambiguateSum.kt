/*
 * Adds two ints, so it can serve as a reducer for summing counts.
 */
package com.bralevio.step

internal object DisambiguateSum : (Int, Int) -> Int {
    override fun invoke(p0: Int, p1: Int): Int = p0 + p1
}
