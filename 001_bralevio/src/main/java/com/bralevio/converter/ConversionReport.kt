/*
 * Collects the sizes, cache keys, timings and model counts from one conversion run and serialises
 * them into a JSON object. The data class only holds values. toJson is the single step that reads
 * the filesystem, so building a report cannot fail but serialising it can.
 */
package com.bralevio.converter

import java.io.File
import java.io.IOException
import org.json.JSONObject

/**
 * Timing fields mix Double wall-clock durations with Long reported durations. unsupported maps a
 * name to a count and is copied into a nested JSON object.
 */
data class ConversionReport(
    val input: File,
    val output: File,
    val sourceBytes: Long,
    val packageBytes: Long,
    val cacheBytes: Long,
    val sourceIncluded: Boolean,
    val renderOnly: Boolean,
    val qualityTier: String,
    val parallel: Boolean,
    val sourceFingerprint: String,
    val cacheKey: String,
    val visualCacheKey: String?,
    val exactCacheKey: String?,
    val exactChunkCount: Int,
    val exactChunkBytes: Long,
    val loadWallMs: Double,
    val reportedLoadMs: Long,
    val parseMs: Long,
    val buildMs: Long,
    val cacheEncodeMs: Double,
    val packageExportMs: Double,
    val validateImportMs: Double?,
    val validateDecodeMs: Double?,
    val totalWallMs: Double,
    val triangles: Int,
    val faces: Int,
    val nodes: Int,
    val meshes: Int,
    val centers: Int,
    val pmiAnnotations: Int,
    val importerDiagnostics: Int,
    val unsupported: Map<String, Int>,
    val workDir: File?,
    val repairReport: JSONObject? = null,
) {
    /**
     * canonicalPath may resolve against the filesystem for input, output and a non-null workDir,
     * which is where the IOException comes from.
     */
    @Throws(IOException::class)
    fun toJson(): JSONObject {
        // Keys match the property names, except repairReport, which is written as "repair".
        // Nullable values are handled two ways. visualCacheKey, exactCacheKey and repair get an
        // explicit JSON null, so the key stays present. A null validate timing or workDir goes
        // through put with null, which org.json treats as removing the key, so those keys are
        // absent.
        return JSONObject()
            .put("input", input.canonicalPath)
            .put("output", output.canonicalPath)
            .put("sourceBytes", sourceBytes)
            .put("packageBytes", packageBytes)
            .put("cacheBytes", cacheBytes)
            .put("sourceIncluded", sourceIncluded)
            .put("renderOnly", renderOnly)
            .put("qualityTier", qualityTier)
            .put("parallel", parallel)
            .put("sourceFingerprint", sourceFingerprint)
            .put("cacheKey", cacheKey)
            .put("visualCacheKey", visualCacheKey ?: JSONObject.NULL)
            .put("exactCacheKey", exactCacheKey ?: JSONObject.NULL)
            .put("exactChunkCount", exactChunkCount)
            .put("exactChunkBytes", exactChunkBytes)
            .put("loadWallMs", loadWallMs)
            .put("reportedLoadMs", reportedLoadMs)
            .put("parseMs", parseMs)
            .put("buildMs", buildMs)
            .put("cacheEncodeMs", cacheEncodeMs)
            .put("packageExportMs", packageExportMs)
            .put("validateImportMs", validateImportMs)
            .put("validateDecodeMs", validateDecodeMs)
            .put("totalWallMs", totalWallMs)
            .put("triangles", triangles)
            .put("faces", faces)
            .put("nodes", nodes)
            .put("meshes", meshes)
            .put("centers", centers)
            .put("pmiAnnotations", pmiAnnotations)
            .put("importerDiagnostics", importerDiagnostics)
            .put("unsupported", JSONObject(unsupported))
            .put("workDir", workDir?.canonicalPath)
            .put("repair", repairReport ?: JSONObject.NULL)
    }
}
