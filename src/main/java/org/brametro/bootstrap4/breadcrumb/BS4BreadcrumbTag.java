/*
 * Renders a Bootstrap breadcrumb nav. doStartTag empties the item list and marks the tag as open,
 * addItem appends url/label pairs only while it is open, and doEndTag writes them as a nav/ol list
 * of li entries, then marks it closed. The last entry gets the active class, entries with a url
 * are wrapped in a link prefixed by the context path, and labels are HTML-escaped.
 */
package org.brametro.bootstrap4.breadcrumb;

import java.io.Serializable;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.springframework.web.servlet.tags.form.TagWriter;
import org.springframework.web.util.HtmlUtils;

/**
 * Un menu <nav> bootstrap de type "breadcrumb"
 * 
        <nea:breadcrumb>
         <nea:breadcrumbitem url="/app/listing.html" label="Liste des projets de loi" />
         <nea:breadcrumbitem label="Projet de loi #${pj.id}" />
       </nea:breadcrumb>

imbrication de sous éléments:
  'breadcrumbitem'
 */
public class BS4BreadcrumbTag extends BodyTagSupport {
  
  public static final long serialVersionUID = 1L;
  
  /**
   * An entry: url may be null, in which case it is rendered as plain text; label is mandatory.
   */
  private static class Item implements Serializable {
	public static final long serialVersionUID = 1L;

	private final String url;
	private final String label;
	
	public Item(String url,String label) {
	  if(label==null) {
		throw new IllegalArgumentException("label is null");
	  }
	  this.url = url;
	  this.label = label;
	}
	
	public String getUrl() {
	  return url;
	}
	public String getLabel() {
	  return label;
	}
  }
  
  private final ArrayList<Item> items = new ArrayList<>();
  /**
   * True between doStartTag and doEndTag; addItem needs it, and doStartTag uses it to reject
   * nested breadcrumbs.
   */
  private boolean inside = false;
  
  /**
   * Un élément du menu
   */
  public void addItem(String url,String label) throws JspException {
	if(label==null) {
	  throw new IllegalArgumentException("label is null");
	}
	if(!inside) {
	  throw new JspException("'breadcrumbitem' tag not embedded in 'breadcrumb' tag ?");
	}
	items.add(new Item(url,label));
  }
	
  @Override
  public int doStartTag() throws JspException {
    if(inside) {
      throw new JspException("Cannot nest 'breadcrumb' tags");
    }
	// doEndTag does not clear the list, so a reused instance would otherwise repeat the previous
	// entries.
	items.clear();
	inside = true;
	return super.doStartTag();
  }
  
  
  @Override
  public int doEndTag() throws JspException {
    HttpServletRequest httpRequest
    = (HttpServletRequest) pageContext.getRequest();
    String contextPath = httpRequest.getContextPath(); 
    TagWriter tw = new TagWriter(pageContext);
	tw.startTag("nav");
	  tw.writeAttribute("role", "navigation");
	  tw.writeAttribute("aria-label", "breadcrumb");
	  tw.startTag("ol");
	    tw.writeAttribute("class", "breadcrumb");
		for(int i=0; i<items.size(); i++) {
		  Item item = items.get(i);
		  // With three entries, only index 2 is active.
		  boolean active = i==items.size()-1; 
		  tw.startTag("li");
		    tw.writeAttribute("class",active ? "breadcrumb-item active" : "breadcrumb-item");
		    if(item.getUrl()!=null) {
              tw.startTag("a");
                // Example: context "/ctx" and url "/app/listing.html" give
                // "/ctx/app/listing.html".
                tw.writeAttribute("href", contextPath+item.getUrl());
            }
		    tw.appendValue(HtmlUtils.htmlEscape(item.getLabel()));
            // Same null test as above, so the a is closed only when it was opened.
            if(item.getUrl()!=null) {
		    tw.endTag(); // fin 'a'
            }
		  tw.endTag(); // fin 'li'
		}
	  tw.endTag(); // fin 'ol'
	tw.endTag(); // fin 'nav''
				
	// Reset so that a later doStartTag on this instance is not taken for nesting.
	inside = false;
	return super.doEndTag();
  }
}
