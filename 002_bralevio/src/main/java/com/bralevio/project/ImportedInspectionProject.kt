/*
 * Holds an imported project plus its optional source file, mesh cache files and a skip flag.
 */
package com.bralevio.project

import java.io.File

data class ImportedInspectionProject(
    val project: InspectionProject,
    val sourceFile: File?,
    val meshCaches: List<ImportedMeshCache> = emptyList(),
    val sourceExtractionSkipped: Boolean = false
)
