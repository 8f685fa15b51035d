package org.brametro.bootstrap4.breadcrumb;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Un élément d'un menu 'breadcrumb'
 * 
 * <nea:breadcrumbitem url="/app/listing.html" label="Liste des projets de loi" />
 * 
 * url (optionnel) : relative au contexte de l'application, pas de lien si absente
 * label (obligatoire)
 */
public class BS4BreadcrumbItemTag extends TagSupport {

  public static final long serialVersionUID = 1L;

  private String url;

  private String label;

  public String getUrl() {
    return url;
  }
  public void setUrl(String url) {
    this.url = url;
  }
  public String getLabel() {
    return label;
  }
  public void setLabel(String label) {
    this.label = label;
  }

  @Override
  public int doEndTag() throws JspException {
    BS4BreadcrumbTag parent = (BS4BreadcrumbTag)findAncestorWithClass(this, BS4BreadcrumbTag.class);
    if(parent==null) {
      throw new JspException("'breadcrumbitem' tag not embedded in 'breadcrumb' tag ?");
    }
    parent.addItem(url,label);
    return EVAL_PAGE;
  }
}
