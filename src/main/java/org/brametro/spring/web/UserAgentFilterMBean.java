package org.brametro.spring.web;

/**
 * Operations that JMX exposes for reading and replacing the deny regex and status.
 */
public interface UserAgentFilterMBean {
    String getDeniedUserAgentsRegex();

    void setDeniedUserAgentsRegex(String regexDeny);

    int getDenyHTTPStatus();

    void setDenyHTTPStatus(int httpStatusCode);
}
