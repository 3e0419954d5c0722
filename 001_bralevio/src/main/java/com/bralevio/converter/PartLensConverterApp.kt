/*
 * Builds a desktop Swing front end that queues STEP/STP files, collects package settings and hands
 * the queue to a background worker that turns them into .partlens packages. show() displays a
 * timed splash on the event thread and then opens ConverterFrame, which owns the mutable job list
 * that JobTableModel displays and that ConversionWorker receives through the frame. Input paths
 * arrive through file choosers or drag-and-drop, and addInputs expands and de-duplicates them.
 * outputFor gives each one its output path. startConversion runs its confirmation dialogs in
 * order, locks the controls with setRunning(true) and sets activeWorker before executing the
 * worker. A non-null activeWorker is the running flag that refreshState, drop support and the
 * elapsed timer check.
 */
package com.bralevio.converter

import java.awt.BasicStroke
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Cursor
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.GridLayout
import java.awt.Insets
import java.awt.RenderingHints
import java.awt.geom.Path2D
import java.awt.image.BufferedImage
import java.io.File
import java.util.Locale
import javax.swing.BorderFactory
import javax.swing.ButtonGroup
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JFileChooser
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JProgressBar
import javax.swing.JRadioButton
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.JTable
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.JWindow
import javax.swing.ListSelectionModel
import javax.swing.SwingUtilities
import javax.swing.SwingWorker
import javax.swing.Timer
import javax.swing.TransferHandler
import javax.swing.UIManager
import javax.swing.border.EmptyBorder
import javax.swing.table.AbstractTableModel
import javax.swing.table.DefaultTableCellRenderer

