/*
 * Management interface through which JMX exposes BruteForceProtect's failure counts and
 * registration.
 */
package org.brametro.spring.web;

public interface BruteForceProtectMBean {

	public abstract void registerMBean(String contextPath);

	public abstract void unregisterMBean(String contextPath);

	public abstract int getNbLogonFailures();

	public abstract String[] getLogonFailures();

}
