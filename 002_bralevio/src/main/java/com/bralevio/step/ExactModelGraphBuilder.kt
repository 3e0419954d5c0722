/*
 * Builds a compact reference graph from a parsed STEP file, keeping only instances whose record
 * types fall into one of the category sets below, together with the instance ids they point to.
 * fromStep walks instances in ascending id order. For each one, recordTypes gives its type names,
 * roleFor picks a category, and collectRefs gathers its outgoing references. Files larger than the
 * entity cap produce a graph that carries the total count but no entities.
 */
package com.bralevio.step

/** Converts parser entities to retained engineering records without coordinate buffers or geometry pipelines. */
internal object ExactModelGraphBuilder {
  /**
   * Default upper bound on source entities; above it no entity is retained at all.
   */
  private const val MAX_RETAINED_SOURCE_ENTITIES = 250_000
  /**
   * The sets are consulted by roleFor in a fixed order, so a name's category depends on which set
   * is checked first.
   */
  private val TOPOLOGY_TYPES = setOf("MANIFOLD_SOLID_BREP","BREP_WITH_VOIDS","CLOSED_SHELL","OPEN_SHELL","ORIENTED_CLOSED_SHELL","ADVANCED_FACE","FACE_SURFACE","FACE","FACE_OUTER_BOUND","FACE_BOUND","EDGE_LOOP","ORIENTED_EDGE","EDGE_CURVE","VERTEX_POINT","POLY_LOOP","LOOP","SHELL_BASED_SURFACE_MODEL","MANIFOLD_SURFACE_SHAPE_REPRESENTATION")
  private val GEOMETRY_TYPES = setOf("CARTESIAN_POINT","DIRECTION","VECTOR","LINE","CIRCLE","ELLIPSE","B_SPLINE_CURVE","B_SPLINE_CURVE_WITH_KNOTS","RATIONAL_B_SPLINE_CURVE","RATIONAL_B_SPLINE_CURVE_WITH_KNOTS","B_SPLINE_SURFACE","B_SPLINE_SURFACE_WITH_KNOTS","RATIONAL_B_SPLINE_SURFACE","RATIONAL_B_SPLINE_SURFACE_WITH_KNOTS","PLANE","CYLINDRICAL_SURFACE","CONICAL_SURFACE","SPHERICAL_SURFACE","TOROIDAL_SURFACE","SURFACE_OF_REVOLUTION","SURFACE_OF_LINEAR_EXTRUSION","SURFACE_CURVE","SEAM_CURVE","INTERSECTION_CURVE","PCURVE","TRIMMED_CURVE","CURVE_REPLICA","DEFINITIONAL_REPRESENTATION","TRIANGULATED_FACE")
  private val PLACEMENT_TYPES = setOf("AXIS1_PLACEMENT","AXIS2_PLACEMENT_2D","AXIS2_PLACEMENT_3D","CARTESIAN_TRANSFORMATION_OPERATOR_3D","ITEM_DEFINED_TRANSFORMATION","MAPPED_ITEM","REPRESENTATION_MAP")
  private val UNIT_TYPES = setOf("GLOBAL_UNIT_ASSIGNED_CONTEXT","SI_UNIT","LENGTH_UNIT","NAMED_UNIT","CONVERSION_BASED_UNIT","LENGTH_MEASURE_WITH_UNIT","MEASURE_WITH_UNIT","MEASURE_REPRESENTATION_ITEM")
  private val ASSEMBLY_TYPES = setOf("SHAPE_REPRESENTATION","ADVANCED_BREP_SHAPE_REPRESENTATION","SHAPE_DEFINITION_REPRESENTATION","NEXT_ASSEMBLY_USAGE_OCCURRENCE","PRODUCT_DEFINITION_SHAPE","PRODUCT_DEFINITION","PRODUCT_DEFINITION_FORMATION")
  private val PRODUCT_TYPES = setOf("PRODUCT","PRODUCT_CONTEXT","APPLICATION_CONTEXT")
  private val PMI_TYPES = setOf("DRAUGHTING_CALLOUT","GEOMETRIC_TOLERANCE","DATUM_FEATURE","DATUM","SHAPE_ASPECT","DIMENSIONAL_SIZE","DIMENSIONAL_LOCATION")

  fun fromStep(file: StepFile, unitName: String, unitScaleToMillimetres: Double, maxSourceEntities: Int = MAX_RETAINED_SOURCE_ENTITIES): ExactModelGraph {
    // Non-finite, zero or negative scales fall back to 1.0; for example, NaN or -25.4 both become
    // 1.0.
    val safeUnitScale = if (unitScaleToMillimetres.isFinite() && unitScaleToMillimetres > 0.0) unitScaleToMillimetres else 1.0
    // The total entity count is still reported so callers can tell an oversized file from an empty
    // one.
    if (file.entities.size > maxSourceEntities) return ExactModelGraph(SourceFormat.STEP, file.entities.size, unitName, safeUnitScale, emptyList())
    val retained = ArrayList<ExactGraphEntity>()
    // Sorting by id makes the retained list order independent of the map's iteration order.
    file.entities.values.sortedBy { it.id }.forEach { instance ->
      val types = recordTypes(instance)
      val role = roleFor(types)
      if (role != ExactGraphRole.OTHER) {
        // An insertion-ordered set keeps first-seen order and drops repeats, so an instance citing
        // #5 twice lists 5 once.
        val refs = linkedSetOf<Long>()
        // For complex instances, references from every record are merged into one list.
        instance.records.forEach { record -> record.params.forEach { collectRefs(it, refs) } }
        retained += ExactGraphEntity(instance.id, instance.type, types, role, refs.toList())
      }
    }
    return ExactModelGraph(SourceFormat.STEP, file.entities.size, unitName, safeUnitScale, retained)
  }

  // Simple entities have no records, so the instance type stands in for them.
  private fun recordTypes(instance: Instance): List<String> =
    if (instance.records.isEmpty()) listOf(instance.type) else instance.records.map { it.type }.distinct()

  /**
   * Recurses through lists and typed values; any other value adds no reference.
   */
  private fun collectRefs(value: V, out: MutableSet<Long>) {
    when (value) {
      is V.Ref -> out += value.id
      is V.Lst -> value.items.forEach { collectRefs(it, out) }
      is V.Typed -> value.params.forEach { collectRefs(it, out) }
      else -> Unit
    }
  }

  /**
   * The first matching category wins. For example, records ["MAPPED_ITEM","SHAPE_REPRESENTATION"]
   * give PLACEMENT, not ASSEMBLY.
   */
  private fun roleFor(recordTypes: List<String>): ExactGraphRole = when {
    recordTypes.any { it in TOPOLOGY_TYPES } -> ExactGraphRole.TOPOLOGY
    recordTypes.any { it in GEOMETRY_TYPES } -> ExactGraphRole.GEOMETRY
    recordTypes.any { it in PLACEMENT_TYPES } -> ExactGraphRole.PLACEMENT
    recordTypes.any { it in UNIT_TYPES } -> ExactGraphRole.UNIT
    recordTypes.any { it in ASSEMBLY_TYPES } -> ExactGraphRole.ASSEMBLY
    recordTypes.any { it in PRODUCT_TYPES } -> ExactGraphRole.PRODUCT
    recordTypes.any { it in PMI_TYPES } -> ExactGraphRole.PMI
    else -> ExactGraphRole.OTHER
  }
}
