/*
 * Turns the bytes of an STL file, binary or ASCII, into a StepModel with one mesh and one node per
 * connected group of triangles. load reads and fingerprints the source. parseStl picks the
 * encoding and yields triangles with checked normals. meshToModel welds nearby vertices into
 * shared ids, maps each undirected edge to the triangles that own it, groups triangles that share
 * edges and builds a BaseMesh for each group. One diagnostics list is passed through every step
 * and collects the entries that end up on the model.
 */
package com.bralevio.step

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.ArrayDeque
import kotlin.math.max
import kotlin.math.roundToLong

/**
 * Holds no mutable state; all working data lives in locals of each load call, and only the two
 * snap caps are shared.
 */
object StlModelImporter : ModelImporter {

    override val format: SourceFormat = SourceFormat.STL

    override fun load(
        source: StepSource,
        quality: TessQuality,
        cache: MeshCache?,
        onProgress: ((Int, Int) -> Unit)?,
        onSnapshot: ((StepModel) -> Unit)?,
    ): StepLoadResult {
        // Parsing and building are not timed apart, so parseMs is reported as 0 and buildMs equals
        // totalMs.
        val t0 = System.nanoTime()
        // Progress is reported as 0 before reading, 1 after reading, 2 and 3 back to back after
        // parsing, then the final step after the model exists.
        onProgress?.invoke(0, STL_IMPORT_PROGRESS_STEPS)
        val bytes = source.readBytes()
        onProgress?.invoke(1, STL_IMPORT_PROGRESS_STEPS)
        // The fingerprint is taken over the raw bytes before parsing, so it depends only on the
        // file content and not on which encoding wins.
        val fingerprint = StepModelCodec.fingerprint(bytes)
        val diagnostics = ArrayList<ImporterDiagnostic>()
        val parsed = parseStl(bytes, diagnostics)
        onProgress?.invoke(2, STL_IMPORT_PROGRESS_STEPS)
        onProgress?.invoke(3, STL_IMPORT_PROGRESS_STEPS)
        val model = meshToModel(parsed, source.label ?: "STL model", fingerprint, diagnostics)
        onProgress?.invoke(STL_IMPORT_PROGRESS_STEPS, STL_IMPORT_PROGRESS_STEPS)
        onSnapshot?.invoke(model)
        val totalMs = (System.nanoTime() - t0) / 1_000_000
        // entityCount is the number of triangles that survived the checks in parseStl; for
        // non-empty input, meshToModel reports the same number as triangleCount.
        val stats = StepLoadStats(
            label = source.label,
            sizeBytes = bytes.size.toLong(),
            totalMs = totalMs,
            parseMs = 0,
            buildMs = totalMs,
            entityCount = parsed.triangles.size,
            triangleCount = model.triangleCount,
            instanceCount = model.instanceCount,
            uniqueMeshCount = model.uniqueMeshCount,
            faceCount = model.faceCount,
            sourceFormat = SourceFormat.STL,
            sourceFingerprint = fingerprint,
        )
        // The importer diagnostics come from the model, which holds the parse entries plus the
        // ones added in meshToModel.
        return StepLoadResult(model, model.diagnostics, stats, model.importerDiagnostics)
    }

