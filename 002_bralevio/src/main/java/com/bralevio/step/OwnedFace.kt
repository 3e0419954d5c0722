package com.bralevio.step

/**
 * One trimmed face: a typed surface carrier plus an outer parameter-space
 * loop (and optional inner loops -- holes).
 */
data class OwnedFace(
    val surface: OwnedSurface,
    val outer: OwnedLoop,
    val holes: List<OwnedLoop> = emptyList(),
    val sameSense: Boolean = true,
    val provenance: SnapProvenance = SnapProvenance.EMPTY,
    val owner: OwnedFaceOwner = OwnedFaceOwner.EMPTY,
) {
    /** The same face with every coordinate scaled; pcurves are rescaled to match the surface kind. */
    fun scaled(scale: Double): OwnedFace {
        val s = surface.scaled(scale)
        // The pcurve rescaling is picked from the unscaled surface's kind. Torus and B-spline
        // pcurves are kept as they are. The when must cover every kind, so a new surface kind
        // needs its own choice here.
        val pc: (OwnedPcurve) -> OwnedPcurve = when (surface) {
            is OwnedSurface.Plane -> { p -> p.scaledPlanar(scale) }
            is OwnedSurface.Cylinder -> { p -> p.scaledCylinderV(scale) }
            is OwnedSurface.Cone -> { p -> p.scaledCylinderV(scale) }
            is OwnedSurface.Torus -> { p -> p }
            is OwnedSurface.LinearExtrusion -> { p -> p.scaledCylinderV(scale) }
            is OwnedSurface.BSpline -> { p -> p }
        }
        // sameSense, provenance and owner carry over unchanged.
        return copy(
            surface = s,
            outer = outer.scaled(scale, pc),
            holes = holes.map { h -> h.scaled(scale, pc) },
        )
    }
}
