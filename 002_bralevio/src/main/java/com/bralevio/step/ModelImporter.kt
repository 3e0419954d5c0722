package com.bralevio.step

/**
 * One source format's loader: a source + a quality preset in, the shared
 * [StepModel] payload (plus metadata) out.
 */
interface ModelImporter {
    /**
     * The default canImport accepts a name only when SourceFormat.fromName maps it to this format.
     */
    val format: SourceFormat

    /** Whether this importer handles a file with the given name. */
    fun canImport(name: String?): Boolean = SourceFormat.fromName(name) == format

    /**
     * Load [source] at [quality], optionally using [cache]. [onProgress]
     * receives (done, total); [onSnapshot] receives intermediate models.
     */
    fun load(
        source: StepSource,
        quality: TessQuality,
        cache: MeshCache? = null,
        onProgress: ((Int, Int) -> Unit)? = null,
        onSnapshot: ((StepModel) -> Unit)? = null,
    ): StepLoadResult
}
