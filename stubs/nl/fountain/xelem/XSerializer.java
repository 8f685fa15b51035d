/*
 * Stand-in for the xelem SpreadsheetML library, which no registry serves: written from the calls of
 * SpreadsheetMLExporter. Writes a workbook as a SpreadsheetML 2003 (Excel XML) document.
 */
package nl.fountain.xelem;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.Map;
import java.util.SortedMap;

import nl.fountain.xelem.excel.Cell;
import nl.fountain.xelem.excel.Workbook;
import nl.fountain.xelem.excel.Worksheet;

public class XSerializer {

    private final String encoding;

    public XSerializer(String encoding) {
        this.encoding = encoding;
    }

    public void serialize(Workbook workbook, OutputStream out) throws XelemException {
        try {
            Charset charset = Charset.forName(encoding);
            CharsetEncoder encoder = charset.newEncoder();
            Writer w = new OutputStreamWriter(out, charset);
            w.write("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>\n");
            w.write("<?mso-application progid=\"Excel.Sheet\"?>\n");
            w.write("<Workbook xmlns=\"urn:schemas-microsoft-com:office:spreadsheet\""
                    + " xmlns:ss=\"urn:schemas-microsoft-com:office:spreadsheet\">\n");
            for (Worksheet sheet : workbook.getWorksheets()) {
                w.write(" <Worksheet ss:Name=\"" + escape(sheet.getName(), encoder) + "\">\n  <Table>\n");
                for (Map.Entry<Integer, SortedMap<Integer, Cell>> row : sheet.getRows().entrySet()) {
                    w.write("   <Row ss:Index=\"" + row.getKey() + "\">\n");
                    for (Map.Entry<Integer, Cell> entry : row.getValue().entrySet()) {
                        Cell cell = entry.getValue();
                        w.write("    <Cell ss:Index=\"" + entry.getKey() + "\"");
                        if (cell.getMergeAcross() > 0) {
                            w.write(" ss:MergeAcross=\"" + cell.getMergeAcross() + "\"");
                        }
                        if (cell.getMergeDown() > 0) {
                            w.write(" ss:MergeDown=\"" + cell.getMergeDown() + "\"");
                        }
                        w.write("><Data ss:Type=\"" + cell.getDataType() + "\">"
                                + escape(cell.getDataText(), encoder) + "</Data></Cell>\n");
                    }
                    w.write("   </Row>\n");
                }
                w.write("  </Table>\n </Worksheet>\n");
            }
            w.write("</Workbook>\n");
            w.flush();
        } catch (IOException | IllegalArgumentException e) {
            throw new XelemException(e);
        }
    }

    /** Escapes markup characters, and writes those the encoding lacks as character references. */
    private static String escape(String text, CharsetEncoder encoder) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            String ch = new String(Character.toChars(cp));
            i += ch.length();
            if (cp == '&') {
                sb.append("&amp;");
            } else if (cp == '<') {
                sb.append("&lt;");
            } else if (cp == '>') {
                sb.append("&gt;");
            } else if (cp == '"') {
                sb.append("&quot;");
            } else if (encoder.canEncode(ch)) {
                sb.append(ch);
            } else {
                sb.append("&#").append(cp).append(';');
            }
        }
        return sb.toString();
    }
}
