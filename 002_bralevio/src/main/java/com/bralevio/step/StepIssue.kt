package com.bralevio.step

/** One diagnostic raised during parse or tessellation. */
data class StepIssue(
    val kind: StepIssueKind,
    val type: String,
    val count: Int = 1,
    val sampleEntityIds: List<Long> = emptyList(),
    val message: String = "",
)
