package org.brametro.spring.table;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * A tag that represents a table caption.
 * <p>
 * Must be embedded in a {@link TableTag}.
 * </p>
 */
public class CaptionTag extends BodyTagSupport {

	public static final long serialVersionUID = 1L;

	/** {@inheritDoc} */
	@Override
	public int doStartTag() throws JspException {
		TableTag parent = (TableTag) findAncestorWithClass(this,
				TableTag.class);
		if (parent == null) {
			throw new JspException("CaptionTag must be embedded in TableTag");
		}
		// With sessionOnly the caption is only recorded in the session table and nothing is
		// written to the page.
		if (!parent.isSessionOnly()) {
			JspWriter writer = pageContext.getOut();
			try {
				writer.print("<caption>");
			} catch (IOException e) {
				throw new JspException(e);
			}
		}
		// The body is buffered so it can be stored in the table and also printed in doEndTag.
		return EVAL_BODY_BUFFERED;
	}

	/** {@inheritDoc} */
	@Override
	public int doAfterBody() throws JspException {
		TableTag parent = (TableTag) findAncestorWithClass(this,
				TableTag.class);
		if (parent == null) {
			throw new JspException("CaptionTag must be embedded in TableTag");
		}
		// The buffered body becomes the caption of the session table, which exporters receive.
		String body = getBodyContent().getString();
		parent.setCaption(body);
		return SKIP_BODY;
	}

	/** {@inheritDoc} */
	@Override
	public int doEndTag() throws JspException {
		TableTag parent = (TableTag) findAncestorWithClass(this,
				TableTag.class);
		if (parent == null) {
			throw new JspException("CaptionTag must be embedded in TableTag");
		}
		if (!parent.isSessionOnly()) {
			JspWriter writer = pageContext.getOut();
			// A buffered body is not written out automatically, so it is printed here between the
			// caption tags. An empty tag has no body content.
			String body = getBodyContent() == null ? "" : getBodyContent().getString();
			try {
				writer.print(body);
			} catch (IOException e) {
				throw new JspException(e);
			}
			try {
				writer.print("</caption>");
			} catch (IOException e) {
				throw new JspException(e);
			}
		}
		return EVAL_PAGE;
	}
}
