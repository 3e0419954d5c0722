package com.bralevio.measure

import com.bralevio.step.OwnedFace
import com.bralevio.step.OwnedLoop
import com.bralevio.step.OwnedPcurve
import com.bralevio.step.OwnedPcurveSource
import com.bralevio.step.OwnedUv
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.sqrt

class SectionContourProfile {
    // Companion helpers that sample and unwrap UV points, measure distances between them, and
    // decide whether a face's trims are retained, exact, or validated through projection.
    companion object {
        private const val LOOP_PARAMETRIC_VERTEX_TOLERANCE_MM = 1e-7
        /**
         * Periodic U and V are both taken to have a period of 2π.
         */
        private val PERIOD: Double get() { return PI * 2.0 }
        private val HALF_PERIOD: Double get() { return PI }

        private fun sampledPcurveLoop(
            loop: OwnedLoop,
            tolerance: Double,
            periodicU: Boolean = false,
            periodicV: Boolean = false,
        ): List<OwnedUv> {
            val rawPoints = loop.edgeUses.flatMap { edgeUse ->
                val sampled = samplePcurve(edgeUse.pcurve!!)
                // Samples of a reversed edge use are traversed backwards so that each edge starts
                // where the previous one ended.
                if (edgeUse.orientation) sampled else sampled.asReversed()
            }
            // Unwrap before removing duplicates so a seam crossing reads as a small step, not a 2π
            // jump.
            val unwrapped = unwrapPeriodicUvPoints(rawPoints, periodicU, periodicV)
            val points = mutableListOf<OwnedUv>()
            unwrapped.forEach { uv ->
                if (points.isEmpty() || uvDistance(points.last(), uv) > LOOP_PARAMETRIC_VERTEX_TOLERANCE_MM) {
                    points += uv
                }
            }
            // After unwrapping, the last point can sit a whole period away from the first, so the
            // closure check uses periodic distance. The threshold is at least 1e-7; for example, a
            // tolerance of 0.001 gives 0.00025.
            if (points.size > 1 && uvDistance(points.first(), points.last(), periodicU, periodicV) <= max(LOOP_PARAMETRIC_VERTEX_TOLERANCE_MM, tolerance * 0.25)) {
                points.removeAt(points.lastIndex)
            }
            return if (loop.orientation) points else points.asReversed()
        }

        private fun unwrapPeriodicUvPoints(
            points: List<OwnedUv>,
            periodicU: Boolean,
            periodicV: Boolean,
        ): List<OwnedUv> {
            if (points.isEmpty() || (!periodicU && !periodicV)) {
                return points
            }
            val unwrapped = mutableListOf<OwnedUv>()
            points.forEach { point ->
                val previous = unwrapped.lastOrNull()
                unwrapped += if (previous == null) point else unwrapUvNear(previous, point, periodicU, periodicV)
            }
            return unwrapped
        }

        private fun unwrapUvNear(
            reference: OwnedUv,
            value: OwnedUv,
            periodicU: Boolean,
            periodicV: Boolean,
        ): OwnedUv = OwnedUv(
            u = unwrapPeriodicScalarNear(reference.u, value.u, periodicU),
            v = unwrapPeriodicScalarNear(reference.v, value.v, periodicV),
        )

        private fun unwrapPeriodicScalarNear(reference: Double, value: Double, periodic: Boolean): Double {
            // Non-finite inputs are returned as they are, because adding or subtracting a period
            // never moves an infinity and the loops below would never end.
            if (!periodic || !reference.isFinite() || !value.isFinite()) {
                return value
            }
            var unwrapped = value
            // Shift by whole periods until the value lies within half a period of the reference.
            // For example, reference 6.2 and value 0.1 give 0.1 + 2π ≈ 6.383, only 0.183 away.
            while (unwrapped - reference > HALF_PERIOD) unwrapped -= PERIOD
            while (unwrapped - reference < -HALF_PERIOD) unwrapped += PERIOD
            return unwrapped
        }

        private fun periodicDelta(a: Double, b: Double, periodic: Boolean): Double {
            var delta = a - b
            // An infinite or NaN delta is returned unchanged so the wrap loops cannot spin
            // forever.
            if (!periodic || !delta.isFinite()) {
                return delta
            }
            while (delta > HALF_PERIOD) delta -= PERIOD
            while (delta < -HALF_PERIOD) delta += PERIOD
            return delta
        }

        private fun uvDistance(
            a: OwnedUv,
            b: OwnedUv,
            periodicU: Boolean = false,
            periodicV: Boolean = false,
        ): Double {
            val du = periodicDelta(a.u, b.u, periodicU)
            val dv = periodicDelta(a.v, b.v, periodicV)
            return sqrt(du * du + dv * dv)
        }

        private fun faceHasExactPcurveTrim(
            face: OwnedFace,
        ): Boolean {
            // Edge uses without a pcurve are skipped, so a face with no pcurves counts as exact
            // because all() on an empty list is true.
            val pcurves = face.outer.edgeUses.mapNotNull { it.pcurve } +
                face.holes.flatMap { loop -> loop.edgeUses.mapNotNull { it.pcurve } }
            return pcurves.all { it.exact }
        }

        private fun retainedPcurveTrimUse(
            face: OwnedFace,
            tolerance: Double,
            periodicU: Boolean = false,
            periodicV: Boolean = false,
        ): RetainedTrimUse {
            val hasAnyPcurveTrim = face.outer.edgeUses.any { it.pcurve != null } ||
                face.holes.any { loop -> loop.edgeUses.any { it.pcurve != null } }
            val exactPcurveTrim = faceHasExactPcurveTrim(face)
            // Requiring at least one pcurve keeps a face with no pcurves from passing as exact.
            val usesExactPcurveTrim = hasAnyPcurveTrim && exactPcurveTrim
            val usesValidatedNonexactPcurveTrim = hasAnyPcurveTrim && !usesExactPcurveTrim &&
                faceHasCompletePcurveEntityTrim(face) &&
                faceHasValidatedProjectedPcurveTrim(face, tolerance, periodicU, periodicV)
            return RetainedTrimUse(
                canUse = usesExactPcurveTrim || usesValidatedNonexactPcurveTrim,
                exact = exactPcurveTrim,
            )
        }

        private fun retainedProjectedEdgeTrimUse(
            face: OwnedFace,
            tolerance: Double,
            periodicU: Boolean = false,
            periodicV: Boolean = false,
        ): RetainedTrimUse {
            val pcurveTrim = retainedPcurveTrimUse(face, tolerance, periodicU, periodicV)
            if (pcurveTrim.canUse) {
                return pcurveTrim
            }

            val hasAnyPcurveTrim = face.outer.edgeUses.any { it.pcurve != null } ||
                face.holes.any { loop -> loop.edgeUses.any { it.pcurve != null } }
            // The projected-edge fallback is tried only when the pcurve trim is not exact.
            val usesValidatedProjectedEdgeTrim = hasAnyPcurveTrim &&
                !pcurveTrim.exact &&
                faceHasCompleteProjectedEdgeTrim(face) &&
                faceHasValidatedProjectedPcurveTrim(face, tolerance, periodicU, periodicV)
            return RetainedTrimUse(
                canUse = usesValidatedProjectedEdgeTrim,
                exact = pcurveTrim.exact && !usesValidatedProjectedEdgeTrim,
                boundsEligible = usesValidatedProjectedEdgeTrim,
            )
        }

        private fun retainedLinearExtrusionProjectedEdgeTrimUse(
            face: OwnedFace,
            tolerance: Double,
        ): RetainedTrimUse {
            val usesValidatedProjectedEdgeTrim = faceHasCompleteProjectedEdgeTrim(face) &&
                faceHasValidatedProjectedLinearExtrusionPcurveTrim(face, tolerance)
            return RetainedTrimUse(
                canUse = usesValidatedProjectedEdgeTrim,
                exact = false,
                boundsEligible = usesValidatedProjectedEdgeTrim,
            )
        }

        private fun faceHasValidatedProjectedLinearExtrusionPcurveTrim(
            face: OwnedFace,
            tolerance: Double,
        ): Boolean {
            val loops = listOf(face.outer) + face.holes
            // Every loop, holes included, must pass the check.
            return loops.all { loop -> projectedLinearExtrusionUvProofLoop(loop, tolerance) }
        }

        private fun projectedLinearExtrusionUvProofLoop(
            loop: OwnedLoop,
            tolerance: Double,
        ): Boolean {
            // A loop needs at least two edge uses to be checked.
            if (loop.edgeUses.size < 2) return false
            var hasProjectedEdge = false
            loop.edgeUses.forEach { edgeUse ->
                val pcurve = edgeUse.pcurve as? OwnedPcurve.Polyline2D ?: return false
                // Each edge use must be a projected polyline with at least two points, not a
                // pcurve read from a STEP entity.
                if (pcurve.points.size < 2 || pcurve.source == OwnedPcurveSource.STEP_ENTITY) return false
                if (!edgeUseHasProjectedTrimIdentity(edgeUse)) return false
                if (!edgeUseHasExactUvProjectionProof(
                        edgeUse = edgeUse,
                        pcurveSource = pcurve.source,
                        surfaceTypes = setOf("SURFACE_OF_LINEAR_EXTRUSION"),
                        tolerance = tolerance,
                    )
                ) {
                    return false
                }
                if (pcurve.source == OwnedPcurveSource.PROJECTED_3D_EDGE) {
                    hasProjectedEdge = true
                }
            }
            // At least one edge use must come from a projected 3D edge.
            if (!hasProjectedEdge) return false
            return validatedLinearExtrusionProjectedPcurveLoop(loop, tolerance)
        }
    }
}
