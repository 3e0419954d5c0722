/*
 * Turns STEP styling records into colour-and-alpha styles keyed by the entity each style paints.
 * Each STYLED_ITEM or OVER_RIDING_STYLED_ITEM record supplies a style list and a target reference.
 * The first colour and first transparency found by walking references, lists and typed values are
 * combined into one style, which is then fanned out to the target, or to each item of a
 * presentation layer assignment. The lazily built target map feeds both the solid-level map and
 * the summary counts. Face lookups fall back from the face's own style to its surface's style,
 * then to an inherited style.
 */
package com.bralevio.step

/**
 * Resolves STEP colour properties into per-entity render styles.
 */
class StepStyleResolver(private val file: StepFile) {

    /**
     * Built once on first access. When several styled items reach the same target id, the later
     * record in entity iteration order overwrites the earlier style.
     */
    val stylesByTarget: Map<Long, ResolvedStepStyle> by lazy { buildTargetStyles() }
    val solidStyles: Map<Long, ResolvedStepStyle> by lazy { buildSolidStyles() }
    val summary: StepStyleSummary by lazy { buildSummary() }

    fun styleForTarget(targetEntityId: Long?): ResolvedStepStyle? =
        targetEntityId?.let { stylesByTarget[it] }

    /**
     * Checks in a fixed order: a style on the face itself is passed through asPrecedence with
     * FACE; failing that, a style on the surface with SURFACE_OR_EDGE; failing both, the inherited
     * style is returned unchanged, possibly null.
     */
    fun resolveFaceStyle(
        face: Instance?,
        surface: Instance?,
        inherited: ResolvedStepStyle?,
    ): ResolvedStepStyle? =
        styleForTarget(face?.id)?.asPrecedence(StepStylePrecedence.FACE)
            ?: styleForTarget(surface?.id)?.asPrecedence(StepStylePrecedence.SURFACE_OR_EDGE)
            ?: inherited

    private fun buildTargetStyles(): Map<Long, ResolvedStepStyle> {
        val out = LinkedHashMap<Long, ResolvedStepStyle>()
        styledItemRecords().forEach { (styledItem, rec) ->
            val styles = rec.params.getOrNull(1) as? V.Lst ?: return@forEach
            // Each style entry gets a fresh guard set. A record yielding no colour is skipped
            // entirely, even if it carries a transparency.
            val color = styles.items.firstNotNullOfOrNull { colorFromValue(it, HashSet(), 0) }
                ?: return@forEach
            // Without any transparency in the styles, the colour's own alpha is kept.
            val alpha = styles.items.firstNotNullOfOrNull { alphaFromValue(it, HashSet(), 0) }
                ?: color.a
            // The target is normally parameter index 2. Otherwise the last reference among the
            // parameters is used; with no reference at all the record is dropped.
            val itemRef = rec.params.getOrNull(2) as? V.Ref
                ?: rec.params.lastOrNull { it is V.Ref } as? V.Ref
                ?: return@forEach
            expandedStyleTargets(itemRef.id).forEach { (targetId, precedence) ->
                val target = file.get(targetId)
                out[targetId] = ResolvedStepStyle(
                    targetEntityId = targetId,
                    targetType = target?.type ?: "UNKNOWN",
                    provenanceEntityId = styledItem.id,
                    precedence = precedence,
                    color = color.withAlpha(alpha),
                )
            }
        }
        return out
    }

    /**
     * Scans every record of every entity, so an instance holding two styled-item records yields
     * two pairs; the summary counts these pairs, not instances.
     */
    private fun styledItemRecords(): List<Pair<Instance, Record>> =
        file.entities.values.flatMap { instance ->
            instance.records
                .filter { it.type == "STYLED_ITEM" || it.type == "OVER_RIDING_STYLED_ITEM" }
                .map { instance to it }
        }

