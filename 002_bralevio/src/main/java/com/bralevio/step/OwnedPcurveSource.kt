/*
 * Kinds of pcurve origin: read from a STEP entity, or derived from a 3D edge.
 */
package com.bralevio.step

enum class OwnedPcurveSource {
    STEP_ENTITY,
    PROJECTED_3D_EDGE,
    RECONSTRUCTED_CONSTANT_U_FROM_3D_EDGE,
    RECONSTRUCTED_CONSTANT_V_FROM_3D_EDGE,
}
