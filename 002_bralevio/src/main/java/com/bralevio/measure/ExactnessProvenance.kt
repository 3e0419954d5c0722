/*
 * Checks whether a snap's provenance, a list of STEP entity references, resolves against an exact
 * model graph and what those entities lead to. Callers build the id index once with graphById and
 * pass it to each check. Each public check first requires resolvesAll. The reach checks then walk
 * entity refs depth-first with a visited set, so cycles and shared children end a branch instead
 * of looping.
 */
package com.bralevio.measure

import com.bralevio.step.ExactGraphEntity
import com.bralevio.step.ExactGraphRole
import com.bralevio.step.ExactModelGraph
import com.bralevio.step.SnapProvenance
import com.bralevio.step.StepEntityRef

object ExactnessProvenance {
    /**
     * Types accepted as measurement-safe on their own; an entity qualifies if its type or any of
     * its record types is listed here.
     */
    private val SAFE_ANALYTIC_STEP_GEOMETRY_TYPES = setOf(
        "CARTESIAN_POINT",
        "DIRECTION",
        "VECTOR",
        "LINE",
        "CIRCLE",
        "ELLIPSE",
        "PLANE",
        "CYLINDRICAL_SURFACE",
        "CONICAL_SURFACE",
        "SPHERICAL_SURFACE",
        "TOROIDAL_SURFACE",
        "B_SPLINE_SURFACE",
        "B_SPLINE_SURFACE_WITH_KNOTS",
        "RATIONAL_B_SPLINE_SURFACE",
        "RATIONAL_B_SPLINE_SURFACE_WITH_KNOTS",
    )

    // Curve types that only count as safe geometry when the provenance note
    // carries a rational circular arc proof.
    private val RATIONAL_CIRCULAR_ARC_PROOF_TYPES = setOf(
        "BOUNDED_CURVE",
        "B_SPLINE_CURVE",
        "B_SPLINE_CURVE_WITH_KNOTS",
        "RATIONAL_B_SPLINE_CURVE",
        "RATIONAL_B_SPLINE_CURVE_WITH_KNOTS",
    )

    /**
     * Reference roles preferred as starting points for the safe-geometry search; if no reference
     * has one of these roles, all references are used instead.
     */
    private val MEASUREMENT_GEOMETRY_PROVENANCE_ROLES = setOf("curve", "surface", "point")

    fun graphById(graph: ExactModelGraph): Map<Long, ExactGraphEntity> = graph.entities.associateBy { it.id }

    /**
     * Returns the references whose id is missing from the index or whose type matches neither the
     * entity's type nor its record types; empty provenance yields an empty list.
     */
    fun unresolvedRefs(
        provenance: SnapProvenance,
        graphById: Map<Long, ExactGraphEntity>,
    ): List<StepEntityRef> = provenance.entities.filterNot { ref -> matches(graphById[ref.id], ref) }

    /**
     * Empty provenance never counts as resolved, so every check below returns false for it.
     */
    fun resolvesAll(
        provenance: SnapProvenance,
        graphById: Map<Long, ExactGraphEntity>,
    ): Boolean = provenance.entities.isNotEmpty() && unresolvedRefs(provenance, graphById).isEmpty()

    fun reachesMeasurementSafeAnalyticGeometry(
        provenance: SnapProvenance,
        graphById: Map<Long, ExactGraphEntity>,
    ): Boolean {
        if (!resolvesAll(provenance, graphById)) return false
        // The match is case-sensitive, so the phrase must appear in the note exactly in this
        // lowercase form.
        val hasRationalCircularArcProof = provenance.note.contains("rational circular arc proof", ignoreCase = false)
        val proofAnchors = provenance.entities.filter { ref -> ref.role in MEASUREMENT_GEOMETRY_PROVENANCE_ROLES }
            .ifEmpty { provenance.entities }
        // Each anchor gets a fresh visited set, so one anchor's walk does not hide nodes from the
        // next anchor's walk.
        return proofAnchors.any { ref ->
            reachesMeasurementSafeAnalyticGeometry(ref.id, graphById, mutableSetOf(), hasRationalCircularArcProof)
        }
    }

    fun hasResolvedTopologyAnchor(
        provenance: SnapProvenance,
        graphById: Map<Long, ExactGraphEntity>,
    ): Boolean {
        if (!resolvesAll(provenance, graphById)) return false
        // Only the referenced entities themselves are checked; their refs are not followed.
        return provenance.entities.any { ref -> graphById[ref.id]?.role == ExactGraphRole.TOPOLOGY }
    }

    fun reachesAnyType(
        provenance: SnapProvenance,
        graphById: Map<Long, ExactGraphEntity>,
        targetTypes: Set<String>,
    ): Boolean {
        if (!resolvesAll(provenance, graphById)) return false
        return provenance.entities.any { ref ->
            reachesAnyType(ref.id, graphById, targetTypes, mutableSetOf())
        }
    }

    private fun matches(entity: ExactGraphEntity?, ref: StepEntityRef): Boolean =
        entity != null && (entity.type == ref.type || ref.type in entity.recordTypes)

    private fun reachesMeasurementSafeAnalyticGeometry(
        id: Long,
        graphById: Map<Long, ExactGraphEntity>,
        visited: MutableSet<Long>,
        hasRationalCircularArcProof: Boolean,
    ): Boolean {
        // Returns false for an id already seen, which breaks cycles; a node shared by two branches
        // is searched only once.
        if (!visited.add(id)) return false
        val entity = graphById[id] ?: return false
        if (entity.role == ExactGraphRole.GEOMETRY && isMeasurementSafeAnalyticGeometry(entity, hasRationalCircularArcProof)) return true
        // Geometry entities end the branch: unsafe geometry is not descended into, while topology
        // and other roles pass the search on through their refs.
        if (entity.role == ExactGraphRole.GEOMETRY) return false
        return entity.refs.any { refId ->
            reachesMeasurementSafeAnalyticGeometry(refId.toLong(), graphById, visited, hasRationalCircularArcProof)
        }
    }

    private fun reachesAnyType(
        id: Long,
        graphById: Map<Long, ExactGraphEntity>,
        targetTypes: Set<String>,
        visited: MutableSet<Long>,
    ): Boolean {
        if (!visited.add(id)) return false
        val entity = graphById[id] ?: return false
        // Unlike the geometry walk, any role can match, and the walk continues through
        // non-matching entities of every role.
        val types = entity.recordTypes + entity.type
        if (types.any { type -> type in targetTypes }) return true
        return entity.refs.any { refId ->
            reachesAnyType(refId.toLong(), graphById, targetTypes, visited)
        }
    }

    private fun isMeasurementSafeAnalyticGeometry(
        entity: ExactGraphEntity,
        hasRationalCircularArcProof: Boolean,
    ): Boolean {
        val types = entity.recordTypes + entity.type
        if (types.any { it in SAFE_ANALYTIC_STEP_GEOMETRY_TYPES }) return true
        // For example, a B_SPLINE_CURVE counts only when the note carries the proof phrase.
        if (hasRationalCircularArcProof && types.any { it in RATIONAL_CIRCULAR_ARC_PROOF_TYPES }) return true
        return false
    }

}
