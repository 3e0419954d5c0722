/*
 * Immutable PMI annotation record; every field after label has a default: empty, null or false.
 */
package com.bralevio.step

data class PmiAnnotation(
    val id: String,
    val kind: PmiAnnotationKind,
    val label: String,
    val value: String = "",
    val sourceEntityId: Long? = null,
    val anchored: Boolean = false,
    val datum: DatumFeature? = null,
    val toleranceFrame: ToleranceFrame? = null,
)
