package com.bralevio.step

/**
 * End-to-end outcome of loading one CAD file. Carries the loaded model, the tessellation diagnostic
 * rollup ([diagnostics]) and the timing/size stats ([stats]) in one value.
 */
data class StepLoadResult(
    val model: StepModel,
    val diagnostics: StepDiagnostics,
    val stats: StepLoadStats,
    /** Import-time self-check findings (empty for a clean import). */
    val importerDiagnostics: List<ImporterDiagnostic> = emptyList(),
)
