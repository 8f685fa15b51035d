/*
 * Holds the pagination bean and the rendering settings that the nested page links and sort header
 * tags fetch with findAncestorWithClass. It writes no markup of its own.
 */
package org.brametro.spring.pagination;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class PaginationContextTag extends BodyTagSupport {
	
	public static final long serialVersionUID = 1L;
		
	private PaginationBean<?, ?> paginationBean;
	
	/**
	 * Base URL for link mode. Nested tags append page= or sort.property= to it, and they require
	 * it whenever inForm is false.
	 */
	private String linkRelRefs;

	private String imgRelRefs;

	private boolean inForm;

	public PaginationBean<?, ?> getPaginationBean() {
		return paginationBean;
	}

	public void setPaginationBean(PaginationBean<?, ?> paginationBean) {
		this.paginationBean = paginationBean;
	}

	public String getLinkRelRefs() {
		return linkRelRefs;
	}

	public void setLinkRelRefs(String linkRelRefs) {
		this.linkRelRefs = linkRelRefs;
	}
	
	public String getImgRelRefs() {
		return imgRelRefs;
	}

	public void setImgRelRefs(String imgRelRefs) {
		this.imgRelRefs = imgRelRefs;
	}

	public boolean isInForm() {
		return inForm;
	}

	public void setInForm(boolean inForm) {
		this.inForm = inForm;
	}
	
	@Override
	public int doStartTag() throws JspException {
		// The body is written straight to the page, so the nested tags emit their markup in place.
		return EVAL_BODY_INCLUDE;
	}
	
	@Override
    public int doEndTag() throws JspException {
        return EVAL_PAGE;
    }

}
