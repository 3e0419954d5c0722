package com.bralevio.step

/**
 * Per-face translation result. Entity ids are STEP entity ids.
 */
data class StepFaceResult(
    val faceEntityId: Long,
    val faceType: String,
    val surfaceEntityId: Long? = null,
    val surfaceType: String = "",
    val status: StepFaceRenderStatus,
    val triangleCount: Int = 0,
    /** Entity that received the resolved color. */
    val styleTargetEntityId: Long? = null,
    /** Entity that authored the style. */
    val styleProvenanceEntityId: Long? = null,
    val stylePrecedence: StepStylePrecedence? = null,
    /** Resolved surface color, or null when none was resolved. */
    val color: StepColor? = null,
    val diagnosticKind: StepIssueKind? = null,
    val message: String = "",
) {
    /**
     * A face whose style has an authoring entity but no resolved color still counts as styled,
     * because the provenance alone is enough.
     */
    val hasAuthoredStyle: Boolean get() = color != null || styleProvenanceEntityId != null
}
