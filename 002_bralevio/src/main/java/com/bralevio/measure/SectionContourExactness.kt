package com.bralevio.measure

/**
 * Exactness of a single section contour's construction.
 *
 * [level] is the exactness tier of the contour, [reason] a short string naming where the claim came from.
 */
data class SectionContourExactness(
    val level: ExactnessLevel,
    val reason: String,
    /** True when the exactness claim is backed by topology. */
    val topologyBacked: Boolean,
)
