package org.apache.catalina.connector;

import java.io.IOException;

/** Test stand-in named as the container's exception that NeaMappingExceptionResolver recognises by name. */
public class ClientAbortException extends IOException {

    private static final long serialVersionUID = 1L;
}
