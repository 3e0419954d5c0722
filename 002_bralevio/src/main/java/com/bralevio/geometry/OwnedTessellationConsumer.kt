/*
 * Receives curves and surfaces one at a time through two callbacks.
 */
package com.bralevio.geometry

interface OwnedTessellationConsumer {
    fun acceptCurve(curve: OwnedCurve3)
    fun acceptSurface(surface: OwnedSurface3)
}
