/*
 * Three validation states a feature can be in, with no attached data or behaviour.
 */
package com.bralevio.step

enum class ManufacturingFeatureValidationStatus {
    UNVALIDATED,
    VALIDATED,
    REVIEW_NEEDED,
}
