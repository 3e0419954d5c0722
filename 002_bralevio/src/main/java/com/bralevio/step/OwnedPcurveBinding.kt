/*
 * Records the entity ids, side and index that tie a pcurve to its surface curve and
 * representation; every field may be absent.
 */
package com.bralevio.step

data class OwnedPcurveBinding(
    val surfaceCurveEntityId: Long? = null,
    val surfaceCurveType: String? = null,
    val basisCurveEntityId: Long? = null,
    val pcurveEntityId: Long? = null,
    val representedSurfaceEntityId: Long? = null,
    val definitionalRepresentationEntityId: Long? = null,
    val representationEntityId: Long? = null,
    val representationItemEntityId: Long? = null,
    val pcurveSide: String? = null,
    val associationIndex: Int? = null,
    val provenance: SnapProvenance = SnapProvenance.EMPTY,
) {
    /**
     * True when any one of the three representation ids is set, so a binding with only surface
     * curve ids reports false.
     */
    val hasDefinitionalRepresentation: Boolean
        get() = definitionalRepresentationEntityId != null ||
            representationEntityId != null ||
            representationItemEntityId != null
}
