/*
 * Immutable record of a saved section contour, held as a type string, flags and geometry.
 */
package com.bralevio.project

import com.bralevio.step.Vec3

/**
 * Every geometric parameter is nullable and defaults to null; points defaults to empty and closed
 * to false.
 */
data class SavedSectionContour(
    val type: String,
    val exact: Boolean,
    val source: String,
    val points: List<Vec3> = emptyList(),
    val center: Vec3? = null,
    val normal: Vec3? = null,
    val radius: Double? = null,
    val xAxis: Vec3? = null,
    val yAxis: Vec3? = null,
    val r1: Double? = null,
    val r2: Double? = null,
    val a0: Double? = null,
    val sweep: Double? = null,
    val closed: Boolean = false,
)
