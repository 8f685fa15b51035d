package org.brametro.spring.pagination;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * A generic support to host a PaginationBean, extract elements and provide pagination.
 */
public class PaginationSupport<T, F> {

	/**
	 * Page size. Pages are numbered from 0.
	 */
	private int nbElementsPerPage = 30;

	/**
	 * Update the pagination bean with new filter, page and sort. The
	 * <code>paginationBean</code> must have elementClass, filter, page and sort
	 * properties up-to-date, all other properties are updated.
	 * 
	 * @param paginationBean Pagination bean to update.
	 * @param provider The pagination provider.
	 * @param targetPage The requested page (or first page if <0).
	 * @throws Exception
	 */
	public void updatePaginationBean(HttpServletRequest request,
			PaginationBean<T, F> paginationBean,
			PaginationProvider<T, F> provider, int targetPage) throws Exception {

		F filter = paginationBean.getFilter();

		// Total number of elements
		int nbElements = provider.getElementsCount(request, filter);
		paginationBean.setElementCount(nbElements);

		// Number of pages
		int nbPages = nbElements / nbElementsPerPage
				+ (nbElements % nbElementsPerPage > 0 ? 1 : 0);
		paginationBean.setPageCount(nbPages);

		// Current page
		int currentPage = Math.max(0, Math.min(targetPage, nbPages - 1));
		paginationBean.setPage(currentPage);

		// Bounds for page 2 with size 30 are 60 and 90. On the last page the upper bound can pass
		// nbElements.
		List<? extends T> pageContent = provider.getPage(request,
				paginationBean, currentPage * nbElementsPerPage,
				(currentPage + 1) * nbElementsPerPage);
		paginationBean.setPageContent(pageContent);
	}
}
