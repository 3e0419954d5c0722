/*
 * Records which kinds of model entities an ExactModelGraph holds, as thirteen independent flags in
 * topology, geometry and proof groups, and renders them as readable text. The companion's from()
 * builds an instance by checking the graph's entities against fixed sets of type names, and reads
 * two flags from entity counts instead. summary() lists what is present and appends the output of
 * missingSummary(), which lists what is absent. Both methods use the same labels helper, so the
 * groups and the order of labels always match between them.
 */
package com.bralevio.step

data class ExactGraphCoverage(
    val hasShellTopology: Boolean,
    val hasFaceTopology: Boolean,
    val hasBoundTopology: Boolean,
    val hasEdgeTopology: Boolean,
    val hasVertexTopology: Boolean,
    val hasAnalyticCurves: Boolean,
    val hasAnalyticSurfaces: Boolean,
    val hasNurbsCurves: Boolean,
    val hasNurbsSurfaces: Boolean,
    val hasPCurves: Boolean,
    val hasUnits: Boolean,
    val hasTransforms: Boolean,
    val hasAssemblyTransforms: Boolean
) {
    /**
     * True only when all five topology flags are set; a graph with faces but no shells is false
     * here.
     */
    val hasBrepTopology: Boolean
        get() = hasShellTopology && hasFaceTopology && hasBoundTopology && hasEdgeTopology && hasVertexTopology

    /**
     * True if either NURBS flag is set; hasAnyNurbs does not look at p-curves.
     */
    val hasAnyNurbs: Boolean
        get() = hasNurbsCurves || hasNurbsSurfaces

    /**
     * A group with no flag set shows as "none" instead of an empty string, so the text always has
     * all three group headings.
     */
    fun summary(): String {
        val topology = labels(
            hasShellTopology to "shells",
            hasFaceTopology to "faces",
            hasBoundTopology to "bounds",
            hasEdgeTopology to "edges",
            hasVertexTopology to "vertices"
        ).ifEmpty { listOf("none") }
        val geometry = labels(
            hasAnalyticCurves to "analytic curves",
            hasAnalyticSurfaces to "analytic surfaces",
            hasNurbsCurves to "NURBS curves",
            hasNurbsSurfaces to "NURBS surfaces",
            hasPCurves to "p-curves"
        ).ifEmpty { listOf("none") }
        val proof = labels(
            hasUnits to "units",
            hasTransforms to "transforms",
            hasAssemblyTransforms to "assembly transforms"
        ).ifEmpty { listOf("none") }
        // Gaps are only appended when something is missing. For example, with only faces, edges
        // and units set, the output is "coverage: topology faces/edges; geometry none; proof
        // units; coverage gaps: topology shells/bounds/vertices; geometry analytic curves/analytic
        // surfaces/NURBS curves/NURBS surfaces/p-curves; proof transforms/assembly transforms".
        val gaps = missingSummary()
        return buildString {
            append("coverage: topology ")
            append(topology.joinToString("/"))
            append("; geometry ")
            append(geometry.joinToString("/"))
            append("; proof ")
            append(proof.joinToString("/"))
            if (gaps != null) {
                append("; coverage gaps: ")
                append(gaps)
            }
        }
    }

    /**
     * Uses the same labels as summary() with each flag negated, so a label shows up here exactly
     * when summary() leaves it out.
     */
    fun missingSummary(): String? {
        val topology = labels(
            (!hasShellTopology) to "shells",
            (!hasFaceTopology) to "faces",
            (!hasBoundTopology) to "bounds",
            (!hasEdgeTopology) to "edges",
            (!hasVertexTopology) to "vertices"
        )
        val geometry = labels(
            (!hasAnalyticCurves) to "analytic curves",
            (!hasAnalyticSurfaces) to "analytic surfaces",
            (!hasNurbsCurves) to "NURBS curves",
            (!hasNurbsSurfaces) to "NURBS surfaces",
            (!hasPCurves) to "p-curves"
        )
        val proof = labels(
            (!hasUnits) to "units",
            (!hasTransforms) to "transforms",
            (!hasAssemblyTransforms) to "assembly transforms"
        )
        // An empty group is dropped entirely rather than shown as "none", which is the opposite of
        // summary().
        val groups = buildList {
            if (topology.isNotEmpty()) add("topology ${topology.joinToString("/")}")
            if (geometry.isNotEmpty()) add("geometry ${geometry.joinToString("/")}")
            if (proof.isNotEmpty()) add("proof ${proof.joinToString("/")}")
        }
        // Returns null instead of an empty string when all thirteen flags are set, and summary()
        // relies on that null to skip the gaps section.
        return groups.takeIf { it.isNotEmpty() }?.joinToString("; ")
    }

    companion object {
        /**
         * Type names are matched exactly and are case-sensitive, against either an entity's type
         * or one of its record types.
         */
        private val SHELL_TOPOLOGY_TYPES = setOf(
            "MANIFOLD_SOLID_BREP",
            "BREP_WITH_VOIDS",
            "CLOSED_SHELL",
            "OPEN_SHELL",
            "ORIENTED_CLOSED_SHELL",
            "SHELL_BASED_SURFACE_MODEL",
            "MANIFOLD_SURFACE_SHAPE_REPRESENTATION"
        )
        private val FACE_TOPOLOGY_TYPES = setOf(
            "ADVANCED_FACE",
            "FACE_SURFACE",
            "FACE"
        )
        private val BOUND_TOPOLOGY_TYPES = setOf(
            "FACE_OUTER_BOUND",
            "FACE_BOUND",
            "EDGE_LOOP",
            "POLY_LOOP",
            "LOOP"
        )
        private val EDGE_TOPOLOGY_TYPES = setOf(
            "ORIENTED_EDGE",
            "EDGE_CURVE"
        )
        private val VERTEX_TOPOLOGY_TYPES = setOf(
            "VERTEX_POINT"
        )
        private val ANALYTIC_CURVE_TYPES = setOf(
            "LINE",
            "CIRCLE",
            "ELLIPSE"
        )
        private val ANALYTIC_SURFACE_TYPES = setOf(
            "PLANE",
            "CYLINDRICAL_SURFACE",
            "CONICAL_SURFACE",
            "SPHERICAL_SURFACE",
            "TOROIDAL_SURFACE",
            "SURFACE_OF_REVOLUTION",
            "SURFACE_OF_LINEAR_EXTRUSION"
        )
        private val NURBS_CURVE_TYPES = setOf(
            "B_SPLINE_CURVE",
            "B_SPLINE_CURVE_WITH_KNOTS",
            "RATIONAL_B_SPLINE_CURVE",
            "RATIONAL_B_SPLINE_CURVE_WITH_KNOTS"
        )
        private val NURBS_SURFACE_TYPES = setOf(
            "B_SPLINE_SURFACE",
            "B_SPLINE_SURFACE_WITH_KNOTS",
            "RATIONAL_B_SPLINE_SURFACE",
            "RATIONAL_B_SPLINE_SURFACE_WITH_KNOTS"
        )
        private val PCURVE_TYPES = setOf(
            "SURFACE_CURVE",
            "SEAM_CURVE",
            "INTERSECTION_CURVE",
            "PCURVE",
            "DEFINITIONAL_REPRESENTATION"
        )
        /**
         * Only these named types set hasAssemblyTransforms. hasTransforms is separate and comes
         * from placementEntityCount, so either flag can be true without the other.
         */
        private val ASSEMBLY_TRANSFORM_TYPES = setOf(
            "CARTESIAN_TRANSFORMATION_OPERATOR_3D",
            "ITEM_DEFINED_TRANSFORMATION",
            "MAPPED_ITEM",
            "REPRESENTATION_MAP"
        )

        /**
         * Eleven flags come from hasAny, and each call scans the entity list until the first
         * match, so a graph lacking most types is scanned close to eleven times. hasUnits and
         * hasTransforms are true when their count is above zero.
         */
        fun from(graph: ExactModelGraph): ExactGraphCoverage = ExactGraphCoverage(
            hasShellTopology = graph.hasAny(SHELL_TOPOLOGY_TYPES),
            hasFaceTopology = graph.hasAny(FACE_TOPOLOGY_TYPES),
            hasBoundTopology = graph.hasAny(BOUND_TOPOLOGY_TYPES),
            hasEdgeTopology = graph.hasAny(EDGE_TOPOLOGY_TYPES),
            hasVertexTopology = graph.hasAny(VERTEX_TOPOLOGY_TYPES),
            hasAnalyticCurves = graph.hasAny(ANALYTIC_CURVE_TYPES),
            hasAnalyticSurfaces = graph.hasAny(ANALYTIC_SURFACE_TYPES),
            hasNurbsCurves = graph.hasAny(NURBS_CURVE_TYPES),
            hasNurbsSurfaces = graph.hasAny(NURBS_SURFACE_TYPES),
            hasPCurves = graph.hasAny(PCURVE_TYPES),
            hasUnits = graph.unitEntityCount > 0,
            hasTransforms = graph.placementEntityCount > 0,
            hasAssemblyTransforms = graph.hasAny(ASSEMBLY_TRANSFORM_TYPES)
        )

        // Keeps the labels whose flag is set, in the given order.
        private fun labels(vararg values: Pair<Boolean, String>): List<String> =
            values.filter { (present, _) -> present }.map { (_, label) -> label }

        // An entity matches by its own type or by any of its record types.
        private fun ExactModelGraph.hasAny(types: Set<String>): Boolean =
            entities.any { entity ->
                entity.type in types || entity.recordTypes.any { it in types }
            }
    }
}