    private fun expandedStyleTargets(targetId: Long): List<Pair<Long, StepStylePrecedence>> {
        // An id missing from the file still becomes a DEFAULT target, so the style is kept under
        // that id.
        val instance = file.get(targetId) ?: return listOf(targetId to StepStylePrecedence.DEFAULT)
        if (instance.type == "PRESENTATION_LAYER_ASSIGNMENT") {
            // Only the first list parameter is read as the assigned items, and non-reference
            // entries are dropped. A layer with no references keeps the style on the layer itself.
            val assigned = instance.params
                .filterIsInstance<V.Lst>()
                .firstOrNull()
                ?.items
                .orEmpty()
                .mapNotNull { (it as? V.Ref)?.id }
                .map { it to StepStylePrecedence.LAYER }
            return assigned.ifEmpty { listOf(targetId to StepStylePrecedence.LAYER) }
        }
        return listOf(targetId to precedenceForTarget(instance))
    }

    /**
     * The first matching branch wins. For example, MANIFOLD_SURFACE_SHAPE_REPRESENTATION is in
     * SOLID_TYPES and also ends with REPRESENTATION, but gets SHELL_OR_SOLID because that branch
     * is tested earlier.
     */
    private fun precedenceForTarget(instance: Instance): StepStylePrecedence = when {
        instance.type in FACE_TYPES -> StepStylePrecedence.FACE
        instance.type in SURFACE_TYPES || instance.type in EDGE_TYPES -> StepStylePrecedence.SURFACE_OR_EDGE
        instance.type in SHELL_TYPES || instance.type in SOLID_TYPES -> StepStylePrecedence.SHELL_OR_SOLID
        instance.type in OCCURRENCE_TYPES -> StepStylePrecedence.OCCURRENCE
        instance.type.endsWith("REPRESENTATION") || instance.type in PRODUCT_TYPES ->
            StepStylePrecedence.REPRESENTATION_OR_PRODUCT
        else -> StepStylePrecedence.DEFAULT
    }

    private fun buildSolidStyles(): Map<Long, ResolvedStepStyle> {
        val out = LinkedHashMap<Long, ResolvedStepStyle>()
        // Reading stylesByTarget here forces the target map to build first. A solid reached from
        // several targets keeps the last one in that map's order.
        stylesByTarget.values.forEach { style ->
            val instance = file.get(style.targetEntityId) ?: return@forEach
            applyStyleToItem(instance, style, out)
        }
        return out
    }

    private fun applyStyleToItem(
        item: Instance,
        style: ResolvedStepStyle,
        out: MutableMap<Long, ResolvedStepStyle>,
    ) {
        // Solid targets are copied directly. Otherwise the first representation record's item list
        // at index 1 is scanned, and only direct solid children receive the style; other item
        // types receive nothing.
        when {
            item.type in SOLID_TYPES -> {
                out[item.id] = style.copy(
                    targetEntityId = item.id,
                    targetType = item.type,
                    precedence = StepStylePrecedence.SHELL_OR_SOLID,
                )
            }
            item.records.any { it.type.endsWith("REPRESENTATION") } -> {
                val rec = item.records.firstOrNull { it.type.endsWith("REPRESENTATION") } ?: return
                val items = rec.params.getOrNull(1) as? V.Lst ?: return
                items.items.forEach { ref ->
                    val child = file.deref(ref) ?: return@forEach
                    if (child.type in SOLID_TYPES) {
                        out[child.id] = style.copy(
                            targetEntityId = child.id,
                            targetType = child.type,
                            precedence = StepStylePrecedence.REPRESENTATION_OR_PRODUCT,
                        )
                    }
                }
            }
        }
    }

