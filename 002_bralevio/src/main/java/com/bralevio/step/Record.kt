package com.bralevio.step

/** One entity record of a Part-21 instance: its type name and parameters. */
data class Record(val type: String, val params: List<V>)
