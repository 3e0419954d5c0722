/*
 * Grows an int buffer as values are appended, then hands back a copy trimmed to the values
 * actually added.
 */
package com.bralevio.step

internal class IntAccumulator(initialCapacity: Int = 1024) {
    private var values = IntArray(initialCapacity)
    var size = 0
        private set

    fun isNotEmpty(): Boolean = size > 0

    fun add(value: Int) {
        // Capacity doubles when full, with a floor of 8, so a capacity of 0 can still grow.
        if (size == values.size) values = values.copyOf(maxOf(8, values.size * 2))
        values[size++] = value
    }

    fun toIntArray(): IntArray = values.copyOf(size)
}
