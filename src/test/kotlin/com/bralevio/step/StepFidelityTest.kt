/*
 * Loads the plate fixture through the fidelity reporter. It checks that entity counts, topology,
 * per-face results and the render triangle count agree between the report object and its JSON
 * form.
 */
package com.bralevio.step

import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.io.File

class StepFidelityTest {
    @Test
    fun fidelityReportOfAPlateMatchesTheFileAndReadsBackAsJson() {
        val file = File(javaClass.getResource("/step/plate.step")!!.toURI())
        val report = StepFidelityReporter.load(file, TessQuality.MEDIUM)

        // Seven faces: six planes plus the cylindrical surface of the hole.
        assertEquals(7, report.entityCounts["ADVANCED_FACE"])
        assertEquals(6, report.entityCounts["PLANE"])
        assertEquals(1, report.entityCounts["CYLINDRICAL_SURFACE"])
        assertEquals(7, report.fidelity.topology.faceCount)
        assertEquals(7, report.fidelity.faceResults.size)
        // The summary serves as the failure message and is shown only if a user warning is
        // present.
        assertNull(report.fidelity.userWarning, report.fidelity.summary)
        assertEquals(StepModelCodec.fingerprint(file.readBytes()), report.sourceFingerprint)

        val json = JSONObject(report.toJsonString())
        assertEquals(7, json.getJSONObject("topology").getInt("faces"))
        assertEquals(report.fidelity.topology.edgeCurveCount, json.getJSONObject("topology").getInt("edgeCurves"))
        assertEquals(7, json.getJSONArray("faceResults").length())
        assertEquals(report.model.triangleCount, json.getJSONObject("render").getInt("triangles"))
    }
}
