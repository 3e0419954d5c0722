package com.bralevio.measure

import com.bralevio.step.OwnedFace
import com.bralevio.step.OwnedSurface
import com.bralevio.step.Transform

class SectionContourProfile {
    companion object {
        /**
         * Builds section contours for a planar owned-topology face against the current section plane.
         * Collects line-in-plane hits from outer/hole loops, sorts by parameter along intersection direction,
         * pairs crossings into intervals, then clips them.
         */
        private fun contoursFromOwnedPlaneFace(
            face: OwnedFace,
            surface: OwnedSurface.Plane,
            tf: Transform,
            axis: Int,
            off: Double,
            tolerance: Double,
            provenance: SectionContourProvenance = SectionContourProvenance.OWNED_TOPOLOGY,
        ): List<OwnedFaceContour> {
            val outerPoints = face.outer.sampledPoints()
            if (outerPoints.size < 3) return emptyList()

            val normal = tf.applyDir(surface.normal).normalized()
            val faceNormal = if (normal.length() > 1e-9) normal else return emptyList()
            val cutNormal = sectionNormal(axis)
            // The cross product vanishes when the face is parallel to the section plane, so no
            // crossing line exists.
            val direction = faceNormal
                .cross(cutNormal)
                .normalized()
                .takeIf { it.length() > 1e-9 }
                ?: return emptyList()
            val hits = mutableListOf<PlaneFaceHit>()
            val coplanarSegments = mutableListOf<PlaneFaceInterval>()
            // One non-exact hole makes the whole face non-exact. A face with no holes depends on
            // its outer loop alone.
            val faceExact = face.outer.exact && face.holes.all { it.exact }
            // Only faces with a non-exact outer or hole loop require STL-mesh support.
            val requireMeshSupport = !faceExact

            collectPlaneLoopIntersections(
                loop = outerPoints.map { tf.apply(it) },
                axis = axis,
                off = off,
                tolerance = tolerance,
                direction = direction,
                hits = hits,
                coplanarSegments = coplanarSegments,
                sourceLoop = face.outer,
            )
            face.holes.forEach { loop ->
                val holePoints = loop.sampledPoints()
                // Holes with under three samples are skipped, but the outer loop still counts.
                if (holePoints.size >= 3) {
                    collectPlaneLoopIntersections(
                        loop = holePoints.map { tf.apply(it) },
                        axis = axis,
                        off = off,
                        tolerance = tolerance,
                        direction = direction,
                        hits = hits,
                        coplanarSegments = coplanarSegments,
                        sourceLoop = loop,
                    )
                }
            }

            val candidateIntervals = mutableListOf<PlaneFaceInterval>()
            // Segments lying in the plane skip the pairing and go straight to clipping.
            candidateIntervals += coplanarSegments
            var i = 0
            val sortedHits = hits.sortedBy { it.t }
            // Sorted hits pair up as (0,1), (2,3) and so on, each pair bounding one inside stretch
            // of the face by the even-odd rule. A trailing odd hit is dropped.
            while (i + 1 < sortedHits.size) {
                val a = sortedHits[i].point
                val b = sortedHits[i + 1].point
                val segLen = a.distanceTo(b)
                // Pairs closer than 1e-5 add no interval, so touching hits never yield zero-length
                // contours.
                if (segLen > 1e-5) {
                    val tA = sortedHits[i].t
                    val tB = sortedHits[i + 1].t
                    candidateIntervals += PlaneFaceInterval(
                        start = tA,
                        end = tB,
                        startWorld = a,
                        endWorld = b,
                        sourceLoops = (sortedHits[i].sourceLoops + sortedHits[i + 1].sourceLoops).distinctBy { loopIdentityKey(it) },
                    )
                }
                // Advancing by two even when a pair is skipped keeps the pairing parity intact.
                i += 2
            }

            val clipped = clippedOwnedPlaneIntervals(
                candidateIntervals,
                hits,
                face,
                tf,
                direction,
                faceNormal,
                axis,
                off,
                tolerance,
                requireMeshSupport,
                faceExact,
                provenance,
            )
            return clipped.map { OwnedFaceContour(it) }
        }

    }
}
