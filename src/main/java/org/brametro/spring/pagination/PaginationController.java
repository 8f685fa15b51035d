package org.brametro.spring.pagination;

import java.util.Enumeration;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.brametro.spring.tools.MultiPropertiesMutableSortDefinition;
import org.springframework.validation.BindException;
import org.springframework.web.bind.ServletRequestDataBinder;
import org.springframework.web.bind.ServletRequestUtils;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.util.WebUtils;

/**
 * Subclasses supply the filter and sort backing objects and, as the PaginationProvider, the
 * element count and page contents.
 */
public abstract class PaginationController<T, F> implements PaginationProvider<T, F> {
	
	private final String listView;
	
	private final PaginationSupport<T, F> paginationSupport;
	
	public PaginationController(String listView) {
		this.listView = listView;
		paginationSupport = new PaginationSupport<T, F>();
	}
	
	@InitBinder
	protected void initBinder(HttpServletRequest request, ServletRequestDataBinder binder) throws Exception {
	    // hook for subclasses
	}
	
	@RequestMapping(method = {RequestMethod.GET, RequestMethod.POST})
	protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// populate pagination bean
		PaginationBean<T, F> paginationBean = new PaginationBean<T, F>();
		
		// filter part of pagination bean
		F filter = filterFormBackingObject(request);
		// Filter and sort are attached before binding so that nested request parameters such as
		// sort.property bind into these objects.
		paginationBean.setFilter(filter);
		
		// sort part of pagination bean
		MultiPropertiesMutableSortDefinition sort = sortFormBackingObject(request);
		paginationBean.setSort(sort);
	    
	    // bind pagination bean
	    ServletRequestDataBinder binder = new ServletRequestDataBinder(paginationBean, "pagination");
	    // The binder is created here rather than by Spring, so subclass customisation only takes
	    // effect through this direct call.
	    initBinder(request, binder);
	    binder.bind(request);
	    
	    // filter and sort part may evolve
	    onBindFilterAndSort(request, response, filter, sort);
	    
	    // check filter form part
	    if (isFilterFormChangeRequest(request)) {
	    	// in that case, filter form part changed in a way which resets the other parts of the pagination bean
	    	onFilterFormChange(request, paginationBean);
	    }
		    
		// set correct page to show
	    int targetPage = ServletRequestUtils.getIntParameter(request, "page", 0);
	    // A goto_N parameter overrides "page". In form mode the page-links tags render these
	    // names. If several are present, the last one enumerated wins.
	    Enumeration<String> parameters = request.getParameterNames();
	    while (parameters.hasMoreElements()) {
	    	String param = parameters.nextElement();
	    	if (param.startsWith("goto_")) {
	    		// remove image suffix if present
	    		for (int i = 0; i < WebUtils.SUBMIT_IMAGE_SUFFIXES.length; i++) {
	    			String suffix = WebUtils.SUBMIT_IMAGE_SUFFIXES[i];
	    			// Image inputs submit coordinate parameters under suffixed names. Stripping
	    			// the suffix lets "goto_3" plus a suffix still parse as page 3.
	    			if (param.endsWith(suffix)) {
	    				param = param.substring(0, param.length() - suffix.length());
	    				break;
	    			}
	    		}
	    		String targetPageStr = param.substring("goto_".length());
	    		try {
	    			// A malformed number keeps the value from "page" or from an earlier goto_
	    			// parameter.
	    			targetPage = Integer.parseInt(targetPageStr);
	    		} catch (NumberFormatException e) {
	    			// ignore malformed page numbers
	    		}
	    	}
	    	else if (param.startsWith("sort_")) {
	    		// In form mode the sort header tags render sort_<property> submit inputs. The
	    		// property becomes the primary sort (toggled when already primary, if enabled).
	    		sort.setProperty(param.substring("sort_".length()));
	    	}
	    }
	    // populate pagination bean
	    paginationSupport.updatePaginationBean(request, paginationBean, this, targetPage);
		    
	    // prepare model and launch correct view
	    BindException errors = new BindException(binder.getBindingResult());
		return showPage(request, response, errors, paginationBean);
	}
	
	/**
	 * Show the configured list view.
	 */
	protected ModelAndView showPage(HttpServletRequest request, HttpServletResponse response,
		                          BindException errors, PaginationBean<T, F> paginationBean) throws Exception {

		// Asks the browser not to cache the list, so every return to the page runs the query
		// again.
		response.setHeader("Cache-Control", "no-cache");
		// The model starts from the binding result, so binding errors reach the view.
		Map<String, Object> model = errors.getModel();
		Map<String, Object> referenceData = referenceData(request, paginationBean);
		if (referenceData != null)
			model.putAll(referenceData);
		// This is added after the reference data, so a subclass entry named "pagination" is
		// replaced.
		model.put("pagination", paginationBean);
		return new ModelAndView(listView, model);
	}
	
	protected abstract F filterFormBackingObject(HttpServletRequest request);
	
	protected abstract MultiPropertiesMutableSortDefinition sortFormBackingObject(HttpServletRequest request);
	
	protected void onBindFilterAndSort(HttpServletRequest request, HttpServletResponse response, F filterBean, MultiPropertiesMutableSortDefinition sortBean) {
	    // hook for subclasses
	}
	
	/**
	 * By default this returns false, so onFilterFormChange runs only when a subclass overrides
	 * this method.
	 */
	protected boolean isFilterFormChangeRequest(HttpServletRequest request) {
		return false;
	}
	
	protected void onFilterFormChange(HttpServletRequest request, PaginationBean<T, F> paginationBean) {
	    // hook for subclasses
	}
	
	/**
	 * Callback for custom reference data in subclasses,
	 * to be put into the model Map provided to the views.
	 * @param request current HTTP request
	 * @return a Map with objects to put to the model,
	 * or {@code null} if none
	 */
	protected Map<String, Object> referenceData(HttpServletRequest request, PaginationBean<T, F> paginationBean) {
	    return null;
	}
}
