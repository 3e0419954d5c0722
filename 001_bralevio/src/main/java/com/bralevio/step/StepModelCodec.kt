/*
 * Builds cache keys and converts a StepModel to and from a compact binary form. A key is a SHA-256
 * hex digest of the source content, framed by the source format, the tessellation tier and the
 * codec VERSION. encodeTo writes a header (MAGIC, VERSION), then meshes, nodes, colours, maps,
 * PMI, diagnostics, the exact entity graph and the fidelity summary, in that order. decode reads
 * the same sequence and skips fields newer than the stored version. It returns null for a foreign
 * header, an unsupported version or any read failure. Each private write helper has a read twin
 * whose field order must match it exactly; estimatedEncodedBytes mirrors the same layout to
 * approximate size without encoding.
 */
package com.bralevio.step

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest

/**
 * Holds no mutable state: every call creates its own MessageDigest, byte buffers and data streams,
 * so calls share nothing but the constants below.
 */
object StepModelCodec {

    /**
     * Written as the first int of every stream; decode returns null at once when the first int
     * read differs, before looking at the version.
     */
    private const val MAGIC = 0x53444D43
    /**
     * Lowest stored version decode accepts; together with VERSION it forms the inclusive range
     * 16..43, and every field added after 16 is read only behind a `v >= n` check.
     */
    private const val MIN_READABLE_VERSION = 16

    // version 17: mesh vertex colors
    // version 18: node authored styling + style/topology fidelity summary
    // version 19: source-owned section plane faces
    // version 20: source-owned B-Rep faces
    // version 21: optional source topology owner refs on owned faces
    // version 22: source entity refs on owned edge uses
    // version 24: owned edge-use pcurves and parent face/surface refs
    // version 32: owned linear extrusions cache their profile curve
    // version 33: owned pcurves cache their source
    // version 35: owned edge-use curve trim cache
    // version 36: owned pcurve binding cache
    // version 37: owned UV projection report cache
    // version 38: source-referenced oriented-edge vertex-point cache
    // version 39: owned loops cache bound and loop refs
    // version 42: owned linear extrusions cache source pcurve refs
    const val VERSION = 43

    /** Cache key: source format + source sha256 + tessellation quality. Bump [VERSION] when folding/codec changes. */
    fun key(content: ByteArray, quality: TessQuality, sourceFormat: SourceFormat = SourceFormat.STEP): String {
        // Digests the whole array in one update, so the caller must already hold the full content
        // in memory; the text overload below produces the same digest when each char carries one
        // source byte.
        val md = MessageDigest.getInstance("SHA-256")
        md.update(content)
        return finishKey(md, quality, sourceFormat)
    }

    /**
     * Stream-hash variant — identical to the ByteArray overload for the same bytes,
     * but needs no in-memory copy. A [ByteText] or [FileByteText] feeds the digest
     * through its own `updateDigest`; any other [CharSequence] is hashed via its low
     * byte per char.
     */
    fun key(text: CharSequence, quality: TessQuality, sourceFormat: SourceFormat = SourceFormat.STEP): String {
        val md = MessageDigest.getInstance("SHA-256")
        when (text) {
            is ByteText -> text.updateDigest(md)
            is FileByteText -> text.updateDigest(md)
            else -> {
                // Generic CharSequence path: chars are packed into a 64 KiB (65,536-byte) scratch
                // buffer and fed to the digest in chunks, so memory use stays fixed however long
                // the text is.
                val buf = ByteArray(64 * 1024)
                var pos = 0
                var i = 0
                while (i < text.length) {
                    // Keeps only the low 8 bits of each UTF-16 code unit: 'A' (65) becomes byte 65
                    // and U+00E9 becomes 0xE9, but U+0141 also becomes 0x41. The digest matches
                    // the byte overload only when every char is at most U+00FF.
                    buf[pos++] = text[i++].code.toByte()
                    // Once the buffer holds exactly 65,536 bytes it is flushed to the digest and
                    // pos restarts at 0. A text of 70,000 chars therefore causes one full update
                    // and a 4,464-byte tail update.
                    if (pos == buf.size) {
                        md.update(buf, 0, pos)
                        pos = 0
                    }
                }
                // Flushes the remainder that did not fill a whole buffer; for an empty
                // CharSequence neither update runs and the digest equals that of an empty byte
                // array.
                if (pos > 0) md.update(buf, 0, pos)
            }
        }
        return finishKey(md, quality, sourceFormat)
    }

    /**
     * Builds a key from a hash computed elsewhere: trimming and lowercasing make " AB12… " and
     * "ab12…" give the same key, and the lowercase hex from fingerprint() gives exactly the key
     * that key() would for the same content. The string is not checked to be hex or 64 chars long.
     */
    fun keyFromFingerprint(fingerprint: String, quality: TessQuality, sourceFormat: SourceFormat = SourceFormat.STEP): String {
        val hash = fingerprint.trim().lowercase()
        return finishKey(hash, quality, sourceFormat)
    }

    /**
     * Returns only the content digest, without format, tier or version, so one fingerprint can be
     * turned into keys for several tiers through keyFromFingerprint.
     */
    fun fingerprint(content: ByteArray): String =
        MessageDigest.getInstance("SHA-256").let { md ->
            md.update(content)
            // Each byte becomes two lowercase hex digits; Formatter treats a negative Byte as
            // unsigned, so -1 prints "ff" and the 32-byte digest always yields 64 characters.
            md.digest().joinToString("") { b -> "%02x".format(b) }
        }

    /**
     * Hashes exactly as key(CharSequence) does, including the low-byte rule for plain char
     * sequences, so keyFromFingerprint(fingerprint(text), q) equals key(text, q).
     */
    fun fingerprint(text: CharSequence): String {
        val md = MessageDigest.getInstance("SHA-256")
        when (text) {
            is ByteText -> text.updateDigest(md)
            is FileByteText -> text.updateDigest(md)
            else -> {
                val buf = ByteArray(64 * 1024)
                var pos = 0
                var i = 0
                while (i < text.length) {
                    buf[pos++] = text[i++].code.toByte()
                    if (pos == buf.size) {
                        md.update(buf, 0, pos)
                        pos = 0
                    }
                }
                if (pos > 0) md.update(buf, 0, pos)
            }
        }
        return md.digest().joinToString("") { b -> "%02x".format(b) }
    }

    /**
     * Hex-encodes the finished digest in the same way as fingerprint() and delegates, so every
     * public key path ends in the single formatting routine below.
     */
    private fun finishKey(md: MessageDigest, quality: TessQuality, sourceFormat: SourceFormat): String =
        finishKey(md.digest().joinToString("") { "%02x".format(it) }, quality, sourceFormat)

    /**
     * Example: SourceFormat.STEP, a 64-char hash h and a quality whose tier is t give
     * "step_h_t_v43". Raising VERSION changes every key, so entries encoded in an older layout are
     * no longer looked up.
     */
    private fun finishKey(hash: String, quality: TessQuality, sourceFormat: SourceFormat): String =
        "${sourceFormat.name.lowercase()}_${hash}_${quality.tier}_v$VERSION"

    /**
     * Encodes into memory; the 64 KiB value is only the starting capacity of the output buffer,
     * which grows as needed.
     */
    fun encode(m: StepModel): ByteArray =
        ByteArrayOutputStream(64 * 1024).also { encodeTo(m, it) }.toByteArray()

