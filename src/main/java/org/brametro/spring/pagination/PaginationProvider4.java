/*
 * Request-free count-and-slice contract. The page query receives the filter and the sort
 * definition directly rather than the whole pagination bean.
 */
package org.brametro.spring.pagination;

import java.util.List;

import org.brametro.spring.tools.MultiPropertiesMutableSortDefinition;

public interface PaginationProvider4<T, F> {

    public int getElementsCount(F filter);

    public List<? extends T> getPage(F filter, MultiPropertiesMutableSortDefinition sort, int offset, int limit)
        throws Exception;
}
