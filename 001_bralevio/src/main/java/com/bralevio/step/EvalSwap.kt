package com.bralevio.step

/** Calls [eval] with its two parameters swapped. */
internal class EvalSwap(private val eval: (Double, Double) -> Pair<Vec3, Vec3>) :
    (Double, Double) -> Pair<Vec3, Vec3> {
    /**
     * Only the argument order changes, and the returned pair passes through as it is.
     */
    override fun invoke(u: Double, v: Double): Pair<Vec3, Vec3> = eval(v, u)
}
