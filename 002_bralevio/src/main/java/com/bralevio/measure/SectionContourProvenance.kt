package com.bralevio.measure

/** Source and topology metadata of a section contour. */
data class SectionContourProvenance(
    val kind: String,
    val nodeIndex: Int? = null,
    val meshIndex: Int? = null,
    val faceEntityId: Long? = null,
    val surfaceEntityId: Long? = null,
    val shellEntityId: Long? = null,
    val solidEntityId: Long? = null,
    val surfaceType: String? = null,
    val trimBoundEntityIds: List<Long> = emptyList(),
    val trimBoundTypes: List<String> = emptyList(),
    val trimLoopEntityIds: List<Long> = emptyList(),
    val trimLoopTypes: List<String> = emptyList(),
) {
    companion object {
        /**
         * Shared placeholder instance with kind "unknown", every id and type null, and all four
         * trim lists empty.
         */
        val UNKNOWN = SectionContourProvenance(kind = "unknown")

        /** Default for contours cut from owned STEP topology when the caller names no kind. */
        val OWNED_TOPOLOGY = SectionContourProvenance(kind = "owned_topology")
    }
}
