/*
 * Grows a float buffer as values are appended, then hands back a copy trimmed to the values
 * actually added.
 */
package com.bralevio.step

internal class FloatAccumulator(initialCapacity: Int = 1024) {
    private var values = FloatArray(initialCapacity)
    var size = 0
        private set

    fun add(value: Float) {
        // Capacity doubles when full, with a floor of 8, so a capacity of 0 can still grow.
        if (size == values.size) values = values.copyOf(maxOf(8, values.size * 2))
        values[size++] = value
    }

    fun toFloatArray(): FloatArray = values.copyOf(size)
}