    /**
     * Chooses between the binary and ASCII readers, then drops invalid triangles and settles each
     * normal. The Boolean in the pair records whether the binary reader was used.
     */
    private fun parseStl(bytes: ByteArray, diagnostics: MutableList<ImporterDiagnostic>): StlParseResult {
        val binaryTriangles = binaryTriangleCapacity(bytes)
        // Only the first 256 bytes are checked. ISO-8859-1 maps every byte to one char, so
        // decoding cannot fail on binary data.
        val startsLikeAscii = String(bytes.take(256).toByteArray(), Charsets.ISO_8859_1)
            .trimStart()
            .startsWith("solid", ignoreCase = true)
        // Binary files may also start with "solid"; an exact binary size match wins in that case.
        val parsed = when {
            // Example: a 184-byte file declaring 2 triangles matches 84 + 2 × 50 exactly, so it is
            // read as binary even if its header text starts with "solid". A size mismatch sends a
            // "solid" file to the ASCII reader first.
            binaryTriangles != null && (!startsLikeAscii || 84L + binaryTriangles * 50L == bytes.size.toLong()) ->
                parseBinary(bytes, binaryTriangles, diagnostics) to true
            else -> {
                // If the ASCII regex finds no vertices, binary is still tried when a record count
                // is available. With neither, the empty list leads to STL_EMPTY in meshToModel.
                val ascii = parseAscii(String(bytes, Charsets.ISO_8859_1))
                if (ascii.isNotEmpty()) ascii to false
                else if (binaryTriangles != null) parseBinary(bytes, binaryTriangles, diagnostics) to true
                else emptyList<RawTriangle>() to false
            }
        }
        var fixedNormals = 0
        var dropped = 0
        // A triangle is dropped when its computed normal is too short (a degenerate triangle) or
        // any corner has a NaN or infinite coordinate. A NaN length fails the < test, so the
        // finite checks are what catch such input.
        val triangles = parsed.first.mapNotNull { tri ->
            val computed = triangleNormal(tri.a, tri.b, tri.c)
            if (computed.length() < 1.0e-12 || !finite(tri.a) || !finite(tri.b) || !finite(tri.c)) {
                dropped++
                return@mapNotNull null
            }
            // Supplied normals that are near zero after normalizing are treated as missing.
            val supplied = tri.suppliedNormal?.normalized()?.takeIf { it.length() > 1.0e-9 }
            // A supplied normal is kept only if its dot product with the computed normal is at
            // least 0.25, which is within about 75.5 degrees. The ASCII reader never supplies a
            // normal, so every ASCII triangle is counted as repaired.
            val normal = if (supplied == null || supplied.dot(computed) < 0.25) {
                fixedNormals++
                computed
            } else {
                supplied
            }
            StlTriangle(tri.a, tri.b, tri.c, normal)
        }
        diagnostics += ImporterDiagnostic(
            ImporterDiagnosticSeverity.INFO,
            "STL_${if (parsed.second) "BINARY" else "ASCII"}",
            "Parsed ${triangles.size} ${if (parsed.second) "binary" else "ASCII"} STL triangles.",
        )
        if (fixedNormals > 0) {
            diagnostics += ImporterDiagnostic(
                ImporterDiagnosticSeverity.INFO,
                "STL_NORMALS_REPAIRED",
                "Rebuilt $fixedNormals missing or inconsistent STL facet normals.",
                fixedNormals,
            )
        }
        if (dropped > 0) {
            diagnostics += ImporterDiagnostic(
                ImporterDiagnosticSeverity.WARNING,
                "STL_DEGENERATE_TRIANGLES_DROPPED",
                "Dropped $dropped degenerate or invalid STL triangles.",
                dropped,
            )
        }
        return StlParseResult(triangles, parsed.second)
    }

    /**
     * Reads the declared count at offset 80 as an unsigned 32-bit little-endian value, then limits
     * it to the number of complete 50-byte records after the 84-byte header. Example: a 200-byte
     * file declaring 5 holds (200 − 84) / 50 = 2 records, so 2 is returned. Files under 84 bytes
     * and a count of 0 give null.
     */
    private fun binaryTriangleCapacity(bytes: ByteArray): Long? {
        if (bytes.size < 84) return null
        val declared = Integer.toUnsignedLong(
            ByteBuffer.wrap(bytes, 80, 4).order(ByteOrder.LITTLE_ENDIAN).int
        )
        val available = ((bytes.size - 84) / 50).toLong()
        return declared.coerceAtMost(available).takeIf { it > 0L }
    }