    /**
     * Writes big-endian primitives via DataOutputStream; all counts are Ints and all strings use
     * writeUTF, which throws UTFDataFormatException for any string longer than 65,535 encoded
     * bytes and so aborts encoding.
     */
    fun encodeTo(m: StepModel, out: OutputStream) {
        // Streams that already buffer or write to memory are used as they are; any other stream
        // gets a 1 MiB (1 shl 20 = 1,048,576-byte) buffer so the many small primitive writes are
        // not passed one by one to the target.
        val buffered = when (out) {
            is ByteArrayOutputStream -> out
            is BufferedOutputStream -> out
            else -> BufferedOutputStream(out, 1 shl 20)
        }
        // `use` closes the DataOutputStream when the block ends, which flushes the buffer and
        // closes the caller's stream as well; the caller cannot keep writing to `out` afterwards.
        DataOutputStream(buffered).use { o ->
            o.writeInt(MAGIC); o.writeInt(VERSION)
            o.writeUTF(m.unit)
            o.writeVec(m.min); o.writeVec(m.max)
            o.writeInt(m.instanceCount)
            o.writeInt(m.triangleCount); o.writeInt(m.faceCount)
            // Each mesh is written as one block in a fixed field order; decode reads the blocks
            // back-to-back with no length prefix, so adding, removing or reordering a field here
            // needs a matching version-gated read.
            o.writeInt(m.meshes.size)
            for (me in m.meshes) {
                o.writeFloats(me.positions); o.writeFloats(me.normals)
                // Optional fields use a boolean presence flag followed by the value only when
                // present; decode reads the flag first and leaves the value unread when it is
                // false.
                o.writeBoolean(me.vertexColors != null)
                me.vertexColors?.let { o.writeFloats(it) }
                o.writeInts(me.indices); o.writeFloats(me.edges); o.writeDoubles(me.snapVertices)
                // Provenance lists are count-prefixed and written entry by entry, one per snap
                // vertex and one per triangle, each through writeProvenance.
                o.writeInt(me.snapVertexProvenance.size)
                for (provenance in me.snapVertexProvenance) o.writeProvenance(provenance)

                o.writeInt(me.triangleProvenance.size)
                for (provenance in me.triangleProvenance) o.writeProvenance(provenance)

                // centers
                o.writeInt(me.centers.size)
                for (c in me.centers) {
                    o.writeVec(c.pos); o.writeDouble(c.radius)
                    o.writeBoolean(c.axis != null); c.axis?.let { o.writeVec(it) }
                    o.writeBoolean(c.depth != null); c.depth?.let(o::writeDouble)
                    // Nullable Booleans are packed into one byte each: null→0, true→1, false→2.
                    // The decoder maps 1 and 2 back and turns every other byte into null.
                    o.writeByte(
                        when (c.concave) {
                            null -> 0
                            true -> 1
                            false -> 2
                        }
                    )
                    o.writeByte(
                        when (c.full) {
                            null -> 0
                            true -> 1
                            false -> 2
                        }
                    )
                    o.writeProvenance(c.provenance)
                    o.writeBoolean(c.exact)
                }
                // The mesh bounds come after the centers and before the snap edges; decode reads
                // them in the same place to keep the stream aligned.
                o.writeVec(me.min); o.writeVec(me.max)
                // vertex-snap edges
                o.writeInt(me.snapEdges.size)
                for (se in me.snapEdges) o.writeSnapEdge(se)
                // Section plane faces and owned faces are always written in the current layout;
                // decode reads them only for versions 19 and 20 or newer, where they first
                // appeared.
                o.writeInt(me.sectionPlaneFaces.size)
                for (face in me.sectionPlaneFaces) o.writeSectionPlaneFace(face)
                o.writeInt(me.ownedFaces.size)
                for (face in me.ownedFaces) o.writeOwnedFace(face)
            }
            // Nodes follow all meshes; meshIndex is stored as a plain int and is not checked here
            // against the mesh count.
            o.writeInt(m.nodes.size)
            for (n in m.nodes) {
                o.writeUTF(n.name); o.writeInt(n.meshIndex)
                val r = n.transform.r
                // The rotation part of the transform is stored as exactly nine doubles in index
                // order 0..8; decode rebuilds a nine-element DoubleArray in the same order.
                for (k in 0 until 9) o.writeDouble(r[k])
                o.writeVec(n.transform.t); o.writeBoolean(n.visible)
                o.writeVec(n.worldMin); o.writeVec(n.worldMax)
                o.writeBoolean(n.authoredColor != null)
                // The authored colour is written as three floats from indices 0, 1 and 2; decode
                // rebuilds a three-element FloatArray from them.
                n.authoredColor?.let { c -> o.writeFloat(c[0]); o.writeFloat(c[1]); o.writeFloat(c[2]) }
                o.writeFloat(n.authoredAlpha)
                o.writeBoolean(n.authoredStyleEntityId != null)
                n.authoredStyleEntityId?.let(o::writeLong)
            }
            // Mesh colours are written as (mesh index, three floats) pairs in the map's iteration
            // order; decode puts them into a HashMap, so a repeated index keeps only the last
            // colour read.
            o.writeInt(m.meshColors.size)
            for ((idx, c) in m.meshColors) { o.writeInt(idx); o.writeFloat(c[0]); o.writeFloat(c[1]); o.writeFloat(c[2]) }
            o.writeInt(m.unsupported.size)
            for ((k, v) in m.unsupported) { o.writeUTF(k); o.writeInt(v) }
            // The source format is stored by enum name rather than ordinal, so reordering the enum
            // keeps old entries readable; a name that no longer exists decodes as STEP.
            o.writeUTF(m.sourceFormat.name)
            o.writeUTF(m.sourceFingerprint)
            o.writeInt(m.pmiAnnotations.size)
            for (pmi in m.pmiAnnotations) o.writePmi(pmi)
            // Each diagnostic is severity name, code, message and count, in that order; decode
            // turns an unknown severity name into INFO.
            o.writeInt(m.importerDiagnostics.size)
            for (diag in m.importerDiagnostics) {
                o.writeUTF(diag.severity.name)
                o.writeUTF(diag.code)
                o.writeUTF(diag.message)
                o.writeInt(diag.count)
            }
            // The exact entity graph and the fidelity summary close the stream. The graph is read
            // for every accepted version, and the fidelity summary only from version 18.
            o.writeExactGraph(m.exactGraph)
            o.writeFidelity(m.fidelity)
        }
    }

    /**
     * Approximates the encoded size without encoding, by adding fixed per-record allowances to
     * variable parts. Each string char counts as 3 bytes, the most that modified UTF-8 uses per
     * UTF-16 char. Nothing here reads the real stream, so the result is an estimate and not the
     * exact byte count.
     */
    fun estimatedEncodedBytes(m: StepModel): Long {
        // Starting allowance for the header and top-level scalars: magic, version, unit string,
        // bounds and counts.
        var bytes = 64L
        for (mesh in m.meshes) {
            bytes += 32L
            // Array parts are counted per element: a mesh with 300 position floats adds 300 × 4 =
            // 1,200 bytes, and 300 index ints adds another 1,200.
            bytes += mesh.positions.size.toLong() * Float.SIZE_BYTES
            bytes += mesh.normals.size.toLong() * Float.SIZE_BYTES
            // With vertex colours this adds 4 bytes per float; without them only the 1-byte
            // presence flag is counted.
            bytes += mesh.vertexColors?.size?.toLong()?.times(Float.SIZE_BYTES) ?: 1L
            bytes += mesh.indices.size.toLong() * Int.SIZE_BYTES
            bytes += mesh.edges.size.toLong() * Float.SIZE_BYTES
            bytes += mesh.snapVertices.size.toLong() * Double.SIZE_BYTES
            for (provenance in mesh.snapVertexProvenance) bytes += estimatedProvenanceBytes(provenance)
            for (provenance in mesh.triangleProvenance) bytes += estimatedProvenanceBytes(provenance)
            for (center in mesh.centers) {
                // Each center gets a fixed 45-byte allowance for its position, radius, flags and
                // state bytes; 24 bytes are added when the axis is present and 8 when the depth is
                // present.
                bytes += 45L
                bytes += if (center.axis != null) 3L * Double.SIZE_BYTES else 0L
                bytes += if (center.depth != null) Double.SIZE_BYTES.toLong() else 0L
                bytes += estimatedProvenanceBytes(center.provenance)
            }
            // Counts the mesh min and max bounds: two vectors of three doubles, 48 bytes.
            bytes += 3L * Double.SIZE_BYTES + 3L * Double.SIZE_BYTES
            for (edge in mesh.snapEdges) {
                // Mirrors writeSnapEdge. A Line is 1 tag byte plus 48 bytes of endpoints. An Arc
                // adds three vectors, four doubles and the exact flag: 1 + 72 + 32 + 1 = 106 bytes
                // before provenance. A Poly with 10 points is 1 + 1 + 4 + 240 = 246 bytes before
                // provenance.
                bytes += when (edge) {
                    is SnapEdge.Line -> 1L + 3L * Double.SIZE_BYTES + 3L * Double.SIZE_BYTES +
                        estimatedProvenanceBytes(edge.provenance)
                    is SnapEdge.Arc -> 1L + 3L * Double.SIZE_BYTES + 3L * Double.SIZE_BYTES +
                        3L * Double.SIZE_BYTES + 4L * Double.SIZE_BYTES + 1L +
                        estimatedProvenanceBytes(edge.provenance)
                    is SnapEdge.Poly -> 1L + 1L + Int.SIZE_BYTES +
                        edge.pts.size.toLong() * (3L * Double.SIZE_BYTES) +
                        estimatedProvenanceBytes(edge.provenance)
                }
            }
            for (face in mesh.sectionPlaneFaces) {
                // Each section plane face gets 64 bytes for its origin, normal and counts, 24
                // bytes per outer point, and 8 bytes plus 24 per point for each hole ring.
                bytes += 64L +
                    face.outer.size.toLong() * (3L * Double.SIZE_BYTES) +
                    face.holes.sumOf { hole -> 8L + hole.size.toLong() * (3L * Double.SIZE_BYTES) } +
                    estimatedProvenanceBytes(face.provenance)
            }
            for (face in mesh.ownedFaces) bytes += estimatedOwnedFaceBytes(face)
        }
        for (node in m.nodes) {
            // A node gets 172 bytes of fixed fields plus 3 per name char; a node named "Part" is
            // estimated at 172 + 12 = 184 bytes, plus 12 with a colour and 8 with a style entity
            // id.
            bytes += 172L + node.name.length.toLong() * 3L
            if (node.authoredColor != null) bytes += 3L * Float.SIZE_BYTES
            if (node.authoredStyleEntityId != null) bytes += Long.SIZE_BYTES.toLong()
        }
        // Each mesh colour entry is an int index plus three floats: 4 + 12 = 16 bytes.
        bytes += m.meshColors.size.toLong() * (Int.SIZE_BYTES + 3L * Float.SIZE_BYTES)
        bytes += m.unsupported.entries.sumOf { (key, _) ->
            8L + key.length.toLong() * 3L
        }
        // PMI records get 96 bytes each plus 3 per char of label and value; the id, datum and
        // tolerance frame strings are covered only by that fixed part.
        bytes += m.pmiAnnotations.sumOf { 96L + it.label.length * 3L + it.value.length * 3L }
        bytes += m.importerDiagnostics.sumOf { diag ->
            80L + diag.message.length.toLong() * 3L
        }
        bytes += estimatedExactGraphBytes(m.exactGraph)
        bytes += estimatedFidelityBytes(m.fidelity)
        return bytes
    }

    /**
     * Convenience overload; a ByteArrayInputStream is passed through unbuffered by the stream
     * overload.
     */
    fun decode(bytes: ByteArray): StepModel? = decode(ByteArrayInputStream(bytes))

