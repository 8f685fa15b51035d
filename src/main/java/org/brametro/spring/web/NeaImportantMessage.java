/*
 * Keeps one message string that can be read and changed over JMX and places it on every incoming
 * request as an attribute under REQUEST_ATTRIBUTE. As a context listener it registers itself as an
 * MBean named after the web context path when the context starts, and removes that registration
 * when the context is destroyed. As a request listener it copies the current message, possibly
 * null, into each request at its start. Changes made through the MBean show in requests that begin
 * afterwards.
 */
package org.brametro.spring.web;

import java.lang.management.ManagementFactory;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;

import org.apache.log4j.Logger;

public class NeaImportantMessage implements NeaImportantMessageMBean, ServletContextListener, ServletRequestListener {
    private static final Logger logger             = Logger.getLogger(NeaImportantMessage.class);
    /**
     * Requests read the message under this attribute name; a null value means there is no message.
     */
    public static final String  REQUEST_ATTRIBUTE  = "org.brametro.spring.web.NeaImportantMessage";

    private String              neaImportantMessage;
    private ObjectName          registeredMBeanName;

    @Override
    public String getNeaImportantMessage() {
        return neaImportantMessage;
    }

    @Override
    public void setNeaImportantMessage(String neaImportantMessage) {
        // Normalizes the message: "  hello " is stored as "hello", and a blank or null value is
        // stored as null, so readers only need a null check.
        if (neaImportantMessage != null) {
            neaImportantMessage = neaImportantMessage.trim();
            if (neaImportantMessage.length() <= 0) {
                neaImportantMessage = null;
            }
        }
        this.neaImportantMessage = neaImportantMessage;
    }

    @Override
    public void contextInitialized(ServletContextEvent evt) {
        String contextPath = evt.getServletContext().getContextPath();
        registerMBean(contextPath);
    }

    @Override
    public void contextDestroyed(ServletContextEvent evt) {
        String contextPath = evt.getServletContext().getContextPath();
        unregisterMBean(contextPath);
    }

    @Override
    public void requestInitialized(ServletRequestEvent evt) {
        // Takes the message as it stands when the request starts, so a later change does not alter
        // a request already running.
        evt.getServletRequest().setAttribute(REQUEST_ATTRIBUTE, neaImportantMessage);
    }

    @Override
    public void requestDestroyed(ServletRequestEvent evt) {
        // Nothing to do
    }

    private void registerMBean(String contextPath) {
        try {
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            ObjectName name = new ObjectName("org.brametro:type=NEAMessage,path=" + contextPath);
            // A bean under this name that this instance did not register was left behind and is
            // removed first. Its own InstanceNotFoundException handler covers a bean that
            // disappears between the check and the removal, so registration still goes ahead.
            if (registeredMBeanName == null && mbs.isRegistered(name)) {
                logger.debug("Unregister previous MBean " + name.getCanonicalName());
                try {
                    mbs.unregisterMBean(name);
                } catch (InstanceNotFoundException e) {
                    logger.error("Cannot unregister a previous MBean", e);
                }
            }
            if (!mbs.isRegistered(name)) {
                logger.debug("Register MBean " + name.getCanonicalName());
                // Registered as a standard MBean whose attribute comes from
                // NeaImportantMessageMBean, so the message can be edited at runtime.
                mbs.registerMBean(this, name);
                registeredMBeanName = name;
            }
        } catch (MalformedObjectNameException e) {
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
    }

    private void unregisterMBean(String contextPath) {
        try {
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            ObjectName name = new ObjectName("org.brametro:type=NEAMessage,path=" + contextPath);
            if (mbs.isRegistered(name)) {
                logger.debug("Unregister MBean " + name.getCanonicalName());
                mbs.unregisterMBean(name);
                registeredMBeanName = null;
            } else if (registeredMBeanName != null) {
                logger.warn("MBean " + name.getCanonicalName() + " was already unregistered");
                registeredMBeanName = null;
            }
        } catch (MalformedObjectNameException e) {
            logger.error("Cannot unregister MBean", e);
        } catch (InstanceNotFoundException e) {
            logger.error("Cannot unregister MBean", e);
        } catch (MBeanRegistrationException e) {
            logger.error("Cannot unregister MBean", e);
        } catch (NullPointerException e) {
            logger.error("Cannot unregister MBean", e);
        }
    }
}
