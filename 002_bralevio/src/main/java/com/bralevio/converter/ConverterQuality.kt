/*
 * Lists the quality tiers and parses a tier from text.
 */
package com.bralevio.converter

enum class ConverterQuality {
  AUTO,
  LOW,
  MEDIUM,
  HIGH;

  companion object {
    /**
     * Trims the input and ignores case, so " High " gives HIGH; an unknown name throws
     * IllegalStateException.
     */
    fun parse(value: String): ConverterQuality =
      entries.firstOrNull { it.name.equals(value.trim(), ignoreCase = true) }
        ?: error("Unknown quality '$value'. Use auto, low, medium, or high.")
  }
}
