/*
 * Declares five face render status constants, carrying no fields or behavior.
 */
package com.bralevio.step

enum class StepFaceRenderStatus {
    OWNED_ANALYTIC,
    OWNED_DERIVED_EXACT,
    MESH_APPROXIMATE,
    BOUNDARY_ONLY,
    DROPPED,
}
