package com.bralevio.converter

import com.bralevio.project.ImportedInspectionProject
import com.bralevio.project.InspectionProjectRepository
import java.io.File

internal class ImportPackageAction(
    private val options: ConversionOptions,
    private val repository: InspectionProjectRepository,
    private val importDir: File,
) : () -> ImportedInspectionProject {
    override fun invoke(): ImportedInspectionProject {
        // Reads back the package at options.output from its caches, exact chunks and index (the
        // source, written last, is not extracted), and closes the stream after the import.
        return options.output.inputStream().use { input ->
            repository.importPackage(input, importDir, preferCachedGeometry = true)
        }
    }
}
