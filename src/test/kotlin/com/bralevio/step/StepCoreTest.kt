/*
 * Covers the two lowest layers of the STEP path: the Part 21 text parser and the binary model
 * codec. The first test parses a small hand-written exchange file containing a complex entity, a
 * null parameter and two broken lines. It checks entity lookup, dereferencing, header records and
 * the recovery issues collected by the diagnostics builder. The second test builds a one-triangle
 * mesh placed by two nodes, encodes and decodes it, and compares the fields a cache reader relies
 * on.
 */
package com.bralevio.step

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StepCoreTest {
    @Test
    fun part21ParsesEntitiesComplexEntitiesAndReportsBrokenLines() {
        // In this raw string the header path uses doubled backslashes, STEP's escape for a single
        // backslash. Entity #5 carries the malformed number 1.2.3, and "junk ;" is a stray token;
        // each must be reported without stopping the parse.
        val text = """
            ISO-10303-21;
            HEADER;
            FILE_NAME('C:\\parts\\plate.step','2026-01-01',(''),(''),'','','');
            ENDSEC;
            DATA;
            #1 = CARTESIAN_POINT('',(1.5,2.,-3.));
            #2 = DIRECTION('',(0.,0.,1.));
            #3 = AXIS2_PLACEMENT_3D('',#1,#2,$);
            #4 = ( LENGTH_UNIT() NAMED_UNIT(*) SI_UNIT(.MILLI.,.METRE.) );
            #5 = CIRCLE('',#3,1.2.3);
            #6 = DIMENSIONAL_EXPONENTS(1.,0.,0.,0.,0.,0.,0.);
            junk ;
            ENDSEC;
            END-ISO-10303-21;
        """.trimIndent()
        val diag = StepDiagnosticsBuilder()
        val file = Part21.parse(text, diag)

        assertEquals(Vec3(1.5, 2.0, -3.0), file[1]!!.cartesianPoint)
        assertEquals("AXIS2_PLACEMENT_3D", file[3]!!.type)
        assertEquals(file[1], file.deref(file[3]!!.params[1]))
        // The unset placement parameter $ parses as V.Nil.
        assertEquals(V.Nil, file[3]!!.params[3])
        assertEquals(listOf("LENGTH_UNIT", "NAMED_UNIT", "SI_UNIT"), file[4]!!.records.map { it.type })
        // A complex entity keeps one record per partial type in written order, so SI_UNIT's enum
        // parameters can be read by type name.
        assertEquals(listOf(V.Enum("MILLI"), V.Enum("METRE")), file[4]!!.record("SI_UNIT")!!.params)
        assertEquals(listOf(file[4]), file.ofType("SI_UNIT"))
        assertEquals("FILE_NAME", file.header.single().type)
        // The doubled backslashes in the file come back as single ones in the parsed string.
        assertEquals(V.Str("C:\\parts\\plate.step"), file.header.single().params[0])
        // A unit's dimensional exponents are no dimension annotation.
        assertTrue(PmiExtractor.extract(file).isEmpty())

        val issues = diag.build().issues
        assertTrue(issues.any { it.kind == StepIssueKind.PARSE_RECOVERY && it.type == "STRAY_TOKEN" }, "$issues")
        assertTrue(issues.any { it.kind == StepIssueKind.PARSE_RECOVERY && it.type == "NUMBER" }, "$issues")
    }

    @Test
    fun sdmRoundTripKeepsWhatACacheReaderNeeds() {
        val a = Vec3(0.0, 0.0, 0.0); val b = Vec3(10.0, 0.0, 0.0); val c = Vec3(0.0, 5.0, 0.0)
        val face = OwnedFace(
            surface = OwnedSurface.Plane(a, Vec3(0.0, 0.0, 1.0)),
            outer = OwnedLoop(listOf(OwnedEdgeUse(OwnedCurve.Line(a, b)), OwnedEdgeUse(OwnedCurve.Line(b, c)),
                OwnedEdgeUse(OwnedCurve.Line(c, a))), isOuter = true),
        )
        val mesh = BaseMesh(
            positions = floatArrayOf(0f, 0f, 0f, 10f, 0f, 0f, 0f, 5f, 0f),
            normals = floatArrayOf(0f, 0f, 1f, 0f, 0f, 1f, 0f, 0f, 1f),
            indices = intArrayOf(0, 1, 2),
            edges = floatArrayOf(0f, 0f, 0f, 10f, 0f, 0f),
            snapVertices = doubleArrayOf(0.0, 0.0, 0.0, 10.0, 0.0, 0.0),
            centers = listOf(Center(Vec3(3.0, 1.0, 0.0), 1.0, axis = Vec3(0.0, 0.0, 1.0), depth = 2.0)),
            min = a, max = Vec3(10.0, 5.0, 0.0),
            ownedFaces = listOf(face),
        )
        // The rotation part is identity and the translation is (0, 0, 7), so after decoding the
        // second node maps a to (0, 0, 7).
        val move = Transform(doubleArrayOf(1.0, 0.0, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0, 1.0), Vec3(0.0, 0.0, 7.0))
        val nodes = listOf(
            Node("left", 0, Transform.IDENTITY, worldMin = a, worldMax = Vec3(10.0, 5.0, 0.0)),
            Node("right", 0, move, worldMin = Vec3(0.0, 0.0, 7.0), worldMax = Vec3(10.0, 5.0, 7.0)),
        )
        val model = StepModel(listOf(mesh), nodes, "mm", a, Vec3(10.0, 5.0, 7.0), 2, 1, 1, mapOf("CURVE" to 2),
            sourceFingerprint = "ab".repeat(32))

        // decode returns a nullable model, so the result is asserted non-null before its fields
        // are compared.
        val back = StepModelCodec.decode(StepModelCodec.encode(model))
        assertNotNull(back)
        back!!
        assertEquals(listOf("left", "right"), back.nodes.map { it.name })
        assertEquals(Vec3(0.0, 0.0, 7.0), back.nodes[1].transform.apply(a))
        val m = back.meshes.single()
        assertTrue(m.positions.contentEquals(mesh.positions) && m.indices.contentEquals(mesh.indices))
        assertEquals(mesh.centers, m.centers)
        assertEquals(face, m.ownedFaces.single())
        assertEquals(model.sourceFingerprint, back.sourceFingerprint)
        assertEquals(mapOf("CURVE" to 2), back.unsupported)
        assertEquals(Vec3(10.0, 5.0, 7.0), back.max)
    }
}
