package com.bralevio.measure

import com.bralevio.step.OwnedCurve
import com.bralevio.step.OwnedFace
import com.bralevio.step.OwnedLoop
import com.bralevio.step.OwnedPcurveSource
import com.bralevio.step.OwnedUv
import kotlin.math.abs
import kotlin.math.max

class SectionContourProfile {
    companion object {
        private const val PCURVE_RING_ENDPOINT_TOLERANCE_MM = 1.0e-7
        private const val UV_SPAN_EPSILON = 1.0e-6
        private const val UV_AREA_EPSILON = 1.0e-8
        private const val PROJECTED_LOOP_CLOSURE_TOLERANCE_MM = 1.0e-4
        private const val PROJECTED_LOOP_TOLERANCE_MULTIPLIER = 4.0

        private fun validatedLinearExtrusionProjectedPcurveLoop(
            loop: OwnedLoop,
            tolerance: Double,
        ): Boolean {
            val raw =
                loop.edgeUses.flatMap { edgeUse ->
                    val uvs = samplePcurve(edgeUse.pcurve)
                    // Reversed uses are flipped so the samples run in loop order.
                    if (edgeUse.orientation) uvs else uvs.asReversed()
                }
            // Drop points that coincide with the previously kept one.
            val points = raw.fold(mutableListOf<OwnedUv>()) { acc, uv ->
                if (acc.isEmpty() || uvDistance(acc.last(), uv) > PCURVE_RING_ENDPOINT_TOLERANCE_MM) {
                    acc += uv
                }
                acc
            }
            // The closing point repeats the first, so at least four points remain after dropping
            // coincident neighbours.
            if (points.size < 4) return false
            if (points.any { !it.u.isFinite() || !it.v.isFinite() }) return false
            // For example, tolerance 1e-5 scales to 4e-5, which is below the 1e-4 floor, so 1e-4
            // is used. Tolerance 1e-4 gives 4e-4.
            val endpointTolerance =
                max(
                    PROJECTED_LOOP_CLOSURE_TOLERANCE_MM,
                    tolerance * PROJECTED_LOOP_TOLERANCE_MULTIPLIER,
                )
            if (uvDistance(points.first(), points.last()) > endpointTolerance) {
                return false
            }
            val uSpan = points.map { it.u }.let { it.max() - it.min() }
            val vSpan = points.map { it.v }.let { it.max() - it.min() }
            // The u extent only needs to clear a fixed 1e-6, but the v extent must exceed the
            // caller's tolerance.
            if (uSpan <= UV_SPAN_EPSILON || vSpan <= tolerance) return false
            // The loop must enclose real area. The floor is max(1e-8, tolerance²); for example,
            // tolerance 1e-3 gives 1e-6.
            return !(abs(signedUvArea(points)) <= max(UV_AREA_EPSILON, tolerance * tolerance))
        }

        private fun faceHasCompletePcurveEntityTrim(face: OwnedFace): Boolean {
            // A loop with no edge uses fails, so one empty loop fails the whole face.
            val loops = listOf(face.outer) + face.holes
            return loops.all { loop ->
                loop.edgeUses.isNotEmpty() && loop.edgeUses.all { edgeUse ->
                    edgeUse.pcurve != null && edgeUse.pcurveEntityId != null
                }
            }
        }

        /**
         * A face can never pass both this and the pcurve-entity check, because pcurveEntityId must
         * be null here and non-null there.
         */
        private fun faceHasCompleteProjectedEdgeTrim(face: OwnedFace): Boolean {
            val loops = listOf(face.outer) + face.holes
            return loops.all { loop ->
                loop.edgeUses.isNotEmpty() && loop.edgeUses.all { edgeUse ->
                    edgeUse.pcurve != null &&
                        edgeUse.pcurveEntityId == null &&
                        edgeUse.orientedEdgeEntityId != null &&
                        edgeUse.edgeEntityId != null &&
                        edgeUse.curveEntityId != null &&
                        edgeUse.parentFaceEntityId != null &&
                        edgeUse.parentSurfaceEntityId != null
                }
            }
        }

        private fun faceHasOnlyExactLineArcEdgeTrim(face: OwnedFace): Boolean {
            val loops = listOf(face.outer) + face.holes
            return loops.all { loop ->
                loop.edgeUses.isNotEmpty() && loop.edgeUses.all { edgeUse ->
                    edgeUse.curve.exact &&
                        (edgeUse.curve is OwnedCurve.Line || edgeUse.curve is OwnedCurve.Arc)
                }
            }
        }

        private fun faceHasStepEntityPcurveTrim(face: OwnedFace): Boolean {
            val loops = listOf(face.outer) + face.holes
            // A single STEP-sourced pcurve on any loop is enough to return true.
            return loops.any { loop ->
                loop.edgeUses.any { it.pcurve?.source == OwnedPcurveSource.STEP_ENTITY }
            }
        }

        private fun faceHasRetainedNurbs3dEdge(face: OwnedFace): Boolean {
            val loops = listOf(face.outer) + face.holes
            return loops.any { loop -> loop.edgeUses.any { it.curve is OwnedCurve.Nurbs3D } }
        }

        private fun projectedOnlyNurbsBoundaryNeedsOriginalTrim(face: OwnedFace): Boolean =
            !faceHasCompletePcurveEntityTrim(face) && faceHasProjectedArcNurbsStitchLoop(face)

        // Looks for a five-edge loop of two lines, two arcs and one NURBS edge whose
        // pcurves were all derived from 3D edges rather than read from pcurve entities.
        private fun faceHasProjectedArcNurbsStitchLoop(face: OwnedFace): Boolean {
            val loops = listOf(face.outer) + face.holes
            return loops.any { loop ->
                val uses = loop.edgeUses
                // The curve counts add up to five, so no other curve type can appear. Each pcurve
                // has one source, so "at least three" projected plus "at least two" reconstructed
                // among five uses means exactly three and two.
                uses.size == 5 &&
                    uses.all { it.pcurve != null && it.pcurveEntityId == null } &&
                    uses.count { it.curve is OwnedCurve.Line } == 2 &&
                    uses.count { it.curve is OwnedCurve.Arc } == 2 &&
                    uses.count { it.curve is OwnedCurve.Nurbs3D } == 1 &&
                    uses.count { it.pcurve?.source == OwnedPcurveSource.PROJECTED_3D_EDGE } >= 3 &&
                    uses.count { it.pcurve?.source ==
                        OwnedPcurveSource.RECONSTRUCTED_CONSTANT_V_FROM_3D_EDGE } >= 2
            }
        }
    }
}
