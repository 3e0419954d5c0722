/*
 * A 2D parameter point; scaled multiplies u and v, while scaledV multiplies only v.
 */
package com.bralevio.step

data class OwnedUv(val u: Double, val v: Double) {
    fun scaled(scale: Double): OwnedUv = OwnedUv(u * scale, v * scale)

    fun scaledV(scale: Double): OwnedUv = OwnedUv(u, v * scale)
}
