package com.bralevio.step

/**
 * An owned edge use: one occurrence of an edge, carrying its curve, the [orientation] flag and the
 * STEP entity ids and vertex points it was built from.
 */
data class OwnedEdgeUse(
    val curve: OwnedCurve,
    val orientation: Boolean = true,
    val edgeSameSense: Boolean = true,
    val provenance: SnapProvenance = SnapProvenance.EMPTY,
    val orientedEdgeEntityId: Long? = null,
    val edgeEntityId: Long? = null,
    val startVertexEntityId: Long? = null,
    val endVertexEntityId: Long? = null,
    val startVertexPoint: Vec3? = null,
    val endVertexPoint: Vec3? = null,
    val curveEntityId: Long? = null,
    val pcurve: OwnedPcurve? = null,
    val pcurveEntityId: Long? = null,
    val parentFaceEntityId: Long? = null,
    val parentSurfaceEntityId: Long? = null,
    val trim: OwnedCurveTrim? = null,
    val pcurveBinding: OwnedPcurveBinding? = null,
    val uvProjection: OwnedUvProjection? = null,
) {
    /**
     * This edge use under a uniform [scale]: the [curve], vertex points and UV projection are
     * scaled, and a present [pcurve] is mapped through [pcurveScaler].
     */
    fun scaled(
        scale: Double,
        pcurveScaler: (OwnedPcurve) -> OwnedPcurve,
    ): OwnedEdgeUse = copy(
        curve = curve.scaled(scale),
        startVertexPoint = startVertexPoint?.times(scale),
        endVertexPoint = endVertexPoint?.times(scale),
        pcurve = pcurve?.let(pcurveScaler),
        uvProjection = uvProjection?.scaled(scale),
    )
}
