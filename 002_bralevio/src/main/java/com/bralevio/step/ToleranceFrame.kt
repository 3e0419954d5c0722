package com.bralevio.step

/** Geometric-tolerance feature-control frame. */
data class ToleranceFrame(
    val symbol: String,
    val value: String,
    val datums: List<String> = emptyList(),
)
