/*
 * Logs exceptions that reach Spring's mapping resolver to the "USER" logger, at a level chosen by
 * kind. A client that closed its connection, found anywhere in the cause chain, gets a short
 * warning, and so does UnauthorizedException; anything else is logged as an error with its stack
 * trace. For a client abort on a response already committed, no error view is chosen. Each log
 * line carries the request method, servlet path and query string.
 */
package org.brametro.spring.web;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.handler.SimpleMappingExceptionResolver;

public class NeaMappingExceptionResolver extends SimpleMappingExceptionResolver {
	protected static final Logger loggerExceptions = Logger.getLogger("USER");

	@Override
	public void setWarnLogCategory(String loggerName) {
		// Does not call the superclass, so the category is never set and only the error is logged.
		loggerExceptions.error("'warnLogCategory' has not effect with " + getClass().getName());
	}

	private String buildMessageWithRequest(String message, HttpServletRequest request) {
		StringBuilder sb = new StringBuilder(message);
		if (request != null)
			sb.append(" request=")
					.append(request.getMethod()).append(' ')
					.append(request.getServletPath())
					.append(request.getQueryString() == null ? "" : ("?" + request.getQueryString()));
		return sb.toString();
	}

	@Override
	protected void logException(Exception ex, HttpServletRequest request) {
		if (isClientAbortException(ex))
			loggerExceptions.warn(buildMessageWithRequest("ClientAbortException", request));
		else if (ex instanceof UnauthorizedException)
			loggerExceptions.warn(buildMessageWithRequest(ex.toString(), request));
		else
			loggerExceptions.error(buildMessageWithRequest("Uncaught exception", request), ex);
	}

	@Override
	protected ModelAndView doResolveException(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
		// Once the response is committed and the client is gone, an empty ModelAndView marks the
		// exception as handled without rendering a view.
		if (isClientAbortException(ex) && response.isCommitted())
			return new ModelAndView();
		return super.doResolveException(request, response, handler, ex);
	}

	private boolean isClientAbortException(Throwable exception) {
		List<Throwable> list = new ArrayList<Throwable>();
		// The list stops the walk when a cause repeats, so a cause chain that loops back on itself
		// cannot loop forever.
		while (exception != null && !list.contains(exception)) {
			list.add(exception);
			exception = throwableGetCause(exception);
		}
		for (Throwable t : list) {
			// The class is compared by name, so no servlet container class is needed at compile
			// time.
			if ("org.apache.catalina.connector.ClientAbortException".equals(t.getClass().getName()))
				return true;
		}
		return false;
	}

	private Throwable throwableGetCause(Throwable t) {
		// iText's ExceptionConverter holds its cause under getException, which is reached by
		// reflection; if that fails, the walk ends here.
		if ("com.lowagie.text.ExceptionConverter".equals(t.getClass().getName())) {
			try {
				Method m = t.getClass().getMethod("getException");
				return (Throwable) m.invoke(t);
			} catch (Throwable e) {
				loggerExceptions.error("Cannot retrieve iText 'ExceptionConverter' exception root cause", e);
				return null;
			}
		}
		return t.getCause();
	}
}