    /**
     * The whole body is a try expression: the early returns, a truncated stream (EOFException), a
     * bad UTF sequence or a negative count that makes an array or collection constructor throw all
     * end with null. An enum name that does not parse is replaced by a default value in place and
     * does not fail the decode.
     */
    fun decode(input: InputStream): StepModel? = try {
        // Streams that are in memory or already buffered are used as they are; any other stream
        // gets a 256 KiB (1 shl 18 = 262,144-byte) buffer.
        val buffered = when (input) {
            is ByteArrayInputStream -> input
            is BufferedInputStream -> input
            else -> BufferedInputStream(input, 1 shl 18)
        }
        // `use` closes the DataInputStream and so also the caller's stream, on success, on an
        // early return and on an exception.
        DataInputStream(buffered).use { i ->
            if (i.readInt() != MAGIC) return null
            // Accepts stored versions 16 through VERSION inclusive: 15 or 44 returns null, while
            // 18 is read with every field of versions 19 and above skipped and left at its
            // default.
            val v = i.readInt(); if (v !in MIN_READABLE_VERSION..VERSION) return null
            val unit = i.readUTF()
            val min = i.readVec(); val max = i.readVec()
            val instanceCount = i.readInt()
            val triCount = i.readInt(); val faceCount = i.readInt()
            val meshCount = i.readInt()
            val meshes = ArrayList<BaseMesh>(meshCount)
            repeat(meshCount) {
                val pos = i.readFloats(); val nrm = i.readFloats()
                // The `&&` short-circuits: for version 16 no presence flag exists in the stream,
                // so none is read and the mesh has no vertex colours.
                val vertexColors = if (v >= 17 && i.readBoolean()) i.readFloats() else null
                val idx = i.readInts(); val edges = i.readFloats()
                val snapV = i.readDoubles()
                val snapVertexProvenanceCount = i.readInt()
                val snapVertexProvenance = ArrayList<SnapProvenance>(snapVertexProvenanceCount)
                repeat(snapVertexProvenanceCount) { snapVertexProvenance.add(i.readProvenance()) }
                val triangleProvenanceCount = i.readInt()
                val triangleProvenance = ArrayList<SnapProvenance>(triangleProvenanceCount)
                repeat(triangleProvenanceCount) { triangleProvenance.add(i.readProvenance()) }
                val nc = i.readInt()
                val centers = ArrayList<Center>(nc)
                repeat(nc) {
                    val p = i.readVec(); val r = i.readDouble()
                    val a = if (i.readBoolean()) i.readVec() else null
                    val depth = if (i.readBoolean()) i.readDouble() else null
                    // Reverses the writer's byte packing (1→true, 2→false); 0 and any other value
                    // become null instead of failing.
                    val concave = when (i.readByte().toInt()) {
                        1 -> true
                        2 -> false
                        else -> null
                    }
                    val full = when (i.readByte().toInt()) {
                        1 -> true
                        2 -> false
                        else -> null
                    }
                    val provenance = i.readProvenance()
                    val exact = i.readBoolean()
                    centers.add(Center(p, r, a, depth, concave, full, provenance, exact))
                }
                val mmin = i.readVec(); val mmax = i.readVec()
                val ne = i.readInt()
                val snapEdges = ArrayList<SnapEdge>(ne)
                repeat(ne) { snapEdges.add(i.readSnapEdge()) }
                // Section plane faces were first stored in version 19; older entries have no count
                // here, so reading one would misalign every later field.
                val meshSectionPlaneFaces = if (v >= 19) {
                    val sectionFaceCount = i.readInt()
                    ArrayList<SectionPlaneFace>(sectionFaceCount).apply {
                        repeat(sectionFaceCount) { add(i.readSectionPlaneFace()) }
                    }
                } else {
                    emptyList()
                }
                // Owned faces were first stored in version 20; the stored version is passed down
                // because the face, loop, edge-use and surface readers each gate further fields on
                // it.
                val ownedFaces = if (v >= 20) {
                    val ownedFaceCount = i.readInt()
                    ArrayList<OwnedFace>(ownedFaceCount).apply {
                        repeat(ownedFaceCount) { add(i.readOwnedFace(v)) }
                    }
                } else {
                    emptyList()
                }
                meshes.add(
                    BaseMesh(
                        pos,
                        nrm,
                        idx,
                        edges,
                        snapV,
                        centers,
                        mmin,
                        mmax,
                        snapEdges,
                        snapVertexProvenance,
                        triangleProvenance,
                        vertexColors,
                        meshSectionPlaneFaces,
                        ownedFaces,
                    )
                )
            }
            val nodeCount = i.readInt()
            val nodes = ArrayList<Node>(nodeCount)
            repeat(nodeCount) {
                val name = i.readUTF(); val mi = i.readInt()
                // The array initializer calls readDouble in index order 0..8, matching the
                // writer's loop, before the translation vector is read.
                val r = DoubleArray(9) { i.readDouble() }
                val t = i.readVec(); val vis = i.readBoolean()
                val wmin = i.readVec(); val wmax = i.readVec()
                // All three node styling fields arrived in version 18; older entries get no
                // colour, an alpha of 1f and no style entity id.
                val authoredColor = if (v >= 18 && i.readBoolean()) floatArrayOf(i.readFloat(), i.readFloat(), i.readFloat()) else null
                val authoredAlpha = if (v >= 18) i.readFloat() else 1f
                val authoredStyleEntityId = if (v >= 18 && i.readBoolean()) i.readLong() else null
                nodes.add(
                    Node(
                        name,
                        mi,
                        Transform(r, t),
                        vis,
                        wmin,
                        wmax,
                        authoredColor,
                        authoredAlpha,
                        authoredStyleEntityId
                    )
                )
            }
            // Capacity is sized from the stored count; a negative count makes the HashMap
            // constructor throw, and decode returns null.
            val cc = i.readInt(); val meshColors = HashMap<Int, FloatArray>(cc)
            repeat(cc) { val idx = i.readInt(); meshColors[idx] = floatArrayOf(i.readFloat(), i.readFloat(), i.readFloat()) }
            val uc = i.readInt(); val unsup = HashMap<String, Int>(uc)
            repeat(uc) { unsup[i.readUTF()] = i.readInt() }
            // A format name that does not match any enum constant falls back to STEP instead of
            // failing the whole decode.
            val sourceFormat = runCatching { SourceFormat.valueOf(i.readUTF()) }.getOrDefault(SourceFormat.STEP)
            val sourceFingerprint = i.readUTF()
            val pmiCount = i.readInt()
            val pmiAnnotations = ArrayList<PmiAnnotation>(pmiCount)
            repeat(pmiCount) { pmiAnnotations.add(i.readPmi()) }
            val importerDiagnosticCount = i.readInt()
            val importerDiagnostics = ArrayList<ImporterDiagnostic>(importerDiagnosticCount)
            repeat(importerDiagnosticCount) {
                importerDiagnostics.add(
                    ImporterDiagnostic(
                        severity = runCatching {
                            ImporterDiagnosticSeverity.valueOf(i.readUTF())
                        }.getOrDefault(ImporterDiagnosticSeverity.INFO),
                        code = i.readUTF(),
                        message = i.readUTF(),
                        count = i.readInt(),
                    )
                )
            }
            // The exact graph is read unconditionally for every accepted version; fidelity data
            // exists only from version 18, and older entries get StepFidelity.EMPTY.
            val exactGraph = i.readExactGraph()
            val fidelity = if (v >= 18) i.readFidelity() else StepFidelity.EMPTY
            // The encoder writes no StepDiagnostics, so a decoded model always carries
            // StepDiagnostics.EMPTY in that position, whatever the encoded model held.
            StepModel(
                meshes,
                nodes,
                unit,
                min,
                max,
                instanceCount,
                triCount,
                faceCount,
                unsup,
                meshColors,
                StepDiagnostics.EMPTY,
                sourceFormat,
                sourceFingerprint,
                pmiAnnotations,
                importerDiagnostics,
                exactGraph,
                fidelity,
            )
        }
    } catch (_: Exception) {
        // Turns every read failure, including a truncated or corrupt cache entry, into null so the
        // caller can treat it as a cache miss.
        null
    }

    /**
     * Tag byte 0/1/2 selects Line, Arc or Poly. The field order differs by kind: Arc writes
     * provenance before the exact flag, Poly writes the exact flag first and provenance last, and
     * readSnapEdge mirrors each order.
     */
    private fun DataOutputStream.writeSnapEdge(se: SnapEdge) = when (se) {
        is SnapEdge.Line -> { writeByte(0); writeVec(se.a); writeVec(se.b); writeProvenance(se.provenance) }
        is SnapEdge.Arc -> {
            writeByte(1)
            writeVec(se.center); writeVec(se.xAxis); writeVec(se.yAxis)
            writeDouble(se.r1); writeDouble(se.r2); writeDouble(se.a0); writeDouble(se.sweep)
            writeProvenance(se.provenance)
            writeBoolean(se.exact)
        }
        is SnapEdge.Poly -> {
            writeByte(2)
            writeBoolean(se.exact)
            writeInt(se.pts.size)
            for (p in se.pts) writeVec(p)
            writeProvenance(se.provenance)
        }
    }

    /**
     * Tags 0 and 1 decode as Line and Arc; tag 2 and any other byte are read as a Poly.
     */
    private fun DataInputStream.readSnapEdge(): SnapEdge = when (readByte().toInt()) {
        0 -> SnapEdge.Line(readVec(), readVec(), readProvenance())
        1 -> SnapEdge.Arc(
            readVec(), readVec(), readVec(), readDouble(), readDouble(), readDouble(), readDouble(),
            readProvenance(), readBoolean(),
        )
        else -> {
            val exact = readBoolean(); val n = readInt()
            // The points are read before the provenance, following the writer's order, although
            // the constructor takes provenance last.
            SnapEdge.Poly(List(n) { readVec() }, exact, readProvenance())
        }
    }

