/*
 * A GridBagLayout panel that scrolls only vertically inside a scroll pane. It tracks the
 * viewport's width but not its height, so taller content scrolls. Each unit step moves 16 pixels
 * and each block step 64 in either direction, and it asks for a viewport of its preferred size.
 */
package com.bralevio.converter

import java.awt.Dimension
import java.awt.GridBagLayout
import java.awt.Rectangle

import javax.swing.JPanel
import javax.swing.Scrollable

internal class SettingsForm(
    layout: GridBagLayout
) : JPanel(layout), Scrollable {
    override fun getPreferredScrollableViewportSize(): Dimension = preferredSize

    override fun getScrollableUnitIncrement(
        visibleRect: Rectangle,
        orientation: Int,
        direction: Int
    ): Int = 16

    override fun getScrollableBlockIncrement(
        visibleRect: Rectangle,
        orientation: Int,
        direction: Int
    ): Int = 64

    override fun getScrollableTracksViewportWidth(): Boolean = true

    override fun getScrollableTracksViewportHeight(): Boolean = false
}
