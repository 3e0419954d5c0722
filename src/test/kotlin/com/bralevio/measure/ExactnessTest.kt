/*
 * Checks that ExactnessValidator raises a saved hole-centre measurement from DERIVED_EXACT to
 * EXACT only when the truth corpus agrees with it. It also checks that the corpus's manifest
 * checks and readiness audit catch a truth entry without a declared tolerance. Tests change the
 * corpus JSON by plain text replacement before parsing, so each replaced string must match the
 * resource's exact formatting. loadArtifact reads artifact names from the same /measure resources
 * as the plate model.
 */
package com.bralevio.measure

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.fail
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ExactnessTest {
    private val model = PlateFixture.model()
    private val corpusText = PlateFixture.resource("plate2holes-corpus.json").toString(Charsets.UTF_8)
    private val loadArtifact: (String) -> ByteArray = { PlateFixture.resource(it) }

    @Test
    fun readyCorpusUpgradesTheHoleDistanceToExact() {
        val corpus = ExactnessTruthCorpus.parse(corpusText)
        val measurement = PlateFixture.holeCentreMeasurement(model)
        assertEquals(ExactnessLevel.DERIVED_EXACT, measurement.exactness)

        // Arguments are the measurement, the corpus, the model id, the truth id, the model and the
        // artifact loader.
        val validated = ExactnessValidator.validatedProductionMeasurement(
            measurement, corpus, "plate2holes", "hole-centres", model, loadArtifact,
        )
        assertEquals(ExactnessLevel.EXACT, validated.exactness, validated.exactnessReason)
        val evidence = validated.exactnessEvidence ?: fail("no evidence")
        assertEquals(emptyList<String>(), evidence.missingExactProofReasons())
        assertEquals(setOf("FREECAD"), evidence.crossKernelSourceNames)
        assertEquals(30.0, evidence.truthValueMm!!, 0.0)
    }

    @Test
    fun truthThatDisagreesRefusesTheMeasurement() {
        // Raising the truth value from 30 to 31 mm makes the measured 30 mm disagree, so the level
        // stays DERIVED_EXACT and no evidence is attached.
        val corpus = ExactnessTruthCorpus.parse(corpusText.replace("\"valueMm\": 30.0", "\"valueMm\": 31.0"))
        val validated = ExactnessValidator.validatedProductionMeasurement(
            PlateFixture.holeCentreMeasurement(model), corpus, "plate2holes", "hole-centres", model, loadArtifact,
        )
        assertEquals(ExactnessLevel.DERIVED_EXACT, validated.exactness)
        assertTrue(validated.exactnessReason.contains("does not match trusted reference truth"), validated.exactnessReason)
        assertNull(validated.exactnessEvidence)
    }

    @Test
    fun corpusChecksReportATruthWithoutTolerance() {
        // Removing the toleranceMm line gives exactly one manifest issue for hole-centres, and
        // that issue also blocks production readiness.
        val corpus = ExactnessTruthCorpus.parse(corpusText.replace(",\n     \"toleranceMm\": 0.001", ""))
        val issues = corpus.validateManifest()
        assertEquals(listOf("Truth toleranceMm must be explicitly declared"), issues.map { it.message })
        assertEquals("hole-centres", issues.single().truthId)

        val readiness = corpus.readiness(loadArtifact)
        assertFalse(readiness.readyForProductionExact)
        assertTrue("valid truth manifest" in readiness.missingProductionGates, readiness.auditSummary)
    }
}
