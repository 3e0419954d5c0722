/*
 * Represents the curves where a section plane cuts a model (line, circle, elliptical arc,
 * polyline), each tagged with source, exact flag and provenance, and grades how exact each one is.
 * samplePoints turns any contour into a point list. Circles get their in-plane basis from
 * circleAxes, which depends on the cut axis. Small helpers map an axis index 0, 1 or other to X, Y
 * or Z to read, test and overwrite the cut coordinate.
 */
package com.bralevio.measure

import com.bralevio.step.Vec3
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin

/**
 * Sealed, so each when over its subclasses is exhaustive without else; a new subclass must be
 * added to requiresMeshSupportForExactness and samplePoints.
 */
sealed class SectionContour {
    abstract val source: SectionContourSource
    abstract val exact: Boolean
    abstract val provenance: SectionContourProvenance

    data class Line(
        val a: Vec3,
        val b: Vec3,
        val requiresMeshSupport: Boolean = false,
        override val source: SectionContourSource = SectionContourSource.OWNED_ANALYTIC,
        override val exact: Boolean = true,
        override val provenance: SectionContourProvenance = SectionContourProvenance.UNKNOWN,
    ) : SectionContour()

    data class Circle(
        val center: Vec3,
        val radius: Double,
        val normal: Vec3,
        val requiresMeshSupport: Boolean = false,
        override val source: SectionContourSource = SectionContourSource.OWNED_ANALYTIC,
        override val exact: Boolean = true,
        override val provenance: SectionContourProvenance = SectionContourProvenance.UNKNOWN,
    ) : SectionContour()

    /**
     * Points are center + xAxis·r1·cos t + yAxis·r2·sin t for t from a0 over sweep radians, so
     * unequal radii give an elliptical arc and a negative sweep runs backwards.
     */
    data class Arc(
        val center: Vec3,
        val xAxis: Vec3,
        val yAxis: Vec3,
        val r1: Double,
        val r2: Double,
        val a0: Double,
        val sweep: Double,
        val requiresMeshSupport: Boolean = false,
        override val source: SectionContourSource = SectionContourSource.OWNED_ANALYTIC,
        override val exact: Boolean = true,
        override val provenance: SectionContourProvenance = SectionContourProvenance.UNKNOWN,
    ) : SectionContour()

    /**
     * Unlike the other shapes, exact has no default here, so every caller must state it.
     */
    data class Polyline(
        val points: List<Vec3>,
        val closed: Boolean,
        val requiresMeshSupport: Boolean = false,
        override val source: SectionContourSource = SectionContourSource.OWNED_ANALYTIC,
        override val exact: Boolean,
        override val provenance: SectionContourProvenance = SectionContourProvenance.UNKNOWN,
    ) : SectionContour()

    /**
     * Branch order matters: a MESH_FALLBACK source is APPROXIMATE even when exact is true, and
     * only exact contours with no mesh support reach DERIVED_EXACT.
     */
    fun exactness(): SectionContourExactness = when {
        source == SectionContourSource.MESH_FALLBACK -> SectionContourExactness(
            level = ExactnessLevel.APPROXIMATE,
            reason = "Tessellated surface pick without analytic face proof",
            topologyBacked = false,
        )
        exact && !requiresMeshSupportForExactness() -> SectionContourExactness(
            level = ExactnessLevel.DERIVED_EXACT,
            reason = "STEP analytic geometry has provenance but no trusted reference validation",
            topologyBacked = true,
        )
        else -> SectionContourExactness(
            level = ExactnessLevel.APPROXIMATE,
            reason = "Sampled curve or polyline fallback without analytic curve proof",
            topologyBacked = false,
        )
    }

    /**
     * requiresMeshSupport is declared on each subclass rather than the base, so it is read by
     * dispatching on the concrete type.
     */
    private fun requiresMeshSupportForExactness(): Boolean = when (this) {
        is Line -> requiresMeshSupport
        is Circle -> requiresMeshSupport
        is Arc -> requiresMeshSupport
        is Polyline -> requiresMeshSupport
    }
}

/**
 * Deterministic parametric sample points of a contour (Line endpoints; a closed 96-segment ring on a
 * Circle, first point repeated at the end; swept arc on an Arc; itself for a Polyline).
 *
 * [angleStepRadians] sets the [SectionContour.Arc] resolution: the number of segments is
 * `ceil(|sweep| / angleStepRadians)`, floored at 2.
 */
