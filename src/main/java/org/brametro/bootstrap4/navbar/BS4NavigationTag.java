/*
 * Renders a Bootstrap 4 navbar as one HTML string when the end tag is reached. It fetches a
 * Navigation bean by name from the Spring web application context and works out the current path
 * within the application. It then writes an optional corner ribbon taken from JNDI environment
 * entries, the nav element with brand and logo, and an optional important-message popover taken
 * from a request attribute. After that come up to three menu groups built by navigationGroup,
 * which uses lvlLink for single links. The page path picks the active level through
 * NavigationLevel.getMatchingLevel, and isDescendantOrSelf marks each item containing it.
 */
package org.brametro.bootstrap4.navbar;

import java.io.IOException;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.log4j.Logger;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.support.RequestContextUtils;
import org.springframework.web.util.HtmlUtils;

/**
 * JSP Tag supporting navigation elements and banners
 * for the "nea" layout.
 */
public class BS4NavigationTag extends TagSupport {
 
    private static final Logger logger = Logger.getLogger(BS4NavigationTag.class);

    private static final long serialVersionUID = 1;

    /** Information to present a corner ("slanted") banner over the web
     * page. */
    private static class CornerRibbon {

        /**
         * Used only when a ribbon label exists but no ribbonStyle entry can be looked up.
         */
        private static final String DEFAULT_STYLE = "background:#ff0; color:#00f; border-color:#00f;";

        private final String label;

        private final String style;

        /**
         * Both values pass through normalize, so a blank label counts as absent and isPresent
         * returns false.
         */
        private CornerRibbon(String label, String style) {
            this.label = normalize(label);
            this.style = normalize(style);
        }

        /**
         * Trims the value and turns an empty result into null, e.g. "  Test  " becomes "Test" and
         * "   " becomes null.
         */
        private static String normalize(String str) {
            if (str == null) {
                return null;
            }
            str = str.trim();
            return str.isEmpty() ? null : str;
        }

        /**
         * The style is looked up only after a label has been found; without a label it returns an
         * empty ribbon at once. A found label with no style entry falls back to DEFAULT_STYLE.
         */
        public static CornerRibbon lookupFromContext() {
            String label = null;
            String style;
            try {
                label = InitialContext.doLookup("java:comp/env/nea/ribbonLabel");
                style = null;
            } catch (NamingException e) {
                logger.debug("No 'nea/ribbonLabel' in environment");
                return new CornerRibbon(null, null);
            }
            try {
                style = InitialContext.doLookup("java:comp/env/nea/ribbonStyle");
            } catch (NamingException e) {
                logger.debug("No 'nea/ribbonStyle' in environment, use default");
                style = DEFAULT_STYLE;
            }
            return new CornerRibbon(label, style);
        }

        public boolean isPresent() {
            return label != null;
        }
    }

    /**
     * Spring bean name of the Navigation to render; it must be set before doEndTag runs, which
     * rejects null.
     */
    private String navigationBeanName;

    public String getNavigationBeanName() {
        return navigationBeanName;
    }

    public void setNavigationBeanName(String navigationBeanName) {
        this.navigationBeanName = navigationBeanName;
    }

