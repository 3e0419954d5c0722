package com.bralevio.step

/** Timing and size figures for one load. */
data class StepLoadStats(
    /** Display label for the loaded file. Null if unresolved by the caller. */
    val label: String?,
    /** Byte size of the loaded text when the caller knew it, else null. */
    val sizeBytes: Long?,
    /** Parse time. */
    val parseMs: Long,
    /** Mesh build time. */
    val buildMs: Long,
    /** Total load time. */
    val totalMs: Long,
    /** Parsed entity instances. */
    val entityCount: Int,
    /** Triangle count summed over instances. */
    val triangleCount: Int,
    /** Instances rendered. */
    val instanceCount: Int,
    /** Unique mesh definitions. */
    val uniqueMeshCount: Int,
    /** Faces tessellated. */
    val faceCount: Int,
    /** Source format identifier emitted in diagnostics. */
    val sourceFormat: SourceFormat = SourceFormat.STEP,
    /** Source fingerprint for diagnostics. */
    val sourceFingerprint: String = "",
)
