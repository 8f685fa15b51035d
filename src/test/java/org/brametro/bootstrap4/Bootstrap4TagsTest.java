/*
 * Renders each Bootstrap 4 tag on a Page and compares the exact markup written to the mock
 * response, or checks parts of it where the markup is long. Nested tags run inside the parent's
 * body lambda with that parent passed in, as a container would. Misplaced tags are expected to
 * throw JspException.
 */
package org.brametro.bootstrap4;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.jsp.JspException;

import org.brametro.TestSupport.Page;
import org.brametro.bootstrap4.badge.BS4CountBadgeTag;
import org.brametro.bootstrap4.badge.BS4CountsBadgeTag;
import org.brametro.bootstrap4.breadcrumb.BS4BreadcrumbItemTag;
import org.brametro.bootstrap4.breadcrumb.BS4BreadcrumbTag;
import org.brametro.bootstrap4.cryptmail.CryptMailTag;
import org.brametro.bootstrap4.help.HelpPopupTag;
import org.brametro.bootstrap4.help.HelpPopupsTag;
import org.brametro.bootstrap4.navbar.BS4NavigationTag;
import org.brametro.bootstrap4.navbar.Navigation;
import org.brametro.bootstrap4.navbar.NavigationLevel;
import org.brametro.bootstrap4.navbar.NavigationLevelDyn;
import org.junit.jupiter.api.Test;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;
import org.springframework.web.context.support.StaticWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * Silences deprecation warnings for the APIs this class calls.
 */
@SuppressWarnings("deprecation")
class Bootstrap4TagsTest {

    /**
     * Building with a negative count already throws JspException from a setter, and the last
     * assertion of countBadge relies on that.
     */
    static BS4CountBadgeTag count(int nb, String labels, String labelsShort) throws JspException {
        BS4CountBadgeTag count = new BS4CountBadgeTag();
        count.setNb(nb);
        count.setLabels(labels);
        count.setLabelsShort(labelsShort);
        return count;
    }

    /**
     * Each call uses a fresh Page, so the returned markup holds only this tag's output.
     */
    static String render(BS4CountBadgeTag count) throws Exception {
        Page page = new Page();
        page.run(count, null);
        return page.output();
    }

    @Test
    void countBadge() throws Exception {
        assertEquals("<span class=\"badge badge-secondary ml-auto\">1 projet</span>", render(count(1, "projet|projets", null)));
        // With a short label the count is written twice: the full label shows from the lg
        // breakpoint up and the short one below it.
        assertEquals("<span class=\"badge badge-secondary ml-auto\"><span class=\"d-none d-lg-block\">3 projets</span>"
                + "<span class=\"d-lg-none\">3 proj.</span></span>", render(count(3, "projet|projets", "proj.")));
        // A zero count writes nothing at all.
        assertEquals("", render(count(0, "projet|projets", null)));
        assertThrows(JspException.class, () -> count(-1, "projet", null));
    }

    @Test
    void countsBadgeJoinsCountsWithSharedLabel() throws Exception {
        Page page = new Page();
        BS4CountsBadgeTag badge = new BS4CountsBadgeTag();
        badge.setLabels("sélectionné|sélectionnés");
        badge.setBadgeStyle("badge-info");
        // The child counts write nothing of their own. The single expected span holds both counts
        // joined with a comma and the shared label, with œ and é written as HTML entities.
        page.run(badge, null, () -> {
            page.run(count(3, "projet|projets", null), badge);
            page.run(count(2, "nœud|nœuds", null), badge);
        });
        assertEquals("<span class=\"badge badge-info ml-auto\">3 projets, 2 n&oelig;uds s&eacute;lectionn&eacute;s</span>",
                page.output());
    }

