/*
 * Groups per-part tessellation limits; the presets step the grid and arc scales down and the chord
 * tolerance up, and none of them turns on parallel.
 */
package com.bralevio.step

/**
 * Tessellation quality settings, with the [HIGH], [MEDIUM] and [LOW] presets.
 */
data class TessQuality(
    val gridScale: Double = 1.0,
    val arcScale: Double = 1.0,
    val maxPartTris: Int = Int.MAX_VALUE, // triangle budget per part
    val parallel: Boolean = false,
    val chordToleranceMm: Double = 0.1,
    val tier: String = "HIGH"
) {
    companion object {
        /**
         * HIGH keeps the default 1.0 scales and caps each part at 150,000 triangles.
         */
        val HIGH   = TessQuality(maxPartTris = 150_000, chordToleranceMm = 0.1, tier = "HIGH")
        val MEDIUM = TessQuality(gridScale = 0.7, arcScale = 0.8, maxPartTris = 120_000,
            chordToleranceMm = 0.25, tier = "MEDIUM")
        /**
         * LOW halves the grid scale and allows a 0.6 mm chord tolerance, six times HIGH's 0.1 mm.
         */
        val LOW    = TessQuality(gridScale = 0.5, arcScale = 0.6,  maxPartTris = 40_000,
            chordToleranceMm = 0.6, tier = "LOW")
    }
}
