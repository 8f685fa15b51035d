/*
 * Stand-in for the xelem SpreadsheetML library, which no registry serves: written from the calls of
 * SpreadsheetMLExporter. A failure while writing a workbook.
 */
package nl.fountain.xelem;

public class XelemException extends Exception {

    private static final long serialVersionUID = 1L;

    public XelemException(Throwable cause) {
        super(cause);
    }
}
