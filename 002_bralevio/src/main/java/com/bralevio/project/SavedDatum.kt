/*
 * Stores a coordinate frame as an origin and three axis vectors, plus how the origin was picked:
 * its label, exactness, provenance, owning mesh, node or name, local position and optional face.
 */
package com.bralevio.project

import com.bralevio.measure.ExactnessLevel
import com.bralevio.measure.ExactnessReason
import com.bralevio.step.SnapProvenance
import com.bralevio.step.Vec3

/**
 * Defaults are evaluated in declaration order: an omitted originExactness is derived from
 * originExact, and an omitted reason is then derived from that level, so callers that pass only
 * originExact get consistent values.
 */
data class SavedDatum(
    val origin: Vec3,
    val xAxis: Vec3,
    val yAxis: Vec3,
    val zAxis: Vec3,
    val originLabel: String,
    val originExact: Boolean,
    val originExactness: ExactnessLevel = ExactnessLevel.fromLegacyExact(originExact),
    val originExactnessReason: String = ExactnessReason.defaultFor(originExactness),
    val originProvenance: SnapProvenance = SnapProvenance.EMPTY,
    val originOwnerMeshIndex: Int? = null,
    val originOwnerNodeIndex: Int? = null,
    val originOwnerName: String? = null,
    val originLocal: Vec3? = null,
    val face: SavedDatumFace? = null,
)