    /**
     * Origin, normal, outer ring, hole count, each hole ring, then provenance; a face with no
     * holes writes a count of 0 and nothing more for them.
     */
    private fun DataOutputStream.writeSectionPlaneFace(face: SectionPlaneFace) {
        writeVec(face.origin)
        writeVec(face.normal)
        writeVecList(face.outer)
        writeInt(face.holes.size)
        face.holes.forEach { writeVecList(it) }
        writeProvenance(face.provenance)
    }

    /**
     * Named arguments are read in the order written, which follows the writer's field order; holes
     * is a count-prefixed list of count-prefixed vector rings.
     */
    private fun DataInputStream.readSectionPlaneFace(): SectionPlaneFace =
        SectionPlaneFace(
            origin = readVec(),
            normal = readVec(),
            outer = readVecList(),
            holes = List(readInt()) { readVecList() },
            provenance = readProvenance(),
        )

    /**
     * Surface, outer loop, hole loops, sense flag, provenance, owner; readOwnedFace depends on
     * this exact order.
     */
    private fun DataOutputStream.writeOwnedFace(face: OwnedFace) {
        writeOwnedSurface(face.surface)
        writeOwnedLoop(face.outer)
        writeInt(face.holes.size)
        face.holes.forEach { writeOwnedLoop(it) }
        writeBoolean(face.sameSense)
        writeProvenance(face.provenance)
        writeOwnedFaceOwner(face.owner)
    }

    /**
     * Face owners were first stored in version 21; older faces get OwnedFaceOwner.EMPTY. The
     * version is also passed to the surface and loop readers for their own gated fields.
     */
    private fun DataInputStream.readOwnedFace(version: Int): OwnedFace =
        OwnedFace(
            surface = readOwnedSurface(version),
            outer = readOwnedLoop(version),
            holes = List(readInt()) { readOwnedLoop(version) },
            sameSense = readBoolean(),
            provenance = readProvenance(),
            owner = if (version >= 21) readOwnedFaceOwner() else OwnedFaceOwner.EMPTY,
        )

    /**
     * Entity ids and type names are nullable and each carries a presence flag; shellClosed and
     * shellOrientation are plain booleans and are always written.
     */
    private fun DataOutputStream.writeOwnedFaceOwner(owner: OwnedFaceOwner) {
        writeNullableLong(owner.faceEntityId)
        writeNullableString(owner.faceType)
        writeNullableLong(owner.surfaceEntityId)
        writeNullableString(owner.surfaceType)
        writeNullableLong(owner.shellEntityId)
        writeNullableString(owner.shellType)
        writeBoolean(owner.shellClosed)
        writeBoolean(owner.shellOrientation)
        writeNullableLong(owner.solidEntityId)
        writeNullableString(owner.solidType)
    }

    private fun DataInputStream.readOwnedFaceOwner(): OwnedFaceOwner =
        OwnedFaceOwner(
            faceEntityId = readNullableLong(),
            faceType = readNullableString(),
            surfaceEntityId = readNullableLong(),
            surfaceType = readNullableString(),
            shellEntityId = readNullableLong(),
            shellType = readNullableString(),
            shellClosed = readBoolean(),
            shellOrientation = readBoolean(),
            solidEntityId = readNullableLong(),
            solidType = readNullableString(),
        )

    /**
     * Tag byte per surface kind: Plane 0, Cylinder 1, Torus 2, LinearExtrusion 3, BSpline 4, Cone
     * 5. Each tag's field order must match its branch in readOwnedSurface.
     */
    private fun DataOutputStream.writeOwnedSurface(surface: OwnedSurface) = when (surface) {
        is OwnedSurface.Plane -> {
            writeByte(0)
            writeVec(surface.origin); writeVec(surface.normal); writeProvenance(surface.provenance)
        }
        is OwnedSurface.Cylinder -> {
            writeByte(1)
            writeVec(surface.origin)
            writeVec(surface.xAxis)
            writeVec(surface.yAxis)
            writeVec(surface.axis)
            writeDouble(surface.radius)
            writeDouble(surface.uStart)
            writeDouble(surface.uEnd)
            writeDouble(surface.vStart)
            writeDouble(surface.vEnd)
            writeBoolean(surface.fullSweep)
            writeProvenance(surface.provenance)
        }
        is OwnedSurface.Torus -> {
            writeByte(2)
            writeVec(surface.origin)
            writeVec(surface.xAxis)
            writeVec(surface.yAxis)
            writeVec(surface.axis)
            writeDouble(surface.majorRadius)
            writeDouble(surface.minorRadius)
            writeDouble(surface.uStart)
            writeDouble(surface.uEnd)
            writeDouble(surface.vStart)
            writeDouble(surface.vEnd)
            writeBoolean(surface.fullMajorSweep)
            writeBoolean(surface.fullMinorSweep)
            writeProvenance(surface.provenance)
        }
        is OwnedSurface.LinearExtrusion -> {
            writeByte(3)
            writeVecList(surface.profile)
            writeVec(surface.direction)
            writeDouble(surface.uStart)
            writeDouble(surface.uEnd)
            writeDouble(surface.vStart)
            writeDouble(surface.vEnd)
            // The profile curve is optional behind a presence flag; the four entity ids after it
            // each carry their own flag through writeNullableLong.
            writeBoolean(surface.profileCurve != null)
            surface.profileCurve?.let { writeOwnedCurve(it) }
            writeNullableLong(surface.profileCurveEntityId)
            writeNullableLong(surface.profileCurveBasisEntityId)
            writeNullableLong(surface.extrusionVectorEntityId)
            writeNullableLong(surface.extrusionDirectionEntityId)
            writeProvenance(surface.provenance)
        }
        is OwnedSurface.BSpline -> {
            writeByte(4)
            writeInt(surface.uDegree)
            writeInt(surface.vDegree)
            // Control points are written as a count of rows, each row a count-prefixed vector
            // list; weights are written row by row with their own lengths, so rows of different
            // lengths are kept as they are.
            writeInt(surface.controlPoints.size)
            surface.controlPoints.forEach { writeVecList(it) }
            writeInt(surface.weights.size)
            surface.weights.forEach { row ->
                writeInt(row.size)
                row.forEach(::writeDouble)
            }
            writeDoubleList(surface.uKnots)
            writeDoubleList(surface.vKnots)
            writeDouble(surface.uStart)
            writeDouble(surface.uEnd)
            writeDouble(surface.vStart)
            writeDouble(surface.vEnd)
            writeProvenance(surface.provenance)
        }
        is OwnedSurface.Cone -> {
            writeByte(5)
            writeVec(surface.origin)
            writeVec(surface.xAxis)
            writeVec(surface.yAxis)
            writeVec(surface.axis)
            writeDouble(surface.baseRadius)
            writeDouble(surface.semiAngle)
            writeDouble(surface.uStart)
            writeDouble(surface.uEnd)
            writeDouble(surface.vStart)
            writeDouble(surface.vEnd)
            writeBoolean(surface.fullSweep)
            writeProvenance(surface.provenance)
        }
    }

    /**
     * Branches are matched by tag value, not by their position in this `when`. Fields added to a
     * surface kind after version 20 are gated on the version passed in.
     */
    private fun DataInputStream.readOwnedSurface(version: Int): OwnedSurface =
        when (readByte().toInt()) {
            0 -> OwnedSurface.Plane(readVec(), readVec(), readProvenance())
            1 -> OwnedSurface.Cylinder(
                origin = readVec(),
                xAxis = readVec(),
                yAxis = readVec(),
                axis = readVec(),
                radius = readDouble(),
                uStart = readDouble(),
                uEnd = readDouble(),
                vStart = readDouble(),
                vEnd = readDouble(),
                fullSweep = readBoolean(),
                provenance = readProvenance(),
            )
            2 -> OwnedSurface.Torus(
                origin = readVec(),
                xAxis = readVec(),
                yAxis = readVec(),
                axis = readVec(),
                majorRadius = readDouble(),
                minorRadius = readDouble(),
                uStart = readDouble(),
                uEnd = readDouble(),
                vStart = readDouble(),
                vEnd = readDouble(),
                fullMajorSweep = readBoolean(),
                fullMinorSweep = readBoolean(),
                provenance = readProvenance(),
            )
            4 -> OwnedSurface.BSpline(
                uDegree = readInt(),
                vDegree = readInt(),
                controlPoints = List(readInt()) { readVecList() },
                weights = List(readInt()) { List(readInt()) { readDouble() } },
                uKnots = readDoubleList(),
                vKnots = readDoubleList(),
                uStart = readDouble(),
                uEnd = readDouble(),
                vStart = readDouble(),
                vEnd = readDouble(),
                provenance = readProvenance(),
            )
            5 -> OwnedSurface.Cone(
                origin = readVec(),
                xAxis = readVec(),
                yAxis = readVec(),
                axis = readVec(),
                baseRadius = readDouble(),
                semiAngle = readDouble(),
                uStart = readDouble(),
                uEnd = readDouble(),
                vStart = readDouble(),
                vEnd = readDouble(),
                fullSweep = readBoolean(),
                provenance = readProvenance(),
            )
            // LinearExtrusion gained its optional profile curve in version 32 and its four source
            // entity ids in version 42; an older entry gets null for each, and the `&&` stops the
            // flag read before version 32.
            3 -> OwnedSurface.LinearExtrusion(
                profile = readVecList(),
                direction = readVec(),
                uStart = readDouble(),
                uEnd = readDouble(),
                vStart = readDouble(),
                vEnd = readDouble(),
                profileCurve = if (version >= 32 && readBoolean()) readOwnedCurve() else null,
                profileCurveEntityId = if (version >= 42) readNullableLong() else null,
                profileCurveBasisEntityId = if (version >= 42) readNullableLong() else null,
                extrusionVectorEntityId = if (version >= 42) readNullableLong() else null,
                extrusionDirectionEntityId = if (version >= 42) readNullableLong() else null,
                provenance = readProvenance(),
            )
            else -> OwnedSurface.Plane(
                origin = Vec3(0.0, 0.0, 0.0),
                normal = Vec3(0.0, 0.0, 1.0),
                provenance = SnapProvenance(note = "unknown owned surface cache tag"),
            )
        }

