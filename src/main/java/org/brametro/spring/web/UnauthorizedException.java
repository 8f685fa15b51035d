package org.brametro.spring.web;

/**
 * Thrown by controllers when the user may not see what was asked. NeaMappingExceptionResolver
 * logs it at warn, without a stack trace.
 */
public class UnauthorizedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UnauthorizedException(String message) {
        super(message);
    }
}
