/*
 * Holds the figures gathered for one converter run (sizes, flags, cache identity, stage timings,
 * geometry counts and an optional repair result) and turns them into one JSON object for output.
 * Construct it once every value is known, then call toJson to serialise it.
 */
package com.bralevio.converter

import java.io.File
import org.json.JSONObject

/**
 * The validate timings, workDir and repairReport are nullable, and repairReport defaults to null,
 * so a report can be built without validation or repair data.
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
  val repairReport: JSONObject? = null
) {
  /**
   * canonicalPath resolves relative paths and symlinks and can throw IOException, so serialising
   * needs both files to resolve.
   */
  fun toJson(): JSONObject {
    // In org.json, putting a null value removes the key, so null validate timings or workDir are
    // left out of the JSON, while a null repair is written as an explicit JSON null.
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
