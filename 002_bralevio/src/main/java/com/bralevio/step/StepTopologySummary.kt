/*
 * Tallies a parsed StepFile's entities into fixed topology and geometry categories, and separately
 * into a per-type histogram. fromStep scans file.entities once per category, matching exact type
 * names from the private sets below. Each entity therefore adds at most one to a category but can
 * add to several categories. The assembly node count is not read from the file; the caller
 * supplies it. entityTypeCounts depends only on the file and returns type names in sorted order.
 */
package com.bralevio.step

import java.util.TreeMap

/**
 * Every count defaults to zero, so fromStep on a file with no entities and the default
 * assemblyNodeCount gives a value equal to EMPTY under data-class equality.
 */
data class StepTopologySummary(
    val totalEntityCount: Int = 0,
    val productCount: Int = 0,
    val shapeRepresentationCount: Int = 0,
    val representationMapCount: Int = 0,
    val mappedItemCount: Int = 0,
    val assemblyNodeCount: Int = 0,
    val solidCount: Int = 0,
    val shellCount: Int = 0,
    val faceCount: Int = 0,
    val boundCount: Int = 0,
    val loopCount: Int = 0,
    val orientedEdgeCount: Int = 0,
    val edgeCurveCount: Int = 0,
    val vertexPointCount: Int = 0,
    val surfaceCount: Int = 0,
    val curveCount: Int = 0,
    val styledItemCount: Int = 0
) {
    companion object {
        val EMPTY = StepTopologySummary()

        /**
         * assemblyNodeCount is copied into the result unchanged; every other count comes from the
         * file, and type names are compared as exact, case-sensitive strings.
         */
        fun fromStep(file: StepFile, assemblyNodeCount: Int = 0): StepTopologySummary {
            // An entity matches if its own type or any of its complex-entity records is in the set
            fun countAny(types: Set<String>): Int =
                file.entities.values.count { entity ->
                    entity.type in types || entity.records.any { it.type in types }
                }

            // totalEntityCount counts every entity, whether or not it matches any category, so it
            // can exceed the sum of the category counts.
            return StepTopologySummary(
                totalEntityCount = file.entities.size,
                productCount = countAny(PRODUCT_TYPES),
                shapeRepresentationCount = countAny(SHAPE_REPRESENTATION_TYPES),
                representationMapCount = countAny(setOf("REPRESENTATION_MAP")),
                mappedItemCount = countAny(setOf("MAPPED_ITEM")),
                assemblyNodeCount = assemblyNodeCount,
                solidCount = countAny(SOLID_TYPES),
                shellCount = countAny(SHELL_TYPES),
                faceCount = countAny(FACE_TYPES),
                boundCount = countAny(BOUND_TYPES),
                loopCount = countAny(LOOP_TYPES),
                orientedEdgeCount = countAny(setOf("ORIENTED_EDGE")),
                edgeCurveCount = countAny(setOf("EDGE_CURVE")),
                vertexPointCount = countAny(setOf("VERTEX_POINT")),
                surfaceCount = countAny(SURFACE_TYPES),
                curveCount = countAny(CURVE_TYPES),
                styledItemCount = countAny(setOf("STYLED_ITEM", "OVER_RIDING_STYLED_ITEM"))
            )
        }

        /**
         * Unlike fromStep, this counts every type name present rather than only the named
         * categories.
         */
        fun entityTypeCounts(file: StepFile): Map<String, Int> {
            // A TreeMap keeps the result keys in ascending string order; an empty file yields an
            // empty map.
            val out = TreeMap<String, Int>()
            file.entities.values.forEach { entity ->
                val typeNames = if (entity.records.isEmpty()) listOf(entity.type)
                else entity.records.map { it.type }.distinct()
                // merge inserts 1 the first time a name is seen and adds 1 on each later sighting.
                typeNames.forEach { type -> out.merge(type, 1, Int::plus) }
            }
            return out
        }

        private val PRODUCT_TYPES = setOf(
            "PRODUCT",
            "PRODUCT_DEFINITION",
            "PRODUCT_DEFINITION_FORMATION"
        )

        private val SHAPE_REPRESENTATION_TYPES = setOf(
            "SHAPE_REPRESENTATION",
            "ADVANCED_BREP_SHAPE_REPRESENTATION",
            "MANIFOLD_SURFACE_SHAPE_REPRESENTATION"
        )

        private val SOLID_TYPES = setOf(
            "MANIFOLD_SOLID_BREP",
            "BREP_WITH_VOIDS",
            "FACETED_BREP",
            "SHELL_BASED_SURFACE_MODEL"
        )

        private val SHELL_TYPES = setOf(
            "OPEN_SHELL",
            "CLOSED_SHELL",
            "CONNECTED_FACE_SET",
            "ORIENTED_CLOSED_SHELL"
        )

        /**
         * An entity whose records include both FACE and ADVANCED_FACE still adds only one to
         * faceCount.
         */
        private val FACE_TYPES = setOf(
            "ADVANCED_FACE",
            "FACE_SURFACE",
            "FACE",
            "TRIANGULATED_FACE"
        )

        private val BOUND_TYPES = setOf(
            "FACE_OUTER_BOUND",
            "FACE_BOUND"
        )

        private val LOOP_TYPES = setOf(
            "EDGE_LOOP",
            "POLY_LOOP",
            "VERTEX_LOOP",
            "LOOP"
        )

        private val SURFACE_TYPES = setOf(
            "PLANE",
            "CYLINDRICAL_SURFACE",
            "CONICAL_SURFACE",
            "SPHERICAL_SURFACE",
            "TOROIDAL_SURFACE",
            "DEGENERATE_TOROIDAL_SURFACE",
            "SURFACE_OF_REVOLUTION",
            "SURFACE_OF_LINEAR_EXTRUSION",
            "B_SPLINE_SURFACE",
            "B_SPLINE_SURFACE_WITH_KNOTS",
            "RATIONAL_B_SPLINE_SURFACE",
            "RATIONAL_B_SPLINE_SURFACE_WITH_KNOTS"
        )

        /**
         * PCURVE and SURFACE_CURVE are counted here alongside plain 3D curves such as LINE and
         * CIRCLE.
         */
        private val CURVE_TYPES = setOf(
            "LINE",
            "CIRCLE",
            "ELLIPSE",
            "B_SPLINE_CURVE",
            "B_SPLINE_CURVE_WITH_KNOTS",
            "RATIONAL_B_SPLINE_CURVE",
            "RATIONAL_B_SPLINE_CURVE_WITH_KNOTS",
            "TRIMMED_CURVE",
            "POLYLINE",
            "COMPOSITE_CURVE",
            "SURFACE_CURVE",
            "SEAM_CURVE",
            "INTERSECTION_CURVE",
            "PCURVE"
        )
    }
}
