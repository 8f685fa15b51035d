/*
 * Renders a pagination bar as one HTML string for the bean held by the enclosing context tag:
 * previous and next controls, a window of numbered page links with shortcuts to the first and last
 * page, and optionally the total element count. In form mode each control is a submit or image
 * input named goto_<page>, which PaginationController's handler parses back into the target page;
 * otherwise each is a link carrying a page query parameter. Pages are zero-based in the bean and
 * shown one-based.
 */
package org.brametro.spring.pagination;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

public class PaginationPageLinksTag extends TagSupport {
	
	public static final long serialVersionUID = 1L;
	
	/**
	 * Width of the numbered link window. If it is left at 0, lastLinkedPage ends one below
	 * firstLinkedPage, so the loop writes no numbered links and only the first and last shortcuts
	 * can appear.
	 */
	private int maxLinkedPages;
	
	private boolean showElementCount = false;
	
	public int getMaxLinkedPages() {
		return maxLinkedPages;
	}

	public void setMaxLinkedPages(int maxLinkedPages) {
		this.maxLinkedPages = maxLinkedPages;
	}

	public boolean isShowElementCount() {
		return showElementCount;
	}

	public void setShowElementCount(boolean showElementCount) {
		this.showElementCount = showElementCount;
	}

	@Override
    public int doStartTag() throws JspException {
		
		// Everything rendered comes from the context tag, so the tag fails at once outside one.
		PaginationContextTag parent = (PaginationContextTag) findAncestorWithClass(this, PaginationContextTag.class);
		if (parent == null) {
			throw new JspException("'pageLinks' tag must be embedded in 'context' tag");
		}
		
		PaginationBean<?, ?> paginationBean = parent.getPaginationBean();
		String imgRelRefs = parent.getImgRelRefs();
		boolean inForm = parent.isInForm();
		String pageUrl = parent.getLinkRelRefs();
		// Every href in link mode is built on this URL; form mode submits the enclosing form
		// instead and needs no URL.
		if (!inForm && pageUrl == null) {
			throw new JspException("'linkRelRefs' attribute of 'context' tag must be specified with 'inForm'=false");
		}
		
		StringBuilder sb = new StringBuilder();
		
		sb.append("<div id=\"paging\">");
		
		sb.append("<div class=\"left\">");
		
		// previous page
		if (paginationBean.getPage() == 0) {
			// disabled arrow
			sb.append("<img src=\"").append(imgRelRefs).append("/pgarrow_left_disabled.gif\"/>");
			sb.append("&nbsp;");
			// text
			sb.append("<span class=\"disabled\">Prev.</span>");
		}
		else {
		    // Both inputs carry the same goto_ name. The controller strips an image submit suffix
		    // such as .x before parsing the number, so a click on either one selects the same
		    // page.
		    if (inForm) {
		    	// cannot really use <a>, need to use form
		    	
		    	// enabled arrow
		    	sb.append("<input type=\"image\" src=\"").append(imgRelRefs).append("/pgarrow_left_enabled.gif\" name=\"goto_").append(paginationBean.getPage() - 1).append("\"/>");
		    	// button
		    	sb.append("<input type=\"submit\" value=\"Prev.\" name=\"goto_").append(paginationBean.getPage() - 1).append("\"/>");
		    }
		    else {
		    	// we can use <a>
		    	sb.append("<a href=\"").append(pageUrl);
		    	// If the URL already holds a query string, even one alone such as "?x=1", '&' is used.
		    	if (pageUrl.indexOf('?') >= 0) {
		    		sb.append('&');
		    	}
		    	else {
		    		sb.append('?');
		    	}
		    	// This branch is reached only when the current page is not 0, so it links to page
		    	// minus one.
		    	sb.append("page=").append(paginationBean.getPage() - 1).append("\">");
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
		    // Reached when the current page is not the last one and pageCount is not 0; for
		    // example, page 3 with pageCount 4 would have disabled Next, since 3 + 1 == 4.
		    if (inForm) {
		    	// cannot really use <a>, need to use form
		    	
		    	// button
		    	sb.append("<input type=\"submit\" value=\"Next\" name=\"goto_").append(paginationBean.getPage() + 1).append("\"/>");
		    	// enabled arrow
		    	sb.append("<input type=\"image\" src=\"").append(imgRelRefs).append("/pgarrow_right_enabled.gif\" name=\"goto_").append(paginationBean.getPage() + 1).append("\"/>");
		    }
		    else {
		    	// we can use <a>
		    	sb.append("<a href=\"").append(pageUrl);
		    	if (pageUrl.indexOf('?') >= 0) {
		    		sb.append('&');
		    	}
		    	else {
		    		sb.append('?');
		    	}
		    	sb.append("page=").append(paginationBean.getPage() + 1).append("\">");
		    	sb.append("Next");
		    	sb.append("&nbsp;");
		    	// enabled arrow
		    	sb.append("<img src=\"").append(imgRelRefs).append("/pgarrow_right_enabled.gif\"/>");
				sb.append("</a>");
		    }
		}
		
		sb.append("&nbsp;&nbsp;&nbsp;");
		
		// With no elements the whole numbered section, including the "Page:" label, is left out,
		// and only the previous and next controls are written.
		if (paginationBean.getElementCount() > 0) {
			// page links
			sb.append("Page:");
			
			int currentPage = paginationBean.getPage();
			int nbPages = paginationBean.getPageCount();
			// center the current page among the linked pages
			int firstLinkedPage = Math.max(currentPage - maxLinkedPages / 2, 0);
			// Example with maxLinkedPages 5, page 8 and 10 pages: first = max(8 - 2, 0) = 6, last
			// = min(6 + 4, 9) = 9, then first is pulled back to max(9 - 4, 0) = 5. That gives
			// pages 5..9, shown as 6..10, so the window keeps five links near the end.
			int lastLinkedPage = Math.min(firstLinkedPage + (maxLinkedPages - 1), nbPages - 1);
			// make sure that if last page is reached, we display the correct number of links
			firstLinkedPage = Math.max(lastLinkedPage - (maxLinkedPages - 1), 0);
			
			// A shortcut to page 0 appears only when the window does not already start there. The
			// label gains "..." when pages are skipped: a window starting at 5 gives "1...", and
			// one starting at 1 gives plain "1".
			if (firstLinkedPage > 0) {
				sb.append("&nbsp;");
				
				String label = (firstLinkedPage > 1 ? "1..." : "1");
				if (inForm) {
					sb.append("<input type=\"submit\" value=\"").append(label).append("\" name=\"goto_0\"/>");
				}
				else {
					sb.append("<a href=\"").append(pageUrl);
	    			if (pageUrl.indexOf('?') >= 0) {
	    				sb.append('&');
	    			}
	    			else {
	    				sb.append('?');
	    			}
					sb.append("page=0\">").append(label).append("</a>");
				}
 			}

			// The current page is written bold in brackets rather than as a control. Every other
			// page becomes a goto_ submit or a page link with a one-based label.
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
						sb.append("<a href=\"").append(pageUrl);
		    			if (pageUrl.indexOf('?') >= 0) {
		    				sb.append('&');
		    			}
		    			else {
		    				sb.append('?');
		    			}
		    			sb.append("page=").append(i).append("\">").append(i + 1).append("</a>");
					}
				}
			}
			
