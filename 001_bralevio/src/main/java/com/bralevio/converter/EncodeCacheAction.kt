/*
 * Writes the converted model to disk as cache files in one of three layouts and publishes the
 * chosen files through shared Ref holders for later steps such as package export. Render-only
 * writes the whole model to the preset cache file. Measure-ready slim writes a visual-only
 * snapshot plus one exact chunk file per mesh. Otherwise the full model goes to a file named by
 * the full exact key. Progress is reported before each write, with fractions from 0.60 to 0.74.
 */
package com.bralevio.converter

import com.bralevio.step.SourceFormat
import com.bralevio.step.StepModel
import com.bralevio.step.StepModelCodec
import com.bralevio.step.TessQuality
import java.io.File
import kotlin.jvm.internal.Ref

internal class EncodeCacheAction(
    private val options: ConversionOptions,
    private val onProgress: (ConversionProgress) -> Unit,
    private val model: StepModel,
    private val cacheFile: Ref.ObjectRef<File>,
    private val visualCacheFile: Ref.ObjectRef<File?>,
    private val measureReadySlim: Boolean,
    private val workDir: File,
    private val renderCacheKey: String?,
    private val exactMeshChunks: Ref.ObjectRef<List<PartLensConverter.ExactMeshChunkFile>>,
    private val fullExactCacheKey: String,
    private val exactCacheFile: Ref.ObjectRef<File?>,
    private val fingerprint: String,
    private val quality: TessQuality,
) : () -> Unit {
    override fun invoke() {
        if (options.renderOnly) {
            onProgress(
                ConversionProgress(
                    "Encoding render cache",
                    "${PartLensConverter.formatCount(model.triangleCount)} triangles, ${PartLensConverter.formatCount(model.instanceCount)} parts",
                    0.64,
                ),
            )
            cacheFile.element.outputStream().use { output ->
                StepModelCodec.encodeTo(model, output)
            }
            visualCacheFile.element = cacheFile.element
        } else if (measureReadySlim) {
            val visualOnlyModel = PartLensConverter.renderOnlySnapshot(model, true)
            // The visual cache is named by renderCacheKey and doubles as the visual cache file;
            // exactCacheFile is not set here, so the exact data reaches export only through the
            // chunk list.
            cacheFile.element = File(workDir, "${renderCacheKey}.sdm")
            visualCacheFile.element = cacheFile.element
            onProgress(
                ConversionProgress(
                    "Encoding visual cache",
                    "${PartLensConverter.formatCount(model.triangleCount)} triangles, ${PartLensConverter.formatCount(model.instanceCount)} parts",
                    0.60,
                ),
            )
            cacheFile.element.outputStream().use { output ->
                StepModelCodec.encodeTo(visualOnlyModel, output)
            }
            // Each mesh gets its own chunk, keyed by fingerprint, quality, STEP format, mesh index
            // and the repair flag, so a change in any of them gives a different file name.
            val chunks = model.meshes.mapIndexed { meshIndex, mesh ->
                val key = PartLensConverter.exactMeshChunkKey(
                    fingerprint = fingerprint,
                    quality = quality,
                    sourceFormat = SourceFormat.STEP,
                    meshIndex = meshIndex,
                    repairAndVerify = options.repairAndVerify,
                )
                val file = File(workDir, "$key.sdm")
                val exactChunk = PartLensConverter.exactMeshChunkSnapshot(model, meshIndex)
                // With 4 meshes, mesh index 1 reports 0.64 + 0.10 * 2/4 = 0.69; coerceAtLeast(1)
                // only guards the division, since this lambda never runs when there are no meshes.
                onProgress(
                    ConversionProgress(
                        "Encoding exact mesh chunks",
                        "Mesh ${meshIndex + 1} of ${model.meshes.size}",
                        0.64 + 0.10 * ((meshIndex + 1).toDouble() / model.meshes.size.coerceAtLeast(1)),
                    ),
                )
                file.outputStream().use { output ->
                    StepModelCodec.encodeTo(exactChunk, output)
                }
                // Size and SHA-256 are read after the output stream is closed, so they describe
                // the fully written file.
                PartLensConverter.ExactMeshChunkFile(
                    meshIndex = meshIndex,
                    key = key,
                    entryName = PartLensConverter.exactMeshChunkEntryName(meshIndex, key),
                    file = file,
                    bytes = file.length(),
                    sha256 = PartLensConverter.sha256(file),
                    triangles = mesh.triangleCount,
                    faces = mesh.faceCount,
                    centers = mesh.centers.size,
                )
            }
            exactMeshChunks.element = chunks
        } else {
            onProgress(
                ConversionProgress(
                    "Encoding geometry cache",
                    "${PartLensConverter.formatCount(model.triangleCount)} triangles, ${PartLensConverter.formatCount(model.instanceCount)} parts",
                    0.64,
                ),
            )
            // The full model is cached under the full exact key and recorded as the exact cache
            // file, while visualCacheFile keeps whatever it held before.
            cacheFile.element = File(workDir, "$fullExactCacheKey.sdm")
            exactCacheFile.element = cacheFile.element
            cacheFile.element.outputStream().use { output ->
                StepModelCodec.encodeTo(model, output)
            }
        }
    }
}
