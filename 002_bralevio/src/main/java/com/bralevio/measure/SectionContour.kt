package com.bralevio.measure

import com.bralevio.step.Vec3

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
     * Unlike the other shapes, exact has no default, so each caller must state it.
     */
    data class Polyline(
        val points: List<Vec3>,
        val closed: Boolean,
        val requiresMeshSupport: Boolean = false,
        override val source: SectionContourSource = SectionContourSource.OWNED_ANALYTIC,
        override val exact: Boolean,
        override val provenance: SectionContourProvenance = SectionContourProvenance.UNKNOWN,
    ) : SectionContour()

    fun exactness(): SectionContourExactness = when {
        // Checked first, so a mesh-fallback contour is approximate even when exact is true and no
        // mesh support is flagged.
        source == SectionContourSource.MESH_FALLBACK -> SectionContourExactness(
            level = ExactnessLevel.APPROXIMATE,
            reason = "Tessellated surface pick without analytic face proof",
            verified = false,
        )
        // Only exact together with no mesh-support requirement yields DERIVED_EXACT; every other
        // case falls to approximate.
        exact && !requiresMeshSupportForExactness() -> SectionContourExactness(
            level = ExactnessLevel.DERIVED_EXACT,
            reason = "STEP analytic geometry has provenance but no trusted reference validation",
            verified = true,
        )
        else -> SectionContourExactness(
            level = ExactnessLevel.APPROXIMATE,
            reason = "Sampled curve or polyline fallback without analytic curve proof",
            verified = false,
        )
    }

    /**
     * requiresMeshSupport is not declared on the base class, so each subtype is read separately;
     * the sealed hierarchy makes this when exhaustive, so a new subtype will not compile until it
     * is added here.
     */
    private fun requiresMeshSupportForExactness(): Boolean = when (this) {
        is Line -> requiresMeshSupport
        is Circle -> requiresMeshSupport
        is Arc -> requiresMeshSupport
        is Polyline -> requiresMeshSupport
    }
}
