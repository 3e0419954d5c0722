/*
 * Pairs two Long coordinates, which as a data class compare and hash by value.
 */
package com.bralevio.measure

internal data class PointKey(val u: Long, val v: Long)
