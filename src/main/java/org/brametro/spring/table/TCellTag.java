package org.brametro.spring.table;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Base of the table cell tags ({@link THTag}, {@link TDTag}).
 * <p>
 * Must be embedded in a {@link TableTag}. The body is buffered, written
 * inside the cell element and added to the table as the cell value, unless a
 * value attribute is given.
 * </p>
 */
public abstract class TCellTag extends BodyTagSupport {

	public static final long serialVersionUID = 1L;

	private final String elementName;
	private int colSpan = 1;
	private int rowSpan = 1;
	/**
	 * When given, this is exported instead of the body text (a number stays a number).
	 */
	private Object value;

	/**
	 * Construct a TCellTag.
	 * 
	 * @param elementName
	 *            The HTML element name.
	 */
	protected TCellTag(String elementName) {
		this.elementName = elementName;
	}

	public int getColSpan() {
		return colSpan;
	}

	public void setColSpan(int colSpan) {
		this.colSpan = colSpan;
	}

	public int getRowSpan() {
		return rowSpan;
	}

	public void setRowSpan(int rowSpan) {
		this.rowSpan = rowSpan;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	private TableTag findTable() throws JspException {
		TableTag parent = (TableTag) findAncestorWithClass(this,
				TableTag.class);
		if (parent == null) {
			throw new JspException(getClass().getSimpleName()
					+ " must be embedded in TableTag");
		}
		return parent;
	}

	/** {@inheritDoc} */
	@Override
	public int doStartTag() throws JspException {
		findTable();
		return EVAL_BODY_BUFFERED;
	}

	/** {@inheritDoc} */
	@Override
	public int doEndTag() throws JspException {
		TableTag parent = findTable();
		String body = (getBodyContent() == null ? "" : getBodyContent()
				.getString());
		if (!parent.isSessionOnly()) {
			StringBuilder sb = new StringBuilder();
			sb.append('<').append(elementName);
			if (colSpan > 1) {
				sb.append(" colspan=\"").append(colSpan).append('"');
			}
			if (rowSpan > 1) {
				sb.append(" rowspan=\"").append(rowSpan).append('"');
			}
			sb.append('>').append(body);
			sb.append("</").append(elementName).append('>');
			try {
				pageContext.getOut().print(sb.toString());
			} catch (IOException e) {
				throw new JspException(e);
			}
		}
		parent.addCell(value != null ? value : ExportUtils.stripHtml(body),
				colSpan, rowSpan);
		return EVAL_PAGE;
	}
}
