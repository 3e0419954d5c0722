package com.bralevio.step

/** Integer addition as a two-argument function, used when tessellating pending faces. */
internal object IntPlus : (Int, Int) -> Int {
    /**
     * Wraps silently on overflow, like any Kotlin Int addition.
     */
    override fun invoke(a: Int, b: Int): Int = a + b
}
