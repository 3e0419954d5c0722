/*
 * Holds one named inspection's measurements, with an optional saved datum and an optional mesh
 * index, as immutable data.
 */
package com.bralevio.project

import com.bralevio.measure.Measurement

data class InspectionWorkset(
    val id: String,
    val name: String,
    val meshIndex: Int?,
    val datum: SavedDatum? = null,
    val measurements: List<Measurement> = emptyList(),
)
