package org.brametro.spring.pagination;

import java.util.List;

import org.brametro.spring.tools.MultiPropertiesMutableSortDefinition;

/**
 * The state of one paginated list: filter and sort, bound from the request, then the page, page
 * count, element count and page content set by the pagination support.
 */
public class PaginationBean<T, F> {

	private F filter;

	private MultiPropertiesMutableSortDefinition sort;

	private int page;

	private int pageCount;

	private int elementCount;

	private List<? extends T> pageContent;

	public F getFilter() {
		return filter;
	}

	public void setFilter(F filter) {
		this.filter = filter;
	}

	public MultiPropertiesMutableSortDefinition getSort() {
		return sort;
	}

	public void setSort(MultiPropertiesMutableSortDefinition sort) {
		this.sort = sort;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getPageCount() {
		return pageCount;
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

	public int getElementCount() {
		return elementCount;
	}

	public void setElementCount(int elementCount) {
		this.elementCount = elementCount;
	}

	public List<? extends T> getPageContent() {
		return pageContent;
	}

	public void setPageContent(List<? extends T> pageContent) {
		this.pageContent = pageContent;
	}
}
