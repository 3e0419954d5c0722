/*
 * Turns a package JSON string into immutable metadata, filling absent fields with defaults.
 * parseOrNull reads the top-level fields and takes the cache keys and the chunk list from a nested
 * cache object first, falling back to root fields. It passes the chunk array to parseExactChunks,
 * which drops incomplete entries. Any parse failure returns null instead of throwing.
 */
package com.bralevio.project

import org.json.JSONArray
import org.json.JSONObject

data class PartLensPackageMetadata(
    val schemaVersion: Int,
    val packageMode: String,
    val measurementAccuracy: String,
    val sourceFingerprint: String,
    val sourceFormat: String,
    val qualityTier: String,
    val visualCacheKey: String?,
    val exactCacheKey: String?,
    val exactChunks: List<PartLensExactChunk> = emptyList()
) {
    /**
     * Matches MEASURE_READY_SLIM in any letter case, so measure_ready_slim counts, while the
     * LEGACY default does not.
     */
    val isMeasureReadySlim: Boolean
        get() = packageMode.equals("MEASURE_READY_SLIM", ignoreCase = true)

    companion object {
        fun parseOrNull(raw: String): PartLensPackageMetadata? {
            // runCatching turns malformed JSON, or a chunk element that is not an object
            // (getJSONObject throws), into null rather than a partial result.
            return runCatching {
                val root = JSONObject(raw)
                // When cache is absent, or optStringOrNull gives null for its key, the root-level
                // field under the longer name is used instead.
                val cache = root.optJSONObject("cache")
                // The fingerprint is trimmed and lowercased, so " AB12 " becomes "ab12"; the chunk
                // list likewise falls back to root when cache has no exactChunks.
                PartLensPackageMetadata(
                    schemaVersion = root.optInt("schemaVersion", 1),
                    packageMode = root.optString("packageMode", "LEGACY"),
                    measurementAccuracy = root.optString("measurementAccuracy", ""),
                    sourceFingerprint = root.optString(
                        "sourceFingerprint"
                    ).trim().lowercase(),
                    sourceFormat = root.optString("sourceFormat", "STEP"),
                    qualityTier = root.optString("qualityTier"),
                    visualCacheKey = cache?.optStringOrNull("visualKey")
                        ?: root.optStringOrNull("visualCacheKey"),
                    exactCacheKey = cache?.optStringOrNull("exactKey")
                        ?: root.optStringOrNull("exactCacheKey"),
                    exactChunks = parseExactChunks(cache?.optJSONArray("exactChunks") ?: root.optJSONArray("exactChunks"))
                )
            }.getOrNull()
        }

        // The entry name comes from the JSON field "entry", and missing numeric fields default to
        // zero.
        private fun parseExactChunks(array: JSONArray?): List<PartLensExactChunk> {
            if (array == null) return emptyList()
            // Index order is kept; any item whose meshIndex is negative (-1 when absent), or whose
            // key or entry is blank, is filtered out.
            return (0 until array.length())
                .map { index ->
                    array.getJSONObject(index).let { item ->
                        PartLensExactChunk(
                            meshIndex = item.optInt("meshIndex", -1),
                            key = item.optString("key"),
                            entryName = item.optString("entry"),
                            bytes = item.optLong("bytes", 0L),
                            sha256 = item.optString("sha256"),
                            triangles = item.optInt("triangles", 0),
                            faces = item.optInt("faces", 0),
                            centers = item.optInt("centers", 0)
                        )
                    }
                }
                .filter { chunk ->
                    chunk.meshIndex >= 0 &&
                        chunk.key.isNotBlank() &&
                        chunk.entryName.isNotBlank()
                }
        }
    }
}
