/*
 * Quality tags; OwnedGeometryBoundary ranks MESH_APPROXIMATE lowest and OWNED_ANALYTIC highest.
 */
package com.bralevio.geometry

enum class OwnedGeometryQuality {
    OWNED_ANALYTIC,
    OWNED_DERIVED_EXACT,
    MESH_APPROXIMATE,
}
