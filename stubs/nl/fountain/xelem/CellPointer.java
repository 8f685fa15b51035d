/*
 * Stand-in for the xelem SpreadsheetML library, which no registry serves: written from the calls of
 * SpreadsheetMLExporter. The 1-based position where Worksheet.addCell puts the next cell.
 */
package nl.fountain.xelem;

public class CellPointer {

    private int row = 1;
    private int column = 1;

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }

    /** One column to the right. */
    public void move() {
        column++;
    }

    /** Column 1 of the next row. */
    public void moveCRLF() {
        row++;
        column = 1;
    }
}
