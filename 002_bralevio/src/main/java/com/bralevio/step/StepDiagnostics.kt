/*
 * Collects kernel issues grouped by kind and type through a synchronized builder, then exposes a
 * snapshot with a total count and a short summary. Callers may add issues from several threads and
 * call build when done, and each build copies the entries present at that moment.
 */
package com.bralevio.step

class StepDiagnostics(
    val issues: List<StepIssue> = emptyList(),
) {
    /**
     * DENSE_RETRY entries count toward issueCount and the summary, but on their own they leave
     * hasIssues false.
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

/** Gathers issues by (kind, type): a count, the first few entity ids and the first message. */
class StepDiagnosticsBuilder {
    private class Entry(val kind: StepIssueKind, val type: String, val message: String) {
        var count = 0
        val samples = ArrayList<Long>()
    }

    private val entries = LinkedHashMap<Pair<StepIssueKind, String>, Entry>()

    @Synchronized
    fun add(kind: StepIssueKind, type: String, entityId: Long?, message: String) {
        val e = entries.getOrPut(kind to type) { Entry(kind, type, message) }
        e.count++
        if (entityId != null && e.samples.size < MAX_SAMPLES && entityId !in e.samples) e.samples.add(entityId)
    }

    @Synchronized
    fun build(): StepDiagnostics = StepDiagnostics(entries.values.map { StepIssue(it.kind, it.type, it.count, it.samples.toList(), it.message) })

    private companion object { const val MAX_SAMPLES = 5 }
}
