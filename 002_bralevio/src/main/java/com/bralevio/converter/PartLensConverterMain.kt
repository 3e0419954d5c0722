/*
 * Either opens the graphical app or converts each STEP path given on the command line into a
 * .partlens package. Arguments are parsed into a CliOptions, and each input is then converted in
 * order with its own ConversionOptions. Progress lines go to standard error and one JSON report
 * per input goes to standard output. If a report file is named, all reports are also written there
 * as one JSON array, after every input has finished. Any failure, including a bad argument, prints
 * the usage text and exits with status 2.
 */
package com.bralevio.converter

import java.io.File
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    // With no arguments, or with "--gui" anywhere in the list, the GUI opens and nothing else is
    // parsed, so any other options given alongside "--gui" are ignored.
    if (args.isEmpty() || args.any { it == "--gui" }) {
        PartLensConverterApp.show()
        return
    }

    try {
        val options = parseArgs(args.toList())
        // Inputs are converted one after another. The first exception escapes to the catch below,
        // so reports already printed for earlier inputs stay on standard output, but no report
        // file is written.
        val reports = options.inputs.map { input ->
            val output = options.outputFor(input)
            val report = PartLensConverter.convert(
                ConversionOptions(
                    inputStepFile = input,
                    outputPartLensFile = output,
                    quality = options.quality,
                    includeSourceStep = options.includeSource,
                    overwrite = options.overwrite,
                    parallel = options.parallelOverride,
                    keepWorkDir = options.keepWorkDir,
                    validate = options.validate,
                    renderOnly = options.renderOnly,
                    repairAndVerify = options.repairAndVerify,
                    freeCadCmd = options.freeCadCmd,
                    verifyWithFreeCad = options.verifyWithFreeCad
                )
            ) { progress ->
                val percent = progress.ratio?.let { " " + "%.0f".format(it * 100.0) + "%" }.orEmpty()
                // A ratio of 0.37 prints as " 37%". A null ratio or a blank detail adds nothing,
                // so a line can be just "[part.step] stage".
                val detail = progress.detail.takeIf { it.isNotBlank() }?.let { " - $it" }.orEmpty()
                System.err.println("[${input.name}] ${progress.stage}$percent$detail")
            }
            println(report.toJson().toString())
            report
        }
        options.reportFile?.let { reportFile ->
            reportFile.parentFile?.mkdirs()
            // Parent directories are created first, and the array is written with two-space
            // indentation, replacing any existing content.
            reportFile.writeText(PartLensConverter.reportsToJsonArray(reports).toString(2), Charsets.UTF_8)
        }
    } catch (t: Throwable) {
        // Catching Throwable covers both the IllegalArgumentException thrown by parseArgs and the
        // IllegalStateException thrown by error(). When the message is null, the exception's
        // simple class name is shown instead.
        System.err.println("PartLens Converter failed: ${t.message ?: t.javaClass.simpleName}")
        System.err.println()
        printUsage()
        exitProcess(2)
    }
}

/**
 * Arguments are read left to right and a later flag overrides an earlier one. For example,
 * "--include-source --cache-only" leaves includeSource false. The parallel setting stays null
 * unless "--parallel" or "--no-parallel" appears, which leaves the choice to the converter.
 */
private fun parseArgs(args: List<String>): CliOptions {
    var outputFile: File? = null
    var outputDir: File? = null
    var quality = ConverterQuality.AUTO
    var includeSource = false
    var overwrite = false
    var parallel: Boolean? = null
    var keepWork = false
    var validate = true
    var renderOnly = false
    var repairAndVerify = false
    var freeCadCmd: File? = null
    var verifyWithFreeCad = true
    val inputs = mutableListOf<File>()
    var reportFile: File? = null

    var index = 0
    while (index < args.size) {
        when (val arg = args[index]) {
            "-h", "--help", "/?" -> {
                printUsage()
                // Help exits with status 0 at once, before any later arguments are checked.
                exitProcess(0)
            }
            "-o", "--out" -> outputFile = File(requireValue(args, ++index, arg))
            "-q", "--quality" -> quality = ConverterQuality.parse(requireValue(args, ++index, arg))
            "--out-dir" -> outputDir = File(requireValue(args, ++index, arg))
            "--cache-only" -> includeSource = false
            "--include-source" -> includeSource = true
            "--overwrite" -> overwrite = true
            "--parallel" -> parallel = true
            "--no-parallel" -> parallel = false
            "--render-only" -> renderOnly = true
            "--repair", "--repair-verify" -> repairAndVerify = true
            "--freecad-cmd" -> freeCadCmd = File(requireValue(args, ++index, arg))
            "--no-freecad-verify" -> verifyWithFreeCad = false
            "--report" -> reportFile = File(requireValue(args, ++index, arg))
            "--keep-work" -> keepWork = true
            "--no-validate" -> validate = false
            else -> {
                // Any token starting with "-" that is not a known option fails, so an input path
                // beginning with "-" cannot be passed.
                if (arg.startsWith("-")) error("Unknown option: $arg")
                inputs += File(arg)
            }
        }
        index++
    }

    if (inputs.isEmpty()) throw IllegalArgumentException("No STEP input provided.")
    if (outputFile != null && outputDir != null) throw IllegalArgumentException("Use either --out or --out-dir, not both.")

    return CliOptions(inputs, outputFile, outputDir, quality, includeSource, overwrite, parallel, keepWork, validate, renderOnly, repairAndVerify, freeCadCmd, verifyWithFreeCad, reportFile)
}

private fun requireValue(args: List<String>, index: Int, option: String): String {
    // A missing value, or one that starts with "-", fails. For example, "-o --overwrite" raises
    // "-o requires a value".
    args.getOrNull(index)?.takeIf { !it.startsWith("-") } ?: error("$option requires a value")
    return args[index]
}

private fun printUsage() {
    System.err.println(
        """
        PartLens Converter

        Converts STEP/STP files into local, cache-first .partlens packages.
        No upload. No account. No browser runtime.

        Usage:
          partlens-converter [options] input.step
          partlens-converter [options] --out-dir converted file1.step file2.stp
          partlens-converter --gui

        Options:
          -o, --out < file>           Output .partlens file for one input.
              --out-dir <dir>        Output directory for batch conversion.
          -q, --quality <tier>       auto, low, medium, or high. Default: auto.
              --cache-only           Do not embed original STEP. Default.
              --include-source       Embed original STEP as well as converted cache.
              --overwrite            Replace existing output file.
              --parallel             Force parallel tessellation.
              --no-parallel          Force sequential tessellation.
              --render-only          Strip measurement topology; keep lightweight render geometry.
              --repair               Repair render cache safely and include a repair report.
              --freecad-cmd < file>    FreeCADCmd.exe path for local verification.
              --no-freecad-verify     Skip FreeCAD cross-check inside repair mode.
              --report < file>        Write JSON report array.
              --no-validate          Skip package decode validation.
              --keep-work            Keep temporary cache directory.
        """.trimIndent()
    )
}
