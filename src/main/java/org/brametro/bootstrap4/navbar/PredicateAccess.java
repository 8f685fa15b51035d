package org.brametro.bootstrap4.navbar;

import javax.servlet.http.HttpSession;

/**
 * Controls access to a menu level.
 *
 */
public interface PredicateAccess {

    /**
     * The session may be null; returning false hides the level and also a parent left with no
     * visible children.
     */
    boolean hasAccess (HttpSession session);

}
