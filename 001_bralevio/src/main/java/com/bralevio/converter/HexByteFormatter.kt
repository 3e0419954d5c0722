/*
 * Formats one byte as two lowercase hex digits, so -1 becomes ff.
 */
package com.bralevio.converter

internal object HexByteFormatter : (Byte) -> CharSequence {
    override fun invoke(value: Byte): CharSequence = "%02x".format(value)
}
