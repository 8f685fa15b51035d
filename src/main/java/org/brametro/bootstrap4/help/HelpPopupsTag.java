package org.brametro.bootstrap4.help;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.springframework.web.servlet.support.RequestContextUtils;

/**
 * JSP Tag enclosing a set of help popup elements.
 *
 * <p>Attributes:
 * <ul>
 * <li>{@code resource}: Name of resource bundle containing contents for
 * the popups.
 * The resource bundle is searched for the locale corresponding to the
 * language of the current web pages.
 * </ul>
 *
 * <p>Contained in this tag are {@link HelpPopupTag} tags representing
 * small question marks on the web pages.
 * The selection of a question mark will open a popup box presenting
 * a help message.
 * The content of the help message is retrieved from the resource bundle.
 *
 * @see HelpPopupTag
 */
public class HelpPopupsTag extends TagSupport {

  public static final long serialVersionUID = 1;

  private String resource;

  /**
   * Per-request state: rebuilt in every doStartTag and kept out of serialization.
   */
  private transient ResourceBundle resourceBundle;

  public void setResource (String resource) {
    this.resource = resource;
  }

  /**
   * Package-private accessor read by nested HelpPopupTag instances.
   */
  ResourceBundle getResourceBundle() {
    return resourceBundle;
  }

  @Override
  public int doStartTag() throws JspException {
    HttpServletRequest httpRequest = (HttpServletRequest) pageContext.getRequest();
    Locale locale = RequestContextUtils.getLocale(httpRequest);
    // The locale comes from Spring's locale resolution for this request; getBundle falls back to
    // less specific locales and throws MissingResourceException when no bundle exists.
    resourceBundle = ResourceBundle.getBundle(resource, locale);
    // The body must be evaluated after the bundle is set, so nested tags can read it.
    return EVAL_BODY_INCLUDE;
  }

  @Override
  public int doEndTag() throws JspException {
    return EVAL_PAGE;
  }

}
