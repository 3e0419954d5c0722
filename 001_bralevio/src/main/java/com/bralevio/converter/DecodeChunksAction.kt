/*
 * Checks an imported package's exact mesh chunks against the in-memory model: each chunk file is
 * decoded in mesh-index order and passed, with the fingerprint, to requireExactMeshChunkMatches.
 */
package com.bralevio.converter

import com.bralevio.project.ImportedInspectionProject
import com.bralevio.step.StepModel
import com.bralevio.step.StepModelCodec

internal class DecodeChunksAction(
    private val imported: PartLensConverter.TimedValue<ImportedInspectionProject>,
    private val model: StepModel,
    private val fingerprint: String,
) : () -> Unit {
    override fun invoke() {
        imported.value.exactChunks.sortedBy { it.meshIndex }.forEach { importedChunk ->
            val file = importedChunk.file
                ?: error("Imported exact mesh chunk missing file: ${importedChunk.entryName}")
            // A null decode result raises an error, so an unreadable chunk halts the check instead
            // of being skipped.
            val decoded = file.inputStream().use(StepModelCodec::decode)
                ?: error("Exact mesh chunk could not be decoded")
            PartLensConverter.requireExactMeshChunkMatches(
                decoded,
                model,
                importedChunk.meshIndex,
                fingerprint,
            )
        }
    }
}
