/*
 * Feeds the form-mode list to its pagination base class: the sortable property names, a default
 * sort on name, an empty filter for each request, and counts and pages read from Catalogue.
 */
package org.brametro.example;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.brametro.spring.pagination.PaginationBean;
import org.brametro.spring.pagination.PaginationController2;

/** /list2.html, form mode: the sort is kept in a cookie, the filter comes with each form post. */
public class List2Controller extends PaginationController2<Item, ItemFilter> {

    @Override
    protected List<String> getSortProperties() {
        // Each name matches a getter of Item.
        return Arrays.asList("name", "price", "quantity");
    }

    @Override
    protected String getDefaultSortCode() {
        return "name";
    }

    @Override
    protected ItemFilter filterFormBackingObject(HttpServletRequest request) {
        // Each request gets a new filter with null text; Catalogue treats null text as blank, so
        // every item is listed until text is set.
        return new ItemFilter();
    }

    @Override
    public int getElementsCount(HttpServletRequest request, ItemFilter filter) {
        return Catalogue.count(filter);
    }

    @Override
    public List<Item> getPage(HttpServletRequest request, PaginationBean<Item, ItemFilter> paginationBean, int offset, int limit) {
        return Catalogue.page(paginationBean.getFilter(), paginationBean.getSort(), offset, limit);
    }
}
