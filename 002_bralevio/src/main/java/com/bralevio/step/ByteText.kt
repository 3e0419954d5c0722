package com.bralevio.step

import java.security.MessageDigest
import kotlin.text.Charsets

/** A CharSequence view over raw bytes (ISO-8859-1 = 1 byte↔1 char), so the text is
 *  not copied into a 2-byte/char String. */
internal class ByteText(private val b: ByteArray) : CharSequence {
    override val length get() = b.size
    /**
     * Masking with 0xFF maps bytes 0x80–0xFF to chars 128–255 instead of negative values.
     */
    override fun get(index: Int): Char = (b[index].toInt() and 0xFF).toChar()
    override fun subSequence(startIndex: Int, endIndex: Int): CharSequence =
        String(b, startIndex, endIndex - startIndex, Charsets.ISO_8859_1)
    internal fun updateDigest(md: MessageDigest) = md.update(b)
    /**
     * Returns a copy, so callers cannot alter the shared bytes.
     */
    fun toByteArray(): ByteArray = b.copyOf()
}
