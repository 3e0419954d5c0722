package com.bralevio.step

/**
 * Polygon-with-holes triangulation (flat coordinates, hole start indices), handed on to earcut4j. The holes are
 * first joined to the outer ring here, each by a bridge that crosses no ring: earcut4j 2.2.2 bridges a hole to
 * the end of the first edge its leftward ray meets (its search for a nearer visible vertex never runs), so the
 * bridge can cut through another hole and cover it. Triangle indices refer to the input vertices.
 */
object Earcut {
    fun triangulate(data: DoubleArray, holeIndices: IntArray, dim: Int): List<Int> {
        val n = data.size / dim
        val starts = listOf(0) + holeIndices.toList()
        val rings = starts.indices.map { k -> (starts[k] until (holeIndices.getOrNull(k) ?: n)).toList() }
        if (holeIndices.isEmpty() || rings.any { it.size < 3 }) {
            return earcut4j.Earcut.earcut(data, if (holeIndices.isEmpty()) null else holeIndices, dim)
        }
        fun x(i: Int) = data[i * dim]
        fun y(i: Int) = data[i * dim + 1]
        fun cross(o: Int, a: Int, b: Int) = (x(a) - x(o)) * (y(b) - y(o)) - (y(a) - y(o)) * (x(b) - x(o))
        fun same(a: Int, b: Int) = x(a) == x(b) && y(a) == y(b)
        fun area(r: List<Int>) = r.indices.sumOf { k -> val a = r[k]; val b = r[(k + 1) % r.size]; x(a) * y(b) - x(b) * y(a) }
        // Outer ring counter-clockwise, holes clockwise, holes joined from left to right.
        val poly = (if (area(rings[0]) > 0) rings[0] else rings[0].reversed()).toMutableList()
        val holes = rings.drop(1).map { if (area(it) < 0) it else it.reversed() }.sortedBy { r -> r.minOf { x(it) } }
        fun blocked(h: Int, c: Int, ring: List<Int>): Boolean = ring.indices.any { k ->
            val a = ring[k]; val b = ring[(k + 1) % ring.size]
            val crosses = !same(a, h) && !same(a, c) && !same(b, h) && !same(b, c) &&
                (cross(h, c, a) > 0) != (cross(h, c, b) > 0) && (cross(a, b, h) > 0) != (cross(a, b, c) > 0)
            // A ring vertex on the open bridge blocks it too.
            val through = !same(a, h) && !same(a, c) && cross(h, c, a) == 0.0 &&
                (x(a) - x(h)) * (x(a) - x(c)) + (y(a) - y(h)) * (y(a) - y(c)) < 0
            crosses || through
        }
        for ((hi, hole) in holes.withIndex()) {
            val h = hole.minWith(compareBy<Int>({ x(it) }, { y(it) }))
            val others = holes.drop(hi)
            // The nearest vertex on the left that sees h from inside its corner and over no ring.
            val k = poly.indices.filter { x(poly[it]) <= x(h) }
                .sortedBy { val c = poly[it]; (x(c) - x(h)) * (x(c) - x(h)) + (y(c) - y(h)) * (y(c) - y(h)) }
                .firstOrNull { k ->
                    val c = poly[k]; val p = poly[(k + poly.size - 1) % poly.size]; val q = poly[(k + 1) % poly.size]
                    val inCorner = if (cross(p, c, q) >= 0) cross(c, q, h) >= 0 && cross(c, h, p) >= 0
                    else cross(c, q, h) >= 0 || cross(c, h, p) >= 0
                    inCorner && !blocked(h, poly[k], poly) && others.none { blocked(h, poly[k], it) }
                } ?: return earcut4j.Earcut.earcut(data, holeIndices, dim)
            val at = hole.indexOf(h)
            poly.addAll(k + 1, hole.drop(at) + hole.take(at) + h + poly[k])
        }
        val flat = DoubleArray(poly.size * 2) { if (it % 2 == 0) x(poly[it / 2]) else y(poly[it / 2]) }
        return earcut4j.Earcut.earcut(flat, null, 2).map { poly[it] }
    }
}
