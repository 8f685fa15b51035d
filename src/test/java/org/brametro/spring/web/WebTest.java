/*
 * Exercises the web helpers: an exception resolver that logs, a User-Agent filter and a message
 * listener both managed over JMX, a listener that sets UTF-8, brute-force logon delays, and cookie
 * value encoding. Several classes register MBeans on the JVM-wide platform server under names
 * built from a context path, so each check uses its own path and unregisters through destroy or
 * contextDestroyed. JNDI settings come from Spring's in-memory naming context, which is cleared
 * once the filter has read them.
 */
package org.brametro.spring.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Properties;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletException;
import javax.servlet.ServletRequestEvent;

import org.apache.catalina.connector.ClientAbortException;
import org.apache.log4j.Logger;
import org.brametro.TestSupport.Logs;
import org.junit.jupiter.api.Test;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.util.CookieGenerator;

@SuppressWarnings("deprecation")
class WebTest {

    /**
     * Shared platform MBean server; registrations stay there across checks unless removed.
     */
    static final MBeanServer MBEANS = ManagementFactory.getPlatformMBeanServer();

    static MockServletContext context(String path) {
        MockServletContext context = new MockServletContext();
        context.setContextPath(path);
        return context;
    }

    @Test
    void exceptionResolverLogsAndMaps() throws Exception {
        NeaMappingExceptionResolver resolver = new NeaMappingExceptionResolver();
        Properties mappings = new Properties();
        mappings.setProperty(UnauthorizedException.class.getName(), "denied");
        resolver.setExceptionMappings(mappings);
        resolver.setDefaultErrorView("error");
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/app/x.html");
        // The logged request is the method, servlet path and query, without the context path
        // "/app".
        request.setServletPath("/x.html");
        request.setQueryString("a=1");
        try (Logs logs = new Logs(Logger.getLogger("USER"))) {
            // A mapped exception resolves to its mapped view and is logged at WARN as class name
            // and message, with no stack trace.
            ModelAndView mav = resolver.resolveException(request, new MockHttpServletResponse(), null, new UnauthorizedException("no"));
            assertEquals("denied", mav.getViewName());

            MockHttpServletResponse committed = new MockHttpServletResponse();
            committed.setCommitted(true);
            // A ClientAbortException cause on a committed response gives an empty ModelAndView and
            // a one-line WARN.
            mav = resolver.resolveException(request, committed, null, new IllegalStateException(new ClientAbortException()));
            assertTrue(mav.isEmpty());

            // Any unmapped exception goes to the default view and is logged at ERROR with the
            // throwable attached.
            assertEquals("error", resolver.resolveException(request, new MockHttpServletResponse(), null,
                    new IllegalStateException("boom")).getViewName());
            assertEquals(Arrays.asList("WARN org.brametro.spring.web.UnauthorizedException: no request=GET /x.html?a=1",
                    "WARN ClientAbortException request=GET /x.html?a=1", "ERROR Uncaught exception request=GET /x.html?a=1"),
                    logs.lines());
            assertNull(logs.events.get(0).getThrowableInformation());
            assertEquals("boom", logs.events.get(2).getThrowableInformation().getThrowable().getMessage());
        }
    }

    static MockHttpServletResponse filter(UserAgentFilter filter, String userAgent, MockFilterChain chain) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        if (userAgent != null) {
            request.addHeader("User-Agent", userAgent);
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        filter.doFilter(request, response, chain);
        return response;
    }

