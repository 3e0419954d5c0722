/*
 * Declares the two modes, ORBIT and MEASURE, as a plain enum.
 */
package com.bralevio.measure

enum class Mode { ORBIT, MEASURE }
