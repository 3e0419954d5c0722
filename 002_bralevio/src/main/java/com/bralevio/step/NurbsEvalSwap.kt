package com.bralevio.step

// Calls the inner eval with its two parameters swapped.
internal class NurbsEvalSwap(eval: (Double, Double) -> Pair<Vec3, Vec3>) : (Double, Double) -> Pair<Vec3, Vec3> {
    private val eval = eval
    /**
     * Wrapping twice restores the original parameter order.
     */
    override fun invoke(a: Double, b: Double): Pair<Vec3, Vec3> = eval.invoke(b, a)
}
