package com.bralevio.step

/**
 * One rational NURBS parameter interval that has been matched to a
 * circular arc.
 */
internal data class NurbsCircularArcProof(
    val center: Vec3,
    val xAxis: Vec3,
    val yAxis: Vec3,
    val radius: Double,
    val sweep: Double,
)
