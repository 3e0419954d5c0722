package com.bralevio.measure

import com.bralevio.step.SnapProvenance
import com.bralevio.step.Vec3

/**
 * Identity of the mesh node that owned a selected point.
 */
data class SelectionOwner(
    val meshIndex: Int?,
    val nodeIndex: Int?,
    val name: String?,
    val localPoint: Vec3?,
    val provenance: SnapProvenance = SnapProvenance.EMPTY,
)
