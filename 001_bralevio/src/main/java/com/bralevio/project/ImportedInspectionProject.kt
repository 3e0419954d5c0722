/*
 * Bundles an imported project with its optional source file, mesh caches, exact chunks and package
 * metadata, where the lists default to empty.
 */
package com.bralevio.project

import java.io.File

data class ImportedInspectionProject(
    val project: InspectionProject,
    val sourceFile: File?,
    val meshCaches: List<ImportedMeshCache> = emptyList(),
    val exactChunks: List<ImportedExactMeshChunk> = emptyList(),
    val sourceExtractionSkipped: Boolean = false,
    val packageMetadata: PartLensPackageMetadata? = null
)
