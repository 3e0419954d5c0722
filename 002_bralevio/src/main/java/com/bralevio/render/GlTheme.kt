package com.bralevio.render

/// Light/dark colors for the GL scene (clear color, edges, compare color, part colors).
class GlTheme(
    val clear: FloatArray,        // r g b
    val edge: FloatArray,         // r g b a
    val compare: FloatArray,      // r g b a
    val palette: Array<FloatArray>,
)

/**
 * Palette colors are RGB only, while edge and compare carry alpha. Both themes hold six part
 * colors.
 */
fun glThemeDark() = GlTheme(
    clear = floatArrayOf(0.055f, 0.055f, 0.063f),
    edge = floatArrayOf(0.17f, 0.17f, 0.19f, 1f),
    compare = floatArrayOf(0.533f, 0.635f, 0.753f, 0.82f),
    palette = arrayOf(
        floatArrayOf(0.77f, 0.76f, 0.72f),
        floatArrayOf(0.55f, 0.68f, 0.78f),
        floatArrayOf(0.80f, 0.66f, 0.52f),
        floatArrayOf(0.62f, 0.74f, 0.60f),
        floatArrayOf(0.78f, 0.60f, 0.66f),
        floatArrayOf(0.66f, 0.62f, 0.78f),
    ),
)

/**
 * Same layout as the dark theme, with darker part colors against a light clear color.
 */
fun glThemeLight() = GlTheme(
    clear = floatArrayOf(0.925f, 0.918f, 0.890f),
    edge = floatArrayOf(0.20f, 0.22f, 0.25f, 1f),
    compare = floatArrayOf(0.31f, 0.416f, 0.533f, 0.85f),
    palette = arrayOf(
        floatArrayOf(0.55f, 0.54f, 0.50f),
        floatArrayOf(0.36f, 0.50f, 0.62f),
        floatArrayOf(0.62f, 0.46f, 0.33f),
        floatArrayOf(0.42f, 0.55f, 0.40f),
        floatArrayOf(0.60f, 0.42f, 0.48f),
        floatArrayOf(0.46f, 0.42f, 0.60f),
    ),
)
