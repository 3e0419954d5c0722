package com.bralevio.step

/** A typed reference to a STEP entity: its role, entity id and entity type. */
data class StepEntityRef(
    val role: String,
    val id: Long,
    val type: String,
)