    @Test
    void userAgentFilterDeniesMatchingAgents() throws Exception {
        // Installs an in-memory JNDI context. Without the two entries, init throws
        // ServletException.
        SimpleNamingContextBuilder jndi = SimpleNamingContextBuilder.emptyActivatedContextBuilder();
        MockFilterConfig config = new MockFilterConfig(context("/ua"));
        assertThrows(ServletException.class, () -> new UserAgentFilter().init(config));
        jndi.bind("java:comp/env/userAgentFilterRegexDeny", ".*BadBot.*");
        jndi.bind("java:comp/env/userAgentFilterHTTPStatusDeny", 429);
        UserAgentFilter filter = new UserAgentFilter();
        try {
            filter.init(config);
        } finally {
            // Clearing in finally keeps the bindings from reaching other checks even when init
            // throws.
            jndi.clear();
        }
        // The MBean name carries the filter's context path.
        ObjectName name = new ObjectName("org.brametro.spring.web:type=UserAgentFilter,path=/ua");
        assertTrue(MBEANS.isRegistered(name));

        MockFilterChain denied = new MockFilterChain();
        // A matching agent gets the configured status, and the chain never sees the request. Other
        // agents, and a request with no header, pass through with 200.
        assertEquals(429, filter(filter, "Mozilla BadBot/2", denied).getStatus());
        assertNull(denied.getRequest());
        MockFilterChain passed = new MockFilterChain();
        assertEquals(200, filter(filter, "Mozilla", passed).getStatus());
        assertNotNull(passed.getRequest());
        passed = new MockFilterChain();
        filter(filter, null, passed);
        assertNotNull(passed.getRequest());

        // An invalid pattern is rejected, and the earlier regex stays in force, as the attribute
        // read next shows.
        assertThrows(IllegalArgumentException.class, () -> filter.setDeniedUserAgentsRegex("["));
        assertEquals(".*BadBot.*", MBEANS.getAttribute(name, "DeniedUserAgentsRegex"));
        // Setting the attribute over JMX changes the pattern applied to later requests.
        MBEANS.setAttribute(name, new Attribute("DeniedUserAgentsRegex", "Evil.*"));
        assertEquals(429, filter(filter, "EvilCrawler", new MockFilterChain()).getStatus());

        filter.destroy();
        assertFalse(MBEANS.isRegistered(name));
    }

    @Test
    void importantMessageReachesRequests() throws Exception {
        NeaImportantMessage message = new NeaImportantMessage();
        MockServletContext context = context("/msg");
        message.contextInitialized(new ServletContextEvent(context));
        ObjectName name = new ObjectName("org.brametro:type=NEAMessage,path=/msg");
        // The message set over JMX is trimmed before being placed on each new request.
        MBEANS.setAttribute(name, new Attribute("NeaImportantMessage", "  Stop at 6  "));
        MockHttpServletRequest request = new MockHttpServletRequest();
        message.requestInitialized(new ServletRequestEvent(context, request));
        assertEquals("Stop at 6", request.getAttribute(NeaImportantMessage.REQUEST_ATTRIBUTE));

        // A blank message leaves no attribute at all.
        MBEANS.setAttribute(name, new Attribute("NeaImportantMessage", "  "));
        request = new MockHttpServletRequest();
        message.requestInitialized(new ServletRequestEvent(context, request));
        assertNull(request.getAttribute(NeaImportantMessage.REQUEST_ATTRIBUTE));
        message.contextDestroyed(new ServletContextEvent(context));
        assertFalse(MBEANS.isRegistered(name));
    }

    @Test
    void utf8IsTheDefaultRequestEncoding() throws Exception {
        MockHttpServletRequest plain = new MockHttpServletRequest();
        MockHttpServletRequest latin = new MockHttpServletRequest();
        latin.setCharacterEncoding("ISO-8859-1");
        for (MockHttpServletRequest request : Arrays.asList(plain, latin)) {
            // The listener sets UTF-8 only where no encoding is set yet, so the explicit
            // ISO-8859-1 survives.
            new UTF8EncodingRequestListener().requestInitialized(new ServletRequestEvent(new MockServletContext(), request));
        }
        assertEquals("UTF-8", plain.getCharacterEncoding());
        assertEquals("ISO-8859-1", latin.getCharacterEncoding());
    }

