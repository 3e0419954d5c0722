/*
 * Turns a parsed STEP file into a StepModel in millimetres. It reads the length and angle units
 * first, then walks representation relationships and mapped items into placements, and tessellates
 * each distinct list of shape items once. Each face goes through the same path: its loops become
 * 3D points through edgeGeom, are mapped into UV by a Surf built from the face's surface, are
 * closed where they wind round a periodic direction, and are triangulated, refined and emitted
 * into the shape's ShapeAcc. The unsupported counts, faceResults and faceCounter build up over the
 * whole run and are rolled back when a shape is retried at a coarser tolerance. resolveUnits has
 * to run before anything else, because unitScale and angleScale feed every tolerance and
 * conversion.
 */
package com.bralevio.step

import kotlin.jvm.internal.Ref
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * STEP B-rep to mesh builder. Walks products and representations into placed leaf shapes, tessellates
 * each unique shape once (faces trimmed by their loops in the surface's parameter space), and gathers
 * the snap, section, owned-topology and fidelity data that the viewer and measuring code read.
 * Geometry is built in file units and handed out in millimetres.
 */
class Tessellator(
    private val file: StepFile,
    private val quality: TessQuality,
    private val diag: StepDiagnosticsBuilder,
) {
    /**
     * Built once per file. Its summary is copied, with face counts added, into the fidelity data
     * of every assembled model.
     */
    private val styles = StepStyleResolver(file)
    /**
     * Per-type count of unsupported entities, filled by recordUnsupported. Each StepModel gets its
     * own copy, so partial snapshots show the counts reached so far.
     */
    private val unsupported = HashMap<String, Int>()
    private val faceResults = ArrayList<StepFaceResult>()
    /**
     * Stays "mm" unless resolveUnits finds a length unit. The name is passed to the exact graph
     * builder.
     */
    private var unitName = "mm"
    /**
     * Millimetres per file length unit. A conversion-based inch whose measure is 25.4 with a MILLI
     * SI base gives 25.4 × 1.0 = 25.4. Every stored length in file units is multiplied by this
     * when it is handed out.
     */
    private var unitScale = 1.0
    /**
     * Radians per file angle unit. It is 1.0 for an SI unit; a conversion-based unit gets its
     * measure value times its base unit's scale. It multiplies cone semi-angles and circle trim
     * angles.
     */
    private var angleScale = 1.0
    /**
     * Counts every face that enters tessellateFace, dropped faces included. It is reset to a mark
     * when a shape is retried, so each face is counted once in faceCount.
     */
    private var faceCounter = 0

    /**
     * Runs the streaming build with no progress callback and a snapshot callback that ignores what
     * it gets, then returns the final model.
     */
    fun build(): StepModel = buildStreaming(null) { }

    /**
     * onProductDone receives (shapes done, total shapes) after each distinct shape. onSnapshot
     * receives partial models while shapes remain, at most one per SNAPSHOT_INTERVAL_NS, and then
     * the final model, which is also returned.
     */
    fun buildStreaming(onProductDone: ((Int, Int) -> Unit)?, onSnapshot: (StepModel) -> Unit): StepModel {
        // Must come first: chordTol, angle conversion and every mm conversion below read the
        // scales it sets.
        resolveUnits()
        val placements = collectPlacements()
        // One mesh per distinct set of solids: a part placed twice shares its mesh.
        val shapeKeys = LinkedHashMap<List<Long>, Int>()
        // The key is the ordered list of item ids, and getOrPut gives a new key the next index.
        // Two placements with items [10, 20] therefore share mesh 0, while [20, 10] would get a
        // mesh of its own.
        for (p in placements) shapeKeys.getOrPut(p.items.map { it.id }) { shapeKeys.size }
        val shapes = shapeKeys.keys.toList()
        val meshes = ArrayList<BaseMesh>()
        val meshColors = LinkedHashMap<Int, FloatArray>()
        var lastSnapshot = System.nanoTime()
        // Shapes follow the insertion order of shapeKeys, so index is also the shape's position in
        // meshes. assemble depends on that when it looks meshes up by index.
        for ((index, key) in shapes.withIndex()) {
            val items = key.mapNotNull { file[it] }
            // A throw while tessellating turns into a diagnostic and an empty mesh, so meshes
            // stays aligned with the shape indices. assemble then skips any node whose mesh has no
            // triangles, edges or snap edges.
            val mesh = runCatching { tessellateShape(items) }.getOrElse { e ->
                diag.add(StepIssueKind.DROPPED_FACE, "SHAPE", items.firstOrNull()?.id, "shape failed: ${e.message}")
                emptyMesh()
            }
            meshes.add(mesh)
            // Colour of the first item that has a solid or target style, stored as RGBA under the
            // mesh index.
            solidStyle(items)?.color?.let { meshColors[index] = floatArrayOf(it.r, it.g, it.b, it.a) }
            onProductDone?.invoke(index + 1, shapes.size)
            val now = System.nanoTime()
            // No snapshot is taken after the last shape, because the final assemble below always
            // sends one.
            if (index + 1 < shapes.size && now - lastSnapshot > SNAPSHOT_INTERVAL_NS) {
                lastSnapshot = now
                onSnapshot(assemble(meshes, meshColors, placements, shapeKeys, partial = true))
            }
        }
        // The only call with partial = false, so the missing-model diagnostic and the exact graph
        // are produced just here.
        val model = assemble(meshes, meshColors, placements, shapeKeys, partial = false)
        onSnapshot(model)
        return model
    }

    /**
     * Placeholder for a shape that failed. It has no triangles, edges or snap edges, so assemble
     * places no node for it.
     */
    private fun emptyMesh() = BaseMesh(FloatArray(0), FloatArray(0), IntArray(0), FloatArray(0), DoubleArray(0),
        emptyList(), Vec3(0.0, 0.0, 0.0), Vec3(0.0, 0.0, 0.0))

    /**
     * Builds one node per placement whose mesh exists and is not empty, then sets the model bounds
     * from the nodes' world bounds and collects diagnostics, the exact graph and fidelity data. It
     * is also called for partial snapshots while meshes is still growing.
     */
    private fun assemble(
        meshes: List<BaseMesh>,
        meshColors: Map<Int, FloatArray>,
        placements: List<Placement>,
        shapeKeys: Map<List<Long>, Int>,
        partial: Boolean,
    ): StepModel {
        val nodes = ArrayList<Node>()
        for (p in placements) {
            // During a partial snapshot some placements point at shapes not yet tessellated; their
            // index is past the end of meshes and they are left out.
            val meshIndex = shapeKeys[p.items.map { it.id }] ?: continue
            if (meshIndex >= meshes.size) continue
            val mesh = meshes[meshIndex]
            if (mesh.triangleCount == 0 && mesh.edges.isEmpty() && mesh.snapEdges.isEmpty()) continue
            // Meshes are already in millimetres (toMesh scales them), but placement translations
            // are still in file units. Only the translation is scaled here; the rotation has no
            // unit.
            val t = Transform(p.transform.r, p.transform.t * unitScale)
            val (lo, hi) = StepModel.worldBounds(mesh, t)
            val style = solidStyle(p.items)
            nodes.add(Node(p.name, meshIndex, t, true, lo, hi, style?.color?.rgbArray(), style?.color?.a ?: 1f,
                style?.provenanceEntityId))
        }
        // With no nodes the model bounds stay at the origin.
        var lo = Vec3(0.0, 0.0, 0.0); var hi = Vec3(0.0, 0.0, 0.0)
        if (nodes.isNotEmpty()) {
            lo = Vec3(nodes.minOf { it.worldMin.x }, nodes.minOf { it.worldMin.y }, nodes.minOf { it.worldMin.z })
            hi = Vec3(nodes.maxOf { it.worldMax.x }, nodes.maxOf { it.worldMax.y }, nodes.maxOf { it.worldMax.z })
        }
        // Counted per node, so a mesh placed three times adds its triangles three times.
        val triangles = nodes.sumOf { meshes[it.meshIndex].triangleCount }
        // Raised only on the final pass, and only when no placement was found at all. Placements
        // whose meshes all came out empty do not raise it.
        if (!partial && nodes.isEmpty() && placements.isEmpty()) {
            diag.add(StepIssueKind.UNKNOWN_REPRESENTATION_ITEM, "MODEL", null, "no solid, shell or surface model found")
        }
        // Splits the recorded faces by whether they carry an authored style. Faces removed by a
        // retry are no longer in faceResults.
        val summary = styles.summary.copy(
            resolvedFaceCount = faceResults.count { it.hasAuthoredStyle },
            defaultedFaceCount = faceResults.count { !it.hasAuthoredStyle },
        )
        // Partial snapshots carry ExactModelGraph.EMPTY; only the final model builds the exact
        // graph from the file, with the resolved unit name and scale.
        return StepModel(
            meshes = meshes.toList(),
            nodes = nodes,
            unit = "mm",
            min = lo,
            max = hi,
            instanceCount = nodes.size,
            triangleCount = triangles,
            faceCount = faceCounter,
            unsupported = HashMap(unsupported),
            meshColors = HashMap(meshColors),
            diagnostics = diag.build(),
            exactGraph = if (partial) ExactModelGraph.EMPTY else ExactModelGraphBuilder.fromStep(file, unitName, unitScale),
            fidelity = StepFidelity(StepTopologySummary.fromStep(file, nodes.size), summary, faceResults.toList()),
        )
    }

    private fun recordUnsupported(type: String, id: Long?) {
        // Each occurrence is merged into the per-type count and adds its own diagnostic, so a type
        // met twice gives two diagnostics.
        unsupported.merge(type, 1, RecordUnsupportedSum)
        diag.add(StepIssueKind.UNSUPPORTED_ENTITY, type, id, "unsupported $type")
    }

    // ---------------------------------------------------------------- units

    private fun resolveUnits() {
        // The units the geometric context assigns come first; a conversion-based unit's own base unit
        // (inch -> millimetre) is also a LENGTH_UNIT and must not win.
        val assigned = file.ofType("GLOBAL_UNIT_ASSIGNED_CONTEXT").flatMap { ctx ->
            (ctx.record("GLOBAL_UNIT_ASSIGNED_CONTEXT")?.params?.getOrNull(0) as? V.Lst)?.items.orEmpty().mapNotNull { file.deref(it) }
        }
        // A length unit assigned by a geometric context wins. Only when no context assigns one is
        // the first LENGTH_UNIT in the file taken, which may be the base unit of a conversion.
        val length = assigned.firstOrNull { it.record("LENGTH_UNIT") != null } ?: file.ofType("LENGTH_UNIT").firstOrNull()
        if (length != null) {
            // Depth starts at 0; lengthUnit recurses into the base unit of a conversion-based
            // unit.
            val (name, scale) = lengthUnit(length, 0)
            unitName = name; unitScale = scale
        }
        val angle = assigned.firstOrNull { it.record("PLANE_ANGLE_UNIT") != null } ?: file.ofType("PLANE_ANGLE_UNIT").firstOrNull()
        // The angle unit is chosen the same way; without one, angleScale stays 1.0 (radians).
        if (angle != null) angleScale = angleUnitScale(angle, 0)
    }

    /**
     * Returns the unit's short name and its size in millimetres. SI units map by prefix,
     * conversion-based units multiply their measure by their base unit, and anything else reads as
     * millimetres.
     */
    private fun lengthUnit(u: Instance, depth: Int): Pair<String, Double> {
        u.record("SI_UNIT")?.let { si ->
            val prefix = (si.params.getOrNull(0) as? V.Enum)?.name
            // No prefix means metres, so 1000 mm. A prefix not listed gets scale 1.0.
            val scale = when (prefix) {
                null -> 1000.0
                "MILLI" -> 1.0
                "CENTI" -> 10.0
                "DECI" -> 100.0
                "KILO" -> 1_000_000.0
                "MICRO" -> 0.001
                "NANO" -> 1e-6
                else -> 1.0
            }
            val name = when (prefix) { null -> "m"; "MILLI" -> "mm"; "CENTI" -> "cm"; "DECI" -> "dm"; "KILO" -> "km"; "MICRO" -> "um"; else -> "mm" }
            return name to scale
        }
        u.record("CONVERSION_BASED_UNIT")?.let { cb ->
            val name = ((cb.params.getOrNull(0) as? V.Str)?.s ?: "unit").lowercase()
            // The conversion factor is the unit's second parameter, a measure-with-unit instance.
            val measure = file.deref(cb.params.getOrNull(1))
            val factor = measure?.let { measureValue(it) } ?: 1.0
            // The base unit is the first parameter of the measure that dereferences to an
            // instance. Its scale multiplies the factor, e.g. 0.0254 × an SI metre (1000) = 25.4.
            val base = measure?.let { m -> m.params.firstNotNullOfOrNull { file.deref(it) } }
            // The depth limit of 4 stops a chain of conversion units that refers back to itself.
            val baseScale = if (base != null && depth < 4) lengthUnit(base, depth + 1).second else 1.0
            val shortName = when (name) { "inch" -> "in"; "foot" -> "ft"; else -> name }
            return shortName to factor * baseScale
        }
        // Neither SI nor conversion-based: read as millimetres.
        return "mm" to 1.0
    }

    /**
     * Returns radians per unit. An SI unit returns 1.0 whatever its prefix.
     */
    private fun angleUnitScale(u: Instance, depth: Int): Double {
        if (u.record("SI_UNIT") != null) return 1.0
        u.record("CONVERSION_BASED_UNIT")?.let { cb ->
            val measure = file.deref(cb.params.getOrNull(1)) ?: return 1.0
            // A measure without a number leaves the unit at 1.0 rather than 0.
            val factor = measureValue(measure) ?: return 1.0
            val base = measure.params.firstNotNullOfOrNull { file.deref(it) }
            // For example, a degree defined as 0.0174533 of an SI radian gives 0.0174533 × 1.0.
            return factor * if (base != null && depth < 4) angleUnitScale(base, depth + 1) else 1.0
        }
        return 1.0
    }

    private fun measureValue(m: Instance): Double? {
        // Returns the first number found across all records and parameters. A typed wrapper such
        // as LENGTH_MEASURE(25.4) yields its first numeric parameter, 25.4.
        for (r in m.records) for (p in r.params) {
            when (p) {
                is V.Typed -> (p.params.firstOrNull() as? V.Num)?.let { return it.v }
                is V.Num -> return p.v
                else -> {}
            }
        }
        return null
    }

    // ---------------------------------------------------------------- assembly

    private class Placement(val name: String, val items: List<Instance>, val transform: Transform)

    /**
     * Any record whose type ends in REPRESENTATION and whose second parameter is a list, which is
     * read as the item list. Sub-types such as SHAPE_REPRESENTATION are covered by the suffix
     * test.
     */
    private fun isRepresentation(i: Instance) = i.records.any { it.type.endsWith("REPRESENTATION") && it.params.getOrNull(1) is V.Lst }

    /**
     * Same test as isRepresentation, returning the matching record so its item list can be read.
     */
    private fun repRecord(i: Instance) = i.records.firstOrNull { it.type.endsWith("REPRESENTATION") && it.params.getOrNull(1) is V.Lst }

    private fun isShapeItem(i: Instance) = i.records.any { it.type in SHAPE_ITEM_TYPES }

    /**
     * Produces one Placement per representation group that holds shape items, with its world
     * transform. Roots are groups that never appear as a child, and the walk from each root
     * follows transformed relationships and mapped items downward.
     */
    private fun collectPlacements(): List<Placement> {
        val reps = file.entities.values.filter { isRepresentation(it) }.sortedBy { it.id }
        // Child rep -> (parent rep, transform child->parent, relationship id).
        val children = HashMap<Long, MutableList<Pair<Long, Transform>>>()
        // Representations that appear as a child anywhere. Groups containing one are not used as
        // roots.
        val childIds = HashSet<Long>()
        // Undirected adjacency of representations related without a transformation. group()
        // follows it to find all representations that share one placement.
        val same = HashMap<Long, MutableSet<Long>>()
        // In a relationship, parameter 2 is the child side and parameter 3 the parent side when a
        // transformation is attached; both sides must be references or the relationship is
        // skipped.
        for (inst in file.ofType("REPRESENTATION_RELATIONSHIP")) {
            val rr = inst.record("REPRESENTATION_RELATIONSHIP") ?: continue
            val r1 = (rr.params.getOrNull(2) as? V.Ref)?.id ?: continue
            val r2 = (rr.params.getOrNull(3) as? V.Ref)?.id ?: continue
            val withT = inst.record("REPRESENTATION_RELATIONSHIP_WITH_TRANSFORMATION")
            if (withT != null) {
                val tr = file.deref(withT.params.getOrNull(0))
                // A missing or unreadable transformation falls back to identity, so the child is
                // still placed, at its parent's origin.
                val t = tr?.let { transformationOf(it) } ?: Transform.IDENTITY
                children.getOrPut(r2) { ArrayList() }.add(r1 to t)
                childIds.add(r1)
            } else {
                // Stored in both directions so group() reaches the whole connected set from any
                // member.
                same.getOrPut(r1) { HashSet() }.add(r2)
                same.getOrPut(r2) { HashSet() }.add(r1)
            }
        }
        // MAPPED_ITEM: the mapped representation placed at the target.
        val mappedChildren = HashMap<Long, MutableList<Pair<Long, Transform>>>()
        // Mapped items are found only inside representations already collected as reps.
        for (rep in reps) {
            val items = repRecord(rep)?.params?.getOrNull(1) as? V.Lst ?: continue
            for (it in items.items) {
                val mi = file.deref(it) ?: continue
                val m = mi.record("MAPPED_ITEM") ?: continue
                val map = file.deref(m.params.getOrNull(1))?.record("REPRESENTATION_MAP") ?: continue
                val origin = file.deref(map.params.getOrNull(0))
                val childRep = (map.params.getOrNull(1) as? V.Ref)?.id ?: continue
                val target = file.deref(m.params.getOrNull(2))
                // Target placement after the inverse of the map's origin, so geometry at the map
                // origin lands on the target. With an identity origin this is just the target
                // placement.
                val t = placementTransform(target).mul(placementTransform(origin).inverse())
                mappedChildren.getOrPut(rep.id) { ArrayList() }.add(childRep to t)
                childIds.add(childRep)
            }
        }
        // Representations joined without a transformation share one placement (a product's shape
        // representation and its B-rep representation).
        fun group(id: Long): Set<Long> {
            // Stack-based search over `same`. out.add returns false on a revisit, so cycles end.
            val out = LinkedHashSet<Long>(); val stack = ArrayDeque<Long>(); stack.add(id)
            while (stack.isNotEmpty()) {
                val c = stack.removeLast()
                if (out.add(c)) same[c]?.forEach { stack.add(it) }
            }
            return out
        }
        val out = ArrayList<Placement>()
        val visitedRoots = HashSet<Long>()
        // depth and path guard against relationship cycles. A group already on the path returns at
        // once, and nesting stops past 32 levels.
        fun walk(repId: Long, t: Transform, depth: Int, path: Set<Long>) {
            if (depth > 32) return
            val g = group(repId)
            if (g.any { it in path }) return
            val p2 = path + g
            val solids = ArrayList<Instance>()
            // Sorted ids keep the item order fixed, so the same group always yields the same shape
            // key and shares one mesh.
            for (id in g.sorted()) {
                val rep = file[id] ?: continue
                val items = repRecord(rep)?.params?.getOrNull(1) as? V.Lst ?: continue
                for (it in items.items) {
                    val item = file.deref(it) ?: continue
                    // An item listed by two representations of the group is kept once.
                    if (isShapeItem(item) && solids.none { s -> s.id == item.id }) solids.add(item)
                }
            }
            // Falls back to "Part N", where N is one more than the number of placements already
            // made.
            if (solids.isNotEmpty()) out.add(Placement(productName(g) ?: "Part ${out.size + 1}", solids, t))
            for (id in g) {
                // The child's transform composed under the parent's, t.mul(ct): child geometry
                // goes first into parent space, then to world.
                children[id]?.forEach { (child, ct) -> walk(child, t.mul(ct), depth + 1, p2) }
                mappedChildren[id]?.forEach { (child, ct) -> walk(child, t.mul(ct), depth + 1, p2) }
            }
        }
        for (rep in reps) {
            val g = group(rep.id)
            // A group with any member used as a child is reached through its parent instead.
            if (g.any { it in childIds }) continue
            // Every representation of a group triggers this loop, so visitedRoots makes each group
            // a root once.
            if (g.any { it in visitedRoots }) continue
            visitedRoots.addAll(g)
            walk(rep.id, Transform.IDENTITY, 0, emptySet())
        }
        return out
    }

    /**
     * Returns the name of the first product, in file order, whose shape definition representation
     * points into the group. It follows parameter 2 at each step from the definition shape to the
     * product, and reads the product's parameter 1, else parameter 0 when 1 is blank.
     */
    private fun productName(group: Set<Long>): String? {
        for (sdr in file.ofType("SHAPE_DEFINITION_REPRESENTATION")) {
            val rec = sdr.record("SHAPE_DEFINITION_REPRESENTATION") ?: continue
            val rep = (rec.params.getOrNull(1) as? V.Ref)?.id ?: continue
            if (rep !in group) continue
            val pds = file.deref(rec.params.getOrNull(0)) ?: continue
            val pd = file.deref(pds.params.getOrNull(2)) ?: continue
            val pdf = file.deref(pd.params.getOrNull(2)) ?: continue
            val product = file.deref(pdf.params.getOrNull(2)) ?: continue
            val name = (product.params.getOrNull(1) as? V.Str)?.s?.takeIf { it.isNotBlank() }
                ?: (product.params.getOrNull(0) as? V.Str)?.s
            if (!name.isNullOrBlank()) return name
        }
        return null
    }

    private fun transformationOf(tr: Instance): Transform? {
        // ITEM_DEFINED_TRANSFORMATION: parameter 2 is the source placement and parameter 3 the
        // target.
        tr.record("ITEM_DEFINED_TRANSFORMATION")?.let { idt ->
            val from = file.deref(idt.params.getOrNull(2))
            val to = file.deref(idt.params.getOrNull(3))
            // Maps the source placement onto the target placement, the same composition used for
            // mapped items.
            return placementTransform(to).mul(placementTransform(from).inverse())
        }
        // Operator parameters used: 2 and 3 are axis directions, 4 the local origin, 5 the scale
        // and 6 the third axis.
        tr.record("CARTESIAN_TRANSFORMATION_OPERATOR_3D")?.let { op ->
            val x = file.deref(op.params.getOrNull(2))?.let { dirOf(it) }
            val y = file.deref(op.params.getOrNull(3))?.let { dirOf(it) }
            val o = file.deref(op.params.getOrNull(4))?.let { pointOf(it) } ?: Vec3(0.0, 0.0, 0.0)
            val s = (op.params.getOrNull(5) as? V.Num)?.v ?: 1.0
            val z = file.deref(op.params.getOrNull(6))?.let { dirOf(it) }
            // Without a third axis, z is x × y, where a missing x or y defaults to the world axis.
            // Frame.from then makes x perpendicular to z.
            val f = Frame.from(o, z ?: (x ?: Vec3(1.0, 0.0, 0.0)).cross(y ?: Vec3(0.0, 1.0, 0.0)), x)
            val t = Transform.fromFrame(f)
            // The scale multiplies each entry of the rotation part; the translation is left as is.
            return Transform(t.r.map { it * s }.toDoubleArray(), t.t)
        }
        return null
    }

    /**
     * A missing placement is identity; otherwise the transform comes from the frame of the axis
     * placement.
     */
    private fun placementTransform(a: Instance?): Transform = if (a == null) Transform.IDENTITY else Transform.fromFrame(frameOf(a))

    /**
     * The first item with a style decides, a solid style taking precedence over a target style for
     * the same item.
     */
    private fun solidStyle(items: List<Instance>): ResolvedStepStyle? =
        items.firstNotNullOfOrNull { styles.solidStyles[it.id] ?: styles.styleForTarget(it.id) }

    // ---------------------------------------------------------------- entity helpers

    private fun num(v: V?): Double = when (v) { is V.Num -> v.v; is V.Typed -> num(v.params.firstOrNull()); else -> 0.0 }

    /**
     * Only an enum named F reads false, so a missing or non-enum value reads as true.
     */
    private fun bool(v: V?): Boolean = (v as? V.Enum)?.name != "F"

    /**
     * Reads the record's first list parameter as numbers. Entries that are not numbers become 0.0
     * through num.
     */
    private fun coords(i: Instance, type: String): List<Double>? {
        val rec = i.record(type) ?: return null
        val lst = rec.params.firstOrNull { it is V.Lst } as? V.Lst ?: return null
        return lst.items.map { num(it) }
    }

    /**
     * Uses the instance's cartesianPoint when present, else parses the record. Missing coordinates
     * are 0, so a 2D point gets z = 0.
     */
    private fun pointOf(i: Instance): Vec3? {
        i.cartesianPoint?.let { return it }
        val c = coords(i, "CARTESIAN_POINT") ?: return null
        return Vec3(c.getOrElse(0) { 0.0 }, c.getOrElse(1) { 0.0 }, c.getOrElse(2) { 0.0 })
    }

    /**
     * Same scheme as pointOf for directions. The result is not normalised here.
     */
    private fun dirOf(i: Instance): Vec3? {
        i.direction?.let { return it }
        val c = coords(i, "DIRECTION") ?: return null
        return Vec3(c.getOrElse(0) { 0.0 }, c.getOrElse(1) { 0.0 }, c.getOrElse(2) { 0.0 })
    }

    /**
     * Takes only x and y, since pcurve geometry lives in the surface's 2D parameter plane.
     */
    private fun uvPointOf(i: Instance?): OwnedUv? {
        if (i == null) return null
        i.cartesianPoint?.let { return OwnedUv(it.x, it.y) }
        val c = coords(i, "CARTESIAN_POINT") ?: return null
        return OwnedUv(c.getOrElse(0) { 0.0 }, c.getOrElse(1) { 0.0 })
    }

    /**
     * For an axis placement, parameter 1 is the location, 2 the axis and 3 the reference
     * direction. Missing parts default to the origin, +Z and whatever x-axis Frame.from picks.
     */
    private fun frameOf(a: Instance?): Frame {
        if (a == null) return Frame.from(Vec3(0.0, 0.0, 0.0), Vec3(0.0, 0.0, 1.0), Vec3(1.0, 0.0, 0.0))
        val p = a.params
        val o = file.deref(p.getOrNull(1))?.let { pointOf(it) } ?: Vec3(0.0, 0.0, 0.0)
        val z = file.deref(p.getOrNull(2))?.let { dirOf(it) } ?: Vec3(0.0, 0.0, 1.0)
        val x = file.deref(p.getOrNull(3))?.let { dirOf(it) }
        return Frame.from(o, z, x)
    }

    /**
     * Matches either a record of a complex instance or the instance's own type.
     */
    private fun has(i: Instance, type: String) = i.records.any { it.type == type } || i.type == type

    // ---------------------------------------------------------------- angles and rotations (used by the UV maps and evaluators)

    /** Maps [angle] into [range] (periodic unwrap by 2π) and returns its position there as 0..1. */
    fun angleUnit(angle: Double, range: Pair<Double, Double>): Double {
        // Example: range (0, 2π) and angle −π/2. Kotlin's % keeps the dividend's sign, so −π/2 %
        // 2π = −π/2, +2π gives 3π/2, and the result is 3π/2 / 2π = 0.75.
        val span = range.second - range.first
        // An empty range would divide by zero, so it returns 0.
        if (abs(span) < 1e-15) return 0.0
        var a = angle
        val twoPi = 2 * PI
        a = range.first + ((a - range.first) % twoPi + twoPi) % twoPi
        return (a - range.first) / span
    }

    /**
     * Example: x = 3 with a = 2, b = 6 gives 0.25. A degenerate span gives 0 rather than dividing
     * by zero.
     */
    fun unitBetween(x: Double, a: Double, b: Double): Double = if (abs(b - a) < 1e-15) 0.0 else (x - a) / (b - a)

    /**
     * Moves p to the axis origin, rotates there and moves back. axis must be a unit vector.
     */
    fun rotateAboutAxis(p: Vec3, axisLoc: Vec3, axis: Vec3, angle: Double): Vec3 = axisLoc + rotateDir(p - axisLoc, axis, angle)

    /** Rodrigues rotation of [v] about the unit [axis]. */
    fun rotateDir(v: Vec3, axis: Vec3, angle: Double): Vec3 {
        // The three terms are the cosine part, the perpendicular sine part and the part along the
        // axis. This is correct only for a unit axis.
        val c = cos(angle); val s = sin(angle)
        return v * c + axis.cross(v) * s + axis * (axis.dot(v) * (1 - c))
    }

    // ---------------------------------------------------------------- shape

    private class ShapeAcc {
        /**
         * Receives triangles already scaled to millimetres by emitRefined and planarFallback.
         */
        val mb = MeshBuilder()
        /**
         * Flat x,y,z floats in millimetres, two points per segment, filled by addWire.
         */
        val edges = ArrayList<Float>()
        /**
         * Keyed by vertex or point entity id, so a vertex shared by several edges is stored once.
         * Insertion order fixes the snap order, and points stay in file units until toMesh.
         */
        val snapPts = LinkedHashMap<Long, Pair<Vec3, SnapProvenance>>()
        /**
         * Hole and round centres, in file units until toMesh.
         */
        val centers = ArrayList<Center>()
        /**
         * Snap edges in file units, scaled in toMesh.
         */
        val snapEdges = ArrayList<SnapEdge>()
        /**
         * One entry per planar face, with its outer and hole loops, in file units until toMesh.
         */
        val sections = ArrayList<SectionPlaneFace>()
        /**
         * Faces with exact owned surface and loop data, scaled in toMesh.
         */
        val owned = ArrayList<OwnedFace>()
        /**
         * Edges whose wires, snaps and centres are already added to this accumulator, so an edge
         * shared by two faces adds them once.
         */
        val doneEdges = HashSet<Long>()
        /**
         * Bounds of all emitted geometry in file units.
         */
        val bounds = PointBounds()
    }

    private class EdgeGeom(
        val points: List<Vec3>,          // from the edge's start vertex to its end vertex
        val curve: OwnedCurve,
        val snap: SnapEdge,
        val center: Center?,
        val seam: Boolean,
        val curveInst: Instance?,
        val trim: OwnedCurveTrim?,
    )

    /**
     * Edge geometry by edge id. A hit returns before anything is added to the accumulator, so
     * tessellateShape clears it for every new accumulator. Edges are sampled at chordTol, not at a
     * retry's coarser tol.
     */
    private val edgeCache = HashMap<Long, EdgeGeom>()

    /**
     * Tessellates all items; if the result is over quality.maxPartTris, it starts again with tol
     * four times larger, at most three more times. Example: 0.1 → 0.4 → 1.6 → 6.4. The last
     * attempt is kept even when still over budget.
     */
    private fun tessellateShape(items: List<Instance>): BaseMesh {
        var tol = chordTol()
        var acc: ShapeAcc
        var attempt = 0
        while (true) {
            acc = ShapeAcc()
            // Marks taken so the failed attempt's face results and face count can be rolled back.
            val resultsMark = faceResults.size
            val facesMark = faceCounter
            // Without this, cached edges would return early and never add their wires and snaps to
            // the fresh accumulator.
            edgeCache.clear()
            for (item in items) tessellateItem(item, acc, tol)
            // Stops on a result within budget or after the fourth attempt, attempt 3.
            if (acc.mb.triCount <= quality.maxPartTris || attempt >= 3) break
            // Over the part's triangle budget: coarsen and retry.
            while (faceResults.size > resultsMark) faceResults.removeAt(faceResults.size - 1)
            // Restores the face count so retried faces are not counted twice.
            faceCounter = facesMark
            tol *= 4.0
            attempt++
        }
        return toMesh(acc)
    }

    /**
     * The millimetre tolerance expressed in file units. Example: 0.05 mm in an inch file (scale
     * 25.4) gives about 0.00197. The floor of 1e-9 keeps it positive.
     */
    private fun chordTol(): Double = max(quality.chordToleranceMm / unitScale, 1e-9)

    /**
     * Copies the builder into arrays, converts snap data, centres and bounds from file units to
     * millimetres, drops snap data inside construction markers and blind-hole depths closed by a
     * floor, and keeps only the visible render edges.
     */
    private fun toMesh(acc: ShapeAcc): BaseMesh {
        val s = unitScale
        val mb = acc.mb
        val n = mb.pos.size
        val positions = FloatArray(n) { mb.pos[it] }
        val normals = FloatArray(n) { mb.nrm[it] }
        // Each triangle has its own three vertices, so the index buffer is just 0..vertexCount−1.
        // n counts floats, three per vertex.
        val indices = IntArray(n / 3) { it }
        // Vertex colours are kept only when some entry is not NaN; otherwise the mesh carries
        // null.
        val colors = if (mb.col.any { !it.isNaN() }) FloatArray(n) { mb.col[it] } else null
        val snap = DoubleArray(acc.snapPts.size * 3)
        var k = 0
        // Positions in snapPts are in file units; they are scaled here while provenance stays in
        // the same order.
        for ((p, _) in acc.snapPts.values) { snap[k++] = p.x * s; snap[k++] = p.y * s; snap[k++] = p.z * s }
        val lo = acc.bounds.min() * s
        val hi = acc.bounds.max() * s
        val rawEdges = FloatArray(acc.edges.size) { acc.edges[it] }
        // Marker boxes are already in millimetres, so they are tested against the scaled centres
        // and points below.
        val markerVolumes = markerVolumes(acc, s)
        // With no markers every centre is kept. Otherwise a centre is dropped when the marker
        // filter matches it.
        val keepCenter: (Center) -> Boolean = if (markerVolumes.isEmpty()) { _ -> true } else { c -> !PruneMarkerFilter(markerVolumes)(c) }
        val keepPoint: (Vec3) -> Boolean = if (markerVolumes.isEmpty()) { _ -> true } else { p -> !PruneMarkerInside(markerVolumes)(p) }
        // A planar disc on a hole's rim (a blind hole's floor) closes that end: only open ends keep a depth centre.
        val floors = acc.sections.filter { it.holes.isEmpty() && it.outer.size >= 3 }.map { d ->
            val c = d.outer.fold(Vec3(0.0, 0.0, 0.0)) { a, p -> a + p } * (1.0 / d.outer.size)
            // The disc's centre is the mean of its outer points, paired with each point's distance
            // from it. Only discs whose distances differ by at most 1e-6 × max(1, largest) are
            // kept, i.e. round ones.
            c to d.outer.map { it.distanceTo(c) }
        }.filter { (_, r) -> r.max() - r.min() <= 1e-6 * max(1.0, r.max()) }
        // This runs in file units before scaling. A centre with a depth is dropped when a round
        // floor sits at its position with the same radius, both within 1e-6 × max(1, radius).
        // Centres without a depth always pass.
        val centers = acc.centers.filter { c ->
            c.depth == null || floors.none { (o, r) -> o.distanceTo(c.pos) <= 1e-6 * max(1.0, c.radius) && abs(r.max() - c.radius) <= 1e-6 * max(1.0, c.radius) }
        }.map { it.copy(pos = it.pos * s, radius = it.radius * s, depth = it.depth?.times(s)) }
            .filter(keepCenter)
            // A hole's rim centre stands on its bore's end centre and SnapIndex keeps the first of a tie:
            // centres with a depth come first, so the depth reaches the snap.
            .sortedBy { it.depth == null }
        // Provenance in the same order as snap, so index i of both refers to one point.
        val snapProv = acc.snapPts.values.map { it.second }
        val keptSnap = ArrayList<Double>(); val keptProv = ArrayList<SnapProvenance>()
        // Each snap point is kept or dropped with its provenance, keeping the two lists aligned.
        for (i in 0 until snap.size / 3) {
            val p = Vec3(snap[i * 3], snap[i * 3 + 1], snap[i * 3 + 2])
            if (keepPoint(p)) { keptSnap.add(p.x); keptSnap.add(p.y); keptSnap.add(p.z); keptProv.add(snapProv[i]) }
        }
        // Everything in millimetres here. Edges are still the raw wires, and the next step reduces
        // them.
        val raw = BaseMesh(positions, normals, indices, rawEdges, keptSnap.toDoubleArray(), centers, lo, hi,
            acc.snapEdges.map { it.scaled(s) }, keptProv, mb.triangleProvenance.toList(), colors,
            acc.sections.map { it.scaled(s) }, acc.owned.map { it.scaled(s) })
        // The final mesh differs from raw only in its edges, which are replaced by those
        // RenderEdgeFilter keeps.
        val visible = RenderEdgeFilter.visibleEdges(raw)
        return BaseMesh(raw.positions, raw.normals, raw.indices, visible, raw.snapVertices, raw.centers, raw.min, raw.max,
            raw.snapEdges, raw.snapVertexProvenance, raw.triangleProvenance, raw.vertexColors, raw.sectionPlaneFaces, raw.ownedFaces)
    }

    /**
     * The item's inherited style is its solid style or its target style. Dispatch goes by type,
     * checking the manifold and faceted B-rep types first, so an instance that has one of those
     * and also BREP_WITH_VOIDS is handled as the former.
     */
    private fun tessellateItem(item: Instance, acc: ShapeAcc, tol: Double) {
        val inherited = styles.solidStyles[item.id] ?: styles.styleForTarget(item.id)
        when {
            has(item, "MANIFOLD_SOLID_BREP") || has(item, "FACETED_BREP") -> {
                // The outer shell is parameter 1 of whichever B-rep record matched.
                val shell = file.deref(item.record(if (has(item, "FACETED_BREP")) "FACETED_BREP" else "MANIFOLD_SOLID_BREP")?.params?.getOrNull(1))
                if (shell != null) tessellateShell(shell, item, acc, tol, inherited)
            }
            has(item, "BREP_WITH_VOIDS") -> {
                // Parameter 1 is the outer shell and parameter 2 the list of void shells. All of
                // them go into the same accumulator, so voids add their faces to the mesh.
                val p = item.record("BREP_WITH_VOIDS")!!.params
                file.deref(p.getOrNull(1))?.let { tessellateShell(it, item, acc, tol, inherited) }
                (p.getOrNull(2) as? V.Lst)?.items?.forEach { v -> file.deref(v)?.let { tessellateShell(it, item, acc, tol, inherited) } }
            }
            has(item, "SHELL_BASED_SURFACE_MODEL") -> {
                val shells = item.record("SHELL_BASED_SURFACE_MODEL")!!.params.getOrNull(1) as? V.Lst
                shells?.items?.forEach { v -> file.deref(v)?.let { tessellateShell(it, item, acc, tol, inherited) } }
            }
            has(item, "GEOMETRIC_CURVE_SET") || has(item, "GEOMETRIC_SET") -> {
                // Parameter 1 of a geometric set is its element list; each element becomes a snap
                // point or a wire.
                val elems = item.params.getOrNull(1) as? V.Lst
                elems?.items?.forEach { v -> file.deref(v)?.let { wireItem(it, acc) } }
            }
            else -> recordUnsupported(item.type, item.id)
        }
    }

    /**
     * A plain cartesian point becomes a snap point keyed by its id. Other elements are sampled as
     * curves into wires, bounds and a polyline snap edge, and a curve that cannot be sampled is
     * recorded as unsupported.
     */
    private fun wireItem(i: Instance, acc: ShapeAcc) {
        val p = pointOf(i)
        if (p != null && i.type == "CARTESIAN_POINT") {
            acc.snapPts[i.id] = p to SnapProvenance.of("point", i); acc.bounds.add(p); return
        }
        val pts = sampleFreeCurve(i) ?: run { recordUnsupported(i.type, i.id); return }
        addWire(acc, pts)
        pts.forEach { acc.bounds.add(it) }
        acc.snapEdges.add(SnapEdge.Poly(pts, false, SnapProvenance.of("curve", i)))
    }

    /**
     * Polylines use their points as given, splines are sampled over their full knot range at
     * chordTol, and a trimmed curve is sampled through its basis curve.
     */
    private fun sampleFreeCurve(i: Instance): List<Vec3>? = when {
        has(i, "POLYLINE") -> (i.params.getOrNull(1) as? V.Lst)?.items?.mapNotNull { file.deref(it)?.let { p -> pointOf(p) } }
        has(i, "B_SPLINE_CURVE_WITH_KNOTS") -> NurbsCurve.fromStep(i, file)?.let { c -> adaptiveCurve(c.uMin, c.uMax, chordTol()) { c.point(it) } }
        has(i, "TRIMMED_CURVE") -> file.deref(i.params.getOrNull(1))?.let { sampleFreeCurve(it) }
        else -> null
    }

    /**
     * n points give n−1 segments of six floats each, scaled to millimetres. Fewer than two points
     * add nothing.
     */
    private fun addWire(acc: ShapeAcc, pts: List<Vec3>) {
        val s = unitScale.toFloat()
        for (k in 0 until pts.size - 1) {
            val a = pts[k]; val b = pts[k + 1]
            acc.edges.add(a.x.toFloat() * s); acc.edges.add(a.y.toFloat() * s); acc.edges.add(a.z.toFloat() * s)
            acc.edges.add(b.x.toFloat() * s); acc.edges.add(b.y.toFloat() * s); acc.edges.add(b.z.toFloat() * s)
        }
    }

    /**
     * Parameter 1 of a shell is its face list. A style on the shell replaces the one inherited
     * from the solid, and the owner record names the shell and solid for every owned face.
     */
    private fun tessellateShell(shell: Instance, solid: Instance, acc: ShapeAcc, tol: Double, inherited: ResolvedStepStyle?) {
        val faces = shell.params.getOrNull(1) as? V.Lst ?: return
        val shellStyle = styles.styleForTarget(shell.id) ?: inherited
        val owner = OwnedFaceOwner(
            shellEntityId = shell.id, shellType = shell.type, shellClosed = shell.type == "CLOSED_SHELL",
            solidEntityId = solid.id, solidType = solid.type,
        )
        for (fv in faces.items) {
            val face = file.deref(fv) ?: continue
            // An ORIENTED_FACE wraps the real face.
            val real = if (face.type == "ORIENTED_FACE") file.deref(face.params.getOrNull(2)) ?: continue else face
            // The ORIENTED_FACE's own orientation flag is not read; the inner face's sense is used
            // as is.
            tessellateFace(real, acc, tol, shellStyle, owner)
        }
    }

    // ---------------------------------------------------------------- faces

    private class LoopPts(
        val pts: List<Vec3>,
        val outer: Boolean,
        val owned: OwnedLoop?,
        /** Number of seam edges in the loop. */
        val seamEdges: Int,
    )

    /**
     * Builds the face's loops, maps its surface and trims it, falling back to a planar fan when
     * the surface is unsupported or trimming fails. Every path ends in exactly one result() call,
     * which records the face's status and the triangles it added.
     */
    private fun tessellateFace(face: Instance, acc: ShapeAcc, tol: Double, inherited: ResolvedStepStyle?, owner0: OwnedFaceOwner) {
        faceCounter++
        val fp = face.params
        /**
         * Parameter 2 is the surface and parameter 1 the bound list. Parameter 3, the same-sense
         * flag, is read only for face types that carry it.
         */
        val surface = file.deref(fp.getOrNull(2))
        val faceSense = if (face.type == "FACE_SURFACE" || face.type == "ADVANCED_FACE") bool(fp.getOrNull(3)) else true
        val style = styles.resolveFaceStyle(face, surface, inherited)
        val prov = SnapProvenance.of("face", face).mergedWith(SnapProvenance.of("surface", surface))
        /**
         * Triangle count before this face, so result() can report how many it added.
         */
        val before = acc.mb.triCount
        fun result(status: StepFaceRenderStatus, kind: StepIssueKind? = null, message: String = "") {
            faceResults.add(StepFaceResult(
                faceEntityId = face.id, faceType = face.type, surfaceEntityId = surface?.id, surfaceType = surface?.type ?: "",
                status = status, triangleCount = acc.mb.triCount - before,
                styleTargetEntityId = style?.targetEntityId, styleProvenanceEntityId = style?.provenanceEntityId,
                stylePrecedence = style?.precedence, color = style?.color, diagnosticKind = kind, message = message,
            ))
        }
        val loops = ArrayList<LoopPts>()
        val bounds = fp.getOrNull(1) as? V.Lst
        if (bounds == null) { result(StepFaceRenderStatus.DROPPED, StepIssueKind.DROPPED_FACE, "no bounds"); return }
        /**
         * Each bound's parameter 1 is its loop and parameter 2 its orientation. Loops that cannot
         * be read are skipped, not fatal.
         */
        for (bv in bounds.items) {
            val bound = file.deref(bv) ?: continue
            val loopInst = file.deref(bound.params.getOrNull(1)) ?: continue
            val orient = bool(bound.params.getOrNull(2))
            val isOuter = bound.type == "FACE_OUTER_BOUND"
            loopPoints(loopInst, bound, orient, isOuter, face, surface, acc)?.let { loops.add(it) }
        }
        /**
         * Checked after the loops, so the edges of a face without a surface still add their wires,
         * snaps and centres.
         */
        if (surface == null) { result(StepFaceRenderStatus.DROPPED, StepIssueKind.DROPPED_FACE, "no surface"); return }
        /**
         * Set before any triangle of this face is emitted, so every triangle from the mesh builder
         * carries this face's colour and provenance.
         */
        acc.mb.currentColor = style?.color?.rgbArray()
        acc.mb.currentProvenance = prov
        val surf = surfaceOf(surface, faceSense)
        val owner = owner0.copy(faceEntityId = face.id, faceType = face.type, surfaceEntityId = surface.id, surfaceType = surface.type)
        if (surf == null) {
            recordUnsupported(surface.type, surface.id)
            // Unknown surface: cover the loops with a planar fan so the area is not lost.
            if (loops.isNotEmpty() && planarFallback(loops, acc, faceSense)) {
                diag.add(StepIssueKind.PLANAR_FALLBACK, surface.type, face.id, "planar coverage for unsupported surface")
                result(StepFaceRenderStatus.MESH_APPROXIMATE, StepIssueKind.PLANAR_FALLBACK, "planar fallback")
            } else {
                diag.add(StepIssueKind.UNKNOWN_FACE_TYPE, surface.type, face.id, "face on unsupported surface dropped")
                result(StepFaceRenderStatus.DROPPED, StepIssueKind.UNKNOWN_FACE_TYPE, "unsupported surface")
            }
            return
        }
        /**
         * An exception inside trimming counts as a failed face, like a false return, and leads to
         * the same fallback.
         */
        val ok = runCatching { trimAndEmit(surf, loops, acc, tol, face) }.getOrElse { false }
        if (!ok) {
            if (loops.isNotEmpty() && planarFallback(loops, acc, faceSense)) {
                diag.add(StepIssueKind.PLANAR_FALLBACK, surface.type, face.id, "UV trimming failed; planar coverage used")
                result(StepFaceRenderStatus.MESH_APPROXIMATE, StepIssueKind.PLANAR_FALLBACK, "planar fallback")
            } else {
                diag.add(StepIssueKind.DROPPED_FACE, surface.type, face.id, "face could not be tessellated")
                result(StepFaceRenderStatus.DROPPED, StepIssueKind.DROPPED_FACE, "tessellation failed")
            }
            return
        }
        /**
         * Extra centres (cylinder ends, a sphere's centre) take the face's provenance in place of
         * their own.
         */
        surf.extraCenters(loops).forEach { acc.centers.add(it.copy(provenance = prov)) }
        /**
         * Only planes give section faces. The outer loop is the one marked outer, else the loop
         * with the largest area across the plane normal, and the normal flips with the face sense.
         */
        if (surf.kind == "PLANE" && loops.isNotEmpty()) {
            val outer = loops.firstOrNull { it.outer } ?: loops.maxByOrNull { polyArea3(it.pts, surf.frame.zAxis) }!!
            acc.sections.add(SectionPlaneFace(surf.frame.origin, surf.frame.zAxis * (if (faceSense) 1.0 else -1.0),
                outer.pts, loops.filter { it !== outer }.map { it.pts }, prov))
        }
        /**
         * The owned face needs both an exact surface description and at least one loop with owned
         * data. Spheres and revolutions return no owned surface.
         */
        val ownedSurface = surf.owned(prov, loops)
        val ownedLoops = loops.mapNotNull { it.owned }
        if (ownedSurface != null && ownedLoops.isNotEmpty()) {
            val outerOwned = ownedLoops.firstOrNull { it.isOuter } ?: ownedLoops.first()
            acc.owned.add(OwnedFace(ownedSurface, outerOwned, ownedLoops.filter { it !== outerOwned }, faceSense, prov, owner))
        }
        /**
         * Without an owned surface the face is marked approximate. Splines and extrusions are
         * derived-exact, and the remaining analytic kinds are owned analytic.
         */
        val status = when {
            ownedSurface == null -> StepFaceRenderStatus.MESH_APPROXIMATE
            surf.kind == "B_SPLINE_SURFACE" || surf.kind == "SURFACE_OF_LINEAR_EXTRUSION" -> StepFaceRenderStatus.OWNED_DERIVED_EXACT
            else -> StepFaceRenderStatus.OWNED_ANALYTIC
        }
        result(status)
    }

    /**
     * Half the cross-product sum, taken along n. Example: the unit square
     * (0,0,0),(1,0,0),(1,1,0),(0,1,0) with n = +Z sums to z = 2, giving area 1.
     */
    private fun polyArea3(pts: List<Vec3>, n: Vec3): Double {
        var a = Vec3(0.0, 0.0, 0.0)
        for (i in pts.indices) a = a + pts[i].cross(pts[(i + 1) % pts.size])
        return abs(a.dot(n)) / 2
    }

    // ---------------------------------------------------------------- loops and edges

    private fun loopPoints(loop: Instance, bound: Instance, orient: Boolean, isOuter: Boolean, face: Instance, surface: Instance?, acc: ShapeAcc): LoopPts? {
        // Gathers the loop's 3D points in bound order, together with owned edge uses. Vertex loops
        // give no points, only a snap point; poly loops use their points directly; edge loops
        // chain sampled edges. Edges also add wires, snaps and bounds to the accumulator on the
        // way.
        val pts = ArrayList<Vec3>()
        val uses = ArrayList<OwnedEdgeUse>()
        var seams = 0
        when {
            // The empty point list is later filtered out of trimming. A face with only vertex
            // loops can then fall back to its surface's full domain.
            loop.type == "VERTEX_LOOP" -> {
                val v = file.deref(loop.params.getOrNull(1)) ?: return null
                val p = file.deref(v.params.getOrNull(1))?.let { pointOf(it) } ?: return null
                acc.snapPts[v.id] = p to SnapProvenance.of("point", v)
                acc.bounds.add(p)
                return LoopPts(emptyList(), isOuter, null, 0)
            }
            loop.type == "POLY_LOOP" -> {
                (loop.params.getOrNull(1) as? V.Lst)?.items?.forEach { r -> file.deref(r)?.let { pointOf(it) }?.let { pts.add(it) } }
                // Every consecutive pair, including the last point back to the first, becomes a
                // straight owned edge use.
                for (i in pts.indices) {
                    val a = pts[i]; val b = pts[(i + 1) % pts.size]
                    uses.add(OwnedEdgeUse(OwnedCurve.Line(a, b), parentFaceEntityId = face.id, parentSurfaceEntityId = surface?.id))
                }
                // The first point is repeated so the wire closes the polygon.
                addWire(acc, pts + pts.take(1))
                pts.forEach { acc.bounds.add(it) }
            }
            loop.type == "EDGE_LOOP" -> {
                val list = loop.params.getOrNull(1) as? V.Lst ?: return null
                for (ov in list.items) {
                    val oe = file.deref(ov) ?: continue
                    val ec: Instance
                    val oeOrient: Boolean
                    // For an ORIENTED_EDGE, parameter 3 is the edge curve and parameter 4 its
                    // orientation. A bare edge runs forward.
                    if (oe.type == "ORIENTED_EDGE") {
                        ec = file.deref(oe.params.getOrNull(3)) ?: continue
                        oeOrient = bool(oe.params.getOrNull(4))
                    } else { ec = oe; oeOrient = true }
                    val g = edgeGeom(ec, acc, face) ?: continue
                    // Seam edges are counted so a two-point loop made with a seam is not reported
                    // as degenerate.
                    if (g.seam) seams++
                    val ep = if (oeOrient) g.points else g.points.asReversed()
                    // Edge points run from the start vertex to the end vertex; a reversed use
                    // walks them backwards through a view without copying.
                    for ((k, p) in ep.withIndex()) {
                        // Drops an edge's first point when it repeats the previous edge's last.
                        // Example: A→B with 3 points then B→C with 2 points gives 4 points, not 5.
                        if (k == 0 && pts.isNotEmpty() && pts.last().distanceTo(p) < 1e-12) continue
                        pts.add(p)
                    }
                    val sv = file.deref(ec.params.getOrNull(1)); val evx = file.deref(ec.params.getOrNull(2))
                    // The equality chain reads as (oeOrient == orient) == faceSense, so the use is
                    // forward when an even number of the three flags are false. Example: false,
                    // false, true counts as forward.
                    val pc = pcurveFor(g.curveInst, surface, ec, g.points, oeOrient == orient == faceSenseOf(face))
                    uses.add(OwnedEdgeUse(
                        curve = g.curve, orientation = oeOrient, edgeSameSense = bool(ec.params.getOrNull(4)),
                        provenance = SnapProvenance.of("curve", g.curveInst ?: ec),
                        orientedEdgeEntityId = oe.id, edgeEntityId = ec.id,
                        startVertexEntityId = sv?.id, endVertexEntityId = evx?.id,
                        startVertexPoint = g.points.first(), endVertexPoint = g.points.last(),
                        curveEntityId = g.curveInst?.id, pcurve = pc?.pcurve, pcurveEntityId = pc?.pcurveEntityId,
                        parentFaceEntityId = face.id, parentSurfaceEntityId = surface?.id,
                        trim = g.trim, pcurveBinding = pc?.binding, uvProjection = pc?.projection,
                    ))
                }
                // A loop that returns to its start within 1e-9 loses the repeated last point, so
                // rings stay open lists.
                if (pts.size > 2 && pts.first().distanceTo(pts.last()) < 1e-9) pts.removeAt(pts.size - 1)
            }
            else -> { recordUnsupported(loop.type, loop.id); return null }
        }
        // After this, points follow the bound's orientation.
        if (!orient) pts.reverse()
        // Reported but not rejected: the loop is still returned, and trimming drops it if it has
        // fewer than two points.
        if (pts.size < 3 && !(pts.size >= 2 && seams > 0)) {
            diag.add(StepIssueKind.DEGENERATE_LOOP, loop.type, loop.id, "loop has ${pts.size} distinct points")
        }
        // Edge uses keep the oriented-edge order; only the point list was reversed.
        val owned = OwnedLoop(uses, isOuter, orient, SnapProvenance.of("face", face), bound.id, bound.type, loop.id, loop.type)
        return LoopPts(pts, isOuter, owned, seams)
    }

    /**
     * The pcurve of one edge use: a file pcurve, or a projection with its error record, or only
     * the binding when neither could be built.
     */
    private class UsePcurve(val pcurve: OwnedPcurve?, val pcurveEntityId: Long?, val binding: OwnedPcurveBinding?, val projection: OwnedUvProjection?)

    /**
     * Same face-sense rule as in tessellateFace: only FACE_SURFACE and ADVANCED_FACE read
     * parameter 3.
     */
    private fun faceSenseOf(face: Instance): Boolean =
        if (face.type == "FACE_SURFACE" || face.type == "ADVANCED_FACE") bool(face.params.getOrNull(3)) else true

    /**
     * The pcurve of one edge use on [surface], running from the edge's start vertex to its end vertex ([edgePts]) in
     * the owned surface's UV units. A seam edge carries two PCURVEs on the same surface: the forward use
     * ([forwardUse]: oriented-edge orientation, bound orientation and face sense agree) takes the first, the other
     * use the second. Without a readable PCURVE the 3D edge is projected through the surface's inverse.
     */
    private fun pcurveFor(curveInst: Instance?, surface: Instance?, ec: Instance, edgePts: List<Vec3>, forwardUse: Boolean): UsePcurve? {
        // Without a surface there is no UV space, so no pcurve at all.
        if (surface == null) return null
        val map = ownedUvMap(surface)
        val geometry = file.deref(ec.params.getOrNull(3))
        // Parameter 3 of the edge curve is its geometry; a surface, seam or intersection curve
        // lists its associated geometry in parameter 2.
        val sc = geometry?.records?.firstOrNull { it.type == "SURFACE_CURVE" || it.type == "SEAM_CURVE" || it.type == "INTERSECTION_CURVE" }
        val candidates = ArrayList<Pair<Int, Instance>>()
        (sc?.params?.getOrNull(2) as? V.Lst)?.items?.forEachIndexed { idx, a ->
            val pcurve = file.deref(a)
            // Only PCURVEs whose parameter 1 is this surface are candidates. Their positions in
            // the association list are kept to name the side.
            if (pcurve != null && pcurve.type == "PCURVE" && (pcurve.params.getOrNull(1) as? V.Ref)?.id == surface.id) candidates.add(idx to pcurve)
        }
        // The second candidate is taken only for a backward use when there are two; in every other
        // case the first.
        val chosen = if (candidates.size >= 2 && !forwardUse) candidates[1] else candidates.firstOrNull()
        var binding: OwnedPcurveBinding? = null
        if (chosen != null) {
            val (idx, pcurve) = chosen
            val dr = file.deref(pcurve.params.getOrNull(2))
            // The definitional representation's first item is read as the 2D curve.
            val item = (dr?.params?.getOrNull(1) as? V.Lst)?.items?.firstOrNull()?.let { file.deref(it) }
            binding = OwnedPcurveBinding(
                surfaceCurveEntityId = geometry?.id, surfaceCurveType = sc?.type, basisCurveEntityId = curveInst?.id,
                pcurveEntityId = pcurve.id, representedSurfaceEntityId = surface.id, definitionalRepresentationEntityId = dr?.id,
                representationItemEntityId = item?.id, pcurveSide = "PCURVE_S${idx + 1}", associationIndex = idx,
                provenance = SnapProvenance.of("curve", pcurve),
            )
            // A file pcurve is converted only when the surface has a UV map. If that fails, the 3D
            // edge is projected below.
            val pc = if (map != null) pcurve2D(item, edgePts, map) else null
            if (pc != null) return UsePcurve(pc, pcurve.id, binding, null)
        }
        // No UV map: the binding alone is returned, or null when the edge had no file pcurve.
        if (map == null) return binding?.let { UsePcurve(null, it.pcurveEntityId, it, null) }
        // Projection fails when the inverse gives null or non-finite values or fewer than two
        // points. The file binding, if any, is still returned.
        val projected = projectedPcurve(map, edgePts, SnapProvenance.of("curve", curveInst ?: ec)) ?: return binding?.let { UsePcurve(null, it.pcurveEntityId, it, null) }
        val b = binding ?: OwnedPcurveBinding(
            surfaceCurveEntityId = geometry?.id, surfaceCurveType = sc?.type, basisCurveEntityId = curveInst?.id,
            representedSurfaceEntityId = surface.id, provenance = SnapProvenance.of("curve", curveInst ?: ec),
        )
        // Keeps the file binding when a pcurve existed but could not be converted; otherwise a
        // binding is built without a pcurve id.
        return UsePcurve(projected.first, null, b, projected.second)
    }

    /** A surface's inverse and evaluator in the owned surface's UV units (angles in radians, lengths in file units, spline knots). */
    private class OwnedUvMap(
        val surfaceType: String,
        val inverse: (Vec3) -> OwnedUv?,
        val at: (OwnedUv) -> Vec3,
        val periodicU: Boolean,
        val periodicV: Boolean,
        val exactInverse: Boolean,
    )

    /**
     * Maps are cached per surface entity id.
     */
    private val ownedUvMaps = HashMap<Long, OwnedUvMap?>()

    private fun ownedUvMap(s: Instance): OwnedUvMap? = ownedUvMaps.getOrPut(s.id) {
        /**
         * The angular range passed to the inverse helpers; their unit first coordinate is scaled
         * by 2π below into radians.
         */
        val twoPi = 0.0 to 2 * PI
        /**
         * Point at angle u on a circle of radius rad in the frame's x–y plane, relative to the
         * frame origin.
         */
        fun ring(f: Frame, rad: Double, u: Double) = (f.xAxis * cos(u) + f.yAxis * sin(u)) * rad
        when {
            // Plane UV are lengths in file units along the frame's x and y axes. The inverse is
            // exact.
            s.type == "PLANE" -> {
                val f = frameOf(file.deref(s.params.getOrNull(1)))
                OwnedUvMap(s.type, { p -> val (u, v) = f.toUV(p); OwnedUv(u, v) }, { uv -> f.origin + f.xAxis * uv.u + f.yAxis * uv.v }, false, false, true)
            }
            s.type == "CYLINDRICAL_SURFACE" -> {
                val f = frameOf(file.deref(s.params.getOrNull(1)))
                val r = num(s.params.getOrNull(2))
                val inv = CylinderUvOf(f, this, twoPi, 0.0, 1.0)
                // u is the angle in radians, v the height along the axis in file units. u is
                // periodic.
                OwnedUvMap(s.type, { p -> val uv = inv(p); OwnedUv(uv[0] * 2 * PI, uv[1]) }, { uv -> f.origin + ring(f, r, uv.u) + f.zAxis * uv.v }, true, false, true)
            }
            s.type == "CONICAL_SURFACE" -> {
                // v runs along the axis, as in STEP's conical_surface and OwnedSurface.Cone: radius = r + v tan(semi-angle).
                val f = frameOf(file.deref(s.params.getOrNull(1)))
                val r = num(s.params.getOrNull(2))
                // The semi-angle is converted to radians with angleScale before its tangent is
                // taken.
                val tanS = tan(num(s.params.getOrNull(3)) * angleScale)
                val inv = ConeUvOf(f, this, twoPi, 0.0, 1.0)
                OwnedUvMap(s.type, { p -> val uv = inv(p); OwnedUv(uv[0] * 2 * PI, uv[1]) }, { uv -> f.origin + ring(f, r + uv.v * tanS, uv.u) + f.zAxis * uv.v }, true, false, true)
            }
            s.type == "TOROIDAL_SURFACE" || s.type == "DEGENERATE_TOROIDAL_SURFACE" -> {
                val f = frameOf(file.deref(s.params.getOrNull(1)))
                val rMaj = num(s.params.getOrNull(2)); val rMin = num(s.params.getOrNull(3))
                val inv = TorusUv(f, rMaj, this, twoPi, twoPi)
                // Both coordinates are angles in radians: u round the main axis, v round the tube.
                // Both are periodic.
                OwnedUvMap(s.type, { p -> val uv = inv(p); OwnedUv(uv[0] * 2 * PI, uv[1] * 2 * PI) },
                    { uv -> f.origin + ring(f, rMaj + rMin * cos(uv.v), uv.u) + f.zAxis * (rMin * sin(uv.v)) }, true, true, true)
            }
            has(s, "B_SPLINE_SURFACE_WITH_KNOTS") -> {
                val ns = NurbsSurface.fromStep(s, file)
                // A surface that cannot be read gives no map. The spline's inverse is marked
                // inexact, and its UV are in knot units.
                if (ns == null) null
                else OwnedUvMap("B_SPLINE_SURFACE_WITH_KNOTS", { p -> val uv = ns.invert(p); OwnedUv(uv[0], uv[1]) }, { uv -> ns.point(uv.u, uv.v) }, false, false, false)
            }
            else -> null
        }
    }

    /**
     * Moves x by whole turns of 2π into (ref − π, ref + π]. Example: x = 6.2, ref = 0.1 gives 6.2
     * − 2π ≈ −0.083. Non-periodic coordinates are returned unchanged.
     */
    private fun wrapNear(x: Double, ref: Double, periodic: Boolean): Double {
        if (!periodic) return x
        var y = x
        while (y - ref > PI) y -= 2 * PI
        while (y - ref < -PI) y += 2 * PI
        return y
    }

    /** The edge's points in UV, each periodic coordinate unwrapped next to the previous point (the first next to [anchor]). */
    private fun projectUv(map: OwnedUvMap, pts: List<Vec3>, anchor: OwnedUv?): List<OwnedUv>? {
        // The inverse of each point is unwrapped next to the previous point, so a path across the
        // seam stays continuous in UV.
        val out = ArrayList<OwnedUv>(pts.size)
        for (p in pts) {
            val uv = map.inverse(p) ?: return null
            // One unmappable point fails the whole projection.
            if (!uv.u.isFinite() || !uv.v.isFinite()) return null
            val ref = out.lastOrNull() ?: anchor
            out.add(if (ref == null) uv else OwnedUv(wrapNear(uv.u, ref.u, map.periodicU), wrapNear(uv.v, ref.v, map.periodicV)))
        }
        // A single point is no curve.
        return if (out.size >= 2) out else null
    }

    /** The 3D edge projected into the surface's UV as a polyline, with the projection's back-projection record. */
    private fun projectedPcurve(map: OwnedUvMap, pts: List<Vec3>, prov: SnapProvenance): Pair<OwnedPcurve, OwnedUvProjection>? {
        // No anchor: the first point keeps the inverse's own value.
        val uv = projectUv(map, pts, null) ?: return null
        var maxErr = 0.0; var sumErr = 0.0
        for (i in pts.indices) {
            // Round-trip error: the projected UV evaluated back to 3D and compared with the
            // original edge point. maxErr and the mean go into the projection record.
            val e = map.at(uv[i]).distanceTo(pts[i])
            maxErr = max(maxErr, e); sumErr += e
        }
        // Length of the 3D polyline in file units.
        val length = pts.zipWithNext().sumOf { (a, b) -> a.distanceTo(b) }
        val projection = OwnedUvProjection(map.surfaceType, OwnedPcurveSource.PROJECTED_3D_EDGE, pts.size, uv.size, 0, length,
            maxErr, sumErr / pts.size, map.exactInverse)
        return OwnedPcurve.Polyline2D(uv, false, prov, OwnedPcurveSource.PROJECTED_3D_EDGE) to projection
    }

    /**
     * A file PCURVE's 2D curve, cut to the edge: the 3D edge's points are mapped into UV (next to the 2D curve) and
     * its ends found on the curve, so parameters are in the surface's UV units and run with the edge.
     */
    private fun pcurve2D(item: Instance?, edgePts: List<Vec3>, map: OwnedUvMap): OwnedPcurve? {
        // Converts the file's 2D curve into an owned pcurve cut to this edge: lines, circles and
        // splines, with trimmed curves unwrapped to their basis. Other curve types return null,
        // and pcurveFor then projects instead.
        if (item == null) return null
        val prov = SnapProvenance.of("curve", item)
        // Lines and splines need only the edge's ends unless a periodic coordinate has to be followed along it.
        val ends = if (map.periodicU || map.periodicV) edgePts else listOf(edgePts.first(), edgePts.last())
        return when {
            item.type == "TRIMMED_CURVE" -> pcurve2D(file.deref(item.params.getOrNull(1)), edgePts, map)
            item.type == "LINE" -> {
                // The LINE's parameter 1 is its 2D origin and parameter 2 its vector, whose
                // parameter 1 is the direction.
                val o = uvPointOf(file.deref(item.params.getOrNull(1))) ?: return null
                val vec = file.deref(item.params.getOrNull(2)) ?: return null
                // A direction given as a record or as a cached direction; a one-coordinate
                // direction gets dv = 0.
                val d = file.deref(vec.params.getOrNull(1))?.let { coords(it, "DIRECTION") ?: it.direction?.let { v -> listOf(v.x, v.y) } } ?: return null
                val du = d[0]; val dv = d.getOrElse(1) { 0.0 }
                val len = sqrt(du * du + dv * dv)
                if (len < 1e-15) return null
                // Edge ends are unwrapped next to the line's origin, so periodic u lands on the
                // same turn as the line.
                val uv = projectUv(map, ends, o) ?: return null
                // Orthogonal projection onto the line. Example: o = (0,0), d = (1,0), p = (2,3)
                // gives t = 2 and the point (2,0).
                fun onLine(p: OwnedUv): OwnedUv {
                    val t = ((p.u - o.u) * du + (p.v - o.v) * dv) / (len * len)
                    return OwnedUv(o.u + du * t, o.v + dv * t)
                }
                OwnedPcurve.Line2D(onLine(uv.first()), onLine(uv.last()), prov)
            }
            // The circle's placement is parameter 1, whose location is its 2D centre; the radius
            // is parameter 2.
            item.type == "CIRCLE" -> {
                val a2 = file.deref(item.params.getOrNull(1))
                val c = uvPointOf(file.deref(a2?.params?.getOrNull(1))) ?: return null
                val uv = projectUv(map, edgePts, c) ?: return null
                // Start angle from the first edge point around the centre.
                val a0 = atan2(uv[0].v - c.v, uv[0].u - c.u)
                var prev = a0
                // Each next angle is unwrapped next to the one before, so the sweep runs
                // continuously past ±π. Example: 170°, 180°, −170° unwrap to 170°, 180°, 190°, a
                // sweep of 20°.
                for (k in 1 until uv.size) prev = wrapNear(atan2(uv[k].v - c.v, uv[k].u - c.u), prev, true)
                OwnedPcurve.CircleArc2D(c, num(item.params.getOrNull(2)), a0, prev - a0, prov)
            }
            has(item, "B_SPLINE_CURVE_WITH_KNOTS") -> {
                val c = NurbsCurve.fromStep(item, file) ?: return null
                val p0 = c.point(c.uMin)
                // Ends are unwrapped next to the spline's start point taken in its x and y.
                val uv = projectUv(map, ends, OwnedUv(p0.x, p0.y)) ?: return null
                // A degree-1 spline is its control polygon, so it is held exactly.
                c.ownedPcurve2D(uv.first(), uv.last(), prov)?.let { if (it.degree == 1) it.copy(exact = true) else it }
            }
            else -> null
        }
    }

    /**
     * Samples one edge from its start vertex to its end vertex and builds its owned curve and snap
     * edge. Circles and ellipses become arcs, splines are sampled adaptively, polylines are used
     * as given, and everything else is a straight segment.
     */
    private fun edgeGeom(ec: Instance, acc: ShapeAcc, face: Instance? = null): EdgeGeom? {
        // A cache hit returns before the accumulator additions at the end, which is why the cache
        // is cleared for each new accumulator.
        edgeCache[ec.id]?.let { return it }
        val sv = file.deref(ec.params.getOrNull(1)); val ev = file.deref(ec.params.getOrNull(2))
        // A vertex's parameter 1 is its point. An edge whose start or end point cannot be read is
        // skipped.
        val ps = sv?.let { file.deref(it.params.getOrNull(1)) }?.let { pointOf(it) }
        val pe = ev?.let { file.deref(it.params.getOrNull(1)) }?.let { pointOf(it) }
        if (ps == null || pe == null) return null
        // Parameter 4 of the edge curve says whether the edge runs with the curve's own direction.
        val sameSense = bool(ec.params.getOrNull(4))
        var geo = file.deref(ec.params.getOrNull(3))
        var seam = false
        var trim: OwnedCurveTrim? = null
        var depth = 0
        // Unwraps up to eight nested surface-curve and trimmed-curve wrappers down to the basis
        // curve. A seam wrapper anywhere marks the edge as a seam. Each trimmed wrapper overwrites
        // trim, so with nesting the innermost one is kept.
        while (geo != null && depth++ < 8) {
            val sc = geo.records.firstOrNull { it.type == "SURFACE_CURVE" || it.type == "SEAM_CURVE" || it.type == "INTERSECTION_CURVE" }
            if (sc != null) {
                if (sc.type == "SEAM_CURVE") seam = true
                geo = file.deref(sc.params.getOrNull(1)); continue
            }
            val tc = geo.record("TRIMMED_CURVE")
            if (tc != null) {
                trim = OwnedCurveTrim(geo.id, (tc.params.getOrNull(1) as? V.Ref)?.id,
                    trimParam(tc.params.getOrNull(2)), trimParam(tc.params.getOrNull(3)), bool(tc.params.getOrNull(4)),
                    (tc.params.getOrNull(5) as? V.Enum)?.name, SnapProvenance.of("curve", geo))
                geo = file.deref(tc.params.getOrNull(1)); continue
            }
            break
        }
        // Closed when the end points coincide or both ends are one vertex, as for a full circle.
        val closed = ps.distanceTo(pe) < 1e-9 || sv.id == ev.id
        val prov = SnapProvenance.of("curve", geo ?: ec)
        val tol = chordTol()
        val g: EdgeGeom = when {
            geo != null && (geo.type == "CIRCLE" || geo.type == "ELLIPSE") -> {
                val f = frameOf(file.deref(geo.params.getOrNull(1)))
                val r1 = num(geo.params.getOrNull(2))
                val r2 = if (geo.type == "ELLIPSE") num(geo.params.getOrNull(3)) else r1
                // Angles are taken after dividing by each radius, so on an ellipse they are the
                // curve's parameter angle, not the polar angle.
                fun ang(p: Vec3): Double { val d = p - f.origin; return atan2(d.dot(f.yAxis) / r2, d.dot(f.xAxis) / r1) }
                val a0 = ang(ps)
                var sweep: Double
                if (closed) sweep = 2 * PI
                else {
                    sweep = ang(pe) - a0
                    // Forces the forward sweep into (0, 2π]. Example: a0 = 3π/2 and end angle π/2
                    // give −π, then π after one turn is added.
                    while (sweep <= 1e-12) sweep += 2 * PI
                    while (sweep > 2 * PI) sweep -= 2 * PI
                }
                // A reversed edge goes the other way round. Example: a forward sweep of π/2
                // becomes −3π/2, and a closed one becomes −2π.
                if (!sameSense) sweep = if (closed) -2 * PI else sweep - 2 * PI
                // The step angle is taken on the larger radius.
                val step = arcStep(max(r1, r2), tol)
                val pts = sampleArc(f.origin, f.xAxis, f.yAxis, r1, r2, a0, sweep, step).toMutableList()
                // Ends are set to the exact vertex points so neighbouring edges meet without a
                // gap.
                pts[0] = ps; pts[pts.size - 1] = pe
                // Full turns are flagged on the centre so a full circle can be told from an arc.
                val full = abs(abs(sweep) - 2 * PI) < 1e-9
                // Only circles give a centre; ellipses have none.
                val center = if (geo.type == "CIRCLE") Center(f.origin, r1, f.zAxis, null, null, full, prov) else null
                EdgeGeom(pts, OwnedCurve.Arc(f.origin, f.xAxis, f.yAxis, r1, r2, a0, sweep, prov),
                    SnapEdge.Arc(f.origin, f.xAxis, f.yAxis, r1, r2, a0, sweep, prov), center, seam, geo, trim)
            }
            geo != null && has(geo, "B_SPLINE_CURVE_WITH_KNOTS") -> {
                val c = NurbsCurve.fromStep(geo, file)
                if (c == null) straight(ps, pe, geo, seam, trim, prov)
                else {
                    // A closed spline runs its whole knot range. An open one runs between the
                    // parameters found by inverting its vertex points.
                    var t0 = if (closed) c.uMin else c.invert(ps)
                    var t1 = if (closed) c.uMax else c.invert(pe)
                    // A closed edge against the curve direction swaps the range so sampling runs
                    // backwards.
                    if (closed && !sameSense) { val t = t0; t0 = t1; t1 = t }
                    val pts = adaptiveCurve(t0, t1, tol) { c.point(it) }.toMutableList()
                    pts[0] = ps; pts[pts.size - 1] = pe
                    // Uses the spline's exact owned form when one can be built for this span, else
                    // the sampled polyline.
                    val owned: OwnedCurve = c.ownedCurve3D(ps, pe, prov) ?: OwnedCurve.Polyline(pts, false, prov)
                    // When the spline is shown to be a circular arc, the snap is an arc and a
                    // centre is added.
                    val proof = c.circularArcProof(ps, pe)
                    val snap: SnapEdge = if (proof != null) {
                        val a0 = atan2((ps - proof.center).dot(proof.yAxis), (ps - proof.center).dot(proof.xAxis))
                        // Start angle of the start vertex in the proof's own axes. The provenance
                        // is marked with the rational-arc proof note.
                        SnapEdge.Arc(proof.center, proof.xAxis, proof.yAxis, proof.radius, proof.radius, a0, proof.sweep,
                            prov.mergedWith(SnapProvenance(note = SNAP_PROOF_RATIONAL_CIRCULAR_ARC)))
                    } else SnapEdge.Poly(pts, false, prov)
                    // Axis from the proof's x × y, and a full circle when the sweep is within 1e-6
                    // of 2π.
                    val center = proof?.let { Center(it.center, it.radius, it.xAxis.cross(it.yAxis).normalized(), null, null, abs(abs(it.sweep) - 2 * PI) < 1e-6, prov) }
                    EdgeGeom(pts, owned, snap, center, seam, geo, trim)
                }
            }
            geo != null && has(geo, "POLYLINE") -> {
                val pts = (geo.params.getOrNull(1) as? V.Lst)?.items?.mapNotNull { file.deref(it)?.let { p -> pointOf(p) } }.orEmpty()
                if (pts.size < 2) straight(ps, pe, geo, seam, trim, prov)
                else {
                    // The polyline is reversed when its last point is nearer to the start vertex,
                    // so points run from start to end.
                    val ordered = if (pts.first().distanceTo(ps) <= pts.last().distanceTo(ps)) pts else pts.reversed()
                    EdgeGeom(ordered, OwnedCurve.Polyline(ordered, true, prov), SnapEdge.Poly(ordered, true, prov), null, seam, geo, trim)
                }
            }
            // A line or missing geometry needs only its two vertex points.
            geo == null || geo.type == "LINE" -> straight(ps, pe, geo, seam, trim, prov)
            else -> {
                // Unknown curve types are recorded and drawn as a straight segment so the loop
                // stays closed.
                recordUnsupported(geo.type, geo.id)
                straight(ps, pe, geo, seam, trim, prov)
            }
        }
        // Cached before the additions below, which happen only the first time this accumulator
        // sees the edge.
        edgeCache[ec.id] = g
        if (acc.doneEdges.add(ec.id)) {
            // Seam edges add no wire, but they still add bounds, snaps and vertices.
            if (!seam) addWire(acc, g.points)
            g.points.forEach { acc.bounds.add(it) }
            acc.snapEdges.add(g.snap)
            g.center?.let { acc.centers.add(it.copy(provenance = it.provenance.mergedWith(SnapProvenance.of("edge", ec)).mergedWith(SnapProvenance.of("face", face)))) }
            // Vertex snaps are keyed by vertex id, so a vertex shared by several edges stays one
            // point.
            acc.snapPts[sv.id] = ps to SnapProvenance.of("point", sv)
            acc.snapPts[ev.id] = pe to SnapProvenance.of("point", ev)
        }
        return g
    }

    /**
     * Returns the first PARAMETER_VALUE or bare number in the trim list. A list that holds only a
     * point reference gives null, and callers then use the curve's own range.
     */
    private fun trimParam(v: V?): Double? {
        val items = (v as? V.Lst)?.items ?: return null
        for (it in items) {
            if (it is V.Typed && it.type == "PARAMETER_VALUE") return num(it.params.firstOrNull())
            if (it is V.Num) return it.v
        }
        return null
    }

    private fun straight(a: Vec3, b: Vec3, geo: Instance?, seam: Boolean, trim: OwnedCurveTrim?, prov: SnapProvenance) =
        EdgeGeom(listOf(a, b), OwnedCurve.Line(a, b, prov), SnapEdge.Line(a, b, prov), null, seam, geo, trim)

    /**
     * Angle whose chord sags by tol, from sag = r(1 − cos(θ/2)). Example: r = 10, tol = 0.01 gives
     * 2·acos(0.999) ≈ 0.0894 rad. It is capped at π/8 / arcScale and floored at 1°, and for r ≤
     * tol it starts from π/2.
     */
    private fun arcStep(r: Double, tol: Double): Double {
        val chord = if (r > tol) 2 * acos((1 - tol / r).coerceIn(-1.0, 1.0)) else PI / 2
        return min(chord, PI / 8 / quality.arcScale).coerceAtLeast(PI / 180)
    }

    /** Samples a parametric curve from t0 to t1, splitting spans whose midpoint strays more than [tol]. */
    private fun adaptiveCurve(t0: Double, t1: Double, tol: Double, f: (Double) -> Vec3): List<Vec3> {
        // Splits the range into 8 even spans and halves each recursively while it strays by more
        // than tol, stopping at depth 10, so at most 1024 pieces per span. The list starts with
        // f(t0) and adds each leaf's end point, so points run in parameter order.
        val out = ArrayList<Vec3>()
        val n0 = 8
        out.add(f(t0))
        fun rec(a: Double, pa: Vec3, b: Double, pb: Vec3, depth: Int) {
            val m = (a + b) / 2
            val pm = f(m)
            // Quarter points are checked as well as the midpoint, so an S-shaped span whose
            // midpoint lies on the chord is still split.
            val q1 = f((a + m) / 2); val q3 = f((m + b) / 2)
            val err = max(pm.distanceTo((pa + pb) * 0.5), max(q1.distanceTo((pa + pm) * 0.5), q3.distanceTo((pm + pb) * 0.5)))
            if (depth < 10 && err > tol) { rec(a, pa, m, pm, depth + 1); rec(m, pm, b, pb, depth + 1) }
            else out.add(pb)
        }
        var prevT = t0; var prevP = out[0]
        for (i in 1..n0) {
            val t = t0 + (t1 - t0) * i / n0
            val p = f(t)
            rec(prevT, prevP, t, p, 0)
            prevT = t; prevP = p
        }
        return out
    }

    // ---------------------------------------------------------------- surfaces

    /** A face's surface in unit parameters, with its evaluator and inverse. */
    private inner class Surf(
        val kind: String,
        val frame: Frame,
        val eval: (Double, Double) -> Pair<Vec3, Vec3>,
        val uvOf: (Vec3) -> DoubleArray,
        val periodicU: Boolean,
        val periodicV: Boolean,
        /** Unit-parameter box covered by a face without edge loops (full sphere, full torus). */
        val fullDomain: DoubleArray?,
        val singular: (Vec3) -> Boolean,
        val planar: Boolean,
        val owned: (SnapProvenance, List<LoopPts>) -> OwnedSurface?,
        val extraCenters: (List<LoopPts>) -> List<Center>,
    ) {
        /** Runs before the loops are mapped (an extrusion fits its slide range to them). */
        var prepare: (List<LoopPts>) -> Unit = {}
    }

    /**
     * Builds the face's Surf, with normals multiplied by the face-sense sign. Every periodic
     * direction has to run one unit per turn, because toUv and closeWindingLoops unwrap by whole
     * units. Unknown surface types return null.
     */
    private fun surfaceOf(s: Instance, sense: Boolean): Surf? {
        val sign = if (sense) 1.0 else -1.0
        val none: (List<LoopPts>) -> List<Center> = { emptyList() }
        val twoPi = 0.0 to 2 * PI
        return when {
            s.type == "PLANE" -> {
                val f = frameOf(file.deref(s.params.getOrNull(1)))
                val n = f.zAxis * sign
                // Plane parameters are file-unit lengths along the frame axes, not unit values. It
                // is not periodic, and planar = true skips grid points and refinement.
                Surf("PLANE", f, { u, v -> Pair(f.origin + f.xAxis * u + f.yAxis * v, n) },
                    { p -> val (u, v) = f.toUV(p); doubleArrayOf(u, v) }, false, false, null, { false }, true,
                    { prov, _ -> OwnedSurface.Plane(f.origin, f.zAxis, prov) }, none)
            }
            s.type == "CYLINDRICAL_SURFACE" -> {
                val f = frameOf(file.deref(s.params.getOrNull(1)))
                val r = num(s.params.getOrNull(2))
                // Periodic in u only. The owned cylinder's axial extent and full-sweep flag are
                // taken from this face's loops.
                Surf("CYLINDRICAL_SURFACE", f, CylinderEval(twoPi, 0.0, 1.0, f, r, sense), CylinderUvOf(f, this, twoPi, 0.0, 1.0),
                    true, false, null, { false }, false,
                    { prov, loops ->
                        val (v0, v1) = axialRange(f, loops)
                        // fullSweep when the outer loop's unwrapped angle covers a whole turn,
                        // less 1e-6.
                        OwnedSurface.Cylinder(f.origin, f.xAxis, f.yAxis, f.zAxis, r, vStart = v0, vEnd = v1, fullSweep = uCoverage(f, loops) >= 2 * PI - 1e-6, provenance = prov)
                    },
                    { loops -> roundCenter(f, r, loops, sense) })
            }
            s.type == "CONICAL_SURFACE" -> {
                val f = frameOf(file.deref(s.params.getOrNull(1)))
                val r = num(s.params.getOrNull(2))
                val semi = num(s.params.getOrNull(3)) * angleScale
                val tanS = tan(semi)
                // The singular test marks the apex, where the radius r + tanS·h is within 1e-7 ×
                // max(1, r) of zero.
                Surf("CONICAL_SURFACE", f, ConeEval(twoPi, 0.0, 1.0, f, r, tanS, sense), ConeUvOf(f, this, twoPi, 0.0, 1.0),
                    true, false, null,
                    { p -> val d = p - f.origin; val h = d.dot(f.zAxis); abs(r + tanS * h) < 1e-7 * max(1.0, r) }, false,
                    { prov, loops ->
                        val (v0, v1) = axialRange(f, loops)
                        OwnedSurface.Cone(f.origin, f.xAxis, f.yAxis, f.zAxis, r, semi, vStart = v0, vEnd = v1, fullSweep = uCoverage(f, loops) >= 2 * PI - 1e-6, provenance = prov)
                    }, none)
            }
            s.type == "SPHERICAL_SURFACE" -> {
                val f = frameOf(file.deref(s.params.getOrNull(1)))
                val r = num(s.params.getOrNull(2))
                // Poles are singular, where the height along the axis is within 1e-7 × max(1, r)
                // of ±r. fullDomain covers the whole unit square for a face with only vertex
                // loops. A sphere gives no owned surface and a single centre at its origin.
                Surf("SPHERICAL_SURFACE", f, SphereEval(0.0, 2 * PI, -PI / 2, PI / 2, f, r, sense),
                    SphereUvOf(f, r, this, twoPi, -PI / 2, PI / 2), true, false, doubleArrayOf(0.0, 0.0, 1.0, 1.0),
                    { p -> abs(abs((p - f.origin).dot(f.zAxis)) - r) < 1e-7 * max(1.0, r) }, false,
                    { _, _ -> null },
                    { _ -> listOf(Center(f.origin, r, f.zAxis, null, !sense, null)) })
            }
            s.type == "TOROIDAL_SURFACE" || s.type == "DEGENERATE_TOROIDAL_SURFACE" -> {
                val f = frameOf(file.deref(s.params.getOrNull(1)))
                val rMaj = num(s.params.getOrNull(2)); val rMin = num(s.params.getOrNull(3))
                // Periodic in both directions with a full unit domain. No point is treated as
                // singular.
                Surf("TOROIDAL_SURFACE", f, TorusEval(twoPi, twoPi, f, rMaj, rMin, sense), TorusUv(f, rMaj, this, twoPi, twoPi),
                    true, true, doubleArrayOf(0.0, 0.0, 1.0, 1.0), { false }, false,
                    { prov, _ -> OwnedSurface.Torus(f.origin, f.xAxis, f.yAxis, f.zAxis, rMaj, rMin, provenance = prov) }, none)
            }
            has(s, "B_SPLINE_SURFACE_WITH_KNOTS") -> {
                val ns = NurbsSurface.fromStep(s, file) ?: return null
                // A spline has no natural frame, so the world frame is used.
                val f = Frame.from(Vec3(0.0, 0.0, 0.0), Vec3(0.0, 0.0, 1.0), null)
                // uvOf maps the inverted knot parameters to 0..1 with unitBetween.
                Surf("B_SPLINE_SURFACE", f, NurbsEval(ns, sign),
                    { p -> val uv = ns.invert(p); doubleArrayOf(unitBetween(uv[0], ns.uMin, ns.uMax), unitBetween(uv[1], ns.vMin, ns.vMax)) },
                    false, false, doubleArrayOf(0.0, 0.0, 1.0, 1.0), { false }, false,
                    { prov, _ -> ns.ownedSurface(prov) }, none)
            }
            // Extrusions and revolutions build their own Surf from a sampled profile.
            s.type == "SURFACE_OF_LINEAR_EXTRUSION" -> extrusionSurface(s, sign)
            s.type == "SURFACE_OF_REVOLUTION" -> revolutionSurface(s, sign)
            else -> null
        }
    }

    /**
     * Lowest and highest height along the axis over all loop points; with no points it returns (0,
     * 0).
     */
    private fun axialRange(f: Frame, loops: List<LoopPts>): Pair<Double, Double> {
        var lo = Double.MAX_VALUE; var hi = -Double.MAX_VALUE
        for (l in loops) for (p in l.pts) { val h = (p - f.origin).dot(f.zAxis); lo = min(lo, h); hi = max(hi, h) }
        return if (lo > hi) 0.0 to 0.0 else lo to hi
    }

    /**
     * Total angle covered by the outer loop's points, summing steps wrapped into (−π, π]. Example:
     * points at 0°, 90°, 180°, 270° sum to 0, π/2, π, 3π/2, giving 3π/2. The closing step back to
     * the first point is not added.
     */
    private fun uCoverage(f: Frame, loops: List<LoopPts>): Double {
        val outer = loops.firstOrNull { it.outer } ?: loops.firstOrNull() ?: return 0.0
        var lo = Double.MAX_VALUE; var hi = -Double.MAX_VALUE
        var prev: Double? = null; var acc = 0.0
        for (p in outer.pts) {
            val d = p - f.origin
            val a = atan2(d.dot(f.yAxis), d.dot(f.xAxis))
            if (prev != null) { var da = a - prev; while (da > PI) da -= 2 * PI; while (da < -PI) da += 2 * PI; acc += da }
            prev = a
            lo = min(lo, acc); hi = max(hi, acc)
        }
        return hi - lo
    }

    /**
     * A cylinder face's round centres: one on the axis at each end of the face, with radius and depth, the axis
     * pointing from that end into the cylinder (so pos + axis * depth is the other end).
     */
    private fun roundCenter(f: Frame, r: Double, loops: List<LoopPts>, sense: Boolean): List<Center> {
        // A face without loops gives no centres.
        if (loops.isEmpty()) return emptyList()
        val (v0, v1) = axialRange(f, loops)
        // Example: a face from height 2 to 12 gives a centre at 2 with axis +z and one at 12 with
        // axis −z, each with depth 10.
        val full = uCoverage(f, loops) >= 2 * PI - 1e-6
        // The face normal points at the axis for a hole (concave) and away from it for a boss.
        return listOf(Center(f.origin + f.zAxis * v0, r, f.zAxis, v1 - v0, !sense, full),
            Center(f.origin + f.zAxis * v1, r, f.zAxis * -1.0, v1 - v0, !sense, full))
    }

    // ---------------------------------------------------------------- extrusion / revolution

    private fun extrusionSurface(s: Instance, sign: Double): Surf? {
        // The extrusion's parameter 1 is the swept curve and parameter 2 the vector, whose
        // parameter 1 is the direction.
        val curve = file.deref(s.params.getOrNull(1)) ?: return null
        val vec = file.deref(s.params.getOrNull(2)) ?: return null
        val dir = file.deref(vec.params.getOrNull(1))?.let { dirOf(it) } ?: return null
        val dHat = dir.normalized()
        val profile = sampleProfile(curve) ?: return null
        if (profile.size < 2) return null
        val m = profile.size - 1
        // Boxed so the evaluator and the closures below see the slide range that prepare later
        // fits to the loops. Until then it stays 0..1.
        val vmin = Ref.DoubleRef().apply { element = 0.0 }
        val vmax = Ref.DoubleRef().apply { element = 1.0 }
        val ev = ExtrusionEval(dHat, vmin, vmax, sign, m, profile)
        // A closed profile (an ellipse, a periodic spline) makes the surface periodic along the profile.
        val closedProfile = profile.first().distanceTo(profile.last()) < 1e-9
        // A closed profile repeats, so u is reduced to [0, 1).
        val eval: (Double, Double) -> Pair<Vec3, Vec3> = if (closedProfile) { u, v -> ev(u - floor(u), v) } else ev
        val f = Frame.from(profile[0], dHat, null)
        // u is the profile position nearest the point when both are flattened across dHat; v is
        // the distance slid along dHat, scaled into the fitted range.
        val inverse: (Vec3) -> DoubleArray = { p ->
            val t = nearestOnPolyline(profile, p, dHat)
            val slide = (p - extrusionCurveAt(m, profile, t)).dot(dHat)
            doubleArrayOf(t, unitBetween(slide, vmin.element, vmax.element))
        }
        // Periodic in u only when the profile is closed. prepare is attached so trimAndEmit fits
        // the slide range before mapping loops.
        return Surf("SURFACE_OF_LINEAR_EXTRUSION", f, eval, inverse, closedProfile, false, null, { false }, false,
            { prov, loops ->
                OwnedSurface.LinearExtrusion(profile, dHat, 0.0, 1.0, vmin.element, vmax.element,
                    profileCurve = OwnedCurve.Polyline(profile, false, SnapProvenance.of("curve", curve)),
                    profileCurveEntityId = curve.id, extrusionVectorEntityId = vec.id,
                    extrusionDirectionEntityId = (vec.params.getOrNull(1) as? V.Ref)?.id, provenance = prov)
            }, { emptyList() })
            .also { surf -> surf.prepare = { loops -> fitSlideRange(loops, profile, m, dHat, vmin, vmax) } }
    }

    /**
     * Sets vmin and vmax from the loops' slide distances. When there are no points, or all points
     * slide the same distance, the 0..1 default stays.
     */
    private fun fitSlideRange(loops: List<LoopPts>, profile: List<Vec3>, m: Int, dHat: Vec3, vmin: Ref.DoubleRef, vmax: Ref.DoubleRef) {
        var lo = Double.MAX_VALUE; var hi = -Double.MAX_VALUE
        for (l in loops) for (p in l.pts) {
            val t = nearestOnPolyline(profile, p, dHat)
            val sl = (p - extrusionCurveAt(m, profile, t)).dot(dHat)
            lo = min(lo, sl); hi = max(hi, sl)
        }
        if (lo < hi) { vmin.element = lo; vmax.element = hi }
    }

    /**
     * The revolution's parameter 1 is the profile and parameter 2 the axis placement, whose
     * location and direction default to the origin and +Z.
     */
    private fun revolutionSurface(s: Instance, sign: Double): Surf? {
        val curve = file.deref(s.params.getOrNull(1)) ?: return null
        val ax = file.deref(s.params.getOrNull(2)) ?: return null
        val loc = file.deref(ax.params.getOrNull(1))?.let { pointOf(it) } ?: Vec3(0.0, 0.0, 0.0)
        val axis = (file.deref(ax.params.getOrNull(2))?.let { dirOf(it) } ?: Vec3(0.0, 0.0, 1.0)).normalized()
        val poly = sampleProfile(curve) ?: return null
        if (poly.size < 2) return null
        val m = poly.size - 1
        val twoPi = 0.0 to 2 * PI
        val ev = RevolutionEval(twoPi, this, loc, axis, sign, m, poly)
        val closedProfile = poly.first().distanceTo(poly.last()) < 1e-9
        // A closed profile makes v periodic, so v is reduced to [0, 1).
        val eval: (Double, Double) -> Pair<Vec3, Vec3> = if (closedProfile) { u, v -> ev(u, v - floor(v)) } else ev
        // Reference direction: from the axis to the profile's first off-axis point.
        val refPt = poly.firstOrNull { val d = it - loc; (d - axis * d.dot(axis)).length() > 1e-9 } ?: poly[0]
        // The frame's x axis runs from the axis towards the profile's first point off the axis, so
        // u = 0 lies on the profile.
        val f = Frame.from(loc, axis, refPt - loc)
        // u is the angle about the axis as a 0..1 turn. The point is rotated back by that angle
        // onto the profile's half-plane, and v is the nearest profile position.
        val inverse: (Vec3) -> DoubleArray = { p ->
            val d = p - loc
            val ang = atan2(d.dot(f.yAxis), d.dot(f.xAxis))
            val back = rotateAboutAxis(p, loc, axis, -ang)
            doubleArrayOf(angleUnit(ang, twoPi), nearestOnPolyline(poly, back, null))
        }
        // Points on the axis are singular, and toUv gives them their neighbours' u.
        return Surf("SURFACE_OF_REVOLUTION", f, eval, inverse, true, closedProfile, null,
            { p -> val d = p - loc; (d - axis * d.dot(axis)).length() < 1e-9 }, false,
            { _, _ -> null }, { emptyList() })
    }

    /** The swept curve of an extrusion or revolution as a polyline (full parameter range). */
    private fun sampleProfile(curve: Instance): List<Vec3>? {
        // A trimmed curve's bounds are kept and its basis curve sampled between them; an untrimmed
        // curve uses its full range.
        val tol = chordTol()
        var c: Instance = curve
        var bounds: Pair<Double?, Double?> = null to null
        c.record("TRIMMED_CURVE")?.let { tc ->
            bounds = trimParam(tc.params.getOrNull(2)) to trimParam(tc.params.getOrNull(3))
            c = file.deref(tc.params.getOrNull(1)) ?: return null
        }
        return when {
            has(c, "B_SPLINE_CURVE_WITH_KNOTS") -> NurbsCurve.fromStep(c, file)?.let { n ->
                adaptiveCurve(bounds.first ?: n.uMin, bounds.second ?: n.uMax, tol) { n.point(it) }
            }
            c.type == "CIRCLE" || c.type == "ELLIPSE" -> {
                val f = frameOf(file.deref(c.params.getOrNull(1)))
                val r1 = num(c.params.getOrNull(2)); val r2 = if (c.type == "ELLIPSE") num(c.params.getOrNull(3)) else r1
                // Trim parameters are in file angle units and are converted to radians.
                val a0 = (bounds.first ?: 0.0) * angleScale
                // With no end bound the default is 2π expressed in file angle units, which the
                // multiplication turns back into 2π.
                val a1 = (bounds.second ?: (2 * PI / angleScale)) * angleScale
                sampleArc(f.origin, f.xAxis, f.yAxis, r1, r2, a0, a1 - a0, arcStep(max(r1, r2), tol))
            }
            c.type == "LINE" -> {
                val p = file.deref(c.params.getOrNull(1))?.let { pointOf(it) } ?: return null
                val vec = file.deref(c.params.getOrNull(2)) ?: return null
                val d = (file.deref(vec.params.getOrNull(1))?.let { dirOf(it) } ?: return null).normalized()
                // Parameter 2 is the vector's magnitude; a value that is not positive reads as 1.
                val mag = num(vec.params.getOrNull(2)).takeIf { it > 0 } ?: 1.0
                // An untrimmed line runs ±1000 parameter units either side of its point.
                val t0 = bounds.first ?: -1e3; val t1 = bounds.second ?: 1e3
                listOf(p + d * (t0 * mag), p + d * (t1 * mag))
            }
            has(c, "POLYLINE") -> (c.params.getOrNull(1) as? V.Lst)?.items?.mapNotNull { file.deref(it)?.let { p -> pointOf(p) } }
            else -> null
        }
    }

    /**
     * Returns (segment index + fraction) / m for the nearest point. Example: with m = 4 and the
     * nearest point halfway along segment 2, (2 + 0.5) / 4 = 0.625. A non-null projectAlong is
     * removed from every point first, so it must be a unit vector.
     */
    private fun nearestOnPolyline(poly: List<Vec3>, p: Vec3, projectAlong: Vec3?): Double {
        fun flat(q: Vec3) = if (projectAlong == null) q else q - projectAlong * q.dot(projectAlong)
        val fp = flat(p)
        val m = poly.size - 1
        var best = Double.MAX_VALUE; var bestT = 0.0
        for (i in 0 until m) {
            val a = flat(poly[i]); val b = flat(poly[i + 1])
            val ab = b - a
            val l2 = ab.dot(ab)
            val t = if (l2 < 1e-30) 0.0 else ((fp - a).dot(ab) / l2).coerceIn(0.0, 1.0)
            val d = fp.distanceTo(a + ab * t)
            if (d < best) { best = d; bestT = (i + t) / m }
        }
        return bestT
    }

    // ---------------------------------------------------------------- trimming and refinement

    private class UvV(val u: Double, val v: Double, val p: Vec3, val n: Vec3, val id: Int)

    /** A UV ring with the 3D point of each vertex; synthetic vertices (domain edges) are not on a real edge. */
    private class Ring(val uv: MutableList<DoubleArray>, val p: MutableList<Vec3>, val synth: MutableList<Boolean>)

    /**
     * Maps loops to UV rings, closes winding loops, picks the outer ring, shifts holes into its u
     * span and triangulates with Earcut. Curved faces then get grid points and Delaunay flips
     * before refined emission. It returns false when no triangulation can be made, and
     * tessellateFace then falls back to a planar fan.
     */
    private fun trimAndEmit(surf: Surf, loops0: List<LoopPts>, acc: ShapeAcc, tol: Double, face: Instance): Boolean {
        /**
         * Must run before toUv, because an extrusion's inverse reads the slide range it sets.
         */
        surf.prepare(loops0)
        /**
         * Vertex loops and single points cannot form rings.
         */
        val loops = loops0.filter { it.pts.size >= 2 }
        val uvLoops = ArrayList<Ring>()
        var outerIdx = -1
        for (l in loops) {
            val ring = toUv(surf, l.pts)
            if (ring.uv.size < 2) continue
            // Remembers the first loop marked outer among the rings kept.
            if (l.outer && outerIdx < 0) outerIdx = uvLoops.size
            uvLoops.add(ring)
        }
        // Loops that wind once around a periodic direction bound a band or a cap: close them along the domain.
        val closed = closeWindingLoops(surf, uvLoops)
        /**
         * closeWindingLoops returns the same Ring object for ordinary loops, so identity finds the
         * outer ring again. An outer loop that was closed or joined becomes a new object and loses
         * its mark.
         */
        outerIdx = if (outerIdx >= 0) closed.indexOfFirst { it === uvLoops[outerIdx] } else -1
        if (closed.isEmpty()) {
            // A face bounded only by vertex loops covers the whole surface (a full sphere or torus).
            val dom = surf.fullDomain ?: return false
            // The full domain is used only when no loop has three or more points, i.e. the face
            // has just vertex or two-point loops.
            if (loops.any { it.pts.size >= 3 }) return false
            closed.add(rect(surf, dom[0], dom[1], dom[2], dom[3]))
        }
        // Outer ring: the one marked, else the largest.
        val areas = closed.map { abs(area2(it.uv)) }
        /**
         * The largest ring by absolute UV area is the default outer ring.
         */
        var oi = closed.indices.maxByOrNull { areas[it] } ?: return false
        /**
         * The marked outer ring wins only if its area is more than half the largest, which guards
         * against a mark on a sliver.
         */
        if (outerIdx in closed.indices && areas[outerIdx] > 0.5 * areas[oi]) oi = outerIdx
        val rings = ArrayList<Ring>()
        rings.add(closed[oi])
        val outerU = closed[oi].uv.let { r -> r.minOf { it[0] } to r.maxOf { it[0] } }
        for ((i, r) in closed.withIndex()) {
            if (i == oi) continue
            if (surf.periodicU) {
                // Shift holes by whole periods so they lie inside the outer ring's u span.
                val cu = r.uv.sumOf { it[0] } / r.uv.size
                // Holes whose mean u lies outside the outer ring's u span are moved by whole
                // periods.
                if (cu < outerU.first || cu > outerU.second) {
                    // Example: outer span 0.2..0.9 and a hole centred at 1.5 give floor(1.3) = 1
                    // and a centre of 0.5. A hole at −0.5 gives floor(−0.7) = −1, so it moves up
                    // one period to 0.5.
                    val shift = floor(cu - outerU.first)
                    r.uv.forEach { it[0] -= shift }
                }
            }
            rings.add(r)
        }
        // Flat array for earcut.
        val verts = ArrayList<UvV>()
        val data = ArrayList<Double>()
        val holes = ArrayList<Int>()
        /**
         * Edges between consecutive real loop vertices. Synthetic domain edges are left out, so
         * they can be flipped and split.
         */
        val boundary = HashSet<Long>()
        for ((ri, ring) in rings.withIndex()) {
            // Earcut takes the start index of each hole in the flat vertex list.
            if (ri > 0) holes.add(verts.size)
            val start = verts.size
            for ((k, uv) in ring.uv.withIndex()) {
                // The normal at each ring vertex is taken from the surface evaluator, not from the
                // loop.
                val n = surf.eval(uv[0], uv[1]).second
                verts.add(UvV(uv[0], uv[1], ring.p[k], n, verts.size))
                data.add(uv[0]); data.add(uv[1])
            }
            val cnt = verts.size - start
            for (k in 0 until cnt) {
                val k2 = (k + 1) % cnt
                // A ring edge is a boundary edge only when both of its ends are real loop points.
                if (!ring.synth[k] && !ring.synth[k2]) boundary.add(edgeKey(start + k, start + k2))
            }
        }
        if (verts.size < 3) return false
        /**
         * Triangle indices refer to verts, since data and verts are filled in the same order.
         */
        val tri = Earcut.triangulate(data.toDoubleArray(), holes.toIntArray(), 2).toMutableList()
        if (tri.isEmpty()) return false
        if (!surf.planar) {
            // The scale is measured on the outer ring, so flips and grid spacing judge UV
            // distances as model lengths.
            val (su, sv) = metricScale(surf, rings[0].uv)
            insertGridPoints(surf, rings, verts, tri, su, sv, tol)
            delaunayFlips(tri, verts, su, sv, boundary)
        }
        /**
         * The part's remaining triangle budget, but never less than 64 for this face.
         */
        val budget = max(64, quality.maxPartTris - acc.mb.triCount)
        emitRefined(surf, verts, tri, boundary, tol, budget, acc)
        return true
    }

    /** Model length of one unit of u and of v near the middle of the ring, so UV angles can be judged as on the surface. */
    private fun metricScale(surf: Surf, ring: List<DoubleArray>): Pair<Double, Double> {
        // Central differences at the centre of the ring's UV box with h = 1e-3. Example: moving
        // 0.002 in u moves the point 0.1, so su = 50.
        val cu = (ring.minOf { it[0] } + ring.maxOf { it[0] }) / 2
        val cv = (ring.minOf { it[1] } + ring.maxOf { it[1] }) / 2
        val h = 1e-3
        val su = surf.eval(cu + h, cv).first.distanceTo(surf.eval(cu - h, cv).first) / (2 * h)
        val sv = surf.eval(cu, cv + h).first.distanceTo(surf.eval(cu, cv - h).first) / (2 * h)
        // A zero or NaN scale falls back to 1 in both directions.
        if (!(su > 1e-12) || !(sv > 1e-12)) return 1.0 to 1.0
        return su to sv
    }

    /**
     * Adds interior grid vertices to a curved face's triangulation, spaced so that the surface turns by at
     * most one arc step between them, skipping points outside the rings or too close to a loop.
     */
    private fun insertGridPoints(surf: Surf, rings: List<Ring>, verts: MutableList<UvV>, tri: MutableList<Int>, su: Double, sv: Double, tol: Double) {
        // Grid lines span the box of all rings. Only points inside the rings, away from the loops,
        // inside a triangle are added, each splitting its triangle into three.
        val all = rings.flatMap { it.uv }
        val u0 = all.minOf { it[0] }; val u1 = all.maxOf { it[0] }
        val v0 = all.minOf { it[1] }; val v1 = all.maxOf { it[1] }
        if (u1 - u0 < 1e-12 || v1 - v0 < 1e-12) return
        // Walks three lines of 33 samples each, at a quarter, half and three quarters across, and
        // sums the normal's turning and the length. len / turn is the bend radius used for
        // arcStep.
        fun divisions(alongU: Boolean): Int {
            var best = 1
            for (f in doubleArrayOf(0.25, 0.5, 0.75)) {
                var turn = 0.0; var len = 0.0
                var prev: Pair<Vec3, Vec3>? = null
                for (k in 0..32) {
                    val t = k / 32.0
                    val e = if (alongU) surf.eval(u0 + (u1 - u0) * t, v0 + (v1 - v0) * f) else surf.eval(u0 + (u1 - u0) * f, v0 + (v1 - v0) * t)
                    if (prev != null) {
                        turn += acos(prev.second.normalized().dot(e.second.normalized()).coerceIn(-1.0, 1.0))
                        len += prev.first.distanceTo(e.first)
                    }
                    prev = e
                }
                // Flat lines add nothing. Example: a turn of π/2 over 15.7 units (radius 10) with
                // tol 0.01 gives step 0.0894, and π/2 / 0.0894 × √2 ≈ 24.9, so 25 divisions at
                // gridScale 1.
                if (turn < 1e-6) continue
                // Spaced so that cell diagonals, not only cell sides, stay within the chord tolerance.
                val n = ceil(turn / arcStep(len / turn, tol) * sqrt(2.0) * quality.gridScale).toInt()
                best = max(best, n)
            }
            return best.coerceIn(1, MAX_GRID_DIVISIONS)
        }
        val nu = divisions(true); val nv = divisions(false)
        // One division in both directions has no interior grid line, so nothing is added.
        if (nu <= 1 && nv <= 1) return
        val segs = ArrayList<DoubleArray>()
        // Loop segments in the scaled metric, for the distance test.
        for (r in rings) for (k in r.uv.indices) {
            val a = r.uv[k]; val b = r.uv[(k + 1) % r.uv.size]
            segs.add(doubleArrayOf(a[0] * su, a[1] * sv, b[0] * su, b[1] * sv))
        }
        // Smallest grid cell side in the scaled metric.
        val cell = min((u1 - u0) * su / nu, (v1 - v0) * sv / nv)
        for (i in 1 until nu) for (j in 1 until nv) {
            val u = u0 + (u1 - u0) * i / nu; val v = v0 + (v1 - v0) * j / nv
            if (!insideRings(rings, u, v)) continue
            val x = u * su; val y = v * sv
            // Points within 0.35 of a cell from any loop segment are skipped, which avoids slivers
            // along the boundary.
            if (segs.any { segDist(x, y, it) < 0.35 * cell }) continue
            // A point that lies on an edge or outside every triangle is skipped.
            val t = locate(tri, verts, u, v) ?: continue
            val (p, n) = surf.eval(u, v)
            val id = verts.size
            verts.add(UvV(u, v, p, n, id))
            // The found triangle (a, b, c) becomes (a, b, id), and (b, c, id) and (c, a, id) are
            // appended, keeping the winding.
            val a = tri[t * 3]; val b = tri[t * 3 + 1]; val c = tri[t * 3 + 2]
            tri[t * 3 + 2] = id
            tri.add(b); tri.add(c); tri.add(id)
            tri.add(c); tri.add(a); tri.add(id)
        }
    }

    /**
     * Even–odd test over all rings together, so points inside holes count as outside.
     */
    private fun insideRings(rings: List<Ring>, u: Double, v: Double): Boolean {
        var inside = false
        for (r in rings) {
            val n = r.uv.size
            var j = n - 1
            for (i in 0 until n) {
                val a = r.uv[i]; val b = r.uv[j]
                // The horizontal ray to +u crosses edge a–b; the first condition keeps horizontal
                // edges out, so the division never divides by zero.
                if ((a[1] > v) != (b[1] > v) && u < (b[0] - a[0]) * (v - a[1]) / (b[1] - a[1]) + a[0]) inside = !inside
                j = i
            }
        }
        return inside
    }

    /**
     * Distance from (x, y) to the segment, with the projection clamped to its ends. A zero-length
     * segment measures to its start.
     */
    private fun segDist(x: Double, y: Double, s: DoubleArray): Double {
        val dx = s[2] - s[0]; val dy = s[3] - s[1]
        val l2 = dx * dx + dy * dy
        val t = if (l2 < 1e-30) 0.0 else (((x - s[0]) * dx + (y - s[1]) * dy) / l2).coerceIn(0.0, 1.0)
        val ex = s[0] + dx * t - x; val ey = s[1] + dy * t - y
        return sqrt(ex * ex + ey * ey)
    }

    /**
     * A linear scan using barycentric weights. Only points strictly inside, all weights above
     * 1e-12, are accepted, and degenerate triangles are skipped.
     */
    private fun locate(tri: List<Int>, verts: List<UvV>, u: Double, v: Double): Int? {
        for (t in 0 until tri.size / 3) {
            val a = verts[tri[t * 3]]; val b = verts[tri[t * 3 + 1]]; val c = verts[tri[t * 3 + 2]]
            val d = (b.u - a.u) * (c.v - a.v) - (b.v - a.v) * (c.u - a.u)
            if (abs(d) < 1e-300) continue
            val l1 = ((b.u - u) * (c.v - v) - (b.v - v) * (c.u - u)) / d
            val l2 = ((c.u - u) * (a.v - v) - (c.v - v) * (a.u - u)) / d
            val l3 = 1 - l1 - l2
            if (l1 > 1e-12 && l2 > 1e-12 && l3 > 1e-12) return t
        }
        return null
    }

    /** Lawson flips towards a Delaunay triangulation in the scaled UV metric; loop edges never flip. */
    private fun delaunayFlips(tri: MutableList<Int>, verts: List<UvV>, su: Double, sv: Double, boundary: Set<Long>) {
        // Coordinates in the scaled metric, so circumcircle tests follow distances on the surface.
        fun x(i: Int) = verts[i].u * su
        fun y(i: Int) = verts[i].v * sv
        fun orient(a: Int, b: Int, c: Int) = (x(b) - x(a)) * (y(c) - y(a)) - (y(b) - y(a)) * (x(c) - x(a))
        fun inCircle(a: Int, b: Int, c: Int, d: Int): Double {
            val adx = x(a) - x(d); val ady = y(a) - y(d)
            val bdx = x(b) - x(d); val bdy = y(b) - y(d)
            val cdx = x(c) - x(d); val cdy = y(c) - y(d)
            val ad = adx * adx + ady * ady; val bd = bdx * bdx + bdy * bdy; val cd = cdx * cdx + cdy * cdy
            return adx * (bdy * cd - bd * cdy) - ady * (bdx * cd - bd * cdx) + ad * (bdx * cdy - bdy * cdx)
        }
        val n = tri.size / 3
        // Every triangle is first turned counter-clockwise, which the orientation and in-circle
        // tests below need.
        for (t in 0 until n) if (orient(tri[t * 3], tri[t * 3 + 1], tri[t * 3 + 2]) < 0) {
            val k = tri[t * 3 + 1]; tri[t * 3 + 1] = tri[t * 3 + 2]; tri[t * 3 + 2] = k
        }
        // At most 32 passes. Within a pass each triangle changes at most once, and edgeMap is not
        // updated after a flip.
        for (pass in 0 until 32) {
            val edgeMap = HashMap<Long, Int>()
            val touched = BooleanArray(n)
            var flips = 0
            for (t in 0 until n) for (e in 0..2) {
                if (touched[t]) break
                val a = tri[t * 3 + e]; val b = tri[t * 3 + (e + 1) % 3]
                val key = edgeKey(a, b)
                if (key in boundary) continue
                // The first sighting of an edge stores its half-edge; the second returns the first
                // triangle's half-edge.
                val other = edgeMap.putIfAbsent(key, t * 3 + e) ?: continue
                val t2 = other / 3
                if (t2 == t || touched[t2]) continue
                val c = tri[t * 3 + (e + 2) % 3]
                val d = tri[t2 * 3 + (other % 3 + 2) % 3]
                // Flips only when the quad a–d–b–c is strictly convex, so the new diagonal c–d
                // lies inside it.
                if (orient(a, d, c) <= 0 || orient(d, b, c) <= 0) continue
                val scale = (su * su + sv * sv)
                // Positive means d lies inside the circumcircle of a, b, c. The threshold scales
                // with the metric so rounding noise does not flip.
                if (inCircle(a, b, c, d) <= 1e-12 * scale * scale) continue
                // Both triangles now share the diagonal c–d and stay counter-clockwise.
                tri[t * 3] = a; tri[t * 3 + 1] = d; tri[t * 3 + 2] = c
                tri[t2 * 3] = d; tri[t2 * 3 + 1] = b; tri[t2 * 3 + 2] = c
                touched[t] = true; touched[t2] = true
                flips++
            }
            if (flips == 0) break
        }
    }

    /**
     * The four corners of a UV box, all marked synthetic, so none of its edges count as boundary.
     */
    private fun rect(surf: Surf, u0: Double, v0: Double, u1: Double, v1: Double): Ring {
        val uv = mutableListOf(doubleArrayOf(u0, v0), doubleArrayOf(u1, v0), doubleArrayOf(u1, v1), doubleArrayOf(u0, v1))
        return Ring(uv, uv.map { surf.eval(it[0], it[1]).first }.toMutableList(), MutableList(4) { true })
    }

    /**
     * Order-free key: (7, 3) and (3, 7) both give (3 shl 32) or 7.
     */
    private fun edgeKey(a: Int, b: Int): Long = if (a < b) (a.toLong() shl 32) or b.toLong() else (b.toLong() shl 32) or a.toLong()

    /**
     * Twice the signed area, positive for counter-clockwise rings.
     */
    private fun area2(r: List<DoubleArray>): Double {
        var a = 0.0
        for (i in r.indices) { val p = r[i]; val q = r[(i + 1) % r.size]; a += p[0] * q[1] - q[0] * p[1] }
        return a
    }

    /** Unit-UV of loop points, unwrapped along periodic directions; surface singular points take their neighbours' u. */
    private fun toUv(surf: Surf, pts: List<Vec3>): Ring {
        // Unit UV from the surface's inverse and a singular flag for each loop point.
        val raw = pts.map { surf.uvOf(it) }
        val sing = pts.map { surf.singular(it) }
        val outUv = ArrayList<DoubleArray>(); val outP = ArrayList<Vec3>()
        var prev: DoubleArray? = null
        for (i in pts.indices) {
            val uv = raw[i].copyOf()
            if (prev != null) {
                // Shifts by whole periods to the turn nearest the previous point. Example:
                // previous 0.95 and raw 0.02 give round(0.93) = 1, so 1.02.
                if (surf.periodicU) uv[0] += Math.round(prev[0] - uv[0]).toDouble()
                if (surf.periodicV) uv[1] += Math.round(prev[1] - uv[1]).toDouble()
            }
            if (!sing[i]) { outUv.add(uv); outP.add(pts[i]); prev = uv; continue }
            // A pole or apex: keep one copy at the previous point's u and one at the next point's u.
            val nextIdx = (1 until pts.size).map { (i + it) % pts.size }.firstOrNull { !sing[it] }
            // A singular point takes the previous point's u and the next regular point's u, so the
            // pole becomes a segment at constant v between them.
            val prevU = prev?.get(0)
            var nextU = nextIdx?.let { raw[it][0] }
            // The next point's u is moved onto the previous point's turn before comparing.
            if (nextU != null && prevU != null && surf.periodicU) nextU += Math.round(prevU - nextU).toDouble()
            val u1 = prevU ?: nextU ?: uv[0]
            val u2 = nextU ?: u1
            outUv.add(doubleArrayOf(u1, uv[1])); outP.add(pts[i])
            // A second copy only when the two u values differ, so a pole that the loop passes
            // straight through stays one point.
            if (abs(u2 - u1) > 1e-9) { outUv.add(doubleArrayOf(u2, uv[1])); outP.add(pts[i]) }
            prev = outUv.last()
        }
        // Drop consecutive duplicates.
        val u = ArrayList<DoubleArray>(); val p = ArrayList<Vec3>()
        // Neighbours that are equal within 1e-12 in both coordinates are dropped.
        for (i in outUv.indices) {
            if (u.isNotEmpty() && abs(u.last()[0] - outUv[i][0]) < 1e-12 && abs(u.last()[1] - outUv[i][1]) < 1e-12) continue
            u.add(outUv[i]); p.add(outP[i])
        }
        // A closing point equal to the first is dropped, keeping the ring open-ended.
        if (u.size > 1 && abs(u.last()[0] - u[0][0]) < 1e-12 && abs(u.last()[1] - u[0][1]) < 1e-12) { u.removeAt(u.size - 1); p.removeAt(p.size - 1) }
        return Ring(u, p, MutableList(u.size) { false })
    }

    /**
     * Rings ready for earcut. A loop whose unwrapped u ends a whole period from its start (a circle
     * round a cylinder, cone or sphere without a seam edge) is not a ring in UV: one such loop is
     * closed along the domain edge on the face's side, two are joined into a band.
     */
    private fun closeWindingLoops(surf: Surf, uvLoops: List<Ring>): MutableList<Ring> {
        // Splits loops into ordinary rings and loops whose net u change is one whole turn. One
        // winding loop is capped along a domain edge, and two are joined into a band.
        val out = ArrayList<Ring>()
        val winding = ArrayList<Ring>()
        for (l in uvLoops) {
            // Net u change over the loop including the short closing step. Example: u running 0.0
            // → 0.97 with a closing step of 0.03 gives 1.0.
            val wrap = if (surf.periodicU) (l.uv.last()[0] - l.uv.first()[0]) + stepBack(l.uv) else 0.0
            // Within 0.25 of one full turn counts as winding.
            if (surf.periodicU && abs(abs(wrap) - 1.0) < 0.25) winding.add(l) else out.add(l)
        }
        if (winding.isEmpty()) return out
        // All loop v values, used for the cap edge when the surface has no full domain.
        val vs = uvLoops.flatMap { r -> r.uv.map { it[1] } }
        val dom = surf.fullDomain
        // Copies the ring and appends its first point shifted one period in the loop's direction,
        // so the ring spans a full turn.
        fun openRing(l: Ring): Ring {
            val r = Ring(l.uv.map { it.copyOf() }.toMutableList(), l.p.toMutableList(), l.synth.toMutableList())
            // Close the turn: repeat the first point one period on.
            val dir = if (l.uv.last()[0] > l.uv.first()[0]) 1.0 else -1.0
            // The added point is synthetic, so this closing edge is not a boundary edge.
            r.uv.add(doubleArrayOf(l.uv.first()[0] + dir, l.uv.first()[1])); r.p.add(l.p.first()); r.synth.add(true)
            return r
        }
        if (winding.size == 1) {
            val r = openRing(winding[0])
            // The face lies left of its loop; a loop running +u has the face on its +v side.
            val upSide = r.uv.last()[0] > r.uv.first()[0]
            // The cap runs along the domain's top or bottom v, or, without a domain, the loops'
            // highest or lowest v.
            val vEdge = if (dom != null) (if (upSide) dom[3] else dom[1]) else (if (upSide) vs.max() else vs.min())
            val uEnd = r.uv.last()[0]; val uStart = r.uv.first()[0]
            // Two synthetic corners at the cap's v close the ring back to the start.
            r.uv.add(doubleArrayOf(uEnd, vEdge)); r.p.add(surf.eval(uEnd, vEdge).first); r.synth.add(true)
            r.uv.add(doubleArrayOf(uStart, vEdge)); r.p.add(surf.eval(uStart, vEdge).first); r.synth.add(true)
            out.add(r)
        } else {
            val a = openRing(winding[0])
            val b0 = openRing(winding[1])
            // Walk the second ring in the opposite u direction, starting where the first ends.
            val aForward = a.uv.last()[0] > a.uv.first()[0]
            // When both loops run the same way, the second is reversed so the band goes out along
            // one and back along the other.
            val bForward = b0.uv.last()[0] > b0.uv.first()[0]
            // The reversed ring is built from copies, so the shift below does not change the
            // original arrays.
            val b = if (aForward == bForward) Ring(b0.uv.asReversed().map { it.copyOf() }.toMutableList(), b0.p.asReversed().toMutableList(), b0.synth.asReversed().toMutableList()) else b0
            // Whole periods that bring the second ring's start onto the turn where the first ring
            // ends.
            val shift = Math.round(a.uv.last()[0] - b.uv.first()[0]).toDouble()
            b.uv.forEach { it[0] += shift }
            out.add(Ring((a.uv + b.uv).toMutableList(), (a.p + b.p).toMutableList(), (a.synth + b.synth).toMutableList()))
        }
        return out
    }

    private fun stepBack(l: List<DoubleArray>): Double {
        // The closing step from the last point back to the first, taken the short way round.
        var d = l.first()[0] - l.last()[0]
        // Reduces the closing step to the short way round. Example: first 0.0 and last 0.97 give
        // −0.97 + 1 = 0.03.
        d -= Math.round(d).toDouble()
        return d
    }

    /**
     * Splits triangles whose edges stray from the surface or turn the normal too far, then emits
     * them in millimetres. Midpoints are shared per edge, and splitting stops at depth 10 or at
     * the triangle budget.
     */
    private fun emitRefined(surf: Surf, verts0: List<UvV>, tri: List<Int>, boundary: Set<Long>, tol: Double, budget: Int, acc: ShapeAcc) {
        val verts = ArrayList(verts0)
        val mids = HashMap<Long, Int>()
        // Interior edges split when they stray from the surface by more than the chord tolerance, or
        // turn the normal further than the arc step used on the face's edges allows.
        val maxAngle = PI / 8 / quality.arcScale * 1.6 / quality.gridScale.coerceAtLeast(0.1)
        // The sag tolerance tightens as gridScale grows. Example: with arcScale and gridScale at
        // 1, maxAngle is π/8 × 1.6 ≈ 0.628 rad, and sagTol equals tol.
        val sagTol = tol / quality.gridScale.coerceAtLeast(0.1)
        // Planar faces and loop edges are not split, so face borders keep exactly the loop's
        // points.
        fun long(a: Int, b: Int): Boolean {
            if (surf.planar) return false
            if (edgeKey(a, b) in boundary) return false
            val va = verts[a]; val vb = verts[b]
            val m = surf.eval((va.u + vb.u) / 2, (va.v + vb.v) / 2).first
            if (m.distanceTo((va.p + vb.p) * 0.5) > sagTol) return true
            val c = va.n.dot(vb.n)
            return c < cos(maxAngle)
        }
        // Cached per edge, so the two triangles that share an edge use one midpoint vertex and
        // leave no crack.
        fun mid(a: Int, b: Int): Int {
            val k = edgeKey(a, b)
            mids[k]?.let { return it }
            val va = verts[a]; val vb = verts[b]
            val u = (va.u + vb.u) / 2; val v = (va.v + vb.v) / 2
            val (p, n) = surf.eval(u, v)
            val id = verts.size
            verts.add(UvV(u, v, p, n, id))
            mids[k] = id
            return id
        }
        val out = ArrayList<IntArray>()
        val work = ArrayDeque<Pair<IntArray, Int>>()
        for (i in 0 until tri.size / 3) work.add(intArrayOf(tri[i * 3], tri[i * 3 + 1], tri[i * 3 + 2]) to 0)
        while (work.isNotEmpty()) {
            val (t, depth) = work.removeFirst()
            // At the depth limit, or when output plus pending work exceeds the budget, the
            // triangle is kept as it is.
            if (depth >= 10 || out.size + work.size > budget) { out.add(t); continue }
            val l0 = long(t[0], t[1]); val l1 = long(t[1], t[2]); val l2 = long(t[2], t[0])
            val cnt = (if (l0) 1 else 0) + (if (l1) 1 else 0) + (if (l2) 1 else 0)
            if (cnt == 0) { out.add(t); continue }
            val d = depth + 1
            // All three edges long: four triangles from the three edge midpoints.
            if (cnt == 3) {
                val a = mid(t[0], t[1]); val b = mid(t[1], t[2]); val c = mid(t[2], t[0])
                work.add(intArrayOf(t[0], a, c) to d); work.add(intArrayOf(a, t[1], b) to d)
                work.add(intArrayOf(c, b, t[2]) to d); work.add(intArrayOf(a, b, c) to d)
                continue
            }
            // Rotate so that edge 0 (t0-t1) is long.
            val r = if (l0 && (cnt == 1 || l1)) 0 else if (l1 && (cnt == 1 || l2)) 1 else 2
            // With two long edges, r is chosen so edges x–y and y–z are the long ones. Example:
            // edges 1 and 2 long give r = 1.
            val x = t[r]; val y = t[(r + 1) % 3]; val z = t[(r + 2) % 3]
            val m0 = mid(x, y)
            if (cnt == 1) {
                // One long edge is bisected into two triangles sharing z.
                work.add(intArrayOf(x, m0, z) to d); work.add(intArrayOf(m0, y, z) to d)
            } else {
                val m1 = mid(y, z)
                // Two long edges give three triangles from their two midpoints.
                work.add(intArrayOf(m0, y, m1) to d); work.add(intArrayOf(x, m0, m1) to d); work.add(intArrayOf(x, m1, z) to d)
            }
        }
        for (t in out) {
            val a = verts[t[0]]; val b = verts[t[1]]; val c = verts[t[2]]
            // Triangles with nearly zero area are dropped.
            val g = (b.p - a.p).cross(c.p - a.p)
            if (g.length() < 1e-18) continue
            val nSum = a.n + b.n + c.n
            // Winding is flipped when the geometric normal points against the sum of the vertex
            // normals. Positions go to millimetres; normals are unchanged.
            if (g.dot(nSum) >= 0) acc.mb.tri(a.p * unitScale, a.n, b.p * unitScale, b.n, c.p * unitScale, c.n)
            else acc.mb.tri(a.p * unitScale, a.n, c.p * unitScale, c.n, b.p * unitScale, b.n)
            // Bounds stay in file units, like the rest of the accumulator.
            acc.bounds.add(a.p); acc.bounds.add(b.p); acc.bounds.add(c.p)
        }
    }

    /** Last resort: triangulate the loops in their best-fit plane. */
    private fun planarFallback(loops: List<LoopPts>, acc: ShapeAcc, sense: Boolean): Boolean {
        // Uses loops with at least three points. The normal comes from the outer loop's
        // cross-product sum and the origin from the mean of all points. A zero normal gives false,
        // and so does an empty triangulation.
        val rings = loops.filter { it.pts.size >= 3 }
        if (rings.isEmpty()) return false
        val all = rings.flatMap { it.pts }
        var n = Vec3(0.0, 0.0, 0.0)
        val outer = rings.firstOrNull { it.outer } ?: rings.first()
        for (i in outer.pts.indices) n = n + outer.pts[i].cross(outer.pts[(i + 1) % outer.pts.size])
        if (n.length() < 1e-18) return false
        val c = all.fold(Vec3(0.0, 0.0, 0.0)) { s, p -> s + p } * (1.0 / all.size)
        val f = Frame.from(c, n, null)
        // The outer loop goes first and the rest are holes, matching Earcut's hole-start
        // convention.
        val ordered = listOf(outer) + rings.filter { it !== outer }
        val data = ArrayList<Double>(); val holes = ArrayList<Int>(); val pts = ArrayList<Vec3>()
        for ((i, r) in ordered.withIndex()) {
            if (i > 0) holes.add(pts.size)
            for (p in r.pts) { val (u, v) = f.toUV(p); data.add(u); data.add(v); pts.add(p) }
        }
        val tri = Earcut.triangulate(data.toDoubleArray(), holes.toIntArray(), 2)
        if (tri.isEmpty()) return false
        val nn = f.zAxis
        for (k in 0 until tri.size / 3) {
            val a = pts[tri[k * 3]]; val b = pts[tri[k * 3 + 1]]; val cc = pts[tri[k * 3 + 2]]
            val g = (b - a).cross(cc - a)
            // Every triangle takes the frame normal, with the winding chosen to face it.
            if (g.dot(nn) >= 0) acc.mb.tri(a * unitScale, b * unitScale, cc * unitScale, nn) else acc.mb.tri(a * unitScale, cc * unitScale, b * unitScale, nn)
            acc.bounds.add(a); acc.bounds.add(b); acc.bounds.add(cc)
        }
        return true
    }

    // ---------------------------------------------------------------- construction point markers

    /** Types that a CAD system uses for small "point" marker bodies. */
    fun isConstructionPointMarkerCandidate(type: String): Boolean = type in MARKER_CANDIDATE_TYPES

    /** A marker is a tiny closed body: a sphere or solid whose whole extent is below the marker size. */
    fun looksLikeConstructionPointMarker(i: Instance): Boolean {
        // A candidate type whose reachable points and sphere boxes span a diagonal of at most
        // MARKER_MAX_SIZE_MM in millimetres. A candidate with no points found is not a marker.
        if (!isConstructionPointMarkerCandidate(i.type)) return false
        val b = PointBounds()
        collectPoints(i, b, HashSet(), 0)
        if (b.isEmpty()) return false
        return b.diagonal() * unitScale <= MARKER_MAX_SIZE_MM
    }

    private fun collectPoints(i: Instance, b: PointBounds, seen: HashSet<Long>, depth: Int) {
        // Stops at depth 12, at any instance seen before, or once 4000 instances have been
        // visited, which bounds the walk on large graphs.
        if (depth > 12 || !seen.add(i.id) || seen.size > 4000) return
        // A point adds itself and ends this branch.
        pointOf(i)?.takeIf { i.type == "CARTESIAN_POINT" }?.let { b.add(it); return }
        if (i.type == "SPHERICAL_SURFACE") {
            val f = frameOf(file.deref(i.params.getOrNull(1))); val r = num(i.params.getOrNull(2))
            // A sphere adds the box around its centre, since its size is not in any point.
            b.add(f.origin - Vec3(r, r, r)); b.add(f.origin + Vec3(r, r, r))
        }
        // Recurses into every reference in every parameter, lists and typed values included.
        for (r in i.records) for (p in r.params) visitRefs(p) { id -> file[id]?.let { collectPoints(it, b, seen, depth + 1) } }
    }

    /**
     * Depth-first over nested lists and typed parameters, calling f for each reference id.
     */
    private fun visitRefs(v: V, f: (Long) -> Unit) {
        when (v) { is V.Ref -> f(v.id); is V.Lst -> v.items.forEach { visitRefs(it, f) }; is V.Typed -> v.params.forEach { visitRefs(it, f) }; else -> {} }
    }

    /** Marker volumes of a shape: tiny connected mesh components whose snap data would only clutter picking. */
    private fun markerVolumes(acc: ShapeAcc, s: Double): List<MarkerVolume> {
        // Computed once per tessellator over the whole file; each shape keeps only the markers
        // that overlap its own bounds.
        val ids = markerIds
        if (ids.isEmpty()) return emptyList()
        val out = ArrayList<MarkerVolume>()
        for (id in ids) {
            val inst = file[id] ?: continue
            val comp = Component()
            collectPoints(inst, comp.bounds, HashSet(), 0)
            if (comp.bounds.isEmpty()) continue
            val lo = comp.bounds.min() * s; val hi = comp.bounds.max() * s
            // Only markers that belong to this shape's extent.
            val shapeLo = acc.bounds.min() * s; val shapeHi = acc.bounds.max() * s
            // Boxes in millimetres. A marker whose box does not overlap the shape's box is
            // skipped.
            if (hi.x < shapeLo.x || lo.x > shapeHi.x || hi.y < shapeLo.y || lo.y > shapeHi.y || hi.z < shapeLo.z || lo.z > shapeHi.z) continue
            out.add(MarkerVolume(lo, hi))
        }
        return out
    }

    /**
     * Solid B-reps of the file that pass both marker predicates, filtered through two helper
     * objects built on this tessellator.
     */
    private val markerIds: Set<Long> by lazy {
        file.ofType("MANIFOLD_SOLID_BREP").filter(ConstructionMarkerCandidate(this))
            .filter(ConstructionMarkerLooksLike(this)).map(ConstructionMarkerId).toSet()
    }

    /** Axis-aligned bounds accumulated point by point. */
    class PointBounds {
        /**
         * Starts inverted so isEmpty holds until the first finite point arrives.
         */
        private var lx = Double.MAX_VALUE; private var ly = Double.MAX_VALUE; private var lz = Double.MAX_VALUE
        private var hx = -Double.MAX_VALUE; private var hy = -Double.MAX_VALUE; private var hz = -Double.MAX_VALUE
        fun add(p: Vec3) {
            // Non-finite points are ignored, so NaN never reaches the bounds.
            if (!p.isFinite()) return
            lx = min(lx, p.x); ly = min(ly, p.y); lz = min(lz, p.z)
            hx = max(hx, p.x); hy = max(hy, p.y); hz = max(hz, p.z)
        }
        fun isEmpty() = lx > hx
        fun min() = if (isEmpty()) Vec3(0.0, 0.0, 0.0) else Vec3(lx, ly, lz)
        fun max() = if (isEmpty()) Vec3(0.0, 0.0, 0.0) else Vec3(hx, hy, hz)
        /**
         * Zero for empty bounds, otherwise the length of the box diagonal.
         */
        fun diagonal() = if (isEmpty()) 0.0 else min().distanceTo(max())
    }

    /** A marker body's box (millimetres), slightly grown; snap data inside it is pruned. */
    class MarkerVolume(val min: Vec3, val max: Vec3) {
        /**
         * Inclusive on all sides, grown by pad.
         */
        fun contains(p: Vec3, pad: Double): Boolean =
            p.x >= min.x - pad && p.x <= max.x + pad && p.y >= min.y - pad && p.y <= max.y + pad && p.z >= min.z - pad && p.z <= max.z + pad
    }

    companion object {
        /**
         * 250 ms between partial snapshots.
         */
        private const val SNAPSHOT_INTERVAL_NS = 250_000_000L
        /**
         * Largest diagonal, in millimetres, that a marker candidate may span.
         */
        private const val MARKER_MAX_SIZE_MM = 0.5
        /**
         * Caps grid divisions at 256 per direction, so at most 255 × 255 interior points.
         */
        private const val MAX_GRID_DIVISIONS = 256
        private val MARKER_CANDIDATE_TYPES = setOf("MANIFOLD_SOLID_BREP", "SPHERE", "BREP_WITH_VOIDS")
        /**
         * Item types that make a representation contribute a placement.
         */
        private val SHAPE_ITEM_TYPES = setOf(
            "MANIFOLD_SOLID_BREP", "BREP_WITH_VOIDS", "FACETED_BREP", "SHELL_BASED_SURFACE_MODEL",
            "GEOMETRIC_CURVE_SET", "GEOMETRIC_SET",
        )

        /**
         * A pad of 1e-6 in millimetres around each box.
         */
        fun pruneMarkerSnapDataInside(v: List<MarkerVolume>, p: Vec3): Boolean = v.any { it.contains(p, 1e-6) }

        /** Point on the profile polyline ([m] segments) at unit parameter [t]. */
        fun extrusionCurveAt(m: Int, profile: List<Vec3>, t: Double): Vec3 {
            // Example: m = 4 and t = 0.6 give x = 2.4, i = 2, f = 0.4, a point 40% along segment
            // 2. At t = 1, i is clamped to 3 with f = 1, giving the last profile point.
            val x = (t.coerceIn(0.0, 1.0) * m)
            val i = min(x.toInt(), m - 1).coerceAtLeast(0)
            val f = x - i
            return profile[i] + (profile[i + 1] - profile[i]) * f
        }

        fun extrusionTanAt(m: Int, profile: List<Vec3>, t: Double): Vec3 {
            // Direction of the segment containing t, clamped the same way as extrusionCurveAt.
            val i = min((t.coerceIn(0.0, 1.0) * m).toInt(), m - 1).coerceAtLeast(0)
            return (profile[i + 1] - profile[i]).normalized()
        }

        /**
         * Revolution profiles use the same polyline evaluation as extrusions.
         */
        fun revolutionCurveAt(m: Int, poly: List<Vec3>, t: Double): Vec3 = extrusionCurveAt(m, poly, t)

        fun revolutionTanAt(m: Int, poly: List<Vec3>, t: Double): Vec3 = extrusionTanAt(m, poly, t)
    }
}
