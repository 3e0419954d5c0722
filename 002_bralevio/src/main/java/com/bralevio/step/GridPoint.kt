package com.bralevio.step

/**
 * Builds a Vec3 straight from three coordinates, with no transform applied.
 */
internal val GridPoint: (Double, Double, Double) -> Vec3 = { x, y, z -> Vec3(x, y, z) }
