/*
 * Runs a Swing desktop window that queues STEP files and converts them, one at a time, into
 * .partlens packages through PartLensConverter.convert. Files arrive through the choosers or by
 * drag-and-drop. Folders are expanded recursively, duplicates are dropped, and each file becomes a
 * ConvertJob in one shared jobs list that backs both the table model and the background worker.
 * Convert copies the current settings into a SwingWorker, which walks the list off the event
 * thread, updates each job and publishes events. process applies those events to the table, status
 * label, progress bar and log, and a one-second timer appends the elapsed time. activeWorker is
 * non-null only during a batch and decides which controls are enabled; Stop sets a volatile flag
 * that the loop checks before each file.
 */
package com.bralevio.converter

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Cursor
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.GridLayout
import java.awt.Insets
import java.awt.datatransfer.DataFlavor
import java.awt.event.MouseEvent
import java.io.File
import java.util.Locale
import javax.swing.BorderFactory
import javax.swing.ButtonGroup
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JComponent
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
import javax.swing.ListSelectionModel
import javax.swing.SwingUtilities
import javax.swing.SwingWorker
import javax.swing.Timer
import javax.swing.TransferHandler
import javax.swing.UIManager
import javax.swing.border.EmptyBorder
import javax.swing.filechooser.FileNameExtensionFilter
import javax.swing.table.AbstractTableModel
import javax.swing.table.DefaultTableCellRenderer

/**
 * show() is the only non-private member; every other type and helper here exists to build and run
 * the converter window.
 */
