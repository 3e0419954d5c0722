/*
 * Each parameter value of a STEP entity instance is one case of a sealed hierarchy, so consumers
 * can match exhaustively, and lists and typed values nest further values.
 */
package com.bralevio.step

/**
 * STEP physical-file parameter values (ISO-10303-21).
 */
sealed class V {
    /**
     * Entity instance reference, written #id.
     */
    data class Ref(val id: Long) : V()
    data class Num(val v: Double) : V()
    data class Str(val s: String) : V()
    data class Enum(val name: String) : V()          // .NAME.
    object Nil : V()                                 // $
    object Star : V()                                // *
    data class Lst(val items: List<V>) : V()
    data class Typed(val type: String, val params: List<V>) : V()   // NAME(args)
    data class Keyword(val name: String) : V()       // a bare word
}
