/*
 * Two PointKey values compared in order, so swapping them gives a different key.
 */
package com.bralevio.measure

internal data class EdgeKey(
    val a: PointKey,
    val b: PointKey,
)
