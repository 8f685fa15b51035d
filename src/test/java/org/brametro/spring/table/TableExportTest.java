/*
 * Covers the table export path: three exporters write a SessionTable as CSV, TSV or SpreadsheetML,
 * TableServlet serves one session table in the format named by the path's extension, and
 * TablesZipServlet bundles several session tables into a zip. Tables are placed in the session
 * directly, under "table" plus the path's base name, or "all-tables" plus it for zip lists.
 * SpreadsheetML output is parsed back with a namespace-aware DOM and flattened by sheetCells, so
 * the checks compare cell positions and types instead of raw XML.
 */
package org.brametro.spring.table;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.ServletException;
import javax.xml.parsers.DocumentBuilderFactory;

import org.brametro.spring.table.SessionTable.Cell;
import org.brametro.spring.table.csv.CSVExporter;
import org.brametro.spring.table.spreadsheetml.SpreadsheetMLExporter;
import org.brametro.spring.table.sv.AbstractSVExporter;
import org.brametro.spring.table.tsv.TSVExporter;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class TableExportTest {

    /**
     * SpreadsheetML namespace; elements and attributes are looked up through it, so unqualified
     * names would not match.
     */
    static final String SS = "urn:schemas-microsoft-com:office:spreadsheet";

    /** Two rows: "name", 1234567 / "x,y", 1.5 */
    static SessionTable twoRows() {
        return new SessionTable("Cap", Arrays.asList(
                Arrays.asList(new Cell("a\"b"), new Cell(1234567)),
                Arrays.asList(new Cell("x,y"), new Cell(new BigDecimal("1.5")))));
    }

    static String export(TableExporter exporter, SessionTable table) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        exporter.export(out, table);
        // Reads the bytes as UTF-8, the encoding the CSV and TSV exporters are given in these
        // checks.
        return out.toString("UTF-8");
    }

    /** The cells of a SpreadsheetML document: "row,column" to "Type:text", with merges. */
    static TreeMap<String, String> sheetCells(byte[] xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for getLocalName and the *NS lookups to find anything.
        f.setNamespaceAware(true);
        Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        assertEquals("Workbook", doc.getDocumentElement().getLocalName());
        assertEquals(SS, doc.getDocumentElement().getNamespaceURI());
        TreeMap<String, String> cells = new TreeMap<String, String>();
        NodeList rows = doc.getElementsByTagNameNS(SS, "Row");
        for (int i = 0; i < rows.getLength(); i++) {
            Element row = (Element) rows.item(i);
            NodeList rowCells = row.getElementsByTagNameNS(SS, "Cell");
            for (int j = 0; j < rowCells.getLength(); j++) {
                Element cell = (Element) rowCells.item(j);
                // Each cell is expected to hold a Data element; a cell without one would leave
                // data null.
                Element data = (Element) cell.getElementsByTagNameNS(SS, "Data").item(0);
                String value = data.getAttributeNS(SS, "Type") + ":" + data.getTextContent();
                if (cell.hasAttributeNS(SS, "MergeAcross")) {
                    value += " across " + cell.getAttributeNS(SS, "MergeAcross");
                }
                if (cell.hasAttributeNS(SS, "MergeDown")) {
                    value += " down " + cell.getAttributeNS(SS, "MergeDown");
                }
                // Keys come from the ss:Index attributes the exporter writes, so the map records
                // where each cell was placed, including gaps left by merges. The TreeMap orders
                // the keys as strings.
                cells.put(row.getAttributeNS(SS, "Index") + "," + cell.getAttributeNS(SS, "Index"), value);
            }
        }
        return cells;
    }

    static MockHttpServletResponse get(String pathInfo, boolean download) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/table" + pathInfo);
        request.setPathInfo(pathInfo);
        if (download) {
            request.setParameter("download", "true");
        }
        // TableServlet looks up "table" plus the base name, so "/x_1.csv" finds the "tablex_1"
        // attribute.
        request.getSession().setAttribute("tablex_1", twoRows());
        MockHttpServletResponse response = new MockHttpServletResponse();
        new TableServlet().service(request, response);
        return response;
    }

    @Test
    void tableServletSendsEachFormat() throws Exception {
        MockHttpServletResponse csv = get("/x_1.csv", true);
        // download=true gives an attachment with a quoted file name. Without it, the disposition
        // is inline and the name is unquoted.
        assertEquals("application/x-download", csv.getContentType());
        assertEquals("attachment; filename=\"x_1.csv\"", csv.getHeader("Content-Disposition"));
        // The caption is its own first line. The embedded quote is doubled and its field quoted,
        // and "x,y" is quoted because it contains the separator. In TSV, "x,y" needs no quotes,
        // but a"b is still quoted.
        assertArrayEquals(new String[] {"Cap", "\"a\"\"b\",1234567", "\"x,y\",1.5"},
                csv.getContentAsString().split("\\R"));

        MockHttpServletResponse tsv = get("/x_1.tsv", false);
        assertEquals("text/tab-separated-values", tsv.getContentType());
        assertEquals("inline; filename=x_1.tsv", tsv.getHeader("Content-Disposition"));
        assertArrayEquals(new String[] {"Cap", "\"a\"\"b\"\t1234567", "x,y\t1.5"},
                tsv.getContentAsString().split("\\R"));

        MockHttpServletResponse xml = get("/x_1.xml", false);
        assertEquals("application/vnd.ms-excel", xml.getContentType());
        assertEquals("inline; filename=x_1.xml", xml.getHeader("Content-Disposition"));
        // Row 1 holds the caption, and both the integer and the decimal become Number cells.
        assertEquals("{1,1=String:Cap, 2,1=String:a\"b, 2,2=Number:1234567, 3,1=String:x,y, 3,2=Number:1.5}",
                sheetCells(xml.getContentAsByteArray()).toString());
        assertEquals("attachment; filename=\"x_1.xml\"", get("/x_1.xml", true).getHeader("Content-Disposition"));

        // An unknown extension and a table missing from the session both end in ServletException.
        assertThrows(ServletException.class, () -> get("/x_1.pdf", false));
        assertThrows(ServletException.class, () -> get("/y_2.csv", false));
    }

    @Test
    void csvQuotesAndFollowsTheLocale() throws Exception {
        SessionTable table = new SessionTable(null, Arrays.asList(
                Arrays.asList(new Cell("l1\nl2"), new Cell("x;y"), new Cell(new BigDecimal("1234.5678")), new Cell(null))));
        // Locale.US uses ',' between fields and '.' as decimal point. France uses ';' and ',', so
        // "x;y" must be quoted there. Multi-line text is quoted, and a null cell is empty. trim
        // drops the trailing line break and, for TSV, the tab before the empty null cell, while
        // CSV's trailing ',' stays.
        assertEquals("\"l1\nl2\",x;y,1234.5678,", export(new CSVExporter(Locale.US, "UTF-8"), table).trim());
        assertEquals("\"l1\nl2\";\"x;y\";1234,5678;", export(new CSVExporter(Locale.FRANCE, "UTF-8"), table).trim());
        assertEquals("\"l1\nl2\"\tx;y\t1234.5678", export(new TSVExporter(Locale.US, "UTF-8"), table).trim());
    }

    @Test
    void expandSpansFillsCoveredPositions() {
        // Cell(value, colspan, rowspan): A spans two columns and B two rows. expandSpans fills
        // every covered position with the filler, giving row 0 A, -, B and putting "-" at column 2
        // of row 1, under B.
        List<List<Cell>> cells = Arrays.asList(
                Arrays.asList(new Cell("A", 2, 1), new Cell("B", 1, 2)),
                Arrays.asList(new Cell("C"), new Cell("D")));
        assertEquals("[[A, -, B], [C, D, -]]", AbstractSVExporter.expandSpans(cells, "-").toString());
    }

    @Test
    void spreadsheetMLPlacesMergesAndTypes() throws Exception {
        SessionTable table = new SessionTable("Café & co", Arrays.asList(
                Arrays.asList(new Cell("A", 2, 1), new Cell("B", 1, 2)),
                Arrays.asList(new Cell(null), new Cell(new BigDecimal("2.50")))));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new SpreadsheetMLExporter().export(out, table);
        // Merges are written as MergeAcross and MergeDown counts of extra cells, so A covers
        // columns 1-2 and B starts at column 3. The null cell becomes an empty String, and the
        // BigDecimal keeps its scale as "2.50". The '&' and 'é' of the caption come back intact
        // after parsing.
        assertEquals("{1,1=String:Café & co, 2,1=String:A across 1, 2,3=String:B down 1, 3,1=String:, 3,2=Number:2.50}",
                sheetCells(out.toByteArray()).toString());
    }

    static MockHttpServletResponse zip(String pathInfo, MockHttpSession session) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/all-tables" + pathInfo);
        request.setPathInfo(pathInfo);
        request.setSession(session);
        MockHttpServletResponse response = new MockHttpServletResponse();
        new TablesZipServlet().service(request, response);
        return response;
    }

    @Test
    void tablesZipServletZipsEachRegisteredTable() throws Exception {
        MockHttpSession session = new MockHttpSession();
        session.setAttribute("tablea_1", twoRows());
        // The zip list names tables by their session attribute; "tablegone_1" has no table and is
        // skipped.
        session.setAttribute("all-tablesz_1", Arrays.asList("tablea_1", "tablegone_1"));
        session.setAttribute("all-tablesempty_1", Arrays.asList());
        MockHttpServletResponse response = zip("/z_1.zip", session);
        assertEquals("attachment; filename=\"z_1.zip\"", response.getHeader("Content-Disposition"));
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(response.getContentAsByteArray()));
        StringBuilder entries = new StringBuilder();
        for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
            entries.append(entry.getName()).append(' ');
        }
        // Each table gives one CSV and one XML entry, named after its attribute.
        assertEquals("tablea_1.csv tablea_1.xml ", entries.toString());

        // A missing session, a non-zip extension and an empty list each give 404 rather than an
        // exception.
        assertEquals(404, zip("/z_1.zip", null).getStatus());
        assertEquals(404, zip("/z_1.txt", session).getStatus());
        assertEquals(404, zip("/empty_1.zip", session).getStatus());
    }
}
