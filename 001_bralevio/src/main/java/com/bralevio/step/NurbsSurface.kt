/*
 * Represents a rational B-spline surface and answers three questions about it: where a parameter
 * pair lands in space, which parameter pair lies closest to a given point, and which way the
 * surface faces. Each evaluation clamps (u,v) into the knot range, finds the knot span, and blends
 * the (uDeg+1)×(vDeg+1) weighted control points that span touches. Inversion calls point
 * repeatedly, first over a grid and then in a finite-difference refinement. The normal comes from
 * analytic basis derivatives and falls back to finite differences when those degenerate. The
 * companion object builds an instance from STEP records and rejects any input whose counts,
 * degrees or knot totals disagree.
 */
package com.bralevio.step

import kotlin.math.abs

/**
 * A rational B-spline (NURBS) surface: control net, weights and knot vectors,
 * evaluated directly as the rational patch S(u,v) rather than through a mesh.
 */
class NurbsSurface(
    private val uDeg: Int, private val vDeg: Int,
    private val ctrl: Array<Array<Vec3>>,   // [nu][nv]
    private val weight: Array<DoubleArray>, // [nu][nv]
    private val uKnot: DoubleArray, private val vKnot: DoubleArray
) {
    /**
     * Only the first row sets nv; fromStep pads or truncates every row to that length, so the
     * [ii][jj] lookups stay in bounds.
     */
    private val nu = ctrl.size
    private val nv = ctrl[0].size

    /**
     * The valid range runs from knot[deg] to knot[count]; for degree 2, four points and knots
     * [0,0,0,0.5,1,1,1], that gives uMin = knot[2] = 0 and uMax = knot[4] = 1.
     */
    val uMin get() = uKnot[uDeg]; val uMax get() = uKnot[nu]
    val vMin get() = vKnot[vDeg]; val vMax get() = vKnot[nv]

    /** Rational surface point S(u,v). */
    fun point(u: Double, v: Double): Vec3 {
        // Clamping keeps findSpan and the basis recurrences inside the knot vector, so off-range
        // inputs evaluate at the nearest edge.
        val uu = u.coerceIn(uMin, uMax); val vv = v.coerceIn(vMin, vMax)
        val us = findSpan(nu - 1, uDeg, uu, uKnot)
        val vs = findSpan(nv - 1, vDeg, vv, vKnot)
        val Nu = basisFuns(us, uu, uDeg, uKnot)
        val Nv = basisFuns(vs, vv, vDeg, vKnot)
        var sx = 0.0; var sy = 0.0; var sz = 0.0; var sw = 0.0
        for (i in 0..uDeg) for (j in 0..vDeg) {
            // A span index s has nonzero basis functions only for control indices s-deg through s,
            // so i and j are offsets into that window.
            val ii = us - uDeg + i; val jj = vs - vDeg + j
            val w = weight[ii][jj] * Nu[i] * Nv[j]
            val c = ctrl[ii][jj]
            sx += w * c.x; sy += w * c.y; sz += w * c.z; sw += w
        }
        // A near-zero weighted sum would make the division blow up, so the first control point of
        // the active window is returned instead.
        return if (abs(sw) < 1e-12) ctrl[us - uDeg][vs - vDeg]
        else Vec3(sx / sw, sy / sw, sz / sw)
    }

    /**
     * Closest parameter on the surface to [target]: a coarse (u,v) grid scan to find
     * the nearest sample, then a few Gauss-Newton iterations using finite-difference
     * S_u, S_v.
     */
    fun invert(target: Vec3): DoubleArray {
        // A collapsed parameter range leaves nothing to search, so the range start is returned.
        if (uMax - uMin <= 1e-12 || vMax - vMin <= 1e-12) return doubleArrayOf(uMin, vMin)
        var bu = uMin; var bv = vMin; var bd = Double.MAX_VALUE
        // Grid density grows with the control count within fixed bounds: nu=5 gives (5-1)*4 = 16
        // steps (17 samples), while nu=2 gives 4, raised to 12.
        val gu = ((nu - 1) * 4).coerceIn(12, 48); val gv = ((nv - 1) * 2).coerceIn(12, 96)
        for (i in 0..gu) for (j in 0..gv) {
            val u = uMin + (uMax - uMin) * i / gu; val v = vMin + (vMax - vMin) * j / gv
            val d = point(u, v).distanceTo(target)
            if (d < bd) { bd = d; bu = u; bv = v }
        }
        var u = bu; var v = bv
        val hu = (uMax - uMin) * 5e-4; val hv = (vMax - vMin) * 5e-4
        repeat(10) {
            val s = point(u, v)
            // These are plain differences over up to 2*hu of parameter, not yet divided by the
            // step, which is why the update below multiplies by 2*hu.
            val su = (point((u + hu).coerceAtMost(uMax), v) - point((u - hu).coerceAtLeast(uMin), v))
            val sv = (point(u, (v + hv).coerceAtMost(vMax)) - point(u, (v - hv).coerceAtLeast(vMin)))
            val r = target - s
            val a = su.dot(su); val b = su.dot(sv); val c = sv.dot(sv)
            // Gauss-Newton solves the 2×2 normal equations [a b; b c]·[du dv] = [su·r, sv·r]; det
            // is their determinant, zero when su and sv are parallel.
            val det = a * c - b * b
            // Returning from the repeat lambda ends only this pass, but u and v stay unchanged, so
            // every later pass meets the same determinant and the current estimate is kept.
            if (abs(det) < 1e-18) return@repeat
            // Cramer's rule applied to the normal equations above.
            val du = (su.dot(r) * c - sv.dot(r) * b) / det
            val dv = (a * sv.dot(r) - b * su.dot(r)) / det
            // su/sv span 2*h in parameter space, so scale the solved step back by it.
            u = (u + du * 2 * hu).coerceIn(uMin, uMax)
            v = (v + dv * 2 * hv).coerceIn(vMin, vMax)
        }
        return doubleArrayOf(u, v)
    }

    /** Surface normal at (u,v): N = S_u × S_v from the first basis derivatives. */
    fun normal(u: Double, v: Double): Vec3 {
        val uu = u.coerceIn(uMin, uMax); val vv = v.coerceIn(vMin, vMax)
        val us = findSpan(nu - 1, uDeg, uu, uKnot)
        val vs = findSpan(nv - 1, vDeg, vv, vKnot)
        val dU = dersBasisFuns(us, uu, uDeg, uKnot)   // [order][deg+1]
        val dV = dersBasisFuns(vs, vv, vDeg, vKnot)
        // A and W hold the weighted point and weight sums; Au, Av, Wu, Wv hold their first partial
        // derivatives, needed for the quotient rule.
        var A = Vec3(0.0, 0.0, 0.0); var Au = Vec3(0.0, 0.0, 0.0); var Av = Vec3(0.0, 0.0, 0.0)
        var W = 0.0; var Wu = 0.0; var Wv = 0.0
        for (i in 0..uDeg) for (j in 0..vDeg) {
            val ii = us - uDeg + i; val jj = vs - vDeg + j
            val w = weight[ii][jj]; val c = ctrl[ii][jj]
            // b is the tensor-product basis value; bu and bv differentiate only one factor each.
            val b = dU[0][i] * dV[0][j]; val bu = dU[1][i] * dV[0][j]; val bv = dU[0][i] * dV[1][j]
            A = A + c * (w * b); Au = Au + c * (w * bu); Av = Av + c * (w * bv)
            W += w * b; Wu += w * bu; Wv += w * bv
        }
        if (abs(W) < 1e-12) return centralNormal(uu, vv)
        // The quotient rule for S = A/W gives S_u = (A_u - S·W_u)/W, and likewise for v.
        val s = A * (1.0 / W); val su = (Au - s * Wu) * (1.0 / W); val sv = (Av - s * Wv) * (1.0 / W)
        val n = su.cross(sv)
        // A vanishing cross product, as at a collapsed edge, sends the work to the
        // finite-difference fallback.
        return if (n.length() < 1e-12) centralNormal(uu, vv) else n.normalized()
    }

    /** Exports this surface as an [OwnedSurface.BSpline] with the given provenance. */
    fun ownedSurface(provenance: SnapProvenance): OwnedSurface.BSpline = OwnedSurface.BSpline(
        uDeg, vDeg,
        ctrl.map { row -> row.toList() },
        weight.map { row -> row.toList() },
        uKnot.toList(), vKnot.toList(),
        uMin, uMax, vMin, vMax,
        provenance
    )

    /**
     * Uses central differences with a step of 0.1% of the range plus 1e-9, so the step is nonzero
     * even for a tiny range; if this normal also vanishes, +Z is returned.
     */
    private fun centralNormal(u: Double, v: Double): Vec3 {
        val du = (uMax - uMin) * 1e-3 + 1e-9; val dv = (vMax - vMin) * 1e-3 + 1e-9
        val su = point((u + du).coerceAtMost(uMax), v) - point((u - du).coerceAtLeast(uMin), v)
        val sv = point(u, (v + dv).coerceAtMost(vMax)) - point(u, (v - dv).coerceAtLeast(vMin))
        val n = su.cross(sv)
        return if (n.length() < 1e-12) Vec3(0.0, 0.0, 1.0) else n.normalized()
    }

    /** Non-rational B-spline basis functions and their first derivatives, indexed [k][i]. */
    private fun dersBasisFuns(span: Int, u: Double, p: Int, U: DoubleArray): Array<DoubleArray> {
        // ndu stores basis values in its upper triangle and knot differences in its lower triangle
        // (ndu[j][r] for r<j), which the derivative pass reads back.
        val ndu = Array(p + 1) { DoubleArray(p + 1) }
        ndu[0][0] = 1.0
        val left = DoubleArray(p + 1); val right = DoubleArray(p + 1)
        for (j in 1..p) {
            left[j] = u - U[span + 1 - j]; right[j] = U[span + j] - u
            var saved = 0.0
            for (r in 0 until j) {
                ndu[j][r] = right[r + 1] + left[j - r]
                // Repeated knots make a difference zero; that term is then taken as 0 rather than
                // divided.
                val temp = if (abs(ndu[j][r]) < 1e-12) 0.0 else ndu[r][j - 1] / ndu[j][r]
                ndu[r][j] = saved + right[r + 1] * temp
                saved = left[j - r] * temp
            }
            ndu[j][j] = saved
        }
        val ders = Array(2) { DoubleArray(p + 1) }
        // The last column of ndu holds the degree-p basis values.
        for (j in 0..p) ders[0][j] = ndu[j][p]
        // With only the first derivative computed, j1 is always 1 and j2 always 0, so the inner
        // loop never runs. Each derivative is the difference of two degree p-1 terms, each divided
        // by its knot difference from ndu's lower triangle.
        for (r in 0..p) {
            val a = Array(2) { DoubleArray(p + 1) }
            var s1 = 0; var s2 = 1; a[0][0] = 1.0
            var d = 0.0
            val rk = r - 1; val pk = p - 1
            if (r >= 1) { a[s2][0] = a[s1][0] / ndu[pk + 1][rk]; d = a[s2][0] * ndu[rk][pk] }
            val j1 = if (rk >= -1) 1 else -rk
            val j2 = if (r - 1 <= pk) 0 else p - r
            for (j in j1..j2) {
                a[s2][j] = (a[s1][j] - a[s1][j - 1]) / ndu[pk + 1][rk + j]
                d += a[s2][j] * ndu[rk + j][pk]
            }
            if (r <= pk) { a[s2][1] = -a[s1][0] / ndu[pk + 1][r]; d += a[s2][1] * ndu[r][pk] }
            ders[1][r] = d * p
        }
        return ders
    }

    /**
     * Binary search for the span with U[s] <= u < U[s+1]. With knots [0,0,0,0.5,1,1,1], p=2 and
     * n=3, u=0.7 gives mid=3 on the first probe. u=1 hits the first guard and returns 3, so the
     * closed upper end maps to the last span.
     */
    private fun findSpan(n: Int, p: Int, u: Double, U: DoubleArray): Int {
        if (u >= U[n + 1]) return n
        if (u <= U[p]) return p
        var lo = p; var hi = n + 1
        var mid = (lo + hi) / 2
        while (u < U[mid] || u >= U[mid + 1]) {
            if (u < U[mid]) hi = mid else lo = mid
            mid = (lo + hi) / 2
        }
        return mid
    }

    /**
     * The same in-place triangular recurrence as dersBasisFuns, keeping only the p+1 basis values.
     */
    private fun basisFuns(span: Int, u: Double, p: Int, U: DoubleArray): DoubleArray {
        val N = DoubleArray(p + 1); N[0] = 1.0
        val left = DoubleArray(p + 1); val right = DoubleArray(p + 1)
        for (j in 1..p) {
            left[j] = u - U[span + 1 - j]; right[j] = U[span + j] - u
            var saved = 0.0
            for (r in 0 until j) {
                val denom = right[r + 1] + left[j - r]
                val temp = if (abs(denom) < 1e-12) 0.0 else N[r] / denom
                N[r] = saved + right[r + 1] * temp
                saved = left[j - r] * temp
            }
            N[j] = saved
        }
        return N
    }

    companion object {
        /** Parse a STEP B_SPLINE_SURFACE + KNOTS + optional RATIONAL weights into a NURBS surface. */
        fun fromStep(surface: Instance, file: StepFile): NurbsSurface? {
            // srec is present only in the complex-entity form; its absence selects the
            // single-entity parameter layout below.
            val srec = surface.record("B_SPLINE_SURFACE")
            val krec = surface.record("B_SPLINE_SURFACE_WITH_KNOTS") ?: return null
            val rrec = surface.record("RATIONAL_B_SPLINE_SURFACE")

            val uDeg: Int; val vDeg: Int
            val ctrlV: V.Lst; val uMultV: V.Lst; val vMultV: V.Lst
            val uKnotV: V.Lst; val vKnotV: V.Lst
            if (srec != null) {
                // Complex entity form: B_SPLINE_SURFACE + B_SPLINE_SURFACE_WITH_KNOTS
                // (+ optional RATIONAL_B_SPLINE_SURFACE weights).
                uDeg = num(srec.params.getOrNull(0)); vDeg = num(srec.params.getOrNull(1))
                ctrlV = srec.params.getOrNull(2) as? V.Lst ?: return null
                uMultV = krec.params.getOrNull(0) as? V.Lst ?: return null
                vMultV = krec.params.getOrNull(1) as? V.Lst ?: return null
                uKnotV = krec.params.getOrNull(2) as? V.Lst ?: return null
                vKnotV = krec.params.getOrNull(3) as? V.Lst ?: return null
            } else {
                // Simple single entity: B_SPLINE_SURFACE_WITH_KNOTS(name, u_deg, v_deg, ctrl, ...).
                uDeg = num(krec.params.getOrNull(1)); vDeg = num(krec.params.getOrNull(2))
                ctrlV = krec.params.getOrNull(3) as? V.Lst ?: return null
                // In the single-entity form, parameters 4 through 7 are not read.
                uMultV = krec.params.getOrNull(8) as? V.Lst ?: return null
                vMultV = krec.params.getOrNull(9) as? V.Lst ?: return null
                uKnotV = krec.params.getOrNull(10) as? V.Lst ?: return null
                vKnotV = krec.params.getOrNull(11) as? V.Lst ?: return null
            }

            // The return inside the inline map leaves fromStep, so one bad row or unresolvable
            // point rejects the whole surface.
            val ctrl = ctrlV.items.map { row ->
                (row as? V.Lst)?.items?.map { pointOf(it, file) ?: return null } ?: return null
            }
            if (ctrl.isEmpty() || ctrl.any { it.isEmpty() }) return null
            val nu = ctrl.size; val nv0 = ctrl[0].size
            // A missing degree parses as 0 and fails here; each degree must also be below its
            // control count.
            if (uDeg < 1 || vDeg < 1 || uDeg >= nu || vDeg >= nv0) return null
            // Short rows are padded with their last point.
            val cc = Array(nu) { i -> Array(nv0) { j -> ctrl[i].getOrElse(j) { ctrl[i].last() } } }

            // Weights default to 1; entries beyond the grid are ignored, and non-numeric entries
            // count as 1.
            val wt = Array(nu) { DoubleArray(nv0) { 1.0 } }
            rrec?.params?.getOrNull(0)?.let { wv ->
                (wv as? V.Lst)?.items?.forEachIndexed { i, row ->
                    (row as? V.Lst)?.items?.forEachIndexed { j, w ->
                        if (i < nu && j < nv0) wt[i][j] = (w as? V.Num)?.v ?: 1.0
                    }
                }
            }

            // Multiplicities must sum to count + degree + 1, for example 4 + 2 + 1 = 7; summing as
            // Long keeps huge values from wrapping.
            if (multTotal(uMultV) != nu + uDeg + 1L || multTotal(vMultV) != nv0 + vDeg + 1L) return null
            val uKnot = expandKnots(uKnotV, uMultV) ?: return null
            val vKnot = expandKnots(vKnotV, vMultV) ?: return null
            // Checked again after expansion, because expandKnots returns null for non-numeric
            // multiplicities that multTotal counted as 0.
            if (uKnot.size != nu + uDeg + 1 || vKnot.size != nv0 + vDeg + 1) return null
            return NurbsSurface(uDeg, vDeg, cc, wt, uKnot, vKnot)
        }

        private fun expandKnots(knots: V.Lst, mults: V.Lst): DoubleArray? {
            // Knots and multiplicities are paired by index, so their lists must match in length.
            val kv = knots.items.map { (it as? V.Num)?.v ?: return null }
            val mv = mults.items.map { (it as? V.Num)?.v?.toInt() ?: return null }
            if (kv.size != mv.size) return null
            val out = ArrayList<Double>()
            for (i in kv.indices) repeat(mv[i]) { out += kv[i] }
            return out.toDoubleArray()
        }

        private fun multTotal(mults: V.Lst): Long =
            mults.items.sumOf { ((it as? V.Num)?.v ?: 0.0).toInt().coerceAtLeast(0).toLong() }

        private fun num(v: V?): Int = ((v as? V.Num)?.v ?: 0.0).toInt()

        private fun pointOf(v: V?, file: StepFile): Vec3? {
            // The point comes from the referenced instance's cartesianPoint if it has one,
            // otherwise from the first list parameter of its CARTESIAN_POINT record. A 2D point
            // gets z = 0, and non-numeric coordinates read as 0.
            val inst = (v as? V.Ref)?.let { file[it.id] }
            inst?.cartesianPoint?.let { return it }
            val c = inst?.record("CARTESIAN_POINT")?.params?.filterIsInstance<V.Lst>()?.firstOrNull()
                ?: return null
            if (c.items.size < 2) return null
            val x = (c.items[0] as? V.Num)?.v ?: 0.0
            val y = (c.items[1] as? V.Num)?.v ?: 0.0
            val z = (c.items.getOrNull(2) as? V.Num)?.v ?: 0.0
            return Vec3(x, y, z)
        }
    }
}