    /**
     * The two flags and provenance come first, then four nullable refs, then the count-prefixed
     * edge uses; readOwnedLoop reads the refs only from version 39.
     */
    private fun DataOutputStream.writeOwnedLoop(loop: OwnedLoop) {
        writeBoolean(loop.isOuter)
        writeBoolean(loop.orientation)
        writeProvenance(loop.provenance)
        writeNullableLong(loop.boundEntityId)
        writeNullableString(loop.boundType)
        writeNullableLong(loop.loopEntityId)
        writeNullableString(loop.loopType)
        writeInt(loop.edgeUses.size)
        loop.edgeUses.forEach { writeOwnedEdgeUse(it) }
    }

    /**
     * Before version 39 no bound or loop refs were stored, so all four are null and the edge-use
     * count follows the provenance directly.
     */
    private fun DataInputStream.readOwnedLoop(version: Int): OwnedLoop =
        OwnedLoop(
            isOuter = readBoolean(),
            orientation = readBoolean(),
            provenance = readProvenance(),
            boundEntityId = if (version >= 39) readNullableLong() else null,
            boundType = if (version >= 39) readNullableString() else null,
            loopEntityId = if (version >= 39) readNullableLong() else null,
            loopType = if (version >= 39) readNullableString() else null,
            edgeUses = List(readInt()) { readOwnedEdgeUse(version) },
        )

    /**
     * This order is fixed. The first four fields exist from version 20, the entity ids from 22,
     * the vertex points from 38, the pcurve block from 24, then the trim (35), binding (36) and UV
     * projection (37). The two vertex points sit between endVertexEntityId and curveEntityId, not
     * at the end.
     */
    private fun DataOutputStream.writeOwnedEdgeUse(edgeUse: OwnedEdgeUse) {
        writeBoolean(edgeUse.orientation)
        writeBoolean(edgeUse.edgeSameSense)
        writeProvenance(edgeUse.provenance)
        writeOwnedCurve(edgeUse.curve)
        writeNullableLong(edgeUse.orientedEdgeEntityId)
        writeNullableLong(edgeUse.edgeEntityId)
        writeNullableLong(edgeUse.startVertexEntityId)
        writeNullableLong(edgeUse.endVertexEntityId)
        writeNullableVec(edgeUse.startVertexPoint)
        writeNullableVec(edgeUse.endVertexPoint)
        writeNullableLong(edgeUse.curveEntityId)
        writeOwnedPcurve(edgeUse.pcurve)
        writeNullableLong(edgeUse.pcurveEntityId)
        writeNullableLong(edgeUse.parentFaceEntityId)
        writeNullableLong(edgeUse.parentSurfaceEntityId)
        writeOwnedCurveTrim(edgeUse.trim)
        writeOwnedPcurveBinding(edgeUse.pcurveBinding)
        writeOwnedUvProjection(edgeUse.uvProjection)
    }

    /**
     * The orientation flags, provenance and 3D curve are read first for every version; the fields
     * after them depend on the stored version.
     */
    private fun DataInputStream.readOwnedEdgeUse(version: Int): OwnedEdgeUse {
        val orientation = readBoolean()
        val edgeSameSense = readBoolean()
        val provenance = readProvenance()
        val curve = readOwnedCurve()
        // Entries older than version 22 stop after the curve; every later OwnedEdgeUse field is
        // left to its constructor default.
        if (version < 22) {
            return OwnedEdgeUse(
                curve = curve,
                orientation = orientation,
                edgeSameSense = edgeSameSense,
                provenance = provenance,
            )
        }
        // Each `if (version >= n)` reads a field only when that version stored it, and is
        // otherwise null. Reading goes in argument order, so startVertexPoint and endVertexPoint
        // are read before curveEntityId, as the writer stores them.
        return OwnedEdgeUse(
            curve = curve,
            orientation = orientation,
            edgeSameSense = edgeSameSense,
            provenance = provenance,
            orientedEdgeEntityId = readNullableLong(),
            edgeEntityId = readNullableLong(),
            startVertexEntityId = readNullableLong(),
            endVertexEntityId = readNullableLong(),
            startVertexPoint = if (version >= 38) readNullableVec() else null,
            endVertexPoint = if (version >= 38) readNullableVec() else null,
            curveEntityId = readNullableLong(),
            pcurve = if (version >= 24) readOwnedPcurve(version) else null,
            pcurveEntityId = if (version >= 24) readNullableLong() else null,
            parentFaceEntityId = if (version >= 24) readNullableLong() else null,
            parentSurfaceEntityId = if (version >= 24) readNullableLong() else null,
            trim = if (version >= 35) readOwnedCurveTrim() else null,
            pcurveBinding = if (version >= 36) readOwnedPcurveBinding() else null,
            uvProjection = if (version >= 37) readOwnedUvProjection() else null,
        )
    }

    /**
     * A null trim writes only a false flag; otherwise the flag is followed by two nullable entity
     * ids, two nullable parameters, the sense flag, a nullable string and provenance.
     */
    private fun DataOutputStream.writeOwnedCurveTrim(trim: OwnedCurveTrim?) {
        writeBoolean(trim != null)
        val value = trim ?: return
        writeNullableLong(value.trimmedCurveEntityId)
        writeNullableLong(value.basisCurveEntityId)
        writeNullableDouble(value.startParameter)
        writeNullableDouble(value.endParameter)
        writeBoolean(value.senseAgreement)
        writeNullableString(value.masterRepresentation)
        writeProvenance(value.provenance)
    }

    /**
     * Reads the presence flag first and returns null without consuming anything more when it is
     * false.
     */
    private fun DataInputStream.readOwnedCurveTrim(): OwnedCurveTrim? {
        if (!readBoolean()) return null
        return OwnedCurveTrim(
            trimmedCurveEntityId = readNullableLong(),
            basisCurveEntityId = readNullableLong(),
            startParameter = readNullableDouble(),
            endParameter = readNullableDouble(),
            senseAgreement = readBoolean(),
            masterRepresentation = readNullableString(),
            provenance = readProvenance(),
        )
    }

    /**
     * A null binding writes only a false flag; the association index is stored as a nullable int,
     * unlike the other ids, which are nullable longs.
     */
    private fun DataOutputStream.writeOwnedPcurveBinding(binding: OwnedPcurveBinding?) {
        writeBoolean(binding != null)
        val value = binding ?: return
        writeNullableLong(value.surfaceCurveEntityId)
        writeNullableString(value.surfaceCurveType)
        writeNullableLong(value.basisCurveEntityId)
        writeNullableLong(value.pcurveEntityId)
        writeNullableLong(value.representedSurfaceEntityId)
        writeNullableLong(value.definitionalRepresentationEntityId)
        writeNullableLong(value.representationEntityId)
        writeNullableLong(value.representationItemEntityId)
        writeNullableString(value.pcurveSide)
        writeNullableInt(value.associationIndex)
        writeProvenance(value.provenance)
    }

    private fun DataInputStream.readOwnedPcurveBinding(): OwnedPcurveBinding? {
        if (!readBoolean()) return null
        return OwnedPcurveBinding(
            surfaceCurveEntityId = readNullableLong(),
            surfaceCurveType = readNullableString(),
            basisCurveEntityId = readNullableLong(),
            pcurveEntityId = readNullableLong(),
            representedSurfaceEntityId = readNullableLong(),
            definitionalRepresentationEntityId = readNullableLong(),
            representationEntityId = readNullableLong(),
            representationItemEntityId = readNullableLong(),
            pcurveSide = readNullableString(),
            associationIndex = readNullableInt(),
            provenance = readProvenance(),
        )
    }

    /**
     * Unlike most optional sub-records, surfaceType here is a non-null string written with plain
     * writeUTF, followed by the pcurve source byte, three int counts, three double error or length
     * figures and a flag.
     */
    private fun DataOutputStream.writeOwnedUvProjection(projection: OwnedUvProjection?) {
        writeBoolean(projection != null)
        val value = projection ?: return
        writeUTF(value.surfaceType)
        writeOwnedPcurveSource(value.source)
        writeInt(value.sampleCount)
        writeInt(value.pcurvePointCount)
        writeInt(value.failedProjectionCount)
        writeDouble(value.curveLength)
        writeDouble(value.maxBackProjectionError)
        writeDouble(value.meanBackProjectionError)
        writeBoolean(value.exactSurfaceInverse)
    }

    private fun DataInputStream.readOwnedUvProjection(): OwnedUvProjection? {
        if (!readBoolean()) return null
        return OwnedUvProjection(
            surfaceType = readUTF(),
            source = readOwnedPcurveSource(),
            sampleCount = readInt(),
            pcurvePointCount = readInt(),
            failedProjectionCount = readInt(),
            curveLength = readDouble(),
            maxBackProjectionError = readDouble(),
            meanBackProjectionError = readDouble(),
            exactSurfaceInverse = readBoolean(),
        )
    }

