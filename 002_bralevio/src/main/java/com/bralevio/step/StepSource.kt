/*
 * Describes a STEP input that yields its content as text, with factories for byte arrays, strings
 * and files. readBytes turns that text back into bytes, converting ByteText and FileByteText
 * directly.
 */
package com.bralevio.step

import java.io.File

interface StepSource {
    val label: String?
    val sizeBytes: Long?

    fun read(): StepSourceContent

    fun readBytes(): ByteArray {
        return when (val text = read().text) {
            is ByteText -> text.toByteArray()
            is FileByteText -> text.toByteArray()
            else -> {
                // The fallback keeps the low eight bits of each char, so code 0x141 becomes byte
                // 0x41.
                val bytes = ByteArray(text.length)
                for (i in bytes.indices) bytes[i] = (text[i].code and 0xff).toByte()
                bytes
            }
        }
    }

    companion object {
        fun bytes(bytes: ByteArray, label: String? = null): StepSource =
            ByteArrayStepSource(bytes, label)

        fun text(text: String, label: String? = null): StepSource =
            TextStepSource(text, label)

        fun file(file: File, label: String? = null): StepSource =
            FileStepSource(file, label)
    }
}
