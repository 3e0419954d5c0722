package com.bralevio.step

/** A rounded-surface center handle: its position and radius, the optional
 *  [axis]/[depth]/[concave]/[full] of the source surface, and its [provenance].
 *  Entries that are not exact fits are marked non-[exact]. */
data class Center(
    val pos: Vec3,
    val radius: Double,
    val axis: Vec3? = null,
    val depth: Double? = null,
    val concave: Boolean? = null,
    val full: Boolean? = null,
    val provenance: SnapProvenance = SnapProvenance.EMPTY,
    val exact: Boolean = true,
)
