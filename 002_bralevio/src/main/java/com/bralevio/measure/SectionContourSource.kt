/*
 * Two-value enum tagging a section contour as owned analytic or mesh fallback.
 */
package com.bralevio.measure

enum class SectionContourSource {
    OWNED_ANALYTIC,
    MESH_FALLBACK,
}
