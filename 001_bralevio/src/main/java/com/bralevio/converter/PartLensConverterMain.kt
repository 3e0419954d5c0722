/*
 * Entry point that opens the GUI when there are no arguments or when --gui is given. Otherwise it
 * parses the arguments into CliOptions and converts each input in turn with
 * PartLensConverter.convert. Progress goes to stderr and each report goes to stdout as one JSON
 * line. An optional report file receives all reports as a JSON array. Any failure prints the
 * message and the usage text, then exits with status 2.
 */
package com.bralevio.converter

import java.io.File
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    // --gui takes effect wherever it appears in the list, and all other arguments are then
    // ignored.
    if (args.isEmpty() || args.any { it == "--gui" }) {
        PartLensConverterApp.show()
        return
    }
    try {
        val cli = parseArgs(args.toList())
        // Inputs are converted one after another in list order, so an exception from one input
        // skips the inputs after it.
        val reports = cli.inputs.map { input ->
            val output = cli.outputFor(input)
            PartLensConverter.convert(
                ConversionOptions(
                    input = input,
                    output = output,
                    quality = cli.quality,
                    includeSource = cli.includeSource,
                    overwrite = cli.overwrite,
                    parallelOverride = cli.parallelOverride,
                    keepWorkDir = cli.keepWorkDir,
                    validatePackage = cli.validate,
                    renderOnly = cli.renderOnly,
                    measureReadySlim = cli.measureReadySlim,
                    repairAndVerify = cli.repairAndVerify,
                    freeCadCmd = cli.freeCadCmd,
                    verifyWithFreeCad = cli.verifyWithFreeCad
                )
            ) { progress ->
                val pct = progress.ratio?.let { " ${"%.0f".format(it * 100.0)}%" }.orEmpty()
                // A blank detail adds nothing, so a stage with ratio 0.42 and an empty detail
                // prints "[part.step] <stage> 42%".
                val detail = progress.detail.takeIf { it.isNotBlank() }?.let { " - $it" }.orEmpty()
                System.err.println("[${input.name}] ${progress.stage}$pct$detail")
            }.also { report ->
                println(report.toJson().toString())
            }
        }
        // The report file is written only after every input has converted, and any missing parent
        // directories are created first.
        cli.reportFile?.let { reportFile ->
            reportFile.parentFile?.mkdirs()
            // The JSON array is pretty-printed with an indent of 2.
            reportFile.writeText(PartLensConverter.reportsToJsonArray(reports).toString(2), Charsets.UTF_8)
        }
    } catch (error: Throwable) {
        // This catches Throwable, so usage is printed after argument errors from error() or
        // require and also after conversion failures.
        System.err.println("PartLens Converter failed: ${error.message ?: error.javaClass.simpleName}")
        System.err.println()
        printUsage()
        exitProcess(2)
    }
}

/**
 * Arguments are read in a single left-to-right pass, so a later flag overrides an earlier one. For
 * example, "--include-source --cache-only" leaves includeSource false. Validation and
 * measureReadySlim default to true.
 */
private fun parseArgs(args: List<String>): CliOptions {
    var outputFile: File? = null
    var outputDir: File? = null
    var quality = ConverterQuality.AUTO
    var includeSource = false
    var overwrite = false
    var parallelOverride: Boolean? = null
    var keepWorkDir = false
    var validate = true
    var renderOnly = false
    var measureReadySlim = true
    var repairAndVerify = false
    var freeCadCmd: File? = null
    var verifyWithFreeCad = false
    var reportFile: File? = null
    val inputs = ArrayList<File>()

    var i = 0
    while (i < args.size) {
        // The post-increment leaves i on the next token, so options that take a value consume it
        // with requireValue(args, i++, arg).
        when (val arg = args[i++]) {
            "-o", "--out" -> outputFile = File(requireValue(args, i++, arg))
            "--out-dir" -> outputDir = File(requireValue(args, i++, arg))
            "-q", "--quality" -> quality = ConverterQuality.parse(requireValue(args, i++, arg))
            "--include-source" -> includeSource = true
            "--cache-only" -> includeSource = false
            "--overwrite" -> overwrite = true
            "--parallel" -> parallelOverride = true
            "--no-parallel" -> parallelOverride = false
            "--keep-work" -> keepWorkDir = true
            "--no-validate" -> validate = false
            "--render-only" -> renderOnly = true
            "--single-cache" -> measureReadySlim = false
            "--repair", "--repair-verify" -> repairAndVerify = true
            "--freecad-verify" -> verifyWithFreeCad = true
            "--no-freecad-verify" -> verifyWithFreeCad = false
            "--freecad-cmd" -> freeCadCmd = File(requireValue(args, i++, arg))
            "--report" -> reportFile = File(requireValue(args, i++, arg))
            "-h", "--help", "/?" -> {
                // Help exits at once with status 0, whatever other arguments came before it.
                printUsage()
                exitProcess(0)
            }
            else -> {
                // Any unrecognised token that starts with "-" is rejected, so an input path cannot
                // begin with a dash.
                if (arg.startsWith("-")) error("Unknown option: $arg")
                inputs += File(arg)
            }
        }
    }

    // These checks run only after the whole list is read, and their IllegalArgumentException is
    // caught in main.
    require(inputs.isNotEmpty()) { "No STEP input provided." }
    require(!(outputFile != null && outputDir != null)) { "Use either --out or --out-dir, not both." }
    return CliOptions(inputs, outputFile, outputDir, quality, includeSource, overwrite, parallelOverride, keepWorkDir, validate, renderOnly, measureReadySlim, repairAndVerify, freeCadCmd, verifyWithFreeCad, reportFile)
}

private fun printUsage() {
    System.err.println(
        """
        PartLens Converter

        Converts STEP/STP files into local, cache-first .partlens packages.
        No upload. No account. No browser runtime.
        Free software.

        Powered By Acme Example Co.
        Developed by Alex Example.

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
              --single-cache         Measure-ready legacy package: one exact cache, no visual fast-open layer.
              --repair               Repair render cache safely and include a repair report.
              --freecad-verify       Run optional FreeCAD deep check during repair. Slow on large assemblies.
              --freecad-cmd < file>    FreeCADCmd.exe path used with --freecad-verify.
              --no-freecad-verify     Keep FreeCAD deep check disabled. Default.
              --report < file>        Write JSON report array.
              --no-validate          Skip package decode validation.
              --keep-work            Keep temporary cache directory.
        """.trimIndent()
    )
}

/**
 * The value fails if it is missing or starts with "-". For example, "-o --overwrite" throws "-o
 * requires a value" instead of using "--overwrite" as the file name.
 */
private fun requireValue(args: List<String>, index: Int, option: String): String {
    return args.getOrNull(index)
        ?.takeIf { !it.startsWith("-") }
        ?: error("$option requires a value")
}
