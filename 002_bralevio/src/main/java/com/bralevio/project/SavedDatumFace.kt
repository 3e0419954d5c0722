/*
 * Immutable record of a saved datum face: optional source references plus point, normals,
 * centroid, outline and labeled corners.
 */
package com.bralevio.project

import com.bralevio.step.SnapProvenance
import com.bralevio.step.Vec3

/**
 * All five reference fields are nullable; outline and corners default to empty, exact to false.
 */
data class SavedDatumFace(
    val meshIndex: Int?,
    val nodeIndex: Int?,
    val nodeName: String?,
    val faceEntityId: Long?,
    val surfaceEntityId: Long?,
    val facePoint: Vec3,
    val normal: Vec3,
    val inwardNormal: Vec3,
    val centroid: Vec3,
    val outerLoop: List<Vec3> = emptyList(),
    val corners: List<SavedDatumFaceCorner> = emptyList(),
    val exact: Boolean = false,
    val provenance: SnapProvenance = SnapProvenance.EMPTY,
)
