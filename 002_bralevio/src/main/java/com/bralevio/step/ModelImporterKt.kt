@file:JvmName("ModelImporterKt")

package com.bralevio.step

import java.util.Locale

/**
 * Progress checkpoints reported while importing STL.
 */
internal const val STL_IMPORT_PROGRESS_STEPS = 4

/** Rough number of importer progress checkpoints for IGES. */
internal const val IGES_IMPORT_PROGRESS_STEPS = 100

/** Budget for emitted display edge segments. */
internal const val IGES_MAX_DISPLAY_EDGE_SEGMENTS = 150_000

/**
 * Cap on triangles emitted for IGES.
 */
internal const val IGES_MAX_TRIANGLES = 50_000

/** Bounds on retained snap edges and vertices. */
internal const val IGES_MAX_SNAP_EDGES = 100_000
internal const val IGES_MAX_SNAP_VERTICES = 100_000

/** B-spline UV recovery is limited to this many sampled points. */
internal const val IGES_MAX_BSPLINE_UV_RECOVERY_POINTS = 4_000

/** Axis-aligned bounds over 3-D points. */
internal fun minPoint(points: List<Vec3>): Vec3 =
    Vec3(points.minOf { it.x }, points.minOf { it.y }, points.minOf { it.z })

/**
 * minOf/maxOf throw on an empty list, so callers must pass at least one point.
 */
internal fun maxPoint(points: List<Vec3>): Vec3 =
    Vec3(points.maxOf { it.x }, points.maxOf { it.y }, points.maxOf { it.z })

/**
 * Locale.US keeps a dot separator. Trailing zeros, then a bare dot, are dropped: 1.5 gives "1.5",
 * 2.0 gives "2".
 */
internal fun fmt(d: Double): String =
    String.format(Locale.US, "%.4f", d).trimEnd('0').trimEnd('.')
