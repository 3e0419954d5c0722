package com.bralevio.measure

import com.bralevio.step.OwnedLoop
import com.bralevio.step.Vec3

// Nested helper types used by the section contour code: open wire contours, owned contour
// candidates, and plane and face intersection records.
class SectionContourProfile {
    companion object {
        private data class OpenWireContour(
            val candidateIndex: Int,
            val endpointA: WirePointKey,
            val endpointB: WirePointKey,
            val uniqueKey: String,
            val length: Double,
            val exact: Boolean,
            val keepIsolatedOpenContour: Boolean,
        )

        private data class OwnedContourCandidate(
            val ownerKey: String?,
            val closedShell: Boolean,
            val shellWireFilter: Boolean,
            val keepIsolatedOpenContour: Boolean,
            val contour: SectionContour,
        )

        private data class OwnedFaceContour(
            val contour: SectionContour,
        )

        /**
         * Internal, unlike the private helpers here, so code elsewhere in the module can build and
         * read these hits.
         */
        internal data class PlaneFaceHit(
            val t: Double,
            val point: Vec3,
            val sourceLoops: List<OwnedLoop> = emptyList(),
        )

        private data class PlaneFaceInterval(
            val tStart: Double,
            val tEnd: Double,
            val a: Vec3,
            val b: Vec3,
            val sourceLoops: List<OwnedLoop>,
        )

        private data class PlanePoint2D(
            val u: Double,
            val v: Double,
        )

        private data class ProjectedPlaneLoop(
            val loop: OwnedLoop,
            val points: List<PlanePoint2D>,
        )

        private enum class PointLoopRelation {
            OUTSIDE,
            INSIDE,
            BOUNDARY,
        }
    }
}