    @Test
    void bruteForceDelaysGrowPerAddressThenGlobally() throws Exception {
        BruteForceProtect protect = new BruteForceProtect();
        try (Logs logs = new Logs(Logger.getLogger(BruteForceProtect.class))) {
            // Repeated failures from one address raise its delay by a factor of 1.5, from 150ms to
            // 225ms. A success logs the failure count and clears it, so the next failure counts as
            // #1 again.
            protect.logonFailure("a");
            protect.logonFailure("a");
            protect.logonSuccess("a");
            protect.logonFailure("a");
            // Only the failure after the success is still counted.
            assertEquals(1, protect.getNbLogonFailures());
            assertTrue(protect.getLogonFailures()[0].startsWith("a : 1 failures, last failure: "), protect.getLogonFailures()[0]);
            // Each new address starts at 150ms until f, the sixth address with a recorded failure,
            // which gets a far longer first delay; the number of failing addresses also raises the
            // delay.
            for (String address : Arrays.asList("b", "c", "d", "e", "f")) {
                protect.logonFailure(address);
            }
            assertEquals(Arrays.asList("INFO Logon failure #1 for a -> delay = 150ms", "INFO Logon failure #2 for a -> delay = 225ms",
                    "INFO Logon success after 2 failures for a", "INFO Logon failure #1 for a -> delay = 150ms",
                    "INFO Logon failure #1 for b -> delay = 150ms", "INFO Logon failure #1 for c -> delay = 150ms",
                    "INFO Logon failure #1 for d -> delay = 150ms", "INFO Logon failure #1 for e -> delay = 150ms",
                    "INFO Logon failure #1 for f -> delay = 1139ms"), logs.lines());
        }
        // registerMBean exposes the same data over JMX, and LogonFailures has six entries here.
        protect.registerMBean("/bf");
        ObjectName name = new ObjectName("org.brametro.spring.web:type=BruteForceProtect,path=/bf");
        assertEquals(6, MBEANS.getAttribute(name, "NbLogonFailures"));
        assertEquals(6, ((String[]) MBEANS.getAttribute(name, "LogonFailures")).length);
        protect.unregisterMBean("/bf");
        assertFalse(MBEANS.isRegistered(name));
    }

    enum Color { RED, BLUE }

    @Test
    void cookieValuesRoundTrip() {
        // Values are joined as name=value with '!'. Numbers are written plainly, booleans as t or
        // f, and enums by name. The string "a b;é" becomes '$' plus its base64, and a null value
        // is left out entirely.
        String cookie = CookiesUtils.encoder().add("s", "plain").add("i", 42).add("I", (Integer) 7).add("l", 5L)
                .add("L", (Long) 6L).add("b", true).add("B", Boolean.FALSE).add("e", Color.BLUE).add("x", "a b;é")
                .add("n", (String) null).result();
        assertEquals("s=plain!i=42!I=7!l=5!L=6!b=t!B=f!e=BLUE!x=$" + CookiesUtils.base64Encode("a b;é"), cookie);
        CookiesUtils.Decoder decoder = CookiesUtils.decoder(cookie);
        assertEquals("plain", decoder.str("s"));
        assertEquals(Integer.valueOf(42), decoder.integer("i"));
        assertEquals(Long.valueOf(6), decoder.longint("L"));
        assertTrue(decoder.bool("b"));
        assertFalse(decoder.bool("B"));
        assertEquals(Color.BLUE, decoder.enumeration("e", Color.class));
        // "plain" is no Color constant, so the given default RED is returned.
        assertEquals(Color.RED, decoder.enumeration("s", Color.class, Color.RED));
        assertEquals("a b;é", decoder.str("x"));
        assertFalse(decoder.has("n"));

        // When a name repeats, the first value wins.
        assertEquals("1", CookiesUtils.decoder("k=1!k=2").str("k"));
        // An empty string survives the round trip.
        assertEquals("", CookiesUtils.decoder(CookiesUtils.encoder().add("k", "").add("s", "x").result()).str("k"));
        // An empty name, a missing '=', and a '$' with nothing after it are each rejected when the
        // decoder is built.
        for (String malformed : Arrays.asList("=v", "k", "k=$")) {
            assertThrows(IllegalArgumentException.class, () -> CookiesUtils.decoder(malformed), malformed);
        }
    }

    @Test
    void cookieGeneratorPathFollowsDepth() {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/app/dir/page");
        request.setContextPath("/app");
        StringBuilder paths = new StringBuilder();
        // PathDepth constants in declaration order give the context path, the request's directory
        // and the full request URI, while the max age passes through unchanged.
        for (CookiesUtils.PathDepth depth : CookiesUtils.PathDepth.values()) {
            CookieGenerator generator = CookiesUtils.generator(request, 60, depth);
            paths.append(generator.getCookiePath()).append(' ').append(generator.getCookieMaxAge()).append(';');
        }
        assertEquals("/app 60;/app/dir 60;/app/dir/page 60;", paths.toString());
        // With an empty context path, the context-wide cookie path is "/".
        assertEquals("/", CookiesUtils.generator(new MockHttpServletRequest("GET", "/page"), 60,
                CookiesUtils.PathDepth.CONTEXT_WIDE).getCookiePath());
    }
}
