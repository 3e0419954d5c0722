/*
 * Holds one resolved style for a target entity, with optional color, side, edge style and a
 * precedence level.
 */
package com.bralevio.step

data class ResolvedStepStyle(
    val targetEntityId: Long,
    val targetType: String,
    val provenanceEntityId: Long? = null,
    val precedence: StepStylePrecedence = StepStylePrecedence.DEFAULT,
    val color: StepColor? = null,
    val side: String = "",
    val edgeStyle: String = "",
) {
    /**
     * Returns a data-class copy differing only in precedence, leaving the receiver unchanged.
     */
    fun asPrecedence(value: StepStylePrecedence): ResolvedStepStyle = copy(precedence = value)
}
