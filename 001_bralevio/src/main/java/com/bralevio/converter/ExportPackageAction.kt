/*
 * Assembles the final package by choosing which mesh cache files to include, gathering sidecar
 * files, and passing both to the repository's exportPackage, with progress forwarded through
 * ExportProgressListener. It reads the Ref holders that the encode step fills, so it must run
 * after that step.
 */
package com.bralevio.converter

import com.bralevio.project.InspectionProject
import com.bralevio.project.InspectionProjectRepository
import java.io.File
import kotlin.jvm.internal.Ref

internal class ExportPackageAction(
    private val visualCacheFile: Ref.ObjectRef<File?>,
    private val exactCacheFile: Ref.ObjectRef<File?>,
    private val visualCacheKey: String?,
    private val exactCacheKey: String?,
    private val cacheKey: String,
    private val cacheFile: Ref.ObjectRef<File>,
    private val packageMetadataFile: File?,
    private val exactMeshChunks: Ref.ObjectRef<List<PartLensConverter.ExactMeshChunkFile>>,
    private val repair: RepairResult?,
    private val repository: InspectionProjectRepository,
    private val project: InspectionProject,
    private val packageSource: File,
    private val options: ConversionOptions,
    private val onProgress: (ConversionProgress) -> Unit,
) : () -> File {
    override fun invoke(): File {
        val cacheFiles = linkedMapOf<String, File>()
        val readyVisualCacheFile = visualCacheFile.element
        val readyExactCacheFile = exactCacheFile.element
        if (visualCacheKey != null && readyVisualCacheFile != null) {
            cacheFiles[visualCacheKey] = readyVisualCacheFile
        }
        if (exactCacheKey != null && readyExactCacheFile != null) {
            cacheFiles[exactCacheKey] = readyExactCacheFile
        }
        // When neither the visual cache nor the exact cache has both a key and a file, the main
        // cache file is used under cacheKey, so at least one mesh cache is always passed on.
        if (cacheFiles.isEmpty()) cacheFiles[cacheKey] = cacheFile.element
        val sidecars = linkedMapOf<String, File>()
        packageMetadataFile?.let { metadata ->
            sidecars["package/partlens-package.json"] = metadata
        }
        exactMeshChunks.element.forEach { chunk ->
            sidecars[chunk.entryName] = chunk.file
        }
        // Repair sidecars are added last, so if one shares an entry name with the metadata or a
        // chunk, it replaces that earlier file.
        sidecars.putAll(repair?.sidecarFiles.orEmpty())
        return repository.exportPackage(
            project = project,
            sourceStep = packageSource,
            output = options.output,
            meshCacheFiles = cacheFiles,
            extraFiles = sidecars,
            onProgress = ExportProgressListener(onProgress),
        )
    }
}
