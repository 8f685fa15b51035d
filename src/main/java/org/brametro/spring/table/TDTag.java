package org.brametro.spring.table;

/**
 * A tag that represents an HTML table td cell.
 */
public class TDTag extends TCellTag {

	public static final long serialVersionUID = 1L;

	/**
	 * Construct a TDTag.
	 */
	public TDTag() {
		// Passes the element name "td" to TCellTag.
		super("td");
	}
}
