package org.brametro.spring.pagination;

import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.brametro.spring.tools.MultiPropertiesMutableSortDefinition;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.validation.BindException;
import org.springframework.web.bind.ServletRequestBindingException;
import org.springframework.web.bind.ServletRequestDataBinder;
import org.springframework.web.bind.ServletRequestUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.BaseCommandController;
import org.springframework.web.util.CookieGenerator;
import org.springframework.web.util.WebUtils;

public abstract class PaginationController2 <T,F> extends BaseCommandController implements PaginationProvider<T,F> {
    private static final Logger logger = Logger.getLogger(PaginationController2.class);

    private PaginationSupport<T,F> paginationSupport;
    private String listView;

    @SuppressWarnings("unused")
    private int nbElementsPerPage;

    @SuppressWarnings("unused")
    private int maxLinkedPages;

    public PaginationController2() {
        // A cache period of 0 makes Spring send headers that stop the list page from being cached.
        setCacheSeconds(0);
        paginationSupport = new PaginationSupport<T,F>();
    }

    /**
     * Define the name of the view to use for the list screen
     * @param listView
     */
    @Required
    public void setListView(String listView) {
        this.listView = listView;
    }

    public String getListView() {
        return listView;
    }

    /**
     * The name of the cookie used to store the sort
     *
     * @return Cookie name. If null, no cookie is used.
     */
    protected String getSortCookieName() {
        return "recordsSort";
    }

    /**
     * The list of properties on which sorting is allowed
     */
    protected abstract List<String> getSortProperties();

    /**
     * Retrieves the default code for the sort
     * @return sort code
     */
    protected abstract String getDefaultSortCode();

    private MultiPropertiesMutableSortDefinition getDefaultSort() {
        MultiPropertiesMutableSortDefinition sort = new MultiPropertiesMutableSortDefinition();
        sort.setToggleAscendingOnProperty(true);
        applySortCode(sort, getDefaultSortCode());
        return sort;
    }

    private void applySortCode(MultiPropertiesMutableSortDefinition sort, String sortCode) {
        String[] tokens = sortCode.split(",");
        List<String> validSortProperties = getSortProperties();
        // Tokens are applied from last to first, so the first token of the code is the last one
        // passed to setProperty. For example, "name,-date" sets date descending, then name
        // ascending.
        for (int i=tokens.length-1; i>=0; i--) {
            String property = tokens[i];
            boolean ascending = true;
            // A leading "-" means descending. The rest of the token is the property name.
            if (property.startsWith("-")) {
                ascending = false;
                property = property.substring(1);
            }
            if (validSortProperties.contains(property)) {
                sort.setProperty(property);
                sort.setAscending(property, ascending);
            }
            else {
                logger.error("Unexpected sort property : [" + property + "]");
            }
        }
    }

    private MultiPropertiesMutableSortDefinition getSort(HttpServletRequest request) throws ServletRequestBindingException {
        MultiPropertiesMutableSortDefinition sort = null;
        String cookieName = getSortCookieName();
        if (cookieName != null) {
            Cookie cookie = WebUtils.getCookie(request, cookieName);
            if (cookie != null) {
                String[] validProperties = getSortProperties().toArray(new String[0]);
                try {
                    sort = MultiPropertiesMutableSortDefinition.decode(cookie.getValue(), validProperties);
                } catch (IllegalArgumentException e) {
                    logger.warn("Can't decode sort cookie [" + cookie.getValue() + "]", e);
                    sort = getDefaultSort();
                }
            } else {
                sort = getDefaultSort();
            }
            // This is set on every sort read in this branch, whether decoded from the cookie or
            // built as the default.
            sort.setToggleAscendingOnProperty(true);
        }

        // This is only reached when getSortCookieName returns null, so no cookie is read.
        if (sort == null) {
            sort = getDefaultSort();
        }

        // A sort code in the request is applied on top of the cookie or default sort.
        String sortCode = ServletRequestUtils.getStringParameter(request, "sort.property");
        if (sortCode != null) {
            applySortCode(sort, sortCode);
        }

        return sort;
    }

