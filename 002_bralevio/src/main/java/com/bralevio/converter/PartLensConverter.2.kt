package com.bralevio.converter

import java.util.Locale
import kotlin.math.max

/**
 * Negative values clamp to zero, and Locale.US keeps the dot decimal. For example, 12.34 gives
 * "12.3 ms", and -5.0 gives "0.0 ms".
 */
fun Double.formatMs(): String = "%.1f ms".format(Locale.US, max(this, 0.0))
