package org.brametro.spring.table;

/**
 * A tag that represents an HTML table th cell.
 */
public class THTag extends TCellTag {

	public static final long serialVersionUID = 1L;

	/**
	 * Construct a THTag.
	 */
	public THTag() {
		// Passes the element name "th" to TCellTag.
		super("th");
	}
}