			// Mirrors the first-page shortcut: it is shown when the window ends before nbPages -
			// 1. With 10 pages, a window ending at 4 gives the label "...10" because 8 > 4, and
			// one ending at 8 gives "10".
			if (nbPages - 1 > lastLinkedPage) {
				sb.append("&nbsp;");
				
				String label = (nbPages - 2 > lastLinkedPage ? "..." + Integer.toString(nbPages) : Integer.toString(nbPages));
				if (inForm) {
					sb.append("<input type=\"submit\" value=\"").append(label).append("\" name=\"goto_").append(nbPages - 1).append("\"/>");
				}
				else {
					sb.append("<a href=\"").append(pageUrl);
	    			if (pageUrl.indexOf('?') >= 0) {
	    				sb.append('&');
	    			}
	    			else {
	    				sb.append('?');
	    			}
					sb.append("page=").append(nbPages - 1).append("\">").append(label).append("</a>");
				}
			}
		}
		
		sb.append("</div>");
		
		// right part
		if (isShowElementCount()) {
			// The total is written only when showElementCount is set, and that flag defaults to
			// false.
			sb.append("<div class=\"right\">Total:&nbsp;").append(paginationBean.getElementCount()).append("</div>");
		}
		
		sb.append("</div>");
		
		// The whole bar goes out in one print. SKIP_BODY is returned because the tag renders no
		// body.
		JspWriter writer = pageContext.getOut();
		try {
			writer.print(sb.toString());
			return SKIP_BODY;
		} 
		catch (IOException e) {
			// Write failures are rethrown as JspException so the JSP engine treats them as tag
			// errors.
			throw new JspException(e);
		}
    }

	@Override
    public int doEndTag() throws JspException {
		return EVAL_PAGE;
	}
}
