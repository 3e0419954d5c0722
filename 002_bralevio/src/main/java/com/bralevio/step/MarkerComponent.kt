/*
 * Accumulates a triangle count and point bounds for one component.
 */
package com.bralevio.step

class Component {
    var triangles = 0
    val bounds = Tessellator.PointBounds()
}
