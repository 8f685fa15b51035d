package org.brametro.spring.table;

public class ExportUtils {

	/**
	 * Only "<br/>" becomes a newline and "&nbsp;" a space. Other markup is kept, and s must not be
	 * null.
	 */
	public static final String stripHtml(String s) {
		if(s.contains("<br/>")) {
			s = s.replace("<br/>", "\n");
		}
		if(s.contains("&nbsp;")) {
			s = s.replace("&nbsp;", " ");	
		}
		return s;
	}
}