    @Test
    void cryptMailHidesTheAddress() throws Exception {
        Page page = new Page();
        CryptMailTag mail = new CryptMailTag();
        mail.setEmail("john@example.org");
        mail.setSubject("Hi there");
        page.run(mail, null);
        String out = page.output();
        assertFalse(out.contains("john@"), out);
        // The whole output must be one script that passes an escaped payload to unescape and eval.
        Matcher payload = Pattern.compile("^<script type=\"text/javascript\">eval\\(unescape\\('([^']*)'\\)\\)</script>").matcher(out);
        assertTrue(payload.find(), out);
        String script = URLDecoder.decode(payload.group(1), "ISO-8859-1");
        // The decoded script holds three string parts written in the order a, b, c. Joined that
        // way they must give the full mailto link, with the subject's space encoded as %20.
        Matcher parts = Pattern.compile("var b='(.*)';var c='(.*)';var a='(.*)';document.write\\(a\\+b\\+c\\);").matcher(script);
        assertTrue(parts.matches(), script);
        assertEquals("<a href=\"mailto:john@example.org?subject=Hi%20there\">john@example.org</a>",
                parts.group(3) + parts.group(1) + parts.group(2));
    }

    @Test
    void navigationMarksActiveItemAndBuildsDropdowns() throws Exception {
        // The root level holds a plain link, a Menu with a static and a dynamic child, and an
        // entry whose predicate is always false; the last level argument ends up in the sidebar
        // markup asserted below.
        Navigation navigation = new Navigation(Navigation.Style.FIXED_TOP, Navigation.ColorSchemeText.DARK, "bg-dark", true,
                null, "Brand", new NavigationLevel(null, "root",
                        new NavigationLevel("list", "List", "/list.html"),
                        new NavigationLevel(null, "Menu", new NavigationLevel(null, "A", "/a.html"),
                                new NavigationLevelDyn(null, session -> "Dyn", "/b.html")),
                        new NavigationLevel(null, "Hidden", "/hidden.html", session -> false)),
                null, new NavigationLevel(null, "side", new NavigationLevel(null, "Side", new NavigationLevel(null, "S1", "/s1.html"))));
        // The tag finds the bean by name in the Spring context that the request carries under
        // DispatcherServlet's context attribute.
        StaticWebApplicationContext spring = new StaticWebApplicationContext();
        spring.getBeanFactory().registerSingleton("navigation", navigation);
        spring.refresh();
        Page page = new Page();
        page.request.setContextPath("/app");
        // The forward request URI attribute stands for the current page, so List is marked active
        // even though the request URI itself is unset.
        page.request.setAttribute("javax.servlet.forward.request_uri", "/app/list.html");
        page.request.setAttribute(DispatcherServlet.WEB_APPLICATION_CONTEXT_ATTRIBUTE, spring);
        // This message attribute reappears, escaped, in a data-content attribute.
        page.request.setAttribute("org.brametro.spring.web.NeaImportantMessage", "Stop <now>");
        BS4NavigationTag tag = new BS4NavigationTag();
        tag.setNavigationBeanName("navigation");
        page.run(tag, null);
        String out = page.output();
        assertTrue(out.startsWith("<nav id=\"mainNav\" class=\"navbar fixed-top navbar-expand-lg navbar-dark bg-dark\">"), out);
        assertTrue(out.contains("<li class=\"nav-item active\"><a class=\"nav-link\" href=\"/app/list.html\">"
                + "<i class=\"fa fa-fw fa-list\"></i> List</a></li>"), out);
        assertTrue(out.contains("<li class=\"nav-item dropdown\">"), out);
        assertTrue(out.contains("<a class=\"dropdown-item\" href=\"/app/a.html\">A</a>"), out);
        assertTrue(out.contains("<a class=\"dropdown-item\" href=\"/app/b.html\">Dyn</a>"), out);
        assertFalse(out.contains("Hidden"), out);
        assertTrue(out.contains("data-content=\"Stop &lt;now&gt;\""), out);
        assertTrue(out.contains("<ul class=\"sidebar-second-level collapse\" id=\"navbarMenu1\" aria-labelledby=\"navbarMenu1\">\n"
                + "          <li>\n            <a href=\"/app/s1.html\">S1</a>"), out);

        // Without the forward attribute, the plain request URI decides the active item.
        Page direct = new Page();
        direct.request.setContextPath("/app");
        direct.request.setRequestURI("/app/list.html");
        direct.request.setAttribute(DispatcherServlet.WEB_APPLICATION_CONTEXT_ATTRIBUTE, spring);
        direct.run(tag, null);
        assertTrue(direct.output().contains("<li class=\"nav-item active\"><a class=\"nav-link\" href=\"/app/list.html\">"), direct.output());

        // An empty JNDI context is activated so the ribbon label can be bound; the finally block
        // clears it so other tests see no bindings.
        SimpleNamingContextBuilder jndi = SimpleNamingContextBuilder.emptyActivatedContextBuilder();
        try {
            page.run(tag, null);
            // Without a bound label no ribbon is written; page already holds the earlier output,
            // which has none either.
            assertFalse(page.output().contains("corner-ribbon"));
            jndi.bind("java:comp/env/nea/ribbonLabel", "TEST");
            // A fresh response over the same request keeps only this run's output, so startsWith
            // checks that the ribbon comes before the nav.
            Page ribbon = new Page(page.request, new org.springframework.mock.web.MockHttpServletResponse());
            ribbon.run(tag, null);
            assertTrue(ribbon.output().startsWith("<div class=\"corner-ribbon\" style=\"background:#ff0; color:#00f; "
                    + "border-color:#00f;\">TEST</div>\n<nav"), ribbon.output());
        } finally {
            jndi.clear();
        }
    }

