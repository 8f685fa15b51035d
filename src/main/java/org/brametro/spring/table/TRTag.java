package org.brametro.spring.table;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * A tag that represents a table row.
 * <p>
 * Must be embedded in a {@link TableTag}. The cells of its body are added
 * to a new row of the table.
 * </p>
 */
public class TRTag extends TagSupport {

	public static final long serialVersionUID = 1L;

	private TableTag findTable() throws JspException {
		TableTag parent = (TableTag) findAncestorWithClass(this,
				TableTag.class);
		if (parent == null) {
			throw new JspException("TRTag must be embedded in TableTag");
		}
		return parent;
	}

	private void print(TableTag parent, String markup) throws JspException {
		if (!parent.isSessionOnly()) {
			try {
				pageContext.getOut().print(markup);
			} catch (IOException e) {
				throw new JspException(e);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public int doStartTag() throws JspException {
		TableTag parent = findTable();
		parent.newRow();
		print(parent, "<tr>");
		return EVAL_BODY_INCLUDE;
	}

	/** {@inheritDoc} */
	@Override
	public int doEndTag() throws JspException {
		TableTag parent = findTable();
		parent.endRow();
		print(parent, "</tr>");
		return EVAL_PAGE;
	}
}
