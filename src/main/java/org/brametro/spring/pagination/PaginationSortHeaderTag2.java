package org.brametro.spring.pagination;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.brametro.spring.tools.MultiPropertiesMutableSortDefinition;
import org.springframework.web.servlet.tags.form.TagWriter;

/**
 * A JSP tag to render pagination sort header.
 * <p>
 * Must be embedded in a {@link PaginationContextTag}. It renders a submit
 * button (in a form) or a link, with the tag body as label.
 * </p>
 */
public class PaginationSortHeaderTag2 extends BodyTagSupport {

	public static final long serialVersionUID = 1L;

	private String property;

	/**
	 * Get the property that is the target of the sort.
	 * 
	 * @return The property.
	 */
	public String getProperty() {
		return property;
	}

	/**
	 * Set the property that is the target of the sort.
	 * 
	 * @param property
	 *            The property.
	 */
	public void setProperty(String property) {
		this.property = property;
	}

	/** {@inheritDoc} */
	@Override
	public int doStartTag() throws JspException {
		// The context checks run again in doEndTag. Here they fail the page before the body is
		// buffered.
		PaginationContextTag parent = (PaginationContextTag) findAncestorWithClass(
				this, PaginationContextTag.class);
		if (parent == null) {
			throw new JspTagException(
					"'sort' tag must be embedded in 'context' tag");
		}
		boolean inForm = parent.isInForm();
		String pageUrl = parent.getLinkRelRefs();
		if (!inForm && pageUrl == null) {
			throw new JspTagException(
					"'linkRelRefs' attribute of 'context' tag must be specified with 'inForm'=false");
		}
		// The body is buffered so doEndTag can use it as the button value or the link text.
		return EVAL_BODY_BUFFERED;
	}

	/** {@inheritDoc} */
	@Override
	public int doEndTag() throws JspException {
		PaginationContextTag parent = (PaginationContextTag) findAncestorWithClass(
				this, PaginationContextTag.class);
		if (parent == null) {
			throw new JspTagException(
					"'sort' tag must be embedded in 'context' tag");
		}
		PaginationBean<?, ?> paginationBean = parent.getPaginationBean();
		MultiPropertiesMutableSortDefinition sort = paginationBean
				.getSort();
		boolean inForm = parent.isInForm();
		String pageUrl = parent.getLinkRelRefs();
		if (!inForm && pageUrl == null) {
			throw new JspTagException(
					"'linkRelRefs' attribute of 'context' tag must be specified with 'inForm'=false");
		}

		TagWriter tw = new TagWriter(pageContext);

		if (sort.isSortingAgainst(property)) {
			// Add icon if this property is sorting
			int sortLevel = sort.getPropertyIndex(property);
			// Only a sortLevel of 0 gets an up or down icon. Properties at other levels are
			// rendered without one.
			if (sortLevel == 0) {
				String imgRelRefs = parent.getImgRelRefs();
				tw.startTag("img");
				if (sort.isAscending(property)) {
					tw.writeAttribute("src", imgRelRefs + "/sort_up.gif");
				} else {
					tw.writeAttribute("src", imgRelRefs + "/sort_down.gif");
				}
				tw.endTag();
			}
		}

		if (inForm) {
			tw.startTag("input");
			tw.writeAttribute("type", "submit");
			// The button name carries the property, e.g. property "name" gives "sort_name".
			tw.writeAttribute("name", "sort_" + property);
		} else {
			tw.startTag("a");
			HttpServletRequest request = (HttpServletRequest) pageContext
					.getRequest();
			Map<String, String[]> paramsMap = request.getParameterMap();
			StringBuilder sbParams = new StringBuilder();
			for (Map.Entry<String, String[]> param : paramsMap
					.entrySet()) {
				// The current sort.property is dropped so the link carries only the new one. Every
				// other parameter is copied once per value, so repeated values survive.
				if (!"sort.property".equals(param.getKey())) {
					String[] values = param.getValue();
					for (int i = 0; i < values.length; i++) {
						sbParams.append('&')
								.append(encodeParam(param.getKey())).append('=')
								.append(encodeParam(values[i]));
					}
				}
			}
			// The toggle and setProperty are applied to newSort, not to the bean's sort object.
			MultiPropertiesMutableSortDefinition newSort = new MultiPropertiesMutableSortDefinition(
					sort);
			newSort.setToggleAscendingOnProperty(true);
			newSort.setProperty(property);
			// sort.property comes first, after '?' or, when linkRelRefs already holds a query
			// string, after '&', so the pairs in sbParams, each starting with '&', append directly.
			tw.writeAttribute("href", pageUrl + (pageUrl.indexOf('?') >= 0 ? '&' : '?')
					+ "sort.property=" + newSort.code() + sbParams);
		}
		// In a form the label goes into the value attribute. For a link it becomes the element
		// content. An empty tag has no body content and gives an empty label.
		String label = getBodyContent() == null ? "" : getBodyContent().getString();
		if (inForm) {
			tw.writeAttribute("value", label);
		} else {
			tw.appendValue(label);
		}
		tw.endTag(true);
		return EVAL_PAGE;
	}

	// URL-encodes a request parameter name or value for the query string
	private static String encodeParam(String s) throws JspTagException {
		try {
			// The JVM always supports UTF-8, so the catch is not expected to run.
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new JspTagException(e.getMessage());
		}
	}
}
