package com.bralevio.step

/** One use of a topology edge, with its curve, raw entity ids and optional PCURVE data. */
data class OwnedEdgeUse(
    val curve: OwnedCurve,
    /** ORIENTED_EDGE.orientation */
    val orientation: Boolean = true,
    /** EDGE_CURVE.same_sense */
    val edgeSameSense: Boolean = true,
    val provenance: SnapProvenance = SnapProvenance.EMPTY,
    /** Raw ORIENTED_EDGE entity id. */
    val orientedEdgeEntityId: Long? = null,
    /** Raw EDGE_CURVE entity id. */
    val edgeEntityId: Long? = null,
    /** Raw topology vertex entity ids. */
    val startVertexEntityId: Long? = null,
    val endVertexEntityId: Long? = null,
    /** Raw topology vertex endpoint coordinates. */
    val startVertexPoint: Vec3? = null,
    val endVertexPoint: Vec3? = null,
    /** Raw EDGE_CURVE.edge_geometry entity id. */
    val curveEntityId: Long? = null,
    /** PCURVE geometry of this edge use. */
    val pcurve: OwnedPcurve? = null,
    /** Raw topology PCURVE entity id. */
    val pcurveEntityId: Long? = null,
    /** Raw parent face entity id. */
    val parentFaceEntityId: Long? = null,
    /** Raw ADVANCED_FACE.face_geometry entity id. */
    val parentSurfaceEntityId: Long? = null,
    val trim: OwnedCurveTrim? = null,
    val pcurveBinding: OwnedPcurveBinding? = null,
    val uvProjection: OwnedUvProjection? = null,
) {
    /**
     * Scales the curve, vertex endpoints and UV projection by the same factor, while the pcurve
     * goes through the caller's scaler instead. Entity ids, orientation flags, trim parameters and
     * pcurve binding are copied unchanged, and fields that are null stay null.
     */
    fun scaled(scale: Double, pcurveScaler: (OwnedPcurve) -> OwnedPcurve): OwnedEdgeUse =
        copy(
            curve = curve.scaled(scale),
            startVertexPoint = startVertexPoint?.times(scale),
            endVertexPoint = endVertexPoint?.times(scale),
            pcurve = pcurve?.let(pcurveScaler),
            uvProjection = uvProjection?.scaled(scale),
        )
}
