package org.brametro.spring.table;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.log4j.Logger;

/**
 * A tag that represents a table that possibly has a download link.
 */
public class TableTag extends BodyTagSupport {

	public static final long serialVersionUID = 1L;

	private static final Logger logger = Logger.getLogger(TableTag.class);

	/** Prefix of session attribute used to store table. */
	public static final String SESSION_ATTRIBUTE_PREFIX = "table";

	/**
	 * Created in doStartTag and cleared by release. The child-tag API below works only between
	 * doStartTag and doEndTag.
	 */
	private SessionTable sessionTable;

	/**
	 * Used in the table element id, the session attribute name and the download URLs. It is
	 * written as is, so a null id prints "null".
	 */
	private String id;
	/**
	 * When true, nothing is written to the page, but the table is still stored in the session and
	 * registered.
	 */
	private boolean sessionOnly = false;
	private String cssClass;
	private String htmlDownloadLinkClass;

	// ======================================================================
	// Constructors and methods
	// ======================================================================

	/**
	 * Construct a TableTag.
	 */
	public TableTag() {
	}

	// ======================================================================
	// Getters and Setters
	// ======================================================================

	/**
	 * Get the table id.
	 * 
	 * @return The id.
	 */
	public String getId() {
		return id;
	}

	/**
	 * Set the table id.
	 * 
	 * @param id
	 *            The id.
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Get the sessionOnly flag.
	 * 
	 * @return The sessionOnly flag.
	 */
	public boolean isSessionOnly() {
		return sessionOnly;
	}

	/**
	 * Set the sessionOnly flag.
	 * 
	 * @param sessionOnly
	 *            The sessionOnly flag.
	 */
	public void setSessionOnly(boolean sessionOnly) {
		this.sessionOnly = sessionOnly;
	}

	/**
	 * Get the class attribute of the &lt;table&gt; element.
	 * 
	 * @return The class attribute.
	 */
	public String getCssClass() {
		return cssClass;
	}

	/**
	 * Set the class attribute of the &lt;table&gt; element.
	 * 
	 * @param cssClass
	 *            The class attribute.
	 */
	public void setCssClass(String cssClass) {
		this.cssClass = cssClass;
	}

	/**
	 * Get the class of the download links.
	 * 
	 * @return The class.
	 */
	public String getDownloadLinkClass() {
		return htmlDownloadLinkClass;
	}

	/**
	 * Set the class of the download links.
	 * 
	 * @param htmlDownloadLinkClass
	 *            The class.
	 */
	public void setDownloadLinkClass(String htmlDownloadLinkClass) {
		this.htmlDownloadLinkClass = htmlDownloadLinkClass;
	}

	// ======================================================================
	// API used by other tags
	// ======================================================================

	/**
	 * Set the table caption.
	 * <p>
	 * Called by {@link CaptionTag} to set the table caption.
	 * </p>
	 * 
	 * @param caption
	 *            The caption.
	 */
	public void setCaption(String caption) {
		// Called by child tags during the body. Before doStartTag, sessionTable is null.
		sessionTable.setCaption(caption);
	}

	/**
	 * Add a new row to the table. Next cells will be added to this row.
	 */
	public void newRow() {
		sessionTable.newRow();
	}

	/**
	 * End current row. Next cells won't be added to this row unless a new row
	 * is created.
	 */
	public void endRow() {
		sessionTable.endRow();
	}

	/**
	 * Add a new cell with default colSpan and rowSpan to the last added row.
	 * 
	 * @param value
	 *            The value.
	 * @throws JspException
	 *             newRow has not been called.
	 */
	public void addCell(Object value) throws JspException {
		addCell(value, 1, 1);
	}

	/**
	 * Add a new cell to the last added row.
	 * 
	 * @param value
	 *            The value.
	 * @param colSpan
	 *            The colSpan.
	 * @param rowSpan
	 *            The rowSpan.
	 * @throws JspException
	 *             newRow has not been called.
	 */
	public void addCell(Object value, int colSpan, int rowSpan)
			throws JspException {
		// Only the missing-row IllegalStateException is wrapped. An IllegalArgumentException for a
		// bad span passes through unchanged.
		try {
			sessionTable.addCell(value, colSpan, rowSpan);
		} catch (IllegalStateException e) {
			throw new JspException(e);
		}
	}

