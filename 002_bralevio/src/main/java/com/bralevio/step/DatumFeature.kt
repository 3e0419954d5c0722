package com.bralevio.step

/** A datum feature marker: its label and optional source entity id. */
data class DatumFeature(val label: String, val sourceEntityId: Long? = null)
