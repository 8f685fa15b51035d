/*
 * Stand-in for Spring's BaseCommandController, which Spring stopped shipping in 4.0. It keeps only
 * what PaginationController2 calls: a Spring AbstractController with an overridable initBinder hook.
 */
package org.springframework.web.servlet.mvc;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.bind.ServletRequestDataBinder;

public abstract class BaseCommandController extends AbstractController {

    /**
     * Called with each binder the controller creates, before binding. Does nothing by default.
     */
    protected void initBinder(HttpServletRequest request, ServletRequestDataBinder binder) throws Exception {
    }
}
