package com.bralevio.step

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class ManufacturingFeatureDetector(
    private val model: StepModel,
    private val nodeFilter: (Node) -> Boolean = { true },
) {
    private val scopeNodes: List<Node> = model.nodes.filter(nodeFilter)
    private val scopeMin: Vec3
    private val scopeMax: Vec3
    private val scopeDiag: Double
    private val scopeTriangles: Int

    init {
        if (scopeNodes.isEmpty()) {
            scopeMin = model.min
            scopeMax = model.max
        } else {
            // The maxima start at -Double.MAX_VALUE, not Double.MIN_VALUE, which is the smallest
            // positive value and would wrongly clamp negative coordinates.
            var minX = Double.MAX_VALUE
            var minY = Double.MAX_VALUE
            var minZ = Double.MAX_VALUE
            var maxX = -Double.MAX_VALUE
            var maxY = -Double.MAX_VALUE
            var maxZ = -Double.MAX_VALUE
            for (n in scopeNodes) {
                val mn = n.effectiveWorldMin()
                val mx = n.effectiveWorldMax()
                minX = min(minX, mn.x); minY = min(minY, mn.y); minZ = min(minZ, mn.z)
                maxX = max(maxX, mx.x); maxY = max(maxY, mx.y); maxZ = max(maxZ, mx.z)
            }
            scopeMin = Vec3(minX, minY, minZ)
            scopeMax = Vec3(maxX, maxY, maxZ)
        }
        // Clamped to at least 1.0 so a degenerate scope, such as a single point or coincident
        // bounds, never yields a zero diagonal.
        scopeDiag = scopeMin.distanceTo(scopeMax).coerceAtLeast(1.0)
        // A mesh index outside the mesh list counts as zero triangles instead of throwing.
        scopeTriangles = scopeNodes.sumOf { model.meshes.getOrNull(it.meshIndex)?.triangleCount ?: 0 }
    }

    private val debugFunnel = LinkedHashMap<String, Int>()

    fun detect(): List<ManufacturingFeature> {
        if (scopeNodes.isEmpty()) return emptyList()
        val centerHoles = roundHoleFeatures()
        // Profile cutouts are computed first; round holes (center-derived and
        // profile-derived) that sit inside a profile slot's footprint are dropped,
        // and the survivors are deduplicated against each other.
        val (rawProfileSlots, rawProfileRound) = profileCutoutFeatures(centerHoles)
            .partition { it.kind != ManufacturingFeatureKind.ROUND_HOLE }
        val profileSlots = rawProfileSlots
        val profileRound = rawProfileRound
        // Center holes come before profile holes, so the first-wins dedup below keeps the
        // center-derived hole when both describe one bore.
        val dedupedRound = (centerHoles + profileRound)
            // Slot is the superset footprint; a hole inside that footprint is
            // part of the slot, not a separate cutout.
            .filterNot { hole -> profileSlots.any { slot -> holeBelongsToSlotFootprint(hole, slot) } }
        val holes = removeOverlappingRoundHoleClaims(dedupedRound)
        // Only interior slots are kept, and slots that coincide with a kept round
        // hole are treated as the same opening.
        val slots = removeOverlappingSlotClaims(
            profileSlots.filter { isInteriorPiercing(it, openLimit = 0.30) },
        )
            .filterNot { slot -> holes.any { hole -> slotCoincidesWithHole(slot, hole) } }
        // distinctBy keeps the first entry per id, so a hole wins over a slot with the same id. In
        // the sort, false orders before true, so holes with radius under 1.0 (or no radius) go
        // last. Ties fall to confidence, then slots before holes, then larger radius, then center
        // coordinates for a stable order.
        return (holes + slots)
            .distinctBy { it.id }
            .sortedWith(
                compareBy<ManufacturingFeature> { it.kind == ManufacturingFeatureKind.ROUND_HOLE && (it.radius ?: 0.0) < 1.0 }
                .thenByDescending { it.confidence }
                .thenByDescending { it.kind != ManufacturingFeatureKind.ROUND_HOLE }
                .thenByDescending { it.radius ?: 0.0 }
                .thenBy { it.center.x }
                .thenBy { it.center.y }
                .thenBy { it.center.z },
            )
    }

    /**
     * A slot that sits on a round hole and is about the hole's size describes
     * the same opening as that hole.
     */
    private fun slotCoincidesWithHole(slot: ManufacturingFeature, hole: ManufacturingFeature): Boolean {
        val r = hole.radius?.takeIf { it.isFinite() && it > 0.0 } ?: return false
        val dia = r * 2.0
        // For example, with r = 5 the slot center must lie within 6 of the hole center.
        if (slot.center.distanceTo(hole.center) > r * 1.2) return false
        val slotSize = max(slot.length ?: 0.0, slot.width ?: 0.0)
        // A slot no larger than a few radii around the hole center is the hole itself.
        if (slotSize <= r * 3.0) return true
        val w = slot.width ?: return false
        // A larger slot still matches when its width is close to the hole diameter.
        return w <= dia * 1.7 && w >= dia * 0.7
    }

    /**
     * Round holes lying inside a rectangular slot's outline are part of the
     * slot, not separate features.
     */
    private fun holeBelongsToSlotFootprint(hole: ManufacturingFeature, slot: ManufacturingFeature): Boolean {
        if (hole.kind != ManufacturingFeatureKind.ROUND_HOLE ||
            slot.kind != ManufacturingFeatureKind.RECTANGULAR_SLOT
        ) return false
        val outline = slot.outlines.firstOrNull()?.takeIf { it.size >= 4 } ?: return false
        val axis = slot.axis?.normalized()?.takeIf { it.length() > ACTIVE_NODE_EPS } ?: return false
        // The first outline edge sets the in-plane u direction, and v is then perpendicular to
        // both u and the slot axis.
        val uAxis = outline[1].minus(outline[0]).normalized().takeIf { it.length() > ACTIVE_NODE_EPS } ?: return false
        val vAxis = axis.cross(uAxis).normalized().takeIf { it.length() > ACTIVE_NODE_EPS } ?: return false
        val halfU = outline.maxOf { abs(it.minus(slot.center).dot(uAxis)) }
        val halfV = outline.maxOf { abs(it.minus(slot.center).dot(vAxis)) }
        val delta = hole.center.minus(slot.center)
        val alongPlane = abs(delta.dot(axis))
        val radius = hole.radius ?: 0.0
        // Any hole within 0.8 of the slot's larger dimension counts as inside, whatever its plane
        // offset. A 20-long slot claims holes within 16.
        val distanceFallback = hole.center.distanceTo(slot.center) <=
            max(slot.length ?: 0.0, slot.width ?: 0.0) * 0.8
        return (
            alongPlane <= max(3.0, radius * 1.4) &&
                abs(delta.dot(uAxis)) <= halfU + radius * 0.35 &&
                abs(delta.dot(vAxis)) <= halfV + radius * 0.35
            ) || distanceFallback
    }

    /**
     * Keeps only the first of any round holes that describe the same bore.
     */
    private fun removeOverlappingRoundHoleClaims(holes: List<ManufacturingFeature>): List<ManufacturingFeature> {
        if (holes.size < 2) return holes
        val kept = ArrayList<ManufacturingFeature>()
        // Order-dependent: a later hole is dropped when it overlaps any hole already kept.
        for (hole in holes) {
            if (kept.none { roundHoleClaimsOverlap(hole, it) }) {
                kept += hole
            }
        }
        return kept
    }

    private fun roundHoleClaimsOverlap(a: ManufacturingFeature, b: ManufacturingFeature): Boolean {
        if (a.kind != ManufacturingFeatureKind.ROUND_HOLE || b.kind != ManufacturingFeatureKind.ROUND_HOLE) return false
        val ar = a.radius?.takeIf { it.isFinite() && it > 0.0 } ?: return false
        val br = b.radius?.takeIf { it.isFinite() && it > 0.0 } ?: return false
        // Same radius and close centers means one bore, regardless of how the
        // axis vectors are oriented.
        if (abs(ar - br) <= max(0.1, min(ar, br) * 0.1) &&
            a.center.distanceTo(b.center) <= max(ar, br) * 0.6
        ) return true
        val axisA = a.axis?.normalized()?.takeIf { it.length() > ACTIVE_NODE_EPS } ?: return false
        val axisB = b.axis?.normalized()?.takeIf { it.length() > ACTIVE_NODE_EPS } ?: return false
        // The absolute dot product treats opposite-facing axes as parallel. 0.92 allows roughly 23
        // degrees between axes.
        if (abs(axisA.dot(axisB)) < 0.92) return false
        val delta = b.center.minus(a.center)
        val along = abs(delta.dot(axisA))
        val inPlane = delta.minus(axisA * delta.dot(axisA)).length()
        // Same radius, nearly coaxial and close along the axis: one bore.
        val sameRadius = abs(ar - br) <= max(0.1, min(ar, br) * 0.1)
        if (sameRadius && inPlane <= max(ar, br) * 0.9 && along <= max(2.5, max(ar, br) * 1.5)) {
            return true
        }
        // Nearly concentric holes that reach this point are separate bores.
        val concentricTol = min(ar, br) * 0.35
        if (inPlane <= concentricTol) return false

        // Holes on clearly different planes along the axis are separate.
        val sameFacePlaneTol = max(2.5, min(ar, br) * 1.15)
        if (along > sameFacePlaneTol) return false

        // Otherwise they overlap when their centers are closer than most of the
        // combined radii.
        return inPlane < (ar + br) * 0.65
    }
}

/**
 * A zero vector normalizes to zero length or NaN, and both fail the > ACTIVE_NODE_EPS test.
 */
private const val ACTIVE_NODE_EPS: Double = 1e-9