object PartLensConverterApp {
    fun show() {
        // The frame is built and shown on the event dispatch thread. A failure to install the
        // system look and feel is swallowed by runCatching, so the default look stays. setUIFont
        // runs before the frame is created, because components take their fonts from UIManager
        // defaults when they are constructed.
        SwingUtilities.invokeLater {
            runCatching { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()) }
            setUIFont()
            ConverterFrame().isVisible = true
        }
    }

    /**
     * Shared palette for the frame and JobCellRenderer; green, blue, red and amber are the Status
     * column colors for READY, RUNNING, FAILED and STOPPED.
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

    // Source size from which High + Measure-ready asks for confirmation.
    private const val HIGH_MODE_WARNING_BYTES = 64L * 1024L * 1024L

    /**
     * Stores the same 12 pt font under each listed UIManager key. Only components created
     * afterwards pick it up.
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
            "TextField.font"
        ).forEach { key -> UIManager.put(key, font) }
    }

    /**
     * A job starts as QUEUED when added. The worker sets RUNNING and then READY or FAILED, or sets
     * STOPPED when it sees the stop flag. READY jobs are skipped on later runs, so pressing
     * Convert again retries only the other rows. The label is both the Status column text and the
     * key the renderer matches to pick a color.
     */
    private enum class JobStatus(val label: String) {
        QUEUED("Queued"),
        RUNNING("Running"),
        READY("Ready"),
        FAILED("Failed"),
        STOPPED("Stopped")
    }

    /**
     * One queue row. source never changes. output is re-derived by updateQueuedOutputs while the
     * job is QUEUED, FAILED or STOPPED. packageSize, parts, triangles and elapsed hold
     * display-ready text filled by the worker. message holds failure text for the row tooltip and
     * is cleared when the job starts.
     */
    private data class ConvertJob(
        val source: File,
        var output: File,
        var status: JobStatus = JobStatus.QUEUED,
        var packageSize: String = "",
        var parts: String = "",
        var triangles: String = "",
        var elapsed: String = "",
        var message: String = ""
    )

    /**
     * Events published from doInBackground and delivered in batches to process on the event
     * thread. row is the job's index in jobs; Remove and Clear are disabled while running, so
     * existing indices do not shift during a batch.
     */
    private sealed class WorkerEvent {
        data class JobChanged(val row: Int) : WorkerEvent()
        data class Stage(val row: Int, val progress: ConversionProgress) : WorkerEvent()
        data class Log(val line: String) : WorkerEvent()
    }

    /**
     * Owns all UI state. jobs is the single source of truth: the table model reads it by
     * reference, and the worker mutates its entries in place.
     */
    private class ConverterFrame : JFrame("PartLens Converter") {
        private val jobs = mutableListOf<ConvertJob>()
        private val tableModel = JobTableModel(jobs)
        /**
         * The tooltip shows the hovered job's failure message. A blank message maps to null, which
         * shows no tooltip, and a point outside any row gives -1 and also null. The view row is
         * converted to the model index before indexing jobs.
         */
        private val table = object : JTable(tableModel) {
            override fun getToolTipText(event: MouseEvent): String? {
                val row = rowAtPoint(event.point)
                if (row < 0) return null
                return jobs[convertRowIndexToModel(row)].message.ifBlank { null }
            }
        }
        private val outputField = JTextField()
        private val sameFolder = JCheckBox("Write beside source files", true)
        /**
         * The items are ConverterQuality labels produced by label(). The worker and
         * confirmHeavyHighMode match on this text, not on enum values.
         */
        private val qualityBox = JComboBox(ConverterQuality.entries.map { it.label() }.toTypedArray())
        /**
         * measureMode and fastMode join one ButtonGroup in settingsPanel, so exactly one of them
         * is selected.
         */
        private val measureMode = JRadioButton("Measure-ready", true)
        private val fastMode = JRadioButton("Fast viewer", false)
        private val includeSource = JCheckBox("Embed original STEP", false)
        private val repairVerify = JCheckBox("Repair & verify", false)
        /**
         * Starts checked but disabled (optionPanel). The worker passes it on only when Repair &
         * verify is also checked.
         */
        private val freeCadVerify = JCheckBox("FreeCAD cross-check", true)
        private val overwrite = JCheckBox("Overwrite outputs", true)
        private val validate = JCheckBox("Validate package", true)
        private val convertButton = JButton("Convert queue")
        private val stopButton = JButton("Stop after file")
        private val removeButton = JButton("Remove")
        private val clearButton = JButton("Clear")
        private val outputButton = JButton("Browse")

        private val progressBar = JProgressBar(0, 100)
        private val stageLabel = JLabel("Ready")
        private val queueLabel = JLabel("0 files")
        private val sizeLabel = JLabel("0 B")
        private val modeLabel = JLabel("Measure-ready")
        private val logArea = JTextArea()
        /**
         * Set in startConversion just before execute and cleared in done. Its nullness is the
         * "running" test used by refreshState, isRunning and updateElapsedStatus.
         */
        private var activeWorker: SwingWorker<Unit, WorkerEvent>? = null
        /**
         * The last stage text received. The elapsed timer reuses it so the label reads "<stage> -
         * elapsed <time>".
         */
        private var currentStagePrefix: String = "Ready"
        /**
         * 0 means no job is being timed. process resets it to now each time a job turns RUNNING,
         * so elapsed time is per file, not per batch.
         */
        private var currentJobStartedAt: Long = 0L
        /**
         * A Swing timer fires on the event thread, so updateElapsedStatus can touch labels
         * directly. It is started with the worker and stopped in done.
         */
        private val elapsedTimer = Timer(1000) { updateElapsedStatus() }
        @Volatile private var stopRequested = false

        /**
         * Builds header, body and status strip, adds drop support to the root pane, packs and
         * centers the window. It then calls refreshState so the button states and metric labels
         * match the empty queue.
         */
        init {
            defaultCloseOperation = EXIT_ON_CLOSE
            minimumSize = Dimension(1080, 720)
            preferredSize = Dimension(1180, 760)
            background = surface
            contentPane = JPanel(BorderLayout()).apply {
                background = surface
                add(header(), BorderLayout.NORTH)
                add(body(), BorderLayout.CENTER)
                add(statusStrip(), BorderLayout.SOUTH)
            }
            installDropSupport(rootPane)
            pack()
            setLocationRelativeTo(null)
            refreshState()
        }

        private fun header(): JComponent = JPanel(BorderLayout(18, 0)).apply {
            background = ink
            border = EmptyBorder(18, 22, 18, 22)

            val brand = JLabel("PartLens Converter").apply {
                foreground = Color.WHITE
                font = font.deriveFont(Font.BOLD, 24f)
            }
            val subtitle = JLabel("Windows STEP preflight for Android-ready .partlens packages").apply {
                foreground = Color(205, 214, 224)
                font = font.deriveFont(12f)
            }
            val titleStack = JPanel(BorderLayout(0, 3)).apply {
                isOpaque = false
                add(brand, BorderLayout.NORTH)
                add(subtitle, BorderLayout.SOUTH)
            }

            val badge = JLabel("LOCAL").apply {
                foreground = Color.WHITE
                font = font.deriveFont(Font.BOLD, 12f)
                border = BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(Color(74, 151, 107), 1),
                    EmptyBorder(7, 12, 7, 12)
                )
            }

            add(titleStack, BorderLayout.CENTER)
            add(badge, BorderLayout.EAST)
        }

        /**
         * resizeWeight 1.0 gives all extra width to the queue side of the split, so the settings
         * column keeps its preferred width. The activity log sits below the split.
         */
        private fun body(): JComponent = JPanel(BorderLayout(16, 16)).apply {
            background = surface
            border = EmptyBorder(16, 18, 16, 18)
            add(
                JSplitPane(JSplitPane.HORIZONTAL_SPLIT, queuePanel(), settingsPanel()).apply {
                    border = null
                    dividerSize = 8
                    resizeWeight = 1.0
                },
                BorderLayout.CENTER
            )
            add(logPanel(), BorderLayout.SOUTH)
        }

        private fun queuePanel(): JComponent {
            val panel = JPanel(BorderLayout(0, 10)).apply {
                background = PartLensConverterApp.panel
                border = BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(PartLensConverterApp.line),
                    EmptyBorder(12, 12, 12, 12)
                )
            }
            // Listeners for Remove, Clear and Convert are attached here, once, when the toolbar is
            // built.
            val toolbar = JPanel(FlowLayout(FlowLayout.RIGHT, 8, 0)).apply {
                background = PartLensConverterApp.panel
                add(primaryLiteButton("+ Files") { chooseFiles() })
                add(primaryLiteButton("+ Folder") { chooseFolder() })
                removeButton.addActionListener { removeSelected() }
                add(removeButton)
                clearButton.addActionListener { clearQueue() }
                add(clearButton)
                convertButton.background = PartLensConverterApp.blue
                convertButton.foreground = Color.WHITE
                convertButton.font = convertButton.font.deriveFont(Font.BOLD, 13f)
                convertButton.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
                convertButton.addActionListener { startConversion() }
                add(convertButton)
            }
            val header = JPanel(BorderLayout()).apply {
                background = PartLensConverterApp.panel
                add(JLabel("Queue").apply {
                    foreground = PartLensConverterApp.ink
                    font = font.deriveFont(Font.BOLD, 14f)
                }, BorderLayout.WEST)
                add(toolbar, BorderLayout.EAST)
            }
            // The renderer registered for Any applies to every column, because JobTableModel does
            // not override getColumnClass. The column indices 0 to 6 follow JobTableModel's column
            // order: STEP, Size, Status, Output, Parts, Triangles, Time.
            table.fillsViewportHeight = true
            table.rowHeight = 34
            table.gridColor = Color(232, 237, 244)
            table.selectionMode = ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
            table.autoResizeMode = JTable.AUTO_RESIZE_LAST_COLUMN
            table.tableHeader.reorderingAllowed = false
            table.setDefaultRenderer(Any::class.java, JobCellRenderer())
            // A selection change runs refreshState, which calls setRunning(false) when idle and so
            // re-enables Remove only when rows are selected.
            table.selectionModel.addListSelectionListener { refreshState() }
            table.columnModel.getColumn(0).preferredWidth = 260
            table.columnModel.getColumn(1).preferredWidth = 80
            table.columnModel.getColumn(2).preferredWidth = 80
            table.columnModel.getColumn(3).preferredWidth = 220
            table.columnModel.getColumn(4).preferredWidth = 70
            table.columnModel.getColumn(5).preferredWidth = 90
            table.columnModel.getColumn(6).preferredWidth = 80
            // The table gets its own handler because JTable installs a default TransferHandler,
            // which would otherwise take drops made over the table instead of the root pane's
            // handler.
            installDropSupport(table)

            panel.add(header, BorderLayout.NORTH)
            panel.add(JScrollPane(table), BorderLayout.CENTER)
            return panel
        }

        /**
         * Single-column GridBag form. Each row is placed by setting c.gridy, and addLabel also
         * resets weighty. Row 9 is an empty filler with weighty 1.0 that soaks up spare height and
         * pushes the Stop button in row 10 to the bottom. The preferred width of 330 sets the
         * settings column width inside the split.
         */
        private fun settingsPanel(): JComponent {
            val panel = sectionPanel("Package").apply {
                preferredSize = Dimension(330, 10)
            }
            val form = JPanel(GridBagLayout()).apply {
                background = PartLensConverterApp.panel
                border = EmptyBorder(2, 0, 0, 0)
            }
            val c = GridBagConstraints().apply {
                gridx = 0
                gridwidth = 1
                fill = GridBagConstraints.HORIZONTAL
                insets = Insets(5, 0, 5, 0)
                weightx = 1.0
                weighty = 0.0
            }
            addLabel(form, c, 0, "Output")
            c.gridy = 1
            sameFolder.background = PartLensConverterApp.panel
            // Turning "beside source" on or off enables the custom folder controls and immediately
            // re-targets outputs of jobs that have not finished.
            sameFolder.addActionListener {
                outputField.isEnabled = !sameFolder.isSelected
                outputButton.isEnabled = !sameFolder.isSelected
                updateQueuedOutputs()
                refreshState()
            }
            form.add(sameFolder, c)

            c.gridy = 2
            val outputRow = JPanel(BorderLayout(8, 0)).apply {
                background = PartLensConverterApp.panel
                add(outputField, BorderLayout.CENTER)
                outputButton.addActionListener { chooseOutputFolder() }
                add(outputButton, BorderLayout.EAST)
            }
            form.add(outputRow, c)

            addLabel(form, c, 3, "Quality")
            c.gridy = 4
            // Quality only affects the run, so the listener just refreshes labels and button
            // states.
            qualityBox.addActionListener { refreshState() }
            form.add(qualityBox, c)

            addLabel(form, c, 5, "Mode")
            val group = ButtonGroup().apply {
                add(measureMode)
                add(fastMode)
            }
            c.gridy = 6
            form.add(modePanel(group), c)

            addLabel(form, c, 7, "Options")
            c.gridy = 8
            form.add(optionPanel(), c)

            c.gridy = 9
            c.weighty = 1.0
            form.add(JPanel().apply { background = PartLensConverterApp.panel }, c)

            c.gridy = 10
            c.weighty = 0.0
            form.add(actionPanel(), c)

            panel.add(form, BorderLayout.CENTER)
            return panel
        }

        /**
         * Both radio buttons route to onModeChanged, which warns on Fast and refreshes the Mode
         * metric.
         */
        private fun modePanel(group: ButtonGroup): JComponent = JPanel(GridLayout(2, 1, 0, 7)).apply {
            background = PartLensConverterApp.panel
            add(modeChoice(measureMode, "Preserves measurement, snap, and exact topology data."))
            add(modeChoice(fastMode, "Smallest package for fast opening; measurement topology is stripped."))
            measureMode.addActionListener { onModeChanged() }
            fastMode.addActionListener { onModeChanged() }
        }

        private fun modeChoice(button: JRadioButton, detail: String): JComponent =
            JPanel(BorderLayout(0, 2)).apply {
                background = PartLensConverterApp.panel
                border = BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(PartLensConverterApp.line),
                    EmptyBorder(8, 9, 8, 9)
                )
                button.background = PartLensConverterApp.panel
                button.foreground = PartLensConverterApp.ink
                button.font = button.font.deriveFont(Font.BOLD)
                add(button, BorderLayout.NORTH)
                add(JLabel(detail).apply {
                    foreground = PartLensConverterApp.muted
                    font = font.deriveFont(11f)
                }, BorderLayout.SOUTH)
            }

        /**
         * Five stacked checkboxes. Only repairVerify has a listener, because freeCadVerify depends
         * on it.
         */
        private fun optionPanel(): JComponent = JPanel(GridLayout(5, 1, 0, 4)).apply {
            background = PartLensConverterApp.panel
            includeSource.background = PartLensConverterApp.panel
            add(includeSource)
            repairVerify.background = PartLensConverterApp.panel
            repairVerify.addActionListener {
                // FreeCAD cross-check can be toggled only when Repair & verify is checked and no
                // batch is running. setRunning applies the same rule when a run ends.
                freeCadVerify.isEnabled = repairVerify.isSelected && activeWorker == null
            }
            add(repairVerify)
            freeCadVerify.background = PartLensConverterApp.panel
            freeCadVerify.isEnabled = false
            add(freeCadVerify)
            overwrite.background = PartLensConverterApp.panel
            add(overwrite)
            validate.background = PartLensConverterApp.panel
            add(validate)
        }

        private fun actionPanel(): JComponent = JPanel(GridLayout(1, 1, 0, 8)).apply {
            background = PartLensConverterApp.panel
            // Stop stays disabled until setRunning(true) turns it on.
            stopButton.isEnabled = false
            stopButton.addActionListener {
                stopRequested = true
                // The worker is not cancelled, so the current conversion is not cut short and
                // done() runs only once the loop has ended. The stopRequested flag is what makes
                // the loop skip the remaining files.
                stageLabel.text = "Stopping after current file"
                appendLog("Stop requested. Current file will finish first.")
            }
            add(stopButton)
        }

        private fun logPanel(): JComponent {
            val panel = sectionPanel("Activity").apply {
                preferredSize = Dimension(10, 180)
            }
            logArea.isEditable = false
            // No wrapping, so long output paths stay on one line and scroll horizontally.
            logArea.lineWrap = false
            logArea.background = Color(20, 24, 30)
            logArea.foreground = Color(222, 228, 236)
            logArea.font = Font("Monospaced", Font.PLAIN, 12)
            logArea.border = EmptyBorder(10, 10, 10, 10)
            panel.add(JScrollPane(logArea), BorderLayout.CENTER)
            return panel
        }

        private fun statusStrip(): JComponent = JPanel(BorderLayout(14, 0)).apply {
            background = PartLensConverterApp.panel
            border = BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, PartLensConverterApp.line),
                EmptyBorder(9, 18, 9, 18)
            )
            // isStringPainted shows the percentage text that process and done write into
            // progressBar.string.
            progressBar.preferredSize = Dimension(260, 16)
            progressBar.isStringPainted = true
            stageLabel.foreground = PartLensConverterApp.ink
            add(stageLabel, BorderLayout.WEST)
            add(progressBar, BorderLayout.CENTER)
            add(JPanel(FlowLayout(FlowLayout.RIGHT, 14, 0)).apply {
                background = PartLensConverterApp.panel
                add(metric("Queue", queueLabel))
                add(metric("Source", sizeLabel))
                add(metric("Mode", modeLabel))
            }, BorderLayout.EAST)
        }

        /**
         * The passed label is restyled in place rather than copied. queueLabel, sizeLabel and
         * modeLabel keep updating through refreshState after being placed here.
         */
        private fun metric(label: String, value: JLabel): JComponent =
            JPanel(BorderLayout(0, 0)).apply {
                background = PartLensConverterApp.panel
                add(JLabel(label).apply {
                    foreground = PartLensConverterApp.muted
                    font = font.deriveFont(10f)
                }, BorderLayout.NORTH)
                value.foreground = PartLensConverterApp.ink
                value.font = value.font.deriveFont(Font.BOLD, 12f)
                add(value, BorderLayout.SOUTH)
            }

        private fun sectionPanel(title: String): JPanel = JPanel(BorderLayout(0, 10)).apply {
            background = PartLensConverterApp.panel
            border = BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(PartLensConverterApp.line),
                EmptyBorder(12, 12, 12, 12)
            )
            add(JLabel(title).apply {
                foreground = PartLensConverterApp.ink
                font = font.deriveFont(Font.BOLD, 14f)
            }, BorderLayout.NORTH)
        }

        /**
         * Mutates the shared constraints: it sets gridy to the label row and weighty to 0.
         * GridBagLayout copies constraints on add, so the caller then sets gridy for the next
         * component.
         */
        private fun addLabel(form: JPanel, c: GridBagConstraints, row: Int, text: String) {
            c.gridy = row
            c.weighty = 0.0
            form.add(JLabel(text).apply {
                foreground = PartLensConverterApp.ink
                font = font.deriveFont(Font.BOLD, 12f)
                border = EmptyBorder(10, 0, 0, 0)
            }, c)
        }

        /**
         * Toolbar buttons that run the given action on click.
         */
        private fun primaryLiteButton(label: String, action: () -> Unit): JButton =
            JButton(label).apply {
                foreground = PartLensConverterApp.blue
                font = font.deriveFont(Font.BOLD)
                addActionListener { action() }
            }

        /**
         * The extension filter applies only inside the dialog. addInputs checks the extension
         * again through expandInput, so any file the chooser still returns is filtered anyway.
         */
        private fun chooseFiles() {
            val chooser = JFileChooser().apply {
                isMultiSelectionEnabled = true
                fileFilter = FileNameExtensionFilter("STEP files", "step", "stp")
            }
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                addInputs(chooser.selectedFiles.toList())
            }
        }

        /**
         * A chosen folder is expanded recursively by addInputs.
         */
        private fun chooseFolder() {
            val chooser = JFileChooser().apply {
                fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
            }
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                addInputs(listOf(chooser.selectedFile))
            }
        }

        private fun chooseOutputFolder() {
            val chooser = JFileChooser().apply {
                fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
                // Opens on the folder currently typed in the output field, if there is one.
                if (outputField.text.isNotBlank()) selectedFile = File(outputField.text)
            }
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                outputField.text = chooser.selectedFile.absolutePath
                // A new folder changes the target for every job that has not finished, so outputs
                // are recomputed right away.
                updateQueuedOutputs()
                refreshState()
            }
        }

        /**
         * Expands folders, sorts by lower-cased path and appends only paths whose stableKey is
         * new. existing.add returns false both for files already queued and for repeats within
         * this drop. For example, adding a folder holding A.step and a.STEP on top of an existing
         * A.step yields "Added 1 STEP file." when a.STEP's key differs, or "Added 0 STEP files."
         * otherwise. Each new job gets its output path from the current output settings.
         */
        private fun addInputs(files: List<File>) {
            val expanded = files.flatMap { expandInput(it) }
                .sortedBy { it.absolutePath.lowercase(Locale.US) }
            val existing = jobs.mapTo(HashSet()) { stableKey(it.source) }
            var added = 0
            expanded.forEach { file ->
                if (existing.add(stableKey(file))) {
                    jobs += ConvertJob(source = file, output = outputFor(file))
                    added += 1
                }
            }
            tableModel.fireTableDataChanged()
            appendLog("Added $added STEP file${if (added == 1) "" else "s"}.")
            refreshState()
        }

        /**
         * Folders are walked recursively, including subfolders. A path that is neither a folder
         * nor a STEP file yields nothing, so unsupported drops are silently ignored.
         */
        private fun expandInput(file: File): List<File> =
            when {
                file.isDirectory -> file.walkTopDown().filter { isStepFile(it) }.toList()
                isStepFile(file) -> listOf(file)
                else -> emptyList()
            }

        private fun removeSelected() {
            // Removal runs in descending model order so earlier removals do not shift later
            // indices. For selected rows 1 and 3, row 3 goes first and row 1 is still at index 1.
            table.selectedRows.map { table.convertRowIndexToModel(it) }
                .sortedDescending()
                .forEach { jobs.removeAt(it) }
            tableModel.fireTableDataChanged()
            refreshState()
        }

        private fun clearQueue() {
            jobs.clear()
            tableModel.fireTableDataChanged()
            refreshState()
            appendLog("Queue cleared.")
        }

        /**
         * The warning shows every time an action fires while Fast is selected, including a repeat
         * click on an already selected Fast button.
         */
        private fun onModeChanged() {
            if (fastMode.isSelected) {
                JOptionPane.showMessageDialog(
                    this,
                    "Fast viewer packages are for opening large assemblies quickly. Use Measure-ready when dimensional measurement accuracy matters.",
                    "Fast viewer mode",
                    JOptionPane.WARNING_MESSAGE
                )
            }
            refreshState()
        }

        /**
         * Checks run in order: non-empty queue, an output folder when not writing beside sources,
         * the large High check, then the Fast confirmation. Any refusal returns before state
         * changes or the log is cleared.
         */
        private fun startConversion() {
            if (jobs.isEmpty()) return
            if (!sameFolder.isSelected && outputField.text.trim().isBlank()) {
                JOptionPane.showMessageDialog(this, "Choose an output folder.", "PartLens Converter", JOptionPane.WARNING_MESSAGE)
                return
            }
            if (!confirmHeavyHighMode()) return
            if (fastMode.isSelected) {
                val answer = JOptionPane.showConfirmDialog(
                    this,
                    "Fast viewer strips measurement topology. Continue?",
                    "Confirm fast viewer package",
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.WARNING_MESSAGE
                )
                if (answer != JOptionPane.OK_OPTION) return
            }

            // Resetting the flag keeps a stop from the previous batch from marking every job
            // STOPPED.
            stopRequested = false
            setRunning(true)
            progressBar.value = 0
            progressBar.string = "0%"
            progressBar.isIndeterminate = false
            stageLabel.text = "Starting"
            logArea.text = ""
            // Re-targets outputs here because text typed into the output field by hand, without
            // Browse, has not yet been applied to jobs.
            updateQueuedOutputs()

            val worker = object : SwingWorker<Unit, WorkerEvent>() {
                // These fields are initialized when the worker object is created, on the event
                // thread. The background loop therefore uses a snapshot of the settings and never
                // reads Swing components. An unmatched quality label falls back to the first enum
                // entry.
                private val quality = ConverterQuality.entries
                    .firstOrNull { it.label() == qualityBox.selectedItem?.toString() }
                    ?: ConverterQuality.entries.first()
                private val measureReady = !fastMode.isSelected
                private val embedSource = includeSource.isSelected
                private val repair = repairVerify.isSelected
                private val crossCheck = repairVerify.isSelected && freeCadVerify.isSelected
                private val replaceExisting = overwrite.isSelected
                private val validatePackage = validate.isSelected

                override fun doInBackground() {
                    // Captured once so the batch progress mapping uses the same denominator for
                    // every file. READY jobs count toward it even though they are skipped.
                    val batchSize = jobs.size
                    jobs.forEachIndexed { index, job ->
                        if (job.status == JobStatus.READY) return@forEachIndexed
                        // Checked before each file. Once Stop is pressed, every remaining
                        // non-READY job is marked STOPPED instead of converted.
                        if (stopRequested) {
                            job.status = JobStatus.STOPPED
                            publish(WorkerEvent.JobChanged(index))
                            return@forEachIndexed
                        }
                        job.status = JobStatus.RUNNING
                        job.message = ""
                        publish(WorkerEvent.JobChanged(index))
                        publish(WorkerEvent.Log("Converting ${job.source.name}"))
                        val started = System.currentTimeMillis()
                        try {
                            // Runs synchronously on the worker thread. The progress callback
                            // republishes each update with its ratio rescaled onto the whole batch
                            // by withBatch.
                            val result = PartLensConverter.convert(
                                source = job.source,
                                output = job.output,
                                quality = quality,
                                measureReady = measureReady,
                                includeSource = embedSource,
                                repairVerify = repair,
                                freeCadVerify = crossCheck,
                                overwrite = replaceExisting,
                                validate = validatePackage
                            ) { progress ->
                                publish(WorkerEvent.Stage(index, progress.withBatch(index, batchSize)))
                            }
                            job.status = JobStatus.READY
                            // The package size comes from the output file's length on disk after
                            // conversion.
                            job.packageSize = PartLensConverter.formatBytes(job.output.length())
                            job.parts = result.partCount.toString()
                            job.triangles = result.triangleCount.toString()
                            publish(WorkerEvent.Log("Ready: ${job.output.absolutePath}"))
                        } catch (e: Exception) {
                            job.status = JobStatus.FAILED
                            job.message = e.message ?: e.javaClass.simpleName
                            publish(WorkerEvent.Log("Failed: ${job.source.name}: ${job.message}"))
                        }
                        // Set for both success and failure, then one more JobChanged redraws the
                        // finished row.
                        job.elapsed = formatDuration((System.currentTimeMillis() - started).toDouble())
                        publish(WorkerEvent.JobChanged(index))
                    }
                }

                // Runs on the event thread with events batched by SwingWorker, in publish order.
                override fun process(chunks: List<WorkerEvent>) {
                    chunks.forEach { event ->
                        when (event) {
                            is WorkerEvent.JobChanged -> {
                                // A JobChanged for a RUNNING job marks the start of per-file
                                // timing for the elapsed timer.
                                if (jobs[event.row].status == JobStatus.RUNNING) {
                                    currentJobStartedAt = System.currentTimeMillis()
                                }
                                tableModel.fireTableRowsUpdated(event.row, event.row)
                            }

                            is WorkerEvent.Stage -> {
                                currentStagePrefix = event.progress.stage
                                stageLabel.text = currentStagePrefix
                                val ratio = event.progress.ratio
                                if (ratio != null) {
                                    // For example, a batch ratio of 0.625 becomes 62%. Values
                                    // outside 0..1 are clamped, and a null ratio switches the bar
                                    // to indeterminate.
                                    val percent = (ratio * 100.0).toInt().coerceIn(0, 100)
                                    progressBar.isIndeterminate = false
                                    progressBar.value = percent
                                    progressBar.string = "$percent%"
                                } else {
                                    progressBar.isIndeterminate = true
                                }
                            }

                            is WorkerEvent.Log -> appendLog(event.line)
                        }
                    }
                }

                // Runs on the event thread after doInBackground returns, whether the batch
                // finished or stopped.
                override fun done() {
                    elapsedTimer.stop()
                    // activeWorker is cleared before refreshState, so refreshState sees the idle
                    // state and re-enables the controls through setRunning(false).
                    activeWorker = null
                    currentJobStartedAt = 0L
                    currentStagePrefix = "Ready"
                    progressBar.isIndeterminate = false
                    // After a stop the bar keeps its last value and reads "Stopped". Otherwise it
                    // is forced to 100% and "Finished", even if some files failed.
                    if (stopRequested) {
                        stageLabel.text = "Stopped"
                    } else {
                        progressBar.value = 100
                        progressBar.string = "100%"
                        stageLabel.text = "Finished"
                    }
                    setRunning(false)
                    refreshState()
                }
            }
            // activeWorker is assigned before execute, so isRunning refuses drops from the moment
            // the batch starts.
            activeWorker = worker
            elapsedTimer.start()
            worker.execute()
        }

        /**
         * Returns true when the run may go ahead. The dialog appears only for Measure-ready with
         * quality text "High" and at least one queued source at or above HIGH_MODE_WARNING_BYTES.
         * The condition checks every job, including ones already READY.
         */
        private fun confirmHeavyHighMode(): Boolean {
            val selectedQuality = qualityBox.selectedItem?.toString().orEmpty()
            val largeMeasureReady = measureMode.isSelected &&
                selectedQuality.equals("High", ignoreCase = true) &&
                jobs.any { it.source.length() >= HIGH_MODE_WARNING_BYTES }
            if (!largeMeasureReady) return true

            val answer = JOptionPane.showOptionDialog(
                this,
                "High + Measure-ready on large STEP files can sit in the parser/tessellator for many minutes. Auto is usually the better first pass.",
                "Large high-quality conversion",
                JOptionPane.YES_NO_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE,
                null,
                arrayOf("Switch to Auto", "Continue High", "Cancel"),
                "Switch to Auto"
            )
            // showOptionDialog returns the index of the chosen option (0 Switch to Auto, 1
            // Continue High, 2 Cancel). Closing the dialog returns -1, which also cancels.
            return when (answer) {
                0 -> {
                    // Selects the combo item whose text is "Auto", so the worker then picks up the
                    // Auto quality.
                    qualityBox.selectedItem = "Auto"
                    true
                }

                1 -> true
                else -> false
            }
        }

        // Maps a per-file progress ratio onto the whole batch.
        private fun ConversionProgress.withBatch(batchIndex: Int, batchSize: Int): ConversionProgress {
            // Each file owns an equal slice of the bar. For file index 2 of 4 at half progress:
            // base 0.5, span 0.25, so 0.5 + 0.25 * 0.5 = 0.625. A null ratio stays null.
            val base = batchIndex.toDouble() / batchSize.toDouble()
            val span = 1.0 / batchSize.toDouble()
            return copy(ratio = ratio?.let { base + span * it })
        }

        /**
         * Central enablement rule. Convert and Clear need a non-empty queue, Remove needs a
         * selection, and the custom folder controls need "beside source" off. FreeCAD cross-check
         * follows Repair & verify. Everything except Stop is off while running.
         */
        private fun setRunning(running: Boolean) {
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
            freeCadVerify.isEnabled = !running && repairVerify.isSelected
            overwrite.isEnabled = !running
            validate.isEnabled = !running
        }

        /**
         * READY and RUNNING jobs keep their output path, so a finished package's row still names
         * the file that was written.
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
         * The custom folder is used only when "beside source" is off and the field has non-blank
         * text. Otherwise the one-argument defaultOutputFor is used.
         */
        private fun outputFor(source: File): File =
            if (!sameFolder.isSelected && outputField.text.trim().isNotBlank()) {
                PartLensConverter.defaultOutputFor(source, File(outputField.text.trim()))
            } else {
                PartLensConverter.defaultOutputFor(source)
            }

        /**
         * While a batch runs it leaves enablement as startConversion set it and only refreshes the
         * labels. The Source metric sums File.length over all queued sources, and a missing file
         * contributes 0. An empty queue also resets the progress bar.
         */
        private fun refreshState() {
            val running = activeWorker != null
            if (!running) setRunning(false)
            queueLabel.text = "${jobs.size} file${if (jobs.size == 1) "" else "s"}"
            sizeLabel.text = PartLensConverter.formatBytes(jobs.sumOf { it.source.length() })
            modeLabel.text = if (measureMode.isSelected) "Measure-ready" else "Fast viewer"
            if (jobs.isEmpty()) {
                progressBar.isIndeterminate = false
                progressBar.value = 0
                progressBar.string = "0%"
            }
        }

        private fun updateElapsedStatus() {
            // Returns early until process has stamped a RUNNING job and while no worker is active.
            // For example, 125 s into a file with stage "Meshing", the label reads "Meshing -
            // elapsed 2m 5s".
            if (currentJobStartedAt <= 0L || activeWorker == null) return
            val elapsedSeconds = ((System.currentTimeMillis() - currentJobStartedAt) / 1000L).coerceAtLeast(0L)
            stageLabel.text = "$currentStagePrefix - elapsed ${formatSeconds(elapsedSeconds)}"
        }

        /**
         * Moving the caret to the end makes the scroll pane follow the newest line.
         */
        private fun appendLog(line: String) {
            logArea.append(line)
            logArea.append("\n")
            logArea.caretPosition = logArea.document.length
        }

        /**
         * Shared handler logic for the root pane and the table. Only file-list drops are accepted,
         * and none while a batch is active.
         */
        private fun installDropSupport(component: JComponent) {
            component.transferHandler = object : TransferHandler() {
                override fun canImport(support: TransferSupport): Boolean {
                    return !isRunning() && support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)
                }

                override fun importData(support: TransferSupport): Boolean {
                    // canImport is checked again because importData can be called directly, for
                    // example on paste.
                    if (!canImport(support)) return false
                    @Suppress("UNCHECKED_CAST")
                    val files = support.transferable.getTransferData(DataFlavor.javaFileListFlavor) as List<File>
                    addInputs(files)
                    return true
                }
            }
        }

        private fun isRunning(): Boolean = activeWorker != null
    }

    /**
     * Holds the frame's jobs list itself, not a copy, so every call reads live data. The frame
     * must fire the matching change events after it mutates the list or its entries.
     */
    private class JobTableModel(private val jobs: List<ConvertJob>) : AbstractTableModel() {
        private val columns = arrayOf("STEP", "Size", "Status", "Output", "Parts", "Triangles", "Time")
        override fun getRowCount(): Int = jobs.size
        override fun getColumnCount(): Int = columns.size
        override fun getColumnName(column: Int): String = columns[column]
        override fun getValueAt(rowIndex: Int, columnIndex: Int): Any {
            val job = jobs[rowIndex]
            return when (columnIndex) {
                0 -> job.source.name
                // The size is read from disk on every render rather than stored in the job.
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
     * DefaultTableCellRenderer returns itself from the super call, so setting border, background
     * and foreground on this renderer styles the returned component.
     */
    private class JobCellRenderer : DefaultTableCellRenderer() {
        override fun getTableCellRendererComponent(
            table: JTable,
            value: Any?,
            isSelected: Boolean,
            hasFocus: Boolean,
            row: Int,
            column: Int
        ): Component {
            val component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column)
            border = EmptyBorder(0, 8, 0, 8)
            // Selected cells keep the table's selection colors. Other rows alternate white and
            // light blue by view row, and the Status column is then recolored by status.
            if (!isSelected) {
                background = if (row % 2 == 0) Color.WHITE else Color(250, 252, 255)
                foreground = PartLensConverterApp.ink
                if (column == 2) {
                    // Matched against the label text because column 2 holds job.status.label. An
                    // unknown value, including Queued, gets the muted color.
                    foreground = when (value?.toString()) {
                        JobStatus.READY.label -> PartLensConverterApp.green
                        JobStatus.RUNNING.label -> PartLensConverterApp.blue
                        JobStatus.FAILED.label -> PartLensConverterApp.red
                        JobStatus.STOPPED.label -> PartLensConverterApp.amber
                        else -> PartLensConverterApp.muted
                    }
                }
            }
            return component
        }
    }

    /**
     * Title-cases the enum name: an entry named HIGH shows as High, the exact text
     * confirmHeavyHighMode compares against.
     */
    private fun ConverterQuality.label(): String {
        val raw = name.lowercase(Locale.US)
        return raw.replaceFirstChar { it.titlecase(Locale.US) }
    }

    /**
     * Only existing regular files with a step or stp extension in any letter case count. Folders
     * and missing paths are rejected.
     */
    private fun isStepFile(file: File): Boolean =
        file.isFile && file.extension.lowercase(Locale.US) in setOf("step", "stp")

    /**
     * Duplicate-detection key: the canonical path, which resolves relative parts and links, or the
     * absolute path if canonicalization throws. It is lower-cased, so paths that differ only in
     * letter case share a key.
     */
    private fun stableKey(file: File): String =
        runCatching { file.canonicalPath }.getOrElse { file.absolutePath }.lowercase(Locale.US)

    /**
     * Truncates to whole seconds: 1999 ms gives 1 s, shown as "1s".
     */
    private fun formatDuration(ms: Double): String {
        val seconds = (ms / 1000.0).toLong()
        return formatSeconds(seconds)
    }

    /**
     * Below a minute only seconds show, so 59 gives "59s". From 60 upward minutes appear, so 60
     * gives "1m 0s" and 125 gives "2m 5s". There is no hour unit, so 3700 gives "61m 40s".
     */
    private fun formatSeconds(totalSeconds: Long): String {
        val minutes = totalSeconds / 60
        val remainder = totalSeconds % 60
        return if (minutes > 0) "${minutes}m ${remainder}s" else "${remainder}s"
    }
}
