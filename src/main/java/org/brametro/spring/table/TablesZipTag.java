package org.brametro.spring.table;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.log4j.Logger;

/**
 * Used in order to create a zip file with all tables. It creates a link which
 * points to a servlet which will generate the zip file with all tables. Tables
 * rendered inside the body of this tag register themselves with it.
 * 
 * It is possible to have more than one tag like this one in the scope, you have
 * to just give different ID's.
 * 
 */
public class TablesZipTag extends TagSupport {

   public static final long serialVersionUID = 1L;

   /**
    * Log4j Logging
    */
   private static final Logger logger = Logger.getLogger(TablesZipTag.class);

   /* The zip id */
   private String zipId;

   /* CSS class which can be applied to the link */
   private String htmlDownloadLinkClass;

   /* Id generated from the current time when the tag starts */
   private String uniqueId;

   /* session attrs for tables */
   private List<String> tablesSessionAttrNames;

   @Override
   public int doStartTag() throws JspException {
      // A new id on every start keeps the session attribute and link of separate tag uses apart.
      // Two tags with the same zipId starting within the same millisecond would share one name.
      this.uniqueId = Long.toString(System.currentTimeMillis());

      // A fresh list is made rather than clearing the old one, because the old list may already
      // sit in the session. registerTable is only valid between doStartTag and doEndTag; outside
      // that window the list is null or belongs to another use.
      this.tablesSessionAttrNames = new ArrayList<String>();

      // The body must be evaluated so the nested tables render and register themselves before
      // doEndTag runs.
      return EVAL_BODY_INCLUDE;
   }

   /**
    * Stores the registered table names in the session and renders the download
    * link, if at least one table has been registered.
    * 
    * @throws JspException
    */
   @Override
   public int doEndTag() throws JspException {
      // With no registered tables, nothing goes into the session and no link is written.
      if (!tablesSessionAttrNames.isEmpty()) {

         HttpServletRequest httpRequest = (HttpServletRequest) pageContext
            .getRequest();
         String contextPath = httpRequest.getContextPath();

         /**
          * Put list of tables names into session, so in the servlet we can
          * reconstruct the list of the tables
          */
         HttpSession session = httpRequest.getSession(true);

         // The servlet rebuilds this name from the link's file name. For example, zipId "a" and
         // uniqueId "1700" give the attribute "all-tablesa_1700" and the link
         // ".../all-tables/a_1700.zip". A null zipId appears as "null" in both.
         String sessionAttributeName = "all-tables" + this.zipId + "_"
            + this.uniqueId;
         session.setAttribute(sessionAttributeName,
               tablesSessionAttrNames);
         logger.debug("Tables IDs stored in session, attribute=["
            + sessionAttributeName + "] (" + tablesSessionAttrNames.size()
            + " tables)");

         /* Now we create a tag which will simple be put inline */
         StringBuilder sb = new StringBuilder();
         /* Beginning of a link */

         sb.append("<p>");

         sb.append("<a href=\"");

         /* Here is the address pattern */
         sb.append(contextPath).append("/all-tables/").append(
               this.zipId).append('_').append(this.uniqueId).append(".zip");

         /* If we have custom class for the link ... */
         if (this.htmlDownloadLinkClass != null) {
            // This closes the href quote and opens the class quote, which the ">" appended below
            // closes.
            sb.append("\" class=\"").append(this.htmlDownloadLinkClass);
         }

         sb.append("\">");

         /* As a label we use the hard-wired string */
         sb.append("Download all tables");

         /* Close the link */
         sb.append("</a>");

         sb.append("</p>");

         JspWriter writer = this.pageContext.getOut();
         try {
            writer.print(sb.toString());
         }
         catch (IOException e) {
            throw new JspException(e);
         }

      }
      return EVAL_PAGE;
   }

   @Override
   public void release() {
      super.release();

      // Dropping the list means registerTable fails until the next doStartTag.
      this.tablesSessionAttrNames = null;
   }

   /**
    * The id of the zip file. This is important if we have more tags working on
    * one page.
    * 
    * @param zipId
    *           the unique zip id
    */
   public void setZipId(String zipId) {
      this.zipId = zipId;
   }

   /**
    * The name of the CSS class of the link. If this is null (the default) a
    * simple HTML link will be rendered.
    * 
    * @param htmlDownloadLinkClass
    *           name of the CSS class, NULL is default
    */
   public void setDownloadLinkClass(String htmlDownloadLinkClass) {
      this.htmlDownloadLinkClass = htmlDownloadLinkClass;
   }

   /**
    * Each Table should register itself by this method
    * 
    * @param tableSessionAttrName
    */
   public void registerTable(String tableSessionAttrName) {
      this.tablesSessionAttrNames.add(tableSessionAttrName);
   }
}
