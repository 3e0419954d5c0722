/*
 * Routes a file name to the first importer, in the fixed listed order, whose canImport accepts it,
 * falls back to the STEP importer when none does, and forwards every load argument unchanged.
 */
package com.bralevio.step

/**
 * Picks the importer for a file by name, falling back to STEP.
 */
object ModelImporters {
    private val importers: List<ModelImporter> =
        listOf(StepModelImporter, StlModelImporter, IgesModelImporter)

    fun importerFor(name: String?): ModelImporter =
        importers.firstOrNull { it.canImport(name) } ?: StepModelImporter

    fun load(
        name: String?,
        source: StepSource,
        quality: TessQuality,
        cache: MeshCache?,
        onProgress: ((Int, Int) -> Unit)? = null,
        onSnapshot: ((StepModel) -> Unit)? = null,
    ): StepLoadResult = importerFor(name).load(source, quality, cache, onProgress, onSnapshot)
}
