package com.bralevio.measure

import com.bralevio.step.Center
import com.bralevio.step.OwnedFace
import com.bralevio.step.OwnedLoop
import com.bralevio.step.OwnedSurface
import kotlin.math.abs

class SectionContourProfile {

    companion object {

        private fun SectionContourProvenance.withTrimLoops(loops: List<OwnedLoop>): SectionContourProvenance {
            val distinctLoops =
                loops
                    .distinctBy { loopIdentityKey(it) }
                    .ifEmpty { return this }
            return copy(
                chosenBoundEntityIds = distinctLoops.mapNotNull { it.boundEntityId }.distinct(),
                chosenBoundTypes = distinctLoops.mapNotNull { it.boundType }.distinct(),
                chosenLoopEntityIds = distinctLoops.mapNotNull { it.loopEntityId }.distinct(),
                chosenLoopTypes = distinctLoops.mapNotNull { it.loopType }.distinct(),
            )
        }

        /** Prefers the loop entity id, then the bound entity id, then the object's identity hash. */
        private fun loopIdentityKey(loop: OwnedLoop): Long =
            loop.loopEntityId ?: loop.boundEntityId ?: System.identityHashCode(loop).toLong()

        private fun centerHasOwnedCylinderCounterpart(
            center: Center,
            faces: List<OwnedFace>,
            tolerance: Double,
        ): Boolean {
            val axis = center.axis?.normalized()?.takeIf { it.length() > 1e-9 } ?: return false
            val depth = center.depth ?: return false
            return faces.any { face ->
                val cylinder = face.surface as? OwnedSurface.Cylinder ?: return@any false
                if (abs(cylinder.radius - center.radius) > tolerance) return@any false
                val cylinderAxis = cylinder.axis.normalized().takeIf { it.length() > 1e-9 }
                    ?: return@any false
                // The axes may point either way: |dot| must be within 1e-4 of 1.
                if (abs(abs(cylinderAxis.dot(axis)) - 1.0) > 1e-4) return@any false
                val start = cylinder.origin + cylinderAxis * cylinder.vStart
                val end = cylinder.origin + cylinderAxis * cylinder.vEnd
                val centerIsBounded =
                    minOf(center.pos.distanceTo(start), center.pos.distanceTo(end)) <= tolerance * 2.0
                val depthMatches =
                    abs(abs(cylinder.vEnd - cylinder.vStart) - depth) <=
                        maxOf(tolerance * 2.0, depth * 0.001)
                centerIsBounded && depthMatches
            }
        }

        private fun ownedContourOwnerKey(nodeIndex: Int, face: OwnedFace): String? {
            val shellId = face.owner.shellEntityId ?: return null
            // A missing solid id becomes -1, and a missing shell id gives no key.
            return "$nodeIndex:${face.owner.solidEntityId ?: -1L}:$shellId"
        }

        /** Keeps the candidates that survive the open/closed shell check within their owner groups. */
        private fun filterOwnedContourCandidates(
            candidates: List<OwnedContourCandidate>,
            axis: Int,
            tolerance: Double,
        ): List<SectionContour> {
            if (candidates.isEmpty()) return emptyList()
            // Candidates outside every group keep their default true.
            val keep = BooleanArray(candidates.size) { true }
            candidates
                .withIndex()
                .filter {
                    val candidate = it.value
                    candidate.closedShell &&
                        candidate.shellWireFilter &&
                        candidate.ownerKey != null
                }
                .groupBy { it.value.ownerKey }
                .values
                .forEach { group ->
                    rejectOpenClosedShellComponents(group, axis, tolerance, keep)
                }
            // The result keeps the input order.
            return candidates.indices.mapNotNull { index ->
                candidates[index].contour.takeIf { keep[index] }
            }
        }
    }
}