    /**
     * Writes a presence flag and then, only for a non-null pcurve, a tag byte 0..3 followed by
     * that kind's fields. The pcurve source byte always comes last in each branch.
     */
    private fun DataOutputStream.writeOwnedPcurve(pcurve: OwnedPcurve?) {
        writeBoolean(pcurve != null)
        when (pcurve) {
            null -> Unit
            is OwnedPcurve.Line2D -> {
                writeByte(0)
                writeOwnedUv(pcurve.a)
                writeOwnedUv(pcurve.b)
                writeProvenance(pcurve.provenance)
                writeOwnedPcurveSource(pcurve.source)
            }
            is OwnedPcurve.CircleArc2D -> {
                writeByte(1)
                writeOwnedUv(pcurve.center)
                writeDouble(pcurve.radius)
                writeDouble(pcurve.a0)
                writeDouble(pcurve.sweep)
                writeProvenance(pcurve.provenance)
                writeBoolean(pcurve.exact)
                writeOwnedPcurveSource(pcurve.source)
            }
            is OwnedPcurve.Polyline2D -> {
                writeByte(2)
                writeBoolean(pcurve.exact)
                writeOwnedUvList(pcurve.points)
                writeProvenance(pcurve.provenance)
                writeOwnedPcurveSource(pcurve.source)
            }
            is OwnedPcurve.Nurbs2D -> {
                // The weights and knots lists are copied into DoubleArrays so they share the
                // count-prefixed array helper; decode turns them back into Lists.
                writeByte(3)
                writeInt(pcurve.degree)
                writeOwnedUvList(pcurve.controlPoints)
                writeDoubles(pcurve.weights.toDoubleArray())
                writeDoubles(pcurve.knots.toDoubleArray())
                writeDouble(pcurve.uStart)
                writeDouble(pcurve.uEnd)
                writeProvenance(pcurve.provenance)
                writeBoolean(pcurve.exact)
                writeOwnedPcurveSource(pcurve.source)
            }
        }
    }

    /**
     * Before version 33 no source byte was stored and each pcurve reports
     * OwnedPcurveSource.STEP_ENTITY. An unknown tag is read as a Polyline2D without a source byte,
     * so its source is left to the constructor default.
     */
    private fun DataInputStream.readOwnedPcurve(version: Int): OwnedPcurve? {
        if (!readBoolean()) return null
        return when (readByte().toInt()) {
            0 -> OwnedPcurve.Line2D(
                a = readOwnedUv(),
                b = readOwnedUv(),
                provenance = readProvenance(),
                source = if (version >= 33) readOwnedPcurveSource() else OwnedPcurveSource.STEP_ENTITY,
            )
            1 -> OwnedPcurve.CircleArc2D(
                center = readOwnedUv(),
                radius = readDouble(),
                a0 = readDouble(),
                sweep = readDouble(),
                provenance = readProvenance(),
                exact = readBoolean(),
                source = if (version >= 33) readOwnedPcurveSource() else OwnedPcurveSource.STEP_ENTITY,
            )
            2 -> OwnedPcurve.Polyline2D(
                exact = readBoolean(),
                points = readOwnedUvList(),
                provenance = readProvenance(),
                source = if (version >= 33) readOwnedPcurveSource() else OwnedPcurveSource.STEP_ENTITY,
            )
            3 -> OwnedPcurve.Nurbs2D(
                degree = readInt(),
                controlPoints = readOwnedUvList(),
                weights = readDoubles().toList(),
                knots = readDoubles().toList(),
                uStart = readDouble(),
                uEnd = readDouble(),
                provenance = readProvenance(),
                exact = readBoolean(),
                source = if (version >= 33) readOwnedPcurveSource() else OwnedPcurveSource.STEP_ENTITY,
            )
            else -> OwnedPcurve.Polyline2D(
                exact = readBoolean(),
                points = readOwnedUvList(),
                provenance = readProvenance(),
            )
        }
    }

    /**
     * The source is stored as its enum ordinal in one byte, so reordering or inserting
     * OwnedPcurveSource constants changes what existing cache bytes mean; ordinals above 127 come
     * back negative from readByte.
     */
    private fun DataOutputStream.writeOwnedPcurveSource(source: OwnedPcurveSource) {
        writeByte(source.ordinal)
    }

    private fun DataInputStream.readOwnedPcurveSource(): OwnedPcurveSource {
        val ordinal = readByte().toInt()
        // An ordinal outside the enum, including the negative values readByte returns for bytes of
        // 128 and up, falls back to STEP_ENTITY; ordinal 1 maps back to values()[1].
        return OwnedPcurveSource.values().getOrElse(ordinal) { OwnedPcurveSource.STEP_ENTITY }
    }

    private fun DataOutputStream.writeOwnedCurve(curve: OwnedCurve) = when (curve) {
        is OwnedCurve.Line -> {
            writeByte(0)
            writeVec(curve.a)
            writeVec(curve.b)
            writeProvenance(curve.provenance)
        }
        is OwnedCurve.Arc -> {
            writeByte(1)
            writeVec(curve.center)
            writeVec(curve.xAxis)
            writeVec(curve.yAxis)
            writeDouble(curve.r1)
            writeDouble(curve.r2)
            writeDouble(curve.a0)
            writeDouble(curve.sweep)
            writeProvenance(curve.provenance)
            writeBoolean(curve.exact)
        }
        is OwnedCurve.Polyline -> {
            writeByte(2)
            writeBoolean(curve.exact)
            writeVecList(curve.points)
            writeProvenance(curve.provenance)
        }
        is OwnedCurve.Nurbs3D -> {
            writeByte(3)
            writeInt(curve.degree)
            writeVecList(curve.controlPoints)
            writeDoubles(curve.weights.toDoubleArray())
            writeDoubles(curve.knots.toDoubleArray())
            writeDouble(curve.uStart)
            writeDouble(curve.uEnd)
            writeProvenance(curve.provenance)
            writeBoolean(curve.exact)
        }
    }

    /**
     * There is no explicit branch for tag 2: the Polyline written as tag 2, and any unknown tag,
     * are decoded by the else branch.
     */
    private fun DataInputStream.readOwnedCurve(): OwnedCurve =
        when (readByte().toInt()) {
            0 -> OwnedCurve.Line(
                a = readVec(),
                b = readVec(),
                provenance = readProvenance(),
            )
            1 -> OwnedCurve.Arc(
                center = readVec(),
                xAxis = readVec(),
                yAxis = readVec(),
                r1 = readDouble(),
                r2 = readDouble(),
                a0 = readDouble(),
                sweep = readDouble(),
                provenance = readProvenance(),
                exact = readBoolean(),
            )
            3 -> OwnedCurve.Nurbs3D(
                degree = readInt(),
                controlPoints = readVecList(),
                weights = readDoubles().toList(),
                knots = readDoubles().toList(),
                uStart = readDouble(),
                uEnd = readDouble(),
                provenance = readProvenance(),
                exact = readBoolean(),
            )
            else -> OwnedCurve.Polyline(
                exact = readBoolean(),
                points = readVecList(),
                provenance = readProvenance(),
            )
        }

    /**
     * Shared by section rings, extrusion profiles, B-spline rows and curve points: an int count
     * followed by 24 bytes per vector.
     */
    private fun DataOutputStream.writeVecList(points: List<Vec3>) {
        writeInt(points.size)
        points.forEach { writeVec(it) }
    }

    /**
     * List(n) calls readVec n times in index order, so point order is kept as written.
     */
    private fun DataInputStream.readVecList(): List<Vec3> =
        List(readInt()) { readVec() }

    private fun DataOutputStream.writeOwnedUvList(points: List<OwnedUv>) {
        writeInt(points.size)
        points.forEach { writeOwnedUv(it) }
    }

    /**
     * UV points are two doubles each, u then v, so a list of n points takes 4 + 16n bytes.
     */
    private fun DataInputStream.readOwnedUvList(): List<OwnedUv> =
        List(readInt()) { readOwnedUv() }

    private fun DataOutputStream.writeDoubleList(values: List<Double>) {
        writeInt(values.size)
        values.forEach { writeDouble(it) }
    }

    private fun DataInputStream.readDoubleList(): List<Double> =
        List(readInt()) { readDouble() }

    private fun DataOutputStream.writeOwnedUv(uv: OwnedUv) {
        writeDouble(uv.u)
        writeDouble(uv.v)
    }

    private fun DataInputStream.readOwnedUv(): OwnedUv =
        OwnedUv(readDouble(), readDouble())

    /**
     * Note, entity count, then role, id and type for each referenced entity, all strings through
     * writeUTF.
     */
    private fun DataOutputStream.writeProvenance(provenance: SnapProvenance) {
        writeUTF(provenance.note)
        writeInt(provenance.entities.size)
        for (ref in provenance.entities) {
            writeUTF(ref.role)
            writeLong(ref.id)
            writeUTF(ref.type)
        }
    }

    private fun DataInputStream.readProvenance(): SnapProvenance {
        val note = readUTF()
        val count = readInt()
        // A count of zero or less reads no entities: a blank note returns the shared
        // SnapProvenance.EMPTY, otherwise a note-only provenance.
        if (count <= 0) return if (note.isBlank()) SnapProvenance.EMPTY else SnapProvenance(note = note)
        val entities = ArrayList<StepEntityRef>(count)
        repeat(count) {
            entities.add(
                StepEntityRef(
                    role = readUTF(),
                    id = readLong(),
                    type = readUTF(),
                )
            )
        }
        // The entities list comes first and the note second, the opposite of the stream order,
        // because the note has already been read.
        return SnapProvenance(entities, note)
    }

    /**
     * Sums the surface, both loop kinds, the owner and provenance, plus 8 bytes for the hole count
     * and the sense flag.
     */
    private fun estimatedOwnedFaceBytes(face: OwnedFace): Long =
        estimatedOwnedSurfaceBytes(face.surface) +
            estimatedOwnedLoopBytes(face.outer) +
            face.holes.sumOf { estimatedOwnedLoopBytes(it) } +
            estimatedOwnedFaceOwnerBytes(face.owner) +
            8L +
            estimatedProvenanceBytes(face.provenance)

    /**
     * 64 bytes cover the nullable ids, their flags and the two shell booleans; each present type
     * name adds 3 bytes per char, and null names count as empty.
     */
    private fun estimatedOwnedFaceOwnerBytes(owner: OwnedFaceOwner): Long =
        64L +
            owner.faceType.orEmpty().length * 3L +
            owner.surfaceType.orEmpty().length * 3L +
            owner.shellType.orEmpty().length * 3L +
            owner.solidType.orEmpty().length * 3L

