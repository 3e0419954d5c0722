/*
 * Top-level helpers that build a text id for a feature from its kind, center and dimensions, and
 * that average outline points into a center.
 */
@file:JvmName("ManufacturingFeatureKt")

package com.bralevio.step

import java.util.Locale

/**
 * Each number is formatted to three decimals with US locale, so ROUND_HOLE at (1,2,0) with radius
 * 5 gives ROUND_HOLE:1.000:2.000:0.000:5.000, and values equal after rounding give equal ids.
 */
fun manufacturingFeatureId(kind: ManufacturingFeatureKind, center: Vec3, vararg dims: Double): String {
    val parts = buildList {
        add(center.x)
        add(center.y)
        add(center.z)
        dims.forEach(::add)
    }
    return "${kind.name}:${parts.joinToString(":") { "%.3f".format(Locale.US, it) }}"
}

/**
 * For an empty outline, each sum of 0 is divided by 1, so the origin is returned.
 */
fun outlineCenter(outline: List<Vec3>): Vec3 =
    Vec3(
        x = outline.sumOf { it.x } / outline.size.toDouble().coerceAtLeast(1.0),
        y = outline.sumOf { it.y } / outline.size.toDouble().coerceAtLeast(1.0),
        z = outline.sumOf { it.z } / outline.size.toDouble().coerceAtLeast(1.0),
    )
