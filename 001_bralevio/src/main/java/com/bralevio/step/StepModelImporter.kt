/*
 * Presents STEP as a ModelImporter by passing every load argument to the streaming loader.
 */
package com.bralevio.step

import java.util.concurrent.ExecutionException

/** The STEP instantiation of [ModelImporter]: delegates to the streaming
 * loader [StepEngine.loadStreaming]. */
object StepModelImporter : ModelImporter {
    override val format: SourceFormat = SourceFormat.STEP

    /**
     * A null snapshot callback becomes a no-op, since the streaming loader needs one.
     */
    @Throws(InterruptedException::class, ExecutionException::class)
    override fun load(
        source: StepSource,
        quality: TessQuality,
        cache: MeshCache?,
        onProgress: ((Int, Int) -> Unit)?,
        onSnapshot: ((StepModel) -> Unit)?,
    ): StepLoadResult =
        StepEngine.loadStreaming(source, quality, cache, onProgress, onSnapshot ?: {})
}
