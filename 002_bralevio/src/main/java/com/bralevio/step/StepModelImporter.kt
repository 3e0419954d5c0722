/*
 * Passes each load straight to StepEngine.loadStreaming, swapping a null onSnapshot callback for a
 * no-op lambda.
 */
package com.bralevio.step

object StepModelImporter : ModelImporter {
    override val format: SourceFormat = SourceFormat.STEP

    override fun load(
        source: StepSource,
        quality: TessQuality,
        cache: MeshCache?,
        onProgress: ((Int, Int) -> Unit)?,
        onSnapshot: ((StepModel) -> Unit)?
    ): StepLoadResult = StepEngine.loadStreaming(source, quality, cache, onProgress, onSnapshot ?: {})
}
