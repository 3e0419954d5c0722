package com.bralevio.geometry

data class OwnedGeometryBoundary(
    val curves: List<OwnedCurve3> = emptyList(),
    val surfaces: List<OwnedSurface3> = emptyList(),
    // By default the boundary takes the lowest quality found among its curves and surfaces.
    val quality: OwnedGeometryQuality = when {
        /**
         * MESH_APPROXIMATE is checked first, so one mesh element outweighs any number of exact
         * ones. An empty boundary gets OWNED_ANALYTIC.
         */
        curves.any { it.quality == OwnedGeometryQuality.MESH_APPROXIMATE } || surfaces.any { it.quality == OwnedGeometryQuality.MESH_APPROXIMATE } -> OwnedGeometryQuality.MESH_APPROXIMATE
        curves.any { it.quality == OwnedGeometryQuality.OWNED_DERIVED_EXACT } || surfaces.any { it.quality == OwnedGeometryQuality.OWNED_DERIVED_EXACT } -> OwnedGeometryQuality.OWNED_DERIVED_EXACT
        else -> OwnedGeometryQuality.OWNED_ANALYTIC
    },
)
