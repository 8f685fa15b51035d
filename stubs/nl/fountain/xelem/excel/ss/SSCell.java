/*
 * Stand-in for the xelem SpreadsheetML library, which no registry serves: written from the calls of
 * SpreadsheetMLExporter. The cell that SpreadsheetMLExporter creates.
 */
package nl.fountain.xelem.excel.ss;

import nl.fountain.xelem.excel.Cell;

public class SSCell extends Cell {
}