object PartLensConverterApp {
    fun show() {
        // All UI setup is queued onto the Swing event thread. Look-and-feel and fonts are
        // installed before any component is created, because components read UIManager defaults
        // when they are constructed. If the system look and feel fails to load, runCatching
        // swallows the error and the default one stays.
        SwingUtilities.invokeLater {
            runCatching { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()) }
            setUIFont()
            val splash = SplashWindow()
            splash.isVisible = true
            // One-shot timer: after SPLASH_MS (1500 ms) it disposes the splash and shows the main
            // frame. A Swing Timer fires on the event thread, so building ConverterFrame here
            // stays on that thread. Without isRepeats = false it would open a new frame every 1.5
            // s.
            Timer(SPLASH_MS) {
                splash.dispose()
                ConverterFrame().isVisible = true
            }.apply {
                isRepeats = false
                start()
            }
        }
    }

    /**
     * Undecorated splash panel with the logo on the left and a five-row text column: name,
     * tagline, two credit lines and an indeterminate progress bar that only animates and tracks no
     * work.
     */
    private class SplashWindow : JWindow() {
        init {
            val root = JPanel(BorderLayout(16, 14)).apply {
                background = panel
                border = BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(line),
                    EmptyBorder(24, 28, 22, 28),
                )
                add(partLensLogo(64), BorderLayout.WEST)
                val text = JPanel(GridLayout(5, 1, 0, 3)).apply {
                    background = panel
                    add(JLabel(APP_NAME).apply {
                        foreground = ink
                        font = font.deriveFont(Font.BOLD, 28f)
                    })
                    add(JLabel(FREE_SOFTWARE_LINE).apply {
                        foreground = muted
                        font = font.deriveFont(13f)
                    })
                    add(JLabel(POWERED_BY).apply {
                        foreground = green
                        font = font.deriveFont(Font.BOLD, 13f)
                    })
                    add(JLabel(DEVELOPED_BY).apply {
                        foreground = ink
                        font = font.deriveFont(Font.BOLD, 12f)
                    })
                    add(JProgressBar().apply {
                        isIndeterminate = true
                        isStringPainted = false
                        preferredSize = Dimension(320, 8)
                    })
                }
                add(text, BorderLayout.CENTER)
            }
            contentPane = root
            // pack fixes the final size before centring, and setLocationRelativeTo(null) centres
            // on the screen using that size, so the two calls must stay in this order.
            pack()
            setLocationRelativeTo(null)
        }
    }

    /**
     * Wraps the painted icon in a label pinned to a square of the given size, so that layouts do
     * not shrink it.
     */
    private fun partLensLogo(size: Int): JComponent =
        JLabel(PartLensLogoIcon(size)).apply {
            preferredSize = Dimension(size, size)
            minimumSize = Dimension(size, size)
        }

    /**
     * Rasterises the vector logo into an ARGB image for use as a window icon. The Graphics is
     * disposed in finally even if painting throws.
     */
    private fun logoImage(size: Int): BufferedImage =
        BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB).also { image ->
            val g = image.createGraphics()
            try {
                PartLensLogoIcon(size).paintIcon(null, g, 0, 0)
            } finally {
                g.dispose()
            }
        }

    /**
     * Square icon drawn entirely with Java2D. Width and height both report the size passed to the
     * constructor.
     */
    private class PartLensLogoIcon(private val size: Int) : Icon {
        override fun getIconWidth(): Int = size

        override fun getIconHeight(): Int = size

        override fun paintIcon(c: java.awt.Component?, g: Graphics, x: Int, y: Int) {
            // Works on a copy of the Graphics, so the translate, scale and stroke changes below
            // never leak back to the caller's context. The copy is disposed in finally.
            val g2 = (g.create() as Graphics2D)
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                g2.translate(x, y)
                // The corner arc is 22% of the size and at least 8 px: size 64 gives 14, while
                // size 24 gives 5, which is raised to 8. The background is filled before scaling,
                // in device pixels.
                val arc = (size * 0.22).toInt().coerceAtLeast(8)
                g2.color = brandGraphite
                g2.fillRoundRect(0, 0, size, size, arc, arc)

                // All shapes below use a fixed 108-unit design grid scaled to the icon size, and
                // stroke widths scale with it. At size 64, s is about 0.593, so x = 54.0 lands
                // near 32 px, the horizontal centre.
                val s = size / 108.0
                g2.scale(s, s)
                g2.color = brandPaper
                g2.stroke = BasicStroke(3.8f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND)
                // Closed six-point outline. The next path adds a short round-capped stroke from
                // each of its six corners toward the centre.
                val hex = Path2D.Double().apply {
                    moveTo(54.0, 24.5)
                    lineTo(79.55, 39.25)
                    lineTo(79.55, 68.75)
                    lineTo(54.0, 83.5)
                    lineTo(28.45, 68.75)
                    lineTo(28.45, 39.25)
                    closePath()
                }
                g2.draw(hex)

                g2.stroke = BasicStroke(2.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
                val cutLines = Path2D.Double().apply {
                    moveTo(54.0, 24.5); lineTo(54.0, 30.5)
                    moveTo(79.55, 39.25); lineTo(74.35, 42.25)
                    moveTo(79.55, 68.75); lineTo(74.35, 65.75)
                    moveTo(54.0, 83.5); lineTo(54.0, 77.5)
                    moveTo(28.45, 68.75); lineTo(33.65, 65.75)
                    moveTo(28.45, 39.25); lineTo(33.65, 42.25)
                }
                g2.draw(cutLines)

                // The last two open paths are drawn with the thickest pen, with round caps and
                // joins, on top of the outline.
                g2.stroke = BasicStroke(5.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
                val p = Path2D.Double().apply {
                    moveTo(41.0, 67.0)
                    lineTo(41.0, 41.0)
                    lineTo(46.0, 41.0)
                    curveTo(54.0, 41.0, 54.0, 53.0, 46.0, 53.0)
                    lineTo(41.0, 53.0)
                }
                g2.draw(p)
                val l = Path2D.Double().apply {
                    moveTo(59.0, 41.0)
                    lineTo(59.0, 67.0)
                    lineTo(67.0, 67.0)
                }
                g2.draw(l)
            } finally {
                g2.dispose()
            }
        }
    }

    /**
     * Help-button icon: a white disc with a green ring and a blue centred question mark. Unlike
     * the logo, it offsets every shape by x and y directly instead of translating the context.
     */
    private class HelpIcon(private val size: Int) : Icon {
        override fun getIconWidth(): Int = size

        override fun getIconHeight(): Int = size

        override fun paintIcon(c: java.awt.Component?, g: Graphics, x: Int, y: Int) {
            val g2 = (g.create() as Graphics2D)
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                g2.color = Color.WHITE
                g2.fillOval(x + 1, y + 1, size - 2, size - 2)
                g2.color = green
                g2.stroke = BasicStroke(2f)
                g2.drawOval(x + 1, y + 1, size - 2, size - 2)
                g2.color = blue
                // The glyph size is 68% of the icon size and at least 14 pt, so size 24 gives 16.
                g2.font = Font("Segoe UI", Font.BOLD, (size * 0.68f).toInt().coerceAtLeast(14))
                val fm = g2.fontMetrics
                val text = "?"
                // The text starts at half the spare width. The baseline is the top of a vertically
                // centred text box plus the ascent, nudged up 1 px.
                g2.drawString(text, x + (size - fm.stringWidth(text)) / 2, y + (size - fm.height) / 2 + fm.ascent - 1)
            } finally {
                g2.dispose()
            }
        }
    }

    /**
     * Puts one plain 12 pt font into the UIManager defaults for the listed component types. Only
     * components created after this call pick it up, which is why show() runs it before building
     * any window.
     */
    private fun setUIFont() {
        val font = Font("Segoe UI", Font.PLAIN, 12)
        listOf(
            "Button.font",
            "CheckBox.font",
            "ComboBox.font",
            "Label.font",
            "RadioButton.font",
            "Table.font",
            "TableHeader.font",
            "TextArea.font",
            "TextField.font",
        ).forEach { UIManager.put(it, font) }
    }

    private const val APP_NAME = "PartLens Converter"
    private const val COMPANY_NAME = "Example Tooling Co"
    private const val POWERED_BY = "Powered By $COMPANY_NAME"
    private const val DEVELOPED_BY = "Developed by Alex Sample"
    private const val FREE_SOFTWARE_LINE = "Free Windows STEP preflight for Android-ready .partlens packages"
    /**
     * Splash duration in milliseconds for the one-shot Timer in show().
     */
    private const val SPLASH_MS = 1500

    /**
     * Shared palette. Ink and muted are for text, and surface, panel and line are for backgrounds
     * and borders. Blue, green, amber and red mark status and accents in JobCellRenderer and the
     * frame. brandGraphite and brandPaper are used only by the logo icon.
     */
    private val ink = Color(26, 31, 38)
    private val muted = Color(88, 99, 114)
    private val surface = Color(247, 249, 252)
    private val panel = Color.WHITE
    private val line = Color(216, 224, 234)
    private val blue = Color(28, 96, 174)
    private val green = Color(16, 122, 81)
    private val amber = Color(179, 93, 12)
    private val red = Color(178, 43, 43)
    private val gold = Color(220, 172, 57)
    private val brandGraphite = Color(28, 33, 38)
    private val brandPaper = Color(236, 234, 228)

    /**
     * Help dialog text. The $COMPANY_NAME template is filled in at initialisation, and trimIndent
     * strips the common source indentation so every line starts at column 0.
     */
    private val HELP_TEXT = """
        PartLens Converter is free software for local Windows conversion of STEP/STP files into Android-ready .partlens packages.

        Branding
        Powered By $COMPANY_NAME.
        Developed by Alex Sample.

        Basic workflow
        1. Click + Files to add one or more .step/.stp files.
        2. Click + Folder to scan a folder for STEP files.
        3. Choose Quality, Mode, Options, and Output.
        4. Click Convert queue.
        5. Copy/open the generated .partlens package on the Android PartLens app.

        Queue controls
        + Files: add individual STEP/STP files.
        + Folder: add every STEP/STP file found inside a folder.
        Remove: remove the selected queued rows.
        Clear: empty the queue.
        Convert queue: convert every queued file that is not already Ready.
        Stop after file: request a stop after the current heavy conversion finishes.

        Quality
        Auto: chooses a visual tessellation tier from file size. Good first pass, but very large tooling assemblies may be visually coarse.
        Low: smallest visual mesh and fastest Android opening. Curves and formed surfaces can look faceted.
        Medium: recommended default for large tooling when visual curves matter. Larger than Low, usually still practical.
        High: best visual smoothness. Slower conversion and larger packages.

        Important: Quality controls visual tessellation. In Measure-ready packages, exact measurement chunks are still stored separately where the STEP importer captured topology. Android's Quality button does not retessellate an already-converted .partlens file; the visual mesh quality is baked during Windows conversion.

        Mode
        Measure-ready: recommended. Stores a fast visual layer plus exact measurement topology chunks. Android opens the visual layer first, then loads exact chunks on demand for measurement.
        Fast viewer: smallest and fastest package for viewing only. Measurement topology is stripped, so do not use it when dimensional measurement matters.

        Options
        Embed original STEP: stores the source STEP inside the .partlens package. This is useful for audit/archive but makes the package much larger.
        Repair & verify: runs safe local repair on the converted render cache after STEP parsing. It removes invalid render triangles, fixes normals/bounds, and preserves exact measurement topology. It does not improve visual smoothness and does not make parsing faster.
        FreeCAD deep check (slow): optional. Imports the STEP again in FreeCAD and compares bounds. Use only when you need an external audit. It can add many minutes on 100-200 MB assemblies.
        Overwrite outputs: replaces an existing .partlens file with the same name.
        Validate package: reopens the finished package locally to catch bad output before handoff.

        Output
        Write beside source files: writes each .partlens next to its STEP file.
        Browse/output folder: when Write beside source files is off, choose one folder for all converted packages.

        Performance notes
        Large STEP files can spend most time in parsing and tessellation before repair begins.
        For 100-200 MB automotive/tooling assemblies, start with Auto or Medium + Measure-ready, with FreeCAD deep check off.
        If curves look faceted, reconvert at Medium or High. Repair will not smooth curves because it is not a retessellator.

        Measurement accuracy
        Use Measure-ready for measurement. Low/Medium/High affect the displayed visual mesh, not the stored exact measurement chunks where topology was captured.
        Fast viewer is not measurement-ready.
        If a specific measurement shows an approximate/mesh-derived label in Android, treat that measurement as approximate and inspect the source/feature.
    """.trimIndent()

    /**
     * 64 MiB, which is 67,108,864 bytes. Any queued source at or above this size triggers the
     * High-quality and repair confirmation dialogs in startConversion.
     */
    private const val HIGH_MODE_WARNING_BYTES = 64L * 1024L * 1024L

    /**
     * Turns an enum constant name into display case: a constant named MEDIUM becomes "medium" and
     * then "Medium". The quality combo box holds these strings rather than enum values, and
     * confirmHeavyHighMode compares against them.
     */
    private fun label(quality: ConverterQuality): String =
        quality.name.lowercase(Locale.US).replaceFirstChar { char -> char.titlecase(Locale.US) }

    /**
     * Row states. The label is both the Status column text and the key JobCellRenderer matches to
     * pick a colour, so renaming a label affects both.
     */
    internal enum class JobStatus(val label: String) { QUEUED("Queued"), RUNNING("Running"), READY("Ready"), FAILED("Failed"), STOPPED("Stopped") }

    /**
     * One queue row, mutated in place. The source never changes. updateQueuedOutputs recomputes
     * output for rows that are not Ready or Running. The string fields hold preformatted display
     * text and start empty.
     */
    internal data class ConvertJob(
        val source: File,
        var output: File,
        var status: JobStatus = JobStatus.QUEUED,
        var packageSize: String = "",
        var parts: String = "",
        var triangles: String = "",
        var elapsed: String = "",
        var message: String = "",
    )

    /**
     * Intermediate type of the frame's SwingWorker, so these are the values publish/process carry
     * from the background thread to the event thread. JobChanged and Stage hold a row index into
     * jobs, and Log holds one log line.
     */
    internal sealed class WorkerEvent {
        data class JobChanged(val row: Int) : WorkerEvent()
        data class Stage(val row: Int, val progress: ConversionProgress) : WorkerEvent()
        data class Log(val line: String) : WorkerEvent()
    }

    /**
     * Read-only view over the list passed in, which is the frame's own jobs list. The model keeps
     * no state of its own, so whoever mutates the list must fire the matching table event
     * afterwards, as addInputs, removeSelected and clearQueue do.
     */
    internal class JobTableModel(private val jobs: List<ConvertJob>) : AbstractTableModel() {
        private val columns = arrayOf("STEP", "Size", "Status", "Output", "Parts", "Triangles", "Time")

        override fun getRowCount(): Int = jobs.size

        override fun getColumnCount(): Int = columns.size

        override fun getColumnName(column: Int): String = columns[column]

        override fun getValueAt(rowIndex: Int, columnIndex: Int): Any {
            val job = jobs[rowIndex]
            return when (columnIndex) {
                0 -> job.source.name
                // The size is read from disk on every repaint, not cached. File.length() returns 0
                // for a missing file, so a deleted source reports length 0.
                1 -> PartLensConverter.formatBytes(job.source.length())
                2 -> job.status.label
                3 -> job.output.name
                4 -> job.parts
                5 -> job.triangles
                6 -> job.elapsed
                else -> ""
            }
        }
    }

    /**
     * A single renderer serves every column through setDefaultRenderer(Any).
     * DefaultTableCellRenderer returns itself, so setting border, background and foreground on
     * this object styles the returned component.
     */
    private class JobCellRenderer : DefaultTableCellRenderer() {
        override fun getTableCellRendererComponent(
            table: JTable,
            value: Any?,
            isSelected: Boolean,
            hasFocus: Boolean,
            row: Int,
            column: Int,
        ): java.awt.Component {
            val component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column)
            // On every cell, 8 px of horizontal padding replaces the border that super set.
            border = EmptyBorder(0, 8, 0, 8)
            // Selected cells keep the selection colours set by super. Unselected rows alternate by
            // view row index: row 0 is white, row 1 is tinted, and so on.
            if (!isSelected) {
                background = if (row % 2 == 0) Color.WHITE else Color(250, 252, 255)
                foreground = ink
                // The Status column is coloured by comparing the cell text with the JobStatus
                // labels. Queued and any unmatched text fall back to muted.
                if (column == 2) {
                    foreground = when (value?.toString()) {
                        JobStatus.READY.label -> green
                        JobStatus.RUNNING.label -> blue
                        JobStatus.FAILED.label -> red
                        JobStatus.STOPPED.label -> amber
                        else -> muted
                    }
                }
            }
            return component
        }
    }

    /**
     * Main window. isRunning, refreshState, updateElapsedStatus and drop support all treat a
     * non-null activeWorker as a conversion in progress.
     */
    internal class ConverterFrame : JFrame(APP_NAME) {
        /**
         * The same list instance the table model reads. In this class every change to it happens
         * on the event thread and is followed by a table change event.
         */
        internal val jobs = mutableListOf<ConvertJob>()
        internal val tableModel = JobTableModel(jobs)
        private val table = ConverterTable(this, tableModel)
        private val outputField = JTextField()
        private val sameFolder = JCheckBox("Write beside source files", true)
        /**
         * Items are display labels built by label(), in ConverterQuality.entries order.
         */
        internal val qualityBox = JComboBox(ConverterQuality.entries.map { label(it) }.toTypedArray())
        private val measureMode = JRadioButton("Measure-ready", true)
        internal val fastMode = JRadioButton("Fast viewer", false)
        internal val includeSource = JCheckBox("Embed original STEP", false)
        internal val repairVerify = JCheckBox("Repair & verify", false)
        internal val freeCadVerify = JCheckBox("FreeCAD deep check (slow)", false)
        internal val overwrite = JCheckBox("Overwrite outputs", true)
        internal val validate = JCheckBox("Validate package", true)
        private val convertButton = JButton("Convert queue")
        private val stopButton = JButton("Stop after file")
        private val removeButton = JButton("Remove")
        private val clearButton = JButton("Clear")
        private val outputButton = JButton("Browse")
        internal val progressBar = JProgressBar(0, 100)
        internal val stageLabel = JLabel("Ready")
        private val queueLabel = JLabel("0 files")
        private val sizeLabel = JLabel("0 B")
        private val modeLabel = JLabel("Measure-ready")
        private val logArea = JTextArea()

        /**
         * Null when idle. startConversion sets it just before execute, which makes isRunning true
         * and blocks drag-and-drop.
         */
        internal var activeWorker: SwingWorker<Unit, WorkerEvent>? = null
        /**
         * Text shown before the " - elapsed" suffix by updateElapsedStatus.
         */
        internal var currentStagePrefix: String = "Ready"
        /**
         * Epoch millis when the current job started. A value of 0 or less suppresses the elapsed
         * display.
         */
        internal var currentJobStartedAt: Long = 0L
        /**
         * Fires every second on the event thread, since Swing Timers repeat by default, and
         * rewrites the stage label. startConversion starts it.
         */
        internal val elapsedTimer = Timer(1000) { updateElapsedStatus() }
        @Volatile internal var stopRequested = false

        init {
            // Closing the main window exits the JVM, even while a conversion is running.
            defaultCloseOperation = EXIT_ON_CLOSE
            iconImage = logoImage(64)
            minimumSize = Dimension(1080, 720)
            preferredSize = Dimension(1180, 760)
            background = surface
            contentPane = JPanel(BorderLayout()).apply {
                background = surface
                add(header(), BorderLayout.NORTH)
                add(body(), BorderLayout.CENTER)
                add(statusStrip(), BorderLayout.SOUTH)
            }
            // Drop support on the root pane covers the whole window. queuePanel gives the table
            // the same handler, so that drops over the table also add files.
            installDropSupport(rootPane)
            pack()
            setLocationRelativeTo(null)
            // Sets the initial enablement and status labels for the empty queue, such as "0
            // files", and resets progress to 0%.
            refreshState()
        }

        /**
         * Dark title band with the logo and three text rows in the centre, and the help button
         * plus a static LOCAL badge on the right.
         */
        private fun header(): JComponent {
            return JPanel(BorderLayout(18, 0)).apply {
                background = ink
                border = EmptyBorder(18, 22, 18, 22)
                // The three-row text stack is built first and then handed to let, which nests it
                // beside a 42 px logo.
                JPanel(GridLayout(3, 1, 0, 1)).apply {
                    isOpaque = false
                    add(JLabel(APP_NAME).apply {
                        foreground = Color.WHITE
                        font = font.deriveFont(Font.BOLD, 24f)
                    }, BorderLayout.NORTH)
                    add(JLabel(FREE_SOFTWARE_LINE).apply {
                        foreground = Color(205, 214, 224)
                        font = font.deriveFont(12f)
                    })
                    add(JLabel("$POWERED_BY | $DEVELOPED_BY").apply {
                        foreground = Color(170, 183, 197)
                        font = font.deriveFont(Font.BOLD, 11f)
                    })
                }.let { textStack ->
                    add(JPanel(BorderLayout(12, 0)).apply {
                        isOpaque = false
                        add(partLensLogo(42), BorderLayout.WEST)
                        add(textStack, BorderLayout.CENTER)
                    }, BorderLayout.CENTER)
                }
                add(JPanel(FlowLayout(FlowLayout.RIGHT, 10, 0)).apply {
                    isOpaque = false
                    add(JButton(HelpIcon(24)).apply {
                        toolTipText = "Help / how to use"
                        isFocusable = false
                        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
                        background = Color(31, 38, 48)
                        foreground = Color.WHITE
                        border = BorderFactory.createCompoundBorder(
                            BorderFactory.createLineBorder(Color(93, 158, 216), 1),
                            EmptyBorder(7, 10, 7, 10),
                        )
                        addActionListener { showHelpDialog() }
                    })
                    add(JLabel("LOCAL").apply {
                        foreground = Color.WHITE
                        font = font.deriveFont(Font.BOLD, 12f)
                        border = BorderFactory.createCompoundBorder(
                            BorderFactory.createLineBorder(Color(74, 151, 107), 1),
                            EmptyBorder(7, 12, 7, 12),
                        )
                    })
                }, BorderLayout.EAST)
            }
        }

        private fun showHelpDialog() {
            // Modal dialog: the isVisible = true at the end blocks this call until Close disposes
            // the dialog.
            JDialog(this, "PartLens Converter Help", true).apply {
                this@ConverterFrame.iconImage = logoImage(64)
                minimumSize = Dimension(720, 560)
                contentPane = JPanel(BorderLayout(14, 14)).apply {
                    background = panel
                    border = EmptyBorder(16, 18, 16, 18)
                    add(JPanel(BorderLayout(12, 0)).apply {
                        background = panel
                        add(partLensLogo(44), BorderLayout.WEST)
                        add(JPanel(GridLayout(3, 1, 0, 1)).apply {
                            background = panel
                            add(JLabel(APP_NAME).apply {
                                foreground = ink
                                font = font.deriveFont(Font.BOLD, 22f)
                            })
                            add(JLabel(POWERED_BY).apply {
                                foreground = green
                                font = font.deriveFont(Font.BOLD, 12f)
                            })
                            add(JLabel(DEVELOPED_BY).apply {
                                foreground = muted
                                font = font.deriveFont(12f)
                            })
                        }, BorderLayout.CENTER)
                    }, BorderLayout.NORTH)
                    add(JScrollPane(JTextArea(HELP_TEXT).apply {
                        isEditable = false
                        lineWrap = true
                        wrapStyleWord = true
                        background = Color(250, 252, 255)
                        foreground = ink
                        font = Font("Segoe UI", Font.PLAIN, 12)
                        border = EmptyBorder(12, 12, 12, 12)
                        // Puts the caret at the start so the help text opens scrolled to the top.
                        caretPosition = 0
                    }).apply {
                        preferredSize = Dimension(700, 420)
                        border = BorderFactory.createLineBorder(line)
                    }, BorderLayout.CENTER)
                    add(JPanel(FlowLayout(FlowLayout.RIGHT, 0, 0)).apply {
                        background = panel
                        add(JButton("Close").apply {
                            addActionListener { dispose() }
                        })
                    }, BorderLayout.SOUTH)
                }
                pack()
                setLocationRelativeTo(this@ConverterFrame)
                isVisible = true
            }
        }

        private fun body(): JComponent {
            return JPanel(BorderLayout(16, 16)).apply {
                background = surface
                border = EmptyBorder(16, 18, 16, 18)
                // resizeWeight 1.0 gives all extra width to the left (queue) side when the window
                // grows, so the settings column keeps its width.
                add(JSplitPane(JSplitPane.HORIZONTAL_SPLIT, queuePanel(), settingsPanel()).apply {
                    border = null
                    dividerSize = 8
                    resizeWeight = 1.0
                }, BorderLayout.CENTER)
                add(logPanel(), BorderLayout.SOUTH)
            }
        }

        /**
         * Left pane: a toolbar of queue actions above the job table.
         */
        private fun queuePanel(): JComponent {
            val root = JPanel(BorderLayout(0, 10)).apply {
                background = panel
                border = BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(line),
                    EmptyBorder(12, 12, 12, 12),
                )
            }
            val toolbar = JPanel(FlowLayout(FlowLayout.RIGHT, 8, 0)).apply {
                background = panel
                add(primaryLiteButton("+ Files") { chooseFiles() })
                add(primaryLiteButton("+ Folder") { chooseFolder() })
                // Remove and Clear are frame fields so that setRunning can enable and disable
                // them. The + Files and + Folder buttons are local and are not touched by
                // setRunning.
                removeButton.addActionListener { removeSelected() }
                add(removeButton)
                clearButton.addActionListener { clearQueue() }
                add(clearButton)
                convertButton.background = blue
                convertButton.foreground = Color.WHITE
                convertButton.font = convertButton.font.deriveFont(Font.BOLD, 13f)
                convertButton.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
                convertButton.addActionListener { startConversion() }
                add(convertButton)
            }
            val header = JPanel(BorderLayout()).apply {
                background = panel
                add(JLabel("Queue").apply {
                    foreground = ink
                    font = font.deriveFont(Font.BOLD, 14f)
                }, BorderLayout.WEST)
                add(toolbar, BorderLayout.EAST)
            }
            table.apply {
                fillsViewportHeight = true
                rowHeight = 34
                gridColor = Color(232, 237, 244)
                setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION)
                autoResizeMode = JTable.AUTO_RESIZE_LAST_COLUMN
                tableHeader.reorderingAllowed = false
                // One renderer for every column class.
                setDefaultRenderer(Any::class.java, JobCellRenderer())
                // Every selection change re-runs refreshState, which updates the Remove button
                // while idle.
                selectionModel.addListSelectionListener { refreshState() }
                // Widths follow the JobTableModel column order: STEP, Size, Status, Output, Parts,
                // Triangles, Time.
                columnModel.getColumn(0).preferredWidth = 260
                columnModel.getColumn(1).preferredWidth = 80
                columnModel.getColumn(2).preferredWidth = 80
                columnModel.getColumn(3).preferredWidth = 220
                columnModel.getColumn(4).preferredWidth = 70
                columnModel.getColumn(5).preferredWidth = 90
                columnModel.getColumn(6).preferredWidth = 80
            }
            installDropSupport(table)
            root.add(header, BorderLayout.NORTH)
            root.add(JScrollPane(table), BorderLayout.CENTER)
            return root
        }

        /**
         * Right pane: a single-column GridBag form with label/control pairs on rows 0–9 inside a
         * vertical scroll pane. A weighted filler on row 10 pushes the form to the top.
         */
        private fun settingsPanel(): JComponent {
            val root = sectionPanel("Package").apply {
                preferredSize = Dimension(365, 10)
                minimumSize = Dimension(320, 10)
            }
            val form = SettingsForm(GridBagLayout()).apply {
                background = panel
                border = EmptyBorder(0, 0, 0, 0)
            }
            // One constraints object is reused. GridBagLayout copies it on each add, so changing
            // gridy or weighty before the next add is all that is needed.
            val c = GridBagConstraints().apply {
                gridx = 0
                gridwidth = 1
                fill = GridBagConstraints.HORIZONTAL
                insets = Insets(3, 0, 3, 0)
                weightx = 1.0
                weighty = 0.0
            }
            fun addLabel(row: Int, text: String) {
                c.gridy = row
                c.weighty = 0.0
                form.add(JLabel(text).apply {
                    foreground = ink
                    font = font.deriveFont(Font.BOLD, 12f)
                    // Section headings after the first get an extra 6 px gap above them.
                    border = EmptyBorder(if (row == 0) 0 else 6, 0, 0, 0)
                }, c)
            }

            addLabel(0, "Quality")
            c.gridy = 1
            qualityBox.toolTipText = "Auto chooses a visual tier from STEP size. Use Medium/High for smoother curves."
            qualityBox.addActionListener { refreshState() }
            form.add(qualityBox, c)

            addLabel(2, "Mode")
            // The group makes the two radio buttons mutually exclusive.
            val group = ButtonGroup().apply {
                add(measureMode)
                add(fastMode)
            }
            c.gridy = 3
            form.add(JPanel(GridLayout(2, 1, 0, 5)).apply {
                background = panel
                add(modeChoice(measureMode, "Fast-open visual layer plus exact measurement topology cache."))
                add(modeChoice(fastMode, "Smallest package for fast opening; measurement topology is stripped."))
                // Both buttons call onModeChanged, so selecting Fast viewer shows its warning
                // every time it is clicked.
                measureMode.addActionListener { onModeChanged() }
                fastMode.addActionListener { onModeChanged() }
            }, c)

            addLabel(4, "Options")
            c.gridy = 5
            form.add(JPanel(GridLayout(5, 1, 0, 1)).apply {
                background = panel
                border = EmptyBorder(0, 0, 2, 0)
                includeSource.background = panel
                add(includeSource)
                includeSource.toolTipText = "Embed the original STEP inside the .partlens package; larger file, useful for audit/archive."
                repairVerify.background = panel
                repairVerify.toolTipText = "Repairs only render-cache defects after STEP parsing; exact measurement topology is preserved."
                // The deep check is enabled only while repair is ticked and no worker is active.
                // Unticking repair disables it but leaves its tick as it was.
                repairVerify.addActionListener {
                    freeCadVerify.isEnabled = repairVerify.isSelected && activeWorker == null
                }
                add(repairVerify)
                freeCadVerify.background = panel
                freeCadVerify.toolTipText = "Optional deep verification: imports the STEP again in FreeCAD. Slow on large assemblies."
                // Starts disabled because repair starts unticked.
                freeCadVerify.isEnabled = false
                add(freeCadVerify)
                overwrite.background = panel
                add(overwrite)
                overwrite.toolTipText = "Replace an existing .partlens output with the same name."
                validate.background = panel
                add(validate)
                validate.toolTipText = "Reopen the finished package locally to catch bad output before handoff."
            }, c)

            addLabel(6, "Output")
            c.gridy = 7
            sameFolder.background = panel
            sameFolder.toolTipText = "Write each .partlens package beside its source STEP file."
            // Enables the folder field and Browse only when writing to a separate folder, and
            // immediately recomputes the output path of every unfinished row.
            sameFolder.addActionListener {
                outputField.isEnabled = !sameFolder.isSelected
                outputButton.isEnabled = !sameFolder.isSelected
                updateQueuedOutputs()
                refreshState()
            }
            form.add(sameFolder, c)

            c.gridy = 8
            form.add(JPanel(BorderLayout(8, 0)).apply {
                background = panel
                outputField.toolTipText = "Output folder used when 'Write beside source files' is off."
                add(outputField, BorderLayout.CENTER)
                outputButton.toolTipText = "Choose the output folder for converted packages."
                outputButton.addActionListener { chooseOutputFolder() }
                add(outputButton, BorderLayout.EAST)
            }, c)

            c.gridy = 9
            c.weighty = 0.0
            form.add(actionPanel(), c)

            c.gridy = 10
            c.weighty = 1.0
            // Filler row with weighty 1.0 that absorbs the spare height.
            form.add(JPanel().apply { background = panel }, c)

            root.add(JScrollPane(form).apply {
                border = null
                viewport.background = panel
                horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
                verticalScrollBarPolicy = JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED
                verticalScrollBar.unitIncrement = 16
            }, BorderLayout.CENTER)
            return root
        }

        /**
         * Radio button whose description appears twice: as its tooltip and as a small muted
         * caption underneath.
         */
        private fun modeChoice(button: JRadioButton, detail: String): JComponent {
            return JPanel(BorderLayout(0, 1)).apply {
                background = panel
                border = BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(line),
                    EmptyBorder(6, 8, 6, 8),
                )
                button.background = panel
                button.foreground = ink
                button.font = button.font.deriveFont(Font.BOLD)
                button.toolTipText = detail
                add(button, BorderLayout.NORTH)
                add(JLabel(detail).apply {
                    foreground = muted
                    font = font.deriveFont(10f)
                }, BorderLayout.SOUTH)
            }
        }

        /**
         * Holds only the Stop button, which starts disabled until setRunning(true) enables it.
         */
        private fun actionPanel(): JComponent {
            return JPanel(GridLayout(1, 1, 0, 8)).apply {
                background = panel
                stopButton.isEnabled = false
                stopButton.addActionListener {
                    stopRequested = true
                    // The worker is not cancelled, so the file in progress keeps running and done()
                    // runs only once the loop has ended. The volatile stopRequested flag is what the
                    // worker loop reads before starting each later row.
                    stageLabel.text = "Stopping after current file"
                    appendLog("Stop requested. Current file will finish first.")
                }
                add(stopButton)
            }
        }

        /**
         * Log pane with non-wrapping monospaced text on a dark background. appendLog writes to it
         * and startConversion clears it.
         */
        private fun logPanel(): JComponent {
            return sectionPanel("Activity").apply {
                preferredSize = Dimension(10, 155)
                minimumSize = Dimension(10, 130)
                logArea.apply {
                    isEditable = false
                    lineWrap = false
                    background = Color(20, 24, 30)
                    foreground = Color(222, 228, 236)
                    font = Font("Monospaced", Font.PLAIN, 12)
                    border = EmptyBorder(10, 10, 10, 10)
                }
                add(JScrollPane(logArea), BorderLayout.CENTER)
            }
        }

        /**
         * Bottom strip holding the stage text, the percentage bar, and the Queue/Source/Mode
         * metrics that refreshState keeps current.
         */
        private fun statusStrip(): JComponent {
            return JPanel(BorderLayout(14, 0)).apply {
                background = panel
                border = BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(1, 0, 0, 0, line),
                    EmptyBorder(9, 18, 9, 18),
                )
                progressBar.preferredSize = Dimension(260, 16)
                progressBar.isStringPainted = true
                progressBar.string = "0%"
                stageLabel.foreground = ink
                add(stageLabel, BorderLayout.WEST)
                add(progressBar, BorderLayout.CENTER)
                add(JPanel(FlowLayout(FlowLayout.RIGHT, 14, 0)).apply {
                    background = panel
                    add(metric("Queue", queueLabel))
                    add(metric("Source", sizeLabel))
                    add(metric("Mode", modeLabel))
                }, BorderLayout.EAST)
            }
        }

        /**
         * Two-line metric: a small caption above the passed label, which the caller keeps
         * updating. It also restyles that label in bold.
         */
        private fun metric(label: String, value: JLabel): JComponent {
            return JPanel(BorderLayout(0, 0)).apply {
                background = panel
                add(JLabel(label).apply {
                    foreground = muted
                    font = font.deriveFont(10f)
                }, BorderLayout.NORTH)
                value.foreground = ink
                value.font = value.font.deriveFont(Font.BOLD, 12f)
                add(value, BorderLayout.SOUTH)
            }
        }

        /**
         * Bordered white card with a bold title in the NORTH slot. Callers add their content to
         * CENTER.
         */
        private fun sectionPanel(title: String): JPanel {
            return JPanel(BorderLayout(0, 10)).apply {
                background = panel
                border = BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(line),
                    EmptyBorder(12, 12, 12, 12),
                )
                add(JLabel(title).apply {
                    foreground = ink
                    font = font.deriveFont(Font.BOLD, 14f)
                }, BorderLayout.NORTH)
            }
        }

        /**
         * Plain button with blue bold text that runs the given action on click.
         */
        private fun primaryLiteButton(label: String, action: () -> Unit): JButton {
            return JButton(label).apply {
                foreground = blue
                font = font.deriveFont(Font.BOLD)
                addActionListener { action() }
            }
        }

        /**
         * The extension filter only narrows what the dialog shows. addInputs still checks each
         * file through expandInput.
         */
        private fun chooseFiles() {
            val chooser = JFileChooser().apply {
                isMultiSelectionEnabled = true
                fileFilter = javax.swing.filechooser.FileNameExtensionFilter("STEP files", "step", "stp")
            }
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                addInputs(chooser.selectedFiles.toList())
            }
        }

        /**
         * addInputs expands the chosen folder recursively.
         */
        private fun chooseFolder() {
            val chooser = JFileChooser().apply {
                fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
            }
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                addInputs(listOf(chooser.selectedFile))
            }
        }

        /**
         * Preselects the current field text when it is not blank. On approval it writes back the
         * absolute path and refreshes the outputs of unfinished rows.
         */
        private fun chooseOutputFolder() {
            val chooser = JFileChooser().apply {
                fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
                outputField.text.takeIf { it.isNotBlank() }?.let { selectedFile = File(it) }
            }
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                outputField.text = chooser.selectedFile.absolutePath
                updateQueuedOutputs()
                refreshState()
            }
        }

        private fun addInputs(files: List<File>) {
            // New files are sorted by lowercased path among themselves and appended after the
            // existing rows. Earlier rows are never reordered.
            val expanded = files.flatMap(::expandInput).sortedWith(CaseInsensitivePathComparator())
            // Keys are lowercased canonical paths. A file already queued, one reached twice
            // (through a folder and directly), or one that differs only in letter case is added
            // once. For example, if the queue holds b.step, adding a.step, B.STEP and C.stp from
            // the same folder appends a.step and C.stp and logs "Added 2 STEP files."
            val existing = jobs.map { stableKey(it.source) }.toHashSet()
            var added = 0
            expanded.forEach { source ->
                val key = stableKey(source)
                // HashSet.add returns false for a key already seen, which also drops duplicates
                // within this same batch.
                if (existing.add(key)) {
                    jobs.add(ConvertJob(source = source, output = outputFor(source)))
                    added += 1
                }
            }
            // A whole-table change event is fired because rows were appended. The log line is
            // written even when added is 0.
            tableModel.fireTableDataChanged()
            appendLog("Added $added STEP file${if (added == 1) "" else "s"}.")
            refreshState()
        }

        /**
         * Folders are walked recursively, top-down, and StepFileFilter decides which entries
         * count. A path that is neither a folder nor a STEP file contributes nothing.
         */
        private fun expandInput(file: File): List<File> {
            return if (file.isDirectory) {
                file.walkTopDown()
                    .filter(StepFileFilter)
                    .toList()
            } else if (file.isStepFile()) {
                listOf(file)
            } else {
                emptyList()
            }
        }

        private fun removeSelected() {
            // View indices are converted to model indices and removed from highest to lowest. With
            // rows 1 and 3 selected, removing 3 first keeps index 1 valid; removing 1 first would
            // shift the old row 3 to index 2.
            val rows = table.selectedRows.map { table.convertRowIndexToModel(it) }.sortedDescending()
            rows.forEach { jobs.removeAt(it) }
            tableModel.fireTableDataChanged()
            refreshState()
        }

        /**
         * Empties the list and notifies the table. refreshState then disables Convert and Clear
         * and resets progress to 0%.
         */
        private fun clearQueue() {
            jobs.clear()
            tableModel.fireTableDataChanged()
            refreshState()
            appendLog("Queue cleared.")
        }

        private fun onModeChanged() {
            if (fastMode.isSelected) {
                JOptionPane.showMessageDialog(
                    this,
                    "Fast viewer packages are for opening large assemblies quickly. Use Measure-ready when dimensional measurement accuracy matters.",
                    "Fast viewer mode",
                    JOptionPane.WARNING_MESSAGE,
                )
            }
            refreshState()
        }

        /**
         * The guards run in order and any of them can abort: empty queue, missing output folder,
         * large High check, repair check, then the Fast viewer confirmation. State is reset and
         * the worker started only after all of them pass.
         */
        private fun startConversion() {
            if (jobs.isEmpty()) return
            if (!sameFolder.isSelected && outputField.text.trim().isBlank()) {
                JOptionPane.showMessageDialog(this, "Choose an output folder.", APP_NAME, JOptionPane.WARNING_MESSAGE)
                return
            }
            if (!confirmHeavyHighMode()) return
            if (!confirmRepairMode()) return
            if (fastMode.isSelected) {
                val answer = JOptionPane.showConfirmDialog(
                    this,
                    "Fast viewer strips measurement topology. Continue?",
                    "Confirm fast viewer package",
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.WARNING_MESSAGE,
                )
                if (answer != JOptionPane.OK_OPTION) return
            }

            // Reset before the worker starts, so a Stop from the previous run does not end this
            // one at once.
            stopRequested = false
            setRunning(true)
            showProgressPercent(0)
            stageLabel.text = "Starting"
            // Clearing the log also drops the messages written while the queue was being built.
            logArea.text = ""
            // Gives each unfinished row the output path for the settings in force when Convert was
            // pressed.
            updateQueuedOutputs()
            val worker = ConversionWorker(this)
            // Set before execute, so isRunning() is already true by the time the worker can start.
            activeWorker = worker
            elapsedTimer.start()
            worker.execute()
        }

        private fun confirmHeavyHighMode(): Boolean {
            // Warns only for Measure-ready with High quality when at least one source is 64 MiB or
            // larger.
            val heavy = measureMode.isSelected &&
                qualityBox.selectedItem?.toString().equals("High", ignoreCase = true) &&
                jobs.any { it.source.length() >= HIGH_MODE_WARNING_BYTES }
            if (!heavy) return true

            val choices = arrayOf("Switch to Auto", "Continue High", "Cancel")
            val answer = JOptionPane.showOptionDialog(
                this,
                "High + Measure-ready on large STEP files can sit in the parser/tessellator for many minutes. Auto is usually the better first pass.",
                "Large high-quality conversion",
                JOptionPane.YES_NO_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE,
                null,
                choices,
                choices[0],
            )
            // Option 0 switches the combo to "Auto", which fires its listener and refreshState,
            // and then continues; 1 continues at High. Cancel, or closing the dialog
            // (CLOSED_OPTION, -1), aborts the start. On a non-editable combo, setSelectedItem only
            // changes the selection if "Auto" is one of its items.
            return when (answer) {
                0 -> {
                    qualityBox.selectedItem = "Auto"
                    true
                }
                1 -> true
                else -> false
            }
        }

        /**
         * Skipped unless repair is ticked. It asks only when a source is 64 MiB or larger or the
         * deep check is ticked.
         */
        private fun confirmRepairMode(): Boolean {
            if (!repairVerify.isSelected) return true
            val heavy = jobs.any { it.source.length() >= HIGH_MODE_WARNING_BYTES } || freeCadVerify.isSelected
            if (!heavy) return true

            val choices = if (freeCadVerify.isSelected) {
                arrayOf("Repair only", "Keep FreeCAD", "Cancel")
            } else {
                arrayOf("Continue repair", "Cancel")
            }
            val message = if (freeCadVerify.isSelected) {
                "Repair cleans the converted render cache after STEP parsing; it does not speed up the parser. FreeCAD deep check imports the whole STEP a second time and can add many minutes on large assemblies."
            } else {
                "Repair cleans the converted render cache after STEP parsing; it does not speed up the parser. For large assemblies, use it only when the converted visual geometry looks wrong."
            }
            val answer = JOptionPane.showOptionDialog(
                this,
                message,
                "Large repair conversion",
                JOptionPane.YES_NO_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE,
                null,
                choices,
                choices[0],
            )
            // With the deep check on, answer 0 turns it off and continues, 1 keeps it, and
            // anything else aborts. Without it the dialog has two buttons, so only 0 continues,
            // and Cancel (1) or closing (-1) aborts.
            return if (freeCadVerify.isSelected) {
                when (answer) {
                    0 -> {
                        freeCadVerify.isSelected = false
                        true
                    }
                    1 -> true
                    else -> false
                }
            } else {
                answer == 0
            }
        }

        // Maps one file's progress ratio into its slice of the whole batch.
        private fun withBatch(progress: ConversionProgress, batchIndex: Int, batchSize: Int): ConversionProgress {
            // Each file owns an equal slice of 0..1. With batchIndex 1 of 4 and a file ratio of
            // 0.5, base 0.25 plus span 0.25 × 0.5 gives 0.375. A null ratio stays null. batchSize
            // must be positive, since 0 would divide by zero.
            val base = batchIndex.toDouble() / batchSize.toDouble()
            val span = 1.0 / batchSize.toDouble()
            return progress.copy(ratio = progress.ratio?.let { base + (span * it.toDouble()) })
        }

        /**
         * The one place that switches controls for a run. While running, only Stop is enabled.
         * When idle, Convert and Clear need a non-empty queue, Remove needs a selection, and the
         * output folder controls need "Write beside source files" off.
         */
        internal fun setRunning(running: Boolean) {
            convertButton.isEnabled = !running && jobs.isNotEmpty()
            stopButton.isEnabled = running
            removeButton.isEnabled = !running && table.selectedRowCount > 0
            clearButton.isEnabled = !running && jobs.isNotEmpty()
            sameFolder.isEnabled = !running
            outputField.isEnabled = !running && !sameFolder.isSelected
            outputButton.isEnabled = !running && !sameFolder.isSelected
            qualityBox.isEnabled = !running
            measureMode.isEnabled = !running
            fastMode.isEnabled = !running
            includeSource.isEnabled = !running
            repairVerify.isEnabled = !running
            // The deep check also needs repair ticked, matching the repair checkbox listener.
            freeCadVerify.isEnabled = !running && repairVerify.isSelected
            overwrite.isEnabled = !running
            validate.isEnabled = !running
        }

        /**
         * Ready and Running rows keep the output path they were converted to. Queued, failed and
         * stopped rows take the path for the current settings and are repainted one by one.
         */
        private fun updateQueuedOutputs() {
            jobs.forEachIndexed { index, job ->
                if (job.status == JobStatus.QUEUED || job.status == JobStatus.FAILED || job.status == JobStatus.STOPPED) {
                    job.output = outputFor(job.source)
                    tableModel.fireTableRowsUpdated(index, index)
                }
            }
        }

        /**
         * Output goes beside the source when that box is ticked or the folder field is blank. The
         * blank case only affects queued paths, because startConversion refuses a blank folder.
         */
        internal fun outputFor(source: File): File {
            return if (sameFolder.isSelected || outputField.text.trim().isBlank()) {
                PartLensConverter.defaultOutputFor(source)
            } else {
                PartLensConverter.defaultOutputFor(source, File(outputField.text.trim()))
            }
        }

        /**
         * Leaves enablement alone during a run, so selection and combo changes cannot re-enable
         * controls mid-conversion; the labels update either way. The Source figure sums the
         * current file lengths.
         */
        internal fun refreshState() {
            val running = activeWorker != null
            if (!running) setRunning(false)
            queueLabel.text = "${jobs.size} file${if (jobs.size == 1) "" else "s"}"
            sizeLabel.text = PartLensConverter.formatBytes(jobs.sumOf { it.source.length() })
            modeLabel.text = if (measureMode.isSelected) "Measure-ready" else "Fast viewer"
            // An empty queue resets the progress bar to 0%.
            if (jobs.isEmpty()) showProgressPercent(0)
        }

        internal fun updateElapsedStatus() {
            if (currentJobStartedAt <= 0L || activeWorker == null) return
            // Whole seconds since the job started, never negative: 125,000 ms gives 125 s, shown
            // as "2m 5s".
            val elapsed = ((System.currentTimeMillis() - currentJobStartedAt) / 1_000L).coerceAtLeast(0L)
            stageLabel.text = "$currentStagePrefix - elapsed ${formatSeconds(elapsed)}"
        }

        /**
         * Clamps before display, so 130 shows as 100% and -5 as 0%, and leaves indeterminate mode.
         */
        internal fun showProgressPercent(percent: Int) {
            progressBar.isIndeterminate = false
            progressBar.value = percent.coerceIn(0, 100)
            progressBar.string = "${progressBar.value}%"
            progressBar.isStringPainted = true
        }

        /**
         * Switches to the indeterminate animation and hides the percentage text.
         * showProgressPercent switches back.
         */
        internal fun showProgressWorking() {
            progressBar.isIndeterminate = true
            progressBar.string = null
            progressBar.isStringPainted = false
        }

        internal fun appendLog(line: String) {
            logArea.append(line)
            logArea.append("\n")
            // Moving the caret to the end keeps the newest line scrolled into view.
            logArea.caretPosition = logArea.document.length
        }

        /**
         * Accepts only file-list transfers and refuses them while a conversion runs. importData
         * re-checks canImport because it is also reached through paste, not only through drops.
         */
        private fun installDropSupport(component: JComponent) {
            component.transferHandler = object : TransferHandler() {
                override fun canImport(support: TransferSupport): Boolean {
                    return !isRunning() && support.isDataFlavorSupported(java.awt.datatransfer.DataFlavor.javaFileListFlavor)
                }

                @Suppress("UNCHECKED_CAST")
                override fun importData(support: TransferSupport): Boolean {
                    if (!canImport(support)) return false
                    // The file-list flavour delivers a java.util.List of File, hence the unchecked
                    // cast. addInputs expands any folders in it.
                    val files = support.transferable.getTransferData(java.awt.datatransfer.DataFlavor.javaFileListFlavor) as List<File>
                    addInputs(files)
                    return true
                }
            }
        }

        private fun isRunning(): Boolean = activeWorker != null
    }

    /**
     * Requires an existing regular file with a step or stp extension in any letter case, so
     * PART.STP matches but a folder named x.step does not.
     */
    internal fun File.isStepFile(): Boolean = isFile && extension.lowercase(Locale.US) in setOf("step", "stp")

    /**
     * canonicalPath can throw an IOException, in which case the absolute path is used instead.
     * Lowercasing makes paths that differ only in case share one key.
     */
    private fun stableKey(file: File): String = runCatching { file.canonicalPath }.getOrElse { file.absolutePath }.lowercase(Locale.US)

    /**
     * Truncates to whole seconds: 1,999.9 ms becomes 1 s and shows as "1s".
     */
    internal fun formatDuration(ms: Double): String {
        val seconds = (ms / 1000.0).toLong()
        return formatSeconds(seconds)
    }

    /**
     * Under a minute only seconds are shown ("59s"). From 60 s on it shows minutes and the
     * remainder: 60 gives "1m 0s" and 125 gives "2m 5s".
     */
    private fun formatSeconds(totalSeconds: Long): String {
        val minutes = totalSeconds / 60
        val seconds = totalSeconds % 60
        return when {
            minutes > 0 -> "${minutes}m ${seconds}s"
            else -> "${seconds}s"
        }
    }
}
