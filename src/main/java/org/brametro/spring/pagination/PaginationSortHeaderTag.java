/*
 * Wraps a column header body in a sort control for the given property. doStartTag writes an arrow
 * image when the property is the primary sort, then opens either a submit input named
 * sort_<property> or a link adding sort.property=<property>. doEndTag closes whichever element was
 * opened. The body is included between the two, so in form mode it ends up as the button's value
 * text.
 */
package org.brametro.spring.pagination;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.brametro.spring.tools.MultiPropertiesMutableSortDefinition;

public class PaginationSortHeaderTag extends BodyTagSupport {
	
	public static final long serialVersionUID = 1L;
	
	private String property;
	
	public String getProperty() {
		return property;
	}

	public void setProperty(String property) {
		this.property = property;
	}

	@Override
	public int doStartTag() throws JspException {
		PaginationContextTag parent = (PaginationContextTag) findAncestorWithClass(this, PaginationContextTag.class);
		if (parent == null) {
			throw new JspException("'sort' tag must be embedded in 'context' tag");
		}
		
		PaginationBean<?, ?> paginationBean = parent.getPaginationBean();
	    MultiPropertiesMutableSortDefinition sort = paginationBean.getSort();
		boolean inForm = parent.isInForm();
		String pageUrl = parent.getLinkRelRefs();
		if (!inForm && pageUrl == null) {
			throw new JspException("'linkRelRefs' attribute of 'context' tag must be specified with 'inForm'=false");
		}
		
		StringBuilder sb = new StringBuilder();
		
		if (sort.isSortingAgainst(property)) {
			// it means it is used for sorting
			int sortLevel = sort.getPropertyIndex(property);
			// Only the primary sort, at index 0, gets an arrow; properties sorted at a later level
			// show none.
			if (sortLevel == 0) {
				// it is the main sort going on
				String imgRelRefs = parent.getImgRelRefs();
				if (sort.isAscending(property)) {
					sb.append("<img src=\"").append(imgRelRefs).append("/sort_up.gif\"/>");
				}
				else {
					sb.append("<img src=\"").append(imgRelRefs).append("/sort_down.gif\"/>");
				}
			}
		}
		
		// inside a form, use a submit button instead of a link
		if (inForm) {
			// PaginationController's handler turns a submitted sort_<property> name into
			// sort.setProperty, so the name must keep this prefix.
			sb.append("<input type=\"submit\" name=\"sort_");
			sb.append(property);
			sb.append("\" value=\"");
		}
		else {
			sb.append("<a href=\"").append(pageUrl);
			if (pageUrl.indexOf('?') >= 0) {
				sb.append('&');
			}
			else {
				sb.append('?');
			}
			// In link mode the request is bound onto the pagination bean by the controller's data
			// binder, so sort.property reaches the bean's sort definition.
			sb.append("sort.property=").append(property).append("\">");
		}
		
		JspWriter writer = pageContext.getOut();
		try {
			writer.print(sb.toString());
			// EVAL_BODY_INCLUDE writes the header text straight out, inside the open value
			// attribute or as the link text.
			return EVAL_BODY_INCLUDE;
		} 
		catch (IOException e) {
			throw new JspException(e);
		}
	}

	@Override
	public int doEndTag() throws JspException {
	    // Nothing is kept from doStartTag, so the context is looked up again. The closing text
	    // must follow the same inForm choice to match the element that was opened.
	    PaginationContextTag parent = (PaginationContextTag) findAncestorWithClass(this, PaginationContextTag.class);
		if (parent == null) {
			throw new JspException("'sort' tag must be embedded in 'context' tag");
		}
		
		boolean inForm = parent.isInForm();	
		
		StringBuilder sb = new StringBuilder();
		
		if (inForm) {
			sb.append("\"/>");
		}
		else {
			sb.append("</a>");
		}
		JspWriter writer = pageContext.getOut();
		try {
			writer.print(sb.toString());
			return EVAL_PAGE;
		} 
		catch (IOException e) {
			throw new JspException(e);
		}
	}
}
