package com.bralevio.step

/** Dispatches a source to the importer that accepts its name. */
object ModelImporters {
    /**
     * Order matters: the first importer whose canImport accepts the name wins, and a name none
     * accepts still goes to StepModelImporter.
     */
    private val importers: List<ModelImporter> = listOf(
        StepModelImporter,
        StlModelImporter,
        IgesModelImporter,
    )

    /** The importer for a name, falling back to STEP. */
    fun importerFor(name: String?): ModelImporter =
        importers.firstOrNull { it.canImport(name) } ?: StepModelImporter

    /** Load through the importer matching the name, with progress reporting. */
    fun load(
        name: String?,
        source: StepSource,
        quality: TessQuality,
        cache: MeshCache?,
        onProgress: ((Int, Int) -> Unit)? = null,
        onSnapshot: ((StepModel) -> Unit)? = null,
    ): StepLoadResult = importerFor(name).load(source, quality, cache, onProgress, onSnapshot)
}
