package com.bralevio.step

import java.io.File

/** Reads a STEP file from a [java.io.File] without retaining its bytes on the parse path. */
class FileStepSource(
  private val file: File,
  override val label: String? = file.path,
) : StepSource {
  override val sizeBytes: Long?
    get() = file.takeIf { it.exists() }?.length()

  override fun read(): StepSourceContent {
    // A missing file reports length 0 here, so it reads as empty text instead of failing.
    val sizeBytes = file.length()
    val text = if (sizeBytes == 0L) ByteText(ByteArray(0)) else FileByteText(file)
    return StepSourceContent(text, sizeBytes)
  }
}