fun SectionContour.samplePoints(axis: Int, angleStepRadians: Double = 2.0 * PI / 72): List<Vec3> = when (this) {
    is SectionContour.Polyline -> points
    is SectionContour.Line -> listOf(a, b)
    is SectionContour.Circle -> {
        // The basis follows the cut axis, so the ring's first point moves with the section
        // direction.
        val (u, v) = circleAxes(normal, axis)
        val segments = 96
        // Index 96 gives t = 2π, which lands back on the first point and closes the ring with 97
        // points.
        List(segments + 1) { i ->
            val t = i.toDouble() / segments * PI * 2.0
            center + u * (radius * cos(t)) + v * (radius * sin(t))
        }
    }
    is SectionContour.Arc -> {
        // With the default 5° step, a sweep of 0.5 rad gives a ratio of about 5.73, so 6 segments
        // and 7 points; a zero sweep still gives 2 segments, three points all at a0.
        val segments = (ceil(abs(sweep) / angleStepRadians).toInt()).coerceAtLeast(2) // >= 2 segments
        List(segments + 1) { i ->
            val t = a0 + sweep * (i.toDouble() / segments)
            center + xAxis * (r1 * cos(t)) + yAxis * (r2 * sin(t))
        }
    }
}

/**
 * Orthonormal in-plane basis for a [SectionContour.Circle]. The preferred first axis is chosen by the
 * section [axis] and projected onto the circle's plane; degenerate projections fall back to
 * `normal x Z`, then to the X axis.
 */
private fun circleAxes(normal: Vec3, axis: Int): Pair<Vec3, Vec3> {
    // Axis 0 prefers Y; axis 1 and every other value prefer X.
    val ref = when (axis) {
        0 -> Vec3(0.0, 1.0, 0.0)
        1 -> Vec3(1.0, 0.0, 0.0)
        else -> Vec3(1.0, 0.0, 0.0)
    }
    // For a unit normal this removes ref's normal component; for normal Z and axis 2 it leaves u =
    // X.
    val u = (ref - normal * ref.dot(normal)).normalized()
    // Fallback for a ref parallel to the normal, e.g. axis 1 with normal along X gives normal × Z
    // = −Y; if that is also degenerate, X is used.
    val finalU = if (u.length() > 1e-9) u else normal.cross(Vec3(0.0, 0.0, 1.0)).normalized().let { if (it.length() > 1e-9) it else Vec3(1.0, 0.0, 0.0) }
    // Taking v = normal × u makes the sin term turn in the sense set by the normal.
    val v = normal.cross(finalU).normalized()
    return finalU to v
}

/**
 * Out-of-range axis values fall through to Z, the same mapping axisVal and snapToPlane use.
 */
internal fun sectionNormal(axis: Int): Vec3 = when (axis) { 0 -> Vec3(1.0, 0.0, 0.0); 1 -> Vec3(0.0, 1.0, 0.0); else -> Vec3(0.0, 0.0, 1.0) }

internal fun axisVal(v: Vec3, axis: Int): Double = when (axis) { 0 -> v.x; 1 -> v.y; else -> v.z }

/**
 * JvmName keeps this extension from clashing on the JVM with the top-level axisVal, which compiles
 * to the same static signature.
 */
@JvmName("axisValOf") internal fun Vec3.axisVal(axis: Int): Double = axisVal(this, axis)

/** True if [point] lies on the plane `coord[axis] == off` within [tolerance]. */
internal fun onPlane(point: Vec3, axis: Int, off: Double, tolerance: Double): Boolean = abs(axisVal(point, axis) - off) <= tolerance

/** Replace the cut coordinate of [point] with [off]. */
internal fun snapToPlane(point: Vec3, axis: Int, off: Double): Vec3 = when (axis) { 0 -> Vec3(off, point.y, point.z); 1 -> Vec3(point.x, off, point.z); else -> Vec3(point.x, point.y, off) }

/**
 * Renamed on the JVM for the same reason as axisValOf.
 */
@JvmName("snapToPlaneOf") internal fun Vec3.snapToPlane(axis: Int, off: Double): Vec3 = snapToPlane(this, axis, off)
