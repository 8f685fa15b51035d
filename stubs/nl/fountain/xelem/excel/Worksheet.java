/*
 * Stand-in for the xelem SpreadsheetML library, which no registry serves: written from the calls of
 * SpreadsheetMLExporter. A named sheet holding cells by 1-based row and column.
 */
package nl.fountain.xelem.excel;

import java.util.SortedMap;
import java.util.TreeMap;

import nl.fountain.xelem.CellPointer;

public class Worksheet {

    private final String name;
    private final CellPointer cellPointer = new CellPointer();
    private final SortedMap<Integer, SortedMap<Integer, Cell>> rows = new TreeMap<Integer, SortedMap<Integer, Cell>>();

    public Worksheet(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public CellPointer getCellPointer() {
        return cellPointer;
    }

    /** Puts the cell at the cell pointer, then moves the pointer one column right. */
    public Cell addCell(Cell cell) {
        addCellAt(cellPointer.getRow(), cellPointer.getColumn(), cell);
        cellPointer.move();
        return cell;
    }

    public Cell addCellAt(int row, int column, Cell cell) {
        SortedMap<Integer, Cell> cells = rows.get(row);
        if (cells == null) {
            cells = new TreeMap<Integer, Cell>();
            rows.put(row, cells);
        }
        cells.put(column, cell);
        return cell;
    }

    /** Rows by index, each holding its cells by column index. */
    public SortedMap<Integer, SortedMap<Integer, Cell>> getRows() {
        return rows;
    }
}