    @Override
    protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response) throws Exception {
        PaginationBean<T, F> paginationBean = new PaginationBean<T, F>();

        F filter = filterFormBackingObject(request);

        paginationBean.setFilter(filter);

        // The sort is resolved before the filter is bound, so onBindFilterAndSort receives both.
        MultiPropertiesMutableSortDefinition sort = getSort(request);

        paginationBean.setSort(sort);

        // Filter fields are read from request parameters prefixed with "pagination.filter".
        ServletRequestDataBinder binder = new ServletRequestDataBinder(filter, "pagination.filter");
        initBinder(request, binder);
        binder.bind(request);

        onBindFilterAndSort(request, response, filter, sort);

        if (isFilterFormChangeRequest(request)) {
            onFilterFormChange(request, paginationBean);
        }

        // The page is 0 when the parameter is absent.
        int targetPage = ServletRequestUtils.getIntParameter(request, "page", 0);

        //Go to page. Support for buttons.
        for (Enumeration<String> parameters = request.getParameterNames(); parameters.hasMoreElements();) {
            String param = parameters.nextElement();
            if(param.startsWith("goto_")){
                for (int i=0; i<WebUtils.SUBMIT_IMAGE_SUFFIXES.length; i++) {
                    String suffix = WebUtils.SUBMIT_IMAGE_SUFFIXES[i];
                    if(param.endsWith(suffix)){
                        param = param.substring(0, param.length() - suffix.length());
                        break;
                    }
                }
                String targetPageStr = param.substring("goto_".length());
                try
                {
                    targetPage = Integer.parseInt( targetPageStr );
                }
                catch( NumberFormatException e )
                {
                    logger.error("Cannot parse page in parameter [" + param + "]");
                }
            }
            else if (param.startsWith("sort_")) {
                //Sort buttons in a form: the property becomes the primary sort
                String property = param.substring("sort_".length());
                if (getSortProperties().contains(property)) {
                    sort.setProperty(property);
                }
                else {
                    logger.error("Unexpected sort property : [" + property + "]");
                }
            }
        }

        paginationSupport.updatePaginationBean(request, paginationBean, this, targetPage);

        BindException errors = new BindException(binder.getBindingResult());
        return showPage(request, response, errors, paginationBean);
    }

    protected ModelAndView showPage(HttpServletRequest request, HttpServletResponse response, BindException errors, PaginationBean<T,F> paginationBean) throws Exception {
        // The model starts from the binding result, so the view can show binding errors.
        Map<String, Object> model = errors.getModel();

        Map referenceData = referenceData(request, paginationBean);
        if (referenceData != null) {
            model.putAll(referenceData);
        }

        // This is put after the reference data, so it replaces any "pagination" entry that
        // referenceData returned.
        model.put("pagination", paginationBean);

        String cookieName = getSortCookieName();
        // The current sort is written back on every render, so the next request without a sort
        // parameter restores it.
        if (cookieName != null) {
            CookieGenerator cookieGen = new CookieGenerator();
            // Integer.MAX_VALUE as max age keeps the cookie for as long as the browser allows.
            cookieGen.setCookieMaxAge(Integer.MAX_VALUE);
            cookieGen.setCookieName(cookieName);
            cookieGen.addCookie(response, paginationBean.getSort().encode());
        }

        return new ModelAndView(listView, model);
    }

    /**
     * Called before paging or filter change. Allow to have additional actions
     * @param request The request
     * @param response The response
     * @param filterBean The filter, as binded with request values
     * @param sortBean The sort, as binded with request values
     */
    protected void onBindFilterAndSort(HttpServletRequest request, HttpServletResponse response, F filterBean, MultiPropertiesMutableSortDefinition sortBean) {
        //To be overwritten
    }

    /**
     * @param request
     * @return True if the request concerns a filter form change
     */
    protected boolean isFilterFormChangeRequest(HttpServletRequest request) {
        return false;
        //To be overwritten
    }

    /**
     * Called when the filter form changes.
     * @param request
     * @param paginationBean
     */
    protected void onFilterFormChange(HttpServletRequest request, PaginationBean<T, F> paginationBean) {
        //To be overwritten
    }

    /**
     * Creates an instance of the filter class used.
     * @param request
     */
    protected abstract F filterFormBackingObject(HttpServletRequest request);

    /**
     * Provides additional reference data to add to the view model
     *
     * @param request
     * @return map of reference data, or null if none
     */
    protected Map referenceData(HttpServletRequest request, PaginationBean<T,F> paginationBean) {
        return null;
    }
}
