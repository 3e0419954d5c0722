/*
 * Reports a conversion stage, with optional detail text and completion ratio.
 */
package com.bralevio.converter

data class ConversionProgress(
    val stage: String,
    val detail: String = "",
    val ratio: Double? = null,
)
