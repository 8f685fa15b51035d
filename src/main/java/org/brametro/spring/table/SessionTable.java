package org.brametro.spring.table;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * A session table.
 * <p>
 * A SessionTable is an object stored in the session. It contains a table
 * specification that will be used to export data.
 * </p>
 */
public class SessionTable implements Serializable {

	public static final long serialVersionUID = 1L;

	/**
	 * A cell.
	 */
	public static class Cell implements Serializable {

		public static final long serialVersionUID = 1L;

		/**
		 * value may be null. colSpan and rowSpan are always at least 1.
		 */
		private final Object value;
		private final int colSpan;
		private final int rowSpan;

		/**
		 * Construct a Cell with default colSpan and rowSpan.
		 * 
		 * @param value
		 *            The value.
		 */
		public Cell(Object value) {
			this(value, 1, 1);
		}

		/**
		 * Construct a Cell.
		 * 
		 * @param value
		 *            The value.
		 * @param colSpan
		 *            The colSpan.
		 * @param rowSpan
		 *            The rowSpan.
		 */
		public Cell(Object value, int colSpan, int rowSpan) {
			// Spans below 1 are rejected, so every cell covers at least one column and one row.
			if (colSpan < 1) {
				throw new IllegalArgumentException("Illegal colSpan : "
						+ colSpan);
			}
			if (rowSpan < 1) {
				throw new IllegalArgumentException("Illegal rowSpan : "
						+ rowSpan);
			}
			this.value = value;
			this.colSpan = colSpan;
			this.rowSpan = rowSpan;
		}

		/** {@inheritDoc} */
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("Cell[value=").append(value);
			// Spans of 1 are left out of the text.
			if (colSpan > 1) {
				sb.append(", colspan=").append(colSpan);
			}
			if (rowSpan > 1) {
				sb.append(", rowSpan=").append(rowSpan);
			}
			sb.append(']');
			return sb.toString();
		}

		// Getters

		public Object getValue() {
			return value;
		}

		public int getColSpan() {
			return colSpan;
		}

		public int getRowSpan() {
			return rowSpan;
		}
	}

	private String caption;
	/**
	 * Rows in order, each a list of cells. Rows are appended only by endRow.
	 */
	private final List<List<Cell>> cells;

	/**
	 * Null outside a newRow/endRow pair, so addCell fails there.
	 */
	private List<Cell> currentRow;

	// ======================================================================
	// Constructors and methods
	// ======================================================================

	/**
	 * Constructor with all fields.
	 * 
	 * @param caption
	 *            The table caption.
	 * @param cells
	 *            The cells.
	 */
	public SessionTable(String caption, List<List<Cell>> cells) {
		// cells must not be null, but caption may be. The list is kept as given, not copied.
		if (cells == null) {
			throw new IllegalArgumentException("cells is null");
		}
		this.caption = caption;
		this.cells = cells;
	}

	/**
	 * Construct a SessionTable.
	 */
	public SessionTable() {
		this.caption = null;
		this.cells = new ArrayList<List<Cell>>();
		this.currentRow = null;
	}

	/**
	 * Add a new row, next cells will be added to this row.
	 */
	public void newRow() {
		// Calling newRow again before endRow discards the unfinished row.
		currentRow = new ArrayList<Cell>();
	}

	/**
	 * End current row, cells are no more added to this row.
	 */
	public void endRow() {
		// Must follow newRow; otherwise currentRow is null and a null row is appended.
		cells.add(currentRow);
		currentRow = null;
	}

	/**
	 * Add a new cell to the current row.
	 * 
	 * @param value
	 *            The value.
	 * @param colSpan
	 *            The colSpan.
	 * @param rowSpan
	 *            The rowSpan.
	 */
	public void addCell(Object value, int colSpan, int rowSpan) {
		if (currentRow == null) {
			throw new IllegalStateException("No currentRow (newRow not called)");
		}
		currentRow.add(new Cell(value, colSpan, rowSpan));
	}

	// ======================================================================
	// Getters and Setters
	// ======================================================================

	/**
	 * Set the caption.
	 * 
	 * @param caption
	 *            The caption.
	 */
	public void setCaption(String caption) {
		this.caption = caption;
	}

	/**
	 * Get the caption.
	 * 
	 * @return The caption or <code>null</code>.
	 */
	public String getCaption() {
		return caption;
	}

	/**
	 * Get the cells.
	 * 
	 * @return The cells.
	 */
	public List<List<Cell>> getCells() {
		return cells;
	}

	// ======================================================================
	// Static methods
	// ======================================================================

	/**
	 * Store a table in the session.
	 * 
	 * @param httpRequest
	 *            The web request.
	 * @param id
	 *            The client-side table id.
	 * @param st
	 *            The SessionTable.
	 * @return The table unique id that is used to generate session attribute
	 *         name.
	 */
	public static String storeTableInSession(HttpServletRequest httpRequest,
			String id, SessionTable st) {
		// The unique id is the current time in milliseconds. Two tables with the same id stored in
		// the same millisecond get the same name, and the later replaces the earlier.
		String uniqueId = Long.toString(System.currentTimeMillis());

		// Store table in session
		HttpSession session = httpRequest.getSession(true);
		// Id "orders" with unique id "123" gives "tableorders_123". TableServlet rebuilds this
		// name from the path "/orders_123.csv".
		String sessionAttributeName = TableTag.SESSION_ATTRIBUTE_PREFIX + id + '_' + uniqueId;
		session.setAttribute(sessionAttributeName, st);

		return uniqueId;
	}

	/**
	 * Retrieve a table in the session.
	 * 
	 * @param session
	 *            The session.
	 * @param sessionAttributeName
	 *            The session attribute name that contains the table.
	 * @return The SessionTable.
	 * @exception IllegalStateException
	 *                <code>sessionAttributeName</code> not found in session.
	 * @exception IllegalStateException
	 *                The content of session attribute <code>sessionAttributeName</code>
	 *                is invalid.
	 */
	public static SessionTable retrieveTableFromSession(HttpSession session,
			String sessionAttributeName) {
		Object sessionAttribute = session.getAttribute(sessionAttributeName);
		// A missing attribute and an attribute of the wrong type are reported separately.
		if (sessionAttribute == null) {
			throw new IllegalStateException("Session attribute ["
					+ sessionAttributeName + "] not found");
		}
		if (!(sessionAttribute instanceof SessionTable)) {
			throw new IllegalStateException("Bad session attribute ["
					+ sessionAttributeName + "]");
		}
		return (SessionTable) sessionAttribute;
	}

}
