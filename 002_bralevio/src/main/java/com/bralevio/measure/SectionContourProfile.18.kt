package com.bralevio.measure

import com.bralevio.step.OwnedCurve
import com.bralevio.step.OwnedEdgeUse
import com.bralevio.step.OwnedFace
import com.bralevio.step.OwnedLoop
import com.bralevio.step.OwnedPcurve
import com.bralevio.step.OwnedPcurveSource
import kotlin.math.PI

class SectionContourProfile {

    // Checks that decide whether a face's trim loops, projected pcurves and UV intervals can be trusted.
    companion object {
        private enum class UvCoordinate {
            U,
            V
        }

        /**
         * This check is true only for a hole-free face bounded by exactly four exact arcs.
         */
        private fun faceHasSingleFourArcBoundary(face: OwnedFace): Boolean =
            face.holes.isEmpty() &&
                face.outer.edgeUses.size == 4 &&
                face.outer.edgeUses.all { it.curve is OwnedCurve.Arc && it.curve.exact }

        private fun faceHasNarrowConstantUvTorusOffsetWindow(face: OwnedFace, tolerance: Double): Boolean {
            val domain = constantUvTorusTrimDomain(face, tolerance) ?: return false
            val uSpan = domain.uEnd - domain.uStart
            val vSpan = domain.vEnd - domain.vStart
            if (!uSpan.isFinite() || !vSpan.isFinite()) return false
            // The slack never drops below 1e-4 and otherwise grows as eight tolerances. With
            // tolerance 1e-6 it is 1e-4, and with 1e-3 it is 8e-3. So a V span of π/2 + 5e-5 still
            // passes at the smaller tolerance.
            val slack = maxOf(1e-4, tolerance * 8.0)
            // The window counts as narrow only when V spans at most about a quarter turn and U is
            // not meaningfully shorter than V.
            return uSpan + slack >= vSpan && vSpan <= PI / 2.0 + slack
        }

        /**
         * Every loop, holes included, must pass. One failing hole rejects the face.
         */
        private fun faceHasClosedConstantUvProjectionProof(face: OwnedFace, tolerance: Double): Boolean =
            (listOf(face.outer) + face.holes).all { constantUvProjectionProofLoop(it, tolerance) }

        private fun constantUvProjectionProofLoop(loop: OwnedLoop, tolerance: Double): Boolean {
            // A closed trim needs at least three edge uses, so shorter loops are rejected.
            if (loop.edgeUses.size < 3) return false
            var hasConstantU = false
            var hasConstantV = false
            loop.edgeUses.forEach { edgeUse ->
                val pcurve = edgeUse.pcurve as? OwnedPcurve.Polyline2D ?: return false
                if (pcurve.points.size < 2) return false
                // Only the two constant-coordinate reconstructions set the flags. File pcurves and
                // plain projections reject the loop, and any other source is accepted without
                // counting toward either flag.
                when (pcurve.source) {
                    OwnedPcurveSource.RECONSTRUCTED_CONSTANT_U_FROM_3D_EDGE -> hasConstantU = true
                    OwnedPcurveSource.RECONSTRUCTED_CONSTANT_V_FROM_3D_EDGE -> hasConstantV = true
                    OwnedPcurveSource.STEP_ENTITY,
                    OwnedPcurveSource.PROJECTED_3D_EDGE -> return false
                    else -> Unit
                }
                if (!edgeUseHasProjectedTrimIdentity(edgeUse) ||
                    !edgeUseHasExactUvProjectionProof(
                        edgeUse = edgeUse,
                        pcurveSource = pcurve.source,
                        surfaceTypes = setOf("TOROIDAL_SURFACE", "DEGENERATE_TOROIDAL_SURFACE"),
                        tolerance = tolerance
                    )
                ) return false
            }
            // The loop must mix constant-U and constant-V edges. The periodic loop validation runs
            // only once both are seen.
            return hasConstantU &&
                hasConstantV &&
                validatedProjectedPcurveLoop(loop, tolerance, periodicU = true, periodicV = true)
        }

        private fun faceHasClosedProjectedCylinderUvProjectionProof(face: OwnedFace, tolerance: Double): Boolean =
            (listOf(face.outer) + face.holes).all { projectedCylinderUvProofLoop(it, tolerance) }

        /**
         * Cylinder and cone loops are periodic in U only, so V is checked as an open range.
         */
        private fun projectedCylinderUvProofLoop(loop: OwnedLoop, tolerance: Double): Boolean =
            loop.edgeUses.size >= 3 &&
                loop.edgeUses.all { edgeUse ->
                    val pcurve = edgeUse.pcurve as? OwnedPcurve.Polyline2D ?: return false
                    pcurve.points.size >= 2 &&
                        pcurve.source != OwnedPcurveSource.STEP_ENTITY &&
                        (
                            edgeUse.curve is OwnedCurve.Line ||
                                edgeUse.curve is OwnedCurve.Arc ||
                                edgeUse.curve is OwnedCurve.Nurbs3D
                            ) &&
                        edgeUseHasProjectedTrimIdentity(edgeUse) &&
                        edgeUseHasExactUvProjectionProof(
                            edgeUse = edgeUse,
                            pcurveSource = pcurve.source,
                            surfaceTypes = setOf("CYLINDRICAL_SURFACE"),
                            tolerance = tolerance
                        )
                } &&
                validatedProjectedPcurveLoop(loop, tolerance, periodicU = true, periodicV = false)

        private fun faceHasClosedProjectedConeUvProjectionProof(face: OwnedFace, tolerance: Double): Boolean =
            (listOf(face.outer) + face.holes).all { projectedConeUvProofLoop(it, tolerance) }

        private fun projectedConeUvProofLoop(loop: OwnedLoop, tolerance: Double): Boolean =
            loop.edgeUses.size >= 3 &&
                loop.edgeUses.all { edgeUse ->
                    val pcurve = edgeUse.pcurve as? OwnedPcurve.Polyline2D ?: return false
                    pcurve.points.size >= 2 &&
                        pcurve.source != OwnedPcurveSource.STEP_ENTITY &&
                        (
                            edgeUse.curve is OwnedCurve.Line ||
                                edgeUse.curve is OwnedCurve.Arc ||
                                edgeUse.curve is OwnedCurve.Nurbs3D
                            ) &&
                        edgeUseHasProjectedTrimIdentity(edgeUse) &&
                        edgeUseHasExactUvProjectionProof(
                            edgeUse = edgeUse,
                            pcurveSource = pcurve.source,
                            surfaceTypes = setOf("CONICAL_SURFACE"),
                            tolerance = tolerance
                        )
                } &&
                validatedProjectedPcurveLoop(loop, tolerance, periodicU = true, periodicV = false)

        private fun faceHasClosedProjectedBSplineUvProjectionProof(face: OwnedFace, tolerance: Double): Boolean =
            (listOf(face.outer) + face.holes).all { projectedBSplineUvProofLoop(it, tolerance) }

        /**
         * B-spline loops are treated as periodic in neither direction.
         */
        private fun projectedBSplineUvProofLoop(loop: OwnedLoop, tolerance: Double): Boolean =
            loop.edgeUses.size >= 3 &&
                loop.edgeUses.all { edgeUse ->
                    val pcurve = edgeUse.pcurve as? OwnedPcurve.Polyline2D ?: return false
                    pcurve.points.size >= 2 &&
                        pcurve.source != OwnedPcurveSource.STEP_ENTITY &&
                        edgeUseHasProjectedTrimIdentity(edgeUse) &&
                        edgeUseHasExactUvProjectionProof(
                            edgeUse = edgeUse,
                            pcurveSource = pcurve.source,
                            surfaceTypes = setOf("B_SPLINE_SURFACE_WITH_KNOTS"),
                            tolerance = tolerance
                        )
                } &&
                validatedProjectedPcurveLoop(loop, tolerance, periodicU = false, periodicV = false)

        private fun faceHasClosedProjectedTorusUvProjectionProof(face: OwnedFace, tolerance: Double): Boolean =
            (listOf(face.outer) + face.holes).all { projectedTorusUvProofLoop(it, tolerance) }

        private fun projectedTorusUvProofLoop(loop: OwnedLoop, tolerance: Double): Boolean =
            loop.edgeUses.size >= 3 &&
                loop.edgeUses.any { (it.pcurve as? OwnedPcurve.Polyline2D)?.source == OwnedPcurveSource.PROJECTED_3D_EDGE } &&
                loop.edgeUses.all { edgeUse ->
                    val pcurve = edgeUse.pcurve as? OwnedPcurve.Polyline2D ?: return false
                    pcurve.points.size >= 2 &&
                        pcurve.source != OwnedPcurveSource.STEP_ENTITY &&
                        edgeUseHasProjectedTrimIdentity(edgeUse) &&
                        edgeUseHasExactUvProjectionProof(
                            edgeUse = edgeUse,
                            pcurveSource = pcurve.source,
                            surfaceTypes = setOf("TOROIDAL_SURFACE", "DEGENERATE_TOROIDAL_SURFACE"),
                            tolerance = tolerance
                        )
                } &&
                validatedProjectedPcurveLoop(loop, tolerance, periodicU = true, periodicV = true)

        /**
         * This identity holds only for edges whose pcurve was not read from a file entity, while
         * the edge, curve, face and surface entities are all known.
         */
        private fun edgeUseHasProjectedTrimIdentity(edgeUse: OwnedEdgeUse): Boolean =
            edgeUse.pcurveEntityId == null &&
                edgeUse.orientedEdgeEntityId != null &&
                edgeUse.edgeEntityId != null &&
                edgeUse.curveEntityId != null &&
                edgeUse.parentFaceEntityId != null &&
                edgeUse.parentSurfaceEntityId != null

        private fun edgeUseHasExactUvProjectionProof(
            edgeUse: OwnedEdgeUse,
            pcurveSource: OwnedPcurveSource,
            surfaceTypes: Set<String>,
            tolerance: Double,
        ): Boolean {
            val proof = edgeUse.uvProjection ?: return false
            // The back-projection limit is four tolerances but never under 1e-6. Tolerance 1e-7
            // gives 1e-6, and 1e-5 gives 4e-5. Both the max and the mean error must fit under it.
            val backProjectionTolerance = maxOf(1e-6, tolerance * 4.0)
            return proof.surfaceType in surfaceTypes &&
                proof.source == pcurveSource &&
                proof.exactSurfaceInverse &&
                proof.failedProjectionCount == 0 &&
                proof.sampleCount > 0 &&
                proof.pcurvePointCount >= 2 &&
                proof.curveLength.isFinite() &&
                proof.curveLength > tolerance &&
                proof.maxBackProjectionError.isFinite() &&
                proof.meanBackProjectionError.isFinite() &&
                proof.maxBackProjectionError <= backProjectionTolerance &&
                proof.meanBackProjectionError <= backProjectionTolerance
        }

        private fun uvIntervalsAtCoordinate(
            face: OwnedFace,
            fixedCoordinate: UvCoordinate,
            fixedValue: Double,
            tolerance: Double,
            periodic: Boolean,
        ): List<Pair<Double, Double>> {
            val loops = listOf(face.outer) + face.holes
            val coordinateValues = loops
                .flatMap { loop ->
                    loop.edgeUses.flatMap { edgeUse ->
                        samplePcurve(edgeUse.pcurve).map { uv ->
                            uv.coordinate(fixedCoordinate)
                        }
                    }
                }
                .filter { it.isFinite() }
            // Fewer than two finite samples cannot bound any interval, so the result is empty.
            if (coordinateValues.size < 2) return emptyList()
            // On a periodic axis, the fixed value is matched against every equivalent shifted into
            // the sampled range. This way a cut wrapping past the seam still finds its crossings.
            val targets = if (periodic) {
                periodicEquivalentValues(fixedValue, coordinateValues.min(), coordinateValues.max(), tolerance)
            } else {
                listOf(fixedValue)
            }
            // Crossings from all loops and all shifted targets share one list, so hole boundaries
            // split the outer intervals.
            val hits = mutableListOf<Double>()
            targets.forEach { target ->
                loops.forEach { loop ->
                    collectUvIntersectionsAtCoordinate(
                        loop = loop,
                        fixedCoordinate = fixedCoordinate,
                        fixedValue = target,
                        tolerance = tolerance,
                        hits = hits
                    )
                }
            }
            return intervalsFromHits(hits)
        }

    }
}
