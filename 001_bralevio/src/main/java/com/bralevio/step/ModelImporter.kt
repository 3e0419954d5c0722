package com.bralevio.step

import java.io.IOException
import java.security.NoSuchAlgorithmException
import java.util.concurrent.ExecutionException

/**
 * Converts a [StepSource] into a [StepModel] for one [SourceFormat].
 */
interface ModelImporter {

    /** The format this importer understands. */
    val format: SourceFormat

    /** Whether this importer can read [name], judged by the format derived from the name. */
    fun canImport(name: String?): Boolean = SourceFormat.fromName(name) == format

    /**
     * Loads [source] at the given [quality]. [cache], [onProgress] and [onSnapshot] are optional.
     */
    @Throws(
        IOException::class,
        InterruptedException::class,
        NoSuchAlgorithmException::class,
        ExecutionException::class,
    )
    fun load(
        source: StepSource,
        quality: TessQuality,
        cache: MeshCache? = null,
        onProgress: ((Int, Int) -> Unit)? = null,
        onSnapshot: ((StepModel) -> Unit)? = null,
    ): StepLoadResult
}
