/*
 * Derives face counts, a one-line summary and an optional user warning from the per-face results
 * plus the topology and style summaries. Most counts are read from faceResults; totalFaces and the
 * styled and defaulted counts fall back to the summaries when that list is empty.
 */
package com.bralevio.step

data class StepFidelity(
    val topology: StepTopologySummary = StepTopologySummary.EMPTY,
    val style: StepStyleSummary = StepStyleSummary.EMPTY,
    val faceResults: List<StepFaceResult> = emptyList(),
) {
    val totalFaces: Int get() = if (faceResults.isNotEmpty()) faceResults.size else topology.faceCount
    /**
     * Faces the topology reports but no result covers: 10 topology faces with 7 results gives 3,
     * while extra results clamp to 0 rather than going negative.
     */
    val missingFaceResultCount: Int get() = (topology.faceCount - faceResults.size).coerceAtLeast(0)
    val hasSilentFaceLoss: Boolean get() = missingFaceResultCount > 0
    // Without per-face results, fall back to the style summary counts.
    val styledFaceCount: Int get() = if (faceResults.isNotEmpty()) faceResults.count { it.hasAuthoredStyle } else style.resolvedFaceCount
    val defaultedFaceCount: Int get() = if (faceResults.isNotEmpty()) faceResults.count { !it.hasAuthoredStyle } else style.defaultedFaceCount
    val ownedAnalyticFaceCount: Int get() = count(StepFaceRenderStatus.OWNED_ANALYTIC)
    val ownedDerivedExactFaceCount: Int get() = count(StepFaceRenderStatus.OWNED_DERIVED_EXACT)
    val approximateFaceCount: Int get() = count(StepFaceRenderStatus.MESH_APPROXIMATE)
    val boundaryOnlyFaceCount: Int get() = count(StepFaceRenderStatus.BOUNDARY_ONLY)
    val droppedFaceCount: Int get() = count(StepFaceRenderStatus.DROPPED)
    /**
     * Boundary-only faces count as rendered even with zero triangles.
     */
    val renderedFaceCount: Int get() = faceResults.count { it.triangleCount > 0 || it.status == StepFaceRenderStatus.BOUNDARY_ONLY }
    val summary: String get() = "faces exact=${ownedAnalyticFaceCount + ownedDerivedExactFaceCount} approximate=$approximateFaceCount boundaryOnly=$boundaryOnlyFaceCount dropped=$droppedFaceCount missing=$missingFaceResultCount styled=$styledFaceCount defaulted=$defaultedFaceCount"
    /**
     * Reports just the first matching case in this order, so 2 dropped and 5 approximated faces
     * yields "2 faces hidden".
     */
    val userWarning: String? get() = when {
        hasSilentFaceLoss -> "$missingFaceResultCount face${plural(missingFaceResultCount)} not accounted for by the kernel"
        droppedFaceCount > 0 -> "$droppedFaceCount face${plural(droppedFaceCount)} hidden"
        boundaryOnlyFaceCount > 0 -> "$boundaryOnlyFaceCount face${plural(boundaryOnlyFaceCount)} shown as boundary-only"
        approximateFaceCount > 0 -> "$approximateFaceCount face${plural(approximateFaceCount)} approximated"
        else -> null
    }
    private fun count(status: StepFaceRenderStatus) = faceResults.count { it.status == status }
    /**
     * Returns "s" for zero too, giving "0 faces".
     */
    private fun plural(count: Int) = if (count == 1) "" else "s"
    companion object { val EMPTY = StepFidelity() }
}
