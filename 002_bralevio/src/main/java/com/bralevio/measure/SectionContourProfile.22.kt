package com.bralevio.measure

import com.bralevio.step.OwnedLoop
import com.bralevio.step.OwnedPcurve
import com.bralevio.step.OwnedSurface
import com.bralevio.step.OwnedUv
import com.bralevio.step.Transform
import com.bralevio.step.Vec3

import java.util.ArrayList
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

class SectionContourProfile {
    companion object {
        // 2π less a 1e-4 tolerance: a u-span this wide counts as a full turn
        private const val FULL_SWEEP_MIN = 6.2830853071795865

        private enum class UvCoordinate {
            U,
            V
        }

        // Narrows [t0, t1] to the part of the segment start..end that lies on the kept side of bound;
        // returns false once the range is empty
        private fun clip(
            start: Double,
            end: Double,
            t0: Ref.DoubleRef,
            t1: Ref.DoubleRef,
            bound: Double,
            keepGreater: Boolean
        ): Boolean {
            val delta = end - start
            val valueAtZero = start - bound
            // A near-zero delta means the segment runs parallel to the bound, so no t is produced
            // and the whole range is kept or dropped by which side start lies on.
            if (abs(delta) <= 1e-12) {
                return if (keepGreater) valueAtZero >= 0.0 else valueAtZero <= 0.0
            }
            // This is the parameter where the segment meets bound. For example, start 2, end 6 and
            // bound 3 give t = 0.25.
            val t = (bound - start) / delta
            // Whether the crossing starts or ends the kept range depends on the direction of
            // travel. When moving toward the kept side, t raises t0; when moving away, it lowers
            // t1.
            if (keepGreater) {
                if (delta > 0.0) {
                    t0.element = max(t0.element, t)
                } else {
                    t1.element = min(t1.element, t)
                }
            } else {
                if (delta > 0.0) {
                    t1.element = min(t1.element, t)
                } else {
                    t0.element = max(t0.element, t)
                }
            }
            // The 1e-9 slack keeps a range that shrinks to a single touching point, such as a
            // segment ending exactly on the bound.
            return t0.element <= t1.element + 1e-09
        }

        private fun conePoint(
            surface: OwnedSurface.Cone,
            tanSemi: Double,
            xAxis: Vec3,
            yAxis: Vec3,
            tf: Transform,
            origin: Vec3,
            axis: Vec3,
            uv: OwnedUv
        ): Vec3 {
            // The radius grows linearly along v. For example, baseRadius 2, v 3 and tanSemi 0.5
            // give r = 3.5.
            val r: Double = surface.baseRadius + uv.v * tanSemi
            val radial: Vec3 = xAxis.times(Math.cos(uv.u)).plus(yAxis.times(Math.sin(uv.u)))
            // The point is built in the cone's local frame and only then moved by tf.
            return tf.apply(origin.plus(radial.times(r)).plus(axis.times(uv.v)))
        }

        private fun evalNurbs(nurbs: OwnedPcurve.Nurbs2D, parameter: Double): OwnedUv? {
            return nurbs.evaluate(parameter)
        }

        // Signed distance of the pcurve point from the fixed coordinate line, or null if it can't be evaluated
        private fun signedNurbsOffset(
            fixedCoordinate: UvCoordinate,
            fixedValue: Double,
            nurbs: OwnedPcurve.Nurbs2D,
            parameter: Double
        ): Double? {
            val uv = evalNurbs(nurbs, parameter)
            return if (uv != null) uv.coordinate(fixedCoordinate) - fixedValue else null
        }

        private fun addNurbsHitAt(
            fixedCoordinate: UvCoordinate,
            fixedValue: Double,
            tolerance: Double,
            hits: MutableList<Double>,
            nurbs: OwnedPcurve.Nurbs2D,
            parameter: Double
        ) {
            val uv = evalNurbs(nurbs, parameter) ?: return
            // The tolerance is floored at 1e-8 so a zero tolerance still accepts rounding noise.
            if (abs(uv.coordinate(fixedCoordinate) - fixedValue) <= max(tolerance, 1e-08)) {
                hits.add(uv.otherCoordinate(fixedCoordinate))
            }
        }

        private fun obliqueCylinderV(baseV: Double, xComp: Double, yComp: Double, u: Double): Double {
            return baseV - xComp * Math.cos(u) - yComp * Math.sin(u)
        }

        private fun addFiniteUv(uValues: ArrayList<Double>, vValues: ArrayList<Double>, u: Double, v: Double) {
            // Non-finite values are dropped so a single NaN or infinity cannot distort the
            // collected extents.
            if (!u.isFinite() || !v.isFinite()) return
            uValues.add(u)
            vValues.add(v)
        }

        private fun addPcurveExtent(
            hasFullSweep: Ref.BooleanRef,
            uValues: ArrayList<Double>,
            vValues: ArrayList<Double>,
            pcurve: OwnedPcurve?
        ) {
            when (pcurve) {
                is OwnedPcurve.Line2D -> {
                    addFiniteUv(uValues, vValues, pcurve.a.u, pcurve.a.v)
                    addFiniteUv(uValues, vValues, pcurve.b.u, pcurve.b.v)
                    // Only the u span is tested for a full turn, because v never wraps.
                    if (abs(pcurve.b.u - pcurve.a.u) >= FULL_SWEEP_MIN) hasFullSweep.element = true
                }

                is OwnedPcurve.CircleArc2D -> {
                    hasFullSweep.element =
                        hasFullSweep.element || abs(pcurve.sweep) >= FULL_SWEEP_MIN
                    addFiniteUv(
                        uValues,
                        vValues,
                        pcurve.center.u + pcurve.radius * cos(pcurve.a0),
                        pcurve.center.v + pcurve.radius * sin(pcurve.a0)
                    )
                    addFiniteUv(
                        uValues,
                        vValues,
                        pcurve.center.u + pcurve.radius * cos(pcurve.a0 + pcurve.sweep),
                        pcurve.center.v + pcurve.radius * sin(pcurve.a0 + pcurve.sweep)
                    )
                }

                is OwnedPcurve.Polyline2D -> {
                    pcurve.points.forEach { p ->
                        addFiniteUv(uValues, vValues, p.u, p.v)
                    }

                    // A full turn is flagged if any single step between neighbouring points spans
                    // the whole u period.
                    if (pcurve.points.zipWithNext()
                            .any { abs(it.second.u - it.first.u) >= FULL_SWEEP_MIN }
                    ) hasFullSweep.element =
                        true
                }

                is OwnedPcurve.Nurbs2D -> {
                    val pts = pcurve.samplePoints()
                    pts.forEach { p -> addFiniteUv(uValues, vValues, p.u, p.v) }
                    if (pts.zipWithNext()
                            .any { abs(it.second.u - it.first.u) >= FULL_SWEEP_MIN }
                    ) hasFullSweep.element = true
                }

                else -> Unit
            }
        }

        private data class CylinderUvHit(val u: Double, val sourceLoops: List<OwnedLoop>)
        private data class CylinderTrimDomain(
            val uStart: Double,
            val uEnd: Double,
            val vStart: Double,
            val vEnd: Double,
            val fullSweep: Boolean
        )
        private data class CylinderUvInterval(
            val uStart: Double,
            val uEnd: Double,
            val sourceLoops: List<OwnedLoop>
        )
    }
}
