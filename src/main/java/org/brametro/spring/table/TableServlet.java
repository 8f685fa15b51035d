package org.brametro.spring.table;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.brametro.spring.table.csv.CSVExporter;
import org.brametro.spring.table.spreadsheetml.SpreadsheetMLExporter;
import org.brametro.spring.table.tsv.TSVExporter;

/**
 * A servlet that generates a table on the fly.
 * <p>
 * URIs follow the following format: <br/> <code>table/ID.tsv[?download]</code><br/>
 * <code>table/ID.csv[?download]</code><br/> <code>table/ID.xml[?download]</code><br/>
 * </p>
 */
public class TableServlet extends HttpServlet {

	public static final long serialVersionUID = 1L;

	/** {@inheritDoc} */
	@Override
	protected void service(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// getSession() creates a session when none exists.
		HttpSession session = request.getSession();
		if (session == null) {
			throw new ServletException("Session required");
		}

		// Parse table id in path
		String pathInfo = request.getPathInfo();
		// The expected path is like "/orders_123.csv".
		if (pathInfo == null || !pathInfo.startsWith("/")) {
			throw new ServletException("Bad path [" + pathInfo + "]");
		}
		TableExporter exporter;
		// The suffix picks the exporter. CSV and TSV use the browser locale and UTF-8.
		if (pathInfo.endsWith(".csv")) {
			Locale browserLocale = request.getLocale();
			exporter = new CSVExporter(browserLocale, "UTF-8");
		} else if (pathInfo.endsWith(".tsv")) {
			Locale browserLocale = request.getLocale();
			exporter = new TSVExporter(browserLocale, "UTF-8");
		} else if (pathInfo.endsWith(".xml")) {
			exporter = new SpreadsheetMLExporter();
		} else {
			throw new ServletException("Bad extension [" + pathInfo + "]");
		}
		// Strips the leading '/' and the '.' plus extension, e.g. "/orders_123.csv" gives
		// "orders_123". This relies on getExtension returning the suffix tested above, without its
		// dot.
		String idAndUniqueId = pathInfo.substring(1);
		idAndUniqueId = idAndUniqueId.substring(0, idAndUniqueId.length()
				- exporter.getExtension().length() - 1);

		// Should download ?
		boolean downloadFlag = (request.getParameter("download") != null);

		// Retrieve SessionTable in session
		String sessionAttributeName = TableTag.SESSION_ATTRIBUTE_PREFIX + idAndUniqueId;
		Object sessionAttribute = session.getAttribute(sessionAttributeName);
		if (sessionAttribute == null) {
			throw new ServletException("Session attribute ["
					+ sessionAttributeName + "] not found");
		}
		if (!(sessionAttribute instanceof SessionTable)) {
			throw new ServletException("Bad session attribute ["
					+ sessionAttributeName + "]");
		}
		SessionTable table = (SessionTable) sessionAttribute;

		sendTable(response, exporter, table, downloadFlag,
				idAndUniqueId + '.' + exporter.getExtension());
	}

	/**
	 * Send a table in the HTTP response.
	 * 
	 * @param response
	 *            The HTTP response.
	 * @param exporter
	 *            The exporter to use.
	 * @param table
	 *            The table to export.
	 * @param downloadFlag
	 *            A flag to signal a file download.
	 * @param fileName
	 *            The file name if file is downloaded.
	 * @throws IOException
	 */
	private static void sendTable(HttpServletResponse response,
			TableExporter exporter, SessionTable table, boolean downloadFlag,
			String fileName) throws IOException {
		// Set content-type and content-disposition
		if (downloadFlag) {
			// A download is sent as an attachment with a quoted file name. Otherwise the
			// exporter's MIME type is shown inline.
			response.setContentType("application/x-download");
			response.setHeader("Content-Disposition", "attachment; filename=\""
					+ fileName + "\"");
		} else {
			response.setContentType(exporter.getMimeType());
			response.setHeader("Content-Disposition", "inline; filename="
					+ fileName);
		}
		// Expires 0 marks the response as already expired.
		response.setHeader("Cache-Control", "private, must-revalidate");
		response.setHeader("Pragma", "private");
		response.setDateHeader("Expires", 0);

		OutputStream out = response.getOutputStream();

		exporter.export(out, table);
	}
}
