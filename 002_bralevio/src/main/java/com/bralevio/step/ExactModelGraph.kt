/*
 * Holds a parsed model's retained entities with its source format and unit scale; the role counts
 * and flags below are recomputed from the entity list on each access, and coverage is derived from
 * the whole graph.
 */
package com.bralevio.step

data class ExactModelGraph(
    val sourceFormat: SourceFormat = SourceFormat.STEP,
    val totalEntityCount: Int = 0,
    val unitName: String = "mm",
    val unitScaleToMillimetres: Double = 1.0,
    val entities: List<ExactGraphEntity> = emptyList()
) {
    val retainedEntityCount: Int get() = entities.size
    /**
     * Each role count scans the whole list, so repeated reads cost linear time.
     */
    val topologyEntityCount: Int get() = entities.count { it.role == ExactGraphRole.TOPOLOGY }
    val geometryEntityCount: Int get() = entities.count { it.role == ExactGraphRole.GEOMETRY }
    val placementEntityCount: Int get() = entities.count { it.role == ExactGraphRole.PLACEMENT }
    val unitEntityCount: Int get() = entities.count { it.role == ExactGraphRole.UNIT }
    val hasTopology: Boolean get() = topologyEntityCount > 0
    val hasAnalyticGeometry: Boolean get() = geometryEntityCount > 0
    val coverage: ExactGraphCoverage get() = ExactGraphCoverage.from(this)

    /**
     * Linear search that returns the first match when ids repeat, or null when absent.
     */
    fun entity(id: Long): ExactGraphEntity? = entities.firstOrNull { it.id == id }

    companion object {
        val EMPTY = ExactModelGraph(sourceFormat = SourceFormat.STEP)
    }
}

enum class ExactGraphRole { TOPOLOGY, GEOMETRY, PLACEMENT, UNIT, ASSEMBLY, PRODUCT, PMI, OTHER }

data class ExactGraphEntity(
    val id: Long,
    val type: String,
    val recordTypes: List<String>,
    val role: ExactGraphRole,
    val refs: List<Long>,
)
