/*
 * Lists style levels in declared order from FACE down to DEFAULT; ordinals follow that order.
 */
package com.bralevio.step

enum class StepStylePrecedence {
    FACE, SURFACE_OR_EDGE, SHELL_OR_SOLID, REPRESENTATION_OR_PRODUCT,
    OCCURRENCE, LAYER, DEFAULT
}
