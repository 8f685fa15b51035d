/*
 * Serves one ZIP download of tables held in the session. The path "/X.zip" gives the key
 * "all-tables" + X, whose session value is a list of session attribute names, each naming a
 * SessionTable. Each table found is written into the archive twice, once as CSV and once as
 * SpreadsheetML, with entries named after its attribute name. A missing session, a bad path or an
 * empty list gives a 404, while a missing or wrong-typed list throws IllegalStateException.
 */
package org.brametro.spring.table;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.brametro.spring.table.csv.CSVExporter;
import org.brametro.spring.table.spreadsheetml.SpreadsheetMLExporter;

/**
 * A Servlet that generates a ZIP file containing all tables of a page.
 */
public class TablesZipServlet extends HttpServlet {

	private static final Logger logger = Logger
			.getLogger(TablesZipServlet.class);

	/** {@inheritDoc} */
	@Override
	protected void service(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// getSession(false) avoids creating a new session, which could hold no tables anyway.
		HttpSession session = request.getSession(false);
		if (session == null) {
			logger.error("No session");
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		// Parse table id in path
		String pathInfo = request.getPathInfo();

		// The expected path is like "/X.zip". Anything else, or no path, is answered with 404.
		if (pathInfo == null || !pathInfo.startsWith("/") || !pathInfo.endsWith(".zip")) {
			logger.error("Bad path [" + pathInfo + "]");
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		// Example: "/abc_123.zip" becomes "abc_123.zip", and removing the four characters of
		// ".zip" leaves "abc_123".
		String idAndUniqueId = pathInfo.substring(1);
		idAndUniqueId = idAndUniqueId.substring(0, idAndUniqueId.length()
				- ".zip".length());

		// Retrieve tables attribute names in session
		String sessionAttributeName = "all-tables" + idAndUniqueId;
		// No separator follows the prefix, so "abc_123" is looked up as "all-tablesabc_123".
		Object sessionAttribute = session.getAttribute(sessionAttributeName);
		if (sessionAttribute == null) {
			throw new IllegalStateException("Session attribute ["
					+ sessionAttributeName + "] not found");
		}
		if (!(sessionAttribute instanceof List)) {
			throw new IllegalStateException("Bad session attribute ["
					+ sessionAttributeName + "]");
		}
		// The cast is unchecked, so a non-String element only fails with ClassCastException when
		// the loop reads it.
		@SuppressWarnings("unchecked")
		List<String> tablesSessionAttributeNames = (List<String>) sessionAttribute;

		// This check runs before any header is set, so the client gets a 404 rather than an empty
		// archive.
		if (tablesSessionAttributeNames.isEmpty()) {
			logger.error("No tables to ZIP [" + pathInfo + "]");
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		sendZip(request, response, session, tablesSessionAttributeNames,
				idAndUniqueId + ".zip");
	}

	private void sendZip(HttpServletRequest request,
			HttpServletResponse response, HttpSession session,
			List<String> tablesSessionAttributeNames, String fileName)
			throws IOException {
		// Set content-type and content-disposition
		response.setContentType("application/x-download");
		response.setHeader("Content-Disposition", "attachment; filename=\""
				+ fileName + "\"");
		response.setHeader("Cache-Control", "private, must-revalidate");
		response.setHeader("Pragma", "private");
		response.setDateHeader("Expires", 0);

		Locale browserLocale = request.getLocale();

		// Create OutputStream for ZIP file
		OutputStream os = response.getOutputStream();

		// Create ZIP file streamer
		ZipOutputStream zos = new ZipOutputStream(os);

		// Loop on session tables
		for (String tableSessionAttributeName : tablesSessionAttributeNames) {
			try {
				SessionTable st = SessionTable.retrieveTableFromSession(session,
						tableSessionAttributeName);
				streamFormat(st, tableSessionAttributeName, new CSVExporter(
						browserLocale, "UTF-8"), zos);
				streamFormat(st, tableSessionAttributeName,
						new SpreadsheetMLExporter(), zos);
			} catch (IllegalStateException e) {
				// A missing or wrong-typed table is logged and skipped. Retrieval runs before
				// either entry is opened, so no partial entry is left.
				logger.error(e.toString());
			}
		}

		// finish writes the archive directory but leaves the response stream open.
		zos.finish();
	}

	private void streamFormat(SessionTable table, String tableId,
			TableExporter exporter, ZipOutputStream zos) throws IOException {
		// Launch an entry
		ZipEntry ze = new ZipEntry(tableId + '.' + exporter.getExtension());
		// putNextEntry closes any previous entry. The exporter must leave zos open, because more
		// entries follow.
		zos.putNextEntry(ze);
		exporter.export(zos, table);
	}
}
