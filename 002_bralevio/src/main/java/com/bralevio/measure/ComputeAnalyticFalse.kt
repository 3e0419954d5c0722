/*
 * A stateless no-argument predicate that returns false on every call.
 */
package com.bralevio.measure

internal object ComputeAnalyticFalse : () -> Boolean {
    override fun invoke(): Boolean = false
}
