/*
 * Holds an RGBA color as floats; the rgb factory and withAlpha clamp channels to 0..1, while the
 * constructor keeps values as given.
 */
package com.bralevio.step

data class StepColor(
    val r: Float,
    val g: Float,
    val b: Float,
    val a: Float = 1f,
) {
    fun rgbArray(): FloatArray = floatArrayOf(r, g, b)

    fun withAlpha(alpha: Float): StepColor = copy(a = alpha.coerceIn(0f, 1f))

    companion object {
        fun rgb(r: Float, g: Float, b: Float, a: Float = 1f): StepColor =
            StepColor(r.coerceIn(0f, 1f), g.coerceIn(0f, 1f), b.coerceIn(0f, 1f), a.coerceIn(0f, 1f))
    }
}
