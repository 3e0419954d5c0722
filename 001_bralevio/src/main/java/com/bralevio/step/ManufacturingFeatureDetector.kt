/*
 * Finds round holes, rectangular, oblong and elliptical slots, and special cutouts in a
 * tessellated STEP model, limited to the nodes that nodeFilter accepts. Round holes come from
 * per-mesh cylinder center records, with matching opposite ends merged into through holes. Cutouts
 * come from closed polylines, chained analytic edges, rectangles inferred from four small corner
 * centers, and grouped partial arcs. Each candidate passes size limits scaled by the scope
 * diagonal and geometric probes that scan the world-space triangles of the scope meshes. detect()
 * runs these stages in order, drops holes lying inside slots, deduplicates and sorts; the init
 * block must fill the scope bounds, diagonal and triangle count before any stage runs.
 */
package com.bralevio.step

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Manufacturing-feature detector.
 *
 * Profile cutouts come from STEP profile polylines and analytic closed edge loops; round holes
 * that match an already known hole are not reported again.
 */
class ManufacturingFeatureDetector(
    private val model: StepModel,
    private val nodeFilter: (Node) -> Boolean = { true },
) {
    // Computed once at construction; when no node passes the filter, detect returns an empty list
    // and the bounds fall back to the whole model.
    private val scopeNodes: List<Node> = model.nodes.filter(nodeFilter)
    // World-space bounding box of the scope, read by circleFitsInsideModelBounds and
    // isOuterModelProfile.
    private val scopeMin: Vec3
    private val scopeMax: Vec3
    /** Diagonal of the whole model. Size thresholds scale with this. */
    private val scopeDiag: Double
    // Sum of triangle counts over the scope meshes; a node whose meshIndex has no mesh adds 0.
    // Several probes skip their scan and answer permissively outside 50..250000 triangles.
    private val scopeTriangles: Int

    // Runs after scopeNodes is initialized, because property initializers and init blocks execute
    // in declaration order.
    init {
        if (scopeNodes.isEmpty()) {
            scopeMin = model.min
            scopeMax = model.max
        } else {
            // Extremes start at the opposite limits so that the first node's box replaces them.
            var minX = Double.MAX_VALUE
            var minY = Double.MAX_VALUE
            var minZ = Double.MAX_VALUE
            var maxX = -Double.MAX_VALUE
            var maxY = -Double.MAX_VALUE
            var maxZ = -Double.MAX_VALUE
            for (n in scopeNodes) {
                // Each node's effective world box is merged into the scope box one axis at a time.
                val mn = n.effectiveWorldMin()
                val mx = n.effectiveWorldMax()
                minX = min(minX, mn.x); minY = min(minY, mn.y); minZ = min(minZ, mn.z)
                maxX = max(maxX, mx.x); maxY = max(maxY, mx.y); maxZ = max(maxZ, mx.z)
            }
            scopeMin = Vec3(minX, minY, minZ)
            scopeMax = Vec3(maxX, maxY, maxZ)
        }
        // The floor of 1.0 keeps thresholds derived from the diagonal above zero; a scope whose
        // min equals its max still gets a diagonal of 1.0.
        scopeDiag = scopeMin.distanceTo(scopeMax).coerceAtLeast(1.0)
        // getOrNull tolerates a meshIndex that is out of range.
        scopeTriangles = scopeNodes.sumOf { model.meshes.getOrNull(it.meshIndex)?.triangleCount ?: 0 }
    }

    /** Debug броячи по етапите на филтъра за кандидати. */
    private val debugFunnel = LinkedHashMap<String, Int>()

    // Center holes are found first because the profile stage drops profile round holes that match
    // them, and partial-arc slots skip arcs sitting on them.
    fun detect(): List<ManufacturingFeature> {
        if (scopeNodes.isEmpty()) return emptyList()
        // Paired and single-ended round holes from the mesh center metadata, already filtered by
        // isLikelyActionableRoundHole.
        val centerHoles = roundHoleFeatures()
        // Profile cutouts are computed first; round holes (center-derived and
        // profile-derived) that sit inside a profile slot's footprint are dropped,
        // and the survivors are deduplicated against each other.
        val (profileSlots, profileRound) = profileCutoutFeatures(centerHoles)
            .partition { it.kind != ManufacturingFeatureKind.ROUND_HOLE }
        // Center holes come before profile holes, so removeOverlappingRoundHoleClaims, which keeps
        // the first of overlapping holes, prefers a center-derived hole over a profile-derived
        // one.
        val dedupedRound = (centerHoles + profileRound)
            // Slot is the superset footprint; a hole inside that footprint is
            // part of the slot, not a separate cutout.
            .filterNot { hole -> profileSlots.any { slot -> holeBelongsToSlotFootprint(hole, slot) } }
        // Runs after the slot-footprint filter, so a hole swallowed by a slot cannot knock out
        // another hole first.
        val holes = removeOverlappingRoundHoleClaims(dedupedRound)
        // Only interior slots are kept, and slots that coincide with a kept round
        // hole are treated as the same opening.
        val slots = removeOverlappingSlotClaims(
            profileSlots.filter { isInteriorPiercing(it, openLimit = 0.30) },
        )
            .filterNot { slot -> holes.any { hole -> slotCoincidesWithHole(slot, hole) } }
        // distinctBy keeps the first feature per id, so holes win over slots with the same id. In
        // the sort, false orders before true, so round holes under radius 1 go last; then higher
        // confidence, non-round before round, larger radius, and x, y, z of the center for a
        // stable order.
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
        // A missing, zero, negative or non-finite hole radius never matches any slot.
        val r = hole.radius?.takeIf { it.isFinite() && it > 0.0 } ?: return false
        val dia = r * 2.0
        // With r = 5 the slot center must be within 6 of the hole center.
        if (slot.center.distanceTo(hole.center) > r * 1.2) return false
        // A missing length or width counts as 0, so a slot with neither always passes the size
        // test below.
        val slotSize = max(slot.length ?: 0.0, slot.width ?: 0.0)
        // A slot no larger than a few radii around the hole center is the hole itself.
        if (slotSize <= r * 3.0) return true
        // With r = 5 (diameter 10), a larger slot matches when its width is between 7 and 17.
        val w = slot.width ?: return false
        // A larger slot still matches when its width is close to the hole diameter.
        return w <= dia * 1.7 && w >= dia * 0.7
    }

    /**
     * Round holes lying inside a rectangular slot's outline are part of the
     * slot, not separate features.
     */
    private fun holeBelongsToSlotFootprint(hole: ManufacturingFeature, slot: ManufacturingFeature): Boolean {
        // Only a rectangular slot can absorb a hole here; oblong, elliptical and special cutouts
        // never do.
        if (hole.kind != ManufacturingFeatureKind.ROUND_HOLE ||
            slot.kind != ManufacturingFeatureKind.RECTANGULAR_SLOT
        ) return false
        // The first edge of the outline gives the in-plane u direction; outlines built by
        // rectangularSlotFromCorners start along the length axis.
        val outline = slot.outlines.firstOrNull()?.takeIf { it.size >= 4 } ?: return false
        val axis = slot.axis?.normalized()?.takeIf { it.length() > ACTIVE_NODE_EPS } ?: return false
        val uAxis = outline[1].minus(outline[0]).normalized().takeIf { it.length() > ACTIVE_NODE_EPS } ?: return false
        val vAxis = axis.cross(uAxis).normalized().takeIf { it.length() > ACTIVE_NODE_EPS } ?: return false
        // Half extents are the largest projections of the outline corners onto u and v, measured
        // from the slot center.
        val halfU = outline.maxOf { abs(it.minus(slot.center).dot(uAxis)) }
        val halfV = outline.maxOf { abs(it.minus(slot.center).dot(vAxis)) }
        val delta = hole.center.minus(slot.center)
        // Despite its name, this is the hole's offset along the slot axis, that is, its distance
        // off the slot plane.
        val alongPlane = abs(delta.dot(axis))
        // A hole without a radius is tested as a point, with no margin added.
        val radius = hole.radius ?: 0.0
        // Any hole within half of the slot's smaller dimension counts as inside, whatever its plane
        // offset. A 20 x 10 slot claims holes within 5.
        val distanceFallback = hole.center.distanceTo(slot.center) <=
            min(slot.length ?: 0.0, slot.width ?: 0.0) * 0.5
        // With radius 4, a hole may be up to max(3, 5.6) = 5.6 off the plane and may overhang each
        // side of the outline by 1.4.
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
        // Zero or one hole cannot overlap anything.
        if (holes.size < 2) return holes
        val kept = ArrayList<ManufacturingFeature>()
        for (hole in holes) {
            // Each hole is compared with all kept holes, so the input order decides which of two
            // overlapping holes survives.
            if (kept.none { roundHoleClaimsOverlap(hole, it) }) {
                kept += hole
            }
        }
        return kept
    }

    // Tests in order: equal radius with close centers means the same hole; then axes are required
    // and must be nearly parallel; nearly coaxial equal radii mean the same hole; concentric or
    // axially distant pairs are separate; otherwise proximity decides.
    private fun roundHoleClaimsOverlap(a: ManufacturingFeature, b: ManufacturingFeature): Boolean {
        if (a.kind != ManufacturingFeatureKind.ROUND_HOLE || b.kind != ManufacturingFeatureKind.ROUND_HOLE) return false
        val ar = a.radius?.takeIf { it.isFinite() && it > 0.0 } ?: return false
        val br = b.radius?.takeIf { it.isFinite() && it > 0.0 } ?: return false
        // Same radius and close centers means one bore, regardless of how the
        // axis vectors are oriented.
        if (abs(ar - br) <= max(0.1, min(ar, br) * 0.1) &&
            a.center.distanceTo(b.center) <= max(ar, br) * 0.6
        ) return true
        // A missing or zero axis is only needed from here on, so two equal, close holes without
        // axes still count as one.
        val axisA = a.axis?.normalized()?.takeIf { it.length() > ACTIVE_NODE_EPS } ?: return false
        val axisB = b.axis?.normalized()?.takeIf { it.length() > ACTIVE_NODE_EPS } ?: return false
        // A dot product below 0.92 means the axes differ by more than about 23 degrees, and such
        // holes never overlap.
        if (abs(axisA.dot(axisB)) < 0.92) return false
        val delta = b.center.minus(a.center)
        val along = abs(delta.dot(axisA))
        // inPlane is the distance from b's center to the line through a's center along a's axis.
        val inPlane = delta.minus(axisA * delta.dot(axisA)).length()
        // Same radius, nearly coaxial and close along the axis: one bore.
        val sameRadius = abs(ar - br) <= max(0.1, min(ar, br) * 0.1)
        // For two holes of radius 5, a centerline offset up to 4.5 and an axial gap up to 7.5 make
        // them one bore.
        if (sameRadius && inPlane <= max(ar, br) * 0.9 && along <= max(2.5, max(ar, br) * 1.5)) {
            return true
        }
        // Nearly concentric holes that reach this point are separate bores.
        val concentricTol = min(ar, br) * 0.35
        // With radii 5 and 2 the concentric tolerance is 0.7, so a small hole centered inside a
        // larger one of a different size is kept as separate, like a stepped bore.
        if (inPlane <= concentricTol) return false

        // Holes on clearly different planes along the axis are separate.
        val sameFacePlaneTol = max(2.5, min(ar, br) * 1.15)
        // With radii 5 and 3, holes more than 3.45 apart along the axis are separate; closer ones
        // overlap when inPlane is below (5 + 3) * 0.65 = 5.2.
        if (along > sameFacePlaneTol) return false

        // Otherwise they overlap when their centers are closer than most of the
        // combined radii.
        return inPlane < (ar + br) * 0.65
    }

    /** Двама кандидати за един и същ паз → оставяме по-големия. */
    private fun removeOverlappingSlotClaims(slots: List<ManufacturingFeature>): List<ManufacturingFeature> {
        // Fewer than two slots cannot overlap.
        if (slots.size < 2) return slots
        // Големи кандидати първи — по-големият печели при overlap.
        val ordered = slots.sortedWith { a, b ->
            val ba = maxOf(a.length ?: 0.0, a.width ?: 0.0)
            val bb = maxOf(b.length ?: 0.0, b.width ?: 0.0)
            // Comparing b to a gives descending size; a slot without length and width counts as
            // size 0 and sorts last, and sortedWith is stable, so equal sizes keep their input
            // order.
            bb.compareTo(ba)
        }
        val kept = ArrayList<ManufacturingFeature>()
        for (s in ordered) {
            // The kept slot is passed first, so its axis is the one used to project the offset in
            // slotClaimsOverlap.
            if (kept.none { slotClaimsOverlap(it, s) }) kept.add(s)
        }
        return kept
    }

    /** Дали двата кандидата описват един и същ паз: (а) близки центрове, или
     *  (б) успоредни оси с центрове на една линия и близо един до друг по оста. */
    private fun slotClaimsOverlap(a: ManufacturingFeature, b: ManufacturingFeature): Boolean {
        val sizeA = maxOf(a.length ?: 0.0, a.width ?: 0.0)
        val sizeB = maxOf(b.length ?: 0.0, b.width ?: 0.0)
        // The 0.1 floor keeps the tolerances positive when a slot has no size.
        val smaller = minOf(sizeA, sizeB).coerceAtLeast(0.1)
        // For sizes 20 and 10, centers within 5 mean the same slot whatever the axes.
        if (a.center.distanceTo(b.center) <= smaller * 0.50) return true

        val axA = a.axis?.normalized()?.takeIf { it.length() > 1e-9 } ?: return false
        val axB = b.axis?.normalized()?.takeIf { it.length() > 1e-9 } ?: return false
        val alignment = abs(axA.dot(axB))
        // Axes more than about 26 degrees apart never describe the same slot.
        if (alignment < 0.90) return false

        val d = b.center - a.center
        val alongA = d.dot(axA)
        val perp = d - axA * alongA
        // For a smaller size of 10, the centers must be within 5.5 of a's axis line and within 5
        // of each other along it.
        val centersInLine = perp.length() <= smaller * 0.55
        val contained = abs(alongA) <= maxOf(2.5, smaller * 0.50)
        return centersInLine && contained
    }

    /** Кръгли отвори от center metadata на mesh-овете; двата края на един
     *  отвор се сливат в compactRoundHoleFeatures. */
    private fun roundHoleFeatures(): List<ManufacturingFeature> {
        // Every center record of every scope mesh becomes a candidate in world space; the pairing
        // and filtering happen in compactRoundHoleFeatures.
        val raw = ArrayList<RoundCandidate>()
        for (n in scopeNodes) {
            val mesh = model.meshes.getOrNull(n.meshIndex) ?: continue
            val tf = n.effectiveTransform()
            // Radius and depth scale by the transform's scale factor, while position and axis go
            // through apply and applyDir.
            val scale = tf.scale
            for (c in mesh.centers) {
                val r = c.radius * scale
                // Center records without a depth are not treated as holes.
                val depth = c.depth?.times(scale) ?: continue
                // Non-finite and near-zero depths are skipped.
                if (!depth.isFinite() || depth <= 1.0e-7) continue
                val axis = c.axis ?: continue
                val axisWorld = tf.applyDir(axis).normalized()
                // The negated comparison also rejects a NaN length, which a plain <= test would
                // let through.
                if (!(axisWorld.length() > 1.0e-9)) continue
                // Zero, negative and non-finite radii are skipped only at this point, after the
                // axis check.
                if (r > 0.0 && r.isFinite()) {
                    raw += RoundCandidate(tf.apply(c.pos), r, depth, axisWorld, c.concave, c.full)
                }
            }
        }
        return compactRoundHoleFeatures(raw)
    }

    // true wins over false, and false wins over null: (null, false) gives false, and (false, true)
    // gives true.
    private fun combinedFull(a: Boolean?, b: Boolean?): Boolean? = when {
        a == true || b == true -> true
        a == false || b == false -> false
        else -> null
    }

    // Pairs each unused candidate with the first later candidate that forms the opposite end of
    // the same bore; a pair becomes a through hole and an unmatched candidate a blind hole.
    private fun compactRoundHoleFeatures(raw: List<RoundCandidate>): List<ManufacturingFeature> {
        if (raw.isEmpty()) return emptyList()
        val used = BooleanArray(raw.size)
        val out = ArrayList<ManufacturingFeature>()

        for (i in raw.indices) {
            if (used[i]) continue
            val a = raw[i]
            // Only later indices are searched, so each pair is found once, from its lower index.
            val j = findOppositeRoundEnd(raw, used, i)
            if (j >= 0) {
                val b = raw[j]
                used[i] = true
                used[j] = true
                // Оста на a, обърната да сочи от a към b.
                val axisAligned = (if ((b.center - a.center).dot(a.axis) >= 0.0) a.axis else a.axis * -1.0).normalized()
                // The larger end depth becomes the bore depth, and the center is the midpoint
                // between the two ends.
                val depth = maxOf(a.depth, b.depth)
                val center = (a.center + b.center) * 0.5
                // The trailing 1.0 here, against 0.0 in the single-end branch, keeps the id inputs
                // of a paired hole apart from those of a blind hole with the same center, radius
                // and depth.
                val feature = ManufacturingFeature(
                    id = manufacturingFeatureId(
                        ManufacturingFeatureKind.ROUND_HOLE,
                        center,
                        *doubleArrayOf(a.radius, depth, 1.0)
                    ),
                    kind = ManufacturingFeatureKind.ROUND_HOLE,
                    center = center,
                    axis = axisAligned,
                    radius = a.radius,
                    depth = depth,
                    through = true,
                    outlines = listOf(
                        circleOutline(a.center, axisAligned, a.radius),
                        circleOutline(b.center, axisAligned, a.radius)
                    )
                )
                // a's concavity is preferred, and b's is used only when a has none; a feature
                // matching an already emitted one is dropped.
                if (isLikelyActionableRoundHole(feature, analyticConcave = a.concave ?: b.concave, full = combinedFull(a.full, b.full)) &&
                    out.none { sameRoundFeature(it, feature) }
                ) {
                    out += feature
                }
            } else {
                // A candidate with no opposite end is a blind hole centered at its own position,
                // with its original axis direction.
                used[i] = true
                val feature = ManufacturingFeature(
                    id = manufacturingFeatureId(
                        ManufacturingFeatureKind.ROUND_HOLE,
                        a.center,
                        *doubleArrayOf(a.radius, a.depth, 0.0)
                    ),
                    kind = ManufacturingFeatureKind.ROUND_HOLE,
                    center = a.center,
                    axis = a.axis,
                    radius = a.radius,
                    depth = a.depth,
                    through = false,
                    outlines = listOf(circleOutline(a.center, a.axis, a.radius))
                )
                // Blind holes face the deeper-limit rules in isLikelyActionableRoundHole, since
                // through is false here.
                if (isLikelyActionableRoundHole(feature, analyticConcave = a.concave, full = a.full) &&
                    out.none { sameRoundFeature(it, feature) }
                ) {
                    out += feature
                }
            }
        }
        return out
    }


    // Increments a named counter in debugFunnel; the counters persist for the life of the
    // detector.
    private fun bump(stage: String) {
        debugFunnel[stage] = (debugFunnel[stage] ?: 0) + 1
    }

    // Applies a chain of rejections in order: bad radius, depth or axis, diameter range, depth
    // caps, bounds, grazing walls, broken walls, then the concave or convex decision. Each exit
    // records its reason through bump.
    private fun isLikelyActionableRoundHole(
        feature: ManufacturingFeature,
        analyticConcave: Boolean? = null,
        full: Boolean? = null
    ): Boolean {
        bump("candidate")
        val radius = feature.radius?.takeIf { it.isFinite() && it > 0.0 } ?: run { bump("reject:radius"); return false }
        // Depths of 0.30 or less are too shallow to count as holes.
        val depth = feature.depth?.takeIf { it.isFinite() && it > 0.30 } ?: run { bump("reject:depth"); return false }
        val axis = feature.axis?.normalized()?.takeIf { it.length() > 1.0e-9 } ?: run { bump("reject:axis"); return false }
        val diameter = radius * 2.0
        // For a scope diagonal of 1000 the allowed diameter is 3..160; for a diagonal of 200 it is
        // 3..50.
        val minDiameter = maxOf(3.0, scopeDiag * 0.00001)
        val maxDiameter = minOf(160.0, scopeDiag * 0.25)
        if (diameter < minDiameter) { bump("reject:tooSmall"); return false }
        if (diameter > maxDiameter) { bump("reject:tooBig"); return false }

        // Пълен вдлъбнат цилиндър от аналитичната повърхност — отвор по построение;
        // за него се пропускат само дълбочинните филтри.
        val trustedFullBore = full == true && analyticConcave == true
        // Дълбочина: проходните отвори имат абсолютен таван спрямо модела,
        // глухите — таван спрямо диаметъра.
        if (!trustedFullBore) {
            // A through hole may be as deep as max(80, 0.45 of the diagonal); a blind 6-diameter
            // hole may reach max(20, 18) = 20.
            if (feature.through) {
                if (depth > maxOf(80.0, scopeDiag * 0.45)) { bump("reject:throughDeep"); return false }
            } else if (depth > maxOf(20.0, diameter * 3.0)) { bump("reject:blindDeep"); return false }
        }

        // A hole whose rim leaves the scope box is outside the part.
        if (!circleFitsInsideModelBounds(feature.center, axis, radius)) { bump("reject:outOfBounds"); return false }

        // For radius 2 (diameter 4), depths over 16 trigger the grazing test.
        if (depth > diameter * 4.0) {
            // Grazing-тест: канонично false => само обиколка, кръгла дупка е
            // невъзможна. null (fallback) пуска само ако геометрията потвърди
            // истинско перпендикулярно дъно, не просто ограничена дълбочина.
            if (full == false) { bump("reject:grazingWall"); return false }
            // With no full flag, a deep hole needs a face perpendicular to its axis near the rim.
            if (full == null && !hasPerpendicularCapFace(feature, axis, radius)) {
                bump("reject:grazingWall")
                return false
            }
        }

        // The probe returns a concavity sign and the share of six axial bins that hold wall
        // triangles; coverage under 0.55 means three or fewer bins were hit.
        val wall = wallProbe(feature.center, axis, radius, depth)

        // Дълбок проходен отвор с прекъсната стена не е истински цилиндър.
        if (feature.through && depth > diameter * 2.5 && wall.coverage < 0.55) {
            bump("reject:discontinuousWall")
            return false
        }
        // Debug: дали аналитичният знак съвпада с този от probe-а.
        if (analyticConcave != null && wall.concavity != null) {
            // Counts agreement between the analytic sign and the probe sign for debugging only; it
            // does not change the result.
            bump(if (analyticConcave == wall.concavity) "agree" else "DISAGREE")
        }
        // Аналитичният знак има предимство; иначе се ползва probe-ът.
        val concave = analyticConcave ?: wall.concavity
        // A convex result means a boss or pin rather than a hole; an unknown sign falls back to
        // the sheet-support test.
        when (concave) {
            true -> {
                bump("accept")
                return true
            }
            false -> { bump("reject:convexBoss"); return false }
            null -> {
                // Without a concavity sign, the hole is accepted only when material surrounds its
                // rim.
                if (!circleHasSurroundingSheetSupport(feature, axis, radius)) { bump("reject:noSheetSupport"); return false }
                bump("accept:fallback")
                return true
            }
        }
    }


    // Wall-coverage probe around a feature axis: how much of the perimeter is a
    // real wall and in what sense (internal/concave vs external/convex).
    private fun wallProbe(center: Vec3, axis: Vec3, radius: Double, depth: Double): WallProbe {
        // A zero axis gives an unknown sign with no coverage.
        val n = axis.normalized().takeIf { it.length() > 1e-9 } ?: return WallProbe(null, 0.0)
        // With radius 5, wall triangles must have centroids between 4 and 6.25 from the axis.
        val rIn = radius * 0.80
        val rOut = radius * 1.25
        // With depth 10 and radius 5 the axial half-window is 5 + 0.5 = 5.5.
        val halfh = depth * 0.5 + max(0.5, radius * 0.1)
        val bins = 6
        val binHit = BooleanArray(bins)
        var sum = 0.0
        var wallTriangleCount = 0
        for (node in scopeNodes) {
            val mesh = model.meshes.getOrNull(node.meshIndex) ?: continue
            val positions = mesh.positions
            val normals = mesh.normals
            val indices = mesh.indices
            val t = node.effectiveTransform()
            var i = 0
            // Only whole index triples are read; leftover indices at the end are ignored.
            while (i + 2 < indices.size) {
                val ia = indices[i]; val ib = indices[i + 1]; val ic = indices[i + 2]; i += 3
                val a = worldVertex(positions, ia, t)
                val b = worldVertex(positions, ib, t)
                val c = worldVertex(positions, ic, t)
                // The triangle centroid stands in for the whole triangle in the axial and radial
                // tests.
                val cent = a.plus(b).plus(c).times(1.0 / 3.0)
                // Axial extent slightly beyond the measured depth (axial error).
                val h = cent.minus(center).dot(n)
                if (abs(h) > halfh) continue
                // Radial distance from the measured axis (radius error).
                val radial = cent.minus(center).minus(n.times(h))
                val rad = radial.length()
                if (rad < rIn || rad > rOut) continue
                // Orientation: this faceted hole-wall triangle faces the axis radially.
                val w = radial.times(1.0 / rad)
                // vertexNormal returns zero when normals are missing, which makes nm zero-length
                // and skips the triangle.
                val na = t.applyDir(vertexNormal(normals, ia))
                val nb = t.applyDir(vertexNormal(normals, ib))
                val nc = t.applyDir(vertexNormal(normals, ic))
                val nm = na.plus(nb).plus(nc).times(1.0 / 3.0).normalized()
                if (nm.length() < 1e-6) continue
                // w points away from the axis, so a normal facing the axis gives a negative dot (a
                // concave wall) and a normal facing outward gives a positive dot.
                val dot = nm.dot(w)
                if (!(abs(dot) >= 0.5)) continue // neither a concave hole wall nor a convex outer wall
                sum += dot; wallTriangleCount++
                val axialBin = (((h + halfh) / (2.0 * halfh)).coerceIn(0.0, 0.999_999) * bins).toInt()
                // Maps h from -halfh..halfh onto bins 0..5; h = 0 lands in bin 3, and the 0.999999
                // clamp keeps h = halfh in bin 5 instead of a seventh bin.
                binHit[axialBin] = true
            }
        }
        // Fewer than four qualifying triangles are too few to judge either sign or coverage.
        if (wallTriangleCount < 4) return WallProbe(null, 0.0)
        // Four bins hit gives a coverage of 4/6, about 0.67.
        val coverage = binHit.count { it }.toDouble() / bins
        val mean = sum / wallTriangleCount
        // Observed semantic, not an ownership claim: cylindrical wall normals facing the
        // axis are material around the measured hole; strongly outward normals are
        // material outside the measured bore.
        return WallProbe(
            when {
                // A mean dot of -0.2 or lower reads as concave, 0.2 or higher as convex, and
                // anything between is left unknown.
                mean <= -0.2 -> true
                mean >= 0.2 -> false
                else -> null
            },
            coverage
        )
    }

    // Normal for a mesh vertex (transformed by the caller), or zero if no normals data.
    private fun vertexNormal(normals: FloatArray, index: Int): Vec3 {
        // Normals are stored as xyz triples, matching the layout of positions.
        val base = index * 3
        // A normals array shorter than the index needs yields a zero vector, not an exception.
        if (base + 2 >= normals.size) return Vec3(0.0, 0.0, 0.0)
        return Vec3(normals[base].toDouble(), normals[base + 1].toDouble(), normals[base + 2].toDouble())
    }

    // A cut is interior only if the longest run of outline samples with no material
    // just outside them stays within openLimit; otherwise it trims an edge.
    private fun isInteriorPiercing(feature: ManufacturingFeature, openLimit: Double): Boolean {
        // Outside the triangle range the probe is skipped and every slot counts as interior.
        if (scopeTriangles < 50 || scopeTriangles > 250_000) return true
        // A slot without an axis or a usable outline is kept.
        val axis = feature.axis?.normalized()?.takeIf { it.length() > 1e-9 } ?: return true
        val base = feature.outlines.firstOrNull()?.takeIf { it.size >= 3 } ?: return true
        // Resampling gives sparse outlines, such as four rectangle corners, enough samples for the
        // run test.
        val outline = resampleClosedLoop(base, 40)
        val centroid = outlineCenter(outline)
        val frame = Frame.from(centroid, axis, null)
        // Without a usable depth, a scope diagonal of 100 gives max(1, min(2, 6)) = 2.
        val thickness = feature.depth?.takeIf { it.isFinite() && it > 0.1 }
            ?: max(1.0, min(scopeDiag * 0.02, 6.0))
        val refAxial = centroid.dot(axis)
        // A thickness of 2 gives a band of 4, and 10 gives 20, capped at 14.
        val band = max(thickness * 2.0, 4.0).coerceAtMost(14.0)
        val n = outline.size
        val open = BooleanArray(n)
        for (k in 0 until n) {
            val p = outline[k]
            // rv is the in-plane vector from the centroid to the sample, with its axial part
            // removed.
            val rv = p.minus(centroid).minus(axis.times(p.minus(centroid).dot(axis)))
            val dir = rv.normalized().takeIf { it.length() > 1e-9 } ?: continue
            // A sample 10 from the centroid is probed 3 outward; the margin stays within 0.8..6.
            val margin = max(0.8, rv.length() * 0.3).coerceAtMost(6.0)
            val probe = p.plus(dir.times(margin))
            // A sample is open when no nearby triangle lies under the probe point just outside the
            // outline.
            open[k] = !pointInLocalFootprint(probe, frame.xAxis, frame.yAxis, axis, refAxial, band)
        }
        // Longest run of open samples; the loop is walked twice so a run may wrap around.
        var maxRun = 0
        var run = 0
        // With 40 samples open at 35..39 and 0..4, the second pass joins them into a run of 10, an
        // open fraction of 0.25.
        for (k in 0 until n * 2) {
            if (open[k % n]) {
                run++
                if (run > maxRun) maxRun = run
            } else {
                run = 0
            }
        }
        // An outline that is open everywhere counts up to 2n on the doubled walk, so the run is
        // capped at n.
        val openFraction = min(maxRun, n).toDouble() / n
        // Records a histogram of open fractions in tenths.
        bump("openF" + Math.round(openFraction * 10).toInt())
        // detect passes 0.30, so with 40 samples at most 12 consecutive open samples are allowed.
        val keep = openFraction <= openLimit
        if (!keep) bump("reject:edgeTrim")
        return keep
    }

    // True if the point, projected onto (u, v), lies inside any triangle whose mean
    // axial position is within band of refAxial.
    private fun pointInLocalFootprint(point: Vec3, u: Vec3, v: Vec3, axis: Vec3, refAxial: Double, band: Double): Boolean {
        // Only the (u, v) projection of the point is tested; its own axial position is not
        // compared with the band.
        val pu = point.dot(u)
        val pv = point.dot(v)
        for (node in scopeNodes) {
            val mesh = model.meshes.getOrNull(node.meshIndex) ?: continue
            val positions = mesh.positions
            val indices = mesh.indices
            val t = node.effectiveTransform()
            var i = 0
            while (i + 2 < indices.size) {
                val a = worldVertex(positions, indices[i], t)
                val b = worldVertex(positions, indices[i + 1], t)
                val c = worldVertex(positions, indices[i + 2], t)
                i += 3
                // A triangle qualifies only when the mean axial position of its vertices lies
                // within band of refAxial.
                val triAxial = (a.dot(axis) + b.dot(axis) + c.dot(axis)) / 3.0
                // The first qualifying triangle under the point ends the scan.
                if (abs(triAxial - refAxial) <= band &&
                    point2dInTriangle(pu, pv, a.dot(u), a.dot(v), b.dot(u), b.dot(v), c.dot(u), c.dot(v))
                ) return true
            }
        }
        return false
    }

    // Sign test: inside (or on an edge) when the three edge cross products do not disagree in sign.
    private fun point2dInTriangle(
        px: Double, py: Double,
        ax: Double, ay: Double,
        bx: Double, by: Double,
        cx: Double, cy: Double
    ): Boolean {
        // Each d is the signed area of the point against one edge; their signs show which side of
        // each edge the point lies on.
        val d1 = (px - bx) * (ay - by) - (ax - bx) * (py - by)
        val d2 = (px - cx) * (by - cy) - (bx - cx) * (py - cy)
        val d3 = (px - ax) * (cy - ay) - (cx - ax) * (py - ay)
        val hasNeg = d1 < 0.0 || d2 < 0.0 || d3 < 0.0
        val hasPos = d1 > 0.0 || d2 > 0.0 || d3 > 0.0
        // Zero values count as neither sign, so a point on an edge or vertex is inside.
        return !hasNeg || !hasPos
    }

    // Subdivides each edge of a closed loop so that sparse loops get roughly target points.
    private fun resampleClosedLoop(pts: List<Vec3>, target: Int): List<Vec3> {
        // Loops that already have target points, or fewer than two, are returned unchanged.
        if (pts.size >= target || pts.size < 2) return pts
        val out = ArrayList<Vec3>(target)
        val n = pts.size
        // Integer division: 6 points with a target of 40 give 6 steps per edge and 36 points; 25
        // points give 1 step, the original points.
        val segs = max(1, target / n)
        for (i in 0 until n) {
            val a = pts[i]
            val b = pts[(i + 1) % n]
            for (s in 0 until segs) {
                // Each edge adds its start and interior points; its end is added as the next
                // edge's start, which closes the loop.
                out.add(a.plus(b.minus(a).times(s.toDouble() / segs)))
            }
        }
        return out
    }

    // A face perpendicular to the axis on a ring just outside the bore rim proves the
    // opening has a top or bottom wall.
    private fun hasPerpendicularCapFace(feature: ManufacturingFeature, axis: Vec3, radius: Double): Boolean {
        // Outside the triangle range a cap face is assumed to exist.
        if (scopeTriangles < 50 || scopeTriangles > 250_000) return true
        // The plane tolerance stays within 0.15..0.9.
        val tol = max(0.15, min(0.9, scopeDiag * 0.0012))
        // With radius 4 the ring offset is 1, so samples lie on a circle of radius 5 around each
        // rim center.
        val ringOffset = max(0.3, radius * 0.25)
        val centers = feature.outlines
            .mapNotNull { o -> if (o.isNotEmpty()) outlineCenter(o) else null }
        // At most two rim centers are tested, matching the two end circles of a paired through
        // hole.
        val locations = (if (centers.isEmpty()) listOf(feature.center) else centers).take(2)
        for (c in locations) {
            val frame = Frame.from(c, axis, null)
            var hits = 0
            val n = 20
            for (i in 0 until n) {
                val theta = 2.0 * PI * i / n
                val p = c.plus(frame.xAxis.times(cos(theta)).plus(frame.yAxis.times(sin(theta))).times(radius + ringOffset))
                if (modelHasSurfaceAt(p, axis, tol)) hits++
            }
            // Six hits out of twenty samples, 30 percent of the ring, are enough at any one rim.
            if (hits >= 6) return true
        }
        return false
    }

    // A bore is a through hole only when the anchor ring has a bounded solid annulus
    // around it.
    private fun circleHasSurroundingSheetSupport(feature: ManufacturingFeature, axis: Vec3, radius: Double): Boolean {
        // Records the triangle count for debugging before the range check.
        debugFunnel["scopeTri"] = scopeTriangles
        if (scopeTriangles < 50 || scopeTriangles > 250_000) return true
        val depth = feature.depth ?: 0.0
        // A through hole deeper than six radii gets the relaxed rules.
        val relaxedThroughSupport = feature.through && depth > radius * 6.0
        // With radius 5 and depth 2: max(0.45, 1.3) = 1.3, min(1.1, 1.3) = 1.1, so the ring lies
        // 1.1 outside the rim.
        val ringOffset = max(0.18, min(radius * 0.22, max(0.45, depth * 0.65)))
        val rays = 24
        // A normal hole needs 21 of 24 rays on a perpendicular face; a relaxed hole needs 16, and
        // those may hit a face of any direction.
        val required = if (relaxedThroughSupport) 16 else 21
        val centers = feature.outlines
            .mapNotNull { outline -> if (outline.isNotEmpty()) outlineCenter(outline) else null }
        val locations = (if (centers.isEmpty()) listOf(feature.center) else centers).take(2)
        // The plane tolerance stays within 0.08..0.55.
        val tolerance = max(0.08, min(0.55, scopeDiag * 0.00075))
        // A long through bore needs one supported rim; otherwise every rim must be supported.
        if (relaxedThroughSupport) {
            return locations.any { supportedAt(axis, rays, required, radius, ringOffset, tolerance, relaxedThroughSupport, it) }
        }
        return locations.all { supportedAt(axis, rays, required, radius, ringOffset, tolerance, relaxedThroughSupport, it) }
    }

    // Looks for a triangle facing along the axis (|normal · axis| >= 0.72) that contains the point
    // within planeTol.
    private fun modelHasSurfaceAt(point: Vec3, axis: Vec3, planeTol: Double): Boolean {
        // The bounding-box prefilter uses at least 0.2 so that thin tolerances still find
        // candidate triangles.
        val enclosureCandidateTol = max(planeTol, 0.2)
        for (node in scopeNodes) {
            val mesh = model.meshes.getOrNull(node.meshIndex) ?: continue
            val positions = mesh.positions
            var i = 0
            val indices = mesh.indices
            val t = node.effectiveTransform()
            while (i + 2 < indices.size) {
                val a = worldVertex(positions, indices[i], t)
                val b = worldVertex(positions, indices[i + 1], t)
                val c = worldVertex(positions, indices[i + 2], t)
                i += 3
                if (!pointNearTriangleBounds(point, a, b, c, enclosureCandidateTol)) continue
                // The normal comes from the vertex winding, not from stored normals, and only its
                // direction is compared.
                val normal = b.minus(a).cross(c.minus(a)).normalized()
                if (normal.length() <= 1e-9 || abs(normal.dot(axis)) < 0.72) continue
                // The point must lie within planeTol of the triangle's plane and inside it by the
                // barycentric test.
                if (abs(point.minus(a).dot(normal)) <= planeTol && pointInTriangle(point, a, b, c, planeTol)) return true
            }
        }
        return false
    }

    // Orientation-independent variant of modelHasSurfaceAt: a face of any direction
    // through the point counts.
    private fun modelHasAnySurfaceAt(point: Vec3, planeTol: Double): Boolean {
        // Same scan as modelHasSurfaceAt, without the normal-direction test.
        val enclosureCandidateTol = max(planeTol, 0.2)
        for (node in scopeNodes) {
            val mesh = model.meshes.getOrNull(node.meshIndex) ?: continue
            val positions = mesh.positions
            var i = 0
            val indices = mesh.indices
            val t = node.effectiveTransform()
            while (i + 2 < indices.size) {
                val a = worldVertex(positions, indices[i], t)
                val b = worldVertex(positions, indices[i + 1], t)
                val c = worldVertex(positions, indices[i + 2], t)
                i += 3
                if (!pointNearTriangleBounds(point, a, b, c, enclosureCandidateTol)) continue
                val normal = b.minus(a).cross(c.minus(a)).normalized()
                if (normal.length() <= 1e-9) continue
                if (abs(point.minus(a).dot(normal)) <= planeTol && pointInTriangle(point, a, b, c, planeTol)) return true
            }
        }
        return false
    }

    private fun worldVertex(positions: FloatArray, index: Int, transform: Transform): Vec3 {
        // Positions are stored as xyz triples per vertex.
        val base = index * 3
        return transform.apply(
            Vec3(positions[base].toDouble(), positions[base + 1].toDouble(), positions[base + 2].toDouble())
        )
    }

    // Cheap prefilter: is the point inside the triangle's bounding box grown by tol?
    private fun pointNearTriangleBounds(point: Vec3, a: Vec3, b: Vec3, c: Vec3, tol: Double): Boolean {
        val minX = min(a.x, min(b.x, c.x)) - tol
        val minY = min(a.y, min(b.y, c.y)) - tol
        val minZ = min(a.z, min(b.z, c.z)) - tol
        val maxX = max(a.x, max(b.x, c.x)) + tol
        val maxY = max(a.y, max(b.y, c.y)) + tol
        val maxZ = max(a.z, max(b.z, c.z)) + tol
        // A point outside the grown box cannot be within tol of the triangle.
        return point.x in minX..maxX && point.y in minY..maxY && point.z in minZ..maxZ
    }

    // Barycentric test with a tolerance scaled by the longest triangle edge.
    private fun pointInTriangle(point: Vec3, a: Vec3, b: Vec3, c: Vec3, tol: Double): Boolean {
        // Solves for barycentric coordinates u along c - a and v along b - a.
        val v0 = c - a
        val v1 = b - a
        val v2 = point - a
        val dot00 = v0.dot(v0)
        val dot01 = v0.dot(v1)
        val dot02 = v0.dot(v2)
        val dot11 = v1.dot(v1)
        val dot12 = v1.dot(v2)
        val denom = dot00 * dot11 - dot01 * dot01
        // Degenerate triangles with near-zero area never contain a point.
        if (kotlin.math.abs(denom) < 1e-12) return false
        val u = (dot11 * dot02 - dot01 * dot12) / denom
        val v = (dot00 * dot12 - dot01 * dot02) / denom
        // Edges shorter than 1 are treated as length 1, so tiny triangles do not get a large
        // relative tolerance.
        val edgeScale = max(max(v0.length(), v1.length()), (b - c).length()).coerceAtLeast(1.0)
        // A tol of 0.2 on a triangle with a longest edge of 10 allows 0.02 outside each
        // barycentric bound; the cap is 0.08.
        val baryTol = min(0.08, tol / edgeScale)
        return u >= -baryTol && v >= -baryTol && u + v <= 1.0 + baryTol
    }

    // Samples 24 points on the circle and checks each against the scope bounds.
    private fun circleFitsInsideModelBounds(center: Vec3, axis: Vec3, radius: Double): Boolean {
        val frame = Frame.from(center, axis, null)
        // For radius 5 on a scope diagonal of 1000, tol = max(0.08, min(0.6, 1.5)) = 0.6.
        val tol = max(0.08, min(radius * 0.12, scopeDiag * 0.0015))
        repeat(24) { i ->
            val a = 2.0 * Math.PI * i / 24.0
            val p = center + frame.xAxis * (radius * cos(a)) + frame.yAxis * (radius * sin(a))
            if (p.x < scopeMin.x - tol || p.y < scopeMin.y - tol || p.z < scopeMin.z - tol) return false
            if (p.x > scopeMax.x + tol || p.y > scopeMax.y + tol || p.z > scopeMax.z + tol) return false
        }
        return true
    }

    private fun findOppositeRoundEnd(raw: List<RoundCandidate>, used: BooleanArray, index: Int): Int {
        val a = raw[index]
        // With radius 5 and depth 20: radius tolerance 0.05, depth tolerance 0.2, spatial
        // tolerance max(0.05, 0.3) = 0.3.
        val radiusTol = max(0.01, a.radius * 0.01)
        val depthTol = max(0.01, a.depth * 0.01)
        val spatialTol = max(0.05, max(a.radius, a.depth) * 0.015)
        // Used candidates are skipped, so each end pairs at most once.
        for (j in index + 1 until raw.size) {
            if (used[j]) continue
            val b = raw[j]
            if (abs(b.radius - a.radius) > radiusTol) continue
            if (abs(b.depth - a.depth) > depthTol) continue
            // Axes may point either way but must be within about 2.6 degrees of parallel.
            if (abs(a.axis.dot(b.axis.normalized())) < 0.999) continue
            val delta = b.center - a.center
            val along = delta.dot(a.axis)
            val radial = (delta - a.axis * along).length()
            // b must sit one depth away along a's axis, within the spatial tolerance, and close to
            // that axis line.
            if (abs(abs(along) - a.depth) <= spatialTol && radial <= spatialTol) return j
        }
        return -1
    }

    // Gathers cutouts from closed polyline edges, from loops chained out of analytic edges, from
    // corner-center rectangles and, when no oblong or elliptical slot was found, from partial
    // arcs. The first feature for a given location and size wins.
    private fun profileCutoutFeatures(existingHoles: List<ManufacturingFeature> = emptyList()): List<ManufacturingFeature> {
        val out = ArrayList<ManufacturingFeature>()
        val diag = scopeDiag
        // A scope diagonal of 1000 gives max(0.02, 0.01) = 0.02; a diagonal of 10000 gives 0.1.
        val closeTol = max(0.02, diag * 1.0e-5)
        for (node in scopeNodes) {
            val mesh = model.meshes.getOrNull(node.meshIndex) ?: continue
            val tf = node.effectiveTransform()
            for (edge in mesh.snapEdges) {
                // Each closed polyline edge is a candidate loop on its own; open polylines join
                // the chaining below.
                val poly = edge as? SnapEdge.Poly ?: continue
                val pts = poly.pts.map { tf.apply(it) }
                val loop = cleanClosedLoop(pts, closeTol) ?: continue
                val feature = classifyProfileLoop(loop, poly.exact) ?: continue
                // Profile round holes that duplicate an already known center hole are dropped.
                if (feature.kind == ManufacturingFeatureKind.ROUND_HOLE && existingHoles.any { sameProfileRoundHole(it, feature) }) continue
                if (out.none { sameProfileFeature(it, feature) }) out += feature
            }
            // Loops are chained separately for each mesh, so edges from different nodes never
            // join.
            for (loop in analyticClosedProfileLoops(mesh.snapEdges, tf, closeTol)) {
                val feature = classifyProfileLoop(loop.points, loop.exact) ?: continue
                if (feature.kind == ManufacturingFeatureKind.ROUND_HOLE && existingHoles.any { sameProfileRoundHole(it, feature) }) continue
                if (out.none { sameProfileFeature(it, feature) }) out += feature
            }
        }
        // Corner rectangles come after the loops, so a loop-derived feature with the same size and
        // center is kept instead.
        for (feature in rectangularSlotsFromCornerCenters()) {
            if (out.none { sameProfileFeature(it, feature) }) out += feature
        }
        // Partial-arc slots are only considered when no oblong or elliptical slot was found.
        if (out.none { it.kind == ManufacturingFeatureKind.OBLONG_SLOT || it.kind == ManufacturingFeatureKind.ELLIPTICAL_SLOT }) {
            for (feature in partialArcSlotFeatures(existingHoles)) {
                if (out.none { sameProfileFeature(it, feature) }) out += feature
            }
        }
        return out
    }

    // Collects small, shallow center records as fillet corners, groups them by axis, finds pairs
    // of equal diagonals with a shared midpoint, and keeps the best rectangle for each set of
    // corners.
    private fun rectangularSlotsFromCornerCenters(): List<ManufacturingFeature> {
        val modelDiag = scopeDiag
        val candidates = ArrayList<SlotCornerCandidate>()
        for (node in scopeNodes) {
            val mesh = model.meshes.getOrNull(node.meshIndex) ?: continue
            val tf = node.effectiveTransform()
            val scale = tf.scale
            for (center in mesh.centers) {
                val radius = center.radius * scale
                val depth = (center.depth ?: continue) * scale
                val axis = center.axis ?: continue
                val worldAxis = tf.applyDir(axis).normalized()
                if (worldAxis.length() <= 1.0e-9) continue
                // Only corner radii of 0.05..1.25 count as fillet corners.
                if (radius !in 0.05..1.25) continue
                // A corner of radius 1 may be at most 8 deep.
                if (depth > max(4.0, radius * 8.0)) continue
                candidates += SlotCornerCandidate(tf.apply(center.pos), radius, worldAxis)
            }
        }
        // A rectangle needs four corners.
        if (candidates.size < 4) return emptyList()

        // Each corner joins the first group whose first member's axis is within about 11 degrees
        // of its own, in either direction.
        val axisGroups = ArrayList<MutableList<Int>>()
        for (i in candidates.indices) {
            val group = axisGroups.firstOrNull { group -> abs(candidates[group.first()].axis.dot(candidates[i].axis)) >= 0.98 }
            if (group != null) group += i else axisGroups += mutableListOf(i)
        }

        val detections = ArrayList<RectangularSlotDetection>()
        // A scope diagonal of 100 allows slots up to 28 long and corner diagonals of 4..40.6.
        val maxSlotLength = min(45.0, modelDiag * 0.28)
        val minDiagonal = 4.0
        val maxDiagonal = maxSlotLength * 1.45
        val midpointTol = max(0.12, modelDiag * 0.001)

        // Two disjoint corner diagonals with a shared midpoint and equal length span a rectangle.
        for (axisGroup in axisGroups) {
            if (axisGroup.size < 4) continue
            // Diagonals are hashed by their rounded midpoint, so only diagonals with nearby
            // midpoints are compared.
            val diagonalsByMidpoint = HashMap<String, MutableList<SlotCornerDiagonal>>()
            for (aPos in 0 until axisGroup.size - 1) {
                val a = axisGroup[aPos]
                for (bPos in aPos + 1 until axisGroup.size) {
                    val b = axisGroup[bPos]
                    val length = candidates[a].center.distanceTo(candidates[b].center)
                    if (length !in minDiagonal..maxDiagonal) continue
                    val midpoint = (candidates[a].center + candidates[b].center) * 0.5
                    val diagonal = SlotCornerDiagonal(a, b, midpoint, length)

                    // The 27 neighboring buckets are searched so that midpoints just across a
                    // bucket boundary still meet.
                    for (dx in -1..1) for (dy in -1..1) for (dz in -1..1) {
                        val bucket = midpointBucketKey(midpoint, midpointTol, dx, dy, dz)
                        diagonalsByMidpoint[bucket].orEmpty().forEach { other ->
                            if (other.a == a || other.a == b || other.b == a || other.b == b) return@forEach
                            // Bucket neighbors can still be farther than the tolerance, so the
                            // true distance is checked.
                            if (other.midpoint.distanceTo(midpoint) > midpointTol) return@forEach
                            val lengthTol = max(0.18, min(other.length, length) * 0.025)
                            // Equal lengths within max(0.18, 2.5 percent) plus a shared midpoint
                            // make the four corners a rectangle.
                            if (abs(other.length - length) > lengthTol) return@forEach
                            // All four indices are disjoint at this point, since the check above
                            // skips diagonals that share a corner.
                            rectangularSlotFromCorners(maxSlotLength, candidates, listOf(a, b, other.a, other.b))?.let { detections += it }
                        }
                    }

                    // A diagonal is stored only after the lookup, so it is never paired with
                    // itself.
                    diagonalsByMidpoint.getOrPut(midpointBucketKey(midpoint, midpointTol, 0, 0, 0)) { mutableListOf() }.add(diagonal)
                }
            }
        }

        val out = ArrayList<ManufacturingFeature>()
        val usedCorners = HashSet<Int>()
        // The sorted detections are taken greedily; the first detection to use a corner wins.
        detections
            .sortedWith(
                ThenByFeatureCenterZ(ThenByFeatureCenterY(ThenByFeatureCenterX(
                compareBy<RectangularSlotDetection>({ (it.feature.depth ?: 9e9) > 0.45 })
                    .then(RectangularSlotAreaComparator())
                    .thenBy { it.feature.confidence },
                ))),
            )
            .forEach { detection ->
                if (detection.indices.any { it in usedCorners }) return@forEach
                // Corners are claimed even when the feature is rejected below as a duplicate.
                usedCorners.addAll(detection.indices)
                if (out.none { samePhysicalRectangularSlot(it, detection.feature) }) {
                    out += detection.feature
                }
            }
        return out
    }

    // Quantizes a point to a grid cell offset by (dx, dy, dz); x = 1.0 with a cell size of 0.12
    // rounds 8.33 to cell 8.
    private fun midpointBucketKey(point: Vec3, bucketSize: Double, dx: Int, dy: Int, dz: Int): String {
        // The floor keeps a zero bucket size from dividing by zero.
        val safeBucket = bucketSize.coerceAtLeast(1e-6)
        val qx = (point.x / safeBucket).roundToInt() + dx
        val qy = (point.y / safeBucket).roundToInt() + dy
        val qz = (point.z / safeBucket).roundToInt() + dz
        return "$qx:$qy:$qz"
    }

    // Builds a rectangular slot from four corner candidates that share an axis, lie in one plane
    // and form a rectangle.
    private fun rectangularSlotFromCorners(
        maxSlotLength: Double,
        candidates: List<SlotCornerCandidate>,
        cornerIndices: List<Int>
    ): RectangularSlotDetection? {
        // Four distinct corners are required.
        if (cornerIndices.map { it }.distinct().size != 4) return null
        val corners = cornerIndices.distinct().map { candidates[it] }
        val referenceAxis = corners.first().axis
        // All corners must share the axis within about 11 degrees, in either direction.
        if (corners.any { abs(referenceAxis.dot(it.axis)) < 0.98 }) return null

        // The center is the average of the four corner centers.
        val center = corners.fold(Vec3(0.0, 0.0, 0.0)) { acc, item -> acc + item.center } * 0.25
        // Axes pointing the other way are flipped before summing so that they do not cancel out.
        val axis = corners.fold(Vec3(0.0, 0.0, 0.0)) { acc, item ->
            acc + if (referenceAxis.dot(item.axis) < 0.0) item.axis * -1.0 else item.axis
        }.normalized().let { if (it.length() > 1e-9) it else referenceAxis }
        val planeTol = max(0.08, min(0.55, scopeDiag * 0.00075))
        // With planeTol 0.08, every corner must lie within max(0.16, 0.25) = 0.25 of the center
        // plane.
        if (corners.any { abs((it.center - center).dot(axis)) > max(planeTol * 2.0, 0.25) }) return null

        // Sorting the other three corners by distance from the anchor gives the two sides first
        // and the diagonal last.
        val anchor = corners.first().center
        val neighbors = corners
            .drop(1)
            .map { corner -> corner.center to corner.center.distanceTo(anchor) }
            .sortedBy { it.second }
        if (neighbors.size != 3) return null
        val sideA = neighbors[0]
        val sideB = neighbors[1]
        val diagonal = neighbors[2]

        val vectorA = sideA.first - anchor
        val vectorB = sideB.first - anchor
        val sideLengthA = sideA.second
        val sideLengthB = sideB.second
        if (sideLengthA < 1e-6 || sideLengthB < 1e-6) return null
        val sideAxisA = vectorA.normalized()
        val sideAxisB = vectorB.normalized()
        // The sides must be within about 13 degrees of a right angle.
        if (abs(sideAxisA.dot(sideAxisB)) > 0.22) return null

        // Sides 6 and 8 expect a diagonal of 10, within max(0.22, 0.35) = 0.35.
        val expectedDiagonal = sqrt(sideLengthA * sideLengthA + sideLengthB * sideLengthB)
        if (abs(diagonal.second - expectedDiagonal) > max(0.22, expectedDiagonal * 0.035)) return null
        // The anchor plus both side vectors must land on one of the corners.
        val expectedFourth = anchor + vectorA + vectorB
        val fourthTol = max(0.25, max(sideLengthA, sideLengthB) * 0.035)
        if (corners.none { it.center.distanceTo(expectedFourth) <= fourthTol }) return null

        // Corner centers sit one fillet radius inside the slot edges, so each side grows by two
        // radii.
        val radius = corners.map { it.radius }.average().coerceIn(0.0, 2.0)
        // Corner centers spaced 6 by 20 with radius 1 give an 8 by 22 slot; the width must be at
        // least 3 and the length between 6 and maxSlotLength.
        val outerA = min(sideLengthA, sideLengthB) + radius * 2.0
        val outerB = max(sideLengthA, sideLengthB) + radius * 2.0
        if (outerA < 3.0 || outerB < 6.0 || outerB > maxSlotLength) return null
        val lengthAxis = if (sideLengthA >= sideLengthB) sideAxisA else sideAxisB
        val rawWidthAxis = if (sideLengthA >= sideLengthB) sideAxisB else sideAxisA
        // The width axis is rebuilt as axis × length so that the frame is orthogonal, then flipped
        // to agree with the measured side.
        val widthAxis = axis.cross(lengthAxis).normalized().let {
            if (it.length() > 1e-9) it else rawWidthAxis
        }.let { if (it.dot(rawWidthAxis) < 0.0) it * -1.0 else it }
        val lengthHalf = outerB * 0.5
        val widthHalf = outerA * 0.5
        // The outline starts along the length axis, which holeBelongsToSlotFootprint uses as u.
        val outline = listOf(
            center + lengthAxis * -lengthHalf + widthAxis * -widthHalf,
            center + lengthAxis * lengthHalf + widthAxis * -widthHalf,
            center + lengthAxis * lengthHalf + widthAxis * widthHalf,
            center + lengthAxis * -lengthHalf + widthAxis * widthHalf
        )
        // Material at the center means the corners surround a solid area, not an opening.
        if (modelHasAnySurfaceAt(center, planeTol)) return null

        return RectangularSlotDetection(
            indices = cornerIndices.distinct(),
            feature = ManufacturingFeature(
                id = manufacturingFeatureId(ManufacturingFeatureKind.RECTANGULAR_SLOT, center, *doubleArrayOf(outerA, outerB, radius.toDouble())),
                kind = ManufacturingFeatureKind.RECTANGULAR_SLOT,
                center = center,
                axis = axis,
                width = outerA,
                length = outerB,
                through = true,
                outlines = listOf(outline)
            ),
            area = outerA * outerB
        )
    }

    // Features that are not both rectangular slots fall back to sameProfileFeature.
    private fun samePhysicalRectangularSlot(a: ManufacturingFeature, b: ManufacturingFeature): Boolean {
        if (a.kind != ManufacturingFeatureKind.RECTANGULAR_SLOT || b.kind != ManufacturingFeatureKind.RECTANGULAR_SLOT) {
            return sameProfileFeature(a, b)
        }
        val aw = a.width ?: return false
        val bw = b.width ?: return false
        val al = a.length ?: return false
        val bl = b.length ?: return false
        val axisA = a.axis?.normalized()?.takeIf { it.length() > 1e-9 } ?: return false
        val axisB = b.axis?.normalized()?.takeIf { it.length() > 1e-9 } ?: return false
        // Slots 10 by 30 allow a 0.75 size difference.
        val sizeTol = max(0.08, max(max(aw, bw), max(al, bl)) * 0.025)
        if (abs(aw - bw) > sizeTol || abs(al - bl) > sizeTol) return false
        if (abs(axisA.dot(axisB)) < 0.96) return false
        val delta = b.center - a.center
        val normalGap = abs(delta.dot(axisA))
        val inPlaneGap = (delta - axisA * delta.dot(axisA)).length()
        val posTol = max(0.35, min(aw, bw) * 0.08)
        // Centers must be within max(0.35, 8 percent of the smaller width) in-plane and within
        // max(2.5, 0.4 width) across the plane.
        return inPlaneGap <= posTol && normalGap <= max(2.5, min(aw, bw) * 0.4)
    }

    // Turns circular arc edges that are not full circles into seeds, groups nearby seeds with
    // similar axes, and makes one oblong slot or special cutout from each group with enough total
    // sweep.
    private fun partialArcSlotFeatures(holeFeatures: List<ManufacturingFeature>): List<ManufacturingFeature> {
        val diag = scopeDiag
        // A scope diagonal of 1000 allows arc diameters of 3..24; a diagonal of 100 allows 3..8.
        val narrowWidth = max(3.0, diag * 0.0001)
        val wideLength = min(24.0, diag * 0.08)
        val seeds = ArrayList<PartialArcSlotSeed>()
        scopeNodes.forEach { node ->
            val mesh = model.meshes.getOrNull(node.meshIndex) ?: return@forEach
            val matrix = node.effectiveTransform()
            val scale = matrix.scale
            mesh.snapEdges.forEach { edge ->
                if (edge !is SnapEdge.Arc) return@forEach
                // The radius is the mean of the two semi-axes, scaled into world units.
                val radius = ((edge.r1 + edge.r2) * 0.5) * scale
                if (!radius.isFinite() || radius <= 0.0) return@forEach
                val diameter = radius * 2.0
                if (diameter < narrowWidth || diameter > wideLength) return@forEach
                val eccentricity = abs(edge.r1 - edge.r2)
                // Elliptical arcs, with semi-axes more than 2 percent apart, are ignored.
                if (eccentricity > max(1e-5, max(edge.r1, edge.r2) * 0.02)) return@forEach
                val sweep = abs(edge.sweep)
                // Upper bound is about 1.45 pi.
                if (sweep < 0.35 || sweep >= 4.5553093477052) return@forEach
                val center = matrix.apply(edge.center)
                // The arc plane normal comes from the transformed in-plane axes.
                val axis = matrix.applyDir(edge.xAxis).cross(matrix.applyDir(edge.yAxis)).normalized().takeIf { it.length() > 1e-9 }
                    ?: return@forEach
                // An arc centered on a known hole belongs to that hole.
                if (holeFeatures.any { it.center.distanceTo(center) <= max(radius, it.radius ?: 0.0) * 0.65 }) return@forEach
                // One segment per 15 degrees of sweep.
                val segments = ceil(sweep / 0.2617993877991494).toInt().coerceIn(3, 18)
                // segments + 1 points run from a0 to a0 + sweep inclusive, in world space.
                val points = (0..segments).map { index ->
                    val a = edge.a0 + edge.sweep * index / segments
                    matrix.apply(
                        edge.center
                            .plus(edge.xAxis.times(cos(a) * edge.r1))
                            .plus(edge.yAxis.times(sin(a) * edge.r2))
                    )
                }
                seeds += PartialArcSlotSeed(center, radius, axis, points, sweep, edge.exact)
            }
        }
        if (seeds.isEmpty()) return emptyList()
        val grouped = mutableListOf<MutableList<PartialArcSlotSeed>>()
        // Seeds are grouped in order of x; each joins the first group whose average center is
        // close and which holds a seed with a similar axis.
        seeds.sortedBy { it.center.x }.forEach { seed ->
            val matchingGroup = grouped.firstOrNull { group ->
                val groupCenter = group.map { it.center }.fold(Vec3(0.0, 0.0, 0.0)) { acc, value -> acc.plus(value) }.times(1.0 / group.size)
                val groupRadius = group.maxOf { it.radius }
                // Seeds of radius 3 join a group whose center is within max(8, 7.8) = 8.
                seed.center.distanceTo(groupCenter) <= max(8.0, max(seed.radius, groupRadius) * 2.6) &&
                    group.any { abs(it.axis.dot(seed.axis)) >= 0.90 }
            }
            if (matchingGroup != null) {
                matchingGroup += seed
            } else {
                grouped += mutableListOf(seed)
            }
        }
        // Groups with a total sweep below 1.2 radians are dropped.
        return grouped.mapNotNull { group ->
            if (group.sumOf { it.sweep } < 1.2) return@mapNotNull null
            val center = group.map { it.center }.fold(Vec3(0.0, 0.0, 0.0)) { acc, value -> acc.plus(value) }.times(1.0 / group.size)
            val axis = group.map { it.axis }.fold(Vec3(0.0, 0.0, 0.0)) { acc, value -> acc.plus(value) }.normalized().takeIf { it.length() > 1e-9 }
                ?: group.first().axis
            // The width is the diameter of the largest seed in the group.
            val width = group.maxOf { it.radius } * 2.0
            val centerSeparation = farthestSeedCenters(group)?.let { it.first.distanceTo(it.second) } ?: 0.0
            // Two seed centers 10 apart with width 6 give a length of 16; a single seed gives a
            // length equal to the width.
            val length = max(width, centerSeparation + width)
            // Slots longer than min(90, 0.35 of the diagonal) are rejected.
            if (length > min(90.0, diag * 0.35)) return@mapNotNull null
            val contourPoints = group.flatMap { it.points }
            if (isOuterModelProfile(contourPoints)) return@mapNotNull null
            // Centers more than 0.4 width apart get an obround outline; closer ones get a circle.
            val outline = farthestSeedCenters(group)?.let { (a, b) ->
                if (centerSeparation > width / 2.0 * 0.8) {
                    obroundOutline(a, b, axis, width / 2.0)
                } else {
                    circleOutline(center, axis, width / 2.0)
                }
            } ?: circleOutline(center, axis, width / 2.0)
            // Material at the group center means the arcs are not around an opening.
            val looksOpen = profileCenterLooksOpen(center)
            if (!looksOpen) return@mapNotNull null
            // length / width of at least 1.2 is an oblong slot; a rounder group is a special
            // cutout.
            val kind = if (length / width >= 1.2) ManufacturingFeatureKind.OBLONG_SLOT else ManufacturingFeatureKind.SPECIAL_CUTOUT
            ManufacturingFeature(
                id = manufacturingFeatureId(kind, center, *doubleArrayOf(width, length, group.sumOf { it.sweep })),
                kind = kind,
                center = center,
                axis = axis,
                width = width,
                length = length,
                exact = group.all { it.exact },
                outlines = listOf(outline),
            )
        }.compactPartialArcSlotFeatures()
            .distinctBy { manufacturingFeatureId(it.kind, it.center, *doubleArrayOf(it.width ?: 0.0, it.length ?: 0.0)) }
    }

    // Skips the scan, and answers open, only above 250000 triangles; small scopes are still
    // probed.
    private fun profileCenterLooksOpen(center: Vec3): Boolean {
        if (scopeTriangles > 250_000) return true
        val tolerance = max(0.08, min(0.55, scopeDiag * 0.00075))
        return !modelHasAnySurfaceAt(center, tolerance)
    }

    // With an oblong slot of length 16, any special cutout within max(24, 36) = 36 of its center
    // is dropped.
    private fun List<ManufacturingFeature>.compactPartialArcSlotFeatures(): List<ManufacturingFeature> {
        val oblongSlots = filter { it.kind == ManufacturingFeatureKind.OBLONG_SLOT }
        return filterNot { feature ->
            feature.kind == ManufacturingFeatureKind.SPECIAL_CUTOUT && oblongSlots.any { slot ->
                feature.center.distanceTo(slot.center) <= max(24.0, (slot.length ?: 0.0) * 2.25)
            }
        }
    }

    // Checks all pairs; the first pair at the largest distance wins, and fewer than two seeds give
    // null.
    private fun farthestSeedCenters(group: List<PartialArcSlotSeed>): Pair<Vec3, Vec3>? {
        if (group.size < 2) return null
        var best: Pair<Vec3, Vec3>? = null
        var bestDistance = 0.0
        for (i in group.indices) {
            for (j in i + 1 until group.size) {
                val distance = group[i].center.distanceTo(group[j].center)
                if (distance > bestDistance) {
                    bestDistance = distance
                    best = group[i].center to group[j].center
                }
            }
        }
        return best
    }

    // Builds a 34-point obround: a half circle around b from +nrm through the far end to -nrm,
    // then a half circle around a from -nrm back to +nrm.
    private fun obroundOutline(a: Vec3, b: Vec3, axis: Vec3, radius: Double): List<Vec3> {
        // If a and b coincide, the frame axes stand in for the direction.
        val along = (b - a).normalized().let { if (it.length() > 1e-9) it else Frame.from(a, axis, null).xAxis }
        val nrm = axis.cross(along).normalized().let { if (it.length() > 1e-9) it else Frame.from(a, axis, null).yAxis }
        val out = ArrayList<Vec3>()
        val steps = 16
        for (i in 0..steps) {
            val t = PI / 2.0 - PI * i / steps
            out.add(b + nrm * (sin(t) * radius) + along * (cos(t) * radius))
        }
        for (i in 0..steps) {
            val t = -PI / 2.0 - PI * i / steps
            out.add(a + nrm * (sin(t) * radius) + along * (cos(t) * radius))
        }
        return out
    }

    // Greedily chains analytic segments end to end, reversing them where needed; chains that
    // return to their start within closeTol become loops, and dead ends are dropped.
    private fun analyticClosedProfileLoops(
        edges: List<SnapEdge>,
        tf: Transform,
        closeTol: Double,
    ): List<ProfileLoop> {
        // Segments with the same endpoints in either direction are chained only once.
        val segments = dedupeProfileSegments(
            edges.mapNotNull { analyticProfileSegment(it, tf, closeTol) },
            closeTol,
        )
        if (segments.isEmpty()) return emptyList()

        val used = BooleanArray(segments.size)
        val loops = mutableListOf<ProfileLoop>()
        for (seed in segments.indices) {
            if (used[seed]) continue
            val first = segments[seed]
            used[seed] = true
            val pts = first.points.toMutableList()
            var exact = first.exact
            var tail = first.end
            var guard = 0
            // A segment that closes on itself, such as a full circle, is its own loop.
            if (first.start.distanceTo(first.end) <= closeTol) {
                cleanClosedLoop(pts, closeTol)?.let { loops.add(ProfileLoop(it, exact)) }
                continue
            }
            // The guard bounds the walk to one step per segment.
            while (guard++ < segments.size) {
                if (tail.distanceTo(pts.first()) <= closeTol) {
                    // Repeating the first point lets cleanClosedLoop see a closed loop.
                    pts.add(pts.first())
                    cleanClosedLoop(pts, closeTol)?.let { loops.add(ProfileLoop(it, exact)) }
                    break
                }
                var nextIdx = -1
                var reverse = false
                for (i in segments.indices) {
                    if (used[i]) continue
                    val cand = segments[i]
                    val dStart = tail.distanceTo(cand.start)
                    val dEnd = tail.distanceTo(cand.end)
                    if (dStart <= closeTol || dEnd <= closeTol) {
                        nextIdx = i
                        // When both ends are close, the nearer end decides whether the segment
                        // runs reversed.
                        reverse = dEnd < dStart
                        break
                    }
                }
                // A chain with no continuation is abandoned, and its segments stay marked as used.
                if (nextIdx < 0) break
                used[nextIdx] = true
                val next = segments[nextIdx]
                exact = exact && next.exact
                val add = if (reverse) next.points.asReversed() else next.points
                // drop(1) skips the joint point that the previous segment already added.
                pts.addAll(add.drop(1))
                tail = if (reverse) next.start else next.end
            }
        }
        return loops
    }

    private fun dedupeProfileSegments(
        segments: List<ProfileSegment>,
        closeTol: Double,
    ): List<ProfileSegment> {
        // Segments match on endpoints only, in either direction; the first of each match is kept.
        val out = mutableListOf<ProfileSegment>()
        for (segment in segments) {
            val duplicate = out.any {
                (it.start.distanceTo(segment.start) <= closeTol &&
                    it.end.distanceTo(segment.end) <= closeTol) ||
                    (it.start.distanceTo(segment.end) <= closeTol &&
                        it.end.distanceTo(segment.start) <= closeTol)
            }
            if (!duplicate) out.add(segment)
        }
        return out
    }

    private fun analyticProfileSegment(
        edge: SnapEdge,
        tf: Transform,
        closeTol: Double,
    ): ProfileSegment? = when (edge) {
        is SnapEdge.Line -> {
            val a = tf.apply(edge.a)
            val b = tf.apply(edge.b)
            // Lines shorter than closeTol are dropped.
            if (a.distanceTo(b) <= closeTol) null else ProfileSegment(a, b, listOf(a, b), true)
        }
        is SnapEdge.Arc -> {
            val sweep = edge.sweep
            // A full turn of 2π gives 36 steps and a quarter turn 9; the count stays within 8..96.
            val segs = ceil(abs(sweep) / (PI / 18.0)).toInt().coerceIn(8, 96)
            val pts = List(segs + 1) { i ->
                val a = edge.a0 + sweep * i / segs
                tf.apply(edge.center + edge.xAxis * (cos(a) * edge.r1) + edge.yAxis * (sin(a) * edge.r2))
            }
            val a = pts.first()
            val b = pts.last()
            // Arcs with a non-positive semi-axis give no segment.
            if (edge.r1 <= 0.0 || edge.r2 <= 0.0) {
                null
            } else {
                ProfileSegment(a, b, pts, edge.exact)
            }
        }
        is SnapEdge.Poly -> {
            if (edge.pts.size < 2) {
                null
            } else {
                val pts = edge.pts.map(tf::apply)
                val a = pts.first()
                val b = pts.last()
                // Closed polylines give no segment here, since profileCutoutFeatures handles them
                // on their own.
                if (a.distanceTo(b) <= closeTol) null else ProfileSegment(a, b, pts, edge.exact)
            }
        }
    }

    private fun cleanClosedLoop(points: List<Vec3>, closeTol: Double): List<Vec3>? {
        // At least four points are needed, and the last must return to the first within closeTol.
        if (points.size < 4) return null
        if (points.first().distanceTo(points.last()) > closeTol) return null
        val clean = mutableListOf<Vec3>()
        // The closing repeat is dropped, and points within half of closeTol of the previous kept
        // point are merged.
        for (p in points.dropLast(1)) {
            if (clean.isEmpty() || clean.last().distanceTo(p) > closeTol * 0.5) clean.add(p)
        }
        // A last point that wraps back onto the first is removed too.
        if (clean.size > 1 && clean.first().distanceTo(clean.last()) <= closeTol * 0.5) {
            clean.removeAt(clean.lastIndex)
        }
        // Fewer than four remaining points cannot form a cutout.
        return clean.takeIf { it.size >= 4 }
    }

    // Rejects outer profiles, degenerate, small or thin loops, and loops covered by material;
    // circular planar loops become round holes, exact planar loops become slot kinds, and the rest
    // become inexact special cutouts.
    private fun classifyProfileLoop(points: List<Vec3>, exact: Boolean): ManufacturingFeature? {
        bump("loop:seen")
        // Loops tracing the model's own outer profile are not cutouts.
        if (isOuterModelProfile(points)) {
            bump("loop:outerProfile")
            return null
        }

        // A near-zero normal means the points give no usable plane.
        val normal = newellNormal(points)
        if (normal.length() < 1e-9) {
            bump("loop:degenNormal")
            return null
        }
        val center = points.fold(Vec3(0.0, 0.0, 0.0)) { acc, p -> acc + p }
            .times(1.0 / points.size)
        val frame = Frame.from(center, normal, null)
        // Points are projected into the plane frame, and the bounding box sides in that frame give
        // width and length.
        val uvPoints = points.map(frame::toUV)
        val uMin = uvPoints.minOf { it.first }
        val uMax = uvPoints.maxOf { it.first }
        val vMin = uvPoints.minOf { it.second }
        val vMax = uvPoints.maxOf { it.second }
        val profileLength = uMax - uMin
        val profileWidth = vMax - vMin
        val shortSide = min(profileLength, profileWidth)
        val longSide = maxOf(profileLength, profileWidth)
        // For a scope diagonal of 1000 both sides must be at least 3.
        val minAllowed = max(3.0, scopeDiag * 1e-4)
        if (!shortSide.isFinite() || !longSide.isFinite() ||
            shortSide < minAllowed || longSide < minAllowed
        ) {
            bump("loop:tooSmall")
            return null
        }
        val profileAreaMm2 = abs(polygonArea(uvPoints))
        // A loop covering under 10 percent of its bounding box is treated as a sliver.
        if (profileAreaMm2 < shortSide * longSide * 0.10) {
            bump("loop:thin")
            return null
        }
        if (!profileInteriorLooksOpen(points, center, normal)) {
            bump("loop:interiorClosed")
            return null
        }

        val aspect = if (shortSide > 1e-9) longSide / shortSide else Double.POSITIVE_INFINITY
        // The largest distance of any point from the plane through the center decides planarity.
        val maxDeviation = points.maxOf { kotlin.math.abs(it.minus(center).dot(normal.normalized())) }
        // Openings whose boundary bends out of the fitted plane are kept as
        // special cutouts instead of being forced into a slot shape.
        val nonPlanar = maxDeviation > max(0.8, scopeDiag * 0.006)
        // For a scope diagonal of 1000, points up to 6 off the plane still count as planar.
        if (!nonPlanar && isCircleLikeProfile(uvPoints, aspect)) {
            // A 10 by 10 loop gives radius (10 + 10) * 0.25 = 5.
            val radius = (shortSide + longSide) * 0.25
            return ManufacturingFeature(
                id = manufacturingFeatureId(ManufacturingFeatureKind.ROUND_HOLE, center, radius, profileAreaMm2),
                kind = ManufacturingFeatureKind.ROUND_HOLE,
                center = center,
                axis = normal,
                radius = radius,
                through = true,
                exact = exact,
                outlines = listOf(points),
            )
        }
        // Only exact, planar loops are sorted into slot kinds.
        if (!nonPlanar && exact) {
            val significantCorners = significantCornerCount(uvPoints, shortSide)
            val areaFill = profileAreaMm2 / (shortSide * longSide)
            // smoothEnough and arcRich let sampled rounded ends pass the oblong test.
            val smoothEnough = significantCorners <= max(4, points.size / 6)
            val arcRich = points.size >= 12 && significantCorners <= 6
            // Order matters: the rectangular test wins over the elliptical and oblong tests.
            val kind = when {
                isRectangularProfile(areaFill, significantCorners) ->
                    ManufacturingFeatureKind.RECTANGULAR_SLOT
                isEllipticalProfile(aspect, areaFill, significantCorners, points.size) ->
                    ManufacturingFeatureKind.ELLIPTICAL_SLOT
                isOblongProfile(aspect, areaFill, significantCorners, points.size, smoothEnough, arcRich) ->
                    ManufacturingFeatureKind.OBLONG_SLOT
                else -> ManufacturingFeatureKind.SPECIAL_CUTOUT
            }
            return ManufacturingFeature(
                id = manufacturingFeatureId(kind, center, shortSide, longSide, profileAreaMm2),
                kind = kind,
                center = center,
                axis = normal,
                width = shortSide,
                length = longSide,
                exact = exact,
                outlines = listOf(points),
            )
        }
        // Non-planar and inexact loops are both reported as special cutouts with exact = false.
        bump(if (nonPlanar) "loop:formedOpening" else "loop:sampledOpening")
        return ManufacturingFeature(
            id = manufacturingFeatureId(
                ManufacturingFeatureKind.SPECIAL_CUTOUT,
                center,
                shortSide,
                longSide,
                profileAreaMm2,
            ),
            kind = ManufacturingFeatureKind.SPECIAL_CUTOUT,
            center = center,
            axis = normal,
            width = shortSide,
            length = longSide,
            exact = false,
            outlines = listOf(points),
        )
    }


    // Fill of at least 88 percent of the bounding box with 4..6 sharp corners is a rectangle.
    private fun isRectangularProfile(areaFill: Double, corners: Int): Boolean =
        areaFill >= 0.88 && corners in 4..6

    private fun isEllipticalProfile(
        aspect: Double,
        areaFill: Double,
        corners: Int,
        pointCount: Int,
    ): Boolean {
        val smoothEnough = corners <= max(5, pointCount / 8)
        // An aspect of at least 1.12 with 66..86 percent fill and few corners is an ellipse; a
        // true ellipse fills about 78.5 percent.
        return aspect >= 1.12 && areaFill in 0.66..0.86 && smoothEnough
    }

    private fun isOblongProfile(ratio: Double, fill: Double, corners: Int, pointCount: Int, smooth: Boolean, arcRich: Boolean): Boolean {
        // An aspect of 2 gives an expected fill of about 0.893, and the fill must be within 0.12
        // of it while staying at least 0.84.
        if (ratio < 1.35 || fill < 0.84) return false
        // Expected fill of an obround: the rounded ends lose (1 - pi/4) of the width squared.
        val fillLimit = 1.0 - 0.21460183660255172 / ratio
        return kotlin.math.abs(fill - fillLimit) <= 0.12 && ((pointCount >= 12 && (smooth || arcRich)) || corners <= 10)
    }

    // Probes the center and up to eight points 40 percent of the way toward the outline; the loop
    // is open when at most a third of them lie over material near its plane.
    private fun profileInteriorLooksOpen(
        points: List<Vec3>,
        center: Vec3,
        normal: Vec3
    ): Boolean {
        if (scopeTriangles > 250_000) return true
        val frame = Frame.from(center, normal, null)
        val planeValue = center.dot(normal)
        // The band around the plane stays within 1.5..6.
        val tolerance = (scopeDiag * 0.003).coerceIn(1.5, 6.0)
        val probes = ArrayList<Vec3>()
        probes.add(center)
        val stride = max(1, points.size / 8)
        for (index in points.indices step stride) {
            if (probes.size >= 9) break
            probes.add(center + (points[index] - center) * 0.4)
        }
        val covered = probes.count { probe ->
            pointInLocalFootprint(probe, frame.xAxis, frame.yAxis, normal, planeValue, tolerance)
        }
        // Integer division: with 9 probes, up to 3 may be covered.
        return covered <= probes.size / 3
    }

    // Shoelace formula; the sign follows the winding, so callers take the absolute value.
    private fun polygonArea(uv: List<Pair<Double, Double>>): Double {
        var area = 0.0
        for (i in uv.indices) {
            val a = uv[i]
            val b = uv[(i + 1) % uv.size]
            area += a.first * b.second - b.first * a.second
        }
        return area * 0.5
    }

    // Counts vertices where the outline turns by more than about 28 degrees, skipping vertices
    // next to edges shorter than 2 percent of the width.
    private fun significantCornerCount(uv: List<Pair<Double, Double>>, width: Double): Int {
        val n = uv.size
        val edgeTolerance = max(width * 0.02, 1.0e-6)
        var count = 0
        for (i in 0 until n) {
            val prev = uv[(i - 1 + n) % n]
            val point = uv[i]
            val next = uv[(i + 1) % n]
            val inU = point.first - prev.first
            val inV = point.second - prev.second
            val outU = next.first - point.first
            val outV = next.second - point.second
            val inLength = hypot(inU, inV)
            val outLength = hypot(outU, outV)
            if (inLength < edgeTolerance || outLength < edgeTolerance) continue
            val cosine = ((inU * outU + inV * outV) / (inLength * outLength)).coerceIn(-1.0, 1.0)
            if (cosine < 0.88) count++
        }
        return count
    }

    private fun isCircleLikeProfile(uv: List<Pair<Double, Double>>, ratio: Double): Boolean {
        // The aspect must be within 1.15 and at least 8 points are needed.
        if (ratio > 1.15 || uv.size < 8) return false
        val cx = uv.sumOf { it.first } / uv.size
        val cy = uv.sumOf { it.second } / uv.size
        val radii = uv.map { hypot(it.first - cx, it.second - cy) }
        val mean = radii.average().takeIf { it > 1.0e-9 } ?: return false
        val spread = (radii.maxOrNull() ?: mean) - (radii.minOrNull() ?: mean)
        // Radii of 4.8..5.2 around a mean of 5 give a spread of 0.08 and count as a circle.
        return spread / mean < 0.12
    }

    // A loop is the outer profile when on at least two axes it touches both faces of the scope box
    // and spans at least 82 percent of it; axes on which the scope is flat are skipped.
    private fun isOuterModelProfile(points: List<Vec3>): Boolean {
        val profileMin = doubleArrayOf(points.minOf { it.x }, points.minOf { it.y }, points.minOf { it.z })
        val profileMax = doubleArrayOf(points.maxOf { it.x }, points.maxOf { it.y }, points.maxOf { it.z })
        val modelMin = doubleArrayOf(scopeMin.x, scopeMin.y, scopeMin.z)
        val modelMax = doubleArrayOf(scopeMax.x, scopeMax.y, scopeMax.z)
        val tolerance = max(0.1, scopeDiag * 0.002)
        val coincidentBoundaryAxes = (0..2).count { axis ->
            val modelLength = modelMax[axis] - modelMin[axis]
            if (modelLength <= tolerance) return@count false
            val profileLength = profileMax[axis] - profileMin[axis]
            kotlin.math.abs(profileMin[axis] - modelMin[axis]) <= tolerance &&
                kotlin.math.abs(profileMax[axis] - modelMax[axis]) <= tolerance &&
                profileLength >= modelLength * 0.82
        }
        return coincidentBoundaryAxes >= 2
    }

    // Round holes match when their through flag agrees and their centers, radii and depths differ
    // by at most small absolute or 1 percent tolerances.
    private fun sameRoundFeature(a: ManufacturingFeature, b: ManufacturingFeature): Boolean {
        if (a.kind != ManufacturingFeatureKind.ROUND_HOLE || b.kind != ManufacturingFeatureKind.ROUND_HOLE) return false
        val ar = a.radius ?: return false
        val br = b.radius ?: return false
        val tolerance = max(0.025, max(ar, br) * 0.01)
        val depthTolerance = max(tolerance, max(a.depth ?: 0.0, b.depth ?: 0.0) * 0.01)
        return a.through == b.through &&
            a.center.distanceTo(b.center) <= depthTolerance &&
            kotlin.math.abs(ar - br) <= tolerance &&
            kotlin.math.abs((a.depth ?: 0.0) - (b.depth ?: 0.0)) <= depthTolerance
    }

    // Round holes compare only as round holes; other kinds must match in kind, center, width and
    // length.
    private fun sameProfileFeature(a: ManufacturingFeature, b: ManufacturingFeature): Boolean {
        if (a.kind == ManufacturingFeatureKind.ROUND_HOLE || b.kind == ManufacturingFeatureKind.ROUND_HOLE) {
            return sameProfileRoundHole(a, b)
        }
        if (a.kind != b.kind) return false
        val aw = a.width ?: return false
        val bw = b.width ?: return false
        val al = a.length ?: return false
        val bl = b.length ?: return false
        // Slots 10 by 30 allow 0.6 of difference.
        val tolerance = max(0.05, max(max(aw, bw), max(al, bl)) * 0.02)
        return a.center.distanceTo(b.center) <= tolerance &&
            kotlin.math.abs(aw - bw) <= tolerance &&
            kotlin.math.abs(al - bl) <= tolerance
    }

    // For radius 5: the radii must be within 0.4 and the centers within max(2.2, 3.25) = 3.25.
    private fun sameProfileRoundHole(a: ManufacturingFeature, b: ManufacturingFeature): Boolean {
        if (a.kind != ManufacturingFeatureKind.ROUND_HOLE || b.kind != ManufacturingFeatureKind.ROUND_HOLE) return false
        val ar = a.radius ?: return false
        val br = b.radius ?: return false
        val tolerance = max(0.08, max(ar, br) * 0.08)
        val planeTolerance = max(2.2, max(ar, br) * 0.65)
        return a.center.distanceTo(b.center) <= planeTolerance && kotlin.math.abs(ar - br) <= tolerance
    }

    // 40 points on the circle, without repeating the first.
    private fun circleOutline(center: Vec3, axis: Vec3, radius: Double): List<Vec3> {
        val frame = Frame.from(center, axis, null)
        return List(40) { index ->
            val angle = 2.0 * PI * index / 40.0
            center + frame.xAxis * (cos(angle) * radius) + frame.yAxis * (sin(angle) * radius)
        }
    }

    // Counts ring samples with a perpendicular face, or with any face when allowBroad is set, and
    // records the best count seen so far in debugFunnel.
    private fun supportedAt(
        axis: Vec3,
        sampleCount: Int,
        required: Int,
        radius: Double,
        ringOffset: Double,
        planeTol: Double,
        allowBroad: Boolean,
        outlineCenter: Vec3
    ): Boolean {
        val frame = Frame.from(outlineCenter, axis, null)
        val supported = (0 until sampleCount).count { index ->
            val angle = 2.0 * PI * index / sampleCount
            val radial = frame.xAxis * cos(angle) + frame.yAxis * sin(angle)
            val sample = outlineCenter + radial * (radius + ringOffset)
            modelHasSurfaceAt(sample, axis, planeTol) ||
                (allowBroad && modelHasAnySurfaceAt(sample, planeTol * 1.2))
        }
        debugFunnel["bestSupport"] = max(debugFunnel["bestSupport"] ?: 0, supported)
        return supported >= required
    }

    // One qualifying arc edge in world space, with its sweep in radians.
    internal data class PartialArcSlotSeed(
        val center: Vec3,
        val radius: Double,
        val axis: Vec3,
        val points: List<Vec3>,
        val sweep: Double,
        val exact: Boolean
    )

// Nested data holders used for profile loops and segments, rectangular slots, round and slot
// corner candidates, and wall probes.
    private data class ProfileLoop(
        val points: List<Vec3>,
        val exact: Boolean
    )

    // points run from start to end and are reversed when the segment is chained backward.
    private data class ProfileSegment(
        val start: Vec3,
        val end: Vec3,
        val points: List<Vec3>,
        val exact: Boolean
    )

    // indices are the four corner candidates used, and area is width times length.
    data class RectangularSlotDetection(
        val indices: List<Int>,
        val feature: ManufacturingFeature,
        val area: Double
    )

    // One cylinder end from center metadata; concave and full are null when the metadata does not
    // give them.
    private data class RoundCandidate(
        val center: Vec3,
        val radius: Double,
        val depth: Double,
        val axis: Vec3,
        val concave: Boolean?,
        val full: Boolean?
    )

    private data class SlotCornerCandidate(
        val center: Vec3,
        val radius: Double,
        val axis: Vec3
    )

    private data class SlotCornerDiagonal(
        val a: Int,
        val b: Int,
        val midpoint: Vec3,
        val length: Double
    )

    // concavity is true for a concave wall, false for a convex one, and null when unknown;
    // coverage is the share of the six axial bins hit.
    private data class WallProbe(
        val concavity: Boolean?,
        val coverage: Double
    )
}

/**
 * Vectors this short or shorter are treated as zero after normalization.
 */
private const val ACTIVE_NODE_EPS: Double = 1e-9
