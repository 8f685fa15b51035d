/*
 * Stand-in for the xelem SpreadsheetML library, which no registry serves: written from the calls of
 * SpreadsheetMLExporter. A cell: its data (a Number, or anything else as its String) and its merges.
 */
package nl.fountain.xelem.excel;

import java.math.BigDecimal;

public abstract class Cell {

    private Object data = "";
    private int mergeAcross;
    private int mergeDown;

    public void setData(Number data) {
        this.data = data;
    }

    public void setData(Object data) {
        this.data = data instanceof Number ? data : String.valueOf(data);
    }

    /** The ss:Type of the data: Number or String. */
    public String getDataType() {
        return data instanceof Number ? "Number" : "String";
    }

    public String getDataText() {
        return data instanceof BigDecimal ? ((BigDecimal) data).toPlainString() : data.toString();
    }

    public int getMergeAcross() {
        return mergeAcross;
    }

    /** The number of extra columns this cell covers. */
    public void setMergeAcross(int mergeAcross) {
        this.mergeAcross = mergeAcross;
    }

    public int getMergeDown() {
        return mergeDown;
    }

    /** The number of extra rows this cell covers. */
    public void setMergeDown(int mergeDown) {
        this.mergeDown = mergeDown;
    }
}
