/*
 * Accumulates a flat triangle list: each tri call appends three vertices to the parallel pos, nrm
 * and col lists (three floats each per vertex) and one provenance entry per triangle. Callers set
 * currentProvenance and currentColor before emitting an item's triangles, and both apply to every
 * later triangle until changed.
 */
package com.bralevio.step

class MeshBuilder {
    val pos = ArrayList<Float>()
    val nrm = ArrayList<Float>()
    val col = ArrayList<Float>()
    val triangleProvenance = ArrayList<SnapProvenance>()
    var currentProvenance = SnapProvenance.EMPTY
    var currentColor: FloatArray? = null  // per-vertex color for the current item
    var triCount = 0

    /**
     * Flat-shaded form: the one face normal is repeated for all three vertices.
     */
    fun tri(a: Vec3, b: Vec3, c: Vec3, n: Vec3, provenance: SnapProvenance = currentProvenance) {
        tri(a, n, b, n, c, n, provenance)
    }

    fun tri(a: Vec3, na: Vec3, b: Vec3, nb: Vec3, c: Vec3, nc: Vec3, provenance: SnapProvenance = currentProvenance) {
        push(a, na); push(b, nb); push(c, nc)
        // Entry i pairs with vertices 3i to 3i+2, so nine floats in each attribute list.
        triangleProvenance.add(provenance)
        triCount++
    }

    private fun push(p: Vec3, n: Vec3) {
        pos.add(p.x.toFloat()); pos.add(p.y.toFloat()); pos.add(p.z.toFloat())
        nrm.add(n.x.toFloat()); nrm.add(n.y.toFloat()); nrm.add(n.z.toFloat())
        // RGB attribute: the item's colour, or NaN when it carries none.
        val c = currentColor
        if (c != null && c.size >= 3) {
            col.add(c[0]); col.add(c[1]); col.add(c[2])
        } else {
            col.add(Float.NaN); col.add(Float.NaN); col.add(Float.NaN)
        }
    }
}
