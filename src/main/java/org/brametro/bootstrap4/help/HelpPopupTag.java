package org.brametro.bootstrap4.help;

import java.util.MissingResourceException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.tags.form.TagWriter;
import org.springframework.web.util.HtmlUtils;

/**
 * JSP Tag rendering a help popup using Popover.
 *
 * <p>Attributes:
 * <ul>
 * <li>{@code help_id}: Resource bundle key of content of popup.
 * </ul>
 *
 * <p>Tag must be within a containing {@link HelpPopupsTag}.
 *
 * @see HelpPopupsTag
 */
public class HelpPopupTag extends TagSupport {

  public static final long serialVersionUID = 1;

  private static final Logger logger = Logger.getLogger (HelpPopupTag.class);

  /** The help_id specifies resource bundle key of content of the popup. */
  private String help_id;

  @Override
  public int doStartTag() throws JspException {
    // Walks up the tag nesting; the enclosing HelpPopupsTag has already run doStartTag, so its
    // bundle is loaded for this request.
    HelpPopupsTag parent = (HelpPopupsTag) findAncestorWithClass (this, HelpPopupsTag.class);
    if (null == parent)
      throw new JspException ("HelpTag must be embedded in HelpPopupsTag");
    String helpHtml = null;
    try {
      helpHtml = parent.getResourceBundle().getString(help_id);
    }
    catch (MissingResourceException e) {
      // A missing key only logs, and nothing is written, so the page still renders without this
      // question mark.
      logger.error ("Cannot find help popup content for help_id=" + help_id);
      return SKIP_BODY;
    }
    TagWriter tw = new TagWriter(pageContext);
    tw.startTag ("a");
    tw.writeAttribute ("tabindex", "0");
    tw.writeAttribute ("role", "button");
    tw.writeAttribute ("data-toggle", "popover");
    tw.writeAttribute ("data-trigger", "focus");
    // With data-html set, the popover renders the bundle text as HTML markup. The text is escaped
    // for the attribute; the browser decodes it back to that markup.
    tw.writeAttribute ("data-html", "true");
    tw.writeAttribute ("data-content", HtmlUtils.htmlEscape (helpHtml));
    tw.startTag ("i");
    tw.writeAttribute ("class", "fa fa-lg fa-question-circle");
    tw.writeAttribute ("aria-hidden", "true");
    // Passing true writes an explicit closing tag, so the empty icon element comes out as a start
    // and end tag rather than self-closed.
    tw.endTag (true);
    tw.endTag();
    return SKIP_BODY;
  }

  @Override
  public int doEndTag() throws JspException {
    return EVAL_PAGE;
  }

  public void setHelp_id (String help_id) {
    this.help_id = help_id;
  }

}
