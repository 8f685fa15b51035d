/*
 * Rejects HTTP requests whose User-Agent header fully matches a configured regular expression by
 * sending a configured error status, and passes all other requests down the filter chain. init
 * reads the regex and status from JNDI, compiles the regex, and registers the filter instance as a
 * JMX MBean under a name keyed by the web application's context path. destroy removes that
 * registration. While requests are being served, the JMX setters can replace the regex and the
 * status.
 */
package org.brametro.spring.web;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * A filter that checks the HTTP User-Agent header against a regular expression.
 * It compares the user agent string against a regular expression, and denies
 * all matching requests. Otherwise the request passes the filter.
 * <p>
 * The filter needs the following configuration properties via JNDI:
 * <ul>
 * <li>{@code java:comp/env/userAgentFilterRegexDeny} -- a regular expression (string) to match
 * <li>{@code java:comp/env/userAgentFilterHTTPStatusDeny} -- HTTP status code to return
 * </ul>
 * 
 */
public class UserAgentFilter implements Filter, UserAgentFilterMBean {
    private static final Logger logger = Logger.getLogger(UserAgentFilter.class);

    /** JNDI key for 'regexDeny' */
    private final static String JNDI_REGEX_DENY = "java:comp/env/userAgentFilterRegexDeny";

    /** JNDI key for 'httpStatusDeny' */
    private final static String JNDI_HTTP_STATUS_DENY = "java:comp/env/userAgentFilterHTTPStatusDeny";

    // Volatile: JMX threads change them while request threads read them.
    private volatile String regexDeny;
    /**
     * Default of 403, which init overwrites with the value from JNDI.
     */
    private volatile int httpStatusDeny = HttpServletResponse.SC_FORBIDDEN;
    /**
     * Compiled form of regexDeny, and the only regex field that doFilter reads.
     */
    private volatile Pattern patDeny;
    /**
     * Null when registration failed, so destroy skips unregistering.
     */
    private ObjectName mbeanObjectName;

    private void logState() {
	logger.info("Deny user agents matching  regex [" + regexDeny + "] with HTTP status " + httpStatusDeny);
    }

    @Override
    public void init(FilterConfig fc) throws ServletException {
	// From JNDI
	try {
	    Context ctx = new InitialContext();
	    regexDeny = (String) ctx.lookup(JNDI_REGEX_DENY);
	    // The JNDI entry must be bound as an Integer for this cast to succeed.
	    httpStatusDeny = (Integer) ctx.lookup(JNDI_HTTP_STATUS_DENY);
	} catch (NamingException e) {
	    throw new ServletException("Cannot retrieve JNDI '" + JNDI_REGEX_DENY + "'", e);
	}
	// Catches a regex entry that the lookup returns as null instead of throwing.
	if (regexDeny == null) {
	    throw new ServletException("Missing filter init parameter 'regexDeny'");
	}
	logState();
	// Compile
	try {
	    patDeny = Pattern.compile(regexDeny);
	} catch (PatternSyntaxException e) {
	    throw new ServletException("Cannot parse regex [" + regexDeny + "]", e);
	}
	// A failed registration is only logged and leaves the filter working without JMX.
	mbeanObjectName = registerMBean(fc.getServletContext().getContextPath());
    }

    @Override
    public void destroy() {
	patDeny = null;
	if (mbeanObjectName != null) {
	    unregisterMBean(mbeanObjectName);
	}
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain filterChain) throws IOException,
	    ServletException {
	HttpServletRequest request = (HttpServletRequest) req;
	HttpServletResponse response = (HttpServletResponse) resp;
	String userAgent = request.getHeader("User-agent");
	// Requests with no header or an empty one always pass, even when the regex would match an
	// empty string, for example ".*".
	if ((userAgent == null) || userAgent.isEmpty()) {
	    filterChain.doFilter(req, resp);
	    return;
	}
	Matcher matDeny = patDeny.matcher(userAgent);
	// matches() requires the whole header to match: the regex "curl" does not deny "curl/7.0",
	// while "curl.*" does.
	if (matDeny.matches()) {
	    response.sendError(httpStatusDeny);
	    // a denied request is not passed down the chain
	} else {
	    filterChain.doFilter(req, resp);
	}
    }

    @Override
    public String getDeniedUserAgentsRegex() {
	return this.regexDeny;
    }

    @Override
    public void setDeniedUserAgentsRegex(String regexDeny) {
	try {
	    // The regex is compiled before any field is assigned, so an invalid regex leaves both the
	    // old pattern and the old string in place and raises the error to the JMX caller.
	    patDeny = Pattern.compile(regexDeny);
	    this.regexDeny = regexDeny;
	    logState();
	} catch (PatternSyntaxException e) {
	    throw new IllegalArgumentException("Illegal deny regex [" + regexDeny + "]", e);
	}
    }

    @Override
    public int getDenyHTTPStatus() {
	return this.httpStatusDeny;
    }

    @Override
    public void setDenyHTTPStatus(int httpStatusCode) {
	// The code passes the value to sendError as given, without a range check.
	this.httpStatusDeny = httpStatusCode;
	logState();
    }

    // ------------------------------------------------------------------------
    // MBean
    // ------------------------------------------------------------------------

    private ObjectName registerMBean(String contextPath) {
	try {
	    MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
	    // Including the context path gives each web application its own name, for example
	    // type=UserAgentFilter,path=/shop. A path with characters that ObjectName rejects leads to
	    // the MalformedObjectNameException handled below.
	    ObjectName name = new ObjectName("org.brametro.spring.web:type=" + UserAgentFilter.class.getSimpleName()
		    + ",path=" + contextPath);
	    // A stale registration under this name, e.g. from a previous deployment, is removed
	    // first, so this instance replaces it.
	    if (mbs.isRegistered(name)) {
		logger.debug("Unregister previous MBean " + name.getCanonicalName());
		mbs.unregisterMBean(name);
	    }
	    logger.debug("Register MBean " + name.getCanonicalName());
	    // Registration as a standard MBean works because the implemented interface is named after
	    // this class with the suffix "MBean".
	    mbs.registerMBean(this, name);
	    return name;
	} catch (MalformedObjectNameException e) {
	    logger.error("Cannot register MBean", e);
	} catch (InstanceNotFoundException e) {
	    logger.error("Cannot register MBean", e);
	} catch (InstanceAlreadyExistsException e) {
	    logger.error("Cannot register MBean", e);
	} catch (MBeanRegistrationException e) {
	    logger.error("Cannot register MBean", e);
	} catch (NotCompliantMBeanException e) {
	    logger.error("Cannot register MBean", e);
	} catch (NullPointerException e) {
	    logger.error("Cannot register MBean", e);
	}
	// Reached after any caught failure, which signals to init that nothing was registered.
	return null;
    }

    private void unregisterMBean(ObjectName name) {
	try {
	    MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
	    // Checking first means a name that is already gone is skipped quietly instead of raising
	    // InstanceNotFoundException.
	    if (mbs.isRegistered(name)) {
		logger.debug("Unregister MBean " + name.getCanonicalName());
		mbs.unregisterMBean(name);
	    }
	} catch (InstanceNotFoundException e) {
	    logger.error("Cannot unregister MBean", e);
	} catch (MBeanRegistrationException e) {
	    logger.error("Cannot unregister MBean", e);
	} catch (NullPointerException e) {
	    logger.error("Cannot unregister MBean", e);
	}
    }
}
