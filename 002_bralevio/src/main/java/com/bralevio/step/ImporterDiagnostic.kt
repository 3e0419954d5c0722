/*
 * One importer finding: severity, code, message and a count defaulting to one.
 */
package com.bralevio.step

data class ImporterDiagnostic(
    val severity: ImporterDiagnosticSeverity,
    val code: String,
    val message: String,
    val count: Int = 1,
)
