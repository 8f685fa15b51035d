/*
 * Writes a Spring Errors object to a log4j logger: a count line, then for each error its first
 * code at info level, and every code and each argument at debug level. Nothing is logged when
 * there are no errors.
 */
package org.brametro.spring.tools;

import org.apache.log4j.Logger;
import org.springframework.validation.Errors;
import org.springframework.validation.ObjectError;

public class LogValidationErrors {

    private LogValidationErrors() {
    }

    public static void log(Logger logger, Errors errors) {
        if (errors.getErrorCount() > 0) {
            logger.info(errors.getErrorCount() + " validation errors:");
            for (ObjectError err : errors.getAllErrors()) {
                // Errors without codes fall back to their toString, so each error still gets one
                // info line; the first code shows again in the debug list.
                if ((err.getCodes() != null) && (err.getCodes().length > 0)) {
                    logger.info("  " + err.getCodes()[0]);
                    for (String code : err.getCodes()) {
                        logger.debug("  -> " + code);
                    }
                } else {
                    logger.info("  " + err);
                }
                if (err.getArguments() != null) {
                    Object[] errArgs = err.getArguments();
                    for (int i = 0; i < errArgs.length; i++) {
                        logger.debug("  args[" + i + "]=[" + errArgs[i] + "]");
                    }
                }
            }
        }
    }

}
