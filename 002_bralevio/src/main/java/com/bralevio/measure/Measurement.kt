package com.bralevio.measure

import com.bralevio.step.SnapProvenance
import com.bralevio.step.Vec3

/**
 * A measurement between two points, with the ownership, part-local
 * coordinates, exactness and snap provenance of each endpoint.
 */
data class Measurement(
    val a: Vec3,
    val b: Vec3,
    val valueMm: Double,
    val exact: Boolean = true,
    /** Axis deltas. */
    val dx: Double = 0.0,
    val dy: Double = 0.0,
    val dz: Double = 0.0,
    val perpendicular: Double? = null,
    val angle: Double? = null,
    val kind: String = "",
    val radius: Double? = null,
    val depth: Double? = null,
    /** Text-label offset from its anchor. */
    val labelOffsetX: Float = 0f,
    val labelOffsetY: Float = 0f,
    // ── Part workset membership ──
    /** Workset this measurement belongs to. */
    val worksetId: String = "assembly",
    /** Human-readable workset name. */
    val worksetName: String = "Assembly / Cross-Part",
    /** Mesh index of the part owning endpoint a, or null. */
    val aOwnerMeshIndex: Int? = null,
    /** Mesh index of the part owning endpoint b, or null. */
    val bOwnerMeshIndex: Int? = null,
    /** Node index of the part owning endpoint a, or null. */
    val aOwnerNodeIndex: Int? = null,
    /** Node index of the part owning endpoint b, or null. */
    val bOwnerNodeIndex: Int? = null,
    /** Name of the part owning endpoint a, or null. */
    val aOwnerName: String? = null,
    /** Name of the part owning endpoint b, or null. */
    val bOwnerName: String? = null,
    // ── Part-local coordinates ──
    /** Part-local coordinates of endpoint a, or null. */
    val aLocal: Vec3? = null,
    /** Part-local coordinates of endpoint b, or null. */
    val bLocal: Vec3? = null,
    // ── Exactness evidence ──
    /** The evidence class of this value. */
    val exactness: ExactnessLevel = ExactnessLevel.fromLegacyExact(exact),
    /** Compact evidence reason. */
    val exactnessReason: String = ExactnessReason.defaultFor(exactness),
    /** Supporting evidence for the exactness, if any. */
    val exactnessEvidence: ExactnessEvidence? = null,
    val aProvenance: SnapProvenance = SnapProvenance.EMPTY,
    val bProvenance: SnapProvenance = SnapProvenance.EMPTY,
)
