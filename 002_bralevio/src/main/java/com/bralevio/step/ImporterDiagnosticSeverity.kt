/*
 * Three severity levels for importer diagnostics, declared in order INFO, WARNING, ERROR.
 */
package com.bralevio.step

enum class ImporterDiagnosticSeverity {
    INFO,
    WARNING,
    ERROR,
}
