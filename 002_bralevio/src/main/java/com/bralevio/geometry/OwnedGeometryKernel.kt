/*
 * Exposes the geometry kernel's API version as a compile-time constant.
 */
package com.bralevio.geometry

object OwnedGeometryKernel {
    const val API_VERSION = 1
}