    private fun buildSummary(): StepStyleSummary {
        val resolved = stylesByTarget.values.toList()
        // Categories can overlap. A MANIFOLD_SURFACE_SHAPE_REPRESENTATION target counts in both
        // the shell-or-solid and representation-or-product totals. Layer count goes by precedence,
        // so layer items are also counted under their own type.
        return StepStyleSummary(
            styledItemCount = styledItemRecords().size,
            styledTargetCount = resolved.size,
            resolvedTargetCount = resolved.count { it.color != null },
            styledFaceCount = resolved.count { it.targetType in FACE_TYPES },
            styledSurfaceCount = resolved.count { it.targetType in SURFACE_TYPES || it.targetType in EDGE_TYPES },
            styledShellOrSolidCount = resolved.count { it.targetType in SHELL_TYPES || it.targetType in SOLID_TYPES },
            styledRepresentationOrProductCount = resolved.count { it.targetType.endsWith("REPRESENTATION") || it.targetType in PRODUCT_TYPES },
            styledOccurrenceCount = resolved.count { it.targetType in OCCURRENCE_TYPES },
            styledLayerCount = resolved.count { it.precedence == StepStylePrecedence.LAYER },
        )
    }

    private fun colorFromValue(value: V, guard: HashSet<Long>, depth: Int): StepColor? {
        // The depth cap bounds recursion through nested lists and typed values, which have no ids
        // for the guard set to catch.
        if (depth > 16) return null
        return when (value) {
            is V.Ref -> colorFromInstance(file.get(value.id), guard, depth + 1)
            is V.Lst -> value.items.firstNotNullOfOrNull { colorFromValue(it, guard, depth + 1) }
            is V.Typed -> value.params.firstNotNullOfOrNull { colorFromValue(it, guard, depth + 1) }
            else -> null
        }
    }

    private fun colorFromInstance(instance: Instance?, guard: HashSet<Long>, depth: Int): StepColor? {
        // A failed guard.add means this instance was already visited in the current search, which
        // stops reference cycles.
        if (instance == null || depth > 16 || !guard.add(instance.id)) return null

        // Parameters 1 to 3 are read as red, green and blue; any that is missing or non-numeric
        // becomes 0.0.
        instance.record("COLOUR_RGB")?.let { c ->
            return StepColor.rgb(
                num(c.params.getOrNull(1)).toFloat(),
                num(c.params.getOrNull(2)).toFloat(),
                num(c.params.getOrNull(3)).toFloat(),
            )
        }

        // The name is taken from the instance's first parameter; an unknown name falls through to
        // the generic scan below.
        if (instance.records.any { it.type.endsWith("PRE_DEFINED_COLOUR") }) {
            (instance.params.getOrNull(0) as? V.Str)?.s
                ?.let(::namedColour)
                ?.let { return it }
        }

        // Depth-first over every parameter of every record; the first colour found anywhere ends
        // the search.
        instance.records.forEach { rec ->
            rec.params.forEach { param ->
                colorFromValue(param, guard, depth + 1)?.let { return it }
            }
        }
        return null
    }

    private fun alphaFromValue(value: V, guard: HashSet<Long>, depth: Int): Float? {
        if (depth > 16) return null
        return when (value) {
            is V.Ref -> alphaFromInstance(file.get(value.id), guard, depth + 1)
            is V.Lst -> value.items.firstNotNullOfOrNull { alphaFromValue(it, guard, depth + 1) }
            is V.Typed -> {
                // The first numeric parameter is taken as transparency and turned into alpha as 1
                // minus it, clamped to 0..1. For example, 0.25 gives 0.75 and 1.4 gives 0.0.
                if (value.type.contains("TRANSPAREN", ignoreCase = true)) {
                    value.params.firstNotNullOfOrNull { numeric(it) }
                        ?.let { transparency -> (1.0 - transparency).coerceIn(0.0, 1.0).toFloat() }
                } else {
                    value.params.firstNotNullOfOrNull { alphaFromValue(it, guard, depth + 1) }
                }
            }
            else -> null
        }
    }

