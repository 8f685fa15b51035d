/*
 * Gives each request UTF-8 as its character encoding when the client declared none, and keeps any
 * encoding the client did declare.
 */
package org.brametro.spring.web;

import java.io.UnsupportedEncodingException;

import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;

import org.apache.log4j.Logger;

/**
 * Sets UTF-8 as the character encoding of requests that have none.
 */
public class UTF8EncodingRequestListener implements ServletRequestListener {
    private static final Logger logger = Logger.getLogger(UTF8EncodingRequestListener.class);

    @Override
    public void requestInitialized(ServletRequestEvent servletRequestEvent) {
        ServletRequest request = servletRequestEvent.getServletRequest();
        String enc = request.getCharacterEncoding();
        if (enc == null) {
            try {
                // Runs when the request starts, before the application reads parameters or the
                // body, where a later change of encoding would have no effect.
                request.setCharacterEncoding("UTF-8");
            } catch (UnsupportedEncodingException e) {
                logger.error("requestInitialized -> " + e);
            }
        }
    }

    @Override
    public void requestDestroyed(ServletRequestEvent servletRequestEvent) {
    }
}
