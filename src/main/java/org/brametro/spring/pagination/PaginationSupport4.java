package org.brametro.spring.pagination;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.brametro.spring.tools.MultiPropertiesMutableSortDefinition;
import org.springframework.web.bind.ServletRequestUtils;

/**
 * A generic support to host a PaginationBean, extract elements and provide pagination.
 */
public class PaginationSupport4<T, F> {

	private int nbElementsPerPage = 30;
	/**
	 * Name of the request parameter that holds the requested page.
	 */
	private String pageParameter = "page";

	/**
	 * Update the pagination bean with new filter, page and sort. The
	 * <code>paginationBean</code> must have elementClass, filter and sort
	 * properties up-to-date, all other properties are updated.
	 * 
	 * @param paginationBean Pagination bean to update.
	 * @param provider The pagination provider.
	 * @throws Exception
	 */
	public void updatePaginationBean(HttpServletRequest request,
			PaginationBean<T, F> paginationBean,
			PaginationProvider4<T, F> provider) throws Exception {

		F filter = paginationBean.getFilter();
		MultiPropertiesMutableSortDefinition sort = paginationBean.getSort();

		// Total number of elements
		int nbElements = provider.getElementsCount(filter);
		paginationBean.setElementCount(nbElements);

		// Number of pages
		int nbPages = nbElements / nbElementsPerPage
				+ (nbElements % nbElementsPerPage > 0 ? 1 : 0);
		paginationBean.setPageCount(nbPages);

		// Current page
		int targetPage = ServletRequestUtils.getIntParameter(
				request, pageParameter, 0);
		// Clamps to the valid range. An empty result (nbPages 0) still gives page 0.
		int currentPage = Math.max(0, Math.min(targetPage, nbPages - 1));
		paginationBean.setPage(currentPage);
		
		// Page 1 with size 30 asks for 30 to 60. The last page's upper bound may exceed
		// nbElements.
		List<? extends T> pageContent = provider.getPage(filter, sort,
				currentPage * nbElementsPerPage, (currentPage + 1) * nbElementsPerPage);
		paginationBean.setPageContent(pageContent);
	}
}
