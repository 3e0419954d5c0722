package com.bralevio.measure

import com.bralevio.step.SnapProvenance
import com.bralevio.step.Vec3

/**
 * A snapped measurement point: its [type], [point], screen position and
 * [label], plus optional cached data about the feature it was snapped to.
 * All optional fields default to null, so a caller that doesn't supply them
 * still builds a valid [Snap].
 */
data class Snap(
    val type: SnapType,
    val point: Vec3,
    val screenX: Float,
    val screenY: Float,
    val label: String,
    // Legacy flag; [exactness] is derived from it by default.
    val exact: Boolean = true,
    // Where this point sits on the picked geometry, defaulted from [exact].
    val exactness: ExactnessLevel = ExactnessLevel.fromLegacyExact(exact),
    // Reason token for the exactness level above.
    val exactnessReason: String = ExactnessReason.defaultFor(exactness),

    val dir: Vec3? = null,
    val normal: Vec3? = null,
    val radius: Double? = null,
    val axis: Vec3? = null,
    val depth: Double? = null,
    /** Endpoints of the originating segment ([segA], [segB]), if any. */
    val segA: Vec3? = null,
    val segB: Vec3? = null,

    /** Identity of the shape this snap was taken on, if known. */
    val ownerMeshIndex: Int? = null,
    val ownerNodeIndex: Int? = null,
    val ownerName: String? = null,

    /** The point in the owning shape's own local coordinates, if known. */
    val localPoint: Vec3? = null,

    /** Set when this point was derived from a linear edge. */
    val linearEdge: Boolean = false,
    /** Semantic provenance of the picked shape; EMPTY by default. */
    val provenance: SnapProvenance = SnapProvenance.EMPTY,
)
