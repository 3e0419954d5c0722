/*
 * Drives the Swing converter window in the test's own JVM. STEP files are handed to the root
 * pane's transfer handler as a file-list drop, the "Convert queue" button is clicked, and the test
 * polls until the frame's activeWorker is null. Every read or change of frame state goes through
 * onEdt, so it runs on the event dispatch thread. The conversion continues after the click
 * returns, which is why the test polls instead of checking right away. Afterwards each job row is
 * checked for its status, its filled columns and, on success, the zip entries of its package.
 */
package com.bralevio.converter

import com.bralevio.converter.PartLensConverterApp.ConverterFrame
import com.bralevio.converter.PartLensConverterApp.JobStatus
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.Component
import java.awt.Container
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.io.File
import java.util.zip.ZipFile
import javax.swing.AbstractButton
import javax.swing.JTextArea
import javax.swing.SwingUtilities
import javax.swing.TransferHandler

/** Drives the converter window as a user would: files dropped on it, then "Convert queue". Needs a display (xvfb-run). */
class ConverterWindowTest {
    @TempDir
    lateinit var dir: File
    private lateinit var frame: ConverterFrame

    @AfterEach
    fun close() {
        // frame is set only once a test has built one; disposing it on the EDT closes the window
        // even after a failed assertion.
        if (::frame.isInitialized) SwingUtilities.invokeAndWait { frame.dispose() }
    }

    private fun sample(name: String): File {
        val file = File(dir, name)
        javaClass.getResourceAsStream("/converter/$name")!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        return file
    }

    /**
     * invokeAndWait blocks until block has run on the EDT and rethrows any failure wrapped in an
     * InvocationTargetException; the unchecked cast lets T be a nullable type.
     */
    private fun <T> onEdt(block: () -> T): T {
        var result: T? = null
        SwingUtilities.invokeAndWait { result = block() }
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    /**
     * Depth-first walk of the component tree, root first, using an explicit stack; because
     * removeLast takes the last child pushed, siblings are visited in reverse order.
     */
    private fun components(root: Component): Sequence<Component> = sequence {
        val stack = ArrayDeque(listOf(root))
        while (stack.isNotEmpty()) {
            val next = stack.removeLast()
            yield(next)
            if (next is Container) stack.addAll(next.components)
        }
    }

    /**
     * first throws NoSuchElementException when no button carries exactly this text.
     */
    private fun button(root: Component, text: String): AbstractButton =
        components(root).filterIsInstance<AbstractButton>().first { it.text == text }

    /** Drops the files on the window the way a file manager does. */
    private fun drop(files: List<File>): Boolean = onEdt {
        val transferable = object : Transferable {
            override fun getTransferDataFlavors() = arrayOf(DataFlavor.javaFileListFlavor)
            override fun isDataFlavorSupported(flavor: DataFlavor) = flavor == DataFlavor.javaFileListFlavor
            override fun getTransferData(flavor: DataFlavor): Any = files
        }
        // importData reports whether the handler accepted the drop, and that becomes drop's
        // result.
        frame.rootPane.transferHandler.importData(TransferHandler.TransferSupport(frame.rootPane, transferable))
    }

    private fun convertQueue() {
        onEdt {
            frame.isVisible = true
            button(frame, "Convert queue").doClick()
        }
        // Polls every 200 ms for at most ten minutes, reading activeWorker on the EDT each time.
        val deadline = System.currentTimeMillis() + 10 * 60_000L
        while (onEdt { frame.activeWorker != null }) {
            assertTrue(System.currentTimeMillis() < deadline, "conversion did not finish")
            Thread.sleep(200)
        }
    }

    @Test
    fun `two queued STEP files convert through ConversionWorker to Ready rows and written packages`() {
        val plate = sample("plate.step")
        val pin = sample("pin.stp")
        frame = onEdt { ConverterFrame() }
        assertTrue(drop(listOf(pin, plate)))
        // Added inputs are sorted by path; the output is written beside each source.
        assertEquals(listOf("pin.stp", "plate.step"), onEdt { frame.jobs.map { it.source.name } })
        convertQueue()
        val jobs = onEdt { frame.jobs.toList() }
        assertEquals(listOf(JobStatus.READY, JobStatus.READY), jobs.map { it.status }, jobs.toString())
        jobs.forEach { job ->
            assertTrue(job.parts.isNotBlank() && job.triangles.isNotBlank() && job.elapsed.isNotBlank(), job.toString())
            val names = ZipFile(job.output).use { zip -> zip.entries().toList().map { it.name } }
            assertTrue("package/partlens-package.json" in names && names.any { it.startsWith("exact/mesh_") }, names.toString())
        }
        // Each output is the source's base name with .partlens, in the source's directory.
        assertEquals(listOf(File(dir, "pin.partlens"), File(dir, "plate.partlens")), jobs.map { it.output })
        assertEquals("Ready", onEdt { frame.stageLabel.text })
        assertEquals(100, onEdt { frame.progressBar.value })
    }

    @Test
    fun `a file that does not convert ends as a Failed row with the message`() {
        // A STEP file that is correctly framed but has an empty DATA section, so there is no
        // geometry to convert.
        val broken = File(dir, "broken.step").apply { writeText("ISO-10303-21;\nHEADER;\nENDSEC;\nDATA;\nENDSEC;\nEND-ISO-10303-21;\n") }
        frame = onEdt { ConverterFrame() }
        assertTrue(drop(listOf(broken)))
        convertQueue()
        val job = onEdt { frame.jobs.single() }
        assertEquals(JobStatus.FAILED, job.status)
        assertTrue(job.message.isNotBlank(), job.toString())
        // Finds the read-only log area by its leading "Converting" text; the failure line there
        // must embed the job's own message.
        val log = onEdt { components(frame).filterIsInstance<JTextArea>().first { !it.isEditable && it.text.startsWith("Converting") }.text }
        assertTrue(log.contains("Failed broken.step - ${job.message}"), log)
        assertTrue(!File(dir, "broken.partlens").exists())
        // A failed job leaves neither a package nor a work directory behind.
        assertTrue(dir.list()!!.none { it.contains("-partlens-work-") }, dir.list()!!.toList().toString())
    }
}
