/*
 * Records which step entities and which free-text note a snapshot came from, merges two such
 * records without repeating entries, and renders them as one label.
 */
package com.bralevio.step

data class SnapProvenance(
    val entities: List<StepEntityRef> = emptyList(),
    val note: String = "",
) {
    val isPresent: Boolean get() = entities.isNotEmpty() || note.isNotBlank()

    fun mergedWith(other: SnapProvenance): SnapProvenance {
        // Merging with an empty record hands back the other side unchanged, so no new object is
        // built.
        if (!isPresent) return other
        if (!other.isPresent) return this
        val merged = LinkedHashMap<String, StepEntityRef>()
        for (ref in entities + other.entities) {
            // Refs sharing role, id and type collapse into one key that keeps its first-seen
            // position, so A,B merged with B,C gives A,B,C.
            merged["${ref.role}:${ref.id}:${ref.type}"] = ref
        }
        // Blank notes are dropped and identical notes kept once, so "x" merged with "x" stays "x".
        val mergedNote = listOf(note, other.note)
            .filter { it.isNotBlank() }
            .distinct()
            .joinToString("; ")
        return SnapProvenance(merged.values.toList(), mergedNote)
    }

    fun displayLabel(): String {
        val parts = StringBuilder()
        if (entities.isNotEmpty()) {
            parts.append(entities.joinToString(" -> ") { ref ->
                "${ref.role} #${ref.id} ${ref.type}"
            })
        }
        if (note.isNotBlank()) {
            if (parts.isNotEmpty()) parts.append(" | ")
            parts.append(note)
        }
        return parts.toString()
    }

    companion object {
        val EMPTY = SnapProvenance()

        fun of(role: String, instance: Instance?): SnapProvenance =
            instance?.let { SnapProvenance(listOf(StepEntityRef(role, it.id, it.type))) } ?: EMPTY
    }
}