    private fun alphaFromInstance(instance: Instance?, guard: HashSet<Long>, depth: Int): Float? {
        if (instance == null || depth > 16 || !guard.add(instance.id)) return null
        // Once any record names transparency, the first numeric parameter across all records, in
        // record order, is used. Otherwise the nested scan below runs.
        if (instance.records.any { it.type.contains("TRANSPAREN", ignoreCase = true) }) {
            instance.records.forEach { rec ->
                rec.params.forEach { param ->
                    numeric(param)?.let { transparency ->
                        return (1.0 - transparency).coerceIn(0.0, 1.0).toFloat()
                    }
                }
            }
        }
        instance.records.forEach { rec ->
            rec.params.forEach { param ->
                alphaFromValue(param, guard, depth + 1)?.let { return it }
            }
        }
        return null
    }

    /**
     * Unwraps typed wrappers recursively, so a number nested inside typed values still counts.
     */
    private fun numeric(value: V?): Double? = when (value) {
        is V.Num -> value.v
        is V.Typed -> value.params.firstNotNullOfOrNull { numeric(it) }
        else -> null
    }

    /**
     * Missing colour components read as 0.0 rather than failing.
     */
    private fun num(value: V?): Double = numeric(value) ?: 0.0

    /**
     * Matching ignores case and surrounding spaces; a null or unknown name gives null.
     */
    private fun namedColour(name: String?): StepColor? = when (name?.lowercase()?.trim()) {
        "red" -> StepColor.rgb(1.0f, 0.0f, 0.0f)
        "green" -> StepColor.rgb(0.0f, 1.0f, 0.0f)
        "blue" -> StepColor.rgb(0.0f, 0.0f, 1.0f)
        "yellow" -> StepColor.rgb(1.0f, 1.0f, 0.0f)
        "cyan" -> StepColor.rgb(0.0f, 1.0f, 1.0f)
        "magenta" -> StepColor.rgb(1.0f, 0.0f, 1.0f)
        "white" -> StepColor.rgb(1.0f, 1.0f, 1.0f)
        "black" -> StepColor.rgb(0.0f, 0.0f, 0.0f)
        else -> null
    }

    companion object {
        /**
         * Type names here are matched exactly by precedenceForTarget, applyStyleToItem and the
         * summary.
         */
        private val FACE_TYPES = setOf("ADVANCED_FACE", "FACE_SURFACE", "FACE", "TRIANGULATED_FACE")
        private val SURFACE_TYPES = setOf(
            "PLANE", "CYLINDRICAL_SURFACE", "CONICAL_SURFACE", "SPHERICAL_SURFACE",
            "TOROIDAL_SURFACE", "DEGENERATE_TOROIDAL_SURFACE", "SURFACE_OF_REVOLUTION",
            "SURFACE_OF_LINEAR_EXTRUSION", "B_SPLINE_SURFACE", "B_SPLINE_SURFACE_WITH_KNOTS",
            "RATIONAL_B_SPLINE_SURFACE", "RATIONAL_B_SPLINE_SURFACE_WITH_KNOTS",
        )
        private val EDGE_TYPES = setOf("ORIENTED_EDGE", "EDGE_CURVE", "LINE", "CIRCLE", "ELLIPSE")
        private val SHELL_TYPES = setOf("OPEN_SHELL", "CLOSED_SHELL", "CONNECTED_FACE_SET", "ORIENTED_CLOSED_SHELL")
        private val SOLID_TYPES = setOf(
            "MANIFOLD_SOLID_BREP", "BREP_WITH_VOIDS", "SHELL_BASED_SURFACE_MODEL",
            "FACETED_BREP", "MANIFOLD_SURFACE_SHAPE_REPRESENTATION",
        )
        private val PRODUCT_TYPES = setOf("PRODUCT", "PRODUCT_DEFINITION", "PRODUCT_DEFINITION_FORMATION")
        private val OCCURRENCE_TYPES = setOf("MAPPED_ITEM", "NEXT_ASSEMBLY_USAGE_OCCURRENCE")
    }
}
