/*
 * Holds an inspection project's saved view and workset state and turns it into JSON with org.json.
 * toJson writes every field and hands contours and worksets to their own toJson methods;
 * toJsonString indents that output by two spaces. The companion supplies the schema version, the
 * default assembly workset id and the per-part id format.
 */
package com.bralevio.project

import org.json.JSONArray
import org.json.JSONObject

data class InspectionProject(
    val schemaVersion: Int = SCHEMA_VERSION,
    val sourceFingerprint: String,
    val sourceName: String,
    val sourceFormat: String = "STEP",
    val localSourcePath: String? = null,
    val activeWorksetId: String = ASSEMBLY_WORKSET_ID,
    val dimensionDisplayMode: DimensionDisplayMode = DimensionDisplayMode.NUMBERS,
    val showAllMeasuredWorksets: Boolean = false,
    val pmiVisible: Boolean = true,
    val featureEvidenceVisible: Boolean = true,
    val partVisibility: Map<Int, Boolean> = emptyMap(),
    val sectionContours: List<SavedSectionContourProfile> = emptyList(),
    val worksets: List<InspectionWorkset> = emptyList()
) {
    fun toJsonString(): String = toJson().toString(2)

    fun toJson(): JSONObject {
        val visibility = JSONObject()
        // JSON object keys must be strings, so each mesh index is written as its decimal text,
        // e.g. index 3 becomes key "3".
        partVisibility.toSortedMap().forEach { (meshIndex, visible) ->
            visibility.put(meshIndex.toString(), visible)
        }
        return JSONObject()
            .put("schemaVersion", schemaVersion)
            .put("sourceFingerprint", sourceFingerprint)
            .put("sourceName", sourceName)
            .put("sourceFormat", sourceFormat)
            .put("localSourcePath", localSourcePath ?: JSONObject.NULL)
            .put("activeWorksetId", activeWorksetId)
            .put("dimensionDisplayMode", dimensionDisplayMode.name)
            .put("showAllMeasuredWorksets", showAllMeasuredWorksets)
            .put("pmiVisible", pmiVisible)
            .put("featureEvidenceVisible", featureEvidenceVisible)
            .put("partVisibility", visibility)
            .put("sectionContours", JSONArray().apply {
                sectionContours.forEach { put(it.toJson()) }
            })
            .put("worksets", JSONArray().apply {
                worksets.forEach { put(it.toJson()) }
            })
    }

    companion object {
        const val SCHEMA_VERSION = 2
        const val ASSEMBLY_WORKSET_ID = "assembly"
        const val ASSEMBLY_WORKSET_NAME = "Assembly / Cross-Part"

        /**
         * Builds the workset id for one part, e.g. mesh index 4 gives "part:4".
         */
        fun partWorksetId(meshIndex: Int): String = "part:$meshIndex"
    }

}
