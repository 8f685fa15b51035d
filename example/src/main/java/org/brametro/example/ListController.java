/*
 * Serves the link-mode list. The filter and sort backing objects are created once per session and
 * stored under "listFilter" and "listSort", and each later request returns those same instances.
 * Counts and pages come from Catalogue.
 */
package org.brametro.example;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.brametro.spring.pagination.PaginationBean;
import org.brametro.spring.pagination.PaginationController;
import org.brametro.spring.tools.MultiPropertiesMutableSortDefinition;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * /list.html, link mode: the filter and the sort are kept in the session, so that page links
 * keep them.
 */
@Controller
@RequestMapping("/list.html")
public class ListController extends PaginationController<Item, ItemFilter> {

    public ListController() {
        super("list");
    }

    @Override
    protected ItemFilter filterFormBackingObject(HttpServletRequest request) {
        // getSession() creates a session when none exists, so the filter always has a place to be
        // stored.
        HttpSession session = request.getSession();
        ItemFilter filter = (ItemFilter) session.getAttribute("listFilter");
        // Only the first request of a session builds the filter; later requests get the stored
        // object, so changes made to it persist.
        if (filter == null) {
            filter = new ItemFilter();
            session.setAttribute("listFilter", filter);
        }
        return filter;
    }

    @Override
    protected MultiPropertiesMutableSortDefinition sortFormBackingObject(HttpServletRequest request) {
        HttpSession session = request.getSession();
        MultiPropertiesMutableSortDefinition sort = (MultiPropertiesMutableSortDefinition) session.getAttribute("listSort");
        if (sort == null) {
            // Starts sorted by the code "name", the same default the form-mode controller
            // declares.
            sort = MultiPropertiesMutableSortDefinition.decode("name");
            sort.setToggleAscendingOnProperty(true);
            session.setAttribute("listSort", sort);
        }
        return sort;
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
