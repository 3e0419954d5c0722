package com.bralevio.render

/// Projected screen-space point. [behind] = behind the camera.
data class ScreenPt(val x: Float, val y: Float, val depth: Float, val behind: Boolean)