    private fun parseBinary(
        bytes: ByteArray,
        countLong: Long,
        diagnostics: MutableList<ImporterDiagnostic>,
    ): List<RawTriangle> {
        // The capacity is already at most (size − 84) / 50, so the limit to Int only guards the
        // conversion.
        val count = countLong.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        val declaredLong = Integer.toUnsignedLong(
            ByteBuffer.wrap(bytes, 80, 4).order(ByteOrder.LITTLE_ENDIAN).int
        )
        // Reads the header count again so that a clamped count shows up as a warning.
        if (declaredLong != countLong) {
            diagnostics += ImporterDiagnostic(
                ImporterDiagnosticSeverity.WARNING,
                "STL_BINARY_COUNT_TRUNCATED",
                "Binary STL declared $declaredLong triangles but only $countLong complete records were present.",
            )
        }
        // Positioning at 80 and reading one int skips the header and the count, so the buffer sits
        // at the first record.
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).apply { position(80) }
        buffer.int
        return buildList(count) {
            repeat(count) {
                // Each record is 12 little-endian floats (normal, then corners a, b and c) plus a
                // 2-byte attribute field, 50 bytes in all.
                val normal = Vec3(buffer.float.toDouble(), buffer.float.toDouble(), buffer.float.toDouble())
                val a = Vec3(buffer.float.toDouble(), buffer.float.toDouble(), buffer.float.toDouble())
                val b = Vec3(buffer.float.toDouble(), buffer.float.toDouble(), buffer.float.toDouble())
                val c = Vec3(buffer.float.toDouble(), buffer.float.toDouble(), buffer.float.toDouble())
                add(RawTriangle(a, b, c, normal))
                // Skip the attribute byte count.
                buffer.short
            }
        }
    }

    private fun parseAscii(text: String): List<RawTriangle> {
        // Accepts an optional sign, leading or trailing decimal points and exponents marked with
        // e, E, d or D.
        val number = """([-+]?(?:\d+(?:\.\d*)?|\.\d+)(?:[eEdD][-+]?\d+)?)"""
        val vertexRegex = Regex("""vertex\s+$number\s+$number\s+$number""", RegexOption.IGNORE_CASE)
        // Only "vertex" lines are matched. Facet normal lines are ignored, so ASCII triangles
        // never carry a supplied normal.
        val vertices = vertexRegex.findAll(text).map { match ->
            Vec3(
                parseDouble(match.groupValues[1]),
                parseDouble(match.groupValues[2]),
                parseDouble(match.groupValues[3]),
            )
        }.toList()
        // Vertices are grouped in threes in file order, and any 1 or 2 left over are ignored.
        // Example: 7 vertices give i = 0 and 3, so two triangles. With fewer than 3 vertices the
        // range is empty.
        return buildList(vertices.size / 3) {
            for (i in 0 until vertices.size - 2 step 3) {
                add(RawTriangle(vertices[i], vertices[i + 1], vertices[i + 2], null))
            }
        }
    }

    private fun meshToModel(
        parsed: StlParseResult,
        label: String,
        fingerprint: String,
        diagnostics: MutableList<ImporterDiagnostic>,
    ): StepModel {
        // The empty case returns a model with no meshes or nodes, zero counts and an error
        // diagnostic, and skips welding entirely.
        if (parsed.triangles.isEmpty()) {
            val diagnostic = ImporterDiagnostic(ImporterDiagnosticSeverity.ERROR, "STL_EMPTY", "STL file did not contain any triangles.")
            return StepModel(
                emptyList(), ArrayList(), "mm", Vec3(0.0, 0.0, 0.0), Vec3(0.0, 0.0, 0.0), 0, 0, 0,
                mapOf("STL_EMPTY" to 1),
                sourceFormat = SourceFormat.STL,
                sourceFingerprint = fingerprint,
                importerDiagnostics = diagnostics + diagnostic,
            )
        }
        val allPoints = parsed.triangles.flatMap { listOf(it.a, it.b, it.c) }
        val globalMin = minPoint(allPoints)
        val globalMax = maxPoint(allPoints)
        // The scale estimate uses the bounding box of all surviving triangles.
        diagnostics += globalMin.stlScaleEstimate(globalMax, globalMin.distanceTo(globalMax)).diagnostic
        // The weld cell is 1e-7 of the bounding diagonal, but never below 1e-6; diagonals under 1
        // count as 1. Example: a diagonal of 200 gives 2e-5, and a diagonal of 5 gives 1e-6.
        val weldTolerance = max(1.0e-6, globalMin.distanceTo(globalMax).coerceAtLeast(1.0) * 1.0e-7)
        val vertices = ArrayList<Vec3>()
        val vertexIds = HashMap<WeldKey, Int>(parsed.triangles.size * 2)
        // The first point that lands in a weld cell is stored as that cell's vertex. Later points
        // rounding to the same cell reuse its id, even if their coordinates differ slightly.
        fun idFor(point: Vec3): Int = vertexIds.getOrPut(WeldKey(point, weldTolerance)) {
            vertices.add(point)
            vertices.lastIndex
        }
        val triVertexIds = ArrayList<IntArray>(parsed.triangles.size)
        val edgeToTris = HashMap<MeshEdgeKey, MutableList<Int>>(parsed.triangles.size * 3)
        parsed.triangles.forEachIndexed { triIndex, tri ->
            val ids = intArrayOf(idFor(tri.a), idFor(tri.b), idFor(tri.c))
            triVertexIds += ids
            for (i in 0 until 3) {
                // Each edge is keyed without direction, so two triangles that share it with
                // opposite winding land in the same owner list.
                edgeToTris.getOrPut(meshEdgeKey(ids[i], ids[(i + 1) % 3])) { ArrayList(2) } += triIndex
            }
        }
        val components = connectedComponents(parsed.triangles.size, edgeToTris)
        diagnostics += ImporterDiagnostic(
            ImporterDiagnosticSeverity.WARNING,
            "STL_UNITS_ASSUMED_MM",
            "STL does not author units; PartLens interprets coordinates as millimetres unless the sender specifies otherwise.",
        )
        if (components.size > 1) {
            diagnostics += ImporterDiagnostic(
                ImporterDiagnosticSeverity.INFO,
                "STL_COMPONENTS",
                "Split STL mesh into ${components.size} disconnected components.",
                components.size,
            )
        }
        // The components arrive largest first, so node names number them by size; a single
        // component keeps the plain label.
        val meshes = ArrayList<BaseMesh>(components.size)
        val nodes = ArrayList<Node>()
        components.forEachIndexed { componentIndex, component ->
            meshes += buildComponentMesh(parsed.triangles, triVertexIds, vertices, edgeToTris, component, diagnostics)
            nodes += Node(
                name = if (components.size == 1) label else "$label component ${componentIndex + 1}",
                meshIndex = meshes.lastIndex,
                transform = Transform.IDENTITY,
                visible = true,
                worldMin = meshes.last().min,
                worldMax = meshes.last().max,
            )
        }
        val diagnostic = ImporterDiagnostic(
            ImporterDiagnosticSeverity.INFO,
            "STL_MESH_ONLY",
            "STL is mesh-only; all measurements, edges, and inferred features are approximate.",
        )
        // min and max cover the whole model, while each node carries its own component bounds.
        // faceCount equals the triangle count because each STL facet is one triangle.
        return StepModel(
            meshes = meshes,
            nodes = nodes,
            unit = "mm",
            min = globalMin,
            max = globalMax,
            instanceCount = nodes.size,
            triangleCount = parsed.triangles.size,
            faceCount = parsed.triangles.size,
            unsupported = emptyMap(),
            sourceFormat = SourceFormat.STL,
            sourceFingerprint = fingerprint,
            importerDiagnostics = diagnostics + diagnostic,
        )
    }

    private fun connectedComponents(
        triangleCount: Int,
        edgeToTris: Map<MeshEdgeKey, List<Int>>,
    ): List<List<Int>> {
        // The owners of each edge are linked in a chain rather than in every pair. This still
        // joins all of them for edges shared by three or more triangles. Edges with one owner add
        // no links.
        val adjacency = Array(triangleCount) { ArrayList<Int>() }
        edgeToTris.values.forEach { owners ->
            if (owners.size < 2) return@forEach
            for (i in 0 until owners.lastIndex) {
                adjacency[owners[i]] += owners[i + 1]
                adjacency[owners[i + 1]] += owners[i]
            }
        }
        // A breadth-first search starts from each triangle not yet seen. Each triangle lands in
        // exactly one group, in visiting order.
        val seen = BooleanArray(triangleCount)
        return buildList {
            for (start in 0 until triangleCount) {
                if (seen[start]) continue
                val q = ArrayDeque<Int>()
                val group = ArrayList<Int>()
                seen[start] = true
                q.add(start)
                while (q.isNotEmpty()) {
                    val cur = q.removeFirst()
                    group += cur
                    adjacency[cur].forEach { next ->
                        if (!seen[next]) {
                            seen[next] = true
                            q.add(next)
                        }
                    }
                }
                add(group)
            }
        }.sortedByDescending { it.size }
    }

    private fun buildComponentMesh(
        triangles: List<StlTriangle>,
        triVertexIds: List<IntArray>,
        vertices: List<Vec3>,
        edgeToTris: Map<MeshEdgeKey, List<Int>>,
        component: List<Int>,
        diagnostics: MutableList<ImporterDiagnostic>,
    ): BaseMesh {
        // The mesh is not indexed: each triangle writes its own three corners (9 floats), and the
        // indices are just 0 to 3n − 1.
        val positions = FloatArray(component.size * 9)
        val normals = FloatArray(component.size * 9)
        val indices = IntArray(component.size * 3) { it }
        val componentSet = component.toHashSet()
        // Collects welded vertex ids in first-seen order without duplicates; these become the snap
        // vertices.
        val componentVertexIds = LinkedHashSet<Int>()
        var out = 0
        for (triIndex in component) {
            val tri = triangles[triIndex]
            triVertexIds[triIndex].forEach(componentVertexIds::add)
            for (p in listOf(tri.a, tri.b, tri.c)) {
                positions[out] = p.x.toFloat()
                positions[out + 1] = p.y.toFloat()
                positions[out + 2] = p.z.toFloat()
                normals[out] = tri.normal.x.toFloat()
                normals[out + 1] = tri.normal.y.toFloat()
                normals[out + 2] = tri.normal.z.toFloat()
                out += 3
            }
        }
        // These bounds are per component and become the node's world bounds.
        val points = component.flatMap { listOf(triangles[it].a, triangles[it].b, triangles[it].c) }
        val min = minPoint(points)
        val max = maxPoint(points)
        val snapVertices: DoubleArray
        // Snap vertices are kept only up to the cap. Past it the array is empty and a warning
        // records how many were skipped.
        if (componentVertexIds.size <= MAX_STL_SNAP_VERTICES_PER_COMPONENT) {
            snapVertices = DoubleArray(componentVertexIds.size * 3)
            var i = 0
            for (id in componentVertexIds) {
                val p = vertices[id]
                snapVertices[i] = p.x
                snapVertices[i + 1] = p.y
                snapVertices[i + 2] = p.z
                i += 3
            }
        } else {
            diagnostics += ImporterDiagnostic(
                ImporterDiagnosticSeverity.WARNING,
                "STL_VERTEX_SNAPS_CAPPED",
                "Skipped ${componentVertexIds.size} STL vertex snaps in a dense component to keep interaction responsive.",
            )
            snapVertices = DoubleArray(0)
        }

        val snapEdges = ArrayList<SnapEdge>()
        val edgeFloats = ArrayList<Float>()
        fun addEdge(a: Vec3, b: Vec3) {
            // Edges beyond the cap are discarded without notice here; the check after the loop
            // reports it.
            if (snapEdges.size >= MAX_STL_SNAP_EDGES_PER_COMPONENT) return
            snapEdges += SnapEdge.Poly(listOf(a, b), exact = false)
            edgeFloats += listOf(
                a.x.toFloat(), a.y.toFloat(), a.z.toFloat(),
                b.x.toFloat(), b.y.toFloat(), b.z.toFloat(),
            )
        }
        // Only open boundaries and creases between facets become snap edges.
        for ((edge, owners) in edgeToTris) {
            // The full edge map is scanned for every component, and owners outside this component
            // are filtered out.
            val localOwners = owners.filter { it in componentSet }
            if (localOwners.isEmpty()) continue
            // An edge with exactly one owner is an open boundary.
            val boundary = owners.size == 1
            // Only the first two owners are compared. A dot product below 0.86, about 30.7 degrees
            // between normals, marks a crease.
            val sharp = localOwners.size >= 2 &&
                triangles[localOwners[0]].normal.dot(triangles[localOwners[1]].normal) < 0.86
            if (boundary || sharp) {
                addEdge(vertices[edge.a], vertices[edge.b])
            }
        }
        // Uses >=, so the warning also appears when the count reaches the cap exactly.
        if (snapEdges.size >= MAX_STL_SNAP_EDGES_PER_COMPONENT) {
            diagnostics += ImporterDiagnostic(
                ImporterDiagnosticSeverity.WARNING,
                "STL_EDGE_SNAPS_CAPPED",
                "Capped STL approximate edge snaps at $MAX_STL_SNAP_EDGES_PER_COMPONENT for one dense component.",
            )
        }

        return BaseMesh(positions, normals, indices, edgeFloats.toFloatArray(), snapVertices, emptyList(), min, max, snapEdges)
    }

    /**
     * Follows the a, b, c winding by the right-hand rule, so a reversed triangle gets the opposite
     * normal.
     */
    private fun triangleNormal(a: Vec3, b: Vec3, c: Vec3): Vec3 =
        (b - a).cross(c - a).normalized()

    private fun finite(v: Vec3): Boolean = v.x.isFinite() && v.y.isFinite() && v.z.isFinite()

    // Accepts Fortran-style 'D' exponents.
    private fun parseDouble(value: String): Double =
        value.replace('D', 'E').replace('d', 'E').toDoubleOrNull() ?: Double.NaN

    /**
     * Ordering the two ids makes the key the same whichever direction the edge is walked.
     */
    private fun meshEdgeKey(a: Int, b: Int): MeshEdgeKey =
        if (a < b) MeshEdgeKey(a, b) else MeshEdgeKey(b, a)

    /**
     * The receiver is the minimum corner. A diagonal under 1 or over 5000 adds a note asking the
     * user to review the units.
     */
    private fun Vec3.stlScaleEstimate(max: Vec3, diagonal: Double): StlScaleEstimate {
        val extents = "X ${fmt(max.x - x)} / Y ${fmt(max.y - y)} / Z ${fmt(max.z - z)}"
        val review = when {
            diagonal < 1.0 -> " Very small extents: review whether the sender exported metres or inches."
            diagonal > 5000.0 -> " Very large extents: review whether the sender exported microns or inches."
            else -> ""
        }
        return StlScaleEstimate(ImporterDiagnostic(
            ImporterDiagnosticSeverity.INFO,
            "STL_SCALE_ESTIMATE",
            "STL bounding box is $extents assuming millimetres.$review",
        ))
    }

    private data class RawTriangle(val a: Vec3, val b: Vec3, val c: Vec3, val suppliedNormal: Vec3?)
    private data class StlTriangle(val a: Vec3, val b: Vec3, val c: Vec3, val normal: Vec3)
    private data class MeshEdgeKey(val a: Int, val b: Int)
    /**
     * Rounds each coordinate to the nearest multiple of the tolerance, so points in the same cell
     * produce equal keys.
     */
    private data class WeldKey(val x: Long, val y: Long, val z: Long) {
        constructor(v: Vec3, tol: Double) : this(
            (v.x / tol).roundToLong(),
            (v.y / tol).roundToLong(),
            (v.z / tol).roundToLong(),
        )
    }
    private data class StlParseResult(val triangles: List<StlTriangle>, val binary: Boolean)
    private data class StlScaleEstimate(val diagnostic: ImporterDiagnostic)

    /**
     * Caps per component, checked separately for snap vertices and for snap edges.
     */
    private const val MAX_STL_SNAP_VERTICES_PER_COMPONENT = 100_000
    private const val MAX_STL_SNAP_EDGES_PER_COMPONENT = 120_000
}
