/*
 * Records an axis, offset, source text, exactness flag and a contour list that defaults to empty.
 */
package com.bralevio.project

data class SavedSectionContourProfile(
    val axis: Int,
    val offset: Double,
    val source: String,
    val exact: Boolean,
    val contours: List<SavedSectionContour> = emptyList(),
)
