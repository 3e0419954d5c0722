package com.bralevio.step

class StepDiagnostics(
    val issues: List<StepIssue> = emptyList(),
) {
    /**
     * DENSE_RETRY entries alone do not count, though they still add to issueCount and appear in
     * summary.
     */
    val hasIssues: Boolean get() = issues.any { it.kind != StepIssueKind.DENSE_RETRY }
    val issueCount: Int get() = issues.sumOf { it.count }
    val summary: String
        get() = if (issues.isEmpty()) {
            "No kernel issues"
        } else {
            issues
                .sortedWith(compareByDescending<StepIssue> { it.count }.thenBy { it.kind.name }.thenBy { it.type })
                .take(3)
                .joinToString("; ") { issue ->
                    val ids = if (issue.sampleEntityIds.isEmpty()) {
                        ""
                    } else {
                        " samples=#${issue.sampleEntityIds.joinToString(",#")}"
                    }
                    "${issue.kind.name}:${issue.type} x${issue.count}$ids"
                }
        }

    companion object {
        val EMPTY = StepDiagnostics()
    }
}
