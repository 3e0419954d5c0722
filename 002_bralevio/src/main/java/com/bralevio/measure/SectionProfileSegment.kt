package com.bralevio.measure

import com.bralevio.step.SnapProvenance
import com.bralevio.step.Vec3

/** Segment of a section profile from [a] to [b]. */
data class SectionProfileSegment(
    val a: Vec3,
    val b: Vec3,
    val provenance: SnapProvenance = SnapProvenance.EMPTY,
)
