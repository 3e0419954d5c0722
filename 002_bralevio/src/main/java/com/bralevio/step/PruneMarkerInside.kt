/*
 * Applies the same marker-volume inside test directly to a bare point.
 */
package com.bralevio.step

internal class PruneMarkerInside(volumes: List<Tessellator.MarkerVolume>) : (Vec3) -> Boolean {
    private val volumes = volumes
    override fun invoke(point: Vec3): Boolean = Tessellator.pruneMarkerSnapDataInside(volumes, point)
}