	// ======================================================================
	// Tag overloaded methods
	// ======================================================================

	/** {@inheritDoc} */
	@Override
	public int doStartTag() throws JspException {
		// Write table tag if required
		if (!sessionOnly) {
			StringBuilder sb = new StringBuilder();
			sb.append("<table");
			sb.append(" id=\"");
			sb.append(id);
			sb.append('"');
			if (cssClass != null) {
				sb.append(" class=\"").append(cssClass).append('"');
			}
			sb.append('>');
			JspWriter writer = pageContext.getOut();
			try {
				writer.print(sb.toString());
			} catch (IOException e) {
				throw new JspException(e);
			}
		}

		// Create an empty Table
		sessionTable = new SessionTable();

		// The body goes straight to the page, while child tags fill sessionTable.
		return EVAL_BODY_INCLUDE;
	}

	/** {@inheritDoc} */
	@Override
	public int doEndTag() throws JspException {
		// Store the table in session
		HttpServletRequest httpRequest = (HttpServletRequest) pageContext
				.getRequest();
		// The table is stored even when sessionOnly is true.
		String uniqueId = SessionTable.storeTableInSession(httpRequest, id,
				sessionTable);
		// Must match the name built in storeTableInSession, e.g. "tableorders_123".
		String sessionAttributeName = SESSION_ATTRIBUTE_PREFIX + id + '_'
				+ uniqueId;
		logger.debug("Table stored in session, attribute=["
				+ sessionAttributeName + "]");

		// Register table in TablesZipTag (if any)
		TablesZipTag parent = (TablesZipTag) findAncestorWithClass(this,
				TablesZipTag.class);
		if (parent != null) {
			parent.registerTable(sessionAttributeName);
		}

		// Write table end and download links if required
		if (!sessionOnly) {
			StringBuilder sb = new StringBuilder();
			sb.append("</table>");
			sb.append(downloadLinks(httpRequest, id, uniqueId,
					htmlDownloadLinkClass));
			JspWriter writer = pageContext.getOut();
			try {
				writer.print(sb.toString());
			} catch (IOException e) {
				throw new JspException(e);
			}
		}

		return EVAL_PAGE;
	}

	/**
	 * Get download links.
	 * 
	 * @param httpRequest
	 *            The ServletRequest.
	 * @param id
	 *            The table id.
	 * @param uniqueId
	 *            The table unique id.
	 * @param htmlDownloadLinkClass
	 *            The links class.
	 * @return A String.
	 */
	public static String downloadLinks(HttpServletRequest httpRequest,
			String id, String uniqueId, String htmlDownloadLinkClass) {
		StringBuilder sb = new StringBuilder();
		sb.append("<p>");
		// Only CSV and XML links are written, separated by a non-breaking space.
		sb.append(downloadLink(httpRequest, id, uniqueId, "csv",
				htmlDownloadLinkClass));
		sb.append("&nbsp;");
		sb.append(downloadLink(httpRequest, id, uniqueId, "xml",
				htmlDownloadLinkClass));
		sb.append("</p>");
		return sb.toString();
	}

	private static String downloadLink(HttpServletRequest httpRequest,
			String id, String uniqueId, String formatExtension,
			String htmlDownloadLinkClass) {
		String contextPath = httpRequest.getContextPath();
		StringBuilder sb = new StringBuilder();
		sb.append("<a ");
		// Gives e.g. contextPath + "/table/orders_123.csv?download=true". TableServlet parses this
		// path, and the parameter triggers a download.
		sb.append("href=\"").append(contextPath).append("/table/").append(id)
				.append('_').append(uniqueId).append('.')
				.append(formatExtension).append("?download=true");
		if (htmlDownloadLinkClass != null) {
			// Closes the href quote and opens the class attribute. The quote written next closes
			// whichever attribute came last.
			sb.append("\" class=\"").append(htmlDownloadLinkClass);
		}
		sb.append("\">");
		sb.append("Download ").append(formatExtension.toUpperCase());
		sb.append("</a>");
		return sb.toString();
	}

	/** {@inheritDoc} */
	@Override
	public void release() {
		super.release();
		// Drops the table reference. The session keeps its own stored copy.
		sessionTable = null;
	}
}
