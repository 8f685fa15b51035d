/*
 * Contract that PaginationController implements and passes to PaginationSupport: count the
 * elements matching a filter, and load one slice by offset and limit.
 */
package org.brametro.spring.pagination;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

public interface PaginationProvider<T, F> {

    public int getElementsCount(HttpServletRequest request, F filter);

    public List<? extends T> getPage(HttpServletRequest request, PaginationBean<T, F> paginationBean, int offset, int limit)
        throws Exception;
}
