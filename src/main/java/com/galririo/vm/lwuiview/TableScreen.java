/*
 * Shows a table built from a Vector of "~"-separated lines. setTableData clears the previous table
 * and sizes each column from its header and its widest cell. It then fills headerPanel with header
 * cells and dataList with one ListItemData per row, and lays both out in contentPanel. A row may
 * carry a numeric key after its columns; selecting such a row by command or by the fire key calls
 * appContext.callSubroutine with that key. The left and right keys shift headerPanel and dataList
 * together by 50.
 */
package com.galririo.vm.lwuiview;

import com.galririo.common.MessageBundle;
import com.galririo.common.TextUtils;
import com.galririo.component.ItemCellRenderer;
import com.galririo.component.ListItemData;
import com.galririo.component.NoPaddingContainer;
import com.galririo.component.ScrollPane;
import com.galririo.ui.ScriptRunner;
import com.sun.lwuit.al;
import com.sun.lwuit.an;
import com.sun.lwuit.layouts.b;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class TableScreen extends BaseScreen {

    private TextUtils stringUtils = null;
    private Vector headerCells = null;
    private NoPaddingContainer headerPanel = null;
    private ScrollPane dataList = null;
    private ItemCellRenderer cellRenderer = null;

    public TableScreen(ScriptRunner owner) {
        super(owner);

        // The inherited exitCommand is swapped for a new one labelled with message 10004 through
        // a(previousExit, exitCommand).
        al previousExit = this.exitCommand;
        this.exitCommand = new al(
                MessageBundle.getMessage(10004),
                1);
        this.a(previousExit, this.exitCommand);

        this.headerPanel = new NoPaddingContainer();
        this.headerPanel.a(
                new b(
                1));
        this.headerPanel.e(true);

        this.dataList = new ScrollPane();
        this.cellRenderer = new ItemCellRenderer();
        this.dataList.a(cellRenderer);
        this.dataList.b(false);

        this.headerCells = new Vector();
        this.stringUtils = new TextUtils();
    }

    public final void setTableData(Vector data) {
        int columnPadding = 5;
        int totalWidth = 0;
        an font = null;
        Vector cells = null;
        String line = null;

        int numCols = 0;
        int[] columnSizes;

        this.clearTable();
        this.updateMenuCommand();
        this.reloadTempCommands();

        // Fewer than three elements leaves the cleared table empty. Element 1 must parse as an
        // int, or a NumberFormatException leaves setTableData.
        if (data.size() >= 3) {
            // The first line is the title
            this.setHeaderText((String) data.elementAt(0));

            // store the number of columns
            numCols = Integer.parseInt((String) data.elementAt(1));
            columnSizes = new int[numCols];
            font = this.aS().d();

            // The third line holds the column headers
            String headerString = (String) data.elementAt(2);

            // Headers beyond numCols are ignored, and a header line with fewer parts is padded
            // with empty strings below.
            cells = this.stringUtils.split(headerString, "~");

            // pad the split headers up to the number of columns
            for (int i = cells.size(); i < numCols; i++) {
                cells.addElement("");
            }

            // add all the data as column headers
            for (int i = 0; i < numCols; i++) {
                try {
                    // Each column starts at its header's size plus the columnPadding of 5.
                    columnSizes[i] = font.b((String) cells.elementAt(i)) + columnPadding;
                    headerCells.addElement(new com.sun.lwuit.v((String) cells.elementAt(i)));
                } catch (Exception e1) {
                    com.sun.lwuit.util.e.a("Exception in setTableData:" + e1.getMessage());
                }
            }

            //Initialise column sizes to the widest item
            for (int i = 3; i < data.size(); i++) {
                line = (String) data.elementAt(i);
                cells = this.stringUtils.split(line, "~");
                // Rows with fewer than numCols parts are skipped here and again when rows are
                // added. Extra parts never widen a column.
                if (cells == null || cells.size() < numCols) continue;
                for (int k = 0; k < numCols; k++) {
                    // Each column ends at its widest cell or header plus 5: a header width of 40
                    // and a widest cell of 70 give 75.
                    if (font.b((String) cells.elementAt(k)) + columnPadding > columnSizes[k]) {
                        columnSizes[k] = font.b((String) cells.elementAt(k)) + columnPadding;
                    }
                }
            }

            totalWidth = 0;
            for (int j = 0; j < numCols; j++) {
                totalWidth += columnSizes[j];
            }

            // spread the spare width, less a 30 pixel margin, over the columns
            if (this.contentPanel.ap() > totalWidth + 30) {
                // Integer division drops the remainder. With contentPanel.ap() at 240, totalWidth
                // at 150 and 3 columns, each column gains (240 - 150 - 30) / 3 = 20.
                int extraWidth = (this.contentPanel.ap() - totalWidth - 30) / numCols;
                if (extraWidth > 0) {
                    for (int p = 0; p < numCols; p++) {
                        columnSizes[p] += extraWidth;
                    }
                }
            }

            //finally set the sizes for header columns
            for (int i = 0; i < numCols; i++) {
                // headerCells holds only the header cells added above, in column order.
                com.sun.lwuit.v cell = (com.sun.lwuit.v) this.headerCells.elementAt(i);
                cell.i(columnSizes[i]);
                this.headerPanel.b(cell);
            }

            this.contentPanel.a("North", this.headerPanel);

            // cellRenderer gets the same array as the header cells, so rows and headers share the
            // same widths.
            this.cellRenderer.setColumnWidths(columnSizes);

            for (int i = 3; i < data.size(); i++) {
                line = (String) data.elementAt(i);
                cells = this.stringUtils.split(line, "~");
                if (cells != null && cells.size() >= numCols) {
                    String[] rowStrings = new String[numCols];
                    Short returnTagKey = null;
                    for (int k = 0; k < numCols; k++) {
                        rowStrings[k] = (String) cells.elementAt(k);
                    }
                    // A part after the last column becomes the row's Short key. It must parse as a
                    // short, or a NumberFormatException escapes. Rows without such a part get a
                    // null key.
                    if (cells.size() > numCols) {
                        returnTagKey = new Short(
                                Short.parseShort((String) cells.elementAt(numCols)));
                    }
                    this.dataList.a(new ListItemData(rowStrings, returnTagKey));
                }
            }
            this.dataList.b(com.sun.lwuit.plaf.b.a().b().a(this.dataList));
            // Scroll positions start at zero, with headerPanel at -2, the same offset of 2 that
            // the left and right keys keep.
            this.dataList.f(0);
            this.dataList.o(0);
            this.headerPanel.e(-2);

            this.contentPanel.a("Center", this.dataList);
        }
    }

    private void clearTable() {
        this.resetContentPanel();
        this.c(this.headerLabel);

        // headerCells is emptied so that the next setTableData finds only its own header cells, at
        // indexes 0 to numCols - 1.
        this.dataList.a(new com.sun.lwuit.list.a());
        this.cellRenderer.clearCache();
        this.headerCells.removeAllElements();
        this.headerPanel.z();

        // Request a garbage collection; failures are ignored
        try {
            System.gc();
        } catch (Exception e) {
        }
    }

    public final boolean handleCommand(al cmd) {
        if (cmd.a() == 1) {

            ListItemData currentItem = (ListItemData) dataList.d();
            // When the selected row has a key, it is passed as the last argument of callSubroutine
            // after animateOut.
            Short returnTag = currentItem != null ? currentItem.getKey() : null;

            if (returnTag != null) {
                this.animateOut();
                appContext.callSubroutine(0, null, null, returnTag.shortValue());
                return true;
            } else {
                // No row, or a row without a key, leaves the command unhandled. Every other
                // command reports true.
                return false;
            }
        }
        return true;
    }

    public final void a(int keyCode) {

        int gameAction = com.sun.lwuit.i.a().e(keyCode);

        // Fire with a selected row is consumed here, keyed or not. With no row selected it falls
        // through to super.a.
        if (gameAction == Canvas.FIRE && this.dataList.d() != null) {
            ListItemData currentItem =
                    (ListItemData) this.dataList.d();
            Short jumpKey = currentItem.getKey();
            if (jumpKey != null) {
                this.animateOut();
                appContext.callSubroutine(0, null, null, jumpKey.shortValue());
            }
        } else if (gameAction == Canvas.LEFT) {
            // Left moves dataList.o back by 50 and stops at 0: aI() 120 gives 70, and aI() 30
            // gives 0. headerPanel.e always receives the new list value minus 2.
            if (this.dataList.aI() > 50) {
                this.headerPanel.e(this.dataList.aI() - 50 - 2);
                this.dataList.o(this.dataList.aI() - 50);
            } else {
                this.headerPanel.e(-2);
                this.dataList.o(0);
            }
            this.aR();
        } else if (gameAction == Canvas.RIGHT) {
            // Right moves forward by 50 but stops at au() - ap(). With au() 400 and ap() 240 the
            // limit is 160, so aI() 130 jumps to 160.
            if (this.dataList.aI() < this.dataList.au() - this.dataList.ap() - 50) {
                this.headerPanel.e(this.dataList.aI() + 50 - 2);
                this.dataList.o(this.dataList.aI() + 50);
            } else {
                this.headerPanel.e(this.dataList.au() - this.dataList.ap() - 2);
                this.dataList.o(this.dataList.au() - this.dataList.ap());
            }
            this.aR();
        } else {
            // Every other key code goes to super.a unchanged.
            super.a(keyCode);
        }
    }
}