    /**
     * All markup is produced here; TagSupport's default doStartTag skips the body, so the tag
     * contributes nothing else.
     */
    @Override
    public int doEndTag() throws JspException {
        HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
        if (navigationBeanName == null) {
            throw new JspException("Missing value for attribute 'navigationBeanName'");
        }
        String contextPath = request.getContextPath();
        // Taken from the forward attribute because, after a forward to the JSP, the request URI
        // names the JSP rather than the page the user asked for. Without a forward, the request URI
        // is that page.
        String currentPath = (String) request
            .getAttribute("javax.servlet.forward.request_uri");
        // Without a forward attribute the request URI itself is the page path.
        if (currentPath == null) {
            currentPath = request.getRequestURI();
        }
        // Stays null when the path does not begin with the context path. For example, context
        // "/app" and path "/app/admin/users" give "/admin/users", and at the root context "" the
        // whole path is kept.
        String pathWithinApplication = null;
        if (currentPath.startsWith(contextPath)) {
            pathWithinApplication = currentPath.substring(contextPath.length());
        } else {
            logger.warn("Cannot extract application path from ["
                + currentPath + "]");
        }
        // Passing false means no session is created, so session can be null; it is handed on to
        // access predicates and label suppliers, which receive that null.
        HttpSession session = request.getSession(false);
        WebApplicationContext springContext
            = RequestContextUtils.findWebApplicationContext(request);
        Navigation navigation = (Navigation) springContext.getBean(navigationBeanName);
        // Looked up again on every render, so environment changes need no restart of this tag.
        CornerRibbon ribbon = CornerRibbon.lookupFromContext();
        String neaImportantMessage 
          = (String) request.getAttribute ("org.brametro.spring.web.NeaImportantMessage");
        StringBuilder sb = new StringBuilder();
        // The ribbon is written before the nav element, outside the navbar markup.
        if (ribbon.isPresent()) {
            sb.append ("<div class=\"corner-ribbon\" style=\"")
                .append (ribbon.style).append ("\">")
                .append (ribbon.label).append ("</div>\n");
        }
        // The class list joins the style, text scheme and background class, e.g. FIXED_TOP, DARK
        // and a background class "bg-dark" give "navbar fixed-top navbar-expand-lg navbar-dark
        // bg-dark".
        sb.append ("<nav id=\"mainNav\" class=\"navbar ")
          .append (navigation.getStyle().getCssClass()) // fixed-top static-top
          .append (" navbar-expand-lg ")
          .append (navigation.getColorSchemeText().getCssClass()) // navbar-dark / navbar-light
          .append (' ')
          .append (navigation.getColorSchemeBackgroundClass())
          .append ("\">\n");
        // Opens the container div; the matching close further down checks the same flag, so both
        // must stay in step.
        if (navigation.isInContainer()) {
            sb.append ("  <div class=\"container\">\n");
        }
        // navbar-brand:
        // At the root context the path is empty, so the brand links to "/".
        sb.append ("  <a class=\"navbar-brand\" href=\"")
            .append (contextPath.isEmpty() ? "/" : contextPath).append ("\">");
        // The logo path is relative to the context, so the context path is put in front of it.
        if (navigation.getLogoContextRelPath() != null) {
            sb.append ("<img src=\"").append (contextPath)
                .append (navigation.getLogoContextRelPath()).append ("\"> ");
        }
        sb.append (navigation.getBrand()).append ("</a>\n");
        // important message popover:
        if (neaImportantMessage != null) {
          // The message is HTML-escaped for both the data-content and aria-label attributes, so
          // quotes and markup in it cannot break out of the attribute.
          sb.append ("  <button id=\"popover-nea-important-message\" type=\"button\" class=\"btn btn-sm btn-danger\" data-toggle=\"popover\" title=\"Message\"");
          sb.append (" data-content=\"").append (HtmlUtils.htmlEscape(neaImportantMessage)).append ('"');
          sb.append (" aria-label=\"").append (HtmlUtils.htmlEscape(neaImportantMessage)).append ('"');
          sb.append ("><i class=\"fa fa-exclamation-circle\" aria-hidden=\"true\"></i></button>\n");
        }
        // navbar-toggler:
        sb.append ("  <button class=\"navbar-toggler\" type=\"button\" data-toggle=\"collapse\" data-target=\"#navbarNEA\" aria-controls=\"navbarNEA\" aria-expanded=\"false\" aria-label=\"Toggle navigation\">\n");
        sb.append ("    <span class=\"navbar-toggler-icon\"></span>\n");
        sb.append ("  </button>\n");
        // navbar-collapse:
        sb.append ("  <div class=\"collapse navbar-collapse\" id=\"navbarNEA\">\n");
        // left navbar:
        if (navigation.getTopLeft() != null) {
          // Groups are written in the order left, side, right; "ml-auto" on the right group pushes
          // it to the far side of the collapse area.
          sb.append (navigationGroup (
            session, contextPath,
            navigation.getTopLeft(), pathWithinApplication, "navbar-nav", true));
        }
        // Side navigation:
        if (navigation.getSide() != null) {
            // Passing false makes submenus render as collapsible nested lists instead of
            // dropdowns.
            sb.append (navigationGroup (
                session, contextPath,
                navigation.getSide(), pathWithinApplication, "sidebar-nav navbar-nav",
                false));
        }
        // right navbar:
        if (navigation.getTopRight() != null) {
          sb.append (navigationGroup (
            session, contextPath,
            navigation.getTopRight(), pathWithinApplication, "navbar-nav ml-auto", true));
        }
        // navbar-collapse:
        sb.append ("  </div>\n");
        if (navigation.isInContainer()) {
            sb.append ("  </div>\n");
        }
        sb.append ("</nav>\n");
        // The whole navbar is printed in one call, and an IOException from the writer is wrapped
        // in a JspException.
        JspWriter writer = pageContext.getOut();
        try {
            writer.print(sb.toString());
        } catch (IOException e) {
            throw new JspException(e);
        }
        return EVAL_PAGE;
    }

