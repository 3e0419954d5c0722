/*
 * Passes a center's position to the shared marker-volume inside test.
 */
package com.bralevio.step

internal class PruneMarkerFilter(volumes: List<Tessellator.MarkerVolume>) : (Center) -> Boolean {
    private val volumes = volumes
    override fun invoke(center: Center): Boolean = Tessellator.pruneMarkerSnapDataInside(volumes, center.pos)
}
