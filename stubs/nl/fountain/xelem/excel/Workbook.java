/*
 * Stand-in for the xelem SpreadsheetML library, which no registry serves: written from the calls of
 * SpreadsheetMLExporter. A workbook holds its worksheets in order.
 */
package nl.fountain.xelem.excel;

import java.util.ArrayList;
import java.util.List;

public abstract class Workbook {

    private final List<Worksheet> worksheets = new ArrayList<Worksheet>();

    public Worksheet addSheet(String name) {
        Worksheet sheet = new Worksheet(name);
        worksheets.add(sheet);
        return sheet;
    }

    public List<Worksheet> getWorksheets() {
        return worksheets;
    }
}