    /**
     * Renders the visible children of root and their visible children, two levels deep, as one ul
     * of the given class. The root itself is not shown. Visibility comes from
     * getSubLevels(session), while the current level is searched in the full, unfiltered tree;
     * items are marked active when it lies at or below them, including deeper levels that are not
     * rendered.
     */
    private String navigationGroup (
        HttpSession session, String contextPath,
        NavigationLevel root, String pathWithinApplication,
        String groupCssClass, boolean lvl2DropDown) {
        NavigationLevel currentNavLevel = root.getMatchingLevel (pathWithinApplication);
        StringBuilder sb = new StringBuilder();
        sb.append ("    <ul class=\"").append (groupCssClass).append ("\">\n");
        // Menu ids are numbered from 1 per call, giving navbarMenu1, navbarMenu2 and so on.
        int iId = 1;
        for (NavigationLevel lvl : root.getSubLevels (session)) {
            // lvl already passed getSubLevels' filter, which keeps only leaves or levels with a
            // visible child, so an empty result here means lvl has no children at all.
            if (lvl.getSubLevels (session).length == 0) {
                // no dropdowns - simple menu item:
                boolean isInside = lvl.isDescendantOrSelf (currentNavLevel);
                sb.append ("      <li class=\"nav-item")
                    .append (isInside ? " active" : "")
                    .append ("\">").append (lvlLink (session, contextPath, lvl, "nav-link"))
                    .append ("</li>\n");
            }
            else {
                // level with a sub menu
                boolean isInside = lvl.isDescendantOrSelf (currentNavLevel);
                String id = "navbarMenu" + iId++;
                sb.append ("      <li class=\"nav-item");
                // In dropdown mode the li carries "active"; in sidebar mode the nested list gets
                // "show" and the link gets aria-expanded="true" instead.
                if (lvl2DropDown) {
                    sb.append (" dropdown").append (isInside ? " active" : "");
                }
                sb.append ("\">\n");
                // In collapse mode href "#id" targets the nested list, whose id is set to the same
                // value below.
                sb.append ("        <a class=\"nav-link")
                    .append (lvl2DropDown ? " dropdown-toggle" : " nav-link-collapse")
                    .append ("\" aria-expanded=\"").append (isInside ? "true" : "false")
                    .append ("\" data-toggle=\"").append (lvl2DropDown ? "dropdown" : "collapse")
                    .append ("\" href=\"#").append (id).append ("\">");
                if (lvl.getFontAwesomeIcon() != null) {
                    sb.append ("<i class=\"fa fa-fw fa-")
                            .append (lvl.getFontAwesomeIcon())
                            .append ("\"></i> ");
                }
                sb.append (lvl.getLabel (session)).append ("</a>\n");
                if (lvl2DropDown) {
                    sb.append ("        <div class=\"dropdown-menu")
                        // class="dropdown-menu ... active"
                        .append (isInside ? " active" : "");
                }
                else {
                    sb.append ("        <ul class=\"sidebar-second-level collapse")
                        // class="sidebar-second-level collapse ... show"
                        .append (isInside ? " show" : "")
                        .append("\" id=\"").append (id);
                }
                // Closes the opening tag of either the dropdown div or the sidebar list.
                sb.append ("\" aria-labelledby=\"").append (id).append ("\">\n");
                // sub menu items:
                for (NavigationLevel lvl2 : lvl.getSubLevels (session)) {
                    boolean isInside2 = lvl2.isDescendantOrSelf (currentNavLevel);
                    if (lvl2DropDown) {
                        // E.g. an item containing the current level gets "dropdown-item active".
                        String itemCssClasses = "dropdown-item" + (isInside2 ? " active" : "");
                        sb.append ("          ")
                                .append (lvlLink (session, contextPath, lvl2, itemCssClasses))
                                .append('\n');
                    }
                    else {
                        // Sidebar items are wrapped in li elements that carry "active", and their
                        // link is rendered with no class.
                        sb.append ("          <li")
                            .append (isInside2 ? " class=\"active\"" : "").append (">\n");
                        sb.append ("            ")
                                .append (lvlLink (session, contextPath, lvl2, null))
                                .append ('\n');
                        sb.append ("          </li>\n");
                    }
                }
                // Closes whichever element was opened for the submenu, div for dropdowns and ul
                // for the sidebar.
                sb.append ("        </").append(lvl2DropDown ? "div" : "ul").append(">\n");
                sb.append("      </li>\n");
            }
        }
        sb.append ("    </ul>\n");
        return sb.toString();
    }

    /**
     * A level with a URL becomes an anchor to the context path plus relativeUrl, with cssClass if
     * given. A level without a URL becomes a span of class nav-link, and cssClass is ignored. An
     * icon name such as "home" gives the class "fa fa-fw fa-home" before the label.
     */
    private String lvlLink (
        HttpSession session, String contextPath,
        NavigationLevel lvl, String cssClass) {
        StringBuilder sb = new StringBuilder();
        if (lvl.getRelativeUrl() != null) {
            sb.append ("<a");
            if (cssClass != null) {
                sb.append (" class=\"").append (cssClass).append ('"');
            }
            sb.append (" href=\"").append (contextPath)
                    .append (lvl.getRelativeUrl()).append ("\">");
        }
        else {
            sb.append ("<span class=\"nav-link\">");
        }
        if (lvl.getFontAwesomeIcon() != null) {
            sb.append ("<i class=\"fa fa-fw fa-")
                .append (lvl.getFontAwesomeIcon())
                .append ("\"></i> ");
        }
        sb.append (lvl.getLabel (session));
        // Closes the element chosen above using the same URL test, so the tags always match.
        if (lvl.getRelativeUrl() != null) {
            sb.append ("</a>");
        }
        else {
            sb.append ("</span>");
        }
        return sb.toString();
    }
}
