/*
 * Maps file names and stored names to a known CAD source format, and picks one for a project from
 * its saved metadata.
 */
package com.bralevio.step

import java.util.Locale

enum class SourceFormat(
    val displayName: String,
    val extensions: Set<String>,
) {
    STEP("STEP", setOf("step", "stp")),
    STL("STL", setOf("stl")),
    IGES("IGES", setOf("iges", "igs")),
    PARTLENS("PartLens", setOf("partlens")),
    UNKNOWN("Unknown", emptySet());

    companion object {
        fun fromName(name: String?): SourceFormat {
            // Takes the text after the last dot, lowercased; a null name or one with no dot gives
            // an empty extension and so UNKNOWN.
            val ext = name?.substringAfterLast('.', "")?.lowercase(Locale.US).orEmpty()
            return entries.firstOrNull { ext in it.extensions } ?: UNKNOWN
        }

        fun fromStoredName(name: String?): SourceFormat {
            // Compares against the enum constant name, not the display name, after trimming and
            // uppercasing, so " stl " matches STL.
            return entries.firstOrNull { it.name == name?.trim()?.uppercase(Locale.US) } ?: UNKNOWN
        }

        // Prefers the stored format, then the file name, then the source name; PartLens is never reported.
        fun fromProjectMetadata(
            sourceFormat: String?,
            sourceName: String?,
            sourceFileName: String?,
        ): SourceFormat {
            val stored = fromStoredName(sourceFormat).takeIf { it != UNKNOWN && it != PARTLENS }
            if (stored != null) return stored
            val existingSource = fromName(sourceFileName).takeIf { it != UNKNOWN && it != PARTLENS }
            if (existingSource != null) return existingSource
            // This last fallback can still give UNKNOWN; stored "PARTLENS", file "a.partlens" and
            // name "b.stp" give STEP.
            return fromName(sourceName).takeIf { it != PARTLENS } ?: UNKNOWN
        }
    }
}
