/*
 * Renders TableTag with its caption, row and cell tags through the shared Page helper, then checks
 * both the HTML written and the SessionTable the table leaves in the session. Each child tag is
 * run with its parent tag, which is how a TableTag collects the cells of its rows and a
 * TablesZipTag collects the session names of the tables inside it.
 */
package org.brametro.spring.table;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.servlet.jsp.JspException;

import org.brametro.TestSupport.Page;
import org.junit.jupiter.api.Test;

class TableTagsTest {

    /** A table "t" with a caption and one row: a td with colspan 2 and a th with rowspan 3 and a value. */
    static TableTag table(Page page, boolean sessionOnly) throws Exception {
        TableTag table = new TableTag();
        // The id goes into the session name, "table" + id + "_" + a number, and into the download
        // links.
        table.setId("t");
        table.setSessionOnly(sessionOnly);
        page.run(table, null, () -> {
            page.run(new CaptionTag(), table, () -> page.text("Cap"));
            TRTag tr = new TRTag();
            page.run(tr, table, () -> {
                TDTag td = new TDTag();
                td.setColSpan(2);
                page.run(td, tr, () -> page.text("a<br/>b&nbsp;c"));
                THTag th = new THTag();
                th.setRowSpan(3);
                // The value 42 is stored for this cell in place of the rendered body "<b>42</b>".
                th.setValue(42);
                page.run(th, tr, () -> page.text("<b>42</b>"));
            });
        });
        return table;
    }

    static String storedName(Page page) {
        // A table stores exactly one session attribute; its name contains a generated number, so
        // it is found by listing the session.
        List<String> names = Collections.list(page.request.getSession().getAttributeNames());
        assertEquals(1, names.size());
        return names.get(0);
    }

    @Test
    void tableRendersRowsAndCellsAndStoresThem() throws Exception {
        Page page = new Page();
        page.request.setContextPath("/app");
        table(page, false);
        String name = storedName(page);
        assertTrue(name.matches("tablet_\\d+"), name);
        String uniqueId = name.substring("tablet_".length());
        // The download links combine the context path with the stored name's suffix, CSV first,
        // then XML.
        assertEquals("<table id=\"t\"><caption>Cap</caption><tr><td colspan=\"2\">a<br/>b&nbsp;c</td>"
                + "<th rowspan=\"3\"><b>42</b></th></tr></table>"
                + "<p><a href=\"/app/table/t_" + uniqueId + ".csv?download=true\">Download CSV</a>&nbsp;"
                + "<a href=\"/app/table/t_" + uniqueId + ".xml?download=true\">Download XML</a></p>", page.output());
        SessionTable stored = (SessionTable) page.request.getSession().getAttribute(name);
        assertEquals("Cap", stored.getCaption());
        // The stored text is derived from the cell's HTML: <br/> becomes a newline and &nbsp; a
        // space.
        assertEquals("[[Cell[value=a\nb c, colspan=2], Cell[value=42, rowSpan=3]]]", stored.getCells().toString());
    }

    @Test
    void sessionOnlyWritesNothingButStores() throws Exception {
        Page page = new Page();
        table(page, true);
        // sessionOnly suppresses all markup, the download links included, while the table is still
        // stored.
        assertEquals("", page.output());
        SessionTable stored = (SessionTable) page.request.getSession().getAttribute(storedName(page));
        assertEquals(2, stored.getCells().get(0).size());
    }

    @Test
    void tablesZipRegistersItsTables() throws Exception {
        Page page = new Page();
        TablesZipTag zip = new TablesZipTag();
        zip.setZipId("z");
        zip.setDownloadLinkClass("btn");
        page.run(zip, null, () -> {
            TableTag table = new TableTag();
            table.setId("t");
            table.setSessionOnly(true);
            page.run(table, zip);
        });
        String zipName = null;
        String tableName = null;
        for (String name : Collections.list(page.request.getSession().getAttributeNames())) {
            if (name.startsWith("all-tables")) {
                zipName = name;
            } else {
                tableName = name;
            }
        }
        // The zip's attribute holds the list of table attribute names rendered inside it.
        assertEquals(Arrays.asList(tableName), page.request.getSession().getAttribute(zipName));
        // The link is built from the part of the zip name after "all-tables" plus ".zip", and
        // carries the configured link class.
        assertEquals("<p><a href=\"/all-tables/" + zipName.substring("all-tables".length())
                + ".zip\" class=\"btn\">Download all tables</a></p>", page.output());
    }

    @Test
    void rowsAndCellsMustBeInATable() {
        Page page = new Page();
        // A TRTag needs an enclosing table. A TD also fails when its TR is itself outside any
        // table.
        assertThrows(JspException.class, () -> page.run(new TRTag(), null));
        assertThrows(JspException.class, () -> page.run(new TDTag(), new TRTag()));
    }
}
