package com.bralevio.measure

import com.bralevio.render.Camera
import com.bralevio.step.BaseMesh
import com.bralevio.step.Center
import com.bralevio.step.ExactGraphEntity
import com.bralevio.step.ExactGraphRole
import com.bralevio.step.ExactModelGraph
import com.bralevio.step.Node
import com.bralevio.step.SnapProvenance
import com.bralevio.step.SourceFormat
import com.bralevio.step.StepEntityRef
import com.bralevio.step.StepModel
import com.bralevio.step.Transform
import com.bralevio.step.Vec3
import java.security.MessageDigest

/**
 * The FreeCAD plate (60 x 40 x 5 mm, holes of radius 4 at (15,20) and (45,20)) as the viewer sees
 * it: top and bottom faces, the eight corners, the two hole centres, with STEP provenance that
 * resolves in its exact graph.
 */
object PlateFixture {
    fun resource(name: String): ByteArray =
        requireNotNull(PlateFixture::class.java.getResourceAsStream("/measure/$name")) { name }.readBytes()

    fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun prov(vararg refs: StepEntityRef) = SnapProvenance(refs.toList())

    fun model(): StepModel {
        val top = prov(StepEntityRef("face", 17, "ADVANCED_FACE"), StepEntityRef("surface", 32, "PLANE"))
        val bottom = prov(StepEntityRef("face", 137, "ADVANCED_FACE"), StepEntityRef("surface", 152, "PLANE"))
        val hole1 = prov(StepEntityRef("face", 373, "ADVANCED_FACE"), StepEntityRef("surface", 390, "CYLINDRICAL_SURFACE"))
        val hole2 = prov(StepEntityRef("face", 452, "ADVANCED_FACE"), StepEntityRef("surface", 469, "CYLINDRICAL_SURFACE"))
        val corners = listOf(0.0 to 0.0, 60.0 to 0.0, 60.0 to 40.0, 0.0 to 40.0)
        val positions = mutableListOf<Float>(); val normals = mutableListOf<Float>()
        fun quad(z: Double, nz: Float) {
            listOf(0, 1, 2, 0, 2, 3).forEach { i ->
                positions += listOf(corners[i].first.toFloat(), corners[i].second.toFloat(), z.toFloat())
                normals += listOf(0f, 0f, nz)
            }
        }
        quad(5.0, 1f); quad(0.0, -1f)
        val mesh = BaseMesh(
            positions = positions.toFloatArray(),
            normals = normals.toFloatArray(),
            indices = IntArray(12) { it },
            edges = FloatArray(0),
            snapVertices = (corners.flatMap { listOf(it.first, it.second, 0.0) } +
                corners.flatMap { listOf(it.first, it.second, 5.0) }).toDoubleArray(),
            centers = listOf(
                Center(Vec3(15.0, 20.0, 5.0), 4.0, Vec3(0.0, 0.0, 1.0), 5.0, provenance = hole1),
                Center(Vec3(45.0, 20.0, 5.0), 4.0, Vec3(0.0, 0.0, 1.0), 5.0, provenance = hole2),
            ),
            min = Vec3(0.0, 0.0, 0.0),
            max = Vec3(60.0, 40.0, 5.0),
            triangleProvenance = listOf(top, top, bottom, bottom),
        )
        fun e(id: Long, type: String, role: ExactGraphRole, vararg refs: Long) =
            ExactGraphEntity(id, type, listOf(type), role, refs.toList())
        val graph = ExactModelGraph(
            sourceFormat = SourceFormat.STEP,
            totalEntityCount = 518,
            entities = listOf(
                e(17, "ADVANCED_FACE", ExactGraphRole.TOPOLOGY, 32),
                e(32, "PLANE", ExactGraphRole.GEOMETRY),
                e(137, "ADVANCED_FACE", ExactGraphRole.TOPOLOGY, 152),
                e(152, "PLANE", ExactGraphRole.GEOMETRY),
                e(373, "ADVANCED_FACE", ExactGraphRole.TOPOLOGY, 390),
                e(390, "CYLINDRICAL_SURFACE", ExactGraphRole.GEOMETRY),
                e(452, "ADVANCED_FACE", ExactGraphRole.TOPOLOGY, 469),
                e(469, "CYLINDRICAL_SURFACE", ExactGraphRole.GEOMETRY),
                e(11, "AXIS2_PLACEMENT_3D", ExactGraphRole.PLACEMENT),
                e(513, "LENGTH_UNIT", ExactGraphRole.UNIT),
            ),
        )
        return StepModel(
            meshes = listOf(mesh),
            nodes = listOf(Node("plate", 0, Transform.IDENTITY, worldMin = mesh.min, worldMax = mesh.max)),
            unit = "mm", min = mesh.min, max = mesh.max,
            instanceCount = 1, triangleCount = 4, faceCount = 2, unsupported = emptyMap(),
            sourceFormat = SourceFormat.STEP,
            sourceFingerprint = sha256(resource("plate2holes.step")),
            exactGraph = graph,
        )
    }

    /** A camera fitted to the model in an 800 x 600 view, as a viewer sets it up. */
    fun camera(model: StepModel, fromBelow: Boolean = false): Camera = Camera().apply {
        viewport(800f, 600f)
        fit(
            model.min.x.toFloat(), model.min.y.toFloat(), model.min.z.toFloat(),
            model.max.x.toFloat(), model.max.y.toFloat(), model.max.z.toFloat(),
        )
        if (fromBelow) setOrientation(yaw, -pitch)
        update()
    }

    /** The saved hole-centre to hole-centre measurement, picked through SnapIndex. */
    fun holeCentreMeasurement(model: StepModel): Measurement {
        val camera = camera(model)
        val index = SnapIndex(model)
        fun pick(x: Double) = camera.project(Vec3(x, 20.0, 5.0)).let { index.query(it.x, it.y, camera)!! }
        return measure(pick(15.0).toSelection(), pick(45.0).toSelection()).toMeasurement()
    }
}
