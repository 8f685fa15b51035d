/*
 * JMX view of NeaImportantMessage: the message as one read/write attribute.
 */
package org.brametro.spring.web;

public interface NeaImportantMessageMBean {
    public String getNeaImportantMessage();

    public void setNeaImportantMessage(String neaImportantMessage);
}
