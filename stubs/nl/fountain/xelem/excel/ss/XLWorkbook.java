/*
 * Stand-in for the xelem SpreadsheetML library, which no registry serves: written from the calls of
 * SpreadsheetMLExporter. The workbook that SpreadsheetMLExporter creates; SpreadsheetML has no
 * place for its name, so the name is not written.
 */
package nl.fountain.xelem.excel.ss;

import nl.fountain.xelem.excel.Workbook;

public class XLWorkbook extends Workbook {

    public XLWorkbook(String name) {
    }
}
