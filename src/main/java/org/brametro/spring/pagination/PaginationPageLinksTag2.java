/*
 * Renders the same previous, next and numbered page bar as PaginationPageLinksTag, from the
 * enclosing context tag's bean, using goto_<page> inputs in form mode and page= links otherwise.
 * It has no element-count panel and no inner left div, and it writes the "Page:" list even when
 * there are no elements. It offers only a last-page shortcut, with a plain "..." written before
 * it.
 */
package org.brametro.spring.pagination;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Alternate design of the pagination links tag.
 */
public class PaginationPageLinksTag2 extends TagSupport {
	
	public static final long serialVersionUID = 1L;
	
	/**
	 * Window width, as in PaginationPageLinksTag; if it stays 0, no numbered links are written.
	 */
	private int maxLinkedPages;
	
	public int getMaxLinkedPages() {
		return maxLinkedPages;
	}

	public void setMaxLinkedPages(int maxLinkedPages) {
		this.maxLinkedPages = maxLinkedPages;
	}

	@Override
    public int doStartTag() throws JspException {
		
	    // All data comes from the enclosing context tag, so the tag fails at once without one.
	    PaginationContextTag parent = (PaginationContextTag) findAncestorWithClass(this, PaginationContextTag.class);
		if (parent == null) {
			throw new JspException("'pageLinks' tag must be embedded in 'context' tag");
		}
		
		PaginationBean<?, ?> paginationBean = parent.getPaginationBean();
		String imgRelRefs = parent.getImgRelRefs();
		boolean inForm = parent.isInForm();
		String pageUrl = parent.getLinkRelRefs();
		// Link mode builds every href on this URL; form mode needs none.
		if (!inForm && pageUrl == null) {
			throw new JspException("'linkRelRefs' attribute of 'context' tag must be specified with 'inForm'=false");
		}
		
		StringBuilder sb = new StringBuilder();
				
		sb.append("<div id=\"paging\">");
		
		// previous page
		if (paginationBean.getPage() == 0) {
			// disabled arrow
			sb.append("<img src=\"").append(imgRelRefs).append("/pgarrow_left_disabled.gif\"/>");
			sb.append("&nbsp;");
			// text
			sb.append("<span class=\"disabled\">Prev.</span>");
		}
		else {
		    // Link mode appends "?page=", or "&page=" when linkRelRefs already holds a query string.
		    if (inForm) {
		    	// cannot really use <a>, need to use form
		    	
		    	// enabled arrow
		    	sb.append("<input type=\"image\" src=\"").append(imgRelRefs).append("/pgarrow_left_enabled.gif\" name=\"goto_").append(paginationBean.getPage() - 1).append("\"/>");
		    	// button
		    	sb.append("<input type=\"submit\" value=\"Prev.\" name=\"goto_").append(paginationBean.getPage() - 1).append("\"/>");
		    }
		    else {
		    	// we can use <a>
		    	sb.append("<a href=\"").append(pageUrl).append(pageUrl.indexOf('?') >= 0 ? "&page=" : "?page=").append(paginationBean.getPage() - 1).append("\">");
		    	// enabled arrow
		    	sb.append("<img src=\"").append(imgRelRefs).append("/pgarrow_left_enabled.gif\"/>");
		    	sb.append("&nbsp;");
		    	sb.append("Prev.");
		    	sb.append("</a>");
		    }
		}
		
		sb.append("&nbsp;");
		
		// next page
		if (paginationBean.getPage() + 1 == paginationBean.getPageCount() || paginationBean.getPageCount() == 0) {
			// text
			sb.append("<span class=\"disabled\">Next</span>");
			// disabled arrow
			sb.append("&nbsp;<img src=\"").append(imgRelRefs).append("/pgarrow_right_disabled.gif\"/>");
		}
		else {
		    // Next is enabled when the page is not the last one and pageCount is non-zero. The
		    // form inputs reuse the goto_ names that the controller parses.
		    if (inForm) {
		    	// cannot really use <a>, need to use form
		    	
		    	// button
		    	sb.append("<input type=\"submit\" value=\"Next\" name=\"goto_").append(paginationBean.getPage() + 1).append("\"/>");
		    	// enabled arrow
		    	sb.append("<input type=\"image\" src=\"").append(imgRelRefs).append("/pgarrow_right_enabled.gif\" name=\"goto_").append(paginationBean.getPage() + 1).append("\"/>");
		    }
		    else {
		    	// we can use <a>
		    	sb.append("<a href=\"").append(pageUrl).append(pageUrl.indexOf('?') >= 0 ? "&page=" : "?page=").append(paginationBean.getPage() + 1).append("\">");
		    	sb.append("Next");
		    	sb.append("&nbsp;");
		    	// enabled arrow
		    	sb.append("<img src=\"").append(imgRelRefs).append("/pgarrow_right_enabled.gif\"/>");
				sb.append("</a>");
		    }
		}
		
		sb.append("&nbsp;&nbsp;&nbsp;");
		
		// page links
		sb.append("Page:");
		
		int currentPage = paginationBean.getPage();
		int nbPages = paginationBean.getPageCount();
		// center the current page among the linked pages
		int firstLinkedPage = Math.max(currentPage - maxLinkedPages / 2, 0);
		// Example with maxLinkedPages 4, page 0 and 3 pages: first = max(0 - 2, 0) = 0, last =
		// min(0 + 3, 2) = 2, and first stays max(2 - 3, 0) = 0. All three pages are listed and no
		// last shortcut follows.
		int lastLinkedPage = Math.min(firstLinkedPage + (maxLinkedPages - 1), nbPages - 1);
		// make sure that if last page is reached, we display the correct number of links
		firstLinkedPage = Math.max(lastLinkedPage - (maxLinkedPages - 1), 0);
		
		// With 0 pages lastLinkedPage is -1, so nothing is written after "Page:" and the shortcut
		// test below also fails.
		for (int i = firstLinkedPage; i <= lastLinkedPage; i++) {
			sb.append("&nbsp;");
			
			if (i == currentPage) {
				sb.append("<b>[");
				sb.append(i + 1);
				sb.append("]</b>");
			}
			else {
				if (inForm) {
					sb.append("<input type=\"submit\" value=\"").append(i + 1).append("\" name=\"goto_").append(i).append("\"/>");
				}
				else {
					sb.append("<a href=\"").append(pageUrl).append(pageUrl.indexOf('?') >= 0 ? "&page=" : "?page=").append(i).append("\">").append(i + 1).append("</a>");
				}
			}
		}
		// The only shortcut here is to the last page. "..." is written as plain text when a page
		// lies between: with 10 pages, a window ending at 4 gives "..." and then 10, while one
		// ending at 8 gives just 10.
		if (nbPages - 1 > lastLinkedPage) {
			sb.append("&nbsp;");
			if (nbPages - 2 > lastLinkedPage) {
				sb.append("...");
			}
			if (inForm) {
				sb.append("<input type=\"submit\" value=\"").append(nbPages).append("\" name=\"goto_").append(nbPages - 1).append("\"/>");
			}
			else {
				sb.append("<a href=\"").append(pageUrl).append(pageUrl.indexOf('?') >= 0 ? "&page=" : "?page=").append(nbPages - 1).append("\">").append(nbPages).append("</a>");
			}
		}
		
		// Closes the single paging div; there is no inner left div and no total to close.
		sb.append("</div>");
				
		JspWriter writer = pageContext.getOut();
		try {
			// The bar is written in one print and the body is skipped.
			writer.print(sb.toString());
			return SKIP_BODY;
		} 
		catch (IOException e) {
			throw new JspException(e);
		}
    }

	@Override
    public int doEndTag() throws JspException {
		return EVAL_PAGE;
	}
}
