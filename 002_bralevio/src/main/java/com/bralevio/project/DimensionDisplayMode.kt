/*
 * Lists the dimension display modes; InspectionProject saves the chosen mode by name.
 */
package com.bralevio.project

enum class DimensionDisplayMode { HIDDEN, NUMBERS, DETAILS }
