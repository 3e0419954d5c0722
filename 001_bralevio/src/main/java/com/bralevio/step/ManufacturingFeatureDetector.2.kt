package com.bralevio.step

import kotlin.math.abs

class ManufacturingFeatureDetector(
    private val model: StepModel,
    private val scopeNodes: List<Node>,
    private val scopeDiag: Double,
    /** Debug броячи по етапите на филтъра за кандидати. */
    val debugFunnel: LinkedHashMap<String, Int>
) {

    /** Двама кандидати за един и същ паз → оставяме по-големия. */
    private fun removeOverlappingSlotClaims(slots: List<ManufacturingFeature>): List<ManufacturingFeature> {
        if (slots.size < 2) return slots
        // Големи кандидати първи — по-големият печели при overlap.
        val ordered = slots.sortedWith { a, b ->
            val ba = maxOf(a.length ?: 0.0, a.width ?: 0.0)
            val bb = maxOf(b.length ?: 0.0, b.width ?: 0.0)
            bb.compareTo(ba)
        }
        val kept = ArrayList<ManufacturingFeature>()
        for (s in ordered) {
            // A candidate is tested only against ones already kept, so a dropped candidate never
            // suppresses another.
            if (kept.none { slotClaimsOverlap(it, s) }) kept.add(s)
        }
        return kept
    }

    /** Дали двата кандидата описват един и същ паз: (а) близки центрове, или
     *  (б) успоредни оси с центрове на една линия и близо един до друг по оста. */
    private fun slotClaimsOverlap(a: ManufacturingFeature, b: ManufacturingFeature): Boolean {
        val a1 = maxOf(a.length ?: 0.0, a.width ?: 0.0)
        val a2 = maxOf(b.length ?: 0.0, b.width ?: 0.0)
        // The floor of 0.1 keeps the tolerances above zero when neither candidate has a length or
        // width. With smaller = 10, centers within 5 count as the same slot.
        val smaller = minOf(a1, a2).coerceAtLeast(0.1)
        if (a.center.distanceTo(b.center) <= smaller * 0.50) return true

        val axA = a.axis?.normalized()?.takeIf { it.length() > 1e-9 } ?: return false
        val axB = b.axis?.normalized()?.takeIf { it.length() > 1e-9 } ?: return false
        val alignment = abs(axA.dot(axB))
        // abs makes opposite axis directions count as parallel. Alignment must be at least 0.90,
        // roughly within 26°.
        if (alignment < 0.90) return false

        val d = b.center - a.center
        val alongA = d.dot(axA)
        val perp = d - axA * alongA
        val centersInLine = perp.length() <= smaller * 0.55
        // With smaller = 10, the offset across the axis must be at most 5.5 and the offset along
        // it at most max(2.5, 5) = 5.
        val contained = abs(alongA) <= maxOf(2.5, smaller * 0.50)
        return centersInLine && contained
    }

    /** Кръгли отвори от center metadata на mesh-овете; двата края на един
     *  отвор се сливат в compactRoundHoleFeatures. */
    private fun roundHoleFeatures(): List<ManufacturingFeature> {
        val raw = ArrayList<RoundCandidate>()
        for (n in scopeNodes) {
            val mesh = model.meshes.getOrNull(n.meshIndex) ?: continue
            val tf = n.effectiveTransform()
            val scale = tf.scale
            for (c in mesh.centers) {
                val r = c.radius * scale
                val depth = c.depth?.times(scale) ?: continue
                // Centers without a depth are skipped entirely, as are zero, negative or
                // non-finite depths.
                if (!depth.isFinite() || depth <= 1.0e-7) continue
                val axis = c.axis ?: continue
                val axisWorld = tf.applyDir(axis).normalized()
                // The negated comparison also rejects a NaN length.
                if (!(axisWorld.length() > 1.0e-9)) continue
                if (r > 0.0 && r.isFinite()) {
                    raw += RoundCandidate(tf.apply(c.pos), r, depth, axisWorld, c.concave, c.full)
                }
            }
        }
        return compactRoundHoleFeatures(raw)
    }

    /**
     * True from either end wins over false, and false wins over null. So (true, false) gives true
     * and (null, false) gives false.
     */
    private fun combinedFull(a: Boolean?, b: Boolean?): Boolean? = when {
        a == true || b == true -> true
        a == false || b == false -> false
        else -> null
    }

    private fun compactRoundHoleFeatures(raw: List<RoundCandidate>): List<ManufacturingFeature> {
        if (raw.isEmpty()) return emptyList()
        val used = BooleanArray(raw.size)
        val out = ArrayList<ManufacturingFeature>()

        for (i in raw.indices) {
            if (used[i]) continue
            val a = raw[i]
            val j = findOppositeRoundEnd(raw, used, i)
            if (j >= 0) {
                val b = raw[j]
                used[i] = true
                used[j] = true
                // Оста на a, обърната да сочи от a към b.
                val axisAligned = (if ((b.center - a.center).dot(a.axis) >= 0.0) a.axis else a.axis * -1.0).normalized()
                // The deeper end's depth is kept, while the radius always comes from a.
                val depth = maxOf(a.depth, b.depth)
                val center = (a.center + b.center) * 0.5
                val feature = ManufacturingFeature(
                    id = manufacturingFeatureId(
                        ManufacturingFeatureKind.ROUND_HOLE,
                        center,
                        doubleArrayOf(a.radius, depth, 1.0)
                    ),
                    kind = ManufacturingFeatureKind.ROUND_HOLE,
                    center = center,
                    axis = axisAligned,
                    radius = a.radius,
                    depth = depth,
                    through = true,
                    mergedCircles = listOf(
                        circleOutline(a.center, axisAligned, a.radius),
                        circleOutline(b.center, axisAligned, a.radius)
                    )
                )
                // A null sign on a falls back to b's sign.
                if (isLikelyActionableRoundHole(feature, analyticConcave = a.concave ?: b.concave, full = combinedFull(a.full, b.full)) &&
                    out.none { sameRoundFeature(it, feature) }
                ) {
                    out += feature
                }
            } else {
                used[i] = true
                val feature = ManufacturingFeature(
                    id = manufacturingFeatureId(
                        ManufacturingFeatureKind.ROUND_HOLE,
                        a.center,
                        doubleArrayOf(a.radius, a.depth, 0.0)
                    ),
                    kind = ManufacturingFeatureKind.ROUND_HOLE,
                    center = a.center,
                    axis = a.axis,
                    radius = a.radius,
                    depth = a.depth,
                    through = false,
                    mergedCircles = listOf(circleOutline(a.center, a.axis, a.radius))
                )
                if (isLikelyActionableRoundHole(feature, analyticConcave = a.concave, full = a.full) &&
                    out.none { sameRoundFeature(it, feature) }
                ) {
                    out += feature
                }
            }
        }
        return out
    }


    private fun bump(stage: String) {
        // This writes into the caller's map, and LinkedHashMap keeps stages in first-seen order.
        debugFunnel[stage] = (debugFunnel[stage] ?: 0) + 1
    }

    private fun isLikelyActionableRoundHole(
        feature: ManufacturingFeature,
        analyticConcave: Boolean? = null,
        full: Boolean? = null
    ): Boolean {
        bump("candidate")
        val radius = feature.radius?.takeIf { it.isFinite() && it > 0.0 } ?: run { bump("reject:radius"); return false }
        val depth = feature.depth?.takeIf { it.isFinite() && it > 0.30 } ?: run { bump("reject:depth"); return false }
        val axis = feature.axis?.normalized()?.takeIf { it.length() > 1.0e-9 } ?: run { bump("reject:axis"); return false }
        val diameter = radius * 2.0
        // With scopeDiag = 1000 the allowed diameter is 3 to 160. With scopeDiag = 200 the upper
        // limit drops to 50.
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
            if (feature.through) {
                // With scopeDiag = 500 a through hole may be up to 225 deep. A blind hole of
                // diameter 10 may be up to max(20, 30) = 30 deep.
                if (depth > maxOf(80.0, scopeDiag * 0.45)) { bump("reject:throughDeep"); return false }
            } else if (depth > maxOf(20.0, diameter * 3.0)) { bump("reject:blindDeep"); return false }
        }

        if (!circleFitsInsideModelBounds(feature.center, axis, radius)) { bump("reject:outOfBounds"); return false }

        // For example, diameter 6 with depth over 24 triggers this check.
        if (depth > diameter * 4.0) {
            // Grazing-тест: канонично false => само обиколка, кръгла дупка е
            // невъзможна. null (fallback) пуска само ако геометрията потвърди
            // истинско перпендикулярно дъно, не просто ограничена дълбочина.
            if (full == false) { bump("reject:grazingWall"); return false }
            if (full == null && !hasPerpendicularCapFace(feature, axis, radius)) {
                bump("reject:grazingWall")
                return false
            }
        }

        val wall = wallProbe(feature.center, axis, radius, depth)

        // Дълбок проходен отвор с прекъсната стена не е истински цилиндър.
        if (feature.through && depth > diameter * 2.5 && wall.coverage < 0.55) {
            bump("reject:discontinuousWall")
            return false
        }
        // Debug: дали аналитичният знак съвпада с този от probe-а.
        if (analyticConcave != null && wall.concavity != null) {
            bump(if (analyticConcave == wall.concavity) "agree" else "DISAGREE")
        }
        // Аналитичният знак има предимство; иначе се ползва probe-ът.
        val concave = analyticConcave ?: wall.concavity
        when (concave) {
            true -> {
                bump("accept")
                return true
            }
            false -> { bump("reject:convexBoss"); return false }
            null -> {
                // With no concavity from either source, acceptance needs surrounding sheet
                // support.
                if (!circleHasSurroundingSheetSupport(feature, axis, radius)) { bump("reject:noSheetSupport"); return false }
                bump("accept:fallback")
                return true
            }
        }
    }

}
