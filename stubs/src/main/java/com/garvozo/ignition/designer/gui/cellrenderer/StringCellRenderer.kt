// Stand-in for the platform host: a table cell renderer of plain text.
package com.garvozo.ignition.designer.gui.cellrenderer

import javax.swing.table.DefaultTableCellRenderer

class StringCellRenderer : DefaultTableCellRenderer()
