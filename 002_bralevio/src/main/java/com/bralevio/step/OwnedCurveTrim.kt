package com.bralevio.step

/** Minimal writer-owned trim data for an owned edge's basis curve. */
data class OwnedCurveTrim(
    val trimmedCurveEntityId: Long? = null,
    val basisCurveEntityId: Long? = null,
    val startParameter: Double? = null,
    val endParameter: Double? = null,
    val senseAgreement: Boolean = true,
    val masterRepresentation: String? = null,
    val provenance: SnapProvenance = SnapProvenance.EMPTY,
) {
    /**
     * True only when both parameters are set; a trim with just one bound counts as unbounded.
     */
    val hasParameterBounds: Boolean
        get() = startParameter != null && endParameter != null
}