    /**
     * Fixed allowances per surface kind, plus 24 bytes per profile or control point, 8 per weight
     * or knot, and 8 per control-point or weight row. The extrusion counts its optional profile
     * curve, or 1 byte for the flag when it is absent.
     */
    private fun estimatedOwnedSurfaceBytes(surface: OwnedSurface): Long =
        when (surface) {
            is OwnedSurface.Plane -> 56L + estimatedProvenanceBytes(surface.provenance)
            is OwnedSurface.Cylinder -> 144L + estimatedProvenanceBytes(surface.provenance)
            is OwnedSurface.Cone -> 152L + estimatedProvenanceBytes(surface.provenance)
            is OwnedSurface.Torus -> 160L + estimatedProvenanceBytes(surface.provenance)
            is OwnedSurface.LinearExtrusion -> 72L + surface.profile.size * 3L * Double.SIZE_BYTES + (surface.profileCurve?.let { estimatedOwnedCurveBytes(it) } ?: 1L) + estimatedProvenanceBytes(surface.provenance)
            is OwnedSurface.BSpline -> 96L + surface.controlPoints.sumOf { 8L + it.size * 3L * Double.SIZE_BYTES } + surface.weights.sumOf { 8L + it.size * 8L } + surface.uKnots.size * 8L + surface.vKnots.size * 8L + estimatedProvenanceBytes(surface.provenance)
        }

    private fun estimatedOwnedLoopBytes(loop: OwnedLoop): Long =
        16L +
            estimatedProvenanceBytes(loop.provenance) +
            loop.edgeUses.sumOf { estimatedOwnedEdgeUseBytes(it) }

    /**
     * Every edge use gets 138 bytes for its flags and nullable ids; each optional sub-record adds
     * its own estimate, or 1 byte for its flag when absent.
     */
    private fun estimatedOwnedEdgeUseBytes(edgeUse: OwnedEdgeUse): Long =
        138L + estimatedProvenanceBytes(edgeUse.provenance) + estimatedOwnedCurveBytes(edgeUse.curve) +
            (edgeUse.pcurve?.let { estimatedOwnedPcurveBytes(it) } ?: 1L) +
            (edgeUse.trim?.let { estimatedOwnedCurveTrimBytes(it) } ?: 1L) +
            (edgeUse.pcurveBinding?.let { estimatedOwnedPcurveBindingBytes(it) } ?: 1L) +
            (edgeUse.uvProjection?.let { 64L + it.surfaceType.length * 3L + it.source.name.length * 3L } ?: 1L)

    /**
     * 48 bytes cover the ids, parameters and flags; the master representation string adds 3 per
     * char.
     */
    private fun estimatedOwnedCurveTrimBytes(trim: OwnedCurveTrim): Long =
        48L +
            (trim.masterRepresentation?.length ?: 0) * 3L +
            estimatedProvenanceBytes(trim.provenance)

    /**
     * 88 bytes cover the eight nullable ids, the association index and the flags; the two nullable
     * strings add 3 per char.
     */
    private fun estimatedOwnedPcurveBindingBytes(binding: OwnedPcurveBinding): Long =
        88L +
            binding.surfaceCurveType.orEmpty().length * 3L +
            binding.pcurveSide.orEmpty().length * 3L +
            estimatedProvenanceBytes(binding.provenance)

    /**
     * Line and Arc have fixed sizes; Polyline and Nurbs3D add 24 bytes per point, and Nurbs3D also
     * 8 per weight and knot.
     */
    private fun estimatedOwnedCurveBytes(curve: OwnedCurve): Long =
        when (curve) {
            is OwnedCurve.Line -> 56L + estimatedProvenanceBytes(curve.provenance)
            is OwnedCurve.Arc -> 112L + estimatedProvenanceBytes(curve.provenance)
            is OwnedCurve.Polyline -> 16L + curve.points.size * 3L * Double.SIZE_BYTES + estimatedProvenanceBytes(curve.provenance)
            is OwnedCurve.Nurbs3D -> 56L + curve.controlPoints.size * 3L * Double.SIZE_BYTES + curve.weights.size * 8L + curve.knots.size * 8L + estimatedProvenanceBytes(curve.provenance)
        }

    /**
     * Two-dimensional counterparts of the curve estimates: points cost 16 bytes (u and v) each,
     * and the fixed parts include the presence flag, tag and source bytes.
     */
    private fun estimatedOwnedPcurveBytes(pcurve: OwnedPcurve): Long =
        when (pcurve) {
            is OwnedPcurve.Line2D -> 37L + estimatedProvenanceBytes(pcurve.provenance)
            is OwnedPcurve.CircleArc2D -> 65L + estimatedProvenanceBytes(pcurve.provenance)
            is OwnedPcurve.Polyline2D -> 17L + pcurve.points.size * 2L * Double.SIZE_BYTES + estimatedProvenanceBytes(pcurve.provenance)
            is OwnedPcurve.Nurbs2D -> 57L + pcurve.controlPoints.size * 2L * Double.SIZE_BYTES + pcurve.weights.size * 8L + pcurve.knots.size * 8L + estimatedProvenanceBytes(pcurve.provenance)
        }

    /**
     * 4 bytes for the note length, 3 per note char, 4 for the entity count, then 4 + 8 + 4 plus 3
     * per char of role and type for each entity. A provenance with note "x" and no entities is
     * estimated at 4 + 3 + 4 = 11 bytes.
     */
    private fun estimatedProvenanceBytes(provenance: SnapProvenance): Long =
        Int.SIZE_BYTES.toLong() + provenance.note.length * 3L +
            Int.SIZE_BYTES.toLong() + provenance.entities.sumOf {
                Int.SIZE_BYTES.toLong() + it.role.length * 3L + Long.SIZE_BYTES.toLong() +
                    Int.SIZE_BYTES.toLong() + it.type.length * 3L
            }

    /**
     * The graph header holds format name, total entity count, unit name and the millimetre scale,
     * followed by each entity's id, type, role name, record type list and ref ids.
     */
    private fun DataOutputStream.writeExactGraph(graph: ExactModelGraph) {
        writeUTF(graph.sourceFormat.name)
        writeInt(graph.totalEntityCount)
        writeUTF(graph.unitName)
        writeDouble(graph.unitScaleToMillimetres)
        writeInt(graph.entities.size)
        for (entity in graph.entities) {
            writeLong(entity.id)
            writeUTF(entity.type)
            writeUTF(entity.role.name)
            writeInt(entity.recordTypes.size)
            entity.recordTypes.forEach { writeUTF(it) }
            writeInt(entity.refs.size)
            entity.refs.forEach(::writeLong)
        }
    }

    /**
     * The format and role are parsed from stored names and default to STEP and OTHER when no
     * constant matches. Entity order and ref order are kept as written.
     */
    private fun DataInputStream.readExactGraph(): ExactModelGraph {
        val sourceFormat = runCatching { SourceFormat.valueOf(readUTF()) }
            .getOrDefault(SourceFormat.STEP)
        val totalEntityCount = readInt()
        val unitName = readUTF()
        val unitScaleToMillimetres = readDouble()
        val entityCount = readInt()
        val entities = ArrayList<ExactGraphEntity>(entityCount)
        repeat(entityCount) {
            val id = readLong()
            val type = readUTF()
            val role = runCatching { ExactGraphRole.valueOf(readUTF()) }
                .getOrDefault(ExactGraphRole.OTHER)
            val recordTypeCount = readInt()
            val recordTypes = ArrayList<String>(recordTypeCount)
            repeat(recordTypeCount) { recordTypes.add(readUTF()) }
            val refCount = readInt()
            val refs = ArrayList<Long>(refCount)
            repeat(refCount) { refs.add(readLong()) }
            entities.add(
                ExactGraphEntity(
                    id = id,
                    type = type,
                    recordTypes = recordTypes,
                    role = role,
                    refs = refs,
                )
            )
        }
        return ExactModelGraph(
            sourceFormat = sourceFormat,
            totalEntityCount = totalEntityCount,
            unitName = unitName,
            unitScaleToMillimetres = unitScaleToMillimetres,
            entities = entities,
        )
    }

    /**
     * Writes 17 topology ints and then 11 style ints with no counts or names, so readFidelity
     * depends purely on position: 28 × 4 = 112 bytes before the face results.
     */
    private fun DataOutputStream.writeFidelity(fidelity: StepFidelity) {
        val t = fidelity.topology
        writeInt(t.totalEntityCount)
        writeInt(t.productCount)
        writeInt(t.shapeRepresentationCount)
        writeInt(t.representationMapCount)
        writeInt(t.mappedItemCount)
        writeInt(t.assemblyNodeCount)
        writeInt(t.solidCount)
        writeInt(t.shellCount)
        writeInt(t.faceCount)
        writeInt(t.boundCount)
        writeInt(t.loopCount)
        writeInt(t.orientedEdgeCount)
        writeInt(t.edgeCurveCount)
        writeInt(t.vertexPointCount)
        writeInt(t.surfaceCount)
        writeInt(t.curveCount)
        writeInt(t.styledItemCount)
        val s = fidelity.style
        writeInt(s.styledItemCount)
        writeInt(s.styledTargetCount)
        writeInt(s.resolvedTargetCount)
        writeInt(s.styledFaceCount)
        writeInt(s.styledSurfaceCount)
        writeInt(s.styledShellOrSolidCount)
        writeInt(s.styledRepresentationOrProductCount)
        writeInt(s.styledOccurrenceCount)
        writeInt(s.styledLayerCount)
        writeInt(s.resolvedFaceCount)
        writeInt(s.defaultedFaceCount)
        writeInt(fidelity.faceResults.size)
        fidelity.faceResults.forEach { result ->
            writeLong(result.faceEntityId)
            writeUTF(result.faceType)
            writeNullableLong(result.surfaceEntityId)
            writeUTF(result.surfaceType)
            writeUTF(result.status.name)
            writeInt(result.triangleCount)
            writeNullableLong(result.styleTargetEntityId)
            writeNullableLong(result.styleProvenanceEntityId)
            // A null precedence or diagnostic kind is written as an empty string rather than a
            // presence flag; the reader turns a blank value back into null.
            writeUTF(result.stylePrecedence?.name.orEmpty())
            writeNullableColor(result.color)
            writeUTF(result.diagnosticKind?.name.orEmpty())
            writeUTF(result.message)
        }
    }

