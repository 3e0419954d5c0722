/*
 * Presents a file as a CharSequence by memory-mapping it read-only and treating each byte as one
 * Latin-1 char, so text can be indexed without decoding the whole file. Bulk reads work on
 * duplicated buffers, leaving the shared mapping's position untouched.
 */
package com.bralevio.step

import java.io.File
import java.io.FileInputStream
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import java.security.MessageDigest
import kotlin.text.Charsets

class FileByteText(file: File) : CharSequence {
  private val mapped: MappedByteBuffer = FileInputStream(file).channel.use { channel ->
    val size = channel.size()
    // CharSequence indices are Int, so larger files are rejected.
    require(size <= Int.MAX_VALUE) { "STEP file is too large to index on this device: $size bytes" }
    channel.map(FileChannel.MapMode.READ_ONLY, 0, size)
  }

  override val length: Int get() = mapped.limit()
  /**
   * Masking yields 0..255; byte -23 becomes char 233.
   */
  override fun get(index: Int): Char = (mapped.get(index).toInt() and 0xff).toChar()
  override fun subSequence(startIndex: Int, endIndex: Int): CharSequence {
    val bytes = ByteArray(endIndex - startIndex)
    // A duplicate buffer keeps position changes from affecting concurrent readers.
    mapped.asReadOnlyBuffer().also { it.position(startIndex) }.get(bytes)
    return String(bytes, Charsets.ISO_8859_1)
  }

  internal fun updateDigest(md: MessageDigest) {
    val copy = mapped.asReadOnlyBuffer()
    val buffer = ByteArray(64 * 1024)
    while (copy.hasRemaining()) {
      val count = minOf(copy.remaining(), buffer.size)
      copy.get(buffer, 0, count)
      md.update(buffer, 0, count)
    }
  }

  fun toByteArray(): ByteArray {
    val copy = mapped.asReadOnlyBuffer()
    return ByteArray(copy.remaining()).also { copy.get(it) }
  }
}
