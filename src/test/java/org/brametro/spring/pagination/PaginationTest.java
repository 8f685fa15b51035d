/*
 * Drives the pagination controllers, the page-clamping support class and the pagination JSP tags
 * through Spring mock requests, then checks the PaginationBean each one builds. Items and Items2
 * stand in for the caller's data source. Both report 75 elements and answer getPage with the text
 * "offset-limit", so the page content shows which slice was asked for. The controller checks read
 * the "pagination" model entry. The tag checks wrap link and header tags in one
 * PaginationContextTag so that all of them read the same bean, and they compare the markup
 * collected by the shared Page helper.
 */
package org.brametro.spring.pagination;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.brametro.TestSupport.Page;
import org.brametro.spring.tools.MultiPropertiesMutableSortDefinition;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.servlet.ModelAndView;

class PaginationTest {

    /**
     * Form object bound from request parameters. Items fills getText from "filter.text", while
     * Items2 fills it from a plain "text" parameter, as controller2KeepsTheSortInACookie shows.
     */
    public static class Filter {
        private String text;

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }
    }

    /** The caller's part: 75 elements, each page described as "offset-bound". */
    static class Items extends PaginationController<String, Filter> {
        Items() {
            super("listView");
        }

        @Override
        protected Filter filterFormBackingObject(HttpServletRequest request) {
            return new Filter();
        }

        @Override
        protected MultiPropertiesMutableSortDefinition sortFormBackingObject(HttpServletRequest request) {
            // The default sort is ascending on name. With the toggle flag on, choosing name again
            // while it already comes first flips it to descending, which gives controllerSorts its
            // "-name".
            MultiPropertiesMutableSortDefinition sort = MultiPropertiesMutableSortDefinition.decode("name");
            sort.setToggleAscendingOnProperty(true);
            return sort;
        }

        @Override
        public int getElementsCount(HttpServletRequest request, Filter filter) {
            return 75;
        }

        @Override
        public List<String> getPage(HttpServletRequest request, PaginationBean<String, Filter> bean, int offset, int limit) {
            return Arrays.asList(offset + "-" + limit);
        }
    }

    /**
     * Second controller variant. Its view is set through setListView, and it declares the sortable
     * properties and a default sort code instead of returning a sort object.
     */
    static class Items2 extends PaginationController2<String, Filter> {
        Items2() {
            setListView("list2");
        }

        @Override
        protected List<String> getSortProperties() {
            // Only these properties are kept in a sort; "bogus" is dropped from
            // "-price,bogus,name" in controller2KeepsTheSortInACookie.
            return Arrays.asList("name", "price", "quantity");
        }

        @Override
        protected String getDefaultSortCode() {
            // Fallback code used when neither the request nor the cookie yields a usable sort, as
            // with the cookie value "-" or a sort_bogus button.
            return "name";
        }

        @Override
        protected Filter filterFormBackingObject(HttpServletRequest request) {
            return new Filter();
        }

        @Override
        public int getElementsCount(HttpServletRequest request, Filter filter) {
            return 75;
        }

        @Override
        public List<String> getPage(HttpServletRequest request, PaginationBean<String, Filter> bean, int offset, int limit) {
            return Arrays.asList(offset + "-" + limit);
        }
    }

    /**
     * Builds a GET for /list.html from name, value pairs; an odd count makes params[i + 1] run
     * past the array end.
     */
    static MockHttpServletRequest request(String... params) {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/list.html");
        for (int i = 0; i < params.length; i += 2) {
            request.addParameter(params[i], params[i + 1]);
        }
        return request;
    }

    @SuppressWarnings("unchecked")
    static PaginationBean<String, Filter> bean(ModelAndView mav) {
        // The controllers publish their bean under the model key "pagination"; the cast is
        // unchecked because the model map holds plain objects.
        return (PaginationBean<String, Filter>) mav.getModel().get("pagination");
    }

    static PaginationBean<String, Filter> list(String... params) throws Exception {
        // A fresh Items is used for each call, so no state carries over between requests.
        return bean(new Items().handleRequestInternal(request(params), new MockHttpServletResponse()));
    }

    @Test
    void controllerShowsTheRequestedPage() throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        ModelAndView mav = new Items().handleRequestInternal(request("page", "1", "filter.text", "abc"), response);
        assertEquals("listView", mav.getViewName());
        PaginationBean<String, Filter> bean = bean(mav);
        // Pages are zero-based. 75 elements give 3 pages, and page 1 yields "30-60", which fits 30
        // elements per page: offset 1 × 30 = 30, and the second number is the end bound 60, not a
        // count.
        assertEquals(1, bean.getPage());
        assertEquals(3, bean.getPageCount());
        assertEquals(75, bean.getElementCount());
        assertEquals(Arrays.asList("30-60"), bean.getPageContent());
        assertEquals("abc", bean.getFilter().getText());
        assertEquals("no-cache", response.getHeader("Cache-Control"));

        // An image submit named goto_2 sends goto_2.x. The target page comes from the name, not
        // the value 5, and it overrides page=0.
        assertEquals(2, list("page", "0", "goto_2.x", "5").getPage());
        // Page 9 is past the end, so it is clamped to 2, the highest zero-based index of 3 pages.
        assertEquals(2, list("page", "9").getPage());
    }

    @Test
    void controllerSorts() throws Exception {
        // Choosing a property puts it first and keeps the old first property as tie-breaker:
        // "name" becomes "price,name". A sort_<property> submit does the same, and its value is
        // only the label. Choosing "name" while it already leads toggles it to "-name".
        assertEquals("price,name", list("sort.property", "price").getSort().code());
        assertEquals("price,name", list("sort_price", "Price").getSort().code());
        assertEquals("-name", list("sort_name", "Name").getSort().code());
    }

    static PaginationBean<String, Filter> list2(MockHttpServletRequest request, MockHttpServletResponse response) throws Exception {
        return bean(new Items2().handleRequest(request, response));
    }

    @Test
    void controller2KeepsTheSortInACookie() throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        // With no sort parameter and no cookie, the default "name" applies and is still written to
        // the recordsSort cookie.
        PaginationBean<String, Filter> bean = list2(request("text", "abc"), response);
        assertEquals("name", bean.getSort().code());
        assertEquals("abc", bean.getFilter().getText());
        assertEquals("name", response.getCookie("recordsSort").getValue());

        response = new MockHttpServletResponse();
        assertEquals("-price,name", list2(request("sort.property", "-price,bogus,name"), response).getSort().code());
        // The cookie holds the same codes joined by '&' instead of ','.
        assertEquals("-price&name", response.getCookie("recordsSort").getValue());

        // A later request carrying only the cookie restores the sort. The goto_1 button moves to
        // page 1 even though its value is "2".
        MockHttpServletRequest later = request("goto_1", "2");
        later.setCookies(new Cookie("recordsSort", "-price&name"));
        bean = list2(later, new MockHttpServletResponse());
        assertEquals("-price,name", bean.getSort().code());
        assertEquals(1, bean.getPage());

        MockHttpServletRequest broken = request();
        broken.setCookies(new Cookie("recordsSort", "-"));
        // A cookie that yields no valid property falls back to the default code.
        assertEquals("name", list2(broken, new MockHttpServletResponse()).getSort().code());
    }

    @Test
    void controller2SortButtons() throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        // The response is reused, but each request is fresh and carries no cookie, so each starts
        // from "name". sort_quantity puts quantity ahead, sort_name toggles name to descending,
        // and an unknown property leaves the default.
        assertEquals("quantity,name", list2(request("sort_quantity", "Qty"), response).getSort().code());
        assertEquals("-name", list2(request("sort_name", "Name"), response).getSort().code());
        assertEquals("name", list2(request("sort_bogus", "?"), response).getSort().code());
    }

    @Test
    void support4AsksTheProviderForTheClampedPage() throws Exception {
        // Holds the filter, sort, offset and bound the provider receives, for comparison with the
        // bean afterwards.
        final Object[] asked = new Object[4];
        PaginationProvider4<String, Filter> provider = new PaginationProvider4<String, Filter>() {
            @Override
            public int getElementsCount(Filter filter) {
                return 45;
            }

            @Override
            public List<String> getPage(Filter filter, MultiPropertiesMutableSortDefinition sort, int offset, int limit) {
                asked[0] = filter;
                asked[1] = sort;
                asked[2] = offset;
                asked[3] = limit;
                return Arrays.asList("x");
            }
        };
        PaginationBean<String, Filter> bean = new PaginationBean<String, Filter>();
        bean.setFilter(new Filter());
        bean.setSort(MultiPropertiesMutableSortDefinition.decode("name"));
        // 45 elements give 2 pages, so the requested page 7 is clamped to 1. The provider is then
        // asked for offset 30 and bound 60, even though only 45 elements exist, and receives the
        // bean's own filter and sort objects.
        new PaginationSupport4<String, Filter>().updatePaginationBean(request("page", "7"), bean, provider);
        assertEquals(1, bean.getPage());
        assertEquals(2, bean.getPageCount());
        assertEquals(Arrays.asList(bean.getFilter(), bean.getSort(), 30, 60), Arrays.asList(asked));
        assertEquals(Arrays.asList("x"), bean.getPageContent());
    }

    /** Page 5 of 10 (300 elements), sorted by name then price descending. */
    static PaginationContextTag context(boolean inForm) {
        PaginationBean<String, Filter> bean = new PaginationBean<String, Filter>();
        // The bean is set directly instead of by a controller. Page 5 is zero-based, so the links
        // show it as "[6]".
        bean.setPage(5);
        bean.setPageCount(10);
        bean.setElementCount(300);
        bean.setSort(MultiPropertiesMutableSortDefinition.decode("-price,name"));
        PaginationContextTag context = new PaginationContextTag();
        context.setPaginationBean(bean);
        // The link base already has a query, so the tags append their parameters with '&'.
        context.setLinkRelRefs("/app/list.html?x=1");
        context.setImgRelRefs("/img");
        context.setInForm(inForm);
        return context;
    }

    @Test
    void pageLinksAndSortHeaders() throws Exception {
        Page page = new Page();
        PaginationContextTag context = context(false);
        page.run(context, null, () -> {
            PaginationPageLinksTag links = new PaginationPageLinksTag();
            // With at most 3 linked pages around index 5, the links go to indexes 4 and 6, plus
            // the first page ("1...") and the last page ("...10"). The current page is bold and
            // not a link.
            links.setMaxLinkedPages(3);
            links.setShowElementCount(true);
            page.run(links, context);
            // The bean sorts name ascending as a secondary key, so this header shows sort_up.gif
            // and links to sort.property=name.
            PaginationSortHeaderTag sort = new PaginationSortHeaderTag();
            sort.setProperty("name");
            page.run(sort, context, () -> page.text("Name"));
        });
        String out = page.output();
        assertTrue(out.contains("Page:&nbsp;<a href=\"/app/list.html?x=1&page=0\">1...</a>"
                + "&nbsp;<a href=\"/app/list.html?x=1&page=4\">5</a>&nbsp;<b>[6]</b>"
                + "&nbsp;<a href=\"/app/list.html?x=1&page=6\">7</a>"
                + "&nbsp;<a href=\"/app/list.html?x=1&page=9\">...10</a></div>"
                + "<div class=\"right\">Total:&nbsp;300</div>"), out);
        assertTrue(out.endsWith("<img src=\"/img/sort_up.gif\"/><a href=\"/app/list.html?x=1&sort.property=name\">Name</a>"), out);

        Page form = new Page();
        PaginationContextTag formContext = context(true);
        form.run(formContext, null, () -> {
            // The form variant renders submit buttons whose name goto_<index> carries the target.
            // Both "Prev." and "5" point to index 4.
            PaginationPageLinksTag2 links = new PaginationPageLinksTag2();
            links.setMaxLinkedPages(3);
            form.run(links, formContext);
            PaginationSortHeaderTag2 sort = new PaginationSortHeaderTag2();
            // The form sort header is a submit named sort_name, the same parameter the controllers
            // read as a sort button.
            sort.setProperty("name");
            form.run(sort, formContext, () -> form.text("Name"));
        });
        out = form.output();
        assertTrue(out.contains("<input type=\"submit\" value=\"Prev.\" name=\"goto_4\"/>"), out);
        assertTrue(out.contains("&nbsp;<input type=\"submit\" value=\"5\" name=\"goto_4\"/>&nbsp;<b>[6]</b>"), out);
        assertTrue(out.endsWith("<img src=\"/img/sort_up.gif\"/><input type=\"submit\" name=\"sort_name\" value=\"Name\"></input>"), out);

        Page empty = new Page();
        PaginationContextTag emptyContext = context(true);
        // With zero pages, Next is a disabled span and no goto_ button is rendered at all.
        emptyContext.getPaginationBean().setPage(0);
        emptyContext.getPaginationBean().setPageCount(0);
        emptyContext.getPaginationBean().setElementCount(0);
        empty.run(emptyContext, null, () -> empty.run(new PaginationPageLinksTag2(), emptyContext));
        assertTrue(empty.output().contains("<span class=\"disabled\">Next</span>"), empty.output());
        assertFalse(empty.output().contains("goto_"), empty.output());
    }

    @Test
    void sortHeader2LinkCarriesTheNextSortCode() throws Exception {
        Page page = new Page();
        // The request's page parameter is carried into the sort link, so the list stays on page 2
        // after a re-sort. '?' starts the query because this link base has none.
        page.request.addParameter("page", "2");
        PaginationContextTag context = context(false);
        context.setLinkRelRefs("/app/list2.html");
        page.run(context, null, () -> {
            PaginationSortHeaderTag2 sort = new PaginationSortHeaderTag2();
            // The price header links to the code "-price,name", which the tag derives from the
            // bean's current sort.
            sort.setProperty("price");
            page.run(sort, context, () -> page.text("Price"));
        });
        assertEquals("<a href=\"/app/list2.html?sort.property=-price,name&page=2\">Price</a>", page.output());

        Page query = new Page();
        PaginationContextTag queryContext = context(false);
        // This request has no page parameter, so none is added, and sort.property follows the
        // existing x=1 with '&'.
        query.run(queryContext, null, () -> {
            PaginationSortHeaderTag2 sort = new PaginationSortHeaderTag2();
            sort.setProperty("price");
            query.run(sort, queryContext, () -> query.text("Price"));
        });
        assertEquals("<a href=\"/app/list.html?x=1&sort.property=-price,name\">Price</a>", query.output());
    }
}