    /**
     * Reads the 28 summary ints in the writer's fixed order. Each face result then maps an unknown
     * status to MESH_APPROXIMATE, and an unknown precedence or diagnostic kind to null.
     */
    private fun DataInputStream.readFidelity(): StepFidelity {
        val topology = StepTopologySummary(
            totalEntityCount = readInt(),
            productCount = readInt(),
            shapeRepresentationCount = readInt(),
            representationMapCount = readInt(),
            mappedItemCount = readInt(),
            assemblyNodeCount = readInt(),
            solidCount = readInt(),
            shellCount = readInt(),
            faceCount = readInt(),
            boundCount = readInt(),
            loopCount = readInt(),
            orientedEdgeCount = readInt(),
            edgeCurveCount = readInt(),
            vertexPointCount = readInt(),
            surfaceCount = readInt(),
            curveCount = readInt(),
            styledItemCount = readInt(),
        )
        val style = StepStyleSummary(
            styledItemCount = readInt(),
            styledTargetCount = readInt(),
            resolvedTargetCount = readInt(),
            styledFaceCount = readInt(),
            styledSurfaceCount = readInt(),
            styledShellOrSolidCount = readInt(),
            styledRepresentationOrProductCount = readInt(),
            styledOccurrenceCount = readInt(),
            styledLayerCount = readInt(),
            resolvedFaceCount = readInt(),
            defaultedFaceCount = readInt(),
        )
        val count = readInt()
        val results = ArrayList<StepFaceResult>(count)
        repeat(count) {
            results.add(
                StepFaceResult(
                    faceEntityId = readLong(),
                    faceType = readUTF(),
                    surfaceEntityId = readNullableLong(),
                    surfaceType = readUTF(),
                    status = runCatching { StepFaceRenderStatus.valueOf(readUTF()) }
                        .getOrDefault(StepFaceRenderStatus.MESH_APPROXIMATE),
                    triangleCount = readInt(),
                    styleTargetEntityId = readNullableLong(),
                    styleProvenanceEntityId = readNullableLong(),
                    stylePrecedence = readUTF().takeIf { it.isNotBlank() }?.let {
                        runCatching { StepStylePrecedence.valueOf(it) }.getOrNull()
                    },
                    color = readNullableColor(),
                    diagnosticKind = readUTF().takeIf { it.isNotBlank() }?.let {
                        runCatching { StepIssueKind.valueOf(it) }.getOrNull()
                    },
                    message = readUTF(),
                )
            )
        }
        return StepFidelity(topology = topology, style = style, faceResults = results)
    }

    /**
     * Nullable primitives are written as a presence boolean followed by the value only when it is
     * non-null; the matching reader must read the flag first.
     */
    private fun DataOutputStream.writeNullableLong(value: Long?) {
        writeBoolean(value != null)
        value?.let(::writeLong)
    }

    private fun DataInputStream.readNullableLong(): Long? =
        if (readBoolean()) readLong() else null

    private fun DataOutputStream.writeNullableInt(value: Int?) {
        writeBoolean(value != null)
        value?.let(::writeInt)
    }

    private fun DataInputStream.readNullableInt(): Int? =
        if (readBoolean()) readInt() else null

    private fun DataOutputStream.writeNullableDouble(value: Double?) {
        writeBoolean(value != null)
        value?.let(::writeDouble)
    }

    private fun DataInputStream.readNullableDouble(): Double? =
        if (readBoolean()) readDouble() else null

    private fun DataOutputStream.writeNullableString(value: String?) {
        writeBoolean(value != null)
        value?.let(::writeUTF)
    }

    private fun DataInputStream.readNullableString(): String? =
        if (readBoolean()) readUTF() else null

    /**
     * The colour is written as four floats, r, g, b, a, behind a presence flag.
     */
    private fun DataOutputStream.writeNullableColor(c: StepColor?) {
        writeBoolean(c != null)
        c?.let {
            writeFloat(it.r)
            writeFloat(it.g)
            writeFloat(it.b)
            writeFloat(it.a)
        }
    }

    /**
     * The four floats are read in r, g, b, a order and passed to StepColor.rgb positionally in
     * that order.
     */
    private fun DataInputStream.readNullableColor(): StepColor? =
        if (readBoolean()) StepColor.rgb(readFloat(), readFloat(), readFloat(), readFloat()) else null

    /**
     * 32 bytes for the graph header fields plus the unit name at 3 per char; each entity adds 40
     * bytes, its type and role name, 4 bytes plus chars for each record type, and 8 bytes per ref.
     */
    private fun estimatedExactGraphBytes(graph: ExactModelGraph): Long =
        32L +
            graph.unitName.length * 3L +
            graph.entities.sumOf { entity ->
                40L +
                    entity.type.length * 3L +
                    entity.role.name.length * 3L +
                    entity.recordTypes.sumOf { it.length * 3L + 4L } +
                    entity.refs.size * 8L
            }

    /**
     * 128 bytes cover the two summaries and the result count; each face result adds 96 bytes, its
     * three strings at 3 per char, and 16 bytes when a colour is present.
     */
    private fun estimatedFidelityBytes(fidelity: StepFidelity): Long =
        128L +
            fidelity.faceResults.sumOf { result ->
                96L +
                    result.faceType.length * 3L +
                    result.surfaceType.length * 3L +
                    result.message.length * 3L +
                    (result.color?.let { 4L * Float.SIZE_BYTES } ?: 0L)
            }

    /**
     * Fixed strings first, then three optional parts each behind a flag: the source id, the datum
     * (label plus optional id) and the tolerance frame (symbol, value and a count-prefixed datum
     * list).
     */
    private fun DataOutputStream.writePmi(pmi: PmiAnnotation) {
        writeUTF(pmi.id)
        writeUTF(pmi.kind.name)
        writeUTF(pmi.label)
        writeUTF(pmi.value)
        writeBoolean(pmi.sourceEntityId != null)
        pmi.sourceEntityId?.let(::writeLong)
        writeBoolean(pmi.anchored)
        writeBoolean(pmi.datum != null)
        pmi.datum?.let {
            writeUTF(it.label)
            writeBoolean(it.sourceEntityId != null)
            it.sourceEntityId?.let(::writeLong)
        }
        writeBoolean(pmi.toleranceFrame != null)
        pmi.toleranceFrame?.let {
            writeUTF(it.symbol)
            writeUTF(it.value)
            writeInt(it.datums.size)
            it.datums.forEach(::writeUTF)
        }
    }

    /**
     * An unknown kind name becomes NOTE. The datum and tolerance frame are rebuilt only when their
     * presence flags are true.
     */
    private fun DataInputStream.readPmi(): PmiAnnotation {
        val id = readUTF()
        val kind = runCatching { PmiAnnotationKind.valueOf(readUTF()) }
            .getOrDefault(PmiAnnotationKind.NOTE)
        val label = readUTF()
        val value = readUTF()
        val sourceEntityId = if (readBoolean()) readLong() else null
        val anchored = readBoolean()
        val datum = if (readBoolean()) {
            val datumLabel = readUTF()
            val datumSource = if (readBoolean()) readLong() else null
            DatumFeature(datumLabel, datumSource)
        } else null
        val frame = if (readBoolean()) {
            val symbol = readUTF()
            val frameValue = readUTF()
            val datums = List(readInt()) { readUTF() }
            ToleranceFrame(symbol, frameValue, datums)
        } else null
        return PmiAnnotation(
            id = id,
            kind = kind,
            label = label,
            value = value,
            sourceEntityId = sourceEntityId,
            anchored = anchored,
            datum = datum,
            toleranceFrame = frame,
        )
    }

    /**
     * A vector is always 24 bytes, x, y, z; every geometric field in the stream rests on this
     * size.
     */
    private fun DataOutputStream.writeVec(v: Vec3) { writeDouble(v.x); writeDouble(v.y); writeDouble(v.z) }
    private fun DataInputStream.readVec() = Vec3(readDouble(), readDouble(), readDouble())
    private fun DataOutputStream.writeNullableVec(v: Vec3?) {
        writeBoolean(v != null)
        v?.let { writeVec(it) }
    }
    private fun DataInputStream.readNullableVec(): Vec3? =
        if (readBoolean()) readVec() else null

    /**
     * Arrays are stored as an int length and then the elements; on read, a negative stored length
     * makes the array constructor throw, and decode returns null.
     */
    private fun DataOutputStream.writeFloats(a: FloatArray) { writeInt(a.size); for (x in a) writeFloat(x) }
    private fun DataInputStream.readFloats(): FloatArray { val n = readInt(); return FloatArray(n) { readFloat() } }

    private fun DataOutputStream.writeInts(a: IntArray) { writeInt(a.size); for (x in a) writeInt(x) }
    private fun DataInputStream.readInts(): IntArray { val n = readInt(); return IntArray(n) { readInt() } }

    private fun DataOutputStream.writeDoubles(a: DoubleArray) { writeInt(a.size); for (x in a) writeDouble(x) }
    private fun DataInputStream.readDoubles(): DoubleArray { val n = readInt(); return DoubleArray(n) { readDouble() } }
}
