package com.bralevio.render

/// Axis-aligned section plane. `axis` picks the model axis the cut is perpendicular to
/// (0=X,1=Y,2=Z), `offset` its position along that axis, `flip` negates the normal.
class SectionPlane(var enabled: Boolean = false, var axis: Int = 0, var offset: Float = 0f, var flip: Boolean = false) {
    fun toVec4(): FloatArray {
        val s = if (flip) -1f else 1f
        val n = floatArrayOf(0f, 0f, 0f, 0f)
        // Plane as n·p + d = 0. For example, axis 2 with offset 5 gives (0, 0, 1, -5).
        n[axis] = s; n[3] = -s * offset
        return n
    }
}
