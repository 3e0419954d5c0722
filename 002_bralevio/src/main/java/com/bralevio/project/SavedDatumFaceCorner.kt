/*
 * One labeled corner point of a saved datum face, with an exactness flag.
 */
package com.bralevio.project

import com.bralevio.step.Vec3

data class SavedDatumFaceCorner(
    val label: String,
    val point: Vec3,
    val exact: Boolean,
)