    @Test
    void helpPopupsReadTheBundle() throws Exception {
        Page page = new Page();
        HelpPopupsTag popups = new HelpPopupsTag();
        popups.setResource("help");
        // q1 is a key of the help bundle and renders one popover link, with its HTML escaped into
        // data-content. The missing key nope writes nothing, since the output holds a single link.
        page.run(popups, null, () -> {
            HelpPopupTag known = new HelpPopupTag();
            known.setHelp_id("q1");
            page.run(known, popups);
            HelpPopupTag missing = new HelpPopupTag();
            missing.setHelp_id("nope");
            page.run(missing, popups);
        });
        assertEquals("<a tabindex=\"0\" role=\"button\" data-toggle=\"popover\" data-trigger=\"focus\" data-html=\"true\""
                + " data-content=\"&lt;b class=&quot;x&quot;&gt;Help&lt;/b&gt; text\"><i class=\"fa fa-lg fa-question-circle\" aria-hidden=\"true\"></i></a>",
                page.output());
        // A help popup with no enclosing popups tag fails.
        assertThrows(JspException.class, () -> page.run(new HelpPopupTag(), null));
    }

    @Test
    void breadcrumbListsItems() throws Exception {
        Page page = new Page();
        page.request.setContextPath("/app");
        BS4BreadcrumbTag breadcrumb = new BS4BreadcrumbTag();
        // The item with a URL becomes a link prefixed with the context path; the item without one
        // becomes the active entry, with its label escaped.
        page.run(breadcrumb, null, () -> {
            BS4BreadcrumbItemTag list = new BS4BreadcrumbItemTag();
            list.setUrl("/list.html");
            list.setLabel("List");
            page.run(list, breadcrumb);
            BS4BreadcrumbItemTag item = new BS4BreadcrumbItemTag();
            item.setLabel("Item <1>");
            page.run(item, breadcrumb);
        });
        assertEquals("<nav role=\"navigation\" aria-label=\"breadcrumb\"><ol class=\"breadcrumb\">"
                + "<li class=\"breadcrumb-item\"><a href=\"/app/list.html\">List</a></li>"
                + "<li class=\"breadcrumb-item active\">Item &lt;1&gt;</li></ol></nav>", page.output());
        BS4BreadcrumbItemTag orphan = new BS4BreadcrumbItemTag();
        orphan.setLabel("x");
        // An item run without a breadcrumb parent throws from doEndTag.
        assertThrows(JspException.class, () -> page.run(orphan, null));
    }
}
